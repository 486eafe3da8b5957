/*
 * Exercises the tour planner end to end. The Places shadow answers Geocoder calls from five fixed
 * places; stops are set on the stop screen by address or GPS fix; rows are rearranged by synthetic
 * touch drags; and the map opened from the planner is inspected partly through private fields read
 * by reflection. The helpers keep the controller, the map activity, the map fragment, the
 * GoogleMap and its view in fields, so openMap or mapOf must run before infoBar, markers,
 * longPress or waitForRouting. After each sub-screen the planner is paused and resumed, and every
 * distance, duration or marker check first waits for the map's progress bar to hide.
 */
package de.mirorix.activities;

import static de.mirorix.activities.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.objects.RoutingContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tour planner from the main menu: stops by address, position and long press on the map, legs
 * routed by the server, changes in the list and on the map, leg and way options, saving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourPlanningActivityTest.Places.class)
public class TourPlanningActivityTest {

    /**
     * Android's geocoder finding the test's places by the start of their name and the nearest one
     * by position (Robolectric's own asks no geocoding service for names).
     */
    @Implements(android.location.Geocoder.class)
    public static class Places {
        /**
         * Static, so it is shared by all tests; the static block fills it once and the lookups
         * only read it.
         */
        static final List<Address> KNOWN = new ArrayList<Address>();
        /**
         * When set, name searches throw an IOException. setUp clears it, so a value set in one
         * test does not carry into the next.
         */
        static boolean unreachable;

        static {
            place("Oberstdorf", 47.4099, 10.2797);
            place("Sonthofen", 47.5148, 10.2817);
            place("Fischen", 47.4596, 10.2737);
            place("Hindelang", 47.5047, 10.3717);
            place("Hinterstein", 47.4713, 10.4106);
        }

        /**
         * The feature name is the search key, and the coordinates feed the nearest-place lookup.
         */
        static void place(String name, double latitude, double longitude) {
            Address address = new Address(Locale.GERMANY);
            address.setFeatureName(name);
            address.setCountryName("Deutschland");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            KNOWN.add(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (unreachable) {
                throw new IOException("no geocoding service");
            }
            List<Address> found = new ArrayList<Address>();
            for (Address address : KNOWN) {
                if (address.getFeatureName().startsWith(name) && found.size() < maxResults) {
                    found.add(address);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address nearest = null;
            float[] distance = new float[1];
            // Starting at Float.MAX_VALUE makes the first place the nearest at first. A later
            // place replaces it only when strictly closer, so a tie keeps the earlier place.
            float least = Float.MAX_VALUE;
            for (Address address : KNOWN) {
                Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
                if (distance[0] < least) {
                    least = distance[0];
                    nearest = address;
                }
            }
            return Arrays.asList(nearest);
        }
    }

    /**
     * These match the Places coordinates exactly, so a press on the map lands on a known place.
     */
    private static final LatLng SONTHOFEN = new LatLng(47.5148, 10.2817);
    private static final LatLng FISCHEN = new LatLng(47.4596, 10.2737);
    private static final LatLng HINDELANG = new LatLng(47.5047, 10.3717);

    /**
     * The controller is kept, not just the activity, so tests can pause, resume and destroy the
     * planner.
     */
    private ActivityController<TourPlanningActivity> planner;
    /**
     * Null until openMap or mapOf has run.
     */
    private GMapActivity map;
    private MapFragmentContainer mapFragment;
    private GoogleMap googleMap;
    private View mapView;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        Places.unreachable = false;
    }

    private void openPlanner() {
        planner = Robolectric.buildActivity(TourPlanningActivity.class, FromStart.mainMenu("menu://tourPlanner")).setup();
    }

    private ListView list() {
        return (ListView) planner.get().findViewById(R.id.sortableDnDListView);
    }

    /** the row of the list as shown, after the next frame */
    private View row(int row) {
        // The main looper is idled 50 ms so the list lays out its rows; getChildAt only returns
        // rows that are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list().getChildAt(row);
    }

    /** the rows of the list: letter and stop, "ÖV" for a public-transport leg */
    private String rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so every entry counts, including ones not
            // on screen.
            View row = list().getAdapter().getView(i, null, list());
            TextView desc = (TextView) row.findViewById(R.id.dndItem_textViewDesc);
            // A visible public-transport layout makes the row "ÖV". Otherwise the letter and, if
            // visible, the description are joined and trimmed, so an empty stop reads just "B".
            rows.add(row.findViewById(R.id.dndItem_oepnv_layout).getVisibility() == View.VISIBLE ? "ÖV"
                    : (((TextView) row.findViewById(R.id.dndItem_textViewLetter)).getText() + " "
                            + (desc.getVisibility() == View.VISIBLE ? desc.getText() : "")).trim());
        }
        return rows.toString();
    }

