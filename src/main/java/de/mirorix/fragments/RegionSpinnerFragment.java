/*
 * Offers three cascading spinners for country, province and region, and returns the chosen region
 * to the hosting RegionChooserActivity as an activity result. onElementsLoaded fills the country
 * list from the region tree. Each country selection refills the province list from that country's
 * children and immediately processes the province selection, which refills the region list from
 * that province's children. The select button is enabled only while the selected region position
 * is not disabled in the region adapter, and onResume reloads the tree when the lists are empty or
 * the hide-empty setting has changed.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.CustomSpinnerAdapter;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Class implements a fragment containing region chooser spinners to select a region of any level
 * <p/>
 * This means a Land, Bundesland or Region has to be chosen for further displaying
 */
public class RegionSpinnerFragment extends SherlockFragment implements IRegionChooserFragment, AdapterView.OnItemSelectedListener, View.OnClickListener {
    // preference keys
    private static final String PREFERENCE_KEY_COUNTRY  = "pref-country"; ///< key for country to access in preferences
    private static final String PREFERENCE_KEY_PROVINCE = "pref-province"; ///< key for province to access in preferences
    private static final String PREFERENCE_KEY_REGION   = "pref-region"; ///< key for region to access in preferences

    // UI
    private Spinner             mSpinnerCountries, mSpinnerProvinces, mSpinnerRegions; ///< Spinners for regions
    /**
     * Each adapter is built on its list object below, and later code clears and refills those
     * lists in place before notifying the adapter, so the list objects must not be replaced.
     */
    private CustomSpinnerAdapter      mAdapterCountries, mAdapterProvinces, mAdapterRegions; ///< CustomSpinnerAdapters to provide regions
    private List<Region>        mListCountries, mListProvinces, mListRegions; ///< lists to contain regions of current type
    private Button              mButtonSelectRegion; ///< Button to choose the region

    /**
     * Null until onElementsLoaded runs; while it is null, onItemSelected skips the cascade.
     */
    private List<Region>        mRegionTree; ///< reference to current region tree
    /**
     * Last applied hide-empty setting, compared in onResume with the activity's setting to detect
     * a change.
     */
    private boolean             mHideEmptyRegions;


