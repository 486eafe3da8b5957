/*
 * Sorts tours or POIs by ascending difficulty, treating 0 as unset and placing unset entries after
 * all rated ones.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDifficultyComparator implements Comparator<TourOrPoi> {

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int ret = 0;
		int a = object1.getDifficulty();
		int b = object2.getDifficulty();
		// Two unset values compare equal; e.g. 0 against 3 returns 1.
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
