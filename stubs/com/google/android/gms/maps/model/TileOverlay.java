/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.TileOverlay).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A tile overlay on the map. The stand-in's map keeps its overlays but draws no tiles.
 */
public final class TileOverlay {

	private final List<TileOverlay> mMapTileOverlays;

	/**
	 * Made by the map's addTileOverlay: the overlay keeps the map's overlay list to leave it on
	 * remove.
	 */
	public TileOverlay(List<TileOverlay> mapTileOverlays) {
		mMapTileOverlays = mapTileOverlays;
	}

	public void remove() {
		mMapTileOverlays.remove(this);
	}
}
