/*
 * Starts AltimeterActivity with the shadow of the application's location manager, feeds it a GPS
 * fix or a disabled provider, and checks the altitude drawn on the scale or the GPS warning toast.
 * setUp gives each test a new process, so both the activity and the test use the same, fresh
 * location manager.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AltimeterActivityTest {

    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        // the singletons would keep the location manager of an earlier test
        TestApp.newProcess();
        // Taken after newProcess so that it shadows the manager the activity will use.
        locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    @Test
    public void gpsFixAltitudeShowsOnScale() {
        AltimeterActivity activity = Robolectric.setupActivity(AltimeterActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(11.25);
        // 1234.4 metres show as "1234 m"; the fraction is dropped.
        fix.setAltitude(1234.4);
        fix.setTime(System.currentTimeMillis());

        locationManager.simulateLocation(fix);
        // Idling delivers the simulated fix to the activity's listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1234 m", SensorToolsTest.drawnText(activity.findViewById(R.id.altitude_view)));
        // getLatestDialog must return a dialog, otherwise this throws; by now it is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gpsOffShowsNoSignal() {
        // Disabled before the activity starts, so it finds GPS off from the beginning.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AltimeterActivity activity = Robolectric.setupActivity(AltimeterActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_),
                ShadowToast.getTextOfLatestToast());
        // The warning is a toast, and the dialog is not left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
