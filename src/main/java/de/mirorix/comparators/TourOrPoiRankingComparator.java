/*
 * Sorts tours or POIs by descending ranking, placing NaN rankings after all known ones.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiRankingComparator implements Comparator<TourOrPoi> {

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int ret = 0;
		double a = object1.getRanking();
		double b = object2.getRanking();
		if (!Double.isNaN(a) || !Double.isNaN(b)) {
			if (Double.isNaN(a)) {
				ret = 1;
			} else if (Double.isNaN(b)) {
				ret = -1;
			} else if (a < b) {
				// Signs are inverted here, so the higher ranking comes first: 4.5 sorts before
				// 3.0.
				ret = 1;
			} else if (a != b) {
				ret = -1;
			}
		}
		return ret;
	}
}
