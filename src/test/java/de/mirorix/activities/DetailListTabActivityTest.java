/*
 * Drives the object list screen the way a user does: each test starts the app's singletons anew,
 * points the app at the replacement server, reaches a list through the main menu, a link, an
 * intent or the search, and then checks the tabs, the titles in the order each tab sorts them, the
 * map markers and the favourites dialogs. The helper hikes() is the common entry: the what-where
 * filter's hiking choice, whose search yields the three tours in HIKES. moreTab() returns to the
 * first tab before each visit to the MORE tab, so every call starts from the same state.
 */
package de.mirorix.activities;

import static de.mirorix.activities.UserSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;

/**
 * Object lists: a category's tours with a tab per sort order, the map and the MORE tab; lists
 * from the web; the search; favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailListTabActivityTest {

    /**
     * The three hiking tours in alphabetical order, which is also what the first tab shows.
     */
    private static final List<String> HIKES = asList("Arber-Rundweg", "Breitachklamm-Runde", "Feldberg-Steig");

    @Before
    public void setUp() throws Exception {
        // The singletons are dropped before the server is set, so that no instance made by an
        // earlier test keeps that test's context or server address.
        TestApp.newProcess();
        TestApp.server();
    }

    /** the hiking tours, chosen in the what-where filter of the main menu's "Touren" */
    private static DetailListTabActivity hikes() {
        // The main menu's tours entry opens the filter screen; choosing hiking and tapping find
        // starts the list that openList then brings up.
        WWFilterActivity ww = open(WWFilterActivity.class, FromStart.mainMenu("menu://tours"));
        chooseWhat(ww, "Wandern", "Wanderung");
        ww.findViewById(R.id.ww_filter_btn_find).performClick();
        return openList(shadowOf(ww).getNextStartedActivity());
    }

    /** in the MORE tab, taps the row of a tab and returns the titles its list shows */
    private static List<String> moreTab(DetailListTabActivity list, String tab) {
        // Showing tab 0 first leaves the MORE tab, so tab 4 shows its own row list again rather
        // than the list of a sort chosen by an earlier call.
        shownTab(list, 0);
        tapRow(list, find(shownTab(list, 4).getView(), ListView.class), tab);
        return titles(list);
    }

    @Test
    public void categoryListHasATabPerSortOrderSortedSoTheMapWithItsMarkersAndTheMoreTab() {
        Location here = new Location("gps");
        here.setLatitude(47.39);
        here.setLongitude(10.24);
        // A fixed current position, so that the distance tab has a known order to compare against.
        LocationManagement.CURRENT_LOCATION = here;

        DetailListTabActivity list = hikes();
        assertEquals(asList("Alphabet", "Entfernung", "Qualität", "Karte", "Mehr"), tabs(list));
        // the what-where filter opens the list on the ranking
        assertEquals(2, list.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(asList("Feldberg-Steig", "Breitachklamm-Runde", "Arber-Rundweg"), titles(list));
        shownTab(list, 0);
        assertEquals(HIKES, titles(list));
        shownTab(list, 1);
        // Sorted by distance from the position set above.
        assertEquals(asList("Breitachklamm-Runde", "Feldberg-Steig", "Arber-Rundweg"), titles(list));

        Fragment map = shownTab(list, 3);
        // The map tab's markers are read from the map object inside the fragment.
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mMap"), "mMarkers");
        // The markers can appear after the tab shows, so the test waits until all three are there
        // before it compares their titles.
        waitFor(() -> markers.size() == 3);
        HashSet<String> markerTitles = new HashSet<String>();
        for (Marker marker : markers) {
            markerTitles.add(marker.getTitle());
        }
        assertEquals(new HashSet<String>(HIKES), markerTitles);

        // MORE tab rows are named by their sort key; each tap replaces the shown list with that
        // sort's titles.
        assertEquals(asList("Breitachklamm-Runde", "Arber-Rundweg", "Feldberg-Steig"), moreTab(list, "DURATION"));
        // Only the first title is checked for the difficulty sort.
        assertEquals("Breitachklamm-Runde", moreTab(list, "DIFFICULTY").get(0));
    }

    @Test
    public void linkedListComesFromTheWebInChunksOf20AndOpensOnItsSortTab() {
        // Twenty ids 1 to 20 come before the two real tours, so with requests of 20 ids the first
        // request takes ids 1 to 20 and the second takes only 10004 and 10003; the list therefore
        // shows the two tours only if the second chunk is fetched.
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            ids.append(i).append(',');
        }
        // the two tours are in the second request
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("alpregioapp://tours/" + ids + "10004, 10003?sort=duration"));
        // The space before 10003 and the sort=duration parameter are part of the link as a user
        // might send it.
        DetailListTabActivity list = openList(link);
        assertEquals("Touren", list.getSupportActionBar().getTitle());
        // the duration tab is in the MORE tab, which opens
        assertEquals(4, list.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(asList("Breitachklamm-Runde", "Feldberg-Steig"), moreTab(list, "DURATION"));
    }

    @Test
    public void categoryNamedInTheIntentIsListed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailListTabActivity.class)
                .putExtra("treeType", "TOUR").putExtra("categoryName", "Mountainbike");
        // The category comes from the intent's extras alone, with no filter screen in front.
        assertEquals(asList("MTB-Runde Schauinsland"), titles(openList(intent)));
    }

    @Test
    public void searchListsTheServersHitsAndNoHitShowsTheMessage() {
        DetailListTabActivity list = hikes();
        shadowOf(list).clickMenuItem(R.id.detaillisttabactivity_menu_search);
        // the search dialog hands the text to the list
        list.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Großen Arbersee "));
        // The search answer arrives in the background, so the test waits for the title to switch
        // before it checks it.
        waitFor(() -> list.getSupportActionBar().getTitle().toString().startsWith("Suche nach"));
        // The query's outer spaces are gone in the title, and the text stands in quotation marks.
        assertEquals("Suche nach „Großen Arbersee”", list.getSupportActionBar().getTitle());
        assertEquals(asList("Arber-Rundweg"), titles(list));
        // Home leaves the search and shows the category's three tours again.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(3, titles(list).size());

        // A query with no hit ends in the message dialog rather than a list.
        assertEquals("Die Suche war leider erfolglos.", dialogMessage(() -> list.onNewIntent(
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Gipfelkreuz Zugspitze"))));

        // the search field of the what-where filter
        WWFilterActivity ww = open(WWFilterActivity.class, FromStart.mainMenu("menu://tours"));
        EditText field = (EditText) ww.findViewById(R.id.ww_filter_edittext);
        field.setText("Feldberg Steig");
        // The keyboard's search action on the filter's text field starts the search, as the find
        // button does in hikes().
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DetailListTabActivity hits = openList(shadowOf(ww).getNextStartedActivity());
        assertEquals(asList("Feldberg-Steig", "Gasthaus am Feldberg"), titles(hits));
    }

    @Test
    public void longClickAddsToTheFavouritesWhichListThemAndRemovingTakesThemOut() {
        String empty = "Sie können den Merkzettel über den Menüpunkt „Mehr“ in der Touren- bzw. POI-Detailansicht befüllen.";
        // With no favourites, opening the favourites list shows only this hint dialog.
        assertEquals(empty, dialogMessage(() -> open(DetailListTabActivity.class, FromStart.mainMenu("menu://memos"))));

        DetailListTabActivity list = hikes();
        assertEquals("Wollen Sie das Objekt zum Merkzettel hinzufügen?", dialogMessage(() -> longClick(list, "Feldberg-Steig")));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        DetailListTabActivity favourites = openList(FromStart.mainMenu("menu://memos"));
        assertEquals("Merkzettel", favourites.getSupportActionBar().getTitle());
        assertEquals(asList("Feldberg-Steig"), titles(favourites));
        assertEquals("Wollen Sie das Objekt vom Merkzettel entfernen?", dialogMessage(() -> longClick(favourites, "Feldberg-Steig")));
        // Removing the last favourite brings the empty hint up again and leaves no row.
        assertEquals(empty, dialogMessage(() -> tapDialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(0, titles(favourites).size());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the hint closes the favourites screen.
        assertTrue(favourites.isFinishing());
    }

    private static void longClick(DetailListTabActivity list, String title) {
        // The shown tab's fragment sits in the realtabcontent container; its list is the one whose
        // rows are searched.
        ListView rows = find(list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView(), ListView.class);
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(((TourOrPoi) rows.getItemAtPosition(i)).getTitle())) {
                // The long-click listener is called directly, with no row view and the position
                // used as id.
                rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
