/*
 * Tests UpdateChecker against TestApp's server, whose reported version code a test can raise. Each
 * test starts from a new TestApp process and server with WiFi connected. The helper check runs one
 * checker, settles, and then looks for a showing dialog titled with the update string. aDayLater
 * moves the stored check time back. Within one test, checks build on one another through the
 * shared preferences, so their order matters.
 */
package de.mirorix.utils;

import static de.mirorix.activities.MainActivityTest.settle;
import static de.mirorix.activities.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import de.mirorix.TestApp;
import de.mirorix.activities.MainActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The update check: a newer version on the server is offered with its change log and leads to
 * the store; checked once a day over WiFi until the user says never again.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        wifi(true);
    }

    private void wifi(boolean connected) {
        // The NetworkInfo's state and its connected flag both follow the argument, so code that
        // reads either one sees the same answer.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** the showing update dialog, or null */
    private AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Several dialogs may have been shown during a test. Only one that is still showing
            // and has the update title counts, so a dismissed update dialog gives null.
            if (dialog.isShowing() && context.getString(R.string.Update_verfügbar).equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** runs a check and returns the update dialog it shows, or null */
    private AlertDialog check(Activity activity) {
        new UpdateChecker(activity).execute();
        settle();
        return updateDialog();
    }

    /** as a day later: the last check moves back by 25 hours (the app reads the wall clock) */
    private void aDayLater() {
        SharedPreferences prefs = context.getSharedPreferences("ApplicationPreferences", 0);
        // Example: a check stored at time T becomes T minus 90,000,000 ms. The extra hour beyond a
        // day leaves a margin for time that passes between this write and the next check. A
        // missing value becomes minus 90,000,000.
        prefs.edit().putLong("lastUpdateCheckTime", prefs.getLong("lastUpdateCheckTime", 0) - 25 * 3600000L).commit();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posts before the caller asserts on started activities or
        // later checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionShowsItsChangeLogAndLeadsToTheStore() throws Exception {
        TestApp.server().setVersionCode(2);
        MainActivity activity = start();
        // Starting MainActivity triggers a check by itself, so settling is enough for its dialog
        // to appear.
        settle();
        AlertDialog update = updateDialog();
        assertTrue(((TextView) shadowOf(update).getView()).getText().toString().contains("Schneebericht für alle Skigebiete"));
        click(update, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        start();
        settle();
        assertNull(updateDialog());
    }

    @Test
    public void checkRunsOverWifiOnceADayUntilNeverAgainAndWithoutStoreOpensItsWebPage() throws Exception {
        TestApp.server().setVersionCode(2);
        // A plain Activity is used so that only the checks this test calls run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifi(false);
        assertNull(check(activity));
        wifi(true);
        click(check(activity), DialogInterface.BUTTON_NEUTRAL);
        // A second check on the same day after the neutral button shows nothing.
        assertNull(check(activity));

        aDayLater();
        // With activity checking on, the market intent has no handler here. The positive button
        // then starts WebViewActivity with the store's web address instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(check(activity), DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), page.getStringExtra("url"));

        aDayLater();
        AlertDialog update = check(activity);
        assertNotNull(update);
        click(update, DialogInterface.BUTTON_NEGATIVE);
        aDayLater();
        // After the negative button, even a check a day later shows nothing.
        assertNull(check(activity));
    }
}
