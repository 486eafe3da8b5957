/*
 * Records a GPS track. startOrResumeTracking registers with LocationManagement and turns on
 * accurate tracking. From then on, accepted fixes are appended to one shared point list, and
 * listeners hear about each new point and each status change. A ticker thread reports the elapsed
 * recording time about once a second. Recording and movement times build up in whole seconds
 * across pause and resume, and an open interval is counted from its start timestamp only while
 * STARTED. Length, altitude and speed figures are computed from the point list on demand.
 * initTrackingData restores points and totals from a saved GPXTrack.
 */
package de.mirorix.tracking;

import android.location.Location;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.GPXTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackRecorder implements LocationManagement.OnNewLocationListener {

	// Modes
	public static final String TRACKING_MAPMODE_KEY = "TRACKING_MODE";

	// Status
	public RecordingStatus mStatus = RecordingStatus.STOPPED;

	public enum RecordingStatus {
		STARTED, PAUSED, STOPPED
	}

	// Data
	private float mMaxSpeed = 0;
	/**
	 * Start of the current STARTED interval. Pause or stop folds its seconds into
	 * mRecordingTimeInSeconds.
	 */
	private long mStartTimeMillis = 0;
	private int mRecordingTimeInSeconds = 0;
	/**
	 * Start of the current movement interval, meaningful only while mIsMoving is true.
	 */
	private long mStartTimeMillisMovement = 0;
	private int mMovementTimeInSeconds = 0;
	private boolean mIsMoving = false;

	// Utils
	private TickerThread mTickerThread;
	private LocationManagement locationManagement = LocationManagement.instance();

	/**
	 * Listeners receive this same Vector, not a copy, in onNewTrackPoint.
	 */
	private Vector<Location> mTrackPoints = new Vector<Location>();
	/**
	 * Each TickerThread is handed this list and locks on it while it takes its snapshot, as do add
	 * and remove.
	 */
	private ArrayList<TrackRecorderListener> trListeners = new ArrayList<TrackRecorderListener>();

	/**
	 * Basic constructor
	 */
	protected TrackRecorder() {
	}

	protected RecordingStatus getRecordingStatus()

	{
		return this.mStatus;
	}

	/**
	 * The location listener is registered only when starting from STOPPED, because pauseTracking
	 * leaves it registered. If enableAccurateTracking returns false, status, times and the ticker
	 * are left as they were.
	 */
	protected boolean startOrResumeTracking() {
		if (mStatus == RecordingStatus.STOPPED) {
			locationManagement.setOnNewLocationListener(this);
		}
		boolean enabled = locationManagement.enableAccurateTracking(this);
		if (enabled) {
			// Reset on every start or resume, so earlier intervals count only through
			// mRecordingTimeInSeconds.
			mStartTimeMillis = System.currentTimeMillis();
			mStatus = RecordingStatus.STARTED;
			for (TrackRecorderListener l : trListeners) {
				if (l != null) {
					l.onRecordingStatusChanged(mStatus);
				}
			}
			// A Thread can be started only once, so each resume stops the old ticker and starts a
			// new one.
			if (mTickerThread != null) {
				mTickerThread.stopMe();
			}
			mTickerThread = new TickerThread(trListeners);
			mTickerThread.startMe();
		}
		return enabled;
	}

	protected void pauseTracking() {
		locationManagement.disableAccurateTracking(this);
		// Closes any open movement interval so that movement time does not grow while paused.
		notMoving();
		// Counted only when STARTED, so a second pause does not add the same interval again. For
		// example, a start at 0 ms and a pause at 90900 ms adds 90 seconds.
		if (mStatus == RecordingStatus.STARTED) {
			mRecordingTimeInSeconds += (int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000);
		}
		mStatus = RecordingStatus.PAUSED;
		for (TrackRecorderListener l : trListeners) {
			if (l != null) {
				l.onRecordingStatusChanged(mStatus);
			}
		}
		if (mTickerThread != null) {
			mTickerThread.stopMe();
		}
	}

	protected void stopTracking() {
		locationManagement.disableAccurateTracking(this);
		// Also unregisters, so the next startOrResumeTracking sees STOPPED and registers again.
		// Points and totals are kept.
		locationManagement.removeOnNewLocationListener(this);
		notMoving();
		if (mStatus == RecordingStatus.STARTED) {
			mRecordingTimeInSeconds += (int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000);
		}
		mStatus = RecordingStatus.STOPPED;
		for (TrackRecorderListener l : trListeners) {
			if (l != null) {
				l.onRecordingStatusChanged(mStatus);
			}
		}
		if (mTickerThread != null) {
			mTickerThread.stopMe();
		}
	}

	protected void notifyListenersAboutRecordingStatus() {
		for (TrackRecorderListener listener : trListeners) {
			if (listener != null) {
				listener.onRecordingStatusChanged(getRecordingStatus());
			}
		}
	}

	/**
	 * Stored seconds plus the open interval. For example, 120 stored and 45 seconds since resume
	 * gives 165.
	 */
	protected int getCurrentRecordingTimeInSeconds() {
		return mStatus == RecordingStatus.STARTED ? ((int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000))
				+ mRecordingTimeInSeconds : mRecordingTimeInSeconds;
	}

	protected int getCurrentMovementTimeInSeconds() {
		return mStatus == RecordingStatus.STARTED && mIsMoving ? ((int) ((System.currentTimeMillis() - mStartTimeMillisMovement) / 1000))
				+ mMovementTimeInSeconds
				: mMovementTimeInSeconds;
	}

	/**
	 * Returns 0 for an empty list. Here largestAltitude holds the running minimum. Points without
	 * altitude take part with the 0.0 that Location reports for them.
	 */
	protected double getMinAltitude() {
		double largestAltitude = 0;
		if (mTrackPoints.size() > 0) {
			largestAltitude = mTrackPoints.get(0).getAltitude();
			for (int i = 1; i < mTrackPoints.size(); i++) {
				if (mTrackPoints.get(i).getAltitude() < largestAltitude) {
					largestAltitude = mTrackPoints.get(i).getAltitude();
				}
			}
		}
		return largestAltitude;
	}

	protected double getMaxAltitude() {
		double largestAltitude = 0;
		if (mTrackPoints.size() > 0) {
			largestAltitude = mTrackPoints.get(0).getAltitude();
			for (int i = 1; i < mTrackPoints.size(); i++) {
				if (mTrackPoints.get(i).getAltitude() > largestAltitude) {
					largestAltitude = mTrackPoints.get(i).getAltitude();
				}
			}
		}
		return largestAltitude;
	}

	/**
	 * Bucket radius in meters, the unit distanceTo returns.
	 */
	private static final int ASC_DESC_INTERVAL_LENGTH = 50;

	/**
	 * Smooths GPS altitude noise by grouping points into buckets and comparing the mean altitudes
	 * of successive buckets. Example: a start point at 100 m and bucket means of 100, 104 and 101
	 * give ascent 4 and descent 3.
	 */
	protected double[] getAscentAndDescent() {
		double ascent = 0, descent = 0;
		if (mTrackPoints.size() > 1) {
			List<List<Location>> rangedLocations = new ArrayList<List<Location>>();
			int start = 0;
			// Stops at the last index, so if no point has altitude, the last point becomes the
			// start anyway.
			while (start < mTrackPoints.size() - 1 && !mTrackPoints.get(start).hasAltitude()) {
				start++;
			}
			Location startLocation = mTrackPoints.get(start);
			List<Location> firstBucket = new ArrayList<Location>();
			firstBucket.add(startLocation);
			rangedLocations.add(firstBucket);
			for (int i = start + 1; i < mTrackPoints.size(); i++) {
				if (mTrackPoints.get(i).hasAltitude()) {
					// Distance is measured to the bucket's first point rather than its latest, so
					// a bucket covers everything within 50 m of its anchor.
					if (mTrackPoints.get(i).distanceTo(rangedLocations.get(rangedLocations.size() - 1).get(0)) < ASC_DESC_INTERVAL_LENGTH) {
						// put this track point into the same range bucket
						rangedLocations.get(rangedLocations.size() - 1).add(mTrackPoints.get(i));
					} else {
						// create a new range bucket and put it here
						List<Location> newBucket = new ArrayList<Location>();
						newBucket.add(mTrackPoints.get(i));
						rangedLocations.add(newBucket);
					}
				}
			}
			// The first bucket contains startLocation, so the first comparison measures how far
			// that bucket's mean lies from the start point.
			double previousAltitude = startLocation.getAltitude();
			for (List<Location> locations : rangedLocations) {
				// calculate the average altitude per range bucket
				double cumulatedAltitude = 0;
				for (int i = 0; i < locations.size(); i++) {
					cumulatedAltitude += locations.get(i).getAltitude();
				}
				double bucketAltitude = cumulatedAltitude / locations.size();
				if (bucketAltitude >= previousAltitude) {
					ascent += bucketAltitude - previousAltitude;
				} else {
					descent += previousAltitude - bucketAltitude;
				}
				previousAltitude = bucketAltitude;
			}
		}
		return new double[] { ascent, descent };
	}

	protected double getLengthInMeters() {
		double length = 0;
		// Sum of straight-line hops between consecutive points, which is 0 for fewer than two
		// points.
		for (int i = 0; i < mTrackPoints.size() - 1; i++) {
			length += mTrackPoints.get(i).distanceTo(mTrackPoints.get(i + 1));
		}
		return length;
	}

	protected double getTotalAverageSpeedInKmh() {
		int recordingTime = getCurrentRecordingTimeInSeconds();
		// Meters per second times 3.6 gives km/h. For example, 1800 m in 600 s is 3 m/s, or 10.8
		// km/h.
		return recordingTime > 0 ? getLengthInMeters() / getCurrentRecordingTimeInSeconds() * 3.6d : 0;
	}

	protected double getAverageSpeedInKmh() {
		int movementTime = getCurrentMovementTimeInSeconds();
		// Divides by movement time, so standing still does not lower this average.
		return movementTime > 0 ? getLengthInMeters() / getCurrentMovementTimeInSeconds() * 3.6d : 0;
	}

	protected float getMaxSpeedInKmh() {
		// mMaxSpeed is kept in m/s.
		return mMaxSpeed * 3.6f;
	}

	// Private Methods

	private void moving() {
		// The guard keeps the original start time when several moving fixes arrive in a row.
		if (!mIsMoving) {
			mStartTimeMillisMovement = System.currentTimeMillis();
			mIsMoving = !mIsMoving;
		}
	}

	private void notMoving() {
		if (mIsMoving) {
			// Each closed interval is truncated to whole seconds, so its fraction is lost.
			mMovementTimeInSeconds += (int) ((System.currentTimeMillis() - mStartTimeMillisMovement) / 1000);
			mIsMoving = !mIsMoving;
		}
	}

	/**
	 * Add custom listener
	 * 
	 * @param trListener
	 */
	protected void addTrackRecorderListener(TrackRecorderListener trListener)

	{
		// The contains check keeps a listener from being notified twice.
		synchronized (this.trListeners) {
			if (!this.trListeners.contains(trListener)) {
				this.trListeners.add(trListener);
			}
		}
	}

	/**
	 * Remove custom listener
	 * 
	 * @param trListener
	 */
	protected void removeTrackRecorderListener(TrackRecorderListener trListener)

	{
		synchronized (this.trListeners) {
			this.trListeners.remove(trListener);
		}
	}

	/**
	 * Returns last track point (location)
	 * 
	 * @return the last track point, or null if there is none
	 */
	protected Location getLastTrackPoint()

	{
		// lastElement throws on an empty Vector, hence the size check.
		return mTrackPoints.size() > 0 ? mTrackPoints.lastElement() : null;
	}

	/**
	 * Clear all track points
	 */
	protected void clearTrackPoints()

	{
		mTrackPoints.clear();
	}

	/**
	 * Replaces points and totals but leaves mStatus unchanged. The zeroed start timestamps are set
	 * again by the next start or resume.
	 */
	protected void initTrackingData(GPXTrack track) {
		mTrackPoints.clear();
		mStartTimeMillis = 0;
		mStartTimeMillisMovement = 0;
		mRecordingTimeInSeconds = track.getRecordingTime();
		mMovementTimeInSeconds = track.getMovementTime();
		// The saved maximum is in km/h and is stored here as m/s.
		mMaxSpeed = (float) track.getMaxSpeed() / 3.6f;
		if (track.getGeometry() != null) {
			// Points are separated by spaces, each as lon,lat[,alt[,time]], for example
			// "8.5,47.3,410".
			String[] trackpoints = track.getGeometry().split(" ");
			for (int i = 0; i < trackpoints.length; i++) {
				Location location = new Location("trackpoint_" + i);
				String[] values = trackpoints[i].split(",");
				// A malformed longitude or latitude is not caught and throws out of this method,
				// keeping the points added so far.
				location.setLongitude(Double.parseDouble(values[0]));
				location.setLatitude(Double.parseDouble(values[1]));
				try {
					if (values.length > 2) {
						double altitude = Double.parseDouble(values[2]);
						// A NaN altitude is left unset, so hasAltitude stays false and
						// getAscentAndDescent skips the point.
						if (!Double.isNaN(altitude)) {
							location.setAltitude(altitude);
						}
					}
				} catch (NumberFormatException e) {
					// no altitude set this time
					e.printStackTrace();
				}
				try {
					if (values.length > 3) {
						try {
							// An integer is read as milliseconds. The fallback reads seconds, and
							// the cast happens before the multiplication, so "12.7" becomes 12000.
							location.setTime(Long.parseLong(values[3]));
						} catch (NumberFormatException e) {
							// no time set this time
							e.printStackTrace();
							try {
								location.setTime((long) Double.parseDouble(values[3]) * 1000);
							} catch (Exception ex) {
								// no time set this time
								ex.printStackTrace();
							}
						}
					}
				} catch (NumberFormatException e) {
					// no time (or altitude) set this time
					e.printStackTrace();
				}
				mTrackPoints.add(location);
			}
		}
	}

	@Override
	public void onNewGPSLocation(Location location) {
		if (mStatus == TrackRecorder.RecordingStatus.STARTED) {
			// Fixes without accuracy, or worse than 10 m, are ignored entirely and leave the
			// movement state as it is.
			if (location.hasAccuracy() && location.getAccuracy() <= 10) {
				// A fix within 1 m of the last point counts as standing still: it closes the
				// movement interval and is not stored.
				if (getLastTrackPoint() == null || location.distanceTo(getLastTrackPoint()) > 1) {
					// Maximum speed is taken only from accepted points.
					mMaxSpeed = location.hasSpeed()
							&& location.getSpeed() > mMaxSpeed ? location.getSpeed() : mMaxSpeed;
					moving();
					mTrackPoints.add(location);
					for (TrackRecorderListener trListener : trListeners) {
						if (trListener != null) {
							trListener.onNewTrackPoint(mTrackPoints, location);
						}
					}
				} else {
					notMoving();
				}
			}
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// unused at this moment
	}

	/**
	 * onTick runs on the ticker thread. onNewTrackPoint runs on whatever thread delivers the
	 * location.
	 */
	public interface TrackRecorderListener {
		void onNewTrackPoint(Vector<Location> mTrackPoints, Location location);

		void onRecordingStatusChanged(RecordingStatus status);

		void onTick(int recordingTimeInSeconds);
	}

	/**
	 * The ticker shares the recorder's listener list and takes a fresh snapshot on each tick, so
	 * listeners added later also get ticks. After stopMe it can still fire once more, because the loop only rechecks the
	 * flag after its one-second sleep.
	 */
	private class TickerThread extends Thread {
		/**
		 * Volatile so that a stopMe call from another thread is seen by the run loop.
		 */
		private volatile boolean mRunning = false;
		private List<TrackRecorderListener> mTickListeners;

		public TickerThread(List<TrackRecorderListener> tickListeners) {
			mRunning = false;
			this.mTickListeners = tickListeners;
		}

		public synchronized void startMe() {
			mRunning = true;
			super.start();
		}

		public synchronized void stopMe() {
			this.mRunning = false;
		}

		@Override
		public void run() {
			try {
				while (mRunning) {
					List<TrackRecorderListener> listeners;
					synchronized (mTickListeners) {
						listeners = new ArrayList<TrackRecorderListener>(mTickListeners);
					}
					for (TrackRecorderListener listener : listeners) {
						if (listener != null) {
							// Time is read once per listener, so listeners in one tick can see
							// different values across a second boundary.
							listener.onTick(getCurrentRecordingTimeInSeconds());
						}
					}
					// An interrupted sleep or an exception from a listener ends the loop without
					// notice, and ticks stop.
					Thread.sleep(1000);
				}
			} catch (Exception ex) {
				// ignore
			}
		}

	}
}
