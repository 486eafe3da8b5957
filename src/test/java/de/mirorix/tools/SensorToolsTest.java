/*
 * Drives CompassActivity and SlopeAngleActivity with sensor events built by the Robolectric sensor
 * shadow and checks the texts and views they update. Each sensor type is added to the manager
 * before its activity starts, and events go to every registered listener through send. drawnText
 * replays what a view draws onto a canvas that records text in LEGACY graphics mode;
 * AltimeterActivityTest in this package uses it too.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

/**
 * Compass and slope-angle meter, fed by the sensor shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SensorToolsTest {

    private SensorManager sensorManager;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    private void send(int type, float... values) {
        // getDefaultSensor finds only sensors added through the shadow first; the fixed timestamp
        // is enough for these readings.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(1L).build());
    }

    /** The texts a view draws, in drawing order. */
    static String drawnText(View view) {
        Canvas canvas = new Canvas();
        // The shadow canvas records every text the view draws; the pieces are joined without
        // separators.
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text);
        }
        return text.toString();
    }

    @Test
    public void compassShowsHeadingOfOrientationReading() {
        // Added before setup so the activity finds the sensor when it registers its listener.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        CompassActivity activity = Robolectric.setupActivity(CompassActivity.class);

        // An azimuth of 250 degrees shows as "250°" and the direction "W".
        send(Sensor.TYPE_ORIENTATION, 250f, 0f, 0f);

        assertEquals("250°", ((TextView) activity.findViewById(R.id.compassLayerDegrees)).getText().toString());
        assertEquals("W", ((TextView) activity.findViewById(R.id.compassLayerDirection)).getText().toString());
    }

    @Test
    public void slopeMeterShowsTiltAndWarnsWhenLyingFlat() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SlopeAngleActivity activity = Robolectric.setupActivity(SlopeAngleActivity.class);
        View hint = activity.findViewById(R.id.no_accurateness_text);

        // upright, tilted by 30 degrees in the screen plane
        send(Sensor.TYPE_ACCELEROMETER, 4.905f, 8.496f, 0f);
        assertEquals("30°", drawnText(activity.findViewById(R.id.slope_angle_view)));
        assertEquals(View.GONE, hint.getVisibility());

        // Gravity now points almost fully along z, so the device lies flat and the hint about
        // inaccurate readings appears.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 1f, 9.8f);
        assertEquals(View.VISIBLE, hint.getVisibility());
    }
}
