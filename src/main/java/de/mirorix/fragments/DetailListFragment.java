/*
 * Shows a list of TourOrPoi elements taken from the hosting DetailListTabActivity, sorted by a
 * comparator chosen from the tab type. The user can open an element, add it to or remove it from
 * the Merkzettel with a long press, or check several elements in an action mode and then save them
 * offline or discard them. mElements is handed to DetailListAdapter when the adapter is built, and
 * each change to mElements is followed by notifyDataSetChanged. The edit menu item turns check-box
 * mode on and starts the action mode, and ending that mode turns check-box mode off again.
 * onResume pulls the activity's current list whenever the adapter's count differs from it.
 */
package de.mirorix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

// --------------------
// | PUBLIC FUNCTIONS |
// --------------------
public class DetailListFragment extends SherlockListFragment implements IDetailListFragment, AdapterView.OnItemLongClickListener, View.OnClickListener, ActionMode.Callback {

	/**
	 * Factory method which creates and returns a new instance of this fragment.
	 * 
	 * @param tabType
	 *            - The tab type for which the instance should be created.
	 * @return An instance of this fragment
	 */
	public static DetailListFragment newInstance(final DetailListTabType tabType) {
		DetailListFragment f = new DetailListFragment();

		// Add arguments to the DetailListFragment - for simplicity only
		// argument is current list type.
		Bundle args = new Bundle();
		// The tab type is stored by its enum name under the key that onCreate reads back with
		// DetailListTabType.valueOf, so the key string must match in both places.
		args.putString("IDetailListFragment-tabtype", tabType.name());
		f.setArguments(args);

		return f;
	}

	/** Default constructor, should do nothing, because using a static init method. */
	public DetailListFragment() {
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		// The adapter is built around mElements once; onNewListData later clears and refills this
		// same list instead of assigning a new one.
		api = OAApiV1.instance(this.getActivity());
		mElements = new ArrayList<TourOrPoi>();
		mAdapter = new DetailListAdapter(this.getActivity(), mElements);
		// Enables type sections in the list view, if correct argument is set (not set by normal user).
		if (getArguments() != null && getArguments().getBoolean(KEY_DISPLAY_ADAPTER_SECTIONS, false)) {
			mAdapter.setShowTypeSectionsEnabled(true);
		}

		// Disable check box mode by default.
		mCheckBoxModeEnabled = false;

		// Without arguments, for example when the no-argument constructor is used instead of
		// newInstance, the tab type falls back to TEMPORARY. With arguments but no tab type key,
		// valueOf receives null and throws.
		mTabType = DetailListTabType.valueOf((getArguments() != null) ? getArguments().getString("IDetailListFragment-tabtype") : DetailListTabType.TEMPORARY.name());

		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
		// fragment.
		setHasOptionsMenu(true);
		Log.e(this.getClass(), "OnCreate");
	}

	// ---------------------
	// // OPTIONS MENU CODE //
	// ---------------------
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The edit item is shown when the activity reports editable content or the build includes
	 * offline functionality, because these enable the discard and save actions in
	 * onCreateActionMode.
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// enable edit only if there is editable content or offline functionality is included.
		menu.findItem(R.id.detaillistfragment_menu_edit).setVisible(
				((DetailListTabActivity) getActivity()).hasEditableContent()
						|| AppProperties.includeOfflineFunctionality());
		super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean consumed = false;
		if (menuItem.getItemId() == R.id.detaillistfragment_menu_edit) {
			// Check-box mode must be switched on before startActionMode, because
			// onCreateActionMode inflates its menu and returns true only while
			// mCheckBoxModeEnabled is set; in the other order it returns false and the action mode
			// is aborted.
			toggleCheckBoxMode();

			getSherlockActivity().startActionMode(this);
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(menuItem);
		}

