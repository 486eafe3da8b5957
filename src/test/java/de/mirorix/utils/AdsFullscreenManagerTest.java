/*
 * Constructs AdsFullscreenManager nine times and checks that no NO_FILL failure is logged, then a
 * tenth time and checks that exactly one is logged while the activity keeps running. The main
 * looper is idled after each batch, so any posted work has run before the log is counted.
 */
package de.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Every tenth start of an activity asks for a full-screen ad; none is served and the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsFullscreenManagerTest {

    @Test
    public void tenthStartAsksForAnAdAndGoesOnWithoutOne() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Log.init(activity);
        for (int i = 0; i < 9; i++) {
            new AdsFullscreenManager(activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adLogCount());

        new AdsFullscreenManager(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adLogCount());
        assertFalse(activity.isFinishing());
    }

    private static int adLogCount() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches the exact message text, so a change of wording would leave the first
            // assertion passing and only the second one failing.
            if (item.msg.equals("Failed to receive: NO_FILL")) {
                count++;
            }
        }
        return count;
    }
}
