/*
 * A category browsing screen that lists categories, subcategories, top tips or navigation entries,
 * and on a tap opens a deeper level of the same screen, a detail list, a region filter or a target
 * taken from a URI. onCreate reads the mode and its inputs either from a launching URI or from
 * intent extras, then starts PopulateListTask, which fills the shared elements vector behind the
 * list adapter. While loading, the task records which dataset indices it skipped (mRemovedCats)
 * and which have exactly one child (mSingleChildCats). onItemClick later uses both lists to turn a
 * visible row back into a category index. It answers with a result when started for one, and
 * otherwise starts the next screen.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.mirorix.adapters.DefaultListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.utils.SeasonalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Also acts as the AdMob listener, so that a received banner can be made visible and room can be
 * made for it below the list.
 */
public class SubMenuListActivity extends SherlockListActivity implements
		AdapterView.OnItemClickListener, AdListener {

	/**
	 * These values travel as the "ACTIVITY_MODE" extra and pick both the loading branch in
	 * PopulateListTask and the click branch in onItemClick.
	 */
	public static final int MODE_SUBMENU = 13;
	public static final int MODE_SUBSUBMENU = 14;
	public static final int MODE_SUBMENU_ADDITIONAL = 15;
	public static final int MODE_SUBMENU_DYNAMIC = 16;
	private AdView adView;
	private RelativeLayout adViewLayout;

	private OAApiV2 mApiV2;
	private DefaultListAdapter defaultListAdapter;
	/**
	 * Backing store of defaultListAdapter; it is filled only in onPostExecute, on the UI thread.
	 */
	private Vector<String> elements;
	/**
	 * Index of the parent category in the category tree; -1 marks the flat top tip tree, where
	 * there is no parent level.
	 */
	private int parentPosition;
	/**
	 * Current mode; PopulateListTask may change it from MODE_SUBMENU to MODE_SUBSUBMENU when the
	 * tree has a single root.
	 */
	private int thisCase;
	private String headerText;
	private CatTree.TreeType treeType;
	private Resources resources;
	private ActionBarManager mActionBarManager;
	private NavigationItem navigationSubMenu;
	private View placeHolderViewTop;
	private View placeHolderViewBottom;
	/**
	 * Dataset indices of categories with exactly one subcategory; tapping one goes straight to
	 * that child's list.
	 */
	private Vector<Integer> mSingleChildCats;
	/**
	 * Dataset indices skipped during loading, added in ascending order, which getPositionInDataset
	 * depends on.
	 */
	private Vector<Integer> mRemovedCats;
	private String[] mSourceIds;
	/**
	 * Raw filter string that still carries its "prefix=" or "tagPrefix=" key; it is parsed again
	 * in doInBackground.
	 */
	private String mToptipPrefixFilter;
	private String mDynamicMenuIdentifier;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		// The layout has to be set before the placeholders and the ad layout can be looked up
		// below.
		setContentView(R.layout.submenu_listactivity);

		mApiV2 = OAApiV2.instance(this);
		resources = getResources();
		mSingleChildCats = new Vector<Integer>();
		mRemovedCats = new Vector<Integer>();

		elements = new Vector<String>();
		defaultListAdapter = new DefaultListAdapter(this, elements);
		setListAdapter(defaultListAdapter);
		getListView().setOnItemClickListener(this);

		placeHolderViewTop = findViewById(R.id.submenu_placeholderTop);
		placeHolderViewBottom = findViewById(R.id.submenu_placeholderBottom);

		if (AppProperties.includeAdMob()) {
			adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.admob_id));
			adViewLayout = (RelativeLayout) findViewById(R.id.submenulistAdViewLayout);
			adViewLayout.addView(adView);
			adView.setAdListener(this);
			// initiate request for advertisement
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}

		// A data URI means the screen was opened from a link; the first path segment decides the
		// mode, and the other extras are not read.
		if (getIntent().getData() != null) {
			Log.e(getClass(),
					"Launched by extern uri"
							+ getIntent().getData().toString());
			try {
				List<String> params = getIntent().getData().getPathSegments();
				Log.e (getClass(), "Path segments size " + params.size()); 
				
				if (params != null) {
					// "pois" and "tours" open the top level of their trees, while a
					// "toptips"/"toptipps" segment opens the flat top tip list directly as a
					// subsubmenu.
					if (params.get(0).equals("pois")) {
						thisCase = MODE_SUBMENU;
						treeType = CatTree.TreeType.POI;
						headerText = getString(R.string.Kategorien);
					} else if (params.get(0).equals("tours")) {
						thisCase = MODE_SUBMENU;
						treeType = CatTree.TreeType.TOUR;
						headerText = getString(R.string.Touren);
					} else if (params.get(0).startsWith("toptipps")
							|| params.get(0).startsWith("toptips")) {
						thisCase = MODE_SUBSUBMENU;
						treeType = CatTree.TreeType.TOPTIP;
						headerText = getString(R.string.toptips);
						Log.e(getClass(), getIntent().getDataString());
						String toptipFilter = NavigationItemsHelper
								.extractToptipFilter(getIntent().getDataString());
						Log.e(getClass(), toptipFilter);

						if (toptipFilter != null
								&& (toptipFilter.startsWith("prefix=") || toptipFilter
										.startsWith("tagPrefix="))) {
							mToptipPrefixFilter = toptipFilter;
						} else if (toptipFilter != null
								&& (toptipFilter.startsWith("name=") || toptipFilter
										.startsWith("tag="))) {
							// A name or tag filter does not show this list at all: it hands over
							// to DetailListTabActivity and finishes this screen.
							handleToptipNameFilter(toptipFilter);
						} else {
							mToptipPrefixFilter = null;

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String treeTypeName = getIntent().getStringExtra("treeType");
			if (treeTypeName != null) {
				// valueOf throws for a name that is not a TreeType constant, so callers must pass
				// TreeType.name().
				treeType = CatTree.TreeType.valueOf(treeTypeName);
			}
			headerText = getIntent().getStringExtra("headerText");
			// Without the extra the screen behaves as the top level submenu.
			thisCase = getIntent().getIntExtra("ACTIVITY_MODE", MODE_SUBMENU);

			if (getIntent().hasExtra("source_ids")) {
				mSourceIds = getIntent().getStringArrayExtra("source_ids");
			}

			if (getIntent().hasExtra("toptip_filter")) {
				String toptipFilter = getIntent().getStringExtra(
						"toptip_filter");
				if (toptipFilter != null
						&& (toptipFilter.startsWith("prefix=") || toptipFilter
								.startsWith("tagPrefix="))) {
					mToptipPrefixFilter = toptipFilter;
				} else if (toptipFilter != null
						&& (toptipFilter.startsWith("name=") || toptipFilter
								.startsWith("tag="))) {
					handleToptipNameFilter(toptipFilter);
				} else {
					mToptipPrefixFilter = null;
				}
			}

			if (getIntent().hasExtra("navigationDynamicMenu")) {
				mDynamicMenuIdentifier = getIntent().getStringExtra(
						"navigationDynamicMenu");
			}
		}

		// Restores the location saved in onSaveInstanceState, but only if the shared location is
		// not already known, so a newer fix is not overwritten.
		if (instanceState != null
				&& LocationManagement.CURRENT_LOCATION == null) {
			double location[] = instanceState.getDoubleArray("currentLocation");
			if (location != null) {
				Location mCurrentLocation = new Location("current");
				mCurrentLocation.setLatitude(location[0]);
				mCurrentLocation.setLongitude(location[1]);
				LocationManagement.CURRENT_LOCATION = mCurrentLocation;
			}
		}

		Log.e(getClass(), "Submenulist onCreate(), CASE=" + thisCase
				+ " treeType=" + treeType);
		setNeededBackgroundColor(getResources().getConfiguration());

		// The arguments passed here arrive as doInBackground's params, in the order mode, then
		// position and tree type, navigation item or menu identifier.
		if (thisCase == MODE_SUBMENU) {
			new PopulateListTask().executeWrapped(thisCase, treeType);
		} else if (thisCase == MODE_SUBSUBMENU) {
			parentPosition = getIntent().getIntExtra("position", 0);
			new PopulateListTask().executeWrapped(thisCase, parentPosition,
					treeType);
		} else if (thisCase == MODE_SUBMENU_ADDITIONAL) {
			navigationSubMenu = (NavigationItem) getIntent().getParcelableExtra(
					"navigationSubMenu");
			new PopulateListTask().executeWrapped(
					thisCase,
					navigationSubMenu);
		} else if (thisCase == MODE_SUBMENU_DYNAMIC) {
			new PopulateListTask().executeWrapped(MODE_SUBMENU_DYNAMIC, mDynamicMenuIdentifier);
		}

		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(headerText);
		
		// fullscreen ad
		if(AppProperties.includeAdMob()) {
			new AdsFullscreenManager(this);
		}
	}

	// saves location when activity is destroyed to prevent new loading
	// of location when returning to the app
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (LocationManagement.CURRENT_LOCATION != null) {
			double[] location = new double[] {
					LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			savedInstanceState.putDoubleArray("currentLocation", location);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Turns a "name=" or "tag=" filter into a category name and opens its detail list in place of
	 * this screen. The key is removed and then the first and last characters are cut off, so for
	 * example name='Lakes' gives Lakes. Only the name form also sets the header text. A value
	 * shorter than two characters makes substring throw; the exception is caught and printed, and
	 * no activity is started.
	 */
	private void handleToptipNameFilter(String toptipFilter) {
		try {
			String categoryName = "";
			if (toptipFilter.startsWith("name=")) {
				categoryName = toptipFilter.replace("name=", "");
			} else if (toptipFilter.startsWith("tag=")) {
				categoryName = toptipFilter.replace("tag=", "");
			}
			// remove enclosing first and last character
			categoryName = categoryName.substring(1, categoryName.length() - 1);

			Intent intent = new Intent(this, DetailListTabActivity.class);
			// treeType must already be set; in the URI path it was assigned just before this call.
			intent.putExtra("treeType", treeType.name());
			intent.putExtra("categoryName", categoryName);
			if (toptipFilter.startsWith("name=")) {
				intent.putExtra("headerText", categoryName);
			}
			
			Log.e(getClass(), "starting DetailList: categoryName " + categoryName);
			intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The banner exists only when AdMob is included, so both checks keep this a no-op
		// otherwise.
		if (adViewLayout != null && adView != null) {
			adViewLayout.removeView(adView);
			adViewLayout.removeAllViews();
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNeededBackgroundColor(newConfig);
	}

	/*
	 * Sets the background of submenulistactivity and gui elements
	 */
	private void setNeededBackgroundColor(Configuration configuration) {
		// The main layout is the list view's grandparent in submenu_listactivity, so this cast
		// depends on that nesting.
		RelativeLayout mainLayout = (RelativeLayout) getListView().getParent()
				.getParent();

		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams placeholderParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
			placeHolderViewTop.setLayoutParams(placeholderParam);
			placeHolderViewBottom.setLayoutParams(placeholderParam);

			LinearLayout.LayoutParams listViewParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 100);
			getListView().setLayoutParams(listViewParam);
			mainLayout.setBackgroundResource(R.color.landscape_background_color);
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			String topPercentage = resources
					.getString(R.string.submenulist_margin_top_percent);
			String bottomPercentage = resources
					.getString(R.string.submenulist_margin_bottom_percent);

			float topPercent = Float.parseFloat(topPercentage);
			float bottomPercent = Float.parseFloat(bottomPercentage);

			Log.e(getClass(), " " + topPercent + " " + bottomPercent);

			LinearLayout.LayoutParams placeholderParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, topPercent);
			placeHolderViewTop.setLayoutParams(placeholderParam);

			placeholderParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, bottomPercent);
			placeHolderViewBottom.setLayoutParams(placeholderParam);

			LinearLayout.LayoutParams listViewParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0,
					100.0f - topPercent - bottomPercent);

			getListView().setLayoutParams(listViewParam);
			// The portrait background is either a seasonal image or the default table background,
			// depending on the app properties.
			mainLayout.setBackgroundResource(AppProperties.seasonalBackgroundImage() ? SeasonalUtils.getSeasonalTableBackgroundId()
					: R.drawable.tablebackground);
		}
	}

	/*
	 * Performs loading of categories/subcategories/toptips in a seperate thread
	 */
	public class PopulateListTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;
		private List<String> mListItems;
		private int currentCase = 0;

		/**
		 * From API 11 on, AsyncTask.execute runs tasks one at a time, so the thread pool executor
		 * is used there to let this load run in parallel with other tasks.
		 */
		public void executeWrapped(Object... args) {
            if (Build.VERSION.SDK_INT >= 11) {
            	executeOnExecutor(THREAD_POOL_EXECUTOR , args);
            } else {
            	execute(args);
            }
		}

		@Override
		protected void onPreExecute() {
			mListItems = new ArrayList<String>();
			progressTimer = new ProgressTimer();
			// The delayed dialog is created on the UI thread; its cancelled check and
			// onPostExecute's cancel share the timer lock, so a load that already finished does
			// not open a dialog afterwards.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(
											SubMenuListActivity.this,
											"",
											getString(R.string._Wird_geladen_____),
											true, true,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													dialog.dismiss();
													// Cancelling the progress dialog leaves the screen
													// instead of showing an empty list.
													finish();
												}
											});
								}
							}
						}
					});
				}
			}, 400L);
			setSupportProgressBarIndeterminateVisibility(true);
		}

		/**
		 * Only collects titles into mListItems and the skip and single-child index lists; elements
		 * is not touched here, because the adapter reads it on the UI thread.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			currentCase = (Integer) params[0];

			switch (currentCase) {
			case MODE_SUBMENU:
				if (params.length > 1 && params[1] != null) {
					CatTree.TreeType smTreeType = (CatTree.TreeType) params[1];
					CatTree tree = mApiV2.getCatTree(
							SubMenuListActivity.this, smTreeType);
					if (tree != null && tree.getCategory() != null) {
						ArrayList<Category> cats = tree.getCategory();
						/*
						 * When cats.size == 1 show the subentries of the single
						 * category directly.
						 */
						if (cats.size() == 1) {
							cats = cats.get(0).getCategory();
							parentPosition = 0;
							thisCase = MODE_SUBSUBMENU;

							for (int j = 0; j < cats.size(); j++) {
								String categoryName = cats.get(j).getName();
								mListItems.add(categoryName);
							}
						} else {
							for (int i = 0; i < cats.size(); i++) {
								ArrayList<Category> subCats = cats.get(i)
										.getCategory();

								// Removed indices are counted in the full category list so that
								// getPositionInDataset can step over them later.
								if (subCats.size() == 0) {
									// throw away categories with no entry
									mRemovedCats.add(i);

								} else {
									// If there is only one entry directly goto
									// the list view
									String toPublish;
									// A single child is shown under its own name, and its parent's
									// index is recorded so that a tap opens that child's list at
									// once.
									if (subCats.size() == 1) {
										toPublish = subCats.get(0).getName();
										mSingleChildCats.add(i);
									} else {
										toPublish = cats.get(i).getName();
									}
									mListItems.add(toPublish);
								}
							}
						}
					}
				}
				break;
			case MODE_SUBSUBMENU:
				if (params.length > 2 && params[1] != null && params[2] != null) {
					int ssmPos = (Integer) params[1];
					CatTree.TreeType ssmTreeType = (CatTree.TreeType) params[2];
					CatTree cTree = mApiV2.getCatTree(SubMenuListActivity.this, ssmTreeType);
					if (cTree != null && cTree.getCategory() != null) {
						ArrayList<Category> subCats;
						// Top tips form a flat tree, so the root categories are listed and no
						// parent index is used.
						if (ssmTreeType == CatTree.TreeType.TOPTIP) {
							subCats = cTree.getCategory();
							parentPosition = -1;
						} else {
							// A position outside the root list throws IndexOutOfBoundsException.
							subCats = cTree.getCategory().get(ssmPos)
									.getCategory();
						}

						for (int i = 0; i < subCats.size(); i++) {
							String categoryName = subCats.get(i).getName();

							if (mToptipPrefixFilter != null) {
								/*
								 * only add the category if prefix matches,
								 * remove prefix from name
								 */
								if (mToptipPrefixFilter.startsWith("prefix=")) {
									// For a filter prefix='Winter ', the inner text is Winter
									// followed by a space, and a category "Winter Hiking" appears
									// as "Hiking"; categories that do not match are recorded as
									// removed.
									String filter = mToptipPrefixFilter
											.replace("prefix=", "");
									// remove enclosing first and last character
									filter = filter.substring(1,
											filter.length() - 1);
									if (categoryName.startsWith(filter)) {
										categoryName = categoryName.substring(
												filter.length());
										mListItems.add(categoryName);
									} else {
										mRemovedCats.add(i);
									}
								} else if (mToptipPrefixFilter
										.startsWith("tagPrefix=")) {
									String filter = mToptipPrefixFilter
											.replace("tagPrefix=", "");
									// remove enclosing first and last character
									filter = filter.substring(1,
											filter.length() - 1);
									// The tag prefix filter matches on the category's tag but
									// keeps the full name.
									String categoryTag = subCats.get(i).getTag();

									if (categoryTag.startsWith(filter)) {
										mListItems.add(categoryName);
									} else {
										mRemovedCats.add(i);
									}

								} else {
									mListItems.add(categoryName);
								}
							} else {
								mListItems.add(categoryName);
							}
						}
					}
				}
				break;
			case MODE_SUBMENU_ADDITIONAL:
				if (params.length > 1 && params[1] != null) {
					NavigationItem navigationSubMenu = (NavigationItem) params[1];
					for (int i = 0; i < navigationSubMenu.size(); i++) {
						mListItems.add(navigationSubMenu.getNavigationItem(i)
								.getTitle());
					}
				}
				break;
			case MODE_SUBMENU_DYNAMIC:
				if (params.length > 1 && params[1] != null) {
					OAApiV1 api = OAApiV1.instance(SubMenuListActivity.this);
					DynamicMenu menu = api
							.loadDynamicMenu((String) params[1]);
					if (menu != null) {
						NavigationItem navigationDynamicMenu = menu
								.getNavigationItem();
						// The loaded menu is kept in navigationSubMenu because onItemClick looks
						// up tapped entries there by title.
						navigationSubMenu = navigationDynamicMenu;
						for (int i = 0; i < navigationDynamicMenu.size(); i++) {
							mListItems.add(navigationDynamicMenu
									.getNavigationItem(i).getTitle());
						}
					}
				}
				break;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {

		}

		@Override
		protected void onPostExecute(Object result) {
			// Stopping the timer first keeps the delayed dialog from appearing after the results
			// are shown.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			setSupportProgressBarIndeterminateVisibility(false);
			elements.addAll(mListItems);

			// An empty result, whether from a failed load, a null tree or a filter that removed
			// everything, is shown as a connection error whose only button closes the screen.
			if (defaultListAdapter.getCount() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SubMenuListActivity.this);
				String title = getString(R.string.Verbindungsfehler);
				String message = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
				builder.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				defaultListAdapter.notifyDataSetChanged();
			}
		}
	}

	// correction of list position when categories have been removed:
	// maps the position in the list to the index in the category data
	private int getPositionInDataset(int position) {
		if (mRemovedCats.size() != 0) {
			for (Integer removedcat : mRemovedCats) {
				Log.e(getClass(), "Removedcat: " + removedcat);
				if (removedcat <= position) {
					position++;
				}
			}
		}
		return position;
	}

	/*
	 * Defines behaviour after clicking on categories/subcategories/toptips
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {
		// The adapter item is the visible title, which the navigation modes also use as their
		// lookup key.
		final String selectedElementTitle = (String) list.getAdapter().getItem(
				position);
		Intent intent;

		Log.e(getClass(), "pos" + position);
		int positionInDataset = getPositionInDataset(position);
		Log.e(getClass(), "pos2 " + positionInDataset);
		int positions[];

		// Switches on thisCase, which can differ from the launch mode when loading collapsed a
		// single root category.
		switch (thisCase) {
		case MODE_SUBMENU:
			if (mSingleChildCats.contains(positionInDataset))
			{
				// The positions array holds {child index, parent index}; here the single child is
				// index 0 of the tapped category.
				positions = new int[] { 0, positionInDataset };
				if (AppProperties.includeRegionFilter()) {
					intent = new Intent(this, RegionFilterActivity.class);
					intent.putExtra("headerText", selectedElementTitle);
					intent.putExtra("treeType", treeType.name());
					intent.putExtra("positions", positions);
					intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
					if (mSourceIds != null) {
						intent.putExtra("source_ids", mSourceIds);
					}
					// When this screen was started for a result, the chosen target is returned to
					// the caller as the result intent instead of being started.
					if (getCallingActivity() == null) {
						startActivity(intent);
					} else {
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					intent = new Intent(this, DetailListTabActivity.class);
					intent.putExtra("treeType", treeType.name());
					intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
					intent.putExtra("headerText", selectedElementTitle);
					intent.putExtra("positions", positions);
					if (mSourceIds != null) {
						intent.putExtra("source_ids", mSourceIds);
					}
					if (getCallingActivity() == null) {
						startActivity(intent);
					} else {
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			else {
				Intent submenuIntent = new Intent(this,
						SubMenuListActivity.class);
				submenuIntent.putExtra("headerText", selectedElementTitle);
				submenuIntent.putExtra("treeType", treeType.name());
				submenuIntent.putExtra("position", positionInDataset);
				submenuIntent.putExtra("ACTIVITY_MODE", MODE_SUBSUBMENU);
				if (mSourceIds != null) {
					submenuIntent.putExtra("source_ids", mSourceIds);
				}
				if (getCallingActivity() == null) {
					startActivity(submenuIntent);
				} else {
					// Forwarding the result lets the next level reply straight to this screen's
					// caller; it also overrides the header with this screen's own header.
					submenuIntent.putExtra("headerText", headerText);
					submenuIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(submenuIntent);
					finish();
				}
			}
			break;

		case MODE_SUBSUBMENU:
			// For top tips parentPosition is -1, because there is no parent level.
			positions = new int[] {positionInDataset, parentPosition};
			// Top tips always skip the region filter and go straight to the detail list.
			if (AppProperties.includeRegionFilter() && treeType!=CatTree.TreeType.TOPTIP) {
				intent = new Intent(this, RegionFilterActivity.class);
				intent.putExtra("headerText", selectedElementTitle);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("positions", positions);
				intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
				if (mSourceIds != null) {
					intent.putExtra("source_ids", mSourceIds);
				}
				if (getCallingActivity() == null) {
					startActivity(intent);
				} else {
					setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				intent = new Intent(this, DetailListTabActivity.class);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
				intent.putExtra("headerText", selectedElementTitle);
				intent.putExtra("positions", positions);
				if (mSourceIds != null) {
					intent.putExtra("source_ids", mSourceIds);
				}
				if (getCallingActivity() == null) {
					startActivity(intent);
				} else {
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		case MODE_SUBMENU_DYNAMIC:
		case MODE_SUBMENU_ADDITIONAL:
			// Throws a NullPointerException if navigationSubMenu was never loaded or if no entry
			// has this title.
			NavigationItem selectedNavigationItem = navigationSubMenu
					.getNavigationItemByTitle(selectedElementTitle);
			if (!selectedNavigationItem.isMenu()) {
				final String uri = selectedNavigationItem.getUri();
				
				// A leaf entry's URI decides the target screen, and the helper may return null, in
				// which case nothing is started.
				intent = NavigationItemsHelper.getIntentFromUri(SubMenuListActivity.this, uri, selectedElementTitle);
			} else {
				// A nested menu opens another instance of this screen in additional mode, with the
				// entry itself passed as a parcelable.
				intent = new Intent(this, SubMenuListActivity.class);
				intent.putExtra("headerText", selectedElementTitle);
				intent.putExtra("ACTIVITY_MODE", MODE_SUBMENU_ADDITIONAL);
				intent.putExtra("treeType", CatTree.TreeType.POI.name());
				intent.putExtra("navigationSubMenu", selectedNavigationItem);
			}
			if (intent != null) {
				try {
					// A URI that no activity can handle is reported with a toast and does not
					// crash the screen.
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// The GONE check makes the padding change happen only for the first received ad, because
		// the layout is visible afterwards.
		if (adViewLayout != null && adViewLayout.getVisibility() == View.GONE) {
			// here we want to adjust the margin bottom of the listadapter
			// by increasing the margin bottom padding so that we see the last
			// element of the list
			// read padding of linearlayout
			int listViewLinearLayoutPaddingBottom = ((LinearLayout) getListView()
					.getParent()).getPaddingBottom();
			// Bottom padding grows by the margin dimension, so the last list row stays above the
			// banner.
			listViewLinearLayoutPaddingBottom += getResources()
					.getDimensionPixelSize(
							R.dimen.merkzettel_mode_list_margin_bottom);

			// set padding of linearlayout
			((LinearLayout) getListView().getParent()).setPadding(0, 0, 0,
					listViewLinearLayoutPaddingBottom);
			adViewLayout.setVisibility(View.VISIBLE);
		}
	}
}
