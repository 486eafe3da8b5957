package de.mirorix.tools;

/**
 * Receives the readings of a SlopeAngleIndicator.
 */
public interface ISlopeAngleListener {
	/**
	 * The tilt of the device in its screen plane in degrees (-180..180), 0 when its natural
	 * orientation is upright.
	 */
	public void onNewSlope(float slope);
	/** The device is again held upright enough for the slope to be read. */
	public void onAccuratenessReached();
	/** The device lies too flat, so the slope is not reliable. */
	public void onAccuratenessLost();
}
