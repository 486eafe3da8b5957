/*
 * Contract for tabs of the list screen that receive tour or POI lists, with the enum of list tab
 * types. The enum's helpers turn a config key into a tab type, a tab type into the fragment that
 * shows it, and a tab type into the comparator that sorts its list.
 */
package de.mirorix.fragments;

import android.support.v4.app.Fragment;

import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.comparators.TourOrPoiDifficultyComparator;
import de.mirorix.comparators.TourOrPoiDistanceComparator;
import de.mirorix.comparators.TourOrPoiLengthComparator;
import de.mirorix.comparators.TourOrPoiRankingComparator;
import de.mirorix.comparators.TourOrPoiTimeComparator;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public interface IDetailListFragment {

	public void onNewListData(List<TourOrPoi> newListData,
			boolean rememberUIState);

	public DetailListTabType getTabType();

	public static enum DetailListTabType {
		ALPHABET, MAP, DISTANCE, DURATION, RANKING, LENGTH, DIFFICULTY, MORE, TEMPORARY;

		/**
		 * Argument keys used by the tab fragments; the overflow key carries the raw keys handed to
		 * the MORE tab.
		 */
		public static final String BUNDLE_KEY_TABTYPE = "IDetailListFragment-tabtype";
		public static final String BUNDLE_KEY_RESET_LISTPOSITION = "IDetailListFragment-resetListPosition";
		public static final String BUNDLE_KEY_OVERFLOW_ITEMS = "IDetailListFragment-overflow";

		/**
		 * Matching ignores case by upper-casing with the US locale, e.g. "distance" gives
		 * DISTANCE. An unknown key, or a null one, is caught, printed and returns null.
		 */
		public static DetailListTabType fromAlpBuilderKey(
				String alpBuilderTabKey) {
			DetailListTabType tabType;
			try {
				tabType = DetailListTabType.valueOf(alpBuilderTabKey
						.toUpperCase(Locale.US));
			} catch (Exception e) {
				e.printStackTrace();
				tabType = null;
			}
			return tabType;
		}

		// overflowItems are passed on to the OverflowFragment for the MORE tab
		public static Fragment getFragmentFromTabType(
				DetailListTabType tabType, String[] overflowItems) {
			// Null stays null, MAP gets a map container, MORE an overflow list with the given
			// keys, and every other type, TEMPORARY included, a DetailListFragment for that type.
			return (tabType == null ? null
					: (tabType == MAP ? MapFragmentContainer
							.newInstance(null)
							: (tabType == MORE ? OverflowFragment
									.newInstance(overflowItems)
									: DetailListFragment
											.newInstance(tabType))));
		}

		public static Comparator<TourOrPoi> getComparatorFromTabType(
				DetailListTabType tabType) {
			Comparator<TourOrPoi> comparator = null;
			// A null type makes this switch throw. MAP, MORE and TEMPORARY fall to default and
			// return a null comparator.
			switch (tabType) {
			case ALPHABET:
				comparator = new TourOrPoiAlphabetComparator();
				break;
			case DISTANCE:
				comparator = new TourOrPoiDistanceComparator();
				break;
			case DURATION:
				comparator = new TourOrPoiTimeComparator();
				break;
			case RANKING:
				comparator = new TourOrPoiRankingComparator();
				break;
			case LENGTH:
				comparator = new TourOrPoiLengthComparator();
				break;
			case DIFFICULTY:
				comparator = new TourOrPoiDifficultyComparator();
				break;
			default:
				// do nothing
			}
			return comparator;
		}

	}
}
