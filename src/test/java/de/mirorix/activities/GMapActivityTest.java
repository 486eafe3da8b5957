/*
 * Drives the map screen opened from the main menu, against the replacement server, with a fake
 * orientation sensor. The helpers move the camera, tap through the layer dialog, feed GPS fixes
 * and headings, and send touches. Each then idles the main looper so the fragment's listeners have
 * run before the assertions read the GoogleMap camera, its tile overlay list and the fragment's
 * views. The saving tests mount a simulated SD card through SdCard. They then compare the tiles
 * saved per layer with a count computed from the dragged corners at zooms 10 to 16.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.mirorix.FromStart;
import de.mirorix.SdCard;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.ServerSetting;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapSelectionView;
import de.mirorix.tileproviders.MirorixTileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The map from the main menu: its layer dialog, location button, compass and scale bar, and saving
 * an area of it offline.
 */
@RunWith(RobolectricTestRunner.class)
public class GMapActivityTest {

    private GMapActivity activity;
    private MapFragmentContainer fragment;
    private GoogleMap map;
    private SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons for each test, and the server setting pointed at the replacement
        // server.
        TestApp.newProcess();
        TestApp.server();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an orientation sensor; without it, heading() would find no default sensor to
        // send events from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** the map as the user opens it: main menu, "Karte" */
    private void openMap() {
        activity = Robolectric.buildActivity(GMapActivity.class, FromStart.mainMenu("menu://map")).setup().get();
        // Lets the fragments attach before they are looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (MapFragmentContainer) activity.getSupportFragmentManager().findFragmentByTag("Map");
        map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
    }

