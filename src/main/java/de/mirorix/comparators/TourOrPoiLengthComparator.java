/*
 * Sorts tours or POIs by ascending length, placing entries whose length is NaN after all known
 * lengths.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiLengthComparator implements Comparator<TourOrPoi> {

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int ret = 0;
		double a = object1.getLength();
		double b = object2.getLength();
		// Two NaN lengths stay equal; e.g. NaN against 5.0 returns 1.
		if (!Double.isNaN(a) || !Double.isNaN(b)) {
			if (Double.isNaN(a)) {
				ret = 1;
			} else if (Double.isNaN(b)) {
				ret = -1;
			} else if (a < b) {
				ret = -1;
			} else if (a != b) {
				ret = 1;
			}
		}
		return ret;
	}
}
