/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.LocationSource).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of locations for the map's my-location layer.
 */
public interface LocationSource {

	/**
	 * the map starts listening: the source hands each new location to the listener
	 */
	void activate(OnLocationChangedListener listener);

	/**
	 * the map stops listening
	 */
	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
