package de.mirorix.fragments;

import de.mirorix.objects.GPXTrack;

/**
 * Implemented by the tab fragments of the track recorder to receive the track currently loaded
 * or recorded.
 */
public interface ITrackingFragment {
	public void onNewTrackData(GPXTrack newTrackData);
}
