package de.mirorix.tools;

/**
 * Receives the results of an AltimeterTask, always on the UI thread.
 */
public interface IAltitudeListener {
	/** A GPS fix with an altitude arrived; the altitude is in whole meters. */
	public void onNewAltitude(long altitude);
	/** GPS is switched off, so no fix can come. */
	public void onNoSignal();
	/** A GPS fix arrived without an altitude. */
	public void onNoAltitudeValue();
}