    /** taps a row of the list: the stop's screen */
    private TourPlanningSubActivity tapStop(int row) {
        list().performItemClick(null, row, row);
        // open builds the stop screen from the intent that the row tap started.
        return open(TourPlanningSubActivity.class, shadowOf(planner.get()).getNextStartedActivity());
    }

    /** searches the address on the stop's screen */
    private static void enter(TourPlanningSubActivity sub, String address) {
        ((EditText) sub.findViewById(R.id.tourPlanningSubEditText)).setText(address);
        sub.findViewById(R.id.tourPlannungSubButtonOk).performClick();
    }

    /** back on the list once the stop's screen has closed */
    private void backFrom(TourPlanningSubActivity sub) {
        // Once the stop screen is finishing, the planner is paused and resumed, as when the user
        // returns to it.
        waitFor(sub::isFinishing);
        planner.pause().resume();
    }

    /** searches the address for the stop in the row */
    private void search(int row, String address) {
        TourPlanningSubActivity sub = tapStop(row);
        enter(sub, address);
        backFrom(sub);
    }

    /** the message of the toast the action shows, waiting for it */
    private static String toast(Runnable action) {
        // Reset first, so a toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** drags the stop in the row by its handle to the row "to" (-1: to the bottom, the trash) */
    private void drag(int row, int to) {
        ListView list = list();
        View handle = row(row).findViewById(R.id.dndItem_dragIndicator);
        int[] inList = new int[2];
        int[] inHandle = new int[2];
        list.getLocationInWindow(inList);
        handle.getLocationInWindow(inHandle);
        // All coordinates are relative to the list. x is the handle's centre, and the press starts
        // at the handle's vertical centre. The target y is the middle of row "to", or the list's
        // full height for the bottom.
        int x = inHandle[0] - inList[0] + handle.getWidth() / 2;
        int y = to < 0 ? list.getHeight() : list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2;
        int[][] moves = { { MotionEvent.ACTION_DOWN, inHandle[1] - inList[1] + handle.getHeight() / 2 },
                { MotionEvent.ACTION_MOVE, y }, { MotionEvent.ACTION_UP, y } };
        for (int[] move : moves) {
            // Times and meta state are zero. The looper is idled 50 ms after each event, so the
            // list handles down, move and up one at a time.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], x, move[1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** the planner's way options */
    private TourPlanningWayOptionsActivity wayOptions() {
        shadowOf(planner.get()).clickMenuItem(R.id.tourplanningactivity_menu_wayoptions);
        return open(TourPlanningWayOptionsActivity.class, shadowOf(planner.get()).getNextStartedActivity());
    }

    /** the way options' round tour switched on */
    private void roundTour() {
        TourPlanningWayOptionsActivity way = wayOptions();
        // The round-tour box is ticked and the screen is left with back, as a user would, before
        // the planner resumes.
        way.findViewById(R.id.tourplanning_options_roundtour_checkBox).performClick();
        way.onBackPressed();
        planner.pause().resume();
    }

    /** the map of the plan ("Karte"), once its legs are routed */
    private void openMap() {
        planner.get().findViewById(R.id.buttonRoutingMap).performClick();
        map = open(GMapActivity.class, shadowOf(planner.get()).getNextStartedActivity());
        // The map screen holds its fragment under tag "Map"; the details screen, mapOf's other
        // caller, uses "MAP".
        mapOf((MapFragmentContainer) map.getSupportFragmentManager().findFragmentByTag("Map"));
    }

    private void mapOf(MapFragmentContainer fragment) {
        mapFragment = fragment;
        SupportMapFragment support = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag(
                "mapFragment");
        // getMap returns the map synchronously; its view is kept as the target for the touch
        // events of longPress.
        googleMap = support.getMap();
        mapView = support.getView();
        waitForRouting();
    }

    private void waitForRouting() {
        View progress = mapFragment.getView().findViewById(R.id.progressBarMap);
        // Routing counts as done once the map's progress bar is no longer visible.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** back from the map to the list */
    private void closeMap() {
        map.finish();
        planner.pause().resume();
    }

    /** the map's info bar: distance and duration */
    private String infoBar() {
        View view = mapFragment.getView();
        // Joined as "left | right", for example "Strecke: 11.7 km | Dauer: 46 Minuten".
        return ((TextView) view.findViewById(R.id.textViewLeftInfoBarMap)).getText() + " | "
                + ((TextView) view.findViewById(R.id.textViewRightInfoBarMap)).getText();
    }

    private List<Marker> mapMarkers() {
        // The map's private mMarkers list is read by reflection, because the map offers no list of
        // its markers.
        return ReflectionHelpers.getField(googleMap, "mMarkers");
    }

    /** the titles of the markers on the map, or (steps) the markers of the legs' steps with from and to */
    private String markers(boolean steps) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : mapMarkers()) {
            if (!steps) {
                titles.add(marker.getTitle());
            } else if (marker.getTitle().startsWith(" ")) {
                titles.add(marker.getTitle().trim() + ": " + marker.getSnippet().replace("\n", " "));
            }
        }
        // Sorting removes any dependence on the order in which markers were added. Space-led step
        // titles sort before letters, as in "[ Fußweg ,  RB 60 , A, B]".
        Collections.sort(titles);
        return titles.toString();
    }

    /** a long press on the map at the point, lifted at the point "to" (a drag if on a marker) */
    private void longPress(LatLng point, LatLng to) {
        // Both points are converted to pixels through the map's current projection, so the camera
        // has to be placed first.
        Point p = googleMap.getProjection().toScreenLocation(point);
        Point q = googleMap.getProjection().toScreenLocation(to);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // One second passes between down and move so the press is long. Moving to another point
        // drags a marker under the finger, while the same point gives a plain long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, q.x, q.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, q.x, q.y, 0));
        waitForRouting();
    }

    /** the map fragment keeps just the markers and lines the map shows */
    private void assertMapFragmentKeepsWhatTheMapShows() {
        // The fragment's marker keys must equal the map's markers as a set, and its polylines must
        // equal the map's, so anything removed from the map must be gone from the fragment too.
        assertEquals(new HashSet<Marker>(mapMarkers()),
                ReflectionHelpers.<Map<Marker, ?>>getField(mapFragment, "mMarkers").keySet());
        assertEquals((Object) ReflectionHelpers.getField(googleMap, "mPolylines"),
                ReflectionHelpers.getField(mapFragment, "mPolylines"));
    }

    @Test
    public void planATourByAddressPositionAndLongPressOnTheMap() throws Exception {
        openPlanner();
        // A new plan starts with two empty stops, A and B.
        assertEquals("[A, B]", rows());
        search(0, "Oberstdorf");
        assertEquals("[A Oberstdorf, Deutschland, B]", rows());

        // the position: the screen waits for a GPS fix (the app takes one each half second, by the real clock)
        TourPlanningSubActivity sub = tapStop(1);
        sub.findViewById(R.id.tourPlanningSubLocationOption).performClick();
        // 600 ms is just over one half-second interval, so at least one GPS attempt has started
        // before the fix is simulated.
        Thread.sleep(600);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(SONTHOFEN.latitude);
        fix.setLongitude(SONTHOFEN.longitude);
        shadowOf((LocationManager) sub.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        backFrom(sub);
        // The fix sets B to the current position, and an empty stop C is added after it.
        assertEquals("[A Oberstdorf, Deutschland, B Aktuelle Position, C]", rows());

        // The cycling network is picked by the tag of its selector view, so the legs below are
        // routed for bikes.
        planner.get().findViewById(R.id.tourPlanningNetworkSelectors).findViewWithTag("Cycling").performClick();
        openMap();
        // Only the two stops that are set get markers; the empty C row gets none.
        assertEquals("[A, B]", markers(false));
        assertEquals("Strecke: 11.7 km | Dauer: 46 Minuten", infoBar());

        // Centring on Fischen at zoom 15 puts the point inside the view for the projection.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(FISCHEN, 15));
        // A long press on empty map adds stop C there and routes one more leg.
        longPress(FISCHEN, FISCHEN);
        assertEquals("[A, B, C]", markers(false));
        // Oberstdorf-Sonthofen-Fischen by bike
        assertEquals("Strecke: 17.8 km | Dauer: 1 Stunde 11 Minuten", infoBar());
    }

    @Test
    public void changeAPlanInTheListAndOnTheMap() throws Exception {
        openPlanner();
        search(0, "Oberstdorf");
        search(1, "Sonthofen");
        search(2, "Fischen");
        search(3, "Hindelang");
        openMap();
        // Four stops on foot give 26.7 km. The map is closed before the list is edited.
        assertEquals("Strecke: 26.7 km | Dauer: 6 Stunden 41 Minuten", infoBar());
        closeMap();

        // Dragging row 3 onto row 0 moves Hindelang to the top and relabels every stop.
        drag(3, 0);
        assertEquals("[A Hindelang, Deutschland, B Oberstdorf, Deutschland, C Sonthofen, Deutschland,"
                + " D Fischen, Deutschland, E]", rows());
        openMap();
        // Hindelang-Oberstdorf-Sonthofen-Fischen on foot
        assertEquals("Strecke: 30.4 km | Dauer: 7 Stunden 36 Minuten", infoBar());
        closeMap();

        // Dragging to the bottom deletes the stop, so Oberstdorf in row 1 is removed.
        drag(1, -1);
        assertEquals("[A Hindelang, Deutschland, B Sonthofen, Deutschland, C Fischen, Deutschland, D]", rows());
        TourPlanningSubActivity sub = tapStop(0);
        // The stop screen shows the stop's name and country on two lines before the new address
        // replaces it.
        assertEquals("Hindelang\nDeutschland", ((TextView) sub.findViewById(R.id.tourPlanningSubWayPointDesc)).getText()
                .toString());
        enter(sub, "Oberstdorf");
        backFrom(sub);
        assertEquals("[A Oberstdorf, Deutschland, B Sonthofen, Deutschland, C Fischen, Deutschland, D]", rows());
        openMap();
        assertEquals("Strecke: 17.8 km | Dauer: 4 Stunden 27 Minuten", infoBar());

        // B dragged to Hindelang: Oberstdorf-Hindelang-Fischen
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.51, 10.33), 12));
        // The press starts on B's marker at Sonthofen and is lifted at Hindelang, which moves that
        // stop; the list shows the change once the map is closed.
        longPress(SONTHOFEN, HINDELANG);
        assertEquals("Strecke: 21.5 km | Dauer: 5 Stunden 22 Minuten", infoBar());
        assertMapFragmentKeepsWhatTheMapShows();
        closeMap();
        assertEquals("[A Oberstdorf, Deutschland, B Hindelang, Deutschland, C Fischen, Deutschland, D]", rows());

        // and back from Fischen to Oberstdorf
        roundTour();
        openMap();
        // The leg back from Fischen to Oberstdorf raises the total from 21.5 km to 27.1 km.
        assertEquals("Strecke: 27.1 km | Dauer: 6 Stunden 45 Minuten", infoBar());
    }

