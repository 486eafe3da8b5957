/*
 * Lets the user pick a tour category ("what") and a region ("where") or their current position,
 * then opens a result list for that choice or for a typed free-text search. The four selection
 * fields are read from private preferences in onCreate and written back in onDestroy, and updateUI
 * turns them into button labels, the GPS button state and the search hint. The category and region
 * choosers are started for a result, and onActivityResult folds their answers into the fields.
 * When the region is the user-location marker, the list is only started once a location is known,
 * through checkUserLocation and onGPSReady.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.CatTree;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * One click handler serves all four buttons and tells them apart by identity; the search field's
 * IME action also calls it directly.
 */
public class WWFilterActivity extends SherlockFragmentActivity implements View.OnClickListener {
    private OAApiV2 mApiV2;

    private EditText mEditTextSearch;
    private Button mBtnWhat;
    private Button mBtnWhere;
    private Button mBtnFind;
    private Button mBtnUsePosition;
    /**
     * Taken from the launching intent's "source_ids" extra and passed on unchanged to the region
     * chooser and the result list; it is null when that extra is missing.
     */
    private String[] mSourceIds;

    /**
     * Marker value stored in mSelectedRegionId in place of a real region id; the same string is
     * also the extra key under which onGPSReady passes the Location.
     */
    public static final String KEY_USE_USER_LOCATION_AS_REGION = "useUserLocationAsRegion";

    /**
     * Request codes that let onActivityResult tell the category chooser's answer from the region
     * chooser's.
     */
    public static final int REQUEST_CODE_WHAT = 11;
    public static final int REQUEST_CODE_WHERE = 12;

    /**
     * The id and name of each selection form a pair: updateUI treats a pair as set only when both
     * are non-null, and otherwise clears both.
     */
    private String mSelectedCategoryId = null;
    private String mSelectedRegionId = null;
    private String mSelectedCategoryName = null;
    private String mSelectedRegionName = null;

    private ActionBarManager mActionBarManager;

    /**
     * Preference file and keys that hold the selection between launches; the same file also holds
     * the last used regions list.
     */
    public final static String PREFERENCES_WW_FILTER = "preferences_ww_filter";
    public final static String PREFERENCE_KEY_SELECTED_CATEGORY_ID = "selected_category_id";
    public final static String PREFERENCE_KEY_SELECTED_REGION_ID = "selected_region_id";
    public final static String PREFERENCE_KEY_SELECTED_CATEGORY_NAME = "selected_category_name";
    public final static String PREFERENCE_KEY_SELECTED_REGION_NAME = "selected_region_name";

    /**
     * Preference that stores the last used regions
     */
    public static final String PREFERENCE_KEY_LAST_USED_REGIONS = "last_searched";

