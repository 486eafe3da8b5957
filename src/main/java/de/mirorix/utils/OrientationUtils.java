/*
 * Works out how the screen is turned relative to the device's natural orientation, and converts
 * that into ActivityInfo screen-orientation constants or rotated angles. Each public method reads
 * the live display rotation from the default display of the WindowManager. getScreenOrientation
 * also needs getDeviceDefaultOrientation, which compares that rotation with the orientation in the
 * resource configuration.
 */
package de.mirorix.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationUtils {

	/**
	 * A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means the
	 * device's natural orientation is landscape. Every other combination, including an undefined
	 * configuration value, counts as portrait.
	 */
	public static int getDeviceDefaultOrientation(Context context) {
		int configuredOrientation = getConfiguredOrientation(context);
		int actualRotation = getActualRotation(context);
		if (((actualRotation == Surface.ROTATION_0 || actualRotation == Surface.ROTATION_180) &&
				configuredOrientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((actualRotation == Surface.ROTATION_90 ||actualRotation == Surface.ROTATION_270)
						&& configuredOrientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return Configuration.ORIENTATION_PORTRAIT;
	}
	
	public static int getScreenOrientation(Context context) {
		int deviceDefaultOrientation = getDeviceDefaultOrientation(context);
		int actualRotation = getActualRotation(context);
		
		// Reverse constants for 180 and 270 are chosen only above FROYO (API level 8). On older
		// versions those rotations fall through to the final else, which maps to the natural
		// orientation.
		int screenOrientation = 0;
		
		if(actualRotation==Surface.ROTATION_0) { //portrait
			if(deviceDefaultOrientation==Configuration.ORIENTATION_PORTRAIT) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		} else if(actualRotation==Surface.ROTATION_90) { // landscape
			if(deviceDefaultOrientation==Configuration.ORIENTATION_PORTRAIT) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		} else if(actualRotation==Surface.ROTATION_180 && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) { // revPortrait
			if(deviceDefaultOrientation==Configuration.ORIENTATION_PORTRAIT) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else if(actualRotation==Surface.ROTATION_270 && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) { // revLandscape
			if(deviceDefaultOrientation==Configuration.ORIENTATION_PORTRAIT) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			if(deviceDefaultOrientation==Configuration.ORIENTATION_PORTRAIT) { //portrait
				screenOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else { //landscape
				screenOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}

		return screenOrientation;
	}

	/**
	 * Truncates the angle to an int and adds the display rotation in degrees, wrapping once at
	 * 360, e.g. 300 at ROTATION_90 gives 390 and then 30. The result stays within 0..359 only for
	 * inputs in that range, and negative input stays negative.
	 */
	public static int getRotatedDegree(Context context, float degree) {
		final int actualRotation = getActualRotation(context);

		int rotatedDegree = (int)degree;
		if(actualRotation==Surface.ROTATION_90) { //landscape
			rotatedDegree += 90;
		} else if (actualRotation==Surface.ROTATION_180) { //revPortrait
			rotatedDegree += 180;
		} else if (actualRotation==Surface.ROTATION_270) { //revLandscape
			rotatedDegree += 270;
		} 
		
		if(rotatedDegree >=360) {
				rotatedDegree -=360;
		}
		
		return rotatedDegree;
	}
	
	private static int getActualRotation(Context context) {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}
	
	private static int getConfiguredOrientation(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.orientation;
	}
}
