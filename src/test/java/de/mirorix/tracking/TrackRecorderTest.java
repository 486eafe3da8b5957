/*
 * Feeds GPS fixes straight into TrackRecorder.onNewGPSLocation and checks the statistics it keeps.
 * fixAt moves Robolectric's system clock forward before each fix, so the recorder's clock and the
 * fix order match the seconds given. The recording is paused before the statistics are read.
 * Length, times, speed, heights and ascent are each checked against hand-computed values.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.mirorix.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The rules of the recorder's statistics: which fixes count, the time in movement, and heights
 * smoothed over 50 m. The recorder reads the device's clock, which the test advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "de.mirorix.tracking", "de.mirorix.location" })
public class TrackRecorderTest {

    private TrackRecorder recorder;
    // Seconds since the start that the clock already stands at; fixAt advances the clock by the
    // difference, so calls must use increasing seconds.
    private int seconds;

    /** a fix at this many seconds after the start */
    private void fixAt(int seconds, double latitude, double altitude, float accuracy, float speed) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds - this.seconds));
        this.seconds = seconds;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(10.3);
        // NaN means the fix carries no height: setAltitude is skipped, so Location.hasAltitude()
        // stays false.
        if (!Double.isNaN(altitude)) {
            fix.setAltitude(altitude);
        }
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        recorder.onNewGPSLocation(fix);
    }

    @Before
    public void startRecording() {
        TestApp.newProcess();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        recorder = new TrackRecorder();
        // Every fix below goes to a recorder that reported it started tracking.
        assertTrue(recorder.startOrResumeTracking());
    }

    @Test
    public void inaccurateAndStandingFixesAreLeftOutAndHeightsAreSmoothedOver50Metres() {
        // Each 0.0001° of latitude is about 11.1 m.
        fixAt(10, 47.4000, 1000, 5, 1);
        fixAt(20, 47.4001, 1012, 5, 1); // 11 m on: GPS noise in height
        fixAt(30, 47.4410, 1500, 50, 30); // too inaccurate
        fixAt(40, 47.4002, 994, 5, 2);
        fixAt(50, 47.400203, 990, 5, 20); // 0.3 m on: standing
        fixAt(100, 47.4012, 1040, 5, 1); // moving again
        fixAt(110, 47.4022, 1030, 5, 1);
        recorder.pauseTracking();

        // Only the fixes at 10, 20, 40, 100 and 110 s count: 11.1 + 11.1 + 111.2 + 111.2 = 244.6
        // m. The fix at 30 s is too inaccurate, and the one at 50 s moved only 0.3 m.
        assertEquals(244.6, recorder.getLengthInMeters(), 0.1);
        assertEquals(110, recorder.getCurrentRecordingTimeInSeconds());
        assertEquals(50, recorder.getCurrentMovementTimeInSeconds());
        // 2 m/s * 3.6 = 7.2 km/h from the fix at 40 s; the 30 m/s and 20 m/s fixes were left out,
        // so they do not raise the maximum.
        assertEquals(7.2, recorder.getMaxSpeedInKmh(), 0.01);
        // The counted heights are 1000, 1012, 994, 1040 and 1030; the 1500 m and 990 m fixes were
        // left out.
        assertEquals(994, recorder.getMinAltitude(), 0);
        assertEquals(1040, recorder.getMaxAltitude(), 0);
        // the first three points average 1002 m, then 1040 m and 1030 m
        assertArrayEquals(new double[] { 40, 10 }, recorder.getAscentAndDescent(), 1e-9);
    }

    @Test
    public void theAscentStartsAtTheFirstFixWithAHeight() {
        fixAt(10, 47.4000, Double.NaN, 5, 1);
        fixAt(20, 47.4010, 1000, 5, 1);
        fixAt(30, 47.4020, 1010, 5, 1);
        recorder.pauseTracking();
        // The first fix has no height and does not start the ascent; 1000 m to 1010 m gives 10 m
        // up and nothing down.
        assertArrayEquals(new double[] { 10, 0 }, recorder.getAscentAndDescent(), 1e-9);
    }
}
