package de.mirorix.comparators;

import android.location.Location;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Compares two TourOrPois by their distance from the current location, the nearest first. The
 * location is taken once, when the comparator is made; without one the order stays as it is.
 */
public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi> {

	private final Location location = LocationManagement.instance().getLastKnownLocation();

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		if (location == null) {
			return 0;
		}
		return Float.compare(distanceTo(object1), distanceTo(object2));
	}

	private float distanceTo(TourOrPoi tourOrPoi) {
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), tourOrPoi.getLatitude(),
				tourOrPoi.getLongitude(), results);
		return results[0];
	}
}
