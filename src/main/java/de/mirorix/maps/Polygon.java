package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A closed area on the map, given by its corners in order. Used to tell where a map layer has
 * tiles of its own.
 */
public class Polygon {

	private final LatLng[] mPoints;

	/**
	 * @param points
	 *            the corners; the last one is joined to the first
	 */
	public Polygon(LatLng... points) {
		mPoints = points;
	}

	/**
	 * Ray casting along the latitude of the point: it lies inside when a ray to the east crosses
	 * the border an odd number of times.
	 */
	public boolean contains(LatLng point) {
		boolean inside = false;
		for (int i = 0, j = mPoints.length - 1; i < mPoints.length; j = i++) {
			LatLng a = mPoints[i];
			LatLng b = mPoints[j];
			if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
					&& point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
							/ (b.latitude - a.latitude) + a.longitude) {
				inside = !inside;
			}
		}
		return inside;
	}
}
