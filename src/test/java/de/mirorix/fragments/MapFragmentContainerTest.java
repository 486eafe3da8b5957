/*
 * Tests the map tab of a list screen and of a tour's details screen, both opened through FromStart
 * menu paths against the TestApp server. showMapTab selects the tab tagged MAP and pulls the
 * GoogleMap, its view and its marker list out of the nested SupportMapFragment. It stores them in
 * fields that shownMarkers, marker and tap all read, so it must run first. A tap projects a
 * marker's position to screen pixels and dispatches a down/up pair on the map view. It returns the
 * intent of any activity started, or null. Marker and polyline lists are read by reflection from
 * the map object.
 */
package de.mirorix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import de.mirorix.FromStart;
import de.mirorix.SdCard;
import de.mirorix.TestApp;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.application.MyApplication;
import de.mirorix.tracking.TrackingTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The map tab of a list (clustered markers) and of a tour's details (its line, start and POIs).
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentContainerTest {

    private FragmentActivity screen;
    private GoogleMap map;
    private View mapView;
    private List<Marker> markers;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** taps the screen's "Karte" tab */
    private void showMapTab(ActionBar bar) {
        // Does not stop at the first match: any tab tagged MAP is selected.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if ("MAP".equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        // Lets the tab's fragment transaction commit, since findFragmentByTag would not yet see
        // the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        MapFragmentContainer fragment = (MapFragmentContainer) screen.getSupportFragmentManager().findFragmentByTag("MAP");
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag(
                "mapFragment");
        map = mapFragment.getMap();
        mapView = mapFragment.getView();
        // The map's live marker list, read by reflection; it changes as the map re-clusters.
        markers = ReflectionHelpers.getField(map, "mMarkers");
    }

    /** the list the intent opens, loaded, on its map tab */
    private void listMap(Intent intent) throws Exception {
        DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup().get();
        screen = list;
        // Waits until the list has loaded elements, so the map tab has items to place.
        FromStart.waitUntil(() -> list.getCurrentListElements().size() > 0);
        showMapTab(list.getSupportActionBar());
    }

    /** the titles of the markers shown, clusters as "cluster" */
    private String shownMarkers() {
        // A TreeSet sorts the titles and merges duplicates, so two untitled cluster markers give
        // "[cluster]" and the appended size gives "[cluster]2".
        TreeSet<String> titles = new TreeSet<String>();
        // Iterates a copy, so that changes to the live list during the loop do not disturb the
        // iteration.
        for (Marker marker : new ArrayList<Marker>(markers)) {
            titles.add(marker.getTitle() == null ? "cluster" : marker.getTitle());
        }
        return titles.toString() + markers.size();
    }

    private Marker marker(String title) {
        for (Marker marker : markers) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Fails the test with the missing title.
        throw new AssertionError("no marker " + title);
    }

    /** taps the marker on the map; the intent that starts, if any */
    private Intent tap(Marker marker) {
        // Converts the marker's LatLng to the pixel where it is drawn on the map view.
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started no activity, as the cluster and start-marker taps
        // assert.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listMapClustersTheItemsSplitsThemWhenZoomedInAndOpensTheDetailsOfOne() throws Exception {
        listMap(FromStart.listEntry(FromStart.mainMenu("menu://toptips"), "Sommer-Highlights"));
        // three highlights in the Allgäu, two at the Feldberg
        FromStart.waitUntil(() -> "[cluster]2".equals(shownMarkers()));

        // Of the two clusters, the one east of 9° longitude is taken as the Allgäu group.
        Marker allgaeu = markers.get(0).getPosition().longitude > 9 ? markers.get(0) : markers.get(1);
        float zoom = map.getCameraPosition().zoom;
        assertNull(tap(allgaeu));
        // Tapping a cluster starts nothing but zooms in exactly one level and centres the camera
        // on the cluster.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0);
        assertEquals(allgaeu.getPosition(), map.getCameraPosition().target);

        // closer, between the two tours at Oberstdorf
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.404, 10.264), 12));
        // At zoom 12 around Oberstdorf the two tours are shown as single titled markers, not as a
        // cluster.
        FromStart.waitUntil(() -> "[Breitachklamm-Runde, Nebelhorn-Gipfeltour von Oberstdorf]2".equals(shownMarkers()));
        Intent details = tap(marker("Breitachklamm-Runde"));
        assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
        // The tapped tour's details open with its id as the objectId extra.
        assertEquals("10003", details.getStringExtra("objectId"));
    }

    @Test
    public void trackOnTheMapOfMyTracksOpensTheTrackRecorder() throws Exception {
        SdCard.mount(100000);
        // try-with-resources closes the writer, so the two-point track named Abendrunde is
        // complete on disk before My Tracks reads the directory.
        try (FileWriter gpx = new FileWriter(new File(MyApplication.getTracksDirectory(), "abendrunde.gpx"))) {
            gpx.write("<?xml version=\"1.0\"?><gpx><trk><name>Abendrunde</name><trkseg>"
                    + "<trkpt lat=\"47.4099\" lon=\"10.2797\"><ele>815</ele></trkpt>"
                    + "<trkpt lat=\"47.4150\" lon=\"10.2900\"><ele>900</ele></trkpt></trkseg></trk></gpx>");
        }
        listMap(FromStart.mainMenu("menu://myTracks"));
        FromStart.waitUntil(() -> "[Abendrunde]1".equals(shownMarkers()));

        Intent recorder = tap(marker("Abendrunde"));
        assertEquals(TrackingTabActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder is given the track's name as its header text.
        assertEquals("Abendrunde", recorder.getStringExtra("headerText"));
    }

    @Test
    public void tourDetailsMapShowsTheLineItsStartAndItsPois() throws Exception {
        DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class,
                FromStart.listEntry(FromStart.mainMenu("Empfehlungen"), "Nebelhorn-Gipfeltour")).setup().get();
        screen = details;
        FromStart.waitUntil(() -> details.getCurrentObjectData() != null);
        showMapTab(details.getSupportActionBar());
        // Three markers: the tour's start, whose title is padded with spaces, and two POIs.
        FromStart.waitUntil(() -> "[ Startpunkt der Tour , Nebelhorn, Prinz-Luitpold-Haus]3".equals(shownMarkers()));

        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        assertEquals(1, lines.size());
        List<LatLng> line = lines.get(0).getPoints();
        // The tour line has 21 points; the first and the last (index 20) are checked.
        assertEquals(21, line.size());
        assertEquals(new LatLng(47.4097, 10.2794), line.get(0));
        assertEquals(new LatLng(47.4217, 10.3386), line.get(20));
        // The start marker sits on the line's first point.
        assertEquals(line.get(0), marker(" Startpunkt der Tour ").getPosition());
        // the camera shows the whole line
        LatLng centre = map.getCameraPosition().target;
        // The expected centre is the midpoint of the first and last points: (47.4097 + 47.4217) /
        // 2 = 47.4157 and (10.2794 + 10.3386) / 2 = 10.309, within 0.001.
        assertEquals((47.4097 + 47.4217) / 2, centre.latitude, 0.001);
        assertEquals((10.2794 + 10.3386) / 2, centre.longitude, 0.001);

        // the start opens nothing, a POI its details
        assertNull(tap(marker(" Startpunkt der Tour ")));
        // A POI marker opens the details of that POI, here id 20005.
        assertEquals("20005", tap(marker("Nebelhorn")).getStringExtra("objectId"));
    }
}
