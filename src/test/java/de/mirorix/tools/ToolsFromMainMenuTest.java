/*
 * Checks, through Robolectric, that each tool in the main menu's tools list opens its screen,
 * along with the emergency call, and exercises two tools end to end. The static open helper
 * asserts that an intent targets the expected activity class and then drives that activity through
 * setup. setUp registers orientation and accelerometer sensors on the shared SensorManager. turnTo
 * later feeds orientation events to that manager. The QR test builds a camera frame containing a
 * ZXing-encoded link and hands it to the scanner, then follows the intent it starts to the details
 * screen.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.mirorix.FromStart;
import de.mirorix.TestApp;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.EmergencyCallActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.qrcode.QRCodeActivity;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.views.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The tools (the main menu's "Werkzeuge") and the emergency call as a user reaches them from the
 * start; the QR code reader and the peak finder at work. Robolectric's sensor, location and camera
 * shadows stand for the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ToolsFromMainMenuTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by setUp, which adds sensors to it, and turnTo, which sends events through it.
     */
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        // Registering these sensors makes getDefaultSensor(TYPE_ORIENTATION) in turnTo return a
        // sensor instead of null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent must name an explicit component, or getComponent() is null here; the check
        // proves the menu resolved to the expected screen before it is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist and its
        // listeners are registered before the caller asserts on them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void eachToolAndTheEmergencyCallOpenTheirScreensFromTheMainMenu() throws Exception {
        Intent tools = FromStart.mainMenu("Werkzeuge");
        // Each row holds the entry's title, either as a string resource id or as literal text,
        // then the screen class the entry must open, then a view id that screen must contain.
        Object[][] entries = { { R.string.Kompass, CompassActivity.class, R.id.compassLayerDegrees },
                { R.string.Hoehenmesser, AltimeterActivity.class, R.id.altitude_view },
                { R.string.Hangneigungsmesser, SlopeAngleActivity.class, R.id.slope_angle_view },
                { "Gipfelfinder", AugmentedReality.class, R.id.arOverlay },
                { R.string.qrcode_help_title, QRCodeHelpActivity.class, R.id.qrcodeHelpWebView },
                { "Wegezustand melden", ShortcomingsDetectiveActivity.class, R.id.shortcomings_detective_next_button } };
        for (Object[] entry : entries) {
            // An Integer in the first slot is a resource id and is resolved to the localised
            // title; any other value is used as the title text itself.
            String title = entry[0] instanceof Integer ? context.getString((Integer) entry[0]) : (String) entry[0];
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<Activity>) entry[1], FromStart.listEntry(tools, title));
            // The title is passed as the assertion message so a failure names the menu entry that
            // broke.
            assertNotNull(title, screen.findViewById((Integer) entry[2]));
            assertFalse(title, screen.isFinishing());
            if (screen instanceof SlopeAngleActivity) {
                // the switch puts the camera preview behind the scale
                screen.findViewById(R.id.btn_slope_switch_background).performClick();
                // After the switch is tapped, the first child of the camera_preview container must
                // be a CameraPreview.
                assertTrue(((ViewGroup) screen.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
            } else if (screen instanceof ShortcomingsDetectiveActivity) {
                // The detective screen's first heading must read the same as the menu entry that
                // opened it.
                assertEquals(title, ((TextView) screen.findViewById(R.id.shortcomings_detective_first_title)).getText()
                        .toString());
            }
        }

        // The emergency call is reached through a menu link rather than through a title in the
        // tools list.
        EmergencyCallActivity emergency = open(EmergencyCallActivity.class, FromStart.mainMenu("menu://emergencyCall"));
        assertTrue(((TextView) emergency.findViewById(R.id.emergencyCallMessage01)).getText().toString().endsWith(" 112)."));
    }

    @Test
    public void scannedQrCodeOfATourOpensItsDetails() throws Exception {
        QRCodeHelpActivity help = open(QRCodeHelpActivity.class,
                FromStart.listEntry(FromStart.mainMenu("Werkzeuge"), context.getString(R.string.qrcode_help_title)));
        // The help page is loaded with loadDataWithBaseURL, so its HTML is taken from the WebView
        // shadow's last load rather than from a URL.
        String page = shadowOf((WebView) help.findViewById(R.id.qrcodeHelpWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(context.getString(R.string.Stillhalten)));
        help.findViewById(R.id.qrcodeHelpButtonScan).performClick();
        // Tapping scan must start QRCodeActivity; open asserts this before building it.
        QRCodeActivity scanner = open(QRCodeActivity.class, shadowOf(help).getNextStartedActivity());

        // an NV21 preview frame of the camera's preview size: white, the code in the middle
        Camera camera = ((CameraAccess) ReflectionHelpers.getField(scanner, "mCameraAccess")).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The requested side is half the preview height; the loop uses code.getWidth() and
        // getHeight(), so a matrix larger than requested is still placed correctly.
        BitMatrix code = new QRCodeWriter().encode("menu://tour/10001", BarcodeFormat.QR_CODE, size.height / 2,
                size.height / 2);
        // NV21 stores width*height luma bytes followed by half as many interleaved chroma bytes;
        // for example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is the neutral chroma value, so the chroma half carries no colour; the loop below
        // overwrites every luma byte.
        Arrays.fill(frame, (byte) 128);
        // The offsets centre the code; for example, a 640-wide frame and a 240-wide code give left
        // = (640 - 240) / 2 = 200.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // A pixel is dark only inside the code's rectangle and where the matrix bit is
                // set; the bounds test runs first, so code.get never sees coordinates outside the
                // matrix.
                boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight()
                        && code.get(x - left, y - top);
                // Only the luma plane is written, row by row at y * width + x, with 0 for black
                // and 255 for white.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // The frame is delivered to the preview callback that the scanner registered on this
        // camera.
        shadowOf(camera).invokePreviewCallback(frame);

        // A one-element array lets the lambda pass the started intent out, because a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        FromStart.waitUntil(() -> (started[0] = shadowOf(scanner).getNextStartedActivity()) != null);
        // Once it has found a code, the scanner must finish itself as well as starting the next
        // screen.
        assertTrue(scanner.isFinishing());
        DetailsTabActivity details = open(DetailsTabActivity.class, started[0]);
        FromStart.waitUntil(() -> details.getCurrentObjectData() != null);
        // The loaded object's id must be the number from the link encoded in the frame.
        assertEquals("10001", details.getCurrentObjectData().getId());
    }

    @Test
    public void peakFinderNamesThePeakAheadButNotWhenTurnedAway() throws Exception {
        AugmentedReality finder = open(AugmentedReality.class,
                FromStart.listEntry(FromStart.mainMenu("Werkzeuge"), "Gipfelfinder"));
        // in Oberstdorf: the Nebelhorn lies at 73°, the Gasthof an der Breitachklamm at 240°
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.4097);
        here.setLongitude(10.2797);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the location listeners the finder registered during
        // setup.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        View status = finder.findViewById(R.id.arStatus);
        // The status view is hidden only once the finder has processed a location.
        FromStart.waitUntil(() -> status.getVisibility() == View.GONE);
        // The overlay's first child is the view whose drawn text is checked.
        View overlay = ((ViewGroup) finder.findViewById(R.id.arOverlay)).getChildAt(0);

        turnTo(73);
        assertEquals("73° O", ((TextView) finder.findViewById(R.id.arHeading)).getText().toString());
        assertTrue(SensorToolsTest.drawnText(overlay).contains("Nebelhorn"));

        // At 253° the Gasthof (240°) is 13° off the heading, while the Nebelhorn (73°) is 180°
        // away, directly behind.
        turnTo(253);
        String shown = SensorToolsTest.drawnText(overlay);
        assertTrue(shown, shown.contains("Gasthof an der Breitachklamm") && !shown.contains("Nebelhorn"));
    }

    private void turnTo(float heading) {
        // values[0] is the azimuth and pitch and roll are zero; the timestamp is fixed because
        // only the heading matters here.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { heading, 0f, 0f })
                .setTimestamp(1L).build());
    }
}
