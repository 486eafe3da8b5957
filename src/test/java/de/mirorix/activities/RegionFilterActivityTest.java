/*
 * Walks the region filter the way a user reaches it: main menu categories, then Gastronomie, then
 * Hütte, each step opening the screen that the tapped row started. The entries helper reads a
 * spinner's adapter and puts brackets around disabled items, so one list comparison checks names
 * and greying together. One test picks regions in the spinner and follows the select button into
 * the filtered list. The other toggles location providers on the shadow LocationManager, simulates
 * a fix, and follows the started intent to the distance tab.
 */
package de.mirorix.activities;

import static de.mirorix.activities.UserSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.adapters.CustomSpinnerAdapter;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The region filter before a POI list: country, province and region, regions without content
 * greyed out, or the regions around the user's position.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionFilterActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** the region filter the huts of the main menu's POI categories lead to */
    private static RegionFilterActivity hutsFilter() {
        // Each open builds its screen from the intent that the previous row tap started, so the
        // path fails if any row title is missing.
        SubMenuListActivity categories = open(SubMenuListActivity.class, FromStart.mainMenu("menu://categories"));
        SubMenuListActivity gastronomy = open(SubMenuListActivity.class,
                tapRow(categories, categories.getListView(), "Gastronomie"));
        return open(RegionFilterActivity.class, tapRow(gastronomy, gastronomy.getListView(), "Hütte"));
    }

    /** the entries of a spinner, greyed out ones in brackets */
    private static List<String> entries(RegionFilterActivity filter, int spinner) {
        // The cast to CustomSpinnerAdapter is needed because isItemDisabled is only available
        // there. Items are then read by index up to getCount.
        CustomSpinnerAdapter adapter = (CustomSpinnerAdapter) ((Spinner) filter.findViewById(spinner)).getAdapter();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = adapter.getItem(i).getName();
            // Example: a disabled Bayerischer Wald is listed as "(Bayerischer Wald)", an enabled
            // Allgäu as "Allgäu".
            entries.add(adapter.isItemDisabled(i) ? "(" + name + ")" : name);
        }
        return entries;
    }

    @Test
    public void countryProvinceRegionWithoutContentGreyedOutLeadToTheFilteredList() {
        RegionFilterActivity filter = hutsFilter();
        // The regions arrive later than the screen, so the test waits for the greyed entry before
        // comparing all three spinners.
        waitFor(() -> entries(filter, R.id.spinnerRegions).contains("(Bayerischer Wald)"));
        assertEquals(asList("Deutschland"), entries(filter, R.id.spinnerCountries));
        assertEquals(asList("Bayern", "(Baden-Württemberg)"), entries(filter, R.id.spinnerProvinces));
        assertEquals(asList("Allgäu", "Oberbayern", "(Bayerischer Wald)"), entries(filter, R.id.spinnerRegions));

        Spinner regions = (Spinner) filter.findViewById(R.id.spinnerRegions);
        // Index 2 is the greyed Bayerischer Wald, and with it selected the select button must be
        // disabled. idle is called after each selection, before the button is read.
        regions.setSelection(2);
        idle();
        assertFalse(filter.findViewById(R.id.selectButton).isEnabled());
        // Index 1, Oberbayern, enables the button. The list it starts is titled by the category
        // and holds a single hut.
        regions.setSelection(1);
        idle();
        filter.findViewById(R.id.selectButton).performClick();
        DetailListTabActivity list = openList(shadowOf(filter).getNextStartedActivity());
        assertEquals("Hütte", list.getSupportActionBar().getTitle());
        assertEquals(asList("Herzogstandhaus"), titles(list));
    }

    @Test
    public void nearbyListsTheRegionsAroundThePositionOnTheDistanceTab() {
        RegionFilterActivity filter = hutsFilter();
        // Waiting for all three region entries ensures the filter's data is loaded before the
        // position button is used.
        waitFor(() -> entries(filter, R.id.spinnerRegions).size() == 3);
        LocationManager locations = (LocationManager) filter.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the position button only shows a toast.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        filter.findViewById(R.id.GpsButton).performClick();
        assertEquals("GPS ist deaktiviert.", ShadowToast.getTextOfLatestToast());

        // Only GPS is switched back on. The fix near Oberstdorf, simulated after the click, is
        // what the screen receives, and it answers by starting a list whose regions extra holds
        // one region id.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        filter.findViewById(R.id.GpsButton).performClick();
        Location oberstdorf = new Location(LocationManager.GPS_PROVIDER);
        oberstdorf.setLatitude(47.41);
        oberstdorf.setLongitude(10.28);
        shadowOf(locations).simulateLocation(oberstdorf);
        Intent nearby = started(filter);
        assertEquals(asList("1022201"), asList(nearby.getStringArrayExtra("regions")));
        DetailListTabActivity list = openList(nearby);
        // A list started from a position opens on the distance tab ("Entfernung").
        assertEquals("Entfernung", list.getSupportActionBar().getSelectedTab().getText());
        assertEquals(asList("Prinz-Luitpold-Haus"), titles(list));
    }
}
