/*
 * Checks that GPXUtils.getGPXTracks lists the tracks saved in the tracks directory. Two tracks are
 * written, plus one truncated GPX file. One track is marked as saved offline. The card's folder is
 * then moved and external storage is pointed at the new path. The listing must skip the broken
 * file and resolve photo paths under the new location.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.mirorix.SdCard;
import de.mirorix.TestApp;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The saved tracks as my tracks lists them (GPXUtils.getGPXTracks).
 */
@RunWith(RobolectricTestRunner.class)
public class GPXUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedTracksAreListedMarkedSavedOfflineWithTheirPhotosOnAMovedCardAndBrokenFilesLeftOut()
            throws Exception {
        TestApp.newProcess();
        // The track files that follow are written onto this mounted card.
        File card = SdCard.mount(100000);
        TrackingTabActivityTest.savedTrack(app, "Hausberg", 0);
        TrackingTabActivityTest.savedTrack(app, "Talweg", 0);
        // The file stops inside an attribute value, so it is not well-formed XML, and the listing
        // is expected to leave it out.
        Files.write(new File(MyApplication.getTracksDirectory(), "Kaputt.gpx").toPath(),
                "<gpx><trk><trkseg><trkpt lat=\"47".getBytes(StandardCharsets.UTF_8));
        OAApiV1.instance(app).addToSaveOfflineSet("Hausberg");
        // the card's files now under another path
        File moved = new File(card.getParentFile(), "moved-card");
        moved.mkdirs();
        // The rename is asserted because, if it failed, the image path checked at the end would
        // not prove anything about the moved card.
        assertTrue(new File(card, "AlpRegio").renameTo(new File(moved, "AlpRegio")));
        // From here on, external storage points at the moved folder, so the listing must find the
        // tracks there.
        ShadowEnvironment.setExternalStorageDirectory(moved.toPath());

        Map<String, GPXTrack> listed = new HashMap<String, GPXTrack>();
        // The tracks are keyed by title; the two titles differ, so neither entry overwrites the
        // other.
        for (GPXTrack track : GPXUtils.getGPXTracks(app)) {
            listed.put(track.getTitle(), track);
        }
        // Two entries, not three: the truncated file is not listed.
        assertEquals(2, listed.size());
        assertTrue(listed.get("Hausberg").isSavedOffline());
        assertFalse(listed.get("Talweg").isSavedOffline());
        assertEquals("file://" + new File(moved, "AlpRegio/Tracks/Hausberg.tour/Aussicht.png").getAbsolutePath(),
                listed.get("Hausberg").getGpxImages().get(0).getId());
    }
}
