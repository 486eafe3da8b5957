package de.mirorix.utils;

/**
 * This enum exposes the possible pre-selected tabs in the tab-activity for detailed data for a tour of poi list.
 * 
 * DISTANCEORRANK = When a current location is available it means "DISTANCE TAB" and "RANKING TAB" otherwise mean "RANKING TAB".
 * 
 */
public enum DetailListPreselectedTab {
	DISTANCEORRANK, ALPHABET, RANKING, DISTANCE, LENGTH, DEFAULT; // Default is not an actual preselect option. It is meant to just tell the method to preselect the default

	public static DetailListPreselectedTab fromOrdinal(int preselectValue) {
		// Maps a stored ordinal back to a constant and returns null when it is out of range.
		// Reordering the constants changes what stored values mean.
		return preselectValue < DetailListPreselectedTab.values().length && preselectValue >= 0 ? DetailListPreselectedTab.values()[preselectValue] : null;
	}

	/** This converts the enum constants into an the corresponding tab index. For this works the tab-activity has to have a list available for each of the enum constants. */
	public static int getMappedTabIndex(DetailListPreselectedTab preselectedTab) {
		// ALPHABET, DEFAULT and any unlisted constant map to tab 0. A null argument makes the
		// switch throw NullPointerException.
		int preselectedTabIndex = 0;
		switch (preselectedTab) {
		case DISTANCEORRANK:
			preselectedTabIndex = 2;
			break;
		case RANKING:
			preselectedTabIndex = 3;
			break;
		case DISTANCE:
			preselectedTabIndex = 2;
			break;
		case LENGTH:
			preselectedTabIndex = 4;
			break;
		default:
			break;
		}
		return preselectedTabIndex;
	}
}
