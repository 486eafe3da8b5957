/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a bitmap or a drawable resource id. The stand-in's map draws markers as dots,
 * so the image is only kept.
 */
public final class BitmapDescriptor {

	final Bitmap mBitmap;

	final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		mBitmap = bitmap;
		mResourceId = resourceId;
	}
}
