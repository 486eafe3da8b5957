/*
 * Drives the offline settings screen under Robolectric: fixture files of known sizes are written
 * onto a mounted card and into the app's files and cache folders, then the screen is opened from
 * the main menu. The test polls the screen's four size labels until they match the app's own
 * format strings. It then confirms the warning dialog of the delete button, polls again until the
 * labels read zero, and checks which files are still on disk. setUp calls TestApp.newProcess and
 * TestApp.server before each test, so every screen is built after both.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import de.mirorix.FromStart;
import de.mirorix.SdCard;
import de.mirorix.TestApp;
import de.mirorix.alpregio.Deuter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The offline settings from the main menu: the space the saved contents take, and deleting them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSettingsActivityTest {

    /**
     * Set by open; text and waitForSizes read it, so open must run before either.
     */
    private OfflineSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
    }

    /**
     * Creates the parent folders, then fills the file with the given number of zero bytes, so its
     * length is exactly that count. It returns the same file so a caller can keep it for later
     * existence checks.
     */
    private static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private void open() throws Exception {
        // setup() runs the activity through its creation and resume callbacks before get returns
        // it, so its views exist when text is called.
        settings = Robolectric.buildActivity(OfflineSettingsActivity.class, FromStart.mainMenu("menu://offlineSettings"))
                .setup().get();
    }

    private String text(int id) {
        // The view with that id must be a TextView; a view of any other type fails the cast.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** waits until the four sizes show: maps and images on the card, contents and images on the phone */
    private void waitForSizes(String mapsOnCard, String imagesOnCard, String contents, String images) throws Exception {
        // Each expected label is the app's own format string with the size filled in, so the
        // comparison holds whatever the wording.
        String maps = settings.getString(R.string.Offline_Karten_belegen__s_Speicherplatz_, mapsOnCard);
        String cardImages = settings.getString(R.string.Bilder_und_Medieninhalte_belegen__s_Speicherplatz_, imagesOnCard);
        String phoneContents = settings.getString(R.string.Inhalte_belegen__s_Speicherplatz_, contents);
        String phoneImages = settings.getString(R.string.Bilder_belegen__s_Speicherplatz_, images);
        // The labels are polled rather than read once. A null contents skips the phone-contents
        // label, whose value the first test only checks as non-zero.
        FromStart.waitUntil(() -> maps.equals(text(R.id.offlineSettingsSDMaps))
                && cardImages.equals(text(R.id.offlineSettingsSDImages))
                && (contents == null || phoneContents.equals(text(R.id.offlineSettingsPhoneContent)))
                && phoneImages.equals(text(R.id.offlineSettingsPhoneImages)));
    }

    @Test
    public void showsTheSpaceOfEachAreaAndDeletingEmptiesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The card fixtures lie in its AlpRegio folder: a 1000-byte tiles database and a 24-byte
        // file beside it.
        File card = new File(SdCard.mount(100000), "AlpRegio");
        File tiles = write(new File(card, "offline_tiles.sqlite"), 1000);
        write(new File(card, "1234567"), 24);
        File saved = write(new File(context.getFilesDir(), "details-de-10001"), 200);
        // the lists' object ids stay
        File objectIds = write(new File(context.getFilesDir(), "oids-1001"), 50);
        write(new File(context.getCacheDir(), "7654321"), 100);
        // Expected sizes: the maps label shows the 1000-byte tiles file alone, the card images
        // label shows the whole AlpRegio folder, 1000 + 24 = 1024 bytes, and the phone images
        // label shows the 100-byte cache file.
        open();
        // the card's images and media: its whole folder, the maps too
        waitForSizes("1000 Byte", "1024 Byte", null, "100 Byte");
        // The saved details file and the oids file make the phone contents non-zero, but their
        // exact total is not pinned down, so only " 0 Byte" is ruled out.
        assertFalse(text(R.id.offlineSettingsPhoneContent).contains(" 0 Byte"));

        // The delete button only opens a warning; deleting starts when its positive button is
        // pressed.
        settings.findViewById(R.id.offlineSettingsButton01).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deleting, every label, the phone contents included, must reach 0 Byte. The tiles
        // and saved details are then gone while the oids file remains.
        waitForSizes("0 Byte", "0 Byte", "0 Byte", "0 Byte");
        assertFalse(tiles.exists());
        assertFalse(saved.exists());
        assertTrue(objectIds.exists());
    }

    @Test
    public void withoutSdCardOnlyThePhoneIsShown() throws Exception {
        // No card is mounted in this test, so the maps label carries the no-card message and the
        // card images label is empty.
        open();
        assertEquals(settings.getString(R.string.Keine_SD_Karte_gefunden_), text(R.id.offlineSettingsSDMaps));
        assertEquals("", text(R.id.offlineSettingsSDImages));
    }
}
