package de.mirorix.tools;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Class that contains display attributes like screen size and computes altitude
 * height.
 * 
 */
public class DisplaySize {

	// standard height between altitude marker
	private float mHeightPerThousendMeters;
	// actual width of screen
	private int mWidth;
	// actual height of screen
	private int mHeight;
	// multiplier for text
	private float mDensityMultiplier;

	/**
	 * Standard constructor sets standard screen values.
	 */
	public DisplaySize() {
		// Defaults stand in until the real display is known: zero height 400, 1000 m = about 66.7
		// px, scale width 32 px.
		mWidth = 480;
		mHeight = 800;
		mDensityMultiplier = 2.0f;
		mHeightPerThousendMeters = getZeroHeight() / 6f;
	}

	/**
	 * Get some attributes from the display device.
	 * 
	 * @param display
	 *            actual display
	 * @param metrics
	 *            display metrics
	 */
	public DisplaySize(Display display, DisplayMetrics metrics) {
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		mDensityMultiplier = metrics.density;
		mHeightPerThousendMeters = getZeroHeight() / 6f;
	}

	public int getScreenWidth() {
		return mWidth;
	}

	public int getScreenHeight() {
		return mHeight;
	}

	/**
	 * Returns the height where overlay view starts.
	 * 
	 * @return pixel from top
	 */
	public float getZeroHeight() {
		// Integer division: an odd height such as 801 gives 400.
		return mHeight / 2;
	}

	/**
	 * Returns the width where overlay view ends.
	 * 
	 * @return pixel from left
	 */
	public int getScaleWidth() {
		return mWidth / 15;
	}

	/**
	 * Returns display height for a given altitude value and scale.
	 * 
	 * @param altitude
	 *            altitude
	 * @return display height
	 */
	public float getAltitudeHeight(final long altitude) {
		return altitude * mHeightPerThousendMeters / 1000f;
	}

	/**
	 * Returns text size multiplied by display density
	 * 
	 * @param textSize
	 *            text size
	 * @return text size
	 */
	public float getScaledTextSize(final int textSize) {
		return textSize * mDensityMultiplier;
	}
}
