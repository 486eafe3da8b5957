/*
 * Lets the user pick a region from a country, province and region tree shown in three action bar
 * tabs. onCreate reads the categoryId, headerText and source_ids extras, builds the tabs and
 * starts LoadRegionTreeTask. That task fetches the tree, passes it with mAllRegions to
 * cleanUpRegionTree and hands both lists to the fragment in R.id.realtabcontent. It then starts
 * CheckContentTask, which sets hasContent at every level for the category and notifies the
 * fragment again. Fragments can also pull the shared lists and the hide-empty flag through the
 * public getters, and the check menu item delivers the lists again with the new flag.
 */
package de.mirorix.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.IRegionChooserFragment;
import de.mirorix.fragments.RegionListFragment;
import de.mirorix.fragments.RegionSearchFragment;
import de.mirorix.fragments.RegionSpinnerFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.objects.Region;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

/**
 * 
 * This class is used to show regions in a tree structure. This can be done in
 * three tabs: List, Spinner Folding, Search
 */
public class RegionChooserActivity extends SherlockFragmentActivity implements
		ActionBarManager.GlobalTabListener {

	/**
	 * Tags that TabListener uses to tell the tab fragments apart.
	 */
	private static final String REGION_TAB_TAG = "tag_regions";
	private static final String SEARCH_TAB_TAG = "tag_search";
	private static final String GEO_TAB_TAG = "tag_geo";

	private ActionBarManager mActionBarManager;

	private String mHeaderText;

	private OAApiV1 mApi;

	/**
	 * Set only by LoadRegionTreeTask, so it is null until loading finishes; getRegionTree and the
	 * menu toggle can hand that null to fragments.
	 */
	private List<Region> mRegionTree;
	/**
	 * Created empty in onCreate and given to cleanUpRegionTree together with the tree; its size is
	 * logged once loading ends.
	 */
	private List<Region> mAllRegions;

	private String mCategoryId;
	/**
	 * Null when the intent has no "source_ids" extra, and passed to getRegionIdsOfCategory as it
	 * is.
	 */
	private String[] mSourceIds;

	/**
	 * Toggled by the check menu item and sent to fragments along with the lists.
	 */
	private boolean mFlagHideEmptyRegions = false;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.region_chooser_activity);

		mApi = OAApiV1.instance(this);
		mAllRegions = new ArrayList<Region>();

		mCategoryId = getIntent().getStringExtra("categoryId");

		mHeaderText = getIntent().getStringExtra("headerText");

		if (getIntent().hasExtra("source_ids")) {
			mSourceIds = getIntent().getStringArrayExtra("source_ids");
		}

		mActionBarManager = new ActionBarManager(this);
		createAndAddTabs();

		if (mHeaderText != null) {
			getSupportActionBar().setTitle(mHeaderText);
		}

		if (mRegionTree == null) {
			new LoadRegionTreeTask().executeWrapped();
		}

	}

	/**
	 * Create the three tabs
	 */
	private void createAndAddTabs() {
		// Tabs are added in the order list, geographic, search, and the bar is initialized only
		// after all three exist.
		mActionBarManager
				.addABNavigationItem(
						getSupportActionBar().newTab().setText(
								getString(R.string.Regionen)),
						new TabListener<RegionListFragment>(this,
								REGION_TAB_TAG, RegionListFragment.class));
		mActionBarManager.addABNavigationItem(
				getSupportActionBar().newTab().setText(
						getString(R.string.Geografisch)),
				new TabListener<RegionSpinnerFragment>(this, GEO_TAB_TAG,
						RegionSpinnerFragment.class));
		mActionBarManager.addABNavigationItem(
				getSupportActionBar().newTab().setText(
						getString(R.string.Suche)),
				new TabListener<RegionSearchFragment>(this, SEARCH_TAB_TAG,
						RegionSearchFragment.class));
		mActionBarManager.init(getSupportActionBar());
		mActionBarManager.setGlobalTabListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.regionchooseractivity_menu,
				menu);

		// The content filter is offered only when a category was given, because CheckContentTask
		// computes nothing without one.
		menu.findItem(R.id.regionchooseractivity_check_content)
				.setVisible(mCategoryId != null)
				.setChecked(mFlagHideEmptyRegions);

		MenuItem overflowItem = menu.findItem(R.id.regionchooseractivity_submenu_mehr);
		// The overflow entry is hidden whenever its submenu has no visible items, such as when the
		// content filter is hidden.
		overflowItem.setVisible(overflowItem.getSubMenu().hasVisibleItems());
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled = true;

		// Android does not toggle checkable action items on its own, so the state is flipped here
		// and then pushed to the current fragment.
		if (menuItem.getItemId() == R.id.regionchooseractivity_check_content) {
			menuItem.setChecked(!menuItem.isChecked());
			mFlagHideEmptyRegions = menuItem.isChecked();
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				fragment.onElementsLoaded(mAllRegions, mRegionTree,
						mFlagHideEmptyRegions);
			}

		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Loads and cleans up the region tree, then passes it to the fragment
	 */
	private class LoadRegionTreeTask extends AsyncTask<Void, Void, Void> {

		private ProgressTimer progressTimer;
		private ProgressDialog progressDialog;

		public void executeWrapped(Void... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {

			// show the progress dialog only if loading takes longer than 400 ms
			progressTimer = new ProgressTimer();
			// The timer fires on its own thread, so the dialog is created through runOnUiThread.
			// Synchronizing on progressTimer with onPostExecute means that either the timer is
			// already cancelled and no dialog appears, or the dialog is shown first and
			// onPostExecute dismisses it.
			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					RegionChooserActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							synchronized (progressTimer) {

								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog
											.show(RegionChooserActivity.this,
													"",
													getString(R.string._Wird_geladen_____),
													true,
													true,
													new DialogInterface.OnCancelListener() {

														@Override
														public void onCancel(
																DialogInterface dialog) {
															dialog.dismiss();
															// Cancelling the dialog closes the whole activity;
															// the loading task itself keeps running.
															RegionChooserActivity.this
																	.finish();
														}
													});
								}
							}
						}
					});
				}
			}, 400);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Assigns the shared field from the background thread; the UI thread reads it only
			// after onPostExecute.
			mRegionTree = mApi.getRegionTree();
			mApi.cleanUpRegionTree(mRegionTree, mAllRegions);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// pass loaded data as callback to fragment
			Log.e(getClass(), "Loaded " + mAllRegions.size());
			// No fragment may be attached to the tab container yet; a fragment created later can
			// read the lists through the getters.
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				Log.e(getClass(), "Regions added to fragment");
				fragment.onElementsLoaded(mAllRegions, mRegionTree,
						mFlagHideEmptyRegions);

			}

			// Started only after the tree is loaded, because the check walks mRegionTree.
			new CheckContentTask().executeWrapped();
		}
	}

	/**
	 * Marks the regions of the tree that have no content of the category
	 */
	private class CheckContentTask extends AsyncTask<Void, Void, Void> {

		public void executeWrapped(Void... params) {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			// get all regionids of category id,
			if (mCategoryId == null) {
				// Without a category no flags are changed, but onPostExecute still notifies the
				// fragment.
				Log.e(getClass(),
						"Aborted blankout task cause categoryId is missing");
			} else {
				// A null result leaves every hasContent flag as it was.
				HashSet<String> tourRegionIds = mApi
						.getRegionIdsOfCategory(mCategoryId, mSourceIds);

				if (tourRegionIds != null) {
					Log.e(getClass(), "got regions ids of category");
					// goes through region tree
					for (int i = 0; i < mRegionTree.size(); i++) {
						// The tree is expected to be exactly three levels deep: countries, then
						// provinces, then regions.
						Region country = mRegionTree.get(i);
						ArrayList<Region> provinces = country.getRegion();
						int countNoContentProvince = 0;
						for (int j = 0; j < provinces.size(); j++) {
							Region province = provinces.get(j);
							ArrayList<Region> regions = province.getRegion();
							int countNoContentRegion = 0;
							for (int k = 0; k < regions.size(); k++) {
								// A region keeps content only if its id is in the category's set
								// and its country and province still report content from before
								// this pass updated them.
								Region region = regions.get(k);
								String id = region.getId();
								// if not in returned ids => set hasContent to
								// false for this region
								if (country.hasContent()
										&& province.hasContent()
										&& tourRegionIds.contains(id)) {
									region.setHasContent(true);
								} else {
									region.setHasContent(false);
									countNoContentRegion++;
								}
							}
							// if all regions in this province have no content,
							// set hasContent to false for it
							province.setHasContent(countNoContentRegion != regions
									.size());
							// A province has content when at least one of its regions does. With 3
							// regions of which 2 lack content, 2 != 3 gives true; with all 3
							// lacking, false. A province with no regions gives 0 == 0, so false.
							// Countries are derived from their provinces in the same way below.
							if (!province.hasContent()) {
								countNoContentProvince++;
							}
						}
						// if all provinces in this country have no content,
						// set hasContent to false for it
						country.setHasContent(countNoContentProvince != provinces
								.size());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Log.e(getClass(), "blank out task finished");
			// Tells the visible fragment that the hasContent flags are final, so it can refresh
			// its display.
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				fragment.onRegionContentChecked();
			}
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see it filled in later by the loading
	 * task.
	 */
	public List<Region> getAllRegions() {
		return mAllRegions;
	}

	public List<Region> getRegionTree() {
		return mRegionTree;
	}

	public boolean shouldHideEmptyRegions() {
		return mFlagHideEmptyRegions;
	}

	/**
	 * Hides the soft keyboard that a focused view, such as the search tab's input, may have left
	 * open when the user switches tabs.
	 */
	@Override
	public void onTabSelected(String tag) {

		// close softkeyboard when tab selected
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
}
