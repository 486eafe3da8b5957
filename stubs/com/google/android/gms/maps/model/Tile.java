/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.Tile).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * One map tile: its size in pixels and its encoded image bytes.
 */
public final class Tile {

	public final int width;

	public final int height;

	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
