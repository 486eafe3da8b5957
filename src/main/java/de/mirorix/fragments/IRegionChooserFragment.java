package de.mirorix.fragments;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * A tab of RegionChooserActivity. The activity loads the regions once and hands them to the tab
 * shown in R.id.realtabcontent.
 */
public interface IRegionChooserFragment {

	/**
	 * Called when the regions are loaded or the hide-empty-regions setting changed.
	 * 
	 * @param allRegions
	 *            every single region, sorted alphabetically
	 * @param regionTree
	 *            the countries with their provinces and regions, null while not loaded
	 * @param hideEmptyRegions
	 *            true to leave out regions without content instead of greying them out
	 */
	public void onElementsLoaded(List<Region> allRegions, List<Region> regionTree,
			boolean hideEmptyRegions);

	/**
	 * Called when the content flags of the regions the tab already holds have been set, so the
	 * tab only has to redraw.
	 */
	public void onRegionContentChecked();
}
