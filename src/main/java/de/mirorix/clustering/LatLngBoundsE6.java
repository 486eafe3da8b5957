package de.mirorix.clustering;

/**
 * A rectangle in micro degrees, given by its south west and north east corners.
 */
public class LatLngBoundsE6 {

	/** south west corner */
	public final LatLngE6 southwest;

	/** north east corner */
	public final LatLngE6 northeast;

	public LatLngBoundsE6(LatLngE6 southwest, LatLngE6 northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * @return whether the point lies inside the rectangle or on its border
	 */
	public boolean contains(LatLngE6 point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}

	/**
	 * @return the longitude span of the rectangle in micro degrees
	 */
	public int getLngSpan() {
		return northeast.longitude - southwest.longitude;
	}
}
