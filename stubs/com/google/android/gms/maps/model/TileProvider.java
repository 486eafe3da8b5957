/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.TileProvider).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * Serves the tiles of a tile overlay by tile coordinates (x from the west, y from the north) and
 * zoom level.
 */
public interface TileProvider {

	/**
	 * the answer for a tile that this provider does not have
	 */
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
