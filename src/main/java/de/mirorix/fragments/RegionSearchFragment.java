/*
 * Lets the user find a region by free-text place search and returns the chosen region to the
 * hosting RegionChooserActivity as an activity result. Pressing the keyboard search action runs
 * RegionGeocoderTask, which matches each geocoded address against the bounding boxes of the
 * three-level region tree and stores the hits in mSearchResults. When the task completes, the
 * header switches to a results caption and a new-search button replaces the text field.
 * onElementsLoaded shows mSearchResults when it is non-empty, and otherwise shows the recently
 * searched regions read from shared preferences. The region tree must have been delivered through
 * onElementsLoaded before a search can produce results.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.RegionListAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.comparators.RegionLevelComparator;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionSearchFragment extends SherlockFragment implements IRegionChooserFragment, AdapterView.OnItemClickListener {

    private RegionListAdapter mAdapter;
    private EditText mEditTextSearch;
    private Button   mButtonNewSearch;
    private TextView mTextViewHeader;
    private ListView mListViewSearched;
    /**
     * Three-level tree (country, province, region) captured in onElementsLoaded; the geocoder task
     * reads it and yields no hits while it is null.
     */
    private List<Region> mRegionTree;
    /**
     * Current search hits, created once in onCreate and then cleared and refilled in place. The
     * same list survives view recreation, so onResume can restore the results view, and while it
     * is non-empty it takes precedence over the recently searched list.
     */
    private List<Region> mSearchResults;
    /**
     * Setting last applied to the adapter; onResume compares it with the activity's current
     * setting to decide whether to reload.
     */
    private boolean mHideEmptyRegions;
    /**
     * Query text of the last successful search, shown in the results header.
     */
    private String mSearchedString;


    @Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);

        mAdapter = new RegionListAdapter(getActivity());
        mHideEmptyRegions = false;
        mSearchResults = new ArrayList<Region>();

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.region_search_fragment, container, false);

        mEditTextSearch = (EditText) root.findViewById(R.id.region_search_fragment_edittext);
        mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String searchString = v.getText().toString();

                    RegionGeocoderTask regionGeocoderTask = new RegionGeocoderTask(getActivity());
                    regionGeocoderTask.executeWrapped(1, searchString);

                    // The soft keyboard is hidden once the search starts, and returning true marks
                    // the search action as consumed.
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    handled = true;
                }
                return handled;
            }
        });
        mTextViewHeader = (TextView) root.findViewById(R.id.region_search_fragment_textview);
        mButtonNewSearch = (Button) root.findViewById(R.id.region_search_fragment_button);
        mButtonNewSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Dropping the hits first makes onElementsLoaded fall back to the recently
                // searched list instead of showing the old results again.
                mSearchResults.clear();
                final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                // Without loaded regions nothing is reset, so the results header and the
                // new-search button stay as they are.
                if (activity.getAllRegions() != null && activity.getAllRegions().size() > 0) {
                    onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
                    mTextViewHeader.setText(R.string.Zuletzt_gesucht);
                    mButtonNewSearch.setVisibility(View.GONE);
                    mEditTextSearch.setVisibility(View.VISIBLE);
                    mEditTextSearch.setText("");
                }
            }
        });

        mListViewSearched = (ListView) root.findViewById(R.id.region_search_fragment_listview);
        mListViewSearched.setAdapter(mAdapter);
        mListViewSearched.setOnItemClickListener(this);
        return root;
    }


    @Override
    public void onActivityCreated(final Bundle instanceState) {
        super.onActivityCreated(instanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // last search won't be re-created, so we will do that here
        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // Reload when the list is empty or the hide-empty setting has changed since the last load,
        // but only once the activity has regions to match stored ids against.
        if ((mAdapter.getCount() == 0 || (mHideEmptyRegions != activity.shouldHideEmptyRegions())) && activity.getAllRegions() != null && activity.getAllRegions().size() > 0) {
            onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
        }
        
        //Zurück beim Suchergebnis :(
        if(mSearchResults.size() > 0) 
            updateUIOnSearchSuccess();
    }


    /**
     * Updates UI in Fragment when geocoding was successful
     */
    private void updateUIOnSearchSuccess() {
        mTextViewHeader.setText(getString(R.string.Suchergebnisse) + " " + getString(R.string.fuer) + " „" + mSearchedString + "”");

        // The button takes the place of the hidden text field, so its height is the field's height
        // plus the field's top and bottom margins (e.g. 48 + 4 + 4 = 56 pixels), which keeps the
        // list below from shifting.
        int buttonHeight = mEditTextSearch.getHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mEditTextSearch.getLayoutParams();
        buttonHeight += lp.bottomMargin + lp.topMargin;
        mButtonNewSearch.setHeight(buttonHeight);

        mEditTextSearch.setVisibility(View.GONE);
        mButtonNewSearch.setVisibility(View.VISIBLE);
    }


    @Override
    public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions) {
        mRegionTree = regionTree;
        mHideEmptyRegions = hideEmptyRegions;
        mAdapter.setHideEmptyRegions(mHideEmptyRegions);
        // With hits present, allRegions is not read, which lets onPostExecuteWrapped pass null;
        // the preferences branch below does iterate allRegions and needs it non-null.
        if (mSearchResults.size() > 0) {
            mAdapter.setElements(mSearchResults);
        }
        else {
            // load the last search items
            List<Region> regions = new ArrayList<Region>();
            // The stored value is an '&'-separated list of entries of the form id_text with the
            // text optional: "17_Foo&23" gives region 17 with text "Foo" and region 23 with no
            // text. An absent key yields one empty entry, which the length check below skips.
            final SharedPreferences wwSearchPrefs = getActivity().getSharedPreferences("preferences_ww_filter", Context.MODE_PRIVATE);
            final String[] lastSearchedItems = wwSearchPrefs.getString("last_searched", "").split("&");
            Log.e(getClass(), "lastSearchItems: " + Arrays.toString(lastSearchedItems));
            for (int i = 0; i < lastSearchedItems.length; i++) {
                String[] item = lastSearchedItems[i].split("_");
                if (item.length > 0 && item[0].length() > 0) {
                    // geocoding result available
                    String searchedText = (item.length > 1 ? item[1] : null);

                    for (Region currentRegion : allRegions) {
                        // Ids not found in allRegions are dropped without notice, and the search
                        // stops at the first region carrying the id.
                        if (currentRegion.getId().equals(item[0])) {
                            regions.add(new GeocoderRegion(currentRegion, searchedText));
                            break;
                        }
                    }
                }
            }
            mAdapter.setElements(regions);
        }
        // Runs for both branches, so the list view refreshes whether it now shows hits or recent
        // searches.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onRegionContentChecked() {
    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // return the selected region
        final Intent data = new Intent();
        // Items are either plain Regions or GeocoderRegion wrappers; the geocoder text is attached
        // only when present, so a recent-search entry stored without text returns only id and
        // name.
        final Region selectedRegion = (Region) mAdapter.getItem(position);
        data.putExtra("regionId", selectedRegion.getId());
        data.putExtra("regionName", selectedRegion.getName());
        if (selectedRegion instanceof GeocoderRegion && ((GeocoderRegion) selectedRegion).getGeocoderResult() != null)
            data.putExtra("regionGeocoderResult", ((GeocoderRegion) selectedRegion).getGeocoderResult());
        // The hosting activity receives the selection as its result and closes, which also ends
        // this fragment.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Searches region in a loop for geocoder results
     */
    private class RegionGeocoderTask extends GeocoderTask {

        public RegionGeocoderTask(final Activity activity) {
            super(activity, activity.getString(R.string._Wird_gesucht____));
        }


        @Override
        protected void doInBackgroundWrapped() {
            // Clearing first means a search with no geocoding result or no tree leaves
            // mSearchResults empty, which onPostExecuteWrapped reports as no result.
            mSearchResults.clear();

            // ensure double elements won't be added
            final Set<GeocoderRegion> results = new HashSet<GeocoderRegion>();
            if (geocodingResult != null && mRegionTree != null) {
                for (final Address address : geocodingResult) {
                    // get the address string
                    final String addressString = GeocoderTask.addressToString(address).replace("\n", ", ");
                    final double latitude = address.getLatitude();
                    final double longitude = address.getLongitude();

                    // check every region
                    for (Region country : mRegionTree) {
                        // The descent is pruned by bounding box, so provinces are tested only
                        // inside a matching country and regions only inside a matching province.
                        // Every matching level is added, so one address can yield a country, a
                        // province and a region entry.
                        if (country.isInBbox(latitude, longitude)) {
                            results.add(new GeocoderRegion(country, addressString));
                            for (Region province : country.getRegion()) {
                                if (province.isInBbox(latitude, longitude)) {
                                    results.add(new GeocoderRegion(province, addressString));
                                    for (Region region : province.getRegion()) {
                                        if (region.isInBbox(latitude, longitude)) {
                                            results.add(new GeocoderRegion(region, addressString));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Hits are copied out of the set and sorted with RegionLevelComparator, because
                // HashSet iteration order is unspecified.
                mSearchResults.addAll(results);
                Collections.sort(mSearchResults, new RegionLevelComparator());
            }
        }


        @Override
        protected void onPostExecuteWrapped(final List<Address> addresses) {
            // A fragment detached meanwhile (e.g. by a rotation) has no activity to show the
            // result in.
            if (!isAdded()) {
                return;
            }
            if (mSearchResults.size() > 0) {
                // The query is recorded before the header is built from it. onElementsLoaded then
                // shows mSearchResults, so the null passed as allRegions is never read.
                mSearchedString = inputString;
                updateUIOnSearchSuccess();
                onElementsLoaded(null, mRegionTree, mHideEmptyRegions);
            }
            else {
                // With no hits, a non-cancelable dialog with a single OK button is shown, and the
                // previous list and the search field stay unchanged.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos)).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alert = builder.create();

                alert.show();
            }
        }

    }
}
