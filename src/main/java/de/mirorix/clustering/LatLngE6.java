package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position in micro degrees (degrees * 1E6), so that the quad tree can slice areas with
 * integer arithmetic.
 */
public class LatLngE6 {

	/** latitude in micro degrees */
	public final int latitude;

	/** longitude in micro degrees */
	public final int longitude;

	public LatLngE6(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Converts a position in degrees; the fractions below a micro degree are cut off.
	 */
	public LatLngE6(LatLng latLng) {
		this((int) (latLng.latitude * 1E6), (int) (latLng.longitude * 1E6));
	}
}
