/*
 * Acts as the MORE tab: lists further list-tab types and, when one is tapped, swaps that tab's
 * fragment into its own container. Raw keys arrive as arguments and are parsed in onCreate.
 * onActivityCreated adds a child ListFragment under a fixed tag, and onResume fills it with an
 * adapter and click handler. The chosen tab replaces the list under the same tag, so later lookups
 * by that tag find the chosen tab.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.mirorix.adapters.OverflowTabListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class OverflowFragment extends Fragment implements IDetailListFragment {

	/**
	 * Parsed in argument order; unknown keys become null entries. Stays null when no overflow
	 * argument was given.
	 */
	private List<DetailListTabType> mOverflowTabs;

	public static OverflowFragment newInstance(String[] overflowItems) {
		OverflowFragment f = new OverflowFragment();

		Bundle args = new Bundle();
		args.putStringArray(IDetailListFragment.DetailListTabType.BUNDLE_KEY_OVERFLOW_ITEMS, overflowItems);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Bundle args = getArguments();

		if (args != null && args.containsKey(IDetailListFragment.DetailListTabType.BUNDLE_KEY_OVERFLOW_ITEMS)) {
			String[] overflowItems = args
					.getStringArray(IDetailListFragment.DetailListTabType.BUNDLE_KEY_OVERFLOW_ITEMS);
			mOverflowTabs = new ArrayList<IDetailListFragment.DetailListTabType>();
			for (int i = 0; i < overflowItems.length; i++) {
				// Keeps one entry per key so list positions match the key order.
				mOverflowTabs.add(IDetailListFragment.DetailListTabType.fromAlpBuilderKey(overflowItems[i]));
			}
		}
		Log.e(getClass(), "OnCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		Log.e(getClass(), "OnCreateView called");
		return inflater.inflate(R.layout.overflow_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fManager = getChildFragmentManager();

		Fragment listFragment = fManager.findFragmentByTag("overflowListFragment");
		// Only added when no tagged child exists; after re-creation the child manager restores the
		// earlier one.
		if (listFragment == null) {
			ListFragment fragment = new ListFragment();
			fManager.beginTransaction().replace(R.id.overflowfragment_rootview, fragment, "overflowListFragment")
					.commit();
		}
		Log.e(getClass(), "OnActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		// init list..
		ListFragment listFragment = (ListFragment) getChildFragmentManager().findFragmentByTag("overflowListFragment");

		if (listFragment != null) {
			OverflowTabListAdapter adapter = new OverflowTabListAdapter(getActivity(), mOverflowTabs);
			listFragment.setListAdapter(adapter);
			adapter.notifyDataSetChanged();

			// The cache hint matches the white background so scrolling list rows are drawn over
			// white.
			int bgColor = getResources().getColor(android.R.color.white);
			listFragment.getListView().setBackgroundColor(bgColor);
			listFragment.getListView().setCacheColorHint(bgColor);
			listFragment.getListView().setOnItemLongClickListener(null);

			listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DetailListTabType tabTypeAtPosition = mOverflowTabs.get(position);
					// Only MORE uses overflow items, so null is passed; reusing the list's tag
					// puts the chosen tab in the list's place.
					Fragment tabFragment = DetailListTabType.getFragmentFromTabType(tabTypeAtPosition, null);
					getChildFragmentManager().beginTransaction()
							.replace(R.id.overflowfragment_rootview, tabFragment, "overflowListFragment").commit();
				}

			});

		}
		Log.e(getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		Log.e(getClass(), "OnDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.e(getClass(), "OnDestroyView");
		super.onDestroyView();
	}


	/**
	 * List data is not used by this tab.
	 */
	@Override
	public void onNewListData(List<TourOrPoi> newListData, boolean rememberUIState) {
	}

	@Override
	public DetailListTabType getTabType() {
		// Always reports MORE, whatever tabs it lists.
		return DetailListTabType.MORE;
	}


}
