/*
 * Sorts tours or POIs by ascending time, treating 0 as missing and moving those entries to the
 * end.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiTimeComparator implements Comparator<TourOrPoi> {

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int ret = 0;
		int a = object1.getTime();
		int b = object2.getTime();
		// The result stays 0 only when both times are 0.
		if ((a != 0) || (b != 0)) {
			if (a == 0) {
				ret = 1;
			} else if (b == 0) {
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
