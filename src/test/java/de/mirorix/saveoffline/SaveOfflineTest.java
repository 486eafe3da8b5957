/*
 * Drives the details screen and a list's edit mode under Robolectric against the test server that
 * TestApp provides, saves a tour or POI offline, and checks what ends up in the offline set,
 * internal storage, the image cache, the mounted card and the tile store. setUp gives each test a
 * new process, the server and a card, and resets the image loader. The helpers open the tour, tap
 * the save button and count saved tiles. Tests that point the server property at an unreachable
 * address restore it in a finally block so later tests still reach the server.
 */
package de.mirorix.saveoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.FromStart;
import de.mirorix.SdCard;
import de.mirorix.TestApp;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.maps.MapLayerType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tileproviders.MirorixTileProvider;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.views.MediaPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Saving tours and POIs offline, from a tour's details (the OFFLINE tab) or a list's edit mode:
 * details, linked POIs, images, the audio guide and the tiles around, so that they open without
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveOfflineTest {

    /**
     * Id under which the tour opened by tourDetails appears in the offline set.
     */
    private static final String TOUR = "10001";

    /**
     * Card mounted in setUp; the audio guide's path is checked relative to it.
     */
    private File card;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        // Mounted before the image loader is reset, so the loader finds the card when it sets
        // itself up again.
        card = SdCard.mount(100000);
        // as after a new start, the image loader sets itself up anew, its cache on the card
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // ImageLoaderManager keeps its own static flag; clearing it makes the manager run its
        // setup again instead of relying on the loader that was just destroyed.
        ReflectionHelpers.setStaticField(ImageLoaderManager.class, "inited", false);
    }

    /** the tour's details, from the main menu's recommendations, once loaded */
    private static DetailsTabActivity tourDetails() throws Exception {
        // Follows the same route a user takes: the main menu's "Empfehlungen" entry, then the row
        // titled "Nebelhorn-Gipfeltour".
        DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class,
                FromStart.listEntry(FromStart.mainMenu("Empfehlungen"), "Nebelhorn-Gipfeltour")).setup().get();
        // The object data loads asynchronously, and callers read getCurrentObjectData right away,
        // so this waits until it is there.
        FromStart.waitUntil(() -> details.getCurrentObjectData() != null);
        return details;
    }

    /** taps the OFFLINE tab's button and waits for the message at the end */
    private static void saveOnTheOfflineTab(DetailsTabActivity details, int message) throws Exception {
        ActionBar bar = details.getSupportActionBar();
        // Tabs are matched by tag, not by position.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if ("OFFLINE".equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        // Idling runs the tab's fragment transaction, so the fragment and its view exist before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> button = new ArrayList<View>();
        // The button is found by its label; if no view has that text, get(0) throws.
        details.getSupportFragmentManager().findFragmentByTag("OFFLINE").getView().findViewsWithText(button,
                details.getString(R.string.Offline_speichern), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        String text = details.getString(message);
        // Success and each failure end in a toast, so waiting for the expected text serves every
        // outcome.
        FromStart.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** how many of the maps hold the tile saved at this position and zoom */
    private static int mapsWithTile(double latitude, double longitude, int zoom) {
        // savedTiles returns a space-separated list, so the split gives the count. An empty result
        // still splits into one element and counts as 1.
        return SdCard.savedTiles(SdCard.tile(latitude, longitude, zoom), zoom).split(" ").length;
    }

    @Test
    public void offlineTabSavesTheTourWithWhatItShowsAndItOpensWithoutTheServer() throws Exception {
        DetailsTabActivity details = tourDetails();
        DetailedTourOrPoi tour = details.getCurrentObjectData();
        saveOnTheOfflineTab(details, R.string.Download_erfolgreich_);

        OAApiV1 api = OAApiV1.instance(details);
        assertTrue(api.getSaveOfflineSet().contains(TOUR));
        // the linked POI suggested with it (the Nebelhorn)
        assertEquals("Nebelhorn", api.receiveDetailedGsonFromInternalStorage("20005").getTitle());
        // the images as the details show them (the image loader drops a load when the GC takes the
        // view it made for it, so not each one is sure to be there)
        int thumbnail = details.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        int stored = 0;
        for (Images.Image image : tour.getImages().getImage()) {
            // The file name is built from the image id and the same thumbnail size the details
            // use, so it matches the name the loader cached under.
            String file = new ImageLoaderManager.ImageToLoad(image.getId(), thumbnail).getFilename();
            stored += new File(ImageLoaderManager.getImageLoaderCacheDir(), file).exists() ? 1 : 0;
        }
        assertTrue(stored > 0);
        // the audio guide
        File audio = new File(card, "AlpRegio/" + URLEncoder.encode(tour.getAudio(), "utf-8").replace("+", "%20"));
        assertTrue(audio.exists());
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; the 60000
        // ms duration is what the seek bar's maximum is checked against later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new MediaInfo(60000, 0));
        // the tiles of each map that can be saved (eleven kinds), at the start and at the top
        assertEquals(11, mapsWithTile(47.4097, 10.2794, 10));
        assertEquals(11, mapsWithTile(47.4217, 10.3386, 16));

        // Nothing listens on port 1 of the local host, so every server request fails from here on.
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
        try {
            // A new process drops the singletons that hold on to the reachable server, so the
            // details must come from what was saved.
            TestApp.newProcess();
            DetailsTabActivity offline = tourDetails();
            assertEquals(tour.getTitle(), offline.getCurrentObjectData().getTitle());
            // the saved audio guide is ready to play
            assertEquals(60000, ((MediaPlayerView) offline.findViewById(R.id.details_mediaplayer)).getSeekBar().getMax());
            int[] top = SdCard.tile(47.4217, 10.3386, 16);
            // The tile at the top, at zoom 16, must come from the store.
            assertNotNull(new MirorixTileProvider(MapLayerType.OUTDOORACTIVE_SUMMER).getTile(top[0], top[1], 16).data);
        } finally {
            TestApp.server();
        }
    }

    @Test
    public void withoutTheServerNothingIsSaved() throws Exception {
        DetailsTabActivity details = tourDetails();
        // The server is cut off only after the details have loaded, so loading works and only the
        // save fails.
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
        try {
            saveOnTheOfflineTab(details, R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
        } finally {
            TestApp.server();
        }
        // Checked after the server is restored, on the same set the save would have written to.
        assertFalse(OAApiV1.instance(details).getSaveOfflineSet().contains(TOUR));
    }

    @Test
    public void withoutACardNothingIsSavedAndTheUserIsTold() throws Exception {
        DetailsTabActivity details = tourDetails();
        // The card was mounted in setUp; changing the state after the details load affects only
        // the save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        saveOnTheOfflineTab(details, R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
        assertFalse(OAApiV1.instance(details).getSaveOfflineSet().contains(TOUR));
    }

    @Test
    public void listEditModeSavesTheCheckedEntries() throws Exception {
        DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, FromStart.listEntry(
                FromStart.mainMenu("menu://toptips"), "Sommer-Highlights")).setup().get();
        // The list loads asynchronously; five entries means it is complete before edit mode
        // starts.
        FromStart.waitUntil(() -> list.getCurrentListElements().size() == 5);
        shadowOf(list).clickMenuItem(R.id.detaillistfragment_menu_edit);
        // Idling lets the action mode start, so its save action exists.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Feldsee".equals(((TourOrPoi) rows.getAdapter().getItem(i)).getTitle())) {
                // getView builds a fresh row for this index, and the click goes to the first child
                // of its checkbox container.
                View row = rows.getAdapter().getView(i, null, rows);
                ((ViewGroup) row.findViewById(R.id.checkBox01)).getChildAt(0).performClick();
            }
        }
        // The save action belongs to the action mode, so it is searched in the whole decor view
        // rather than the content view.
        list.getWindow().getDecorView().findViewById(R.id.detaillisttabactivity_actionmode_save).performClick();
        // Saving asks for confirmation first; the positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = list.getString(R.string.Download_erfolgreich_);
        FromStart.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        OAApiV1 api = OAApiV1.instance(list);
        // Only the checked entry is in the set; the four unchecked ones were not saved.
        assertEquals("[20007]", api.getSaveOfflineSet().toString());
        assertEquals("Feldsee", api.receiveDetailedGsonFromInternalStorage("20007").getTitle());
        // Tiles around the saved POI are stored for every map, as for a tour.
        assertEquals(11, mapsWithTile(47.8686, 8.0330, 16));
    }
}
