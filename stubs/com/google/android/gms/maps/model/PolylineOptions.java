/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.PolylineOptions).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a line to add to the map: its points in order, colour and z-index (lines with a
 * higher z-index are drawn above).
 */
public final class PolylineOptions {

	final List<LatLng> mPoints = new ArrayList<LatLng>();
	int mColor = Color.BLACK;
	float mZIndex;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}
}
