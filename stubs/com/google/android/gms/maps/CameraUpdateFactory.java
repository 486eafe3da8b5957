/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdateFactory).
 * No registry serves that API in a version with getMap(), and it needs Google Play services on a
 * device; this is the project's own small replacement with only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves. Moves that keep a value (zoom, bearing, tilt, target) take it from the
 * camera the move is applied to.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density) {
				return CameraPosition.builder().target(latLng).zoom(camera.zoom).bearing(camera.bearing)
						.tilt(camera.tilt).build();
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density) {
				return CameraPosition.builder().target(latLng).zoom(zoom).bearing(camera.bearing)
						.tilt(camera.tilt).build();
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density) {
				return CameraPosition.builder().target(camera.target).zoom(zoom).bearing(camera.bearing)
						.tilt(camera.tilt).build();
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density) {
				return position;
			}
		};
	}

	/**
	 * Centres the bounds and zooms so that they fit into the map's view, less the padding on
	 * every side (north up, no tilt).
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density) {
				return fit(bounds, mapWidth, mapHeight, padding, density);
			}
		};
	}

	/**
	 * Like {@link #newLatLngBounds(LatLngBounds, int)}, fitting the bounds into a box of the given
	 * size in pixels instead of the map's view.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
			final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int mapWidth, int mapHeight, float density) {
				return fit(bounds, width, height, padding, density);
			}
		};
	}

	private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
		final double west = Projection.mercatorX(bounds.southwest.longitude);
		double east = Projection.mercatorX(bounds.northeast.longitude);
		if (east < west) {
			// the bounds cross the 180th meridian
			east += 1;
		}
		final double north = Projection.mercatorY(bounds.northeast.latitude);
		final double south = Projection.mercatorY(bounds.southwest.latitude);

		// pixels per world width that fit the bounds in both directions
		final double worldSize = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding)
				/ (south - north));
		final float zoom = (float) (Math.log(worldSize / (Projection.TILE_SIZE * density)) / Math.log(2));

		return CameraPosition.builder().target(Projection.fromMercator((west + east) / 2, (north + south) / 2))
				.zoom(zoom).build();
	}
}