    @Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);
        mHideEmptyRegions = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.region_spinner_fragment, container, false);

        // init components
        mButtonSelectRegion = (Button) root.findViewById(R.id.selectRegionButton);
        // The fragment handles clicks itself, and onClick acts only when the clicked view is this
        // button.
        mButtonSelectRegion.setOnClickListener(this);
        mSpinnerCountries = (Spinner) root.findViewById(R.id.spinnerCountries);
        mSpinnerProvinces = (Spinner) root.findViewById(R.id.spinnerProvinces);
        mSpinnerRegions = (Spinner) root.findViewById(R.id.spinnerRegions);

        // setting up basic spinners
        mSpinnerCountries.setOnItemSelectedListener(this);
        mListCountries = new ArrayList<Region>();
        mAdapterCountries = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListCountries);
        mAdapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCountries.setPrompt(MyApplication.getAppContext().getString(R.string.Land_waehlen));
        mSpinnerCountries.setAdapter(mAdapterCountries);

        mSpinnerProvinces.setOnItemSelectedListener(this);
        mListProvinces = new ArrayList<Region>();
        mAdapterProvinces = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListProvinces);
        mAdapterProvinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerProvinces.setPrompt(MyApplication.getAppContext().getString(R.string.Bundesland_waehlen));
        mSpinnerProvinces.setAdapter(mAdapterProvinces);

        mSpinnerRegions.setOnItemSelectedListener(this);
        mListRegions = new ArrayList<Region>();
        mAdapterRegions = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListRegions);
        mAdapterRegions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRegions.setPrompt(MyApplication.getAppContext().getString(R.string.Region_waehlen));
        mSpinnerRegions.setAdapter(mAdapterRegions);

        return root;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // Here only the tree is required; allRegions is passed along but onElementsLoaded does not
        // read it.
        if ((mListCountries.size() == 0 || (mHideEmptyRegions != activity.shouldHideEmptyRegions())) && activity.getRegionTree() != null) {
            onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
        }
    }


    @Override
    public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions) {
        // The flag is pushed into all three adapters before they are notified, so every spinner
        // redraws with the new setting.
        mHideEmptyRegions = hideEmptyRegions;
        mAdapterCountries.setHideEmptyRegions(mHideEmptyRegions);
        mAdapterProvinces.setHideEmptyRegions(mHideEmptyRegions);
        mAdapterRegions.setHideEmptyRegions(mHideEmptyRegions);
        mRegionTree = regionTree;
        // Only the country list is rebuilt here, and null roots are skipped; the province and
        // region lists follow from the selection callbacks.
        mListCountries.clear();
        Region currentRegion;
        for (int i = 0; i < regionTree.size(); i++) {
            currentRegion = regionTree.get(i);
            if (currentRegion != null) {
                mListCountries.add(currentRegion);
            }
        }
        mAdapterCountries.notifyDataSetChanged();
        mAdapterProvinces.notifyDataSetChanged();
        mAdapterRegions.notifyDataSetChanged();
        // Selecting the first country lets the spinner's selection callback rebuild the lower
        // lists.
        mSpinnerCountries.setSelection(0);
    }


    @Override
    public void onRegionContentChecked() {
        // Only redraws the three spinners; the lists themselves are left unchanged.
        mAdapterCountries.notifyDataSetChanged();
        mAdapterProvinces.notifyDataSetChanged();
        mAdapterRegions.notifyDataSetChanged();
    }


    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // Until a tree has been loaded no list is rebuilt, but the button state at the end is
        // still updated.
        if (mRegionTree != null) {
            Region currentRegion, currentParentRegion;
            ArrayList<Region> currentParentRegionChildren;
            if (parent == mSpinnerCountries) {
                // Null entries among a country's children are skipped, so spinner positions need
                // not match positions in getRegion().
                currentParentRegion = (Region) mSpinnerCountries.getItemAtPosition(pos);
                mListProvinces.clear();
                currentParentRegionChildren = currentParentRegion.getRegion();
                for (int i = 0; i < currentParentRegionChildren.size(); i++) {
                    currentRegion = currentParentRegionChildren.get(i);
                    if (currentRegion != null) {
                        mListProvinces.add(currentRegion);
                    }
                }
                mAdapterProvinces.notifyDataSetChanged();
                if (mListProvinces.size() > 0) {
                    // The province step is run directly with the spinner's newly selected
                    // position, so the region list is filled in the same pass rather than only
                    // after the spinner's own callback.
                    mSpinnerProvinces.setSelection(mAdapterProvinces.getFirstUsefullPosition()); // this
                                                                                                 // will
                                                                                                 // be
                                                                                                 // later
                                                                                                 // in
                                                                                                 // "onItemSelected"
                    onItemSelected(mSpinnerProvinces, mSpinnerProvinces.getSelectedView(), mSpinnerProvinces.getSelectedItemPosition(), mSpinnerProvinces.getSelectedItemId());
                }
                else {
                    // A country without provinces leaves no regions either, so the region list is
                    // emptied.
                    mListRegions.clear();
                    mAdapterRegions.notifyDataSetChanged();
                }
            }
            if (parent == mSpinnerProvinces) {
                // The region list is refilled only if a country is selected and its child list
                // exists; otherwise the old regions remain and are only redrawn.
                currentParentRegion = (Region) mSpinnerCountries.getSelectedItem();
                ArrayList<Region> provinces;
                if (currentParentRegion != null && (provinces = currentParentRegion.getRegion()) != null) {
                    currentParentRegion = (Region) mSpinnerProvinces.getItemAtPosition(pos);
                    mListRegions.clear();
                    currentParentRegionChildren = currentParentRegion.getRegion();
                    for (int i = 0; i < currentParentRegionChildren.size(); i++) {
                        currentRegion = currentParentRegionChildren.get(i);
                        if (currentRegion != null) {
                            mListRegions.add(currentRegion);
                        }
                    }
                }
                mAdapterRegions.notifyDataSetChanged();
                // Picks the adapter's first usable region position, and the button check below
                // then uses that selection.
                mSpinnerRegions.setSelection(mAdapterRegions.getFirstUsefullPosition()); // this
                                                                                         // will be
                                                                                         // later in
                                                                                         // "onItemSelected"
            }
            if (parent == mSpinnerRegions) {
            }

        }
        // Runs for every spinner, including the region spinner whose branch above is empty, so any
        // selection change rechecks whether the current region may be returned.
        mButtonSelectRegion.setEnabled(!mAdapterRegions.isItemDisabled(mSpinnerRegions.getSelectedItemPosition()));
    }


    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }


    @Override
    public void onClick(final View v) {
        if (v == mButtonSelectRegion) {
            final Intent data = new Intent();
            // Only the id and name are returned, with no geocoder text, unlike the search
            // fragment.
            final Region selectedRegion = (Region) mSpinnerRegions.getSelectedItem();

            data.putExtra("regionId", selectedRegion.getId());
            data.putExtra("regionName", selectedRegion.getName());

            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }

    }

}
