/*
 * Checks CameraActivity's round trip: it starts an image capture whose output file lies in the
 * directory passed as a custom path, and on RESULT_OK it finishes with that file's path in the
 * "uri" extra. Separately, checks that CameraAccess reports the camera as available after
 * loadCamera and as unavailable after releaseCamera.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void takenPictureIsSavedUnderGivenPathAndPathReturned() {
        // Mounted storage is set so the activity takes its path for saving the picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reports");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(CameraActivity.INTENT_EXTRA_CUSTOM_PATH, dir.getPath());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI sent to the capture app is the file whose path comes back later.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(dir, new File(output.getPath()).getParentFile());
        // The directory did not need to exist beforehand; the activity creates it before starting
        // the capture.
        assertTrue(dir.isDirectory());

        // The result's data is an empty intent, so the returned path must come from the activity's
        // own record of the output file.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(output.getPath(), shadow.getResultIntent().getStringExtra("uri"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void releasedCameraIsNoLongerAvailable() {
        CameraAccess access = new CameraAccess();
        access.loadCamera();
        assertTrue(access.isAvailable());

        access.releaseCamera();
        assertFalse(access.isAvailable());
    }
}
