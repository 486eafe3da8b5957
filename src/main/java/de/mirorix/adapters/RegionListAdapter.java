package de.mirorix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the region chooser tabs. Each row shows the region name and, for a region found by a
 * geocoder search, the address that found it. Regions without content are greyed out and cannot be
 * chosen, or are left out completely while empty regions are hidden. The sections for the fast
 * scroll are the first letters of the names, in list order.
 */
public class RegionListAdapter extends BaseAdapter implements SectionIndexer {

	private final LayoutInflater mInflater;
	private final int mColorText;
	private final int mColorTextEmpty;

	/** The regions as given to setElements. */
	private List<Region> mElements;
	/** The regions shown, without the empty ones while they are hidden. */
	private List<Region> mShownElements;
	private boolean mHideEmptyRegions;

	/** The first letter of each section. */
	private String[] mSections;
	/** For each section, the position of its first row. */
	private int[] mSectionPositions;
	/** For each row, the index of its section. */
	private int[] mPositionSections;

	private static class ViewHolder {
		TextView name;
		TextView geocoderResult;
	}

	public RegionListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mColorText = context.getResources().getColor(R.color.region_list_text);
		mColorTextEmpty = context.getResources().getColor(R.color.region_list_text_empty);
		mElements = new ArrayList<Region>();
		mHideEmptyRegions = false;
		buildShownElements();
	}

	/**
	 * True leaves the regions without content out, false shows them greyed out.
	 */
	public void setHideEmptyRegions(boolean hideEmptyRegions) {
		mHideEmptyRegions = hideEmptyRegions;
		buildShownElements();
	}

	/**
	 * The list is copied, so later changes of the caller's list do not reach the adapter. The
	 * content flags are read from the regions themselves on every notifyDataSetChanged.
	 */
	public void setElements(List<Region> elements) {
		mElements = new ArrayList<Region>(elements);
		buildShownElements();
	}

	@Override
	public void notifyDataSetChanged() {
		// The content flags of the regions may have changed since the last call.
		buildShownElements();
		super.notifyDataSetChanged();
	}

	/**
	 * Builds the shown rows and their sections. A new section starts whenever the first letter
	 * differs from the one of the row before.
	 */
	private void buildShownElements() {
		mShownElements = new ArrayList<Region>();
		for (Region region : mElements) {
			if (!mHideEmptyRegions || region.hasContent()) {
				mShownElements.add(region);
			}
		}

		List<String> sections = new ArrayList<String>();
		List<Integer> sectionPositions = new ArrayList<Integer>();
		mPositionSections = new int[mShownElements.size()];
		for (int i = 0; i < mShownElements.size(); i++) {
			String name = mShownElements.get(i).getName();
			String letter = (name.length() > 0 ? name.substring(0, 1).toUpperCase() : " ");
			if (sections.size() == 0 || !sections.get(sections.size() - 1).equals(letter)) {
				sections.add(letter);
				sectionPositions.add(i);
			}
			mPositionSections[i] = sections.size() - 1;
		}
		mSections = sections.toArray(new String[sections.size()]);
		mSectionPositions = new int[sectionPositions.size()];
		for (int i = 0; i < mSectionPositions.length; i++) {
			mSectionPositions[i] = sectionPositions.get(i);
		}
	}

	@Override
	public int getCount() {
		return mShownElements.size();
	}

	@Override
	public Object getItem(int position) {
		return mShownElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * A region without content cannot be chosen.
	 */
	@Override
	public boolean isEnabled(int position) {
		return mShownElements.get(position).hasContent();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.region_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.region_list_item_name);
			holder.geocoderResult = (TextView) convertView
					.findViewById(R.id.region_list_item_geocoder_result);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Region region = mShownElements.get(position);
		holder.name.setText(region.getName());
		holder.name.setTextColor(region.hasContent() ? mColorText : mColorTextEmpty);

		// only regions from a geocoder search carry the address that found them
		if (region instanceof GeocoderRegion
				&& ((GeocoderRegion) region).getGeocoderResult() != null) {
			holder.geocoderResult.setText(((GeocoderRegion) region).getGeocoderResult());
			holder.geocoderResult.setVisibility(View.VISIBLE);
		} else {
			holder.geocoderResult.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (mSectionPositions.length == 0) {
			return 0;
		}
		// the fast scroller may ask for a section past the last one
		return mSectionPositions[Math.max(0, Math.min(section, mSectionPositions.length - 1))];
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mPositionSections.length == 0) {
			return 0;
		}
		return mPositionSections[Math.max(0, Math.min(position, mPositionSections.length - 1))];
	}
}