		return consumed;
	}

	// -----------------------
	// // ACTION BAR METHODS //
	// -----------------------
	/** @return the tab type of this fragment. */
	@Override
	public DetailListTabType getTabType() {
		return mTabType;
	}

	/**
	 * Returns false, which aborts the mode, while check-box mode is off. Otherwise the discard
	 * item is dropped when the activity has no editable content, and the save item is dropped when
	 * offline functionality is not included.
	 */
	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		boolean consumed = false;

		if (mCheckBoxModeEnabled) {
			mode.getMenuInflater().inflate(R.menu.detaillisttabactivity_actionmode_menu, menu);
			consumed = true;

			if (!((DetailListTabActivity) getActivity()).hasEditableContent()) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_discard);
			}

			if (!AppProperties.includeOfflineFunctionality()) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_save);
			}
		}
		return consumed;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// Returning false reports that the menu built in onCreateActionMode needs no update.
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		boolean consumed = true;

		// ------------------------------------------
		// Add elements to list / save offline files.
		// ------------------------------------------
		if (item.getItemId() == R.id.detaillisttabactivity_actionmode_save) {
			// Collect all elements which should be saved offline.
			List<TourOrPoi> toSave = new ArrayList<TourOrPoi>();
			// Only elements whose check box set the checked flag are passed on, in list order. The
			// mode.finish() below then leads to onDestroyActionMode, which hides the check boxes.
			for (TourOrPoi top : mElements) {
				if (top.isCheckedInListView()) {
					toSave.add(top);
				}
			}

			// And start offline saving.
			((DetailListTabActivity) this.getActivity()).startOfflineSaving(toSave);

			// Close action bar mode (including check boxes hide).
			mode.finish();
		}

		// --------------------------
		// Remove elements from list.
		// --------------------------
		else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_discard) {
			List<TourOrPoi> toDelete = new ArrayList<TourOrPoi>();
			// An explicit Iterator lets matching elements be removed during the loop; removing
			// from the list inside a for-each would throw ConcurrentModificationException. Each
			// checked element is unchecked, collected in toDelete and removed from the Merkzettel
			// before it is dropped from mElements.
			Iterator<TourOrPoi> iterator = mElements.iterator();
			OAApiV1 api = OAApiV1.instance(this.getActivity());
			while (iterator.hasNext()) {
				TourOrPoi top = iterator.next();
				if (top.isCheckedInListView()) {
					top.setCheckedInListView(false);
					toDelete.add(top);

					api.removeFromMerkzettel(top);

					iterator.remove();
				}
			}
			// The adapter is refreshed before the empty check below, which counts through the
			// adapter rather than mElements.
			mAdapter.notifyDataSetChanged();

			// If list is empty.
			if (mAdapter.getEnabledItemCount() == 0) {
				// When nothing remains, a non-cancelable dialog is shown whose OK button finishes
				// the activity. Activity mode 13 picks the Tourenliste strings and any other mode
				// picks the Merkzettel strings. When elements remain, the deleted ones are also
				// removed from the activity's list, so the count comparison in onResume stays in
				// step.
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailListFragment.this.getActivity());
				DetailListTabActivity activity = ((DetailListTabActivity) getActivity());
				String title = getString((activity.getActivityMode() == 13) ? R.string.Ihre_Tourenliste_ist_leer : R.string.Ihr_Merkzettel_ist_leer);
				String message = getString((activity.getActivityMode() == 13) ? R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_ : R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
				builder.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								DetailListFragment.this.getActivity().finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				((DetailListTabActivity) getActivity()).getCurrentListElements().removeAll(toDelete);
			}

			// Close action bar mode (including check boxes hide).
			mode.finish();
		} else {
			// Any other action item is reported as not consumed, but the mode is still closed.
			consumed = false;
			mode.finish();
		}

		return consumed;
	}

	/**
	 * This runs after each mode.finish() above and also when the user closes the mode, so
	 * check-box mode is turned off whenever the action mode ends.
	 */
	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// Toggle check box - back to normal mode.
		if (mCheckBoxModeEnabled) {
			toggleCheckBoxMode();
		}
	}

	// -----------------------------
	// // IDetailListFragment CODE //
	// -----------------------------
	@Override
	public void onNewListData(final List<TourOrPoi> newListData, final boolean rememberUIState) {
		TourOrPoi focusedElement = null;
		int top = 0;

		// Remember current ui state.
		if (rememberUIState) {
			// The first visible element and the pixel offset of the first child view are captured
			// before the list is replaced. This lets the same element be scrolled back to the same
			// offset afterwards. Any exception, such as an empty list or a list view not created
			// yet, is printed and leaves the state unrestored.
			try {
				focusedElement = mElements.get(getListView().getFirstVisiblePosition());
				// Get position of top item.
				View v = getListView().getChildAt(0);
				// Example: if the first visible row is scrolled 30 px above the top of the list,
				// getTop returns -30, and setSelectionFromTop later places that element 30 px up
				// again.
				top = (v == null) ? 0 : v.getTop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		synchronized (mElements) {
			mElements.clear();
			mElements.addAll(newListData);

			// Sort the elements in the new list.
			Log.e(this.getClass(), "Sorting list with type : " + mTabType.name());
			// A null comparator leaves the elements in the order they were given. The section
			// indexer is rebuilt after sorting, so its sections follow the sorted order used by
			// fast scrolling.
			Comparator<TourOrPoi> comparator = DetailListTabType.getComparatorFromTabType(mTabType);
			if (comparator != null) {
				Collections.sort(mElements, comparator);
			}

			// Create the corresponding section indexer.
			mAdapter.initializeSectionIndexer(mTabType);

			mAdapter.notifyDataSetChanged();

			// Restore ui state.
			if (rememberUIState && focusedElement != null) {
				// indexOf finds the remembered element in the new data through TourOrPoi.equals,
				// and returns -1 if it is no longer present.
				getListView().setSelectionFromTop(mElements.indexOf(focusedElement), top);
			}
		}
	}

	/** Toggles the check box mode of the list. */
	private void toggleCheckBoxMode() {
		// invalidateViews makes the visible rows redraw, so they show or hide their check boxes
		// according to the adapter's new flag.
		mCheckBoxModeEnabled = !mCheckBoxModeEnabled;

		mAdapter.setCheckBoxModeEnabled(mCheckBoxModeEnabled);
		getListView().invalidateViews();
	}
	
	@Override
	public void onListItemClick(final ListView parent, final View view, final int position, final long id) {
		// GPX tracks open TrackingTabActivity with only their title. Every other type opens
		// DetailsTabActivity with its id, type and title.
		TourOrPoi details = mElements.get(position);

		//	Track 
		if (details.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			Intent intent = new Intent(getActivity(), TrackingTabActivity.class);
			intent.putExtra("headerText", details.getTitle());
			startActivity(intent);
		}
		
		// Normal TourOrPoi
		else {
			String objectId = details.getId();
			String type = details.getType();
			String title = details.getTitle(); // Title will be shown instead of normal header text in app bar / action bar.

			Log.e(this.getClass(), type);

			Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
			intent.putExtra("headerText", title);
			intent.putExtra("objectId", objectId);
			intent.putExtra("objectType", type);

			startActivity(intent);
		}
	}

	@Override
	public void onClick(final View v) {
		
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> adapter, final View v, final int pos, final long id) {
		// If the element is already in the Merkzettel, the user is asked whether to remove it;
		// otherwise, whether to add it. Returning true consumes the long press, so no item click
		// follows.
		final TourOrPoi currentToP = mElements.get(pos);
		
		if (api.isInMerkzettel(currentToP)) {
			// The index is copied into a final local for the dialog listener, which later calls
			// mElements.remove with it; the list must not change between the long press and the
			// answer.
			final int position = pos;
			AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());
			adb.setMessage(this.getString(R.string.Wollen_Sie_das_Objekt_vom_Merkzettel_entfernen_)).setCancelable(false).setPositiveButton(this.getString(R.string.Ja), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					api.removeFromMerkzettel(currentToP);
					
					DetailListTabActivity activity = ((DetailListTabActivity)getActivity());
					
					// Remove selected item from list (if tracklist or merkzettel)
					if((activity.getActivityMode() == 13) || (activity.getActivityMode() == 12)){
						TourOrPoi removed = mElements.remove(position);
						activity.getCurrentListElements().remove(removed);
						mAdapter.notifyDataSetChanged();
						
						// Finish activity if list is empty. Show corresponding explanation.
						if(mAdapter.getEnabledItemCount() == 0){
							String title = getString((activity.getActivityMode() == 13) ? R.string.Ihre_Tourenliste_ist_leer : R.string.Ihr_Merkzettel_ist_leer);
							String message = getString((activity.getActivityMode() == 13) ? R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_ : R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);

							// This is the same empty-list dialog as in the discard action: it
							// cannot be cancelled, and OK finishes the activity.
							AlertDialog.Builder builder = new AlertDialog.Builder(DetailListFragment.this.getActivity());
							builder.setTitle(title)
								.setMessage(message)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										DetailListFragment.this.getActivity().finish();
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
						}
					} else {
						Toast.makeText(DetailListFragment.this.getActivity(), R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_, Toast.LENGTH_LONG).show();
					}
				}
			});
			adb.setNegativeButton(this.getString(R.string.Nein), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			AlertDialog aDialog = adb.create();
			aDialog.show();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());
			adb.setMessage(this.getString(R.string.Wollen_Sie_das_Objekt_zum_Merkzettel_hinzufuegen_)).setCancelable(false).setPositiveButton(this.getString(R.string.Ja), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// Adding only calls the API and shows a toast; the shown list is left
					// unchanged.
					api.addToMerkzettel(currentToP);
					Toast.makeText(DetailListFragment.this.getActivity(), R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_, Toast.LENGTH_LONG).show();
				}
			});
			adb.setNegativeButton(this.getString(R.string.Nein), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			AlertDialog aDialog = adb.create();
			aDialog.show();
		}
		return true;

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list view exists only after onCreateView, so it is fetched and wired here rather
		// than in onCreate.
		mListView = this.getListView();

		// Register long click listener in list view for adding / removing favorites from list.
		mListView.setOnItemLongClickListener(this);

		int bgColor = getResources().getColor(android.R.color.white);
		mListView.setBackgroundColor(bgColor);
		// The cache color hint matches the white background, so rows are not drawn with a
		// different fill while scrolling.
		mListView.setCacheColorHint(bgColor);

		mListView.setFastScrollEnabled(true);

		mListView.setAdapter(mAdapter);
		Log.e(this.getClass(), "OnActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Check if a new list of elements has to be set.
		DetailListTabActivity activity = (DetailListTabActivity) getActivity();
		ArrayList<TourOrPoi> elements = activity.getCurrentListElements();
		// The activity's list is loaded again when the adapter shows nothing or a different count.
		// For example, if the adapter shows 5 and the activity now holds 6, the list is rebuilt
		// without keeping the scroll position.
		if (mAdapter.getEnabledItemCount() == 0 || mAdapter.getEnabledItemCount() != elements.size()) {
			onNewListData(elements, false);
		}

		// The reset flag is used once: it is removed from the arguments here, so later resumes
		// keep the scroll position.
		if (getArguments() != null && getArguments().getBoolean("IDetailListFragment-resetListPosition", false)) {
			getArguments().remove("IDetailListFragment-resetListPosition");
			mListView.setSelection(0);
		}
		Log.e(this.getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		Log.e(this.getClass(), "OnDestroy");
		super.onDestroy();
	}

	
	@Override
	public void onDestroyView() {
		Log.e(this.getClass(), "OnDestroyView");
		
		super.onDestroyView();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.e(this.getClass(), "OnCreateView called");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.listfragment_layout, container, false);
	}

	// ------------------------
	// // CLASS MEMBERS       //
	// ------------------------

	// Constants to store values in bundle.
	public static final String KEY_DISPLAY_ADAPTER_SECTIONS = "display_adapter_sections";
	
	/**
	 * Set in onCreate from the arguments; it selects the sort comparator and the section indexer.
	 */
	private DetailListTabType mTabType;
	private DetailListAdapter mAdapter;
	private ArrayList<TourOrPoi> mElements;
	private ListView mListView;
	private OAApiV1 api;
	/**
	 * Set by the edit menu item and cleared again when the action mode ends.
	 */
	private boolean mCheckBoxModeEnabled;
}