    @Test
    public void legByTrainAndWayOptionsForARoundTour() throws Exception {
        openPlanner();
        search(0, "Oberstdorf");
        search(1, "Sonthofen");
        // The public-transport button on row 0 inserts an ÖV row between A and B, which moves B to
        // row 2.
        row(0).findViewById(R.id.dndItem_oepnv_activate_btn).performClick();
        assertEquals("[A Oberstdorf, Deutschland, ÖV, B Sonthofen, Deutschland, C]", rows());
        row(1).findViewById(R.id.dndItem_oepnv_option_btn).performClick();
        // The ÖV row's option button opens the leg options, where only trains is picked.
        TourPlanningOptionsActivity legOptions = open(TourPlanningOptionsActivity.class,
                shadowOf(planner.get()).getNextStartedActivity());
        legOptions.findViewById(R.id.tourplanning_options_onlyTrain).performClick();
        legOptions.onBackPressed();

        TourPlanningWayOptionsActivity way = wayOptions();
        SeekBar speed = (SeekBar) way.findViewById(R.id.tourplanning_options_seekbar);
        TextView speedText = (TextView) way.findViewById(R.id.tourplanning_options_speed_text);
        RadioGroup costs = (RadioGroup) way.findViewById(R.id.tourplanning_options_ways_group);
        // Progress 5 reads 6 km/h. After menu item 1 the label reads 4 km/h and the network way is
        // checked again, which is why progress 5 is set once more after ticking the round tour.
        speed.setProgress(5);
        costs.check(R.id.tourplanning_options_shortway_button);
        assertEquals("6 km/h", speedText.getText().toString());
        shadowOf(way).clickMenuItem(1);
        assertEquals("4 km/h", speedText.getText().toString());
        assertEquals(R.id.tourplanning_options_network_button, costs.getCheckedRadioButtonId());
        way.findViewById(R.id.tourplanning_options_roundtour_checkBox).performClick();
        speed.setProgress(5);
        way.onBackPressed();
        planner.pause().resume();

        openMap();
        // by train to Sonthofen, on foot back at 6 km/h
        String byTrainAndBack = "[Fußweg: von Sonthofen, Deutschland bis Oberstdorf, Deutschland,"
                + " RB 60: von Oberstdorf, Deutschland bis Haltestelle Ziel]";
        assertEquals(byTrainAndBack, markers(true));
        assertEquals("Strecke: 23.3 km | Dauer: 2 Stunden 8 Minuten", infoBar());
        // the leg's options opened again and left as they are keep the routed legs
        int routed = RoutingContainer.instance().getResultSize();
        row(1).findViewById(R.id.dndItem_oepnv_option_btn).performClick();
        open(TourPlanningOptionsActivity.class, shadowOf(planner.get()).getNextStartedActivity()).onBackPressed();
        // An unchanged result count shows that the legs were not routed again.
        assertEquals(routed, RoutingContainer.instance().getResultSize());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(FISCHEN, 15));
        // Adding C at Fischen splits the walk back into Sonthofen to Fischen and Fischen to
        // Oberstdorf, while the train leg stays.
        longPress(FISCHEN, FISCHEN);
        assertEquals("[Fußweg: von Fischen, Deutschland bis Oberstdorf, Deutschland,"
                + " Fußweg: von Sonthofen, Deutschland bis Fischen, Deutschland,"
                + " RB 60: von Oberstdorf, Deutschland bis Haltestelle Ziel]", markers(true));
        assertMapFragmentKeepsWhatTheMapShows();

