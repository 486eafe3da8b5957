/*
 * Orders tours and POIs by title, German-style, ignoring case and surrounding spaces, via
 * StringAlphabetComparator.
 */
package de.mirorix.comparators;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Compares two TourOrPois by title.
 */
public class TourOrPoiAlphabetComparator implements Comparator<TourOrPoi> {

	/**
	 * Kept per instance, so its collator is built once and reused across a whole sort.
	 */
	private final StringAlphabetComparator stringComparator = new StringAlphabetComparator();

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		return stringComparator.compare(object1.getTitle(), object2.getTitle());
	}
}
