/*
 * Lets the user pick a region in one of three ways: three cascading spinners (country, province,
 * region), a searchable drop-down of every leaf region, or the device location. It then starts
 * DetailListTabActivity with the chosen region ids and the category extras it was launched with.
 * onCreate wires the views, reads the intent extras and starts PopulateSpinnersTask, which loads
 * the region tree off the UI thread and fills the spinner lists for the positions stored in
 * preferences. In category mode BlankOutSpinnerTask then disables entries that have no regions for
 * the category. The selection handlers share regionTree and the three spinner lists, refilling a
 * list and then calling notifyDataSetChanged on its adapter.
 */
package de.mirorix.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.adapters.CustomSpinnerAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.MyApplication;
import de.mirorix.comparators.RegionAlphabetComparator;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Region;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimerTask;

public class RegionFilterActivity extends SherlockActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Preference keys under which the last selected positions of the three spinners are kept in
	 * this activity's own preferences, so the next launch restores them.
	 */
	private static final String PREFERENCE_KEY_COUNTRY = "KEY_COUNTRY";

	private static final String PREFERENCE_KEY_PROVINCE = "KEY_PROVINCE";

	private static final String PREFERENCE_KEY_REGION = "KEY_REGION";

	private OAApiV1 api;

	private AutoCompleteTextView autoCompleteSearch;

	/**
	 * While true, the next onItemSelected for the country spinner is skipped, so the selection
	 * made during loading neither refills lower spinners nor overwrites stored positions.
	 */
	private boolean initializingSpinnerC = true;

	private boolean initializingSpinnerP = true;

	private boolean initializingSpinnerR = true;

	private Spinner spinnerCountries;

	private Spinner spinnerProvinces;

	private Spinner spinnerRegions;

	private Button selectButton;

	private RelativeLayout selectButtonLayout;

	private ToggleButton toggle1, toggle2;

	private ImageButton gpsButton;

	private CustomSpinnerAdapter adapterCountries;

	private CustomSpinnerAdapter adapterProvinces;

	private CustomSpinnerAdapter adapterRegions;

	private CustomSpinnerAdapter adapterSearchAutoComplete;

	private String headerText, topicUrl;

	/**
	 * Optional source filter; it is forwarded to the next activity and to the region lookup only
	 * when the extra was present.
	 */
	private String[] mSourceIds;

	/**
	 * mCategoryId may be null on entry and then filled in by BlankOutSpinnerTask from
	 * mTreePositions or mCategoryName.
	 */
	private String mCategoryId, mCategoryName;

	private CatTree.TreeType treeType;

	/**
	 * Activity mode from the intent, defaulting to MODE_CATEGORY; disabling of regions runs only
	 * in that mode, and the value is passed on unchanged.
	 */
	private int thisCase;

	/**
	 * Tree positions read as index 1 and index 0 when the category id is looked up.
	 */
	private int[] mTreePositions;

	private LinearLayout tab1;

	private LinearLayout tab2;

	private ProgressDialog progressDialog;

	/**
	 * Flat alphabetical list of every third-level region under every province, without duplicates;
	 * it stays null until loading finishes, and onGpsReady does nothing while it is null.
	 */
	private ArrayList<Region> allRegions;

	private ArrayList<Region> spinnerVecCountries;

	private ArrayList<Region> spinnerVecProvinces;

	private ArrayList<Region> spinnerVecRegions;

	/**
	 * Country level of the region tree, assigned on the background thread; onItemSelected makes no
	 * cascading changes while it is null.
	 */
	private ArrayList<Region> regionTree;

	private OAApiV2 mApiV2;

	private ActionBarManager mActionBarManager;

	/**
	 * Listener registered for location updates, kept so onDestroy can unregister it if no fix has
	 * arrived.
	 */
	private LocationListener mLocationListener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regionfilter_tabs);

		api = OAApiV1.instance(this);
		mApiV2 = OAApiV2.instance(this);

		tab1 = (LinearLayout) findViewById(R.id.filtertab1);
		tab2 = (LinearLayout) findViewById(R.id.filtertab2);
		// The spinner tab starts visible and the search tab hidden, matching toggle1 checked
		// below.
		tab2.setVisibility(View.GONE);
		
		selectButtonLayout = (RelativeLayout) findViewById(R.id.selectButtonLayout);

		selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(this);

		toggle1 = (ToggleButton) findViewById(R.id.toggle1);
		toggle1.setOnClickListener(this);
		toggle1.setChecked(true);

		toggle2 = (ToggleButton) findViewById(R.id.toggle2);
		toggle2.setOnClickListener(this);
		toggle2.setChecked(false);

		gpsButton = (ImageButton) findViewById(R.id.GpsButton);
		gpsButton.setOnClickListener(this);

		autoCompleteSearch = (AutoCompleteTextView) findViewById(R.id.autocomplete_search);
		autoCompleteSearch.setOnClickListener(this);
		autoCompleteSearch.setOnItemClickListener(this);

		// Länder-Spinner
		spinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
		spinnerCountries.setOnItemSelectedListener(this);

		spinnerVecCountries = new ArrayList<Region>();
		adapterCountries = new CustomSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, spinnerVecCountries);

		adapterCountries
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountries.setPrompt(MyApplication.getAppContext().getString(
				R.string.Land_waehlen));
		spinnerCountries.setAdapter(adapterCountries);

		// Bundesland-Spinner
		spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
		spinnerProvinces.setOnItemSelectedListener(this);

		spinnerVecProvinces = new ArrayList<Region>();
		adapterProvinces = new CustomSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, spinnerVecProvinces);
		adapterProvinces
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerProvinces.setPrompt(MyApplication.getAppContext().getString(
				R.string.Bundesland_waehlen));
		spinnerProvinces.setAdapter(adapterProvinces);

		// Regionen-Spinner
		spinnerRegions = (Spinner) findViewById(R.id.spinnerRegions);
		spinnerRegions.setOnItemSelectedListener(this);

		spinnerVecRegions = new ArrayList<Region>();
		adapterRegions = new CustomSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, spinnerVecRegions);

		adapterRegions
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRegions.setPrompt(MyApplication.getAppContext().getString(
				R.string.Region_waehlen));
		spinnerRegions.setAdapter(adapterRegions);

		headerText = getIntent().getStringExtra("headerText");
		// Die categoryId ist primär. Positionen und Name dienen nur dazu, die categoryId zu ermitteln, falls sie fehlt.
		mCategoryId	= getIntent().getStringExtra("categoryId");
		mTreePositions = getIntent().getIntArrayExtra("positions");
		mCategoryName = getIntent().getStringExtra("categoryName");
		
		thisCase = getIntent().getIntExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
		topicUrl = getIntent().getStringExtra("topicUrl");
		// The treeType extra must name a CatTree.TreeType constant; valueOf throws on a missing or
		// unknown name.
		treeType = CatTree.TreeType.valueOf(getIntent().getStringExtra("treeType"));
		if(getIntent().hasExtra("source_ids")){
			mSourceIds = getIntent().getStringArrayExtra("source_ids");
		}
		
		// On recreation the saved location is put back only if the shared static location was
		// lost, and the tab is restored through onClick so visibility and keyboard handling match
		// a real tap.
		if (savedInstanceState != null) {
			if (LocationManagement.CURRENT_LOCATION == null) {
				double[] loc = savedInstanceState
						.getDoubleArray("currentLocation");
				if (loc != null) {
					Location l = new Location("current");
					l.setLatitude(loc[0]);
					l.setLongitude(loc[1]);
					LocationManagement.CURRENT_LOCATION = l;
				}
			}

			if (savedInstanceState.getInt("toggleButton") == 1) {
				onClick(toggle1);
			} else {
				onClick(toggle2);
			}
		}
		// Stored positions default to 0 on first launch, that is the first country, its first
		// province and that province's first region.
		final SharedPreferences settings = this.getPreferences(0);
		final int cPos = settings.getInt(PREFERENCE_KEY_COUNTRY, 0);
		final int pPos = settings.getInt(PREFERENCE_KEY_PROVINCE, 0);
		final int rPos = settings.getInt(PREFERENCE_KEY_REGION, 0);
		
		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getSupportActionBar());
		getSupportActionBar().setTitle(getString(R.string.Region_waehlen));
		
		// Positions are passed in the order country, province, region, which is the order
		// doInBackground reads them.
		new PopulateSpinnersTask().executeWrapped(cPos, pPos, rPos);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// 1 marks the spinner tab and 2 the search tab; onCreate reads these values back.
		if (toggle1.isChecked()) {
			savedInstanceState.putInt("toggleButton", 1);
		} else {
			savedInstanceState.putInt("toggleButton", 2);
		}
		// Saved as a two-element array, latitude at index 0 and longitude at index 1, the layout
		// onCreate expects.
		if (LocationManagement.CURRENT_LOCATION != null) {
			final double[] loc = new double[] {
					LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			savedInstanceState.putDoubleArray("currentLocation", loc);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Stops updates from a location request that never delivered a fix, so the listener does
		// not outlive the activity.
		if (mLocationListener != null) {
			((LocationManager) getSystemService(LOCATION_SERVICE))
					.removeUpdates(mLocationListener);
			mLocationListener = null;
		}
		super.onDestroy();
	}
	@Override
	public void onItemSelected(final AdapterView<?> parentView,
			final View selectedItemView, final int position, final long id) {

		// Each spinner's first callback comes from the selection set in
		// PopulateSpinnersTask.onPostExecute and only clears its flag.
		if ((parentView == spinnerCountries) && initializingSpinnerC) {
			// Ignore first selection
			initializingSpinnerC = false;
		} else if ((parentView == spinnerProvinces) && initializingSpinnerP) {
			// Ignore first selection
			initializingSpinnerP = false;
		} else if ((parentView == spinnerRegions) && initializingSpinnerR) {
			// Ignore first selection
			initializingSpinnerR = false;
		} else if (regionTree != null) {

			// The position indexes regionTree directly, relying on the country list having been
			// filled in regionTree order.
			if (parentView == spinnerCountries) {
				// Bundesländer anhand des Land filtern

				final Region selectedCountryPK = regionTree.get(position);
				if (selectedCountryPK != null) {
					spinnerVecProvinces.clear();

					final ArrayList<Region> vecPKProvinces = selectedCountryPK
							.getRegion();
					if (vecPKProvinces != null) {
						for (int i = 0; i < vecPKProvinces.size(); i++) {
							final Region selectedProvincePK = vecPKProvinces
									.get(i);
							if (selectedProvincePK != null) {
								spinnerVecProvinces.add(selectedProvincePK);

								// The region spinner is refilled from the province at index 0
								// only. The province handling below then refills it for the
								// chosen province.
								if ((selectedProvincePK != null) && (i == 0)) {
									spinnerVecRegions.clear();

									final ArrayList<Region> vecPKRegions = selectedProvincePK
											.getRegion();
									if (vecPKRegions != null) {
										for (int j = 0; j < vecPKRegions.size(); j++) {
											final Region selectedRegionPK = vecPKRegions
													.get(j);
											if (selectedRegionPK != null) {
												spinnerVecRegions
														.add(selectedRegionPK);
											}
										}
									}
								}
							}
						}
					}
				}
				adapterRegions.notifyDataSetChanged();
				adapterProvinces.notifyDataSetChanged();
				// setSelection on the already selected position raises no callback, so in that
				// case the province handler is called directly to refill the regions for that
				// province.
				if (spinnerVecProvinces.size() > 0) {
					final int firstProvincePos = adapterProvinces.getFirstUsefullPosition();
					if (firstProvincePos == spinnerProvinces.getSelectedItemPosition()) {
						onItemSelected(spinnerProvinces, null, firstProvincePos, 0);
					} else {
						spinnerProvinces.setSelection(firstProvincePos);
					}
				} else {
					spinnerVecRegions.clear();
					adapterRegions.notifyDataSetChanged();
				}
				// Stores the current position so the next launch reopens this country.
				getPreferences(0).edit()
						.putInt(PREFERENCE_KEY_COUNTRY, spinnerCountries.getSelectedItemPosition())
						.commit();
			}

			// The country is looked up from the country spinner's current position, and the tapped
			// position picks the province within it.
			if (parentView == spinnerProvinces) {
				// Regionen anhand des Bundesland filtern
				final int countryPos = spinnerCountries
						.getSelectedItemPosition();
				final Region selectedCountryPK = regionTree.get(countryPos);
				if (selectedCountryPK != null) {
					final ArrayList<Region> vecPKProvinces = selectedCountryPK
							.getRegion();
					if (vecPKProvinces != null) {
						final Region selectedBLPK = vecPKProvinces
								.get(position);

						if (selectedBLPK != null) {
							spinnerVecRegions.clear();

							final ArrayList<Region> vecPKRegions = selectedBLPK
									.getRegion();
							if (vecPKRegions != null) {
								for (int i = 0; i < vecPKRegions.size(); i++) {
									final Region selectedRegionPK = vecPKRegions
											.get(i);
									if (selectedRegionPK != null) {
										spinnerVecRegions.add(selectedRegionPK);
									}
								}
							}
						}
					}
				}
				adapterRegions.notifyDataSetChanged();
				// Jumps to the first region the adapter marks as usable, skipping regions disabled
				// by BlankOutSpinnerTask.
				spinnerRegions.setSelection(adapterRegions.getFirstUsefullPosition());
				getPreferences(0).edit()
						.putInt(PREFERENCE_KEY_PROVINCE, spinnerProvinces.getSelectedItemPosition())
						.commit();
			}

			// Selecting a region only records its position; it triggers no further refill.
			if (parentView == spinnerRegions) {
				getPreferences(0).edit()
						.putInt(PREFERENCE_KEY_REGION, spinnerRegions.getSelectedItemPosition())
						.commit();
			}

			// Runs after every non-initial selection, so the button follows whether the currently
			// selected region is disabled.
			selectButton.setEnabled(!adapterRegions.isItemDisabled(spinnerRegions
					.getSelectedItemPosition()));
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parentView) {

	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens the search tab; returning true marks the request as handled.
		onClick(toggle2);
		return true;
	}

	@Override
	public void onClick(final View v) {

		// toggle1 and toggle2 act as a two-tab switch: each branch checks one toggle and unchecks
		// the other, so exactly one tab and its controls are shown.
		if (v == toggle1) {
			// hides the keyboard when switch to tab1
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// switch the visibility of tab2 to gone
			// switch the visibility of tab1 to visible
			toggle1.setChecked(true);
			toggle2.setChecked(false);

			tab2.setVisibility(View.GONE);
			tab1.setVisibility(View.VISIBLE);
			selectButtonLayout.setVisibility(View.VISIBLE);
		} else if (v == toggle2) {
			// switch the visibility of tab1 to gone
			// switch the visibility of tab2 to visible
			toggle2.setChecked(true);
			toggle1.setChecked(false);

			tab1.setVisibility(View.GONE);
			selectButtonLayout.setVisibility(View.GONE);
			tab2.setVisibility(View.VISIBLE);

			// Opening the search tab shows the full region list at once, without typing.
			if (!autoCompleteSearch.isPopupShowing()) {
				autoCompleteSearch.showDropDown();
			}

		} else if (v == selectButton) {
			// Sends exactly one region id, the selected region's, along with the extras received
			// from the caller.
			if (spinnerRegions.getSelectedItem() != null) {
				final Region selectedRegion = (Region) spinnerRegions
						.getSelectedItem();
				
				final Intent nextIntent = new Intent(RegionFilterActivity.this,
						DetailListTabActivity.class);
				final String[] regions = new String[] { selectedRegion.getId() };
				nextIntent.putExtra("ACTIVITY_MODE", thisCase);
				nextIntent.putExtra("headerText", headerText);
				nextIntent.putExtra("topicUrl", topicUrl);
				nextIntent.putExtra("positions", mTreePositions);
				nextIntent.putExtra("categoryId", mCategoryId);
				nextIntent.putExtra("categoryName", mCategoryName);
				nextIntent.putExtra("regions", regions);
				nextIntent.putExtra("treeType", treeType.name());
				if (mSourceIds != null) {
					nextIntent.putExtra("source_ids", mSourceIds);
				}
				startActivity(nextIntent);
			}
		} else if (v == autoCompleteSearch) {
			// Tapping the search field clears earlier text so the drop-down again lists all
			// regions.
			autoCompleteSearch.setText("");
			autoCompleteSearch.showDropDown();
		} else if (v == gpsButton) {
			// A location already known to LocationManagement is used at once; otherwise a single
			// fix is requested.
			if (LocationManagement.CURRENT_LOCATION == null) {
				final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				boolean gpsEnabled = false;
				boolean networkEnabled = false;
				String provider;
				LocationListener locationListener;

				gpsEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				networkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// Without an enabled GPS or network provider, a toast is shown and no request is
				// made.
				if (!gpsEnabled && !networkEnabled) {
					Toast.makeText(this,
							MyApplication.getAppContext().getString(R.string.GPS_ist_deaktiviert_),
							Toast.LENGTH_SHORT).show();
				} else {
					locationListener = new LocationListener() {
						@Override
						public void onLocationChanged(
								final Location location) {
							// The first fix is stored globally and the listener unregisters
							// itself, so only one fix is processed.
							LocationManagement.CURRENT_LOCATION = location;
							locationManager.removeUpdates(this);
							if ((progressDialog != null)
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							onGpsReady();
						}

						@Override
						public void onProviderDisabled(
								final String provider) {
						}

						@Override
						public void onProviderEnabled(
								final String provider) {
						}

						@Override
						public void onStatusChanged(
								final String provider,
								final int status, final Bundle extras) {
						}
					};

					// GPS is preferred whenever it is enabled; the network provider is used only
					// as the fallback.
					if (gpsEnabled) {
						provider = LocationManager.GPS_PROVIDER;
					} else {
						provider = LocationManager.NETWORK_PROVIDER;
					}
					// Minimum time and distance of 0 ask for updates as soon as possible; the
					// listener stops them after the first fix.
					locationManager.requestLocationUpdates(provider, 0, 0,
							locationListener);
					// Kept so onDestroy can unregister the listener if the user leaves before a
					// fix arrives.
					mLocationListener = locationListener;
					// Cancelable dialog; cancelling it also unregisters the listener, so a later
					// fix cannot open the result list.
					progressDialog = ProgressDialog
							.show(
									RegionFilterActivity.this,
									"",
									MyApplication.getAppContext().getString(
											R.string.Standort_wird_bestimmt___),
									true,
									true,
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												final DialogInterface arg0) {
											arg0.dismiss();
											locationManager
													.removeUpdates(locationListener);
										}
									});
				}
			} else {
				onGpsReady();

			}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v,
			final int position, final long id) {

		// The item is taken from the autocomplete's adapter at the clicked position, then passed
		// on as a one-element regions array like the select button's.
		final Region selectedRegion = (Region) autoCompleteSearch.getAdapter()
				.getItem(position);
		final Intent nextIntent = new Intent(RegionFilterActivity.this,
				DetailListTabActivity.class);

		nextIntent.putExtra("ACTIVITY_MODE", thisCase);
		nextIntent.putExtra("headerText", headerText);
		nextIntent.putExtra("topicUrl", topicUrl);
		nextIntent.putExtra("positions", mTreePositions);
		nextIntent.putExtra("categoryId", mCategoryId);
		nextIntent.putExtra("categoryName", mCategoryName);
		final String[] regions = new String[] { selectedRegion.getId() };
		nextIntent.putExtra("regions", regions);
		nextIntent.putExtra("treeType", treeType.name());
		if (mSourceIds != null) {
			nextIntent.putExtra("source_ids", mSourceIds);
		}
		startActivity(nextIntent);
	}

	private void onGpsReady() {
		// Before the region list has loaded there is nothing to match, so a location button tap
		// does nothing.
		if (allRegions == null) {
			return;
		}
		final ArrayList<String> keys = new ArrayList<String>();
		final double lat = LocationManagement.CURRENT_LOCATION.getLatitude();
		final double lng = LocationManagement.CURRENT_LOCATION.getLongitude();

		// Collects every region whose bounding box contains the location. If boxes overlap,
		// several ids are sent; if none match, an empty array is sent.
		for (Region r : allRegions) {
			if (r.isInBbox(lat, lng)) {
				keys.add(r.getId());
			}
		}

		final String[] regions = new String[keys.size()];
		final String[] regionsArray = keys.toArray(regions);
		final Intent nextIntent = new Intent(RegionFilterActivity.this,
				DetailListTabActivity.class);
		nextIntent.putExtra("ACTIVITY_MODE", thisCase);
		nextIntent.putExtra("headerText", headerText);
		nextIntent.putExtra("topicUrl", topicUrl);
		nextIntent.putExtra("positions", mTreePositions);
		nextIntent.putExtra("categoryId", mCategoryId);
		nextIntent.putExtra("categoryName", mCategoryName);
		nextIntent.putExtra("regions", regionsArray);
		nextIntent.putExtra("treeType", treeType.name());
		// Asks the result screen to open on its distance tab, since this search starts from the
		// user's location.
		nextIntent.putExtra("startTabKey",
				DetailListPreselectedTab.DISTANCE.name());
		if (mSourceIds != null) {
			nextIntent.putExtra("source_ids", mSourceIds);
		}
		startActivity(nextIntent);
	}

	/**
	 * Loads the region tree, fills the spinner lists for the stored positions and builds the
	 * search list, then starts the disabling task in category mode.
	 */
	private class PopulateSpinnersTask extends
			AsyncTask<Integer, Void, HashSet<Region>> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;
		private int cPos, pPos, rPos;

		/**
		 * From API 11 this runs on the shared thread pool, so it is not queued behind other tasks
		 * on the serial default executor; older versions use plain execute.
		 */
		public void executeWrapped(final Integer ...integers) {
			if(android.os.Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, integers);
			} else {
				execute(integers);				
			}
		}

		@Override
		protected void onPreExecute() {
			// Show the progress dialog only if loading takes longer than 400 ms
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog is shown only while the timer is not cancelled;
							// onPostExecute cancels it, so fast loads never show the dialog, and
							// cancelling the dialog closes the activity.
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(
											RegionFilterActivity.this, "",
											getString(R.string._Wird_geladen_____), true,
											true, new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface arg0) {
													arg0.dismiss();
													finish();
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
		protected HashSet<Region> doInBackground(Integer... integers) {
			cPos = integers[0];
			pPos = integers[1];
			rPos = integers[2];
			final HashSet<Region> allRegionsSet = new HashSet<Region>();

			// Walks country, province and region levels. Every country goes into the country list,
			// but provinces only from country cPos and regions only from province pPos of that
			// country. For example, cPos 1 and pPos 2 give the provinces of regionTree[1] and the
			// regions of its third province. Leaf regions of every province go into the returned
			// set.
			regionTree = api.getRegionTree();
			for (int i = 0; i < regionTree.size(); i++) {
				Region cPK = regionTree.get(i);
				if (cPK != null) {
					spinnerVecCountries.add(cPK);
					final ArrayList<Region> pPKs = cPK.getRegion();
					if (pPKs != null) {
						for (int j = 0; j < pPKs.size(); j++) {
							Region pPK = pPKs.get(j);
							if (pPK != null) {
								if (i == cPos) {
									spinnerVecProvinces.add(pPK);
								}

								final ArrayList<Region> rPKs = pPK.getRegion();
								if (rPKs != null) {
									allRegionsSet.addAll(rPKs);
									if ((i == cPos) && (j == pPos)) {
										spinnerVecRegions.addAll(rPKs);
									}
								}
							}
						}
					}
				}
			}
			return allRegionsSet;
		}

		@Override
		protected void onPostExecute(final HashSet<Region> result) {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// The set drops duplicate regions reachable from more than one province before the
			// list is sorted alphabetically for the search drop-down.
			allRegions = new ArrayList<Region>(result);
			Collections.sort(allRegions, new RegionAlphabetComparator());
			adapterSearchAutoComplete = new CustomSpinnerAdapter(
					RegionFilterActivity.this,
					android.R.layout.simple_dropdown_item_1line, allRegions);
			autoCompleteSearch.setAdapter(adapterSearchAutoComplete);

			adapterSearchAutoComplete.notifyDataSetChanged();
			adapterCountries.notifyDataSetChanged();
			adapterProvinces.notifyDataSetChanged();
			adapterRegions.notifyDataSetChanged();

			// These selections produce the first callbacks that onItemSelected swallows through
			// the initializing flags, so restored positions are not written back or cascaded.
			spinnerCountries.setSelection(cPos);
			spinnerProvinces.setSelection(pPos);
			spinnerRegions.setSelection(rPos);

			// If the stored region position has no item, for example after the tree has changed,
			// selection is blocked.
			if(spinnerRegions.getSelectedItem() == null){
				selectButton.setEnabled(false);
			}
			
			// Only category mode knows a category whose regions can be checked, so only then are
			// entries disabled.
			if (thisCase == DetailListTabActivity.MODE_CATEGORY) {
				new BlankOutSpinnerTask().executeWrapped();
			}
		}
	}

	private class BlankOutSpinnerTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Same executor choice as PopulateSpinnersTask.executeWrapped.
		 */
		public void executeWrapped(final Void ...voids) {
			if(android.os.Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, voids);
			} else {
				execute(voids);				
			}
		}

		@Override
		protected Void doInBackground(Void... unused) {
			CatTree mCatTree = mApiV2.getCatTree(RegionFilterActivity.this, treeType);

			// Category id resolution order: the id from the intent, then the tree positions, then
			// the category name (which also replaces mTreePositions). If all fail, nothing is
			// disabled.
			if(mCategoryId == null) {
				if (mTreePositions != null) {
					mCategoryId = mCatTree.getCategoryId(mTreePositions[1], mTreePositions[0]);
				}
				if(mCategoryId == null && mCategoryName != null) {
					mTreePositions = mCatTree.getPositionInTree(mCategoryName, null);
					mCategoryId = mCatTree.getCategoryId(mTreePositions[1], mTreePositions[0]);
				}
				if(mCategoryId == null) {
					Log.e(getClass(), "Aborted blankout task cause categoryId is missing");
					return null;
				} 
			}
			
			// Ids of regions at any level that have content for this category; a null result
			// leaves every entry enabled.
			final HashSet<String> tourRegionIds = api.getRegionIdsOfCategory(mCategoryId, mSourceIds);

			if (tourRegionIds == null) {
				return null;
			}

			for (int i = 0; i < regionTree.size(); i++) {
                final Region country = regionTree.get(i);
				final String id = country.getId();
                
				
				// A country is disabled when its id is missing from the set or it has no
				// provinces. All its provinces and regions are then disabled too, whatever their
				// own ids.
				boolean cDisabled = false;
				if (!tourRegionIds.contains(id)
						|| (country.getRegion() == null)
						|| (country.getRegion().size() == 0)) {
					adapterCountries.disableItem(country);
					cDisabled = true;
				}
				final ArrayList<Region> provinces = country.getRegion();
				if (provinces != null) {
					for (int j = 0; j < provinces.size(); j++) {
						final Region province = provinces.get(j);
						final String id2 = province.getId();

						boolean pDisabled = false;

						// A province of a disabled country is disabled without its own check;
						// otherwise it is disabled when its id is missing or it has no regions.
						if (cDisabled) {
							adapterProvinces.disableItem(province);
						} else if (!tourRegionIds.contains(id2)
								|| (province.getRegion() == null)
								|| (province.getRegion().size() == 0)) {
							adapterProvinces.disableItem(province);
							pDisabled = true;
						}

						final ArrayList<Region> regions = province
								.getRegion();
						if (regions != null) {
							for (int k = 0; k < regions.size(); k++) {
								final Region region = regions.get(k);
								final String id3 = region.getId();
								// Regions are disabled in both the spinner and the search adapter.
								// For example, with country and province in the set and leaf
								// regions A and B of which only A is listed, B is disabled in both
								// lists.
								if (cDisabled || pDisabled) {
									adapterRegions.disableItem(region);
									adapterSearchAutoComplete.disableItem(region);
								} else if (!tourRegionIds.contains(id3)) {
									adapterRegions.disableItem(region);
									adapterSearchAutoComplete.disableItem(region);
								}
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Adapters are refreshed on the UI thread after the background pass has marked items
			// disabled.
			adapterCountries.notifyDataSetChanged();
			adapterProvinces.notifyDataSetChanged();
			adapterRegions.notifyDataSetChanged();
			adapterSearchAutoComplete.notifyDataSetChanged();
			// Re-checks the button because the selected region may have just been disabled.
			selectButton.setEnabled(!adapterRegions.isItemDisabled(spinnerRegions
					.getSelectedItemPosition()));
		}
	}
}
