/*
 * Contract for detail tabs that receive a DetailedTourOrPoi, plus the detail tab types parsed from
 * config keys.
 */
package de.mirorix.fragments;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Locale;

public interface IDetailsFragment {
	public void onNewDetailedData(DetailedTourOrPoi newDetailed);

	public static enum DetailsTabType {

		DETAILS, 
		MAP, 
		IMAGES, 
		ELEVATIONPROFILE, 
		OFFLINE, 
		LIFTS, 
		TRACK_STATISTIC, 
		WAYPOINTS;

		public static final String BUNDLE_KEY_TABTYPE = "IDetailsFragment-tabtype";

		/**
		 * Upper-cases with the US locale; an unmatched or null key returns null.
		 */
		public static DetailsTabType fromAlpBuilderKey(
				String alpBuilderTabKey) {
			DetailsTabType tabType;
			try {
				tabType = DetailsTabType.valueOf(alpBuilderTabKey
						.toUpperCase(Locale.US));
			} catch (Exception e) {
				e.printStackTrace();
				tabType = null;
			}
			return tabType;
		}
	}
}