    /**
     * Assigned in onCreate and used again in onDestroy and storeSelectedRegionAsLastUsed.
     */
    private SharedPreferences mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.was_wo_filter_activity);
        mApiV2 = OAApiV2.instance(this);
        mSourceIds = getIntent().getStringArrayExtra("source_ids");

        mEditTextSearch = (EditText) findViewById(R.id.ww_filter_edittext);
        mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled, and returning true consumes it. The typed
                // text travels to onClick in mBtnFind's tag. Because onClick is called directly,
                // this path runs even while mBtnFind is disabled, so a text search needs no
                // category.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // hide keyboard
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // search!!!
                    String searchString = v.getText().toString();
                    mBtnFind.setTag(searchString);
                    WWFilterActivity.this.onClick(mBtnFind);
                    return true;
                }
                return false;
            }
        });

        mBtnWhat = (Button) findViewById(R.id.ww_filter_btn_what);
        mBtnWhat.setOnClickListener(this);

        mBtnWhere = (Button) findViewById(R.id.ww_filter_btn_where);
        mBtnWhere.setOnClickListener(this);

        mBtnFind = (Button) findViewById(R.id.ww_filter_btn_find);
        // Stays disabled until updateUI finds both a category id and a category name.
        mBtnFind.setEnabled(false);
        mBtnFind.setOnClickListener(this);

        mBtnUsePosition = (Button) findViewById(R.id.ww_filter_btn_use_position);
        mBtnUsePosition.setOnClickListener(this);

        mActionBarManager = new ActionBarManager(this);
        mActionBarManager.init(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.Touren_finden));

        // restore the last selected category and region (if exists)
        mPreferences = getSharedPreferences(PREFERENCES_WW_FILTER, MODE_PRIVATE);
        // The restored values can form an incomplete pair; updateUI, called below, clears such a
        // pair.
        mSelectedCategoryId = mPreferences.getString(PREFERENCE_KEY_SELECTED_CATEGORY_ID, null);
        mSelectedCategoryName = mPreferences.getString(PREFERENCE_KEY_SELECTED_CATEGORY_NAME, null);
        mSelectedRegionId = mPreferences.getString(PREFERENCE_KEY_SELECTED_REGION_ID, null);
        mSelectedRegionName = mPreferences.getString(PREFERENCE_KEY_SELECTED_REGION_NAME, null);
        updateUI();

        if (AppProperties.includeAdMob()) {
            new AdsFullscreenManager(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.wwfilteractivity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.wwfilteractivity_menu_reset) {
            resetSelections();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // The listener exists only if checkUserLocation asked for updates; removing it stops
        // callbacks to a destroyed activity.
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
        // Saving here keeps the selection for the next launch; a null value removes its key, so a
        // cleared selection is read back as null.
        mPreferences.edit().putString(PREFERENCE_KEY_SELECTED_CATEGORY_ID, mSelectedCategoryId)
                .putString(PREFERENCE_KEY_SELECTED_CATEGORY_NAME, mSelectedCategoryName)
                .putString(PREFERENCE_KEY_SELECTED_REGION_ID, mSelectedRegionId)
                .putString(PREFERENCE_KEY_SELECTED_REGION_NAME, mSelectedRegionName).commit();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnWhat) {
            Intent i = new Intent(this, SubMenuListActivity.class);
            i.putExtra("headerText", getString(R.string.Aktivitaet_waehlen));
            i.putExtra("treeType", CatTree.TreeType.TOUR.name());
            // The sub-chooser answers with a "positions" int array, which onActivityResult turns
            // into a category.
            i.putExtra("ACTIVITY_MODE", SubMenuListActivity.MODE_SUBMENU);
            startActivityForResult(i, REQUEST_CODE_WHAT);
        } else if (v == mBtnWhere) {
            Intent i = new Intent(this, RegionChooserActivity.class);
            // The category id may be null here, when no category is selected yet.
            i.putExtra("categoryId", mSelectedCategoryId);
            i.putExtra("headerText", getString(R.string.Region_waehlen));
            i.putExtra("source_ids", mSourceIds);
            startActivityForResult(i, REQUEST_CODE_WHERE);
        } else if (v == mBtnFind) {
            Intent i = new Intent(this, DetailListTabActivity.class);

            // Depending on the mode (search string or ww selection) there will be a different activity mode.
            String searchString = null;
            // The tag is set only by the IME search action and is cleared at once, so a later tap
            // on the button runs without stale text.
            if (mBtnFind.getTag() != null) {
                searchString = (String) mBtnFind.getTag();
                mBtnFind.setTag(null);
            }
            // The external object list mode is used only for text with no category. For example,
            // no category and text "lake" gives MODE_EXTERN_OBJECT_LIST; a category plus text
            // gives MODE_CATEGORY, with the text still sent as searchString.
            if (mSelectedCategoryId == null && searchString != null) {
                i.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_EXTERN_OBJECT_LIST);
            } else {
                i.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
            }

            i.putExtra("categoryId", mSelectedCategoryId);
            i.putExtra("searchString", searchString);
            i.putExtra("treeType", CatTree.TreeType.TOUR.name());
            // In text-only mode the category name is null, so no header text reaches the list.
            i.putExtra("headerText", mSelectedCategoryName);
            i.putExtra("source_ids", mSourceIds);

            // default start tab is the ranking; using the user location switches it to distance
            i.putExtra("startTabKey", DetailListPreselectedTab.RANKING.name());

            // when the user location is used as region, the location is passed instead of region ids
            if (mSelectedRegionId != null && mSelectedRegionId.equals(KEY_USE_USER_LOCATION_AS_REGION)) {
                // add location here
                checkUserLocation(i);
            } else {

                // With no region selected, the "regions" extra is left out altogether.
                if (mSelectedRegionId != null) {
                    i.putExtra("regions", new String[] { mSelectedRegionId });
                }
                startActivity(i);
            }
        } else if (v == mBtnUsePosition) {

            // the tag holds whether the user location is currently selected as region
            if (mBtnUsePosition.getTag() != null && (Boolean) mBtnUsePosition.getTag() == true) {
                // we unselected the button
                mSelectedRegionId = null;
                // Deselecting leaves the region empty; any region chosen earlier is not brought
                // back.
                mSelectedRegionName = null;
            } else {
                // we selected the "use position"
                mSelectedRegionId = KEY_USE_USER_LOCATION_AS_REGION;
                mSelectedRegionName = getString(R.string.Aktuelle_Position);
            }
            // updateUI sets the tag and background that the next tap reads to decide which way to
            // toggle.
            updateUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results without RESULT_OK change nothing, but still reach updateUI below.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_WHAT) {

            int[] positions = data.getIntArrayExtra("positions");
            CatTree catTree = mApiV2.getCatTree(this, CatTree.TreeType.TOUR);
            // The array is expected to hold at least two entries; entry 1 is passed before entry
            // 0.
            mSelectedCategoryId = catTree.getCategoryId(positions[1], positions[0]);
            mSelectedCategoryName = catTree.getCategoryNameById(mSelectedCategoryId);
        }

        else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_WHERE) {
            // Both extras must be present, or the current region is kept.
            if (data.hasExtra("regionId")
                    && data.hasExtra("regionName")) {
                mSelectedRegionId = data.getStringExtra("regionId");
                mSelectedRegionName = data.getStringExtra("regionName");

                // store selected region as "last used region" in the preferences
                if (!mSelectedRegionId.equals(KEY_USE_USER_LOCATION_AS_REGION)) {
                    String regionGeocoderResult = data.getStringExtra("regionGeocoderResult");
                    storeSelectedRegionAsLastUsed(mSelectedRegionId, regionGeocoderResult);
                }
            }
        }

        updateUI();
    }

    /**
     * Updates the UI to show our current state
     */
    private void updateUI() {
        // The category must be complete to enable the find button; an incomplete pair is cleared
        // so the fields never keep half a selection.
        if (mSelectedCategoryId != null && mSelectedCategoryName != null) {
            mBtnWhat.setText(mSelectedCategoryName);
            mBtnFind.setEnabled(true);
        } else {
            mSelectedCategoryId = null;
            mSelectedCategoryName = null;
            mBtnWhat.setText(getString(R.string.Aktivitaet_waehlen));
            mBtnFind.setEnabled(false);
        }

        if (mSelectedRegionId != null && mSelectedRegionName != null) {
            mBtnWhere.setText(mSelectedRegionName);

            if (mSelectedRegionId.equals(KEY_USE_USER_LOCATION_AS_REGION)) {
                // A grey background with tag true marks the location as the chosen region; any
                // other region, or none, gives blue with tag false.
                mBtnUsePosition.setBackgroundResource(R.drawable.button_gps_grau);
                mBtnUsePosition.setTag(true);
            } else {
                mBtnUsePosition.setBackgroundResource(R.drawable.button_gps_blau);
                mBtnUsePosition.setTag(false);
            }
        } else {
            mSelectedRegionId = null;
            mSelectedRegionName = null;
            mBtnWhere.setText(R.string.Region_waehlen);
            mBtnUsePosition.setTag(false);
            mBtnUsePosition.setBackgroundResource(R.drawable.button_gps_blau);

        }

        // Update the edit text hint
        if (mSelectedCategoryName != null && mSelectedRegionName != null) {
            // The hint joins the Suche and in strings with the category name, a slash and the
            // region name, or with just the one name that is set.
            mEditTextSearch.setHint(getString(R.string.Suche) + " " + getString(R.string.in) + " "
                    + mSelectedCategoryName + " / " + mSelectedRegionName);
        } else if (mSelectedCategoryName != null) {
            mEditTextSearch.setHint(getString(R.string.Suche) + " " + getString(R.string.in) + " " + mSelectedCategoryName);
        } else if (mSelectedRegionName != null) {
            mEditTextSearch.setHint(getString(R.string.Suche) + " " + getString(R.string.in) + " " + mSelectedRegionName);
        } else {
            mEditTextSearch.setHint(getString(R.string.Volltextsuche));
        }
    }

    /**
     * Stores the given regionId and geocoder result to the "last selected regions" Preference
     * 
     * @param regionId the new region ID
     * @param geocoderName the geocoder result stored along with the region ID
     */
    private void storeSelectedRegionAsLastUsed(String regionId, String geocoderName) {
        // The list is one string of entries joined by "&", each entry an id or "id_geocode". The
        // new entry goes first and ids already seen are skipped. For example, stored "a_X&b&c_Y"
        // with new id "b" and geocode "Z" becomes "b_Z&a_X&c_Y".
        Set<String> store = new HashSet<String>();
        // An empty stored value splits into one empty string, which the length check below skips.
        String lastSearched = mPreferences.getString(PREFERENCE_KEY_LAST_USED_REGIONS, "");
        String[] splits = lastSearched.split("&");

        StringBuilder sb = new StringBuilder();
        sb.append(regionId);
        store.add(regionId);

        // append the additional geocode
        if (geocoderName != null && geocoderName.length() > 0) {
            sb.append("_");
            sb.append(geocoderName);
        }
        int iterator = 0;

        // At most 19 old entries are looked at, so the list holds at most 20. Skipped duplicates
        // still use up a slot.
        while (iterator < splits.length && iterator < 19) {
            String[] valueSplits = splits[iterator].split("_");
            if (valueSplits.length > 0 && valueSplits[0].length() > 0) {
                String id = valueSplits[0];
                if (!store.contains(id)) {
                    sb.append("&");
                    sb.append(id);
                    store.add(id);

                    // append the geocode to the id, separated by "_"
                    if (valueSplits.length > 1) {
                        sb.append("_");
                        sb.append(valueSplits[1]);
                    }
                }
            }

            iterator++;
        }

        mPreferences.edit().putString(PREFERENCE_KEY_LAST_USED_REGIONS, sb.toString()).commit();

        Log.e(getClass(), "Storing: " + sb.toString());
    }

    /**
     * The cleared fields are written to preferences only later, in onDestroy.
     */
    private void resetSelections() {
        mEditTextSearch.setText("");
        mSelectedCategoryId = null;
        mSelectedCategoryName = null;
        mSelectedRegionId = null;
        mSelectedRegionName = null;
        updateUI();
    }

    /**
     * A location already cached in LocationManagement.CURRENT_LOCATION is used at once. Otherwise
     * GPS is preferred to network when both are enabled. If neither is enabled, only a toast is
     * shown and the list is not started.
     */
    private void checkUserLocation(final Intent intent) {

        if (LocationManagement.CURRENT_LOCATION == null) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gpsEnabled && !networkEnabled) {
                Toast.makeText(this, MyApplication.getAppContext().getString(R.string.GPS_ist_deaktiviert_),
                        Toast.LENGTH_SHORT).show();
            } else {
                // load current location
                final LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Storing the fix in the static cache lets later searches skip the wait.
                        // The listener removes itself, so it fires only once per request.
                        LocationManagement.CURRENT_LOCATION = location;
                        locationManager.removeUpdates(this);

                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        onGPSReady(intent);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
                // Kept so onDestroy can remove it; only the most recent listener is stored.
                mLocationListener = locationListener;
                // A zero time and distance ask for the first update as soon as the provider has
                // one.
                locationManager.requestLocationUpdates(gpsEnabled ? LocationManager.GPS_PROVIDER
                        : LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                // create a progress dialog
                mProgressDialog = ProgressDialog.show(this, "",
                        MyApplication.getAppContext().getString(R.string.Standort_wird_bestimmt___), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling also stops the updates, so the list does not open
                                // later without the user's consent.
                                dialog.dismiss();
                                locationManager.removeUpdates(locationListener);
                            }
                        });
            }
        } else {
            onGPSReady(intent);
        }
    }

    /**
     * Set by checkUserLocation and dismissed by the listener once a fix arrives.
     */
    private ProgressDialog mProgressDialog;

    private LocationListener mLocationListener;

    /**
     * The cached Location, which is Parcelable, is sent under the marker key, and the start tab
     * changes from RANKING, set in onClick, to DISTANCE.
     */
    private void onGPSReady(Intent intent) {
        intent.putExtra(KEY_USE_USER_LOCATION_AS_REGION, LocationManagement.CURRENT_LOCATION);
        intent.putExtra("startTabKey", DetailListPreselectedTab.DISTANCE.name());
        startActivity(intent);
    }
}
