package de.mirorix.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Reads the slope of the device from the accelerometer while at least one listener is registered.
 * The slope is the tilt in the screen plane; it is only accurate while the device is held upright
 * enough that gravity lies mostly in that plane.
 */
public class SlopeAngleIndicator implements SensorEventListener {

	/**
	 * Largest angle in degrees between gravity and the screen plane at which the slope is still
	 * accurate.
	 */
	private static final double MAX_ANGLE_TO_SCREEN_PLANE = 30.0;

	private SensorManager mSensorManager;
	private ArrayList<ISlopeAngleListener> mListeners;
	// null until the first reading after registering
	private Boolean mAccurate;

	public SlopeAngleIndicator(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mListeners = new ArrayList<ISlopeAngleListener>();
	}

	/**
	 * The first listener starts the sensor at game rate; each one is told the accurateness with
	 * the next reading.
	 */
	public void registerSlopeListener(final ISlopeAngleListener listener) {
		if (mListeners.contains(listener)) {
			return;
		}
		mListeners.add(listener);
		mAccurate = null;
		if (mListeners.size() == 1) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * The last listener leaving stops the sensor.
	 */
	public void removeSlopeListener(final ISlopeAngleListener listener) {
		if (mListeners.remove(listener) && mListeners.isEmpty()) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];

		// Gravity along the device's y axis gives 0, along its x axis 90 or -90.
		final float slope = (float) Math.toDegrees(Math.atan2(x, y));
		// The angle between gravity and the screen plane: 0 upright, 90 lying flat.
		final double angleToScreenPlane = Math.toDegrees(Math.atan2(Math.abs(z), Math.sqrt(x * x + y * y)));
		final boolean accurate = angleToScreenPlane <= MAX_ANGLE_TO_SCREEN_PLANE;

		// A copy, since listeners may remove themselves in the callbacks.
		final ArrayList<ISlopeAngleListener> listeners = new ArrayList<ISlopeAngleListener>(mListeners);
		if (mAccurate == null || mAccurate != accurate) {
			mAccurate = accurate;
			for (final ISlopeAngleListener listener : listeners) {
				if (accurate) {
					listener.onAccuratenessReached();
				} else {
					listener.onAccuratenessLost();
				}
			}
		}
		for (final ISlopeAngleListener listener : listeners) {
			listener.onNewSlope(slope);
		}
	}
}
