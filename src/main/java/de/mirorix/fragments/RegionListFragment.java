/*
 * Lists regions inside RegionChooserActivity and ends that activity with a result when the user
 * decides. Picking a row returns the region's id and name; the "use position" entry returns a
 * marker id with a localized name. Regions reach the adapter either pushed through
 * onElementsLoaded or pulled from the host in onResume. The host's hide-empty setting is
 * remembered so a change to it triggers a reload on resume.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.RegionListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.Region;
import de.mirorix.utils.Log;

import java.util.List;

public class RegionListFragment extends SherlockListFragment implements
		IRegionChooserFragment {

	private RegionListAdapter mAdapter;
	/**
	 * Last hide-empty setting handed to the adapter; onResume compares it with the host's current
	 * one.
	 */
	private boolean mHideEmptyRegions;

	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		mAdapter = new RegionListAdapter(getActivity());
		mHideEmptyRegions = false;
		setListAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.region_list_fragment,
				container, false);
		TextView usePositionTextView = (TextView) rootView
				.findViewById(R.id.region_list_fragment_use_position);
		usePositionTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// A marker string stands in for a region id so the caller can tell this choice
				// from a real region.
				data.putExtra("regionId", "useUserLocationAsRegion");
				data.putExtra("regionName", getActivity().getString(
						R.string.Aktuelle_Position));
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list view exists only from here on, so fast scroll is enabled here.
		getListView().setFastScrollEnabled(true);
		setListAdapter(mAdapter);
		Log.e(getClass(), "onActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(getClass(), "onResume");
		RegionChooserActivity activity = (RegionChooserActivity) getActivity();
		// Reloads when the list is empty or the hide-empty setting changed, but only if the host
		// already holds at least one region. The cast needs the host to be RegionChooserActivity.
		if (mAdapter.getCount() == 0
				|| mHideEmptyRegions != activity.shouldHideEmptyRegions()) {
			if (activity.getAllRegions() != null
					&& activity.getAllRegions().size() > 0) {
				onElementsLoaded(activity.getAllRegions(),
						activity.getRegionTree(),
						activity.shouldHideEmptyRegions());
			}
		}
	}

	@Override
	public void onElementsLoaded(List<Region> allRegions,
			List<Region> regionTree, boolean hideEmptyRegions) {
		// The flag is set before the elements so the adapter applies it to the new list.
		mHideEmptyRegions = hideEmptyRegions;
		mAdapter.setHideEmptyRegions(mHideEmptyRegions);
		mAdapter.setElements(allRegions);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {
		Intent data = new Intent();
		// The clicked row's item is cast to Region; its id and name form the result.
		Region selectedRegion = (Region) mAdapter.getItem(position);
		data.putExtra("regionId", selectedRegion.getId());
		data.putExtra("regionName", selectedRegion.getName());
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public void onRegionContentChecked() {
		// Only rebinds rows; the region list itself stays the same.
		mAdapter.notifyDataSetChanged();
	}

}
