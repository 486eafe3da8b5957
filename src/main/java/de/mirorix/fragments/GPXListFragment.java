/*
 * Lists either the images or the waypoints of the GPX track held by the hosting
 * TrackingTabActivity, chosen by the details tab type in the arguments. A click on an image opens
 * a gallery, and an action mode lets the user check items and discard them. onResume and
 * onNewTrackData copy the track's list into mGPXItems, which the adapter was built with.
 * Discarding removes the checked items both from mGPXItems and from the track itself. The edit
 * item turns check-box mode on and starts the action mode, and ending that mode turns it off
 * again.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.GalleryPager;
import de.mirorix.adapters.GPXWaypointListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPXListFragment extends SherlockListFragment implements ITrackingFragment, ActionMode.Callback {

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		// The arguments must contain the tab type key; there is no fallback, so missing arguments
		// or a missing key throw here.
		mListType = IDetailsFragment.DetailsTabType.valueOf(getArguments().getString("IDetailsFragment-tabtype"));
		mGPXItems = new ArrayList<GPXWaypoint>();
		mAdapter = new GPXWaypointListAdapter((TrackingTabActivity) getActivity(), mGPXItems);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(final Bundle state) {

		super.onActivityCreated(state);

		// Disable check box mode by default.
		mCheckBoxModeEnabled = false;
		// The flag and the adapter are reset together so they agree before any row is drawn.
		mAdapter.setCheckBoxModeEnabled(false);

		int bgColor = getResources().getColor(android.R.color.white);
		getListView().setBackgroundColor(bgColor);
		getListView().setCacheColorHint(bgColor);

		getListView().setAdapter(mAdapter);
		setListShown(true);

		// Set proper info text for empty list.
		switch (mListType) {
			// Only IMAGES and WAYPOINTS set an empty text; other tab types keep the default one.
			case IMAGES:
				setEmptyText(getString(R.string.Noch_keine_Bilder_vorhanden));
				break;
			case WAYPOINTS:
				setEmptyText(getString(R.string.Noch_keine_Wegpunkte_vorhanden));
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Initialize list of values.
		TrackingTabActivity activity = (TrackingTabActivity) getActivity();
		// While the activity holds no track, nothing is loaded and the list stays empty until
		// onNewTrackData receives one.
		if (activity.getCurrentObjectData() != null) {
			onNewTrackData(activity.getCurrentObjectData());
		}
	}

	// ---------------------
	// // OPTIONS MENU CODE //
	// ---------------------
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// enable edit only if there are any elements in the list view.
		MenuItem menuItem = menu.findItem(R.id.detaillistfragment_menu_edit);

		if (menuItem != null) {
			// The edit item appears only when there is something to select; the null check
			// tolerates a menu without that item.
			menuItem.setVisible(mGPXItems != null && mGPXItems.size() > 0);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean consumed = false;
		if (menuItem.getItemId() == R.id.detaillistfragment_menu_edit) {
			toggleCheckBoxMode();

			// Start action mode.
			getSherlockActivity().startActionMode(this);

			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(menuItem);
		}

		return consumed;
	}

	// -----------------------------
	// // ITrackingFragment METHODS //
	// -----------------------------
	private void toggleCheckBoxMode() {
		// Iterate over visible children views of the list view and show the
		// check boxes.
		if (!mCheckBoxModeEnabled) {
			// Only rows currently on screen are changed directly; the adapter flag set afterwards
			// governs rows created later while scrolling. Each check box is tagged with its
			// absolute list position, the first visible position plus the child index, and gets
			// the adapter as change listener. Example: with position 7 first visible, the third
			// child gets tag 9.
			for (int i = 0; i < getListView().getChildCount() && i < mGPXItems.size(); i++) {
				// Retrieve custom list item.
				ViewGroup customListItem = (ViewGroup) getListView().getChildAt(i);

				// And change it's layout to show check box.
				ViewGroup checkBoxLayout = (ViewGroup) customListItem.getChildAt(0);

				// Animate layout change from right side.
				checkBoxLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_row_right_slide));

				// Set the check box change listener and store the correlating
				// position in the tag.
				CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(0);
				checkBox.setTag(Integer.valueOf(getListView().getFirstVisiblePosition() + i));
				checkBox.setOnCheckedChangeListener(mAdapter);

				checkBoxLayout.setVisibility(View.VISIBLE);
			}

			mAdapter.setCheckBoxModeEnabled(true);
		}

		// Iterate over visible children views of the list view and hide the
		// check boxes.
		else {
			// Unchecking each visible box also fires whatever change listener is set on that box.
			for (int i = 0; i < getListView().getChildCount() && i < mGPXItems.size(); i++) {
				LinearLayout customListItem = (LinearLayout) getListView().getChildAt(i);
				if (customListItem != null) {
					// CheckBox of current child.
					LinearLayout layoutTmp = (LinearLayout) customListItem.getChildAt(0);

					// Hide the check box and reset value.
					layoutTmp.setVisibility(View.GONE);
					CheckBox cbTmp = (CheckBox) layoutTmp.getChildAt(0);
					cbTmp.setChecked(false);
				}
			}
			mAdapter.setCheckBoxModeEnabled(false);
		}

		// The flag is flipped last, because both branches above test its old value.
		mCheckBoxModeEnabled = !mCheckBoxModeEnabled;
	}


	@Override
	public void onListItemClick(final ListView parent, final View view, final int position, final long id) {
		// Only GPXImage items react to a click. They open GalleryPager with the adapter's image
		// ids and descriptions, and the clicked position as the start index.
		GPXWaypoint item = mGPXItems.get(position);

		if (item instanceof GPXImage) {
			Intent intent = new Intent(getActivity(), GalleryPager.class); // Intent, welches Activity geoeffnet werden soll und welche noetigen Parameter brauchen wir
			intent.putExtra("extra_items", mAdapter.getImageIds());
			intent.putExtra("extra_descs", mAdapter.getImageDescriptions());
			intent.putExtra("extra_index", position);

			startActivity(intent);
		}
	}

	@Override
	public void onNewTrackData(final GPXTrack gpxTrack) {
		// The list is replaced only when the size of the track's list differs from the count
		// shown. Example: 3 images are shown and the track now has 4, so all 4 are copied in.
		switch (mListType) {
			case IMAGES:
				if (gpxTrack.getGpxImages() != null && gpxTrack.getGpxImages().size() != mGPXItems.size()) {
					mGPXItems.clear();
					mGPXItems.addAll(gpxTrack.getGpxImages());
					mAdapter.notifyDataSetChanged();
				}
				break;
			case WAYPOINTS:
				if (gpxTrack.getGpxWaypoints() != null && gpxTrack.getGpxWaypoints().size() != mGPXItems.size()) {
					mGPXItems.clear();
					mGPXItems.addAll(gpxTrack.getGpxWaypoints());
					mAdapter.notifyDataSetChanged();
				}
				break;

		}
	}

	// -----------------------
	// // ACTION BAR METHODS //
	// -----------------------
	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		// Always returns true, so the mode starts whenever the edit item is chosen.
		mode.getMenuInflater().inflate(R.menu.trackingtabactivity_actionmode_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		boolean consumed = true;

		// Remove elements from list.
		if (item.getItemId() == R.id.trackingtabactivity_actionmode_discard) {
			List<GPXWaypoint> toDelete = new ArrayList<GPXWaypoint>();
			// Checked items are removed through the iterator. The same objects are then removed
			// from the track's image or waypoint list, so the next onNewTrackData sees the reduced
			// count.
			Iterator<GPXWaypoint> iterator = mGPXItems.iterator();
			while (iterator.hasNext()) {
				GPXWaypoint top = iterator.next();
				if (top.isCheckedInListView()) {
					toDelete.add(top);
					iterator.remove();
				}
			}
			mAdapter.notifyDataSetChanged();

			switch (mListType) {
				case IMAGES:
					((TrackingTabActivity) getActivity()).getCurrentObjectData().getGpxImages().removeAll(toDelete);
					break;

				case WAYPOINTS:
					((TrackingTabActivity) getActivity()).getCurrentObjectData().getGpxWaypoints().removeAll(toDelete);
					break;
			}

			// Close action bar mode (including check boxes hide).
			mode.finish();
		} else {
			// Other items are not consumed but still end the mode.
			consumed = false;
			mode.finish();
		}

		return consumed;
	}

	/**
	 * However the mode ends, this hides the check boxes again through toggleCheckBoxMode.
	 */
	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// Toggle check box - back to normal mode.
		if (mCheckBoxModeEnabled) {
			toggleCheckBoxMode();
		}
	}

	// ------------------------
	// // CLASS MEMBERS       //
	// ------------------------
	private GPXWaypointListAdapter mAdapter;
	/**
	 * The rows that the adapter, the click handler and the discard action all index into.
	 */
	private ArrayList<GPXWaypoint> mGPXItems;
	/**
	 * IMAGES or WAYPOINTS; decides which track list is shown and edited.
	 */
	private IDetailsFragment.DetailsTabType mListType;

	private boolean mCheckBoxModeEnabled;
}
