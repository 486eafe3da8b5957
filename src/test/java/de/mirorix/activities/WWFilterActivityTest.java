/*
 * Each test opens the what-where filter from the main menu's tours entry and drives it through the
 * screens it starts for results, handing each result back with deliverResult, then opens the list
 * that the find button starts and checks its titles or dialog. setUp gives every test a new app
 * process and server. The chooser and shownList helpers reach the region chooser's three tabs:
 * list, spinners and search. The third test sets the static LocationManagement.CURRENT_LOCATION
 * before the filter opens.
 */
package de.mirorix.activities;

import static de.mirorix.activities.UserSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.location.LocationManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The what-where filter of the main menu's tours: a category and a region (from the list, the
 * spinners or the remembered regions of the region chooser) or the position lead to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class WWFilterActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /**
     * the button labels show what the filter currently holds as chosen, or its placeholder text
     * after a reset.
     */
    private static String text(WWFilterActivity ww, int button) {
        return ((Button) ww.findViewById(button)).getText().toString();
    }

    /** the region chooser the "where" button opens, once its regions are loaded, on the tab */
    private static RegionChooserActivity chooser(WWFilterActivity ww, int tab) {
        ww.findViewById(R.id.ww_filter_btn_where).performClick();
        // openForResult reads the request the "where" click started and keeps its request code, so
        // a later deliverResult returns the chooser's result under that code.
        RegionChooserActivity chooser = openForResult(ww, RegionChooserActivity.class);
        // regions load in the background, so this polls for up to 10 s before switching tabs.
        waitFor(() -> chooser.getAllRegions().size() > 0);
        chooser.getSupportActionBar().setSelectedNavigationItem(tab);
        // the tab switch only takes effect once the main looper runs.
        idle();
        return chooser;
    }

    private static ListView shownList(RegionChooserActivity chooser) {
        // the shown tab's fragment lives in realtabcontent, and find takes the first ListView in
        // its view tree, depth first.
        return find(chooser.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView(), ListView.class);
    }

    @Test
    public void categoryAndRegionLeadToTheFilteredListRegionsAreRememberedAndResetClears() {
        WWFilterActivity ww = open(WWFilterActivity.class, FromStart.mainMenu("menu://tours"));
        // find stays disabled until a category and a region are both chosen; the reset at the end
        // checks this again.
        assertFalse(ww.findViewById(R.id.ww_filter_btn_find).isEnabled());
        chooseWhat(ww, "Wandern", "Wanderung");
        assertEquals("Wanderung", text(ww, R.id.ww_filter_btn_what));

        RegionChooserActivity chooser = chooser(ww, 0);
        // tapping a region sets the chooser's result, and deliverResult asserts that the chooser
        // is finishing before passing the result on.
        tapRow(chooser, shownList(chooser), "Allgäu");
        deliverResult(ww, chooser);
        assertEquals("Allgäu", text(ww, R.id.ww_filter_btn_where));
        ww.findViewById(R.id.ww_filter_btn_find).performClick();
        // the find click only records the intent; openList builds the list and waits until it has
        // rows or shows a dialog.
        DetailListTabActivity list = openList(shadowOf(ww).getNextStartedActivity());
        assertEquals("Wanderung", list.getSupportActionBar().getTitle());
        assertEquals(asList("Breitachklamm-Runde"), titles(list));

        // the spinners: Deutschland, Bayern, Bayerischer Wald
        chooser = chooser(ww, 1);
        ((Spinner) chooser.findViewById(R.id.spinnerRegions)).setSelection(2);
        // runs the spinner's selection work before the select button reads the choice; index 2 in
        // the spinners is Bayerischer Wald.
        idle();
        chooser.findViewById(R.id.selectRegionButton).performClick();
        deliverResult(ww, chooser);
        assertEquals("Bayerischer Wald", text(ww, R.id.ww_filter_btn_where));
        ww.findViewById(R.id.ww_filter_btn_find).performClick();
        assertEquals(asList("Arber-Rundweg"), titles(openList(shadowOf(ww).getNextStartedActivity())));

        // the search tab lists the regions chosen before, the last first
        chooser = chooser(ww, 2);
        ListView remembered = shownList(chooser);
        // both earlier choices are remembered, the later one (Bayerischer Wald) first and Allgäu
        // second.
        assertEquals(2, remembered.getCount());
        assertEquals("Bayerischer Wald", remembered.getItemAtPosition(0).toString());
        assertEquals("Allgäu", remembered.getItemAtPosition(1).toString());
        tapRow(chooser, remembered, "Allgäu");
        deliverResult(ww, chooser);
        assertEquals("Allgäu", text(ww, R.id.ww_filter_btn_where));

        shadowOf(ww).clickMenuItem(R.id.wwfilteractivity_menu_reset);
        assertEquals("Aktivität wählen", text(ww, R.id.ww_filter_btn_what));
        assertEquals("Region wählen", text(ww, R.id.ww_filter_btn_where));
        assertFalse(ww.findViewById(R.id.ww_filter_btn_find).isEnabled());
    }

    @Test
    public void aRegionSearchEndingAfterTheScreenTurnedLeavesTheTurnedScreenAlone() {
        WWFilterActivity ww = open(WWFilterActivity.class, FromStart.mainMenu("menu://tours"));
        ww.findViewById(R.id.ww_filter_btn_where).performClick();
        // a controller, unlike open, can recreate the screen; the intent is taken directly, so no
        // request code is kept and no result is delivered.
        ActivityController<RegionChooserActivity> chooser = Robolectric.buildActivity(RegionChooserActivity.class,
                shadowOf(ww).getNextStartedActivityForResult().intent).setup();
        waitFor(() -> chooser.get().getAllRegions().size() > 0);
        chooser.get().getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        EditText search = (EditText) chooser.get().findViewById(R.id.region_search_fragment_edittext);
        search.setText("Nirgendwo");
        // the search runs at once; its result reaches the screen after the turn
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // with the executor replaced, the search's background part runs inside this call, but its
        // result only reaches the screen at a later idle.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // after recreate, chooser.get() returns the new instance, so the wait below checks the
        // turned screen.
        chooser.recreate();
        // the result goes nowhere, and the turned screen loads its regions again
        waitFor(() -> chooser.get().getAllRegions().size() > 0);
    }

    @Test
    public void positionAsRegionListsTheToursAroundItOrTellsThereAreNone() {
        Location arber = new Location("gps");
        arber.setLatitude(49.1);
        arber.setLongitude(13.13);
        // the position lies near the Arber tour and must be set before the filter opens.
        LocationManagement.CURRENT_LOCATION = arber;
        WWFilterActivity ww = open(WWFilterActivity.class, FromStart.mainMenu("menu://tours"));
        chooseWhat(ww, "Wandern", "Wanderung");
        ww.findViewById(R.id.ww_filter_btn_use_position).performClick();
        assertEquals("Aktuelle Position", text(ww, R.id.ww_filter_btn_where));
        ww.findViewById(R.id.ww_filter_btn_find).performClick();
        DetailListTabActivity list = openList(shadowOf(ww).getNextStartedActivity());
        // a position search opens the list on the distance tab.
        assertEquals("Entfernung", list.getSupportActionBar().getSelectedTab().getText());
        assertEquals(asList("Arber-Rundweg"), titles(list));

        chooseWhat(ww, "Radfahren", "Mountainbike");
        ww.findViewById(R.id.ww_filter_btn_find).performClick();
        // no Mountainbike tours lie around the position, so the list shows a dialog instead of
        // rows.
        Intent none = shadowOf(ww).getNextStartedActivity();
        // the one-element array lets the lambda hand out the opened list, since a lambda can only
        // capture effectively final locals.
        DetailListTabActivity[] empty = new DetailListTabActivity[1];
        assertEquals("In Ihrer Umgebung konnte keine Tour der gewählten Aktivität gefunden werden. Versuchen Sie es bitte mit einer anderen Aktivität.",
                dialogMessage(() -> empty[0] = open(DetailListTabActivity.class, none)));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // confirming the message finishes the empty list.
        assertTrue(empty[0].isFinishing());
    }
}
