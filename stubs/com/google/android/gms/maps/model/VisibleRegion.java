/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.VisibleRegion).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the world the map shows: its lower corners and the bounds around it.
 */
public final class VisibleRegion {

	public final LatLng nearLeft;

	public final LatLng nearRight;

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.latLngBounds = latLngBounds;
	}
}
