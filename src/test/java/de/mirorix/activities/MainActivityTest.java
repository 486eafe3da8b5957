/*
 * Tests of the app start and its main menu. Public static helpers launch the app, wait for its
 * menu, click an entry by title, pump the main looper in real time until a condition holds, wait
 * for the AsyncTask pool to go idle, and find a showing dialog by its message. Each test starts
 * with fresh singletons against the replacement server. tearDown restores that server setting
 * because some tests point it at an unreachable address. The update test chains three starts,
 * sharing the files dir and preferences, to check what a start stores, what an offline start
 * keeps, and what a recent update fetches again.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import de.mirorix.Start;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.iconnav.NavigationGridFragment;
import de.mirorix.utils.NavigationItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The start: the launcher's intent brings up the main menu, and an entry opens its screen; the
 * splash, the intro, the "More" menu, feedback and the background update.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context, whose strings, preferences and files dir the tests read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /** the server setting points at the replacement server again */
    @After
    public void tearDown() throws Exception {
        TestApp.server();
    }

    /** launches the app as the launcher does, with window focus, without waiting */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Window focus is given because the splash gives way only with focus, as the splash test
        // further down shows.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
    }

    /** launches the app and waits for the main menu */
    public static MainActivity start() {
        MainActivity activity = launch().get();
        Start.waitForMainMenu(activity);
        return activity;
    }

    /** clicks the main menu entry of that title and returns the intent it starts */
    public static Intent open(MainActivity activity, String title) {
        AbsListView menu = Start.waitForMainMenu(activity);
        // The first entry whose title matches is clicked; the returned intent is null if the click
        // started nothing.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((NavigationItem) menu.getAdapter().getItem(i)).getTitle().equals(title)) {
                menu.performItemClick(null, i, i);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** runs the main looper until done holds (10 s at most, real time: background threads run) */
    public static void until(String what, BooleanSupplier done) {
        // 200 looks, 50 ms apart, give at most 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the waiting early and also fails with the AssertionError
                // below.
                break;
            }
        }
        throw new AssertionError(what);
    }

    /** runs the main looper until no AsyncTask has been running for two looks in a row */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] idleLooks = { 0 };
        // Each look with no active task adds one to the count, and a busy look resets it to 0. The
        // count must exceed 2, so this returns at the third idle look in a row; for example, the
        // looks busy, idle, idle, idle return on the last one.
        until("the background tasks end", () -> (idleLooks[0] = pool.getActiveCount() == 0 ? idleLooks[0] + 1 : 0) > 2);
    }

    /** the showing dialog with that message, or null */
    public static AlertDialog showing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void launcherStartShowsTheMainMenuAndAnEntryOpensItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup()
                .windowFocusChanged(true).get();

        AbsListView menu = Start.waitForMainMenu(activity);
        List<String> titles = new ArrayList<String>();
        int map = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            NavigationItem item = (NavigationItem) menu.getAdapter().getItem(i);
            titles.add(item.getTitle());
            // The map entry is found by its URI, not by its title.
            if ("menu://map".equals(item.getUri())) {
                map = i;
            }
        }
        assertTrue(titles.toString(), titles.contains("Touren") && titles.contains("Karte"));

        menu.performItemClick(null, map, map);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GMapActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void splashGivesWayToTheIconGridWhichARotationRebuilds() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // a RandomSplash asset, the next one on the next start
        assertNotNull(activity.findViewById(R.id.mainActivitySplashLayout).getBackground());
        // The first start shows splash 0 and stores 1 as the next index.
        assertEquals(1, context.getSharedPreferences("ApplicationPreferences", 0).getInt("NextSplashIndex", 0));

        AbsListView menu = Start.waitForMainMenu(activity);
        // The splash layout is gone from the hierarchy once the menu shows.
        assertNull(activity.findViewById(R.id.mainActivitySplashLayout));
        assertTrue(menu instanceof GridView);
        // the snow report entry stays in the menu and opens the ski resorts as snow report
        Intent snowReport = open(activity, context.getString(R.string.Schneebericht));
        assertEquals(SkiresortActivity.class.getName(), snowReport.getComponent().getClassName());
        assertTrue(snowReport.getBooleanExtra("snowreport", false));

        Fragment portrait = activity.getSupportFragmentManager().findFragmentById(R.id.mainactivity_navigation_fragment_container);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment rebuilt = activity.getSupportFragmentManager().findFragmentById(R.id.mainactivity_navigation_fragment_container);
        assertTrue(rebuilt instanceof NavigationGridFragment);
        // The rotation builds a new grid fragment, which takes the landscape column count.
        assertNotSame(portrait, rebuilt);
        assertEquals(context.getResources().getInteger(R.integer.navigation_grid_columns_landscape),
                ((GridView) Start.waitForMainMenu(activity)).getNumColumns());
    }

    @Test
    public void splashLeftBeforeItsTimeGivesWayWhenTheAppHasTheFocusAgain() throws Exception {
        ActivityController<MainActivity> controller = launch();
        controller.windowFocusChanged(false).pause();
        // Waits past the splash time while the app is paused without focus; the splash must stay.
        Thread.sleep(context.getResources().getInteger(R.integer.splash_time) + 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.mainActivitySplashLayout));

        controller.resume().windowFocusChanged(true);
        Start.waitForMainMenu(controller.get());
    }

    @Test
    public void introShowsOnEachStartUntilNeverAgain() {
        String intro = context.getString(R.string.app_start_message);
        // The positive button closes the intro, which then shows again on the next start; the
        // neutral button ends it for good, so the last start shows none.
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL }) {
            start();
            showing(intro).getButton(button).performClick();
            TestApp.newProcess();
        }
        start();
        assertNull(showing(intro));
    }

    @Test
    public void moreMenuOpensItsPagesAndOffersTheMediaDownload() {
        MainActivity activity = start();
        View info = activity.findViewById(R.id.mainactivity_btn_info);
        info.performClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        Map<String, String> opened = new HashMap<String, String>();
        // The last item is left out here because it opens a dialog rather than a page.
        for (int i = 0; i < items.length - 1; i++) {
            info.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each item is recorded by its url extra, else its data, else its action.
            opened.put(items[i].toString(), started.hasExtra("url") ? started.getStringExtra("url")
                    : started.getDataString() != null ? started.getDataString() : started.getAction());
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(context.getString(R.string.legal_notice), "file://impressum.html");
        expected.put(context.getString(R.string.data_privacy_statement), "file://Privacy.html");
        expected.put(context.getString(R.string.acknowledgements), "file://Acknowledgements.html");
        expected.put("Nutzungsbedingungen", "file://oa_agb.html");
        expected.put("App bewerten", "http://play.google.com/store/apps/details?id=de.mirorix.alpregio.Deuter");
        expected.put("Feedback", Intent.ACTION_SEND);
        assertEquals(expected, opened);

        // the last entry offers the additional media
        assertEquals(context.getString(R.string.download_audio_title), items[items.length - 1]);
        info.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.length - 1);
        assertNotNull(showing(context.getString(R.string.download_audio_start_msg)));
    }

    @Test
    public void feedbackIsAMailToTheRecipientWithTheDeviceInformation() {
        MainActivity activity = start();
        Intent mail = open(activity, "Feedback");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { context.getString(R.string.feedback_recipient) },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(context.getString(R.string.app_name)));
        // The mail body carries the same user agent value that the API sends.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(OAApiV1.instance(activity).getUserAgentHeaderValue()));
    }

    @Test
    public void backgroundUpdateStoresTreesMenusAndRegionTreeForTheNextStart() throws Exception {
        String[] stored = { "tourtree-full-de", "poitree-full-de", "toptiptree-full-de", "skiresorttree-full-de",
                "dynamicmenus-topcontent-de", "regiontree-de-1" };
        start();
        until("the update stores its files", () -> {
            for (String name : stored) {
                if (!new File(context.getFilesDir(), name).exists()) {
                    return false;
                }
            }
            return true;
        });
        // Lets the rest of the update end before the next process starts.
        settle();

        // the next start, due for an update, finds no server: the stored dynamic menu stays
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
        // A last update time of 0 makes the next start due for an update.
        context.getSharedPreferences("ApplicationPreferences", 0).edit().putLong("lastUpdateTime", 0).commit();
        TestApp.newProcess();
        MainActivity offline = start();
        settle();
        SubMenuListActivity dynamicMenu = Robolectric.buildActivity(SubMenuListActivity.class,
                open(offline, "Aktuelles")).setup().get();
        // The dynamic menu shows its 7 stored entries although the server cannot be reached.
        until("the stored dynamic menu shows", () -> dynamicMenu.getListAdapter().getCount() == 7);

        // within 12 hours of the last update only the top tips are fetched again
        TestApp.server();
        new File(context.getFilesDir(), "toptiptree-full-de").delete();
        // Both files are deleted so the next start shows which of them it fetches again.
        new File(context.getFilesDir(), "dynamicmenus-topcontent-de").delete();
        TestApp.newProcess();
        start();
        until("the top tips are stored", () -> new File(context.getFilesDir(), "toptiptree-full-de").exists());
        settle();
        assertFalse(new File(context.getFilesDir(), "dynamicmenus-topcontent-de").exists());
    }
}
