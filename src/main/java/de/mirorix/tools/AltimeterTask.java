package de.mirorix.tools;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import de.mirorix.location.LocationManagement;

import java.util.ArrayList;

/**
 * Takes the altitude from the GPS fixes of LocationManagement and hands it to the registered
 * listeners on the UI thread. GPS runs at the short interval only while a listener is registered.
 */
public class AltimeterTask implements LocationManagement.OnNewLocationListener {

	// -12000 marks that no altitude value is known yet
	private static final long NO_ALTITUDE = -12000L;

	private static final int NEW_ALTITUDE = 0;
	private static final int NO_SIGNAL = 1;
	private static final int NO_ALTITUDE_VALUE = 2;

	private final ArrayList<IAltitudeListener> mListeners = new ArrayList<IAltitudeListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mLastAltitude = NO_ALTITUDE;
	private boolean mTracking = false;

	/**
	 * Takes the altitude of the last known GPS fix, if it has one, and starts listening for fixes.
	 */
	public void setUp() {
		final Location lastLocation = LocationManagement.instance().getLastKnownGpsLocation();
		if (lastLocation != null && lastLocation.hasAltitude()) {
			mLastAltitude = Math.round(lastLocation.getAltitude());
		}
		LocationManagement.instance().setOnNewLocationListener(this);
	}

	/**
	 * Drops all listeners and stops listening for fixes; pairs with setUp.
	 */
	public void tearDown() {
		mListeners.clear();
		mTracking = false;
		// also ends the accurate tracking
		LocationManagement.instance().removeOnNewLocationListener(this);
	}

	public long getLastAltitude() {
		return mLastAltitude;
	}

	/**
	 * Waits for the next GPS fix for the listener. With GPS switched off the listener is told
	 * onNoSignal at once.
	 */
	public void registerAltitudeListener(final IAltitudeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		final boolean gpsEnabled;
		// The first listener switches GPS to the short interval; enableAccurateTracking tells
		// whether GPS is on.
		if (mTracking) {
			gpsEnabled = LocationManagement.instance().isGpsProviderEnabled();
		} else {
			mTracking = true;
			gpsEnabled = LocationManagement.instance().enableAccurateTracking(this);
		}
		if (!gpsEnabled) {
			post(listener, NO_SIGNAL, NO_ALTITUDE);
		}
	}

	/**
	 * The last listener leaving returns GPS to the long interval.
	 */
	public void removeAltitudeListener(final IAltitudeListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty() && mTracking) {
			mTracking = false;
			LocationManagement.instance().disableAccurateTracking(this);
		}
	}

	@Override
	public void onNewGPSLocation(final Location location) {
		final int result;
		if (location.hasAltitude()) {
			// Rounded to whole meters, e.g. 1234.6 becomes 1235.
			mLastAltitude = Math.round(location.getAltitude());
			result = NEW_ALTITUDE;
		} else {
			result = NO_ALTITUDE_VALUE;
		}
		for (final IAltitudeListener listener : mListeners) {
			post(listener, result, mLastAltitude);
		}
	}

	@Override
	public void onNewNetworkLocation(final Location location) {
		// network fixes carry no usable altitude
	}

	private void post(final IAltitudeListener listener, final int result, final long altitude) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A listener removed in the meantime gets nothing.
				if (!mListeners.contains(listener)) {
					return;
				}
				switch (result) {
				case NEW_ALTITUDE:
					listener.onNewAltitude(altitude);
					break;
				case NO_SIGNAL:
					listener.onNoSignal();
					break;
				default:
					listener.onNoAltitudeValue();
					break;
				}
			}
		});
	}
}
