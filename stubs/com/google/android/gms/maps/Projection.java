/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.Projection).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between positions and view pixels for the camera and view size the map had when
 * {@link GoogleMap#getProjection()} was called; it does not follow later changes, so it may be
 * used off the main thread. Web Mercator, north up: at zoom z the world is 256 * 2^z
 * density-independent pixels wide, and the camera target is the view's centre.
 */
public final class Projection {

	static final int TILE_SIZE = 256;

	private final LatLng mTarget;
	private final double mWorldSize;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		mTarget = camera.target;
		mWorldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = mercatorX(location.longitude) - mercatorX(mTarget.longitude);
		// the copy of the world nearest to the centre
		dx -= Math.round(dx);
		final double dy = mercatorY(location.latitude) - mercatorY(mTarget.latitude);
		return new Point((int) Math.round(mWidth / 2.0 + dx * mWorldSize), (int) Math.round(mHeight / 2.0 + dy
				* mWorldSize));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromMercator(mercatorX(mTarget.longitude) + (point.x - mWidth / 2.0) / mWorldSize,
				mercatorY(mTarget.latitude) + (point.y - mHeight / 2.0) / mWorldSize);
	}

	public VisibleRegion getVisibleRegion() {
		final LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
		final LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
		final LatLng farRight = fromScreenLocation(new Point(mWidth, 0));

		final LatLngBounds bounds;
		if (mWidth >= mWorldSize) {
			// the view shows every longitude
			bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, 180));
		} else {
			bounds = new LatLngBounds(nearLeft, farRight);
		}
		return new VisibleRegion(nearLeft, nearRight, bounds);
	}

	/**
	 * @return the Web Mercator x of a longitude: 0 at 180 degrees west, 1 at 180 degrees east
	 */
	static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	/**
	 * @return the Web Mercator y of a latitude: 0.5 at the equator, growing southwards (the poles,
	 *         which lie at infinity, are held just inside)
	 */
	static double mercatorY(double latitude) {
		final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng fromMercator(double x, double y) {
		final double longitude = (x - Math.floor(x)) * 360 - 180;
		final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new LatLng(latitude, longitude);
	}
}
