package de.mirorix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Region adapter for the region spinners and the region search field. The caller owns the list,
 * changes it and then calls notifyDataSetChanged. Disabled entries are greyed out and cannot be
 * picked. An entry is disabled when it was passed to disableItem, or, once the caller has called
 * setHideEmptyRegions for content-checked regions, when its region has no content. Those empty
 * regions are left out while they are hidden. Typed text filters the entries by the beginning of
 * the name or of one of its words.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<Region> implements Filterable {

	/** The list of the caller. */
	private final List<Region> mElements;
	/** The entries shown after hiding and filtering. */
	private List<Region> mShownElements;
	/** Regions greyed out by disableItem. */
	private final Set<Region> mDisabledItems;

	/**
	 * Only set once setHideEmptyRegions was called: the regions of other callers may carry content
	 * flags that belong to another category.
	 */
	private boolean mUseContentFlags;
	private boolean mHideEmptyRegions;

	/** The lower case filter text, null without a filter. */
	private String mConstraint;
	private Filter mFilter;

	public CustomSpinnerAdapter(Context context, int resource, List<Region> elements) {
		super(context, resource, elements);
		mElements = elements;
		mDisabledItems = new HashSet<Region>();
		mUseContentFlags = false;
		mHideEmptyRegions = false;
		buildShownElements();
	}

	/**
	 * True leaves the regions without content out, false shows them greyed out.
	 */
	public void setHideEmptyRegions(boolean hideEmptyRegions) {
		mUseContentFlags = true;
		mHideEmptyRegions = hideEmptyRegions;
		buildShownElements();
	}

	/**
	 * Greys out the region wherever it is listed. Takes effect with the next notifyDataSetChanged.
	 */
	public void disableItem(Region region) {
		synchronized (mDisabledItems) {
			mDisabledItems.add(region);
		}
	}

	/**
	 * A position without an entry, such as the -1 of an empty spinner, counts as disabled.
	 */
	public boolean isItemDisabled(int position) {
		if (position < 0 || position >= mShownElements.size()) {
			return true;
		}
		Region region = mShownElements.get(position);
		synchronized (mDisabledItems) {
			if (mDisabledItems.contains(region)) {
				return true;
			}
		}
		return mUseContentFlags && !region.hasContent();
	}

	/**
	 * The first entry that is not disabled, or 0 if there is none.
	 */
	public int getFirstUsefullPosition() {
		for (int i = 0; i < mShownElements.size(); i++) {
			if (!isItemDisabled(i)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		// The caller's list or the content flags of its regions may have changed.
		buildShownElements();
		super.notifyDataSetChanged();
	}

	private void buildShownElements() {
		List<Region> shown = new ArrayList<Region>();
		for (Region region : mElements) {
			if (mUseContentFlags && mHideEmptyRegions && !region.hasContent()) {
				continue;
			}
			if (matches(region, mConstraint)) {
				shown.add(region);
			}
		}
		mShownElements = shown;
	}

	/**
	 * True without a filter text, or if the name or one of its words starts with the text.
	 */
	private static boolean matches(Region region, String constraint) {
		if (constraint == null || constraint.length() == 0) {
			return true;
		}
		String name = region.getName().toLowerCase(Locale.getDefault());
		if (name.startsWith(constraint)) {
			return true;
		}
		for (String word : name.split(" ")) {
			if (word.startsWith(constraint)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return mShownElements.size();
	}

	@Override
	public Region getItem(int position) {
		return mShownElements.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isItemDisabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// a disabled text view takes the greyed text colour of the theme
		view.setEnabled(!isItemDisabled(position));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		view.setEnabled(!isItemDisabled(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new RegionFilter();
		}
		return mFilter;
	}

	/**
	 * Counts the matches on the filter thread; the shown entries are rebuilt on the UI thread.
	 */
	private class RegionFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String prefix = (constraint == null ? null : constraint.toString().toLowerCase(
					Locale.getDefault()));
			List<Region> elements = new ArrayList<Region>(mElements);
			int count = 0;
			for (Region region : elements) {
				if (mUseContentFlags && mHideEmptyRegions && !region.hasContent()) {
					continue;
				}
				if (matches(region, prefix)) {
					count++;
				}
			}
			FilterResults results = new FilterResults();
			results.values = prefix;
			results.count = count;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mConstraint = (String) results.values;
			notifyDataSetChanged();
		}
	}
}
