/*
 * Tests the download of the additional media: the offer on start, storage file by file, pause and
 * resume through the notification, and the failure cases. Each test starts a new TestApp process
 * and server, and mounts external storage with 1000 free blocks registered for StatFs. Files are
 * stored in the AlpRegio directory under their URL-encoded address. Progress and results are
 * observed through dialogs, notifications, toasts and the ApplicationPreferences keys. The pause
 * test runs its own HttpServer to hold the second file back, and points the server setting at it.
 * tearDown points the setting back.
 */
package de.mirorix.saveoffline;

import static de.mirorix.activities.MainActivityTest.launch;
import static de.mirorix.activities.MainActivityTest.settle;
import static de.mirorix.activities.MainActivityTest.showing;
import static de.mirorix.activities.MainActivityTest.start;
import static de.mirorix.activities.MainActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.mirorix.Start;
import de.mirorix.TestApp;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.ServerSetting;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.views.MediaPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download of the additional media: offered on the first start, stored file by file, paused
 * and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences where the code under test keeps DontAskAgain, virgin and DownloadPaused.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("ApplicationPreferences", 0);

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count, free blocks and available blocks, all 1000 here;
        // withoutCardOrSpace lowers the last two to 1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    /** the server setting points at the replacement server again */
    @After
    public void tearDown() throws Exception {
        TestApp.server();
    }

    /** where a media file is stored */
    private static File media(String id) throws Exception {
        // For id 10001 the file name is "http%3A%2F%2Fwww.example.org%2Faudio%2F10001.wav", since
        // URLEncoder encodes ':' and '/'.
        return new File(new File(Environment.getExternalStorageDirectory(), "AlpRegio"),
                URLEncoder.encode("http://www.example.org/audio/" + id + ".wav", "utf-8"));
    }

    /** taps the notification of that id: MainActivity gets its intent */
    private void tap(ActivityController<MainActivity> main, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Hands the saved intent of the notification's content PendingIntent to MainActivity as a
        // new intent, as a tap on it would.
        main.newIntent(shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that work posted by the click handler runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void untilToast(int text) {
        // Polls until the latest toast shows the given string resource.
        until(context.getString(text), () -> context.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstStartOffersTheMediaWhichYesDownloadsFileByFile() throws Exception {
        ActivityController<MainActivity> main = launch();
        Start.waitForMainMenu(main.get());
        tap(main, 3); // one notification, its id the number of files
        click(showing(context.getString(R.string.download_audio_start_msg)), DialogInterface.BUTTON_POSITIVE);
        // After Yes the latest dialog is the progress dialog, read once the download has finished.
        DownloadProgressDialog progress = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
        untilToast(R.string.Download_erfolgreich_);

        // The message stays at the last file: file 3 of 3.
        assertEquals(context.getString(R.string.Datei_) + 3 + context.getString(R.string._von_) + 3
                + context.getString(R.string._wird_heruntergeladen___), progress.getDialogMessage().getText().toString());
        // Each file is 8044 bytes, and 8044 / 1024 ≈ 7.86 is shown rounded to one decimal as 7.9
        // KB for the last file.
        assertEquals("7.9 KB / 7.9 KB", progress.getBytesTextView().getText().toString());
        for (String id : new String[] { "10001", "10002", "20001" }) {
            assertEquals(id, 8044, media(id).length());
        }
        // not offered again
        assertTrue(prefs.getBoolean("DontAskAgain", false));
        TestApp.newProcess();
        start();
        // showing returns null when no dialog with that message is open.
        assertNull(showing(context.getString(R.string.download_audio_start_msg)));

        // the details of each object prepare its audio guide from the saved file
        String[][] objects = { { "10001", "tour" }, { "10002", "tour" }, { "20001", "poi" } };
        for (String[] object : objects) {
            // Registers a 1000 ms duration for the saved file's path, so a seek bar maximum of
            // 1000 shows the player was prepared from that file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(object[0]).getAbsolutePath()),
                    new MediaInfo(1000, 0));
            DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class, new Intent(context,
                    DetailsTabActivity.class).putExtra("objectId", object[0]).putExtra("objectType", object[1])).setup().get();
            until("the details load", () -> details.getCurrentObjectData() != null);
            assertEquals(object[0], 1000, ((MediaPlayerView) details.findViewById(R.id.details_mediaplayer)).getSeekBar().getMax());
        }
    }

    @Test
    public void pauseKeepsTheDoneFilesAndItsNotificationResumesWithTheUnfinishedOne() throws Exception {
        // a server that holds the second file back until the user has paused
        List<String> requested = Collections.synchronizedList(new ArrayList<String>());
        // Released only after Pause has been clicked; the handler for the second request waits on
        // it.
        CountDownLatch paused = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/audio/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // Announces 4096 bytes but sends and flushes only the first 2048, so the client is
            // mid-file when the handler waits.
            exchange.sendResponseHeaders(200, 4096);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[2048]);
            body.flush();
            try {
                // Only the second request waits, and for at most 10 seconds.
                if (requested.size() == 2) {
                    paused.await(10, TimeUnit.SECONDS);
                }
                body.write(new byte[2048]);
            } catch (InterruptedException e) {
                // ends the answer
            }
            exchange.close();
        });
        slow.start();
        try {
            // a later start asks at once
            prefs.edit().putBoolean("virgin", false).commit();
            ActivityController<MainActivity> main = launch();
            Start.waitForMainMenu(main.get());
            settle();
            // Set once the main menu has loaded, so the media requests that follow go to the slow
            // server.
            System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:" + slow.getAddress().getPort());
            click(showing(context.getString(R.string.download_audio_start_msg)), DialogInterface.BUTTON_POSITIVE);
            AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
            // The second request has arrived and its handler is blocked on the latch.
            until("the second file loads", () -> requested.size() == 2);
            click(progress, DialogInterface.BUTTON_POSITIVE); // Pause
            // Lets the held request finish only after Pause, so the client stops during the second
            // file.
            paused.countDown();
            untilToast(R.string.Download_pausiert_);
            // The first file is kept in full while the interrupted second is not kept at all.
            // DownloadPaused records position 2, the unfinished file.
            assertEquals(4096, media("10001").length());
            assertFalse(media("10002").exists());
            assertEquals(2, prefs.getInt("DownloadPaused", 0));

            tap(main, 2); // the paused download's notification, its id the file position
            untilToast(R.string.Download_erfolgreich_);
            // 10002 is requested twice: once cut off by the pause, then again from the start when
            // resumed.
            assertEquals(Arrays.asList("/audio/10001.wav", "/audio/10002.wav", "/audio/10002.wav", "/audio/20001.wav"),
                    requested);
            assertEquals(4096, media("10002").length());
            assertEquals(4096, media("20001").length());
            // The pause marker is removed once the download completes.
            assertFalse(prefs.contains("DownloadPaused"));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void laterAsksAgainOnTheNextStartNoNeverAgain() {
        prefs.edit().putBoolean("virgin", false).commit();
        String ask = context.getString(R.string.download_audio_start_msg);
        start();
        // Later: the question comes back after a restart.
        click(showing(ask), DialogInterface.BUTTON_NEGATIVE); // later
        TestApp.newProcess();
        start();
        click(showing(ask), DialogInterface.BUTTON_NEUTRAL); // no
        TestApp.newProcess();
        start();
        assertNull(showing(ask));
    }

    @Test
    public void withoutCardOrSpaceNothingIsStored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] links = { DownloadFileTask.TYPE_ADDITIONAL_MEDIA_DOWNLOAD, "http://www.example.org/audio/10001.wav" };
        // With only one free and available block the space check fails, and nothing is stored.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        new DownloadFileTask(activity, false).execute(links);
        untilToast(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
        assertFalse(media("10001").exists());

        // With no card mounted the download fails with the no-SD-card toast, and the AlpRegio
        // directory holds no files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        new DownloadFileTask(activity, false).execute(links);
        untilToast(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
        assertArrayEquals(new String[0], media("10001").getParentFile().list());
    }

    @Test
    public void aFileTheServerLacksIsCountedAndTheLastFileLoadedIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first argument is the download type, and each later one is a file URL; the server
        // has no missing.mp3.
        new DownloadFileTask(activity, false).execute(DownloadFileTask.TYPE_ADDITIONAL_MEDIA_DOWNLOAD,
                "http://www.example.org/audio/missing.mp3", "http://www.example.org/audio/10001.wav");
        // The toast counts one file of two loaded.
        String oneOfTwo = context.getString(R.string._d_von__d_Dateien_erfolgreich_heruntergeladen_, 1, 2);
        until(oneOfTwo, () -> oneOfTwo.equals(ShadowToast.getTextOfLatestToast()));
        // The file after the missing one is still stored in full.
        assertEquals(8044, media("10001").length());
    }
}
