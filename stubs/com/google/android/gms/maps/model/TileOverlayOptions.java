/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.TileOverlayOptions).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * The values of a tile overlay to add to the map: its tile provider and z-index.
 */
public final class TileOverlayOptions {

	private TileProvider mTileProvider;
	private float mZIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		mTileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}
}
