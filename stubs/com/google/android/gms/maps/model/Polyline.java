/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.Polyline).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map.
 */
public final class Polyline {

	private final List<Polyline> mMapPolylines;
	private final Runnable mRedraw;
	private final int mColor;
	private final float mZIndex;
	private List<LatLng> mPoints;
	private boolean mVisible = true;

	/**
	 * Made by the map's addPolyline: the line keeps the map's line list to leave it on remove, and
	 * redraws the map through the given runnable.
	 */
	public Polyline(PolylineOptions options, List<Polyline> mapPolylines, Runnable redraw) {
		mMapPolylines = mapPolylines;
		mRedraw = redraw;
		mColor = options.mColor;
		mZIndex = options.mZIndex;
		mPoints = new ArrayList<LatLng>(options.mPoints);
	}

	public void remove() {
		mMapPolylines.remove(this);
		mRedraw.run();
	}

	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
		mRedraw.run();
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mRedraw.run();
	}

	/**
	 * Read by the map to draw the line.
	 */
	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public float getZIndex() {
		return mZIndex;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
