/*
 * Tests of the emergency call screen. Each test resets the app's singletons, takes the shadow
 * location manager, and builds the activity. It then either feeds a GPS fix or turns GPS off. It
 * then reads the number text and the formatted position, clicks the call button, and checks the
 * dial intent it starts. With GPS off, the position reads the no-signal text, the click shows that
 * text as a toast, and the dial intent still goes out.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmergencyCallActivityTest {

    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        // the singletons would keep the location manager of an earlier test
        TestApp.newProcess();
        // The shadow of the application's location manager, through which the tests switch
        // providers and feed fixes.
        locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    @Test
    public void showsNumberAndPositionAndDials() {
        EmergencyCallActivity activity = Robolectric.setupActivity(EmergencyCallActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // seconds that round up carry into the minutes and the degrees
        fix.setLatitude(47.41665);
        // Worked rounding: 0.41665° is 24.999', and 0.999' is 59.94", which rounds to 60 and gives
        // 25' 0". 0.99999° is 59.9994', which gives 59' 59.964" and carries up to 11° 0' 0". The
        // altitude 1499.6 shows as 1500.
        fix.setLongitude(10.99999);
        fix.setAltitude(1499.6);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        // The simulated fix reaches the activity's listener only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((TextView) activity.findViewById(R.id.emergencyCallMessage01)).getText().toString().endsWith(" 112)."));
        assertEquals("47° 25' 0\" N, 11° 0' 0\" O (1500)",
                ((TextView) activity.findViewById(R.id.emergencyCallLocation)).getText().toString());

        activity.findViewById(R.id.emergencyCallButton01).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    @Test
    public void withGpsOffShowsNoSignalAndStillDials() {
        // GPS is switched off before the activity is built, so the activity finds no provider from
        // its first look.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        EmergencyCallActivity activity = Robolectric.setupActivity(EmergencyCallActivity.class);

        assertEquals(activity.getString(R.string.Kein_GPS_Signal),
                ((TextView) activity.findViewById(R.id.emergencyCallLocation)).getText().toString());
        activity.findViewById(R.id.emergencyCallButton01).performClick();
        assertEquals(activity.getString(R.string.Kein_GPS_Signal), ShadowToast.getTextOfLatestToast());
        assertEquals("tel:112", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
