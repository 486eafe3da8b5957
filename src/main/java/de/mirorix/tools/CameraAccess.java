/*
 * Holds at most one opened Camera. loadCamera releases any previous camera, then opens the default
 * one; if opening throws, the field is null and isAvailable reports false. releaseCamera does
 * nothing without a camera. setDisplayOrientation maps rotation 0 to 0 degrees, 90 to 90 and any
 * other to 0, and needs a loaded camera.
 */
package de.mirorix.tools;

import android.hardware.Camera;
import android.view.Surface;

public class CameraAccess {
    private Camera mCamera;

    public boolean isAvailable() {
        return mCamera != null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void loadCamera() {
        releaseCamera();
        mCamera = getCameraInstance();
    }

    public void releaseCamera() {
        if (!isAvailable()) {
            return;
        }
        mCamera.release();
        mCamera = null;
    }

    public void setDisplayOrientation(int rotation) {
        int result;
        switch (rotation) {
        case Surface.ROTATION_0:
            result = 0;
            break;
        case Surface.ROTATION_90:
            result = 90;
            break;
        default:
            result = 0;
            break;
        }
        mCamera.setDisplayOrientation(result);
    }

    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            return null;
        }
        return c; // returns null if camera is unavailable
    }
}
