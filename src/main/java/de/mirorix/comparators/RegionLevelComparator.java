package de.mirorix.comparators;

import de.mirorix.objects.Region;

import java.util.Comparator;

/**
 * Compares two Regions by their level in the region tree (countries before provinces before
 * regions).
 */
public class RegionLevelComparator implements Comparator<Region> {

	@Override
	public int compare(final Region object1, final Region object2) {
		return Integer.compare(object1.getLevel(), object2.getLevel());
	}
}