    /** the user zooms the map (as a pinch ends) */
    private void zoomTo(float zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        // The idle lets the camera change reach the fragment, which may clamp the zoom or update
        // the scale bar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** whether the action bar shows the edit action (save an area offline) */
    private boolean showsEditAction() {
        return activity.getWindow().getDecorView().findViewById(R.id.mapactivity_menu_edit) != null;
    }

    private int overlaysOnMap() {
        // Counts the tile overlays through the map's private list, since GoogleMap offers no
        // getter for them.
        return ((List<?>) ReflectionHelpers.getField(map, "mTileOverlays")).size();
    }

    /** taps a layer in the layer dialog, and then (if not -1) one of its sub-layers, and closes it */
    private void chooseInLayerDialog(int layer, int subLayer) {
        view(R.id.btnLayer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Lets the dialog build its layer list before that list is read.
        shadowOf(Looper.getMainLooper()).idle();
        MapSelectionView list = (MapSelectionView) shadowOf(dialog).getView();
        list.performItemClick(null, layer, layer);
        if (subLayer >= 0) {
            // the group's arrow shows its sub-layers
            list.getChildAt(layer).findViewById(R.id.mapSelectionButton).performClick();
            // Once opened, a group's sub-layers are listed right below it, so sub-layer 1 of layer
            // 0 sits at position 2.
            list.performItemClick(null, layer + 1 + subLayer, subLayer);
        }
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a GPS fix after two seconds (the app takes one each half second, by the real clock) */
    private void gpsFix(double latitude, double longitude, double altitude) throws InterruptedException {
        // The real-time sleep passes the app's half-second interval between fixes.
        Thread.sleep(600);
        // The shadow clock is moved on so the new fix's elapsed realtime is two seconds newer than
        // the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void heading(float degrees) {
        // An orientation event carries the azimuth in values[0], which the map turns into its
        // bearing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { degrees, 0, 0 })
                .setTimestamp(1L).build());
    }

    @Test
    public void layerDialogSwitchesLayerAndSubLayers() {
        openMap();
        // The Google layer is third from the end of the layer list; for example, with 7 layers it
        // is index 4.
        int google = MapLayerContainer.instance(activity).getLayerCount() - 3;

        chooseInLayerDialog(google, -1);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Google's own map type shows without any tile overlays.
        assertEquals(0, overlaysOnMap());
        // a Google map can't be saved offline
        assertFalse(showsEditAction());
        // closer than the outdoor maps go, as a pinch leaves it
        zoomTo(18.6f);

        // the summer outdoor map: its cycle ways besides OpenStreetMap
        chooseInLayerDialog(0, 1);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(3, overlaysOnMap());
        // The 18.6 left by the Google map is clamped to 17, the closest zoom of the outdoor maps.
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertTrue(showsEditAction());
    }

    @Test
    public void locationButtonFollowsTheFixesThenTurnsTheMapWithTheHeading() throws Exception {
        openMap();
        View button = view(R.id.btnLocation);

        // The first click makes the camera follow each fix. For 47.42, 0.42° is 25.2', and 0.2' is
        // 12". For 10.30, 0.30° is 18' 0".
        button.performClick();
        gpsFix(47.42, 10.30, 1200);
        assertEquals(new LatLng(47.42, 10.30), map.getCameraPosition().target);
        assertEquals("47° 25' 12\" N, 10° 18' 0\" O (1200)", text(R.id.tvLocationDegrees));

        button.performClick();
        // The second click also turns the map with the heading; the heading sent before the fix
        // becomes the camera's bearing of 90.
        heading(90);
        gpsFix(47.43, 10.31, 1250);
        assertEquals(new LatLng(47.43, 10.31), map.getCameraPosition().target);
        assertEquals(90, map.getCameraPosition().bearing, 0);

        // back to none: north up, and the map stays where it is
        button.performClick();
        assertEquals(0, map.getCameraPosition().bearing, 0);
        gpsFix(47.44, 10.32, 1300);
        assertEquals(new LatLng(47.43, 10.31), map.getCameraPosition().target);
        // The text still follows the fix after the camera stops following it. For 47.44, 0.44° is
        // 26.4', giving 26' 24". For 10.32, 0.32° is 19.2', giving 19' 12".
        assertEquals("47° 26' 24\" N, 10° 19' 12\" O (1300)", text(R.id.tvLocationDegrees));
    }

    @Test
    public void compassOverlayOpensOverTheMapAndClosesOnATap() {
        openMap();
        ViewGroup root = (ViewGroup) fragment.getView();
        // The child count before the compass opens, so the overlay is the child added at that
        // index.
        int children = root.getChildCount();

        view(R.id.btnCompass).performClick();
        heading(250);
        View compass = root.getChildAt(children);
        assertEquals("250°", ((TextView) compass.findViewById(R.id.compassLayerDegrees)).getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());

        compass.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children, root.getChildCount());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void scaleBarFollowsTheZoomInMetresAndAboveTenKilometresInKilometres() {
        openMap();
        zoomTo(13);
        long metres13 = Long.parseLong(text(R.id.tvMapScale).replace(" m", ""));
        zoomTo(14);
        // One zoom step in halves the scale length; the delta of 1 allows for rounding to whole
        // metres.
        assertEquals(metres13 / 2.0, Long.parseLong(text(R.id.tvMapScale).replace(" m", "")), 1);

        zoomTo(9);
        // Four steps out (13 to 9) make the length 16 times longer, shown in whole kilometres; for
        // example, 1000 m becomes 16 km.
        assertEquals(metres13 * 16 / 1000 + " km", text(R.id.tvMapScale));
    }

    /** a touch on the view, and the next frame of the screen */
    private static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View screen = view.getRootView();
        // Draws the whole screen into an offscreen bitmap of its size, so code that runs while
        // drawing reacts to the touch as it would on a device.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * the user's saving of an area: the edit action, a drag over the map, the action mode's save;
     * returns the north-west and south-east corners of the dragged area
     */
    private LatLng[] saveDraggedArea(String message) throws Exception {
        openMap();
        shadowOf(activity).clickMenuItem(R.id.mapactivity_menu_edit);
        ViewGroup root = (ViewGroup) fragment.getView();
        // The edit action adds the saving view as the last child of the fragment's root.
        View savingView = root.getChildAt(root.getChildCount() - 1);
        touch(savingView, MotionEvent.ACTION_DOWN, 150, 150);
        touch(savingView, MotionEvent.ACTION_MOVE, 170, 175);
        // A drag from (150,150) to (170,175) marks a rectangle 20 pixels wide and 25 pixels high.
        touch(savingView, MotionEvent.ACTION_UP, 170, 175);
        // The corners come from the map's own projection, so they match the area the app converts
        // from the same pixels.
        LatLng northWest = map.getProjection().fromScreenLocation(new Point(150, 150));
        LatLng southEast = map.getProjection().fromScreenLocation(new Point(170, 175));
        activity.getWindow().getDecorView().findViewById(R.id.mapactivity_actionmode_save).performClick();
        // The save runs off the main thread; the toast with the expected text marks its end.
        FromStart.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        return new LatLng[] { northWest, southEast };
    }

    @Test
    public void editActionSavesTheDraggedAreaAndTheMapServesItWithoutTheServer() throws Exception {
        // A card with 100000 blocks of 4 KB free, enough for the area.
        SdCard.mount(100000);
        LatLng[] area = saveDraggedArea(RuntimeEnvironment.getApplication().getString(R.string.Download_erfolgreich_));

        // each tile of the area at zooms 10 to 16, of the winter map (preselected) and its sub-layers
        int tiles = 0;
        for (int zoom = 10; zoom <= 16; zoom++) {
            int[] first = SdCard.tile(area[0].latitude, area[0].longitude, zoom);
            int[] last = SdCard.tile(area[1].latitude, area[1].longitude, zoom);
            // The tile ranges are inclusive on both axes; for example, x from 5 to 6 and y from 9
            // to 11 give 2 × 3 = 6 tiles.
            tiles += (last[0] - first[0] + 1) * (last[1] - first[1] + 1);
        }
        // Each of the four layers has to hold the same number of tiles.
        assertEquals(String.format("MIRORIX_OSM_WINTER=%1$d OA_GRADIENT_DEGREES_LAYER=%1$d OA_SKIRESORTS_LAYER=%1$d "
                + "OUTDOORACTIVE_WINTER=%1$d", tiles), SdCard.savedTiles(null, 0));

        // Points the server setting at local port 1, so the provider has no server to fetch tiles
        // from.
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
        try {
            MirorixTileProvider provider = new MirorixTileProvider(MapLayerType.OUTDOORACTIVE_WINTER);
            int[] inside = SdCard.tile(area[1].latitude, area[1].longitude, 16);
            // The tile under the south-east corner lies inside the saved area; the one just east
            // of it lies outside, so it has no data.
            assertNotNull(provider.getTile(inside[0], inside[1], 16).data);
            assertNull(provider.getTile(inside[0] + 1, inside[1], 16).data);
        } finally {
            // Restores the server setting even when an assertion above fails.
            TestApp.server();
        }
    }

    @Test
    public void areaLargerThanTheFreeSpaceOrWithoutCardIsNotSavedAndTheUserTold() throws Exception {
        // ten blocks of 4 KB free
        SdCard.mount(10);
        saveDraggedArea(RuntimeEnvironment.getApplication().getString(
                R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_));
        // Too little space stops the save before the offline tile database is created.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AlpRegio/offline_tiles.sqlite").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        saveDraggedArea(RuntimeEnvironment.getApplication().getString(
                R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_));
    }

    @Test
    public void withoutNetworkTheMapKeepsToTheSavedZoomsTenToSixteen() {
        openMap();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the map counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        zoomTo(17);
        // Zooms are clamped to the saved range: 17 becomes 16, and 5 becomes 10.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        zoomTo(5);
        assertEquals(10, map.getCameraPosition().zoom, 0);
    }
}
