/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model.CameraPosition).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * An immutable camera: the point in the centre of the map, the zoom level (the world is
 * 256 * 2^zoom density-independent pixels wide), and bearing and tilt in degrees.
 */
public final class CameraPosition {

	public final LatLng target;

	public final float zoom;

	public final float tilt;

	public final float bearing;

	private CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Collects the values of a camera; unset values are 0.
	 */
	public static final class Builder {

		private LatLng mTarget;
		private float mZoom;
		private float mTilt;
		private float mBearing;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			mTilt = tilt;
			return this;
		}

		public Builder bearing(float bearing) {
			mBearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
		}
	}
}
