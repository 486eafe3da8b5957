/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by {@link CameraUpdateFactory} and applied by the map.
 */
public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/**
	 * @return the camera after this move, for the map's current camera, its view size in pixels
	 *         and its screen density
	 */
	abstract CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density);
}
