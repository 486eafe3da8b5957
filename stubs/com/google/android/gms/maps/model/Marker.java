/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.Marker).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map. The map makes one instance per marker and hands that same instance to
 * every listener.
 */
public final class Marker {

	private final List<Marker> mMapMarkers;
	private final Runnable mRedraw;
	private final String mTitle;
	private final boolean mDraggable;
	private LatLng mPosition;
	private String mSnippet;

	/**
	 * Made by the map's addMarker: the marker keeps the map's marker list to leave it on remove,
	 * and redraws the map through the given runnable.
	 */
	public Marker(MarkerOptions options, List<Marker> mapMarkers, Runnable redraw) {
		mMapMarkers = mapMarkers;
		mRedraw = redraw;
		mTitle = options.mTitle;
		mDraggable = options.mDraggable;
		mPosition = options.mPosition;
		mSnippet = options.mSnippet;
	}

	public void remove() {
		mMapMarkers.remove(this);
		mRedraw.run();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mRedraw.run();
	}

	/**
	 * The stand-in's map opens no info windows (a tap on a marker goes straight to the info window
	 * click), so there is none to hide.
	 */
	public void hideInfoWindow() {
	}

	/**
	 * Read by the map: a long press on a draggable marker drags it.
	 */
	public boolean isDraggable() {
		return mDraggable;
	}
}
