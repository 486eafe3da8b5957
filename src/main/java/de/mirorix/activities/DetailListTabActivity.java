/*
 * Shows a tabbed list of tours or POIs, picking what to load either from a data URI whose host is
 * category, tours or pois, or from intent extras, and filling the shared mElements list through
 * LoadElementsTask. Tabs are built from a resource order array and handed to ActionBarManager, and
 * the fragment in R.id.realtabcontent receives list data through onNewListData. LoadElementsTask
 * reads stored object files first; when that throws, its catch block fetches ids from the web in
 * batches, filters each batch with filterElements and publishes partial results. SearchTask
 * narrows the loaded elements to web search hits in mSearchedElements, which
 * getCurrentListElements prefers until closeSearchResults clears it. mElements is touched by
 * background tasks, the category update callback and the UI thread, and the sort, the update merge
 * and several writes lock on it.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV1.UpdateListener;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.fragments.IDetailListFragment.DetailListTabType;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.MapFragmentContainer.MapFragmentContainerHolder;
import de.mirorix.fragments.OverflowFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tileproviders.MarkerIconFactory;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

public class DetailListTabActivity extends SherlockFragmentActivity implements MapFragmentContainerHolder,
		ActionBarManager.GlobalTabListener, OnClickListener, AdListener, UpdateListener {
	/**
	 * All loaded elements of the current list. It is created once in onCreate and never
	 * reassigned, which is why it can also serve as the lock object for getCurrentListElements,
	 * sorting and update merging.
	 */
	private ArrayList<TourOrPoi> mElements;
	/**
	 * Action bar title; it comes from the intent, from the URI host, from the category tree in
	 * doInBackground or from a web search, and updateProgress restores it whenever the title is
	 * empty.
	 */
	private String headerText;
	/**
	 * One of the MODE_ constants; it selects the branch LoadElementsTask runs and whether the list
	 * counts as editable.
	 */
	private int mActivityMode;

	/**
	 * Category selection: mCategoryId is used directly when given, otherwise doInBackground
	 * derives it from mTreePositions (index 1 is the parent position, index 0 the category
	 * position) or, failing that, from mCategoryName.
	 */
	private TreeType mTreeType;
	private String mCategoryId;
	private int[] mTreePositions;
	private String mCategoryName;

	// optional filter parameters
	private String[] mObjectIds;
	/**
	 * Region ids; an element passes the filter if its own regions contain any of them.
	 * setRegionsFromUserLocation appends to this array.
	 */
	private String[] mRegions;
	/**
	 * Source ids; when non-empty, an element's source id must equal one of them to pass
	 * filterElements.
	 */
	private String[] mSourceIds;

	// parameter for externObjectList-list
	private String mExternObjectList;

	/**
	 * Both API objects are obtained once in onCreate and used by the tasks on background threads.
	 */
	private OAApiV1 mApi;
	private OAApiV2 mApiV2;
	private ActionBarManager mActionBarManager;
	/**
	 * Kept so onDestroy can cancel a save started from startOfflineSaving.
	 */
	private SaveContentsTask mSaveContentsTask;
	/**
	 * Search hits from SearchTask; while this list is non-empty, getCurrentListElements returns it
	 * instead of mElements.
	 */
	private ArrayList<TourOrPoi> mSearchedElements;
	/**
	 * Kept so getCurrentListElements can check whether loading has finished and onDestroy can
	 * cancel it.
	 */
	private LoadElementsTask mLoadElementsTask;
	/**
	 * Set by startActionMode so onTabSelected can finish an open action mode.
	 */
	private ActionMode mActionMode;

	// admob specified variables
	private AdView adView;
	/**
	 * Container that receives adView only once the first ad arrives in onReceiveAd.
	 */
	private LinearLayout adViewLayout;

	// mode to build the list
	public static final int MODE_CATEGORY = 10;
	/**
	 * The mode constants are the values of the ACTIVITY_MODE extra; MODE_CATEGORY is used when
	 * that extra is missing.
	 */
	public static final int MODE_FAVORITES = 12;
	public static final int MODE_TRACKS = 13;
	public static final int MODE_EXTERN_OBJECT_LIST = 14;

	/**
	 * Returns search hits when there are any, a fresh empty list while LoadElementsTask has not
	 * finished, and otherwise the live mElements list itself rather than a copy.
	 */
	public ArrayList<TourOrPoi> getCurrentListElements() {
		// prevent returning "partly filled" elements
		synchronized (mElements) {
			if (mSearchedElements != null && mSearchedElements.size() > 0) {
				return mSearchedElements;
			} else {
				// A task that is pending or running yields an empty list, so callers see nothing
				// here until loading ends; partial results reach the fragment only through
				// updateProgress, which passes its own snapshot.
				if (mLoadElementsTask != null && mLoadElementsTask.getStatus() != Status.FINISHED)
					return new ArrayList<TourOrPoi>();
				return mElements;
			}
		}
	}

	public int getActivityMode() {
		return mActivityMode;
	}

	/**
	 * Used by onCreateOptionsMenu to hide search; true for MODE_FAVORITES and MODE_TRACKS only.
	 */
	public boolean hasEditableContent() {
		// merkzettel + tracks
		return (mActivityMode == MODE_FAVORITES || mActivityMode == MODE_TRACKS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView; both tasks toggle this indeterminate spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.detaillist_tabactivity);

		this.mApi = OAApiV1.instance(this);
		this.mApiV2 = OAApiV2.instance(this);
		// Must exist before the load task starts and before any fragment calls
		// getCurrentListElements, which locks on it.
		mElements = new ArrayList<TourOrPoi>();

		// A data URI takes precedence over extras. E.g. host category with path /tour/123 gives
		// MODE_CATEGORY, tree type TOUR and category id 123, while host tours with path /12, 34
		// gives an extern list of tour ids.
		if (getIntent().getData() != null) {
			// URI
			Uri myUri = getIntent().getData();
			// The host part names the kind of list, and the path segments carry its parameters.
			String path = myUri.getHost();

			if (path != null) {
				try {
					List<String> pathSegments = myUri.getPathSegments();
					if (path.equals("category") && pathSegments != null && pathSegments.size() >= 2) {
						mActivityMode = MODE_CATEGORY;
						// valueOf throws for an unknown first segment; the catch below only logs
						// it, leaving mTreeType null, so loading later ends in the
						// missing-treetype error dialog.
						mTreeType = TreeType.valueOf(pathSegments.get(0).toUpperCase(Locale.GERMAN));
						mCategoryId = pathSegments.get(1);
					} else if ((path.equals("tours") || path.equals("pois")) && pathSegments.size() >= 1) {

						mActivityMode = MODE_EXTERN_OBJECT_LIST;
						if (path.equals("tours")) {
							headerText = getString(R.string.Touren);
							mTreeType = TreeType.TOUR;
						} else if (path.equals("pois")) {
							headerText = getString(R.string.POIs);
							mTreeType = TreeType.POI;
						}

						// Spaces are stripped so a list like 12, 34 becomes 12,34 before the load
						// task splits it on commas.
						mExternObjectList = pathSegments.get(0).replace(" ", "");
						String sort = myUri.getQueryParameter("sort");
						if (sort != null) {
							// Stored as the startTabKey extra because createAndAddTabs, called
							// later in onCreate, reads the start tab from there.
							getIntent().putExtra("startTabKey", sort);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {
			headerText = getIntent().getStringExtra("headerText");
			// Without an ACTIVITY_MODE extra the list is treated as a category list.
			mActivityMode = getIntent().getIntExtra("ACTIVITY_MODE", MODE_CATEGORY);

			String tt = getIntent().getStringExtra("treeType");
			if (tt != null) {
				// valueOf needs the exact enum constant name here, unlike the URI path, which is
				// uppercased first.
				mTreeType = TreeType.valueOf(tt);
			}
			mCategoryId = getIntent().getStringExtra("categoryId");
			mTreePositions = getIntent().getIntArrayExtra("positions");
			mCategoryName = getIntent().getStringExtra("categoryName");
			mRegions = getIntent().getStringArrayExtra("regions");
			mObjectIds = getIntent().getStringArrayExtra("objectIds");
			mSourceIds = getIntent().getStringArrayExtra("source_ids");
		}

		// try to restore current location after screen rotation if location has not been received
		if (savedInstanceState != null) {
			// Only fills the shared static location when none has arrived yet, so a newer fix is
			// not replaced by the saved one; index 0 is latitude and 1 longitude, as written by
			// onSaveInstanceState.
			if (LocationManagement.CURRENT_LOCATION == null) {
				final double[] loc = savedInstanceState.getDoubleArray("currentLocation");
				if (loc != null) {
					final Location currentLocation = new Location("current");
					currentLocation.setLatitude(loc[0]);
					currentLocation.setLongitude(loc[1]);
					LocationManagement.CURRENT_LOCATION = currentLocation;
				}
			}
		}

		// admob stuff
		if (AppProperties.includeAdMob()) {
			// The ad view is built and asked for an ad here, but it is added to adViewLayout only
			// in onReceiveAd.
			adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.admob_id));
			adViewLayout = (LinearLayout) findViewById(R.id.detailListAdViewLayout);
			adView.setAdListener(this);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}

		// The manager has to exist before createAndAddTabs adds navigation items to it.
		mActionBarManager = new ActionBarManager(this);
		createAndAddTabs();

		// In category mode headerText may still be null here; doInBackground reads it from the
		// tree and updateProgress then sets the title.
		if (headerText != null)
			getSupportActionBar().setTitle(headerText);
		else
			getSupportActionBar().setTitle("");

		// The mode is the task's only parameter and is read back as params[0].
		mLoadElementsTask = new LoadElementsTask();
		mLoadElementsTask.executeWrapped(mActivityMode);

	}

	/**
	 * Builds one action-bar tab per recognised key of the tour or POI order array, then selects
	 * the start tab. Keys that fromAlpBuilderKey does not map get no tab, and the MORE key ends
	 * the loop after taking all later keys into its own arguments.
	 */
	private void createAndAddTabs() {
		Resources res = getResources();
		boolean isTourList = false;
		// Any tree type other than TOUR, including null, uses the POI order.
		if (mTreeType != null && mTreeType == TreeType.TOUR)
			isTourList = true;

		String[] tabsOrder = null;
		if (isTourList) {
			tabsOrder = res.getStringArray(R.array.tab_order_detaillist_tour);
		} else
			tabsOrder = res.getStringArray(R.array.tab_order_detaillist_poi);

		if (tabsOrder != null && tabsOrder.length > 0) {
			for (int i = 0; i < tabsOrder.length; i++) {
				DetailListTabType tab = DetailListTabType.fromAlpBuilderKey(tabsOrder[i]);
				if (tab != null) {
					// Fragment.setArguments(bundle) is called to give extra information
					Bundle args = new Bundle();
					args.putString("IDetailListFragment-tabtype", tab.name());
					// Only favourites lists ask the list fragment for adapter sections.
					args.putBoolean("display_adapter_sections", mActivityMode == MODE_FAVORITES);
					switch (tab) {
						case ALPHABET:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Alphabet),
									new TabListener<DetailListFragment>(this, tab.name(), DetailListFragment.class, args));
							break;
						case MAP:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Karte),
									new TabListener<MapFragmentContainer>(this, tab.name(), MapFragmentContainer.class));
							break;
						case DIFFICULTY:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Schwierigkeit),
									new TabListener<DetailListFragment>(this, tab.name(), DetailListFragment.class, args));
							break;
						case LENGTH:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Strecke),
									new TabListener<DetailListFragment>(this, tab.name(), DetailListFragment.class, args));
							break;
						case DURATION:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Dauer),
									new TabListener<DetailListFragment>(this, tab.name(), DetailListFragment.class, args));
							break;
						case DISTANCE:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Entfernung),
									new TabListener<DetailListFragment>(this, tab.name(), DetailListFragment.class, args));
							break;
						case RANKING:
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.Qualitaet),
									new TabListener<DetailListFragment>(this, tab.name(), DetailListFragment.class, args));
							break;
						case MORE:
							// The keys after "more" are listed in the MORE tab and get no tab of their own.
							args.putStringArray(DetailListTabType.BUNDLE_KEY_OVERFLOW_ITEMS, Arrays.copyOfRange(tabsOrder, i + 1, tabsOrder.length));
							mActionBarManager.addABNavigationItem(getSupportActionBar().newTab().setText(R.string.more),
									new TabListener<OverflowFragment>(this, tab.name(), OverflowFragment.class, args));
							// Moves i past the end to stop the for loop, since the break below
							// only leaves the switch.
							i = tabsOrder.length;
							break;
					}
				}
			}
		}

		// init runs after all items are added; the global listener then reports tab changes to
		// onTabSelected.
		mActionBarManager.init(getSupportActionBar());
		mActionBarManager.setGlobalTabListener(this);

		// select the requested or preselected start tab
		int start = 0;

		String startTabKey = this.getIntent().getStringExtra("startTabKey");
		if (startTabKey == null) {
			// Without an explicit key, the app-wide preselected tab setting is used by its enum
			// name, lowercased for the comparison below.
			DetailListPreselectedTab preselectedTab = DetailListPreselectedTab.fromOrdinal(AppProperties
					.getObjectListPreselectedItem());
			startTabKey = preselectedTab.name();
		}

		if (startTabKey != null) {
			// The combined key is mapped to the distance tab.
			if (startTabKey.toLowerCase(Locale.GERMAN).equals("distanceorrank")) {
				startTabKey = "distance";
			}

			// The start index is the key's position in tabsOrder; a key after "more" selects the
			// MORE tab, the last one. Entries are compared with the lowercased key, so they must
			// be lowercase to match. If nothing matches, the first tab is selected.
			for (int i = 0; i < tabsOrder.length; i++) {
				if (tabsOrder[i].equals(startTabKey.toLowerCase(Locale.GERMAN))) {
					// E.g. with order alphabet, map, more, length, distance there are three tabs;
					// the key distance found at index 4 gives min(4, 2) = 2.
					start = Math.min(i, getSupportActionBar().getNavigationItemCount() - 1);
					break;
				}
			}
		}
		// Index 0 is used when no key matched.
		getSupportActionBar().setSelectedNavigationItem(start);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only latitude and longitude are kept, in that order, which is all onCreate needs to
		// rebuild a Location.
		if (LocationManagement.CURRENT_LOCATION != null)
			savedInstanceState.putDoubleArray("currentLocation", new double[] { LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() });

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// cancel(false) does not interrupt a running save; the load task gets cancel(true), and
		// doInBackground also checks isCancelled between web requests.
		if (mSaveContentsTask != null) {
			mSaveContentsTask.cancel(false);
		}

		if (mLoadElementsTask != null) {
			mLoadElementsTask.cancel(true);
			if (mLoadElementsTask.progressTimer != null) {
				// Cancelling under the timer lock keeps the delayed runnable, which checks
				// isCancelled inside the same lock, from showing the progress dialog afterwards.
				synchronized (mLoadElementsTask.progressTimer) {
					mLoadElementsTask.progressTimer.cancel();
				}
			}
		}

		// The ad view is detached from its layout before it is destroyed.
		if (adViewLayout != null && adView != null) {
			adViewLayout.removeView(adView);
			adViewLayout.removeAllViews();
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.detaillisttabactivity_menu, menu);
		// show the search menu item only for non-editable lists that are not extern object lists
		menu.findItem(R.id.detaillisttabactivity_menu_search).setVisible(!hasEditableContent() && mActivityMode != MODE_EXTERN_OBJECT_LIST);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean successful = false;

		// The home button id differs: the platform id from Honeycomb on, the library's own id
		// before it.
		int abs_home_id = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			abs_home_id = android.R.id.home;
		else
			abs_home_id = R.id.abs__home;

		// Home clears search results; with none shown, closeSearchResults does nothing.
		if (item.getItemId() == abs_home_id) {
			this.closeSearchResults();
			successful = true;
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_search) {
			// The submitted query comes back as an ACTION_SEARCH intent handled in onNewIntent.
			this.onSearchRequested();
			successful = true;
		} else {
			successful = super.onOptionsItemSelected(item);
		}
		return successful;
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The category of the first loaded element scopes the search; with no elements loaded or
		// no category id on it, the search intent is ignored.
		final String queryAction = Intent.ACTION_SEARCH;
		final String action = intent.getAction();
		if (queryAction.equals(action)) {
			if (mElements.size() != 0) {
				String catId = mElements.get(0).getCategoryid();
				if (catId != null) {
					String keyword = intent.getStringExtra(SearchManager.QUERY);

					// The keyword is sent as typed; searchOnWeb URL-encodes it.
					new SearchTask().executeWrapped(catId, keyword.trim());
				}
			}
		}
	}

	/**
	 * Clearing the list is enough, because getCurrentListElements falls back to mElements when
	 * mSearchedElements is empty; the fragment then gets the full list again.
	 */
	public void closeSearchResults() {
		if (mSearchedElements != null) {
			mSearchedElements.clear();
			getSupportActionBar().setTitle(headerText);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			IDetailListFragment fragment = (IDetailListFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

			if (fragment != null)
				fragment.onNewListData(getCurrentListElements(), false);
		}
	}

	/**
	 * An empty selection only shows a toast; otherwise a confirmation dialog is shown and OK
	 * starts SaveContentsTask with all saveable map layers and the selected elements.
	 */
	public void startOfflineSaving(final List<TourOrPoi> toSave) {
		if (toSave.size() == 0) {
			Toast.makeText(this, R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
		} else {
			String message = getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);

			// Favourites and extern lists can mix tours and POIs, so their message gets the
			// combined prefix in the else branch.
			if (mActivityMode != MODE_FAVORITES && mActivityMode != MODE_EXTERN_OBJECT_LIST) {
				// In lists of a single kind, the first selected element decides whether the dialog
				// says tours or POIs.
				if (DetailedTourOrPoiType.isTour(toSave.get(0).getType()))
					message = getString(R.string.Touren).concat(message);
				else
					message = getString(R.string.POIs).concat(message);
			} else
				message = getString(R.string.Touren_POIs).concat(message);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Hinweis)).setMessage(message).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// save contents to merkzettel
							final ArrayList<MapLayer> maps = MapLayerContainer.instance(DetailListTabActivity.this).getAllSaveableLayers();
							// Stored in the field so onDestroy can cancel the save.
							mSaveContentsTask = new SaveContentsTask(DetailListTabActivity.this, maps);
							// toArray fills the presized array in list order.
							final TourOrPoi[] pArray = new TourOrPoi[toSave.size()];
							mSaveContentsTask.executeWrapped(toSave.toArray(pArray));

						}
					}).setNegativeButton(getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onFragmentFullscreenToggled(final boolean enabled) {
		// Toggle fullscreen mode for actionbar fragments
		if (enabled)
			getSupportActionBar().hide();
		else
			getSupportActionBar().show();
	}

	// Listener to remove items at merkzettel
	@Override
	public void onClick(final View v) {
		// this listener handles events from different views!
		if (v instanceof ImageButton) {
			// The button tag holds an element id; the matching element is removed from mElements
			// and from the merkzettel.
			if (v.getTag() != null) {
				for (int i = 0; i < mElements.size(); i++) {
					String id = (String) v.getTag();
					if (id != null && id.equals(mElements.get(i).getId())) {
						TourOrPoi t = mElements.get(i);
						mElements.remove(i);
						mApi.removeFromMerkzettel(t);

						// return back if the list no longer has entries
						if (mElements.size() == 0) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.Ihr_Merkzettel_ist_leer))
									.setMessage(
											getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_))
									.setCancelable(false)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {
											finish();
										}
									});
							final AlertDialog alert = builder.create();
							alert.show();
						} else {
							// With elements left, the fragment gets the shortened list.
							IDetailListFragment fragment = (IDetailListFragment) getSupportFragmentManager().findFragmentById(
									R.id.realtabcontent);
							if (fragment != null)
								fragment.onNewListData(getCurrentListElements(), false);
						}
					}
				}
			}
		}
	}

	/**
	 * Only onReceiveAd acts; the other AdListener callbacks have nothing to handle.
	 */
	@Override
	public void onDismissScreen(final Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(final Ad arg0, final AdRequest.ErrorCode arg1) {
	}

	@Override
	public void onLeaveApplication(final Ad arg0) {
	}

	@Override
	public void onPresentScreen(final Ad arg0) {
	}

	@Override
	public void onReceiveAd(final Ad arg0) {
		// The child-count check adds the ad view once, even when later ads arrive.
		if (adViewLayout != null && adViewLayout.getChildCount() == 0) {
			adViewLayout.addView(adView);

			// set padding of container to adView final height
			adView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The listener removes itself so the padding is set on the first draw only;
					// returning false cancels that frame, which is then redrawn with the top
					// padding matching the ad's height.
					adView.getViewTreeObserver().removeOnPreDrawListener(this);
					findViewById(R.id.realtabcontent).setPadding(0, adView.getHeight(), 0, 0);
					return false;
				}
			});
		}
	}

	// load elements
	public class LoadElementsTask extends AsyncTask<Object, Void, String[]> {

		/**
		 * Delays the progress dialog by 400 ms and is also the lock that stops the dialog from
		 * appearing after updateProgress or onDestroy cancelled the timer.
		 */
		private ProgressTimer progressTimer;
		private ProgressDialog progressDialog;
		/**
		 * True from the start of doInBackground until local data has been read; it stays true only
		 * on the web fallback path, where navigation is hidden during progress and shown again in
		 * onPostExecute.
		 */
		private boolean receivingDataFromWeb;
		/**
		 * Copied from params[0] so the catch block can choose its fallback by mode.
		 */
		private int mode = 0;

		public LoadElementsTask() {
		}

		/**
		 * From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
		 * requested explicitly.
		 */
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				this.execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			this.progressTimer = new ProgressTimer();
			// If loading finishes within 400 ms, the timer is cancelled first and no dialog
			// appears.
			this.progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled())
									progressDialog = ProgressDialog.show(DetailListTabActivity.this, "",
											getString(R.string._Wird_geladen_____), true, true, new OnCancelListener() {
												@Override
												public void onCancel(final DialogInterface dialog) {
													dialog.dismiss();
													DetailListTabActivity.this.finish();
												}
											});
							}
						}
					});
				}
			}, 400L);

			DetailListTabActivity.this.setSupportProgressBarIndeterminateVisibility(true);
		}

		/**
		 * Adds the id of every region whose bounding box contains the Location from the
		 * useUserLocationAsRegion extra to mRegions. The HashSet removes duplicates among the new
		 * ids only, and their order follows the set.
		 */
		private void setRegionsFromUserLocation() {
			// filter by all regions whose bounding box contains the user location
			final Location userLocation = (Location) getIntent().getParcelableExtra("useUserLocationAsRegion");
			final ArrayList<de.mirorix.objects.Region> regionTree = mApi.getRegionTree();
			if (regionTree != null) {
				List<de.mirorix.objects.Region> allRegions = new ArrayList<de.mirorix.objects.Region>();
				// cleanUpRegionTree fills allRegions from the tree; only that list is tested.
				mApi.cleanUpRegionTree(regionTree, allRegions);

				final double lat = userLocation.getLatitude();
				final double lng = userLocation.getLongitude();
				final Set<String> regionIDs = new HashSet<String>();

				for (final Region r : allRegions) {
					if (r.isInBbox(lat, lng)) {
						regionIDs.add(r.getId());
					}
				}

				final String[] newRegions = new String[regionIDs.size()];
				regionIDs.toArray(newRegions);

				// append this to existing array
				if (mRegions != null && mRegions.length > 0) {
					// E.g. mRegions {a} and new ids {b, c} give {a, b, c}.
					final String[] temp = new String[mRegions.length + newRegions.length];
					System.arraycopy(mRegions, 0, temp, 0, mRegions.length);
					System.arraycopy(newRegions, 0, temp, mRegions.length, newRegions.length);
					mRegions = temp;
				} else {
					mRegions = newRegions;
				}

			}
		}

		@Override
		protected String[] doInBackground(final Object... params) {
			// Raises the priority of the worker thread running this load.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			String[] errorMessage = null;

			// if requested, filter by the user location
			if (getIntent().hasExtra("useUserLocationAsRegion")) {
				setRegionsFromUserLocation();
			}

			receivingDataFromWeb = true;
			// The mode is read once and kept for the catch block.
			mode = (Integer) params[0];
			try {
				switch (mode) {
					case MODE_CATEGORY:
						Log.e(getClass(), "MODE CATEGORY: " + mTreeType + " " + mCategoryId + " " + mCategoryName);

						// Without a tree type no category tree can be read, so the task returns
						// the error pair and onPostExecute shows a dialog that finishes the
						// activity.
						if (mTreeType == null) {
							Log.e(getClass(), "Aborted Loading elements cause treetype is missing");
							String title = getString(R.string.Kein_Ergebnis);
							String msg = getString(R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_);
							errorMessage = new String[] { title, msg };
							return errorMessage;
						}

						CatTree tree = mApiV2.getCatTree(DetailListTabActivity.this, mTreeType);

						if (mCategoryId == null) {
							// positions holds the category at index 0 and its parent at index 1.
							if (mTreePositions != null) {
								Log.e(getClass(), "parentCatPos " + mTreePositions[1] + " catPos " + mTreePositions[0]);

								mCategoryId = tree.getCategoryId(mTreePositions[1], mTreePositions[0]);
							}

							// Falls back to looking the name up in the tree when positions are
							// missing or gave no id.
							if (mCategoryId == null && mCategoryName != null) {
								Log.e(getClass(), "trying to get catId by catname");
								mTreePositions = tree.getPositionInTree(mCategoryName, null);
								mCategoryId = tree.getCategoryId(mTreePositions[1], mTreePositions[0]);
							}

							if (mCategoryId == null) {
								Log.e(getClass(), "Aborted Loading elements cause categoryId is missing");
								String title = getString(R.string.Kein_Ergebnis);
								String msg = getString(R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_);
								errorMessage = new String[] { title, msg };
								return errorMessage;
							}
						}
						if (headerText == null)
							headerText = tree.getCategoryNameById(mCategoryId);

						// a search term is transferred with the detail-intent
						String searchString = getIntent().getStringExtra("searchString");
						if (searchString != null && searchString.length() > 0) {
							// The search string arrives URL-encoded and is decoded first; its hits
							// become mObjectIds, which are passed to getOidsElements and used by
							// filterElements as the id filter.
							ArrayList<String> searchList = mApi.searchOnWeb(URLDecoder.decode(searchString, "UTF-8"), mCategoryId);
							if (searchList.size() == 0) {
								String title = getString(R.string.Kein_Ergebnis);
								String msg = getString(R.string.Die_Suche_war_leider_erfolglos);
								errorMessage = new String[] { title, msg };
								return errorMessage;
							} else {
								mObjectIds = new String[searchList.size()];
								searchList.toArray(mObjectIds);
							}
						}

						// Stored id file named by language and category, e.g. oids-de-123 for
						// language de and category 123; if reading throws, control goes to the web
						// fallback in the catch block.
						String tmpFilename = "oids-" + mApi.getLanguage() + "-" + mCategoryId;
						mElements.addAll(mApi.getOidsElements(tmpFilename, mRegions, mSourceIds, mObjectIds));
						// return an error message if no elements were found
						receivingDataFromWeb = false;
						if (mElements.size() == 0) {
							String title = getString(R.string.Kein_Ergebnis);
							String msg = null;

							if (getIntent().hasExtra("useUserLocationAsRegion")) {
								msg = getString(R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_);
							} else {
								msg = getString(R.string.In_dieser_Region_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_);
							}
							errorMessage = new String[] { title, msg };
							return errorMessage;
						}

						// force loading of category icons in background
						if (mElements.size() > 0 && mElements.get(0).getIconName() != null) {
							// Only the first element's icon is requested, and the bitmap is
							// recycled at once since it is not displayed here.
							final Bitmap bmp = MarkerIconFactory.getCategoryIcon(mElements.get(0).getIconName());
							if (bmp != null)
								bmp.recycle();
						}

						// Except for the TOPTIP tree, a category update is started with this
						// activity as the UpdateListener, whose onCategoryUpdateDone merges the
						// result.
						if (mTreeType != TreeType.TOPTIP) {
							mApi.updateCategoryOids(mCategoryId, mTreeType, true, DetailListTabActivity.this);
						}
						break;

					// Tracks and favourites are read in separate try blocks, so a failure in one
					// still lets the other fill the list.
					case MODE_FAVORITES:
						try {
							mElements.addAll(GPXUtils.getGPXTracks(DetailListTabActivity.this));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							mElements.addAll(mApi.getOidsElements("oids-merkzettel", null, null, null));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// no data => nothing saved
						receivingDataFromWeb = false;
						if (mElements.size() == 0) {
							String title = getString(R.string.Ihr_Merkzettel_ist_leer);
							String msg = getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
							errorMessage = new String[] { title, msg };
							return errorMessage;
						}
						break;
					case MODE_TRACKS:
						try {
							mElements.addAll(GPXUtils.getGPXTracks(DetailListTabActivity.this));
						} catch (Exception e) {
							e.printStackTrace();
						}
						receivingDataFromWeb = false;
						if (mElements.size() == 0) {
							String title = getString(R.string.Ihre_Tourenliste_ist_leer);
							String msg = getString(R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_);
							errorMessage = new String[] { title, msg };
							return errorMessage;
						}
						break;
					case MODE_EXTERN_OBJECT_LIST:

						String searchString2 = getIntent().getStringExtra("searchString");
						// A search is used only when no object list came from the URI; the hits
						// are joined into a comma list, e.g. ids 5, 7 and 9 give 5,7,9.
						if (mExternObjectList == null && searchString2 != null && searchString2.length() > 0) {
							headerText = getString(R.string.Suche_nach__).concat(searchString2 + "”");
							ArrayList<String> searchList = mApi.searchOnWeb(URLDecoder.decode(searchString2, "UTF-8"), null);

							if (searchList.size() == 0) {
								String title = getString(R.string.Kein_Ergebnis);
								String msg = getString(R.string.Die_Suche_war_leider_erfolglos);
								errorMessage = new String[] { title, msg };
								return errorMessage;
							} else {
								StringBuilder sBuilder = new StringBuilder();
								sBuilder.append(searchList.get(0));
								for (int i = 1; i < searchList.size(); i++) {
									sBuilder.append(",");
									sBuilder.append(searchList.get(i));
								}
								mExternObjectList = sBuilder.toString();
							}
						}

						// Throwing is how this mode enters the catch block, which loads the listed
						// ids from internal storage and the web; every other combination ends with
						// the error pair.
						if (mExternObjectList != null && mTreeType != null) {
							throw new IOException("Extern Elements must be loaded from web ...");
						} else {
							Log.e(getClass(), "Aborted loading elements cause externobjectlist or treetype is missing");
							String title = getString(R.string.Kein_Ergebnis);
							String msg = getString(R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_);
							errorMessage = new String[] { title, msg };
							return errorMessage;
						}

					default:
						break;

				}

				// sort elements based on the current active tab
				synchronized (mElements) {
					FragmentManager fManager = getSupportFragmentManager();

					// The fragment in the content area decides the sort order of the freshly
					// loaded list.
					IDetailListFragment fragment = (IDetailListFragment) fManager.findFragmentById(R.id.realtabcontent);
					// A list tab added but not created yet has no tab type.
					if (fragment != null && fragment.getTabType() != null) {
						DetailListTabType tabType = fragment.getTabType();
						Comparator<TourOrPoi> comparator = DetailListTabType.getComparatorFromTabType(tabType);

						// A null comparator leaves the load order.
						if (comparator != null) {
							// sort
							Collections.sort(mElements, comparator);
						}
					}
				}
				// One progress update hands the full local result to the fragment through
				// updateProgress.
				publishProgress();

			} catch (final Exception e) {
				e.printStackTrace();
				Log.d(getClass(), "PopulateListTask: file not found -> get data from web");

				// A cancelled task stops before any web request.
				if (isCancelled())
					return null;

				// filename is set only in category mode, so only category results are cached at
				// the end.
				String filename = null, requests[] = null;
				switch (mode) {
					case MODE_CATEGORY: {
						Log.init(DetailListTabActivity.this);

						Log.e(getClass(), mCategoryId + " " + mTreeType);
						// A null request array means no request could be built and ends with an
						// error pair.
						requests = mApi.createObjectsRequestString(mCategoryId, mTreeType, null);

						filename = mCategoryId;
						if (requests == null) {
							String title = getString(R.string.Kein_Ergebnis);
							String msg = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
							errorMessage = new String[] { title, msg };
							return errorMessage;
						}
						break;
					}

					case MODE_EXTERN_OBJECT_LIST: {
						List<TourOrPoi> internalFiles = new ArrayList<TourOrPoi>();

						Log.e(getClass(), mExternObjectList);

						String[] splitted = mExternObjectList.split(",");

						List<String> fileNameStrings = new ArrayList<String>();

						for (int i = 0; i < splitted.length; i++) {
							try {
								// Each id is tried in internal storage first; ids that fail to
								// load are collected for the web requests.
								TourOrPoi t = mApi.receiveDetailedGsonFromInternalStorage(splitted[i]);
								internalFiles.add(t);
							} catch (Exception e1) {
								fileNameStrings.add(splitted[i]);
							}
						}

						// Locally found elements are filtered and published before any web
						// request, so they appear early.
						filterElements(internalFiles);

						if (internalFiles.size() > 0) {
							mElements.addAll(internalFiles);
							publishProgress();
						}

						// request the remaining ids in chunks of 20
						requests = new String[fileNameStrings.size() == 0 ? 0 : (fileNameStrings.size() + 19) / 20];
						// E.g. 45 ids give (45 + 19) / 20 = 3 requests holding 20, 20 and 5 ids,
						// each joined by commas with the trailing comma cut off.
						int requestsNumber = 0;
						StringBuilder sBuilder = new StringBuilder();
						for (int i = 0; i < fileNameStrings.size(); i++) {
							// Before appending the 21st, 41st and so on id, the finished chunk is
							// stored and a new builder started.
							if (i > 0 && i % 20 == 0) {
								requests[requestsNumber] = sBuilder.toString();
								requests[requestsNumber] = requests[requestsNumber].substring(0, requests[requestsNumber].length() - 1);
								sBuilder = new StringBuilder();
								requestsNumber++;
							}

							sBuilder.append(fileNameStrings.get(i));
							sBuilder.append(",");
						}
						// The last, possibly partial chunk is stored after the loop; with no ids
						// the builder stays empty and requests has length 0.
						if (sBuilder.length() > 0) {
							requests[requestsNumber] = sBuilder.toString();
							requests[requestsNumber] = requests[requestsNumber].substring(0, requests[requestsNumber].length() - 1);
						}
						Log.e(getClass(), "Requests " + requests.length);
						break;
					}
					default:
						break;
				}

				// Collects every unfiltered web result for caching, while mElements receives only
				// the filtered ones.
				ArrayList<TourOrPoi> arrayToSort = new ArrayList<TourOrPoi>();

				// Load rest from web
				if (requests != null) {
					// The loop stops between requests once the task is cancelled.
					for (int i = 0; i < requests.length && !isCancelled(); i++) {
						Set<TourOrPoi> fromWeb = mApi.getFullDataGsonsFromWeb(requests[i]);

						if (fromWeb != null && !isCancelled()) {
							arrayToSort.addAll(fromWeb);

							// APPLY FILTERING HERE
							filterElements(fromWeb);

							if (fromWeb.size() > 0) {
								// Locked because getCurrentListElements and onCategoryUpdateDone
								// use mElements from other threads.
								synchronized (mElements) {
									mElements.addAll(fromWeb);
								}
								publishProgress();
							}
						}
						// The set is emptied after its elements were copied into both lists.
						if (fromWeb != null)
							fromWeb.clear();
					}
				}

				// An empty result after the web pass returns an error pair, whose dialog finishes
				// the activity.
				if (mElements.size() == 0) {
					String title = getString(R.string.Hinweis);
					String msg = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
					errorMessage = new String[] { title, msg };
					return errorMessage;
				}

				// cache all loaded elements of the category to internal storage
				if (!isCancelled() && filename != null) {
					if (mode == MODE_CATEGORY && arrayToSort.size() > 0) {
						Collections.sort(arrayToSort, new TourOrPoiAlphabetComparator());
						mApi.cacheGsonsToInternalStorage(filename, arrayToSort);

						arrayToSort.clear();

						Log.d(getClass(), "PopulateListTask: data from web cached to internalStorage");
					}
				}
			}

			return errorMessage;
		}

		@Override
		protected void onProgressUpdate(Void... update) {
			if (receivingDataFromWeb) {
				mActionBarManager.hideNavigation(getSupportActionBar());
			}
			updateProgress();
		}

		@Override
		protected void onPostExecute(String[] errorMessage) {
			updateProgress();
			DetailListTabActivity.this.setSupportProgressBarIndeterminateVisibility(false);

			if (errorMessage != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
				builder.setTitle(errorMessage[0]).setMessage(errorMessage[1]).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								DetailListTabActivity.this.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Navigation is shown again only on the web path, where onProgressUpdate may have
				// hidden it.
				if (receivingDataFromWeb) {
					try {
						mActionBarManager.showNavigation(getSupportActionBar());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				receivingDataFromWeb = false;
			}
		}

		/**
		 * Cancels the pending dialog timer, dismisses any shown dialog, restores an empty title
		 * and sends a copy of mElements to the resumed fragment.
		 */
		private void updateProgress() {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing() == true) {
					progressDialog.dismiss();
				}
			}

			// restore the header text if the title is empty
			if (getSupportActionBar().getTitle() == null || getSupportActionBar().getTitle().equals("")) {
				if (headerText != null)
					getSupportActionBar().setTitle(headerText);
			}

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

			// A copy is sent so later background additions do not change the list the fragment
			// holds; the lock keeps the copy from overlapping a locked add.
			if (fragment != null && fragment.isResumed()) {
				ArrayList<TourOrPoi> snapshot;
				synchronized (mElements) {
					snapshot = new ArrayList<TourOrPoi>(mElements);
				}
				((IDetailListFragment) fragment).onNewListData(snapshot, false);
				Log.d(getClass(), "updateProgress");
			}
		}
	}

	/**
	 * Searches the web within one category and shows the matching already-loaded elements; params
	 * are the category id and the search string.
	 */
	public class SearchTask extends AsyncTask<String, Object, ArrayList<TourOrPoi>> {

		private ProgressTimer progressTimer;
		private ProgressDialog progressDialog;
		/**
		 * Kept for the title shown in onPostExecute.
		 */
		private String searchString;

		public SearchTask() {
		}

		/**
		 * Same executor choice as LoadElementsTask.executeWrapped.
		 */
		public void executeWrapped(String... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				this.execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			this.progressTimer = new ProgressTimer();
			// Same delayed progress dialog as in LoadElementsTask, shown only if the search takes
			// over 400 ms.
			this.progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled())
									progressDialog = ProgressDialog.show(DetailListTabActivity.this, "",
											getString(R.string._Wird_geladen_____), true, true, new OnCancelListener() {
												@Override
												public void onCancel(final DialogInterface dialog) {
													dialog.dismiss();
													DetailListTabActivity.this.finish();
												}
											});
							}
						}
					});
				}
			}, 400L);
			DetailListTabActivity.this.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected ArrayList<TourOrPoi> doInBackground(final String... params) {
			final String categoryId = params[0];

			searchString = params[1];

			try {
				// Any exception from the search lands in the empty catch below and is reported as
				// no result.
				ArrayList<String> elementIds = mApi.searchOnWeb(searchString, categoryId);
				// everything went fine - no results found
				if (elementIds.size() == 0) {
					return null;
				} else {
					// collect the loaded elements in the order of the ids from the web
					mSearchedElements = new ArrayList<TourOrPoi>();
					for (int j = 0; j < elementIds.size(); ++j) {
						final String id = elementIds.get(j);
						// Ids not present in mElements are skipped, so hits outside the loaded
						// list are not shown.
						for (int i = 0; i < mElements.size(); ++i) {
							if (id.equals(mElements.get(i).getId())) {
								mSearchedElements.add(mElements.get(i));
								break;
							}
						}
					}

					// The same id, source and region filters apply to the hits.
					filterElements(mSearchedElements);

					// An empty filtered list counts as no result; mSearchedElements stays an empty
					// list, which getCurrentListElements ignores.
					if (mSearchedElements.size() > 0) {
						Collections.sort(mSearchedElements, new TourOrPoiAlphabetComparator());

						return mSearchedElements;
					} else
						return null;
				}

			} catch (final Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<TourOrPoi> result) {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing() == true) {
					progressDialog.dismiss();
				}
			}
			DetailListTabActivity.this.setSupportProgressBarIndeterminateVisibility(false);

			// Null covers no hits, no matching loaded element and a failed search; the dialog only
			// closes itself and keeps the current list.
			if (result == null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
				builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos))
						.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The up button is enabled so that home calls closeSearchResults.
				getSupportActionBar().setTitle(getString(R.string.Suche_nach__) + searchString + "”");
				IDetailListFragment fragment = (IDetailListFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
				if (fragment != null)
					fragment.onNewListData(getCurrentListElements(), false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}
	
	@Override
	public void onCategoryUpdateDone(final Set<TourOrPoi> updateElements) {
		Log.e(this.getClass(), "onCategoryUpdateDone callback received.");
				
		/* Filter out Elements */
		filterElements(updateElements);
		
		/* Write updated elements to the list */
		synchronized (this.mElements) {
			// remove objects that this update is covering
			for (Iterator<TourOrPoi> iterator = mElements.iterator(); iterator.hasNext();) {
				TourOrPoi top = (TourOrPoi) iterator.next();
				// contains uses the set's own equality, so an updated copy replaces an old element
				// only when they compare equal.
				if (updateElements.contains(top)) {
					iterator.remove();
				}
			}
			mElements.addAll(updateElements);			
		}
		DetailListTabActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IDetailListFragment fragment = (IDetailListFragment) getSupportFragmentManager().findFragmentById(
						R.id.realtabcontent);
				if (fragment != null) {
					fragment.onNewListData(getCurrentListElements(), true);
				}
			}
		});
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// The mode is remembered so onTabSelected can finish it.
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}

	@Override
	public void onTabSelected(String tag) {
		if (mActionMode != null)
			mActionMode.finish();
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment not yet added under this tag, or one without arguments, gets no flag.
		if (f != null && f.getArguments() != null) {
			f.getArguments().putBoolean("IDetailListFragment-resetListPosition", true);
		}

	}

	/*
	 * Filtering Objects by given parameters
	 */
	private void filterElements(final Collection<TourOrPoi> elements) {
		// Removes in place every element that fails a set filter: its id must be in mObjectIds,
		// its source id in mSourceIds, and its regions must share an id with mRegions. Null or
		// empty filter arrays accept all; e.g. with only mRegions {a, b}, an element in regions
		// {b, c} stays and one with no regions is removed.
		for (Iterator<TourOrPoi> iterator = elements.iterator(); iterator.hasNext();) {
			TourOrPoi top = (TourOrPoi) iterator.next();
			boolean hit = true;

			// match for ID
			if (mObjectIds != null && mObjectIds.length > 0) {
				hit = false;
				for (int i = 0; i < mObjectIds.length; i++) {
					if (mObjectIds[i].equals(top.getId())) {
						hit = true;
						break;
					}
				}
			}

			// match for source-ID
			if (hit && mSourceIds != null && mSourceIds.length > 0) {
				hit = false;
				for (int i = 0; i < mSourceIds.length; i++) {
					if (mSourceIds[i].equals(top.getSourceId())) {
						hit = true;
						break;
					}
				}
			}

			// match regions
			if (hit && mRegions != null && mRegions.length > 0) {
				hit = false;
				// An element without regions fails any non-empty region filter.
				if (top.getRegions() != null) {
					for (int i = 0; i < mRegions.length; i++) {
						if (top.getRegions().contains(mRegions[i])) {
							hit = true;
							break;
						}
					}
				}
			}

			if (!hit) {
				iterator.remove();
			}
		}
	}

}