        // C's info window (the markers of its steps lie over it) takes it away again
        for (Marker marker : new ArrayList<Marker>(mapMarkers())) {
            // The loop runs over a copy, because removing C changes the map's marker list.
            if (marker.getTitle().equals("C")) {
                mapFragment.onInfoWindowClick(marker);
            }
        }
        waitForRouting();
        // Afterwards the steps are as before C was added, and only A and B remain as stop markers.
        assertEquals(byTrainAndBack, markers(true));
        assertEquals("[ Fußweg ,  RB 60 , A, B]", markers(false));
    }

    @Test
    public void saveTheRoundTourToTheFavouritesAndShowItsDetailsAndMap() throws Exception {
        openPlanner();
        search(0, "Oberstdorf");
        search(1, "Sonthofen");
        row(0).findViewById(R.id.dndItem_oepnv_activate_btn).performClick();
        roundTour();

        planner.get().findViewById(R.id.buttonSave).performClick();
        // The save dialog is the latest dialog shown; its title field is filled before save is
        // pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.routing_save_dialog_edittext)).setText("Mit dem Bus nach Sonthofen");
        assertEquals("Route gespeichert. Sie finden die gespeicherte Route in Ihrem Merkzettel.",
                toast(() -> dialog.findViewById(R.id.routing_save_dialog_btn_save).performClick()));
        // The planner is torn down completely, so the favourites list is read back on its own.
        planner.pause().stop().destroy();

        DetailListTabActivity favourites = openList(FromStart.mainMenu("menu://memos"));
        assertEquals(Arrays.asList("Mit dem Bus nach Sonthofen"), titles(favourites));
        ListView rows = find(favourites.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView(),
                ListView.class);
        // The saved route is the item at position 1 of the list view.
        rows.performItemClick(null, 1, 1);
        DetailsTabActivity details = open(DetailsTabActivity.class, shadowOf(favourites).getNextStartedActivity());
        waitFor(() -> details.getCurrentObjectData() != null);
        // The details tab's page is taken from the last loadDataWithBaseURL call of its WebView.
        String page = shadowOf(find(shownTab(details, 0).getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        // on foot back at 4 km/h
        assertTrue(page.contains("<td>23.3 km</td></tr>\n  <tr><td class=\"label\">Dauer</td>"
                + "<td>3 Stunden 18 Minuten"));
        // The transit leg is described by its mode and target stop, with the quotes HTML-escaped.
        assertTrue(page.contains("Bus bis &quot;Haltestelle Ziel&quot;"));

        shownTab(details, 1);
        // The details screen's map is inspected the same way, waiting for its routing as on the
        // planner map.
        mapOf((MapFragmentContainer) details.getSupportFragmentManager().findFragmentByTag("MAP"));
        // Without the train-only option the saved leg goes by bus, and the start marker shows no
        // distance.
        assertEquals("[Bus 100: von Oberstdorf, Deutschland bis Haltestelle Ziel,"
                + " Fußweg: von Sonthofen, Deutschland bis Oberstdorf, Deutschland,"
                + " Startpunkt der Tour: Entfernung: Keine Angabe]", markers(true));
    }

    @Test
    public void deletingAStopByLongPressDropsTheLegByTrainAsDraggingItAwayDoes() throws Exception {
        openPlanner();
        search(0, "Oberstdorf");
        search(1, "Sonthofen");
        row(0).findViewById(R.id.dndItem_oepnv_activate_btn).performClick();
        assertEquals("[A Oberstdorf, Deutschland, ÖV, B Sonthofen, Deutschland, C]", rows());
        // The long-press listener is called directly on row 2, which is stop B after the ÖV row.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Löschen
        // Deleting B also removes the leg row that led to it, leaving an empty B.
        assertEquals("[A Oberstdorf, Deutschland, B]", rows());
    }

    @Test
    public void searchFindingNothingSeveralOrNoServicePositionWithoutGpsAndDeletingAStop() {
        openPlanner();
        TourPlanningSubActivity sub = tapStop(0);
        // Zugspitze matches no place; the empty result gives the no-result toast.
        assertEquals("Die Suche war leider erfolglos.", toast(() -> enter(sub, "Zugspitze")));
        Places.unreachable = true;
        assertEquals("Der Google-Geocoding-Service ist gerade nicht verfügbar.",
                toast(() -> enter(sub, "Oberstdorf")));
        // The stop screen stays open after both failures.
        assertFalse(sub.isFinishing());
        Places.unreachable = false;
        // The dialog shown so far is kept, so the wait below ends only on a new one.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        // "Hin" matches Hindelang and Hinterstein, so a choice dialog opens, and item 1 picks
        // Hinterstein.
        enter(sub, "Hin");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        backFrom(sub);
        assertEquals("[A Hinterstein, Deutschland, B]", rows());

        TourPlanningSubActivity position = tapStop(1);
        // With GPS off on this screen's location service, the position option only shows a toast.
        shadowOf((LocationManager) position.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(
                LocationManager.GPS_PROVIDER, false);
        assertEquals("GPS ist deaktiviert! Bitte aktivieren Sie GPS für eine exakte Positionsbestimmung.",
                toast(() -> position.findViewById(R.id.tourPlanningSubLocationOption).performClick()));

        TourPlanningSubActivity stop = tapStop(0);
        // The delete button clears stop A, and the list is back to two empty stops.
        stop.findViewById(R.id.tourPlanningSubWayPointButtonDel).performClick();
        backFrom(stop);
        assertEquals("[A, B]", rows());
    }

    @Test
    public void withoutRoutingServerTheMapAndTheSavingTellTheUser() {
        openPlanner();
        search(0, "Oberstdorf");
        search(1, "Sonthofen");
        // Points ServerSetting.PROPERTY at port 1 on the local host, so later server calls from
        // the planner reach no server.
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");

        // A failed routing shows this toast text, and the map's info bar stays hidden.
        assertEquals("Der Google-Geocoding-Service ist gerade nicht verfügbar.", toast(this::openMap));
        assertEquals(View.GONE, mapFragment.getView().findViewById(R.id.infoBarMap).getVisibility());
        closeMap();

        planner.get().findViewById(R.id.buttonSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.routing_save_dialog_btn_save);
        // An empty title is refused with a toast, and the dialog stays open.
        assertEquals("Bitte geben Sie einen Titel ein.", toast(save::performClick));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.routing_save_dialog_edittext)).setText("Ohne Weg");
        assertEquals("Es ist ein Fehler aufgetreten! Bitte überprüfen Sie Ihre Internetverbindung.",
                toast(save::performClick));
        // After the failed save, the favourites list read through OAApiV1 is empty.
        assertTrue(OAApiV1.instance(planner.get()).recieveMerkzettelListElements().isEmpty());
    }
}
