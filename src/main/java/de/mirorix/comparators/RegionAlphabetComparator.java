/*
 * Orders regions alphabetically by name by passing both names to one string comparator.
 */
package de.mirorix.comparators;

import de.mirorix.objects.Region;

import java.util.Comparator;

/**
 * Compares two Regions by name.
 */
public class RegionAlphabetComparator implements Comparator<Region> {
	
	/**
	 * Static, so all region comparators share this single instance.
	 */
	private static final StringAlphabetComparator stringComparator = new StringAlphabetComparator();

	@Override
	public int compare(final Region object1, final Region object2) {
		return stringComparator.compare(object1.getName(), object2.getName());
	}
}
