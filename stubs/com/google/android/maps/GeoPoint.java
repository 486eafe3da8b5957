/*
 * Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps.GeoPoint).
 * That add-on library ships only with Google APIs system images and no registry serves it; this
 * is the project's own small replacement with only the members the app calls.
 */
package com.google.android.maps;

/**
 * An immutable geographic position in microdegrees (degrees * 1E6).
 */
public class GeoPoint {

	private final int mLatitudeE6;

	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}
}
