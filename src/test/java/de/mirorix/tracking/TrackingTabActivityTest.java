/*
 * Drives the track recorder screen, my tracks and GPX import, export and mail end to end under
 * Robolectric. Each screen is opened through open, which first creates a fresh
 * TrackRecorderService and registers its binder so that the screen's bind reaches it. open then
 * builds the activity and passes it the last service start intent. Finally it waits for the
 * activity's load task to finish. clockAt and gpsFix share the seconds field, so a fix carries
 * both the device clock and a GPS time derived from FIRST_FIX. Dialogs, menu items and list rows
 * are driven through Robolectric shadows. Private fields are read through ReflectionHelpers.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import de.mirorix.FromStart;
import de.mirorix.SdCard;
import de.mirorix.TestApp;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.GPXListFragment;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tools.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The track recorder, my tracks and GPX files, from the start. The recorder and the location
 * management read the device's clock, which the tests advance (Robolectric's clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "de.mirorix.tracking", "de.mirorix.location" })
public class TrackingTabActivityTest {

    /** 2013-07-14T08:30:00Z, the time of the first fix */
    private static final long FIRST_FIX = 1373790600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    // Replaced by newService for each screen that binds, so the screen always reaches the instance
    // created last.
    private ServiceController<TrackRecorderService> service;
    private TrackingTabActivity activity;
    // Seconds since the recording's start; clockAt advances it and gpsFix derives each fix's time
    // from it.
    private int seconds;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        SdCard.mount(100000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** as the system does: a new recorder service, which the screen's next bind reaches */
    private void newService() {
        // The service is created but not started; serviceStarted later delivers the start intent.
        service = Robolectric.buildService(TrackRecorderService.class).create();
        // Registered for this intent, so when the screen binds to TrackRecorderService it receives
        // this instance's binder; this must happen before the activity is built.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackRecorderService.class),
                new ComponentName(app, TrackRecorderService.class), service.get().onBind(null));
    }

    /** the service gets the screen's last start intent; waits until the screen has the track */
    private void serviceStarted() throws Exception {
        Intent start = null;
        // The queue of started services is drained and only the last intent is kept, because that
        // is the one the screen sent most recently.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
            start = next;
        }
        service.get().onStartCommand(start, 0, 1);
        // The load task field is null until the screen has created it, so the wait also covers the
        // time before it exists.
        FromStart.waitUntil(() -> {
            AsyncTask<?, ?, ?> load = ReflectionHelpers.getField(activity, "mLoadElementTask");
            return load != null && load.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    // The order matters: the service must be registered before the activity binds in setup, and it
    // must be started afterwards, once the activity has queued its start intent.
    private void open(Intent intent) throws Exception {
        newService();
        activity = Robolectric.buildActivity(TrackingTabActivity.class, intent).setup().get();
        serviceStarted();
    }

    private Fragment tab(int index) {
        activity.getSupportActionBar().setSelectedNavigationItem(index);
        // Idling the main looper runs the fragment transaction the tab switch posted, so the new
        // fragment is in realtabcontent.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private GoogleMap map() {
        MapFragmentContainer container = (MapFragmentContainer) activity.getSupportFragmentManager()
                .findFragmentByTag("MAP");
        // The map fragment sits in the child fragment manager of the container tagged "MAP".
        return ((SupportMapFragment) container.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
    }

    /** the points of the map's lines */
    private List<List<LatLng>> lines() {
        List<List<LatLng>> lines = new ArrayList<List<LatLng>>();
        // The polylines are read from the map's private mPolylines list, in the order they were
        // added.
        for (Polyline line : ReflectionHelpers.<List<Polyline>>getField(map(), "mPolylines")) {
            lines.add(line.getPoints());
        }
        return lines;
    }

    private List<String> markers() {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map(), "mMarkers")) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the work the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** types the text into the dialog shown last and saves it */
    private void enterInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.routing_save_dialog_edittext)).setText(text);
        dialog.findViewById(R.id.routing_save_dialog_btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the clock moves on to this many seconds after the recording's start */
    private void clockAt(int seconds) {
        // The clock moves by the difference, so calls must use increasing seconds; idling then
        // runs main-looper tasks whose time has come.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds - this.seconds));
        this.seconds = seconds;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a GPS fix now, its time 40 s before the start counted from FIRST_FIX */
    private void gpsFix(double latitude, double longitude, double altitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setAccuracy(5);
        fix.setSpeed(speed);
        // At 40 s the fix time is exactly FIRST_FIX; the fix at 245 s gets FIRST_FIX + 205 s,
        // which the statistics and GPX checks below expect.
        fix.setTime(FIRST_FIX + (seconds - 40) * 1000L);
        // The fix's elapsed realtime matches the advanced clock, so the fix carries the same
        // current time as the device.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** takes a photo with the add-image button, as the camera app saves it */
    private void takePhoto() throws Exception {
        tap(R.id.btnTrackRecordAddImage);
        // The add-image button starts CameraActivity for a result, and that intent is kept to
        // return the result later.
        IntentForResult toCamera = shadowOf(activity).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
        // CameraActivity in turn starts a capture for a result and names its output file in
        // EXTRA_OUTPUT.
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 8x8 PNG written at that path stands in for the photo the camera app saves.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // CameraActivity's own result code and intent are forwarded to the tracking screen, as the
        // system would.
        shadowOf(activity).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the first view of the type in the tree */
    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first, pre-order search that includes the root; it returns null when nothing
        // matches, including for a null view.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The header the saved GPX file must begin with.
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<gpx xmlns="
            + "\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"trailexport - http://www.trailexport.example\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 "
            + "http://www.topografix.com/GPX/1/1/gpx.xsd \">\n";

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recordsATrackWithWaypointAndPhotoAndSavesIt() throws Exception {
        open(FromStart.mainMenu("menu://trackRecorder"));
        tap(R.id.btnTrackRecordStart);
        // Starting opens the name dialog; the track is saved under this name.
        enterInDialog("Hausberg");
        clockAt(40);
        gpsFix(47.400, 10.300, 1000, 1);
        clockAt(80);
        // 0.001° north of the first fix is about 111 m, at 2.5 m/s, which becomes the 9 km/h
        // maximum below.
        gpsFix(47.401, 10.300, 1030, 2.5f);
        tap(R.id.btnTrackRecordAddWaypoint);
        enterInDialog("Gipfelkreuz");
        takePhoto();
        // After the photo, a name dialog opens; the photo's marker gets this title.
        enterInDialog("Aussicht");
        clockAt(110);
        gpsFix(47.402, 10.300, 1060, 2);
        assertEquals(Arrays.asList(Arrays.asList(new LatLng(47.400, 10.3), new LatLng(47.401, 10.3),
                new LatLng(47.402, 10.3))), lines());
        // The markers are the start, then the waypoint, then the photo, in the order they were
        // added.
        assertEquals(Arrays.asList(" Startpunkt der Tour ", "Gipfelkreuz", "Aussicht"), markers());
        clockAt(130);
        tap(R.id.btnTrackRecordPause);
        clockAt(160);
        // A fix 5.5 km off at 900 m that arrives while paused must appear neither in the line, nor
        // in the heights, nor in the GPX.
        gpsFix(47.450, 10.300, 900, 20); // while paused: not recorded
        clockAt(200);
        tap(R.id.btnTrackRecordResume);
        clockAt(245);
        gpsFix(47.403, 10.300, 1040, 1.5f);
        // After resuming, the new point joins the same line: 3 points before the pause plus 1.
        assertEquals(4, lines().get(0).size());
        clockAt(270);
        tap(R.id.btnTrackRecordPause);
        tap(R.id.btnTrackRecordStop);

        // 200 s recorded, 115 s of them moving, 3 x 111 m, the last fix to the second
        String statistics = shadowOf(find(tab(1).getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        String lastFix = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(FIRST_FIX + 205000));
        for (String shown : new String[] { "0 : 3 : 20", "0 : 1 : 55", "<td>334 m</td>", "<td>6 km/h</td><td>10.4 km/h</td>",
                "<td>9 km/h</td>", "<td>1000 m</td>", "<td>1060 m</td>", "Aufstieg</td><td>60 m", "Abstieg</td><td>20 m", lastFix }) {
            assertTrue(shown, statistics.contains(shown));
        }
        File saved = new File(MyApplication.getTracksDirectory(), "Hausberg.gpx");
        // Saving finishes after stop, so the test waits until the file has been written through to
        // its closing tag.
        FromStart.waitUntil(() -> saved.exists() && read(saved).endsWith("</gpx>\n"));
        String gpx = read(saved);
        assertTrue(gpx.contains("<wpt lat=\"47.401\" lon=\"10.3\"><name><![CDATA[Gipfelkreuz]]></name>"));
        assertTrue(gpx.contains("<trkpt lat=\"47.403\" lon=\"10.3\">\n<ele>1040</ele>\n<time>2013-07-14T08:33:25Z</time>"));
        // Splitting yields one more piece than there are matches, so subtracting 1 counts the
        // <trkpt elements: 4, without the paused fix.
        assertEquals(4, gpx.split("<trkpt").length - 1);
        // The track's .tour directory holds the photo and a file named "tour".
        assertEquals(Arrays.asList("Aussicht.png", "tour"), sorted(new File(saved.getParent(), "Hausberg.tour").list()));
    }

    /** the tracks list of the main menu */
    private DetailListTabActivity myTracks() throws Exception {
        DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class,
                FromStart.mainMenu("menu://myTracks")).setup().get();
        // Waits until the list has loaded at least one element.
        FromStart.waitUntil(() -> list.getCurrentListElements().size() > 0);
        return list;
    }

    /** taps the track in my tracks and opens it in the track recorder */
    private void openSavedTrack(String title) throws Exception {
        DetailListTabActivity list = myTracks();
        ListView rows = find(list.findViewById(R.id.realtabcontent), ListView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows that are not TourOrPoi are skipped; if no row matches, nothing is started and
            // open receives null.
            if (rows.getAdapter().getItem(i) instanceof TourOrPoi
                    && title.equals(((TourOrPoi) rows.getAdapter().getItem(i)).getTitle())) {
                rows.performItemClick(null, i, i);
            }
        }
        open(shadowOf(list).getNextStartedActivity());
    }

    /** the titles the list of a tab shows */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row of these lists must be a GPXWaypoint, or the cast fails.
            titles.add(((GPXWaypoint) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** edit mode of the shown tab: ticks the rows on screen at these places, then deletes */
    private void deleteInEditMode(int... shownRows) {
        shadowOf(activity).clickMenuItem(R.id.detaillistfragment_menu_edit);
        ListView list = ((GPXListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent))
                .getListView();
        for (int row : shownRows) {
            // The row numbers are child positions of the ListView on screen, not adapter
            // positions, so they depend on how far the list is scrolled.
            find(list.getChildAt(row), CheckBox.class).setChecked(true);
        }
        // The edit menu item starts an action mode that the screen keeps in mActionMode; its
        // discard item deletes the ticked rows.
        ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.trackingtabactivity_actionmode_discard, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myTracksListsTheSavedTracksAndOpensOneWhoseImagesAndWaypointsAreDeletedInEditMode() throws Exception {
        savedTrack(app, "Hausberg", 12);
        Files.write(new File(MyApplication.getTracksDirectory(), "Talweg.gpx").toPath(), ("<gpx><trk><name>Talweg</name>"
                + "<trkseg><trkpt lat=\"47.5\" lon=\"10.2\"></trkpt></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        List<String> listed = new ArrayList<String>();
        for (TourOrPoi track : myTracks().getCurrentListElements()) {
            listed.add(track.getTitle());
        }
        // Sorted because the order of the listing is not checked.
        assertEquals(Arrays.asList("Hausberg", "Talweg"), sorted(listed.toArray(new String[0])));

        openSavedTrack("Hausberg");
        assertEquals("Hausberg", activity.getSupportActionBar().getTitle());
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
            tabs.add(activity.getSupportActionBar().getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Karte", "Statistik", "Wegpunkte", "Bilder"), tabs);
        ListView images = ((GPXListFragment) tab(3)).getListView();
        assertEquals(Arrays.asList("Aussicht"), rows(images));
        deleteInEditMode(0);
        assertEquals(0, images.getAdapter().getCount());
        assertEquals(0, activity.getCurrentObjectData().getGpxImages().size());

        ListView waypoints = ((GPXListFragment) tab(2)).getListView();
        // Adapter position 7 moves to the top; the titles count from 1, so on-screen rows 0 and 1
        // are "Wegpunkt 8" and "Wegpunkt 9".
        waypoints.setSelection(7); // scrolled: the rows of "Wegpunkt 8" and "Wegpunkt 9" on top
        shadowOf(Looper.getMainLooper()).idle();
        deleteInEditMode(0, 1);
        List<String> left = rows(waypoints);
        // 12 waypoints minus the 2 deleted.
        assertEquals(10, left.size());
        assertFalse(left.contains("Wegpunkt 8"));
        assertFalse(left.contains("Wegpunkt 9"));
        // The list on screen and the track's data must agree after the deletion.
        assertEquals(left, titles(activity.getCurrentObjectData().getGpxWaypoints()));
    }

    @Test
    public void opensAGpxFileAndSavesItBackWithItsPointsElevationsAndTimes() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download/Wanderung.gpx");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\">\n"
                + "<wpt lat=\"47.5012\" lon=\"10.2034\"><ele>1030.5</ele><name>Brunnen</name></wpt>\n"
                + "<trk><name>Wanderung am See</name><trkseg>\n"
                + "<trkpt lat=\"47.5\" lon=\"10.2\"><ele>512.7</ele><time>2013-07-14T10:30:00+02:00</time></trkpt>\n"
                + "<trkpt lat=\"47.501\" lon=\"10.201\"><time>2013-07-14T08:31:00.250Z</time></trkpt>\n"
                + "<trkpt lat=\"47.502\" lon=\"10.202\"><ele>530</ele><time>gestern</time></trkpt>\n"
                + "</trkseg></trk></gpx>\n").getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(download), "application/gpx+xml");
        // The manifest must route this kind of file view to TrackingTabActivity, since the test
        // opens it with an explicit class.
        assertEquals(TrackingTabActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        open(view.setClass(app, TrackingTabActivity.class));
        assertEquals("Wanderung am See", activity.getSupportActionBar().getTitle());
        FromStart.waitUntil(() -> lines().size() > 0);
        assertEquals(Arrays.asList(new LatLng(47.5, 10.2), new LatLng(47.501, 10.201), new LatLng(47.502, 10.202)),
                lines().get(0));
        assertTrue(markers().contains("Brunnen"));

        // The file name is the track's name with the spaces turned into underscores.
        File saved = new File(MyApplication.getTracksDirectory(), "Wanderung_am_See.gpx");
        FromStart.waitUntil(() -> saved.exists() && read(saved).endsWith("</gpx>\n"));
        // The waypoint's 1030.5 m is written as 1030, and its name is repeated as the description.
        // The +02:00 time is moved two hours back to UTC, the 0.250 s fraction is dropped, a point
        // without a height gets no ele, and the unreadable time "gestern" is left out.
        assertEquals(XML + "<wpt lat=\"47.5012\" lon=\"10.2034\"><name><![CDATA[Brunnen]]></name>"
                + "<desc><![CDATA[Brunnen]]></desc><ele>1030</ele></wpt>\n"
                + "<trk><name><![CDATA[Wanderung am See]]></name><trkseg>\n"
                + "<trkpt lat=\"47.5\" lon=\"10.2\">\n<ele>512.7</ele>\n<time>2013-07-14T08:30:00Z</time>\n</trkpt>\n"
                + "<trkpt lat=\"47.501\" lon=\"10.201\">\n<time>2013-07-14T08:31:00Z</time>\n</trkpt>\n"
                + "<trkpt lat=\"47.502\" lon=\"10.202\">\n<ele>530</ele>\n</trkpt>\n"
                + "</trkseg></trk></gpx>\n", read(saved));
    }

    @Test
    public void aGpxFileThatCannotBeReadEndsInTheErrorDialogWhoseOkLeaves() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "Download/Kaputt.gpx");
        broken.getParentFile().mkdirs();
        // The file stops inside an attribute, so the import cannot parse it.
        Files.write(broken.toPath(), "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\"><trk><name>Kaputt</name><trkseg><trkpt lat="
                .getBytes(StandardCharsets.UTF_8));
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(broken), "application/gpx+xml")
                .setClass(app, TrackingTabActivity.class));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Fehler_beim_Importieren), shadowOf(error).getTitle());
        assertEquals(app.getString(R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden), shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's OK ends the screen, not just the dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailsASavedTrackAsGpxWithItsStatisticsAndPhoto() throws Exception {
        savedTrack(app, "Hausberg", 1);
        openSavedTrack("Hausberg");
        shadowOf(activity).clickMenuItem(R.id.details_menu_per_email_verschicken);
        Intent[] mail = new Intent[1];
        FromStart.waitUntil(() -> (mail[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // as the system hands it on to the mail app
        Parcel parcel = Parcel.obtain();
        mail[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, received.getAction());
        assertEquals("message/rfc822", received.getType());
        File tracks = MyApplication.getTracksDirectory();
        // The attachments come in order: the GPX, a Statistik.html written next to it, and the
        // photo from the .tour directory.
        assertEquals(Arrays.asList(Uri.fromFile(new File(tracks, "Hausberg.gpx")), Uri.fromFile(new File(tracks,
                "Statistik.html")), Uri.fromFile(new File(tracks, "Hausberg.tour/Aussicht.png"))),
                received.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(read(new File(tracks, "Hausberg.gpx")).contains("<trkpt lat=\"47.402\" lon=\"10.3\">"));
        assertTrue(read(new File(tracks, "Statistik.html")).contains("<h1>Hausberg</h1>"));
    }

    @Test
    public void aSavedTrackIsTheTemplateLineOfANewRecording() throws Exception {
        savedTrack(app, "Hausberg", 0);
        openSavedTrack("Hausberg");
        tap(R.id.btnTrackRecordStart);
        // A fresh service is registered first, because choosing the template makes the screen
        // start and bind the recorder again.
        newService(); // the screen restarts the recorder with the template
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "Vorlage"
        // The choice dialog's third item is picked before the new start intent is delivered.
        serviceStarted();
        enterInDialog("Hausberg 2");
        List<LatLng> template = Arrays.asList(new LatLng(47.4, 10.3), new LatLng(47.401, 10.3), new LatLng(47.402, 10.3));
        assertEquals(Arrays.asList(template), lines());

        clockAt(40);
        gpsFix(47.4001, 10.3001, 1000, 1);
        clockAt(80);
        gpsFix(47.4011, 10.3001, 1030, 1);
        // The new recording's points form the first line, and the template remains as the second
        // line.
        assertEquals(Arrays.asList(Arrays.asList(new LatLng(47.4001, 10.3001), new LatLng(47.4011, 10.3001)), template),
                lines());
        assertEquals("Hausberg 2", activity.getCurrentObjectData().getTitle());
    }

    private static List<String> titles(List<? extends GPXWaypoint> items) {
        List<String> titles = new ArrayList<String>();
        for (GPXWaypoint item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static List<String> sorted(String[] names) {
        // Sorts the array in place; the returned list is backed by that same array.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * A track saved as the recorder saves it (tracks directory, name.gpx and name.tour/) with three
     * points, a photo and waypoints "Wegpunkt 1", "Wegpunkt 2", ...
     */
    static void savedTrack(Context context, String title, int waypoints) throws Exception {
        GPXTrack track = new GPXTrack();
        track.setType(DetailedTourOrPoiType.gpxtrack.name());
        track.setId(title);
        track.setTitle(title);
        track.setLatitude(47.4);
        track.setLongitude(10.3);
        // Each point is "longitude,latitude,height,time in ms"; the first time equals FIRST_FIX
        // and the next two follow at 40 s steps.
        track.setGeometry("10.3,47.4,1000,1373790600000 10.3,47.401,1030,1373790640000 10.3,47.402,1060,1373790680000");
        ArrayList<GPXWaypoint> points = new ArrayList<GPXWaypoint>();
        for (int i = 1; i <= waypoints; i++) {
            GPXWaypoint point = new GPXWaypoint();
            point.setId("Wegpunkt " + i);
            point.setTitle("Wegpunkt " + i);
            // Double division spaces the waypoints 0.0001° apart: Wegpunkt 1 at 47.4001, Wegpunkt
            // 2 at 47.4002, and their heights are 1001, 1002 and so on.
            point.setLatitude(47.4 + i / 10000.0);
            point.setLongitude(10.3);
            point.setAltitude(1000 + i);
            points.add(point);
        }
        track.setGpxWaypoints(points);
        File dir = new File(MyApplication.getTracksDirectory(), title + ".tour");
        dir.mkdirs();
        File photo = new File(dir, "Aussicht.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GPXImage image = new GPXImage();
        image.setId("file://" + photo.getAbsolutePath());
        image.setTitle("Aussicht");
        image.setLatitude(47.401);
        image.setLongitude(10.3);
        image.setAltitude(1030);
        image.setHeading(Integer.MAX_VALUE);
        track.setGpxImages(new ArrayList<GPXImage>(Arrays.asList(image)));
        // The export must report success, or the tests that list or open this track would fail
        // later on.
        assertTrue(GPXUtils.exportTour(context, track, dir));
    }
}
