/*
 * Tests the OAApiV1 and OAApiV2 data rules against the replacement server, after
 * TestApp.newProcess and TestApp.server for each test. The tour helper builds minimal TourOrPoi
 * objects carrying only an id, title and type. Favourites (Merkzettel) and the save-offline set
 * are exercised through add, list and remove calls. filterOids is checked to return positions
 * within an object list. Category trees are followed from the shipped asset, to a stored copy read
 * by a fresh instance, to a web update that also caches object lists.
 */
package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.mirorix.TestApp;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.TourOrPoi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The data layer's rules: favourites, the save-offline set, the list filters and the category
 * trees from internal storage, the shipped assets and the web.
 */
@RunWith(RobolectricTestRunner.class)
public class OAApiDataTest {

    private Context context;
    private OAApiV1 api;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        TestApp.server();
        context = RuntimeEnvironment.getApplication();
        api = OAApiV1.instance(context);
    }

    /**
     * Sets only id, title and type "tour". The tests show these are enough for the favourite and
     * save-offline checks.
     */
    private TourOrPoi tour(String id, String title) {
        TourOrPoi tour = new TourOrPoi();
        tour.setId(id);
        tour.setTitle(title);
        tour.setType("tour");
        return tour;
    }

    @Test
    public void favouritesAreAddedListedInOrderAndRemoved() {
        TourOrPoi nebelhorn = tour("10001", "Nebelhorn");
        TourOrPoi arber = tour("10005", "Arber");
        api.addToMerkzettel(nebelhorn);
        api.addToMerkzettel(arber);
        // Adding an object that is already listed does not duplicate it; it moves to the end.
        // Order after the three calls: Arber, then Nebelhorn.
        api.addToMerkzettel(nebelhorn);

        List<TourOrPoi> list = api.recieveMerkzettelListElements();
        assertEquals(Arrays.asList(arber, nebelhorn), list);
        // A new instance with the same id and title counts as present, so membership does not
        // depend on reference identity.
        assertTrue(api.isInMerkzettel(tour("10001", "Nebelhorn")));

        api.removeFromMerkzettel(nebelhorn);
        assertFalse(api.isInMerkzettel(nebelhorn));
        assertEquals(Collections.singletonList(arber), api.recieveMerkzettelListElements());
    }

    @Test
    public void saveOfflineSetKeepsIdsAndMarksListedObjects() throws Exception {
        // Both overloads are used, one with a bare id and one with a list of objects. Their ids
        // end up in one set.
        api.addToSaveOfflineSet("10004");
        api.addToSaveOfflineSet(new java.util.ArrayList<TourOrPoi>(Arrays.asList(tour("10005", "Arber"))));
        assertEquals(new HashSet<String>(Arrays.asList("10004", "10005")), api.getSaveOfflineSet());

        // Every listed object must report isSavedOffline true exactly when its id is one of the
        // two added above, so 10003 alone is false. The id serves as the assertion message.
        List<TourOrPoi> list = api.getOidsElements("oids-de-1002", null, null, null);
        for (TourOrPoi listed : list) {
            assertEquals(listed.getId(), !listed.getId().equals("10003"), listed.isSavedOffline());
        }
        // The object passed here has a different title than any added one but id 10004, and
        // removing it still drops 10004, so removal goes by id.
        api.removeFromSaveOfflineSet(tour("10004", "Feldberg"));
        assertEquals(Collections.singleton("10005"), api.getSaveOfflineSet());
    }

    @Test
    public void listFilterByRegionsAndBySources() throws Exception {
        // oids-de-1002 holds 10003 (Allgäu, source 5001), 10004 (Schwarzwald, 5002), 10005 (Bayerischer Wald, 5003)
        assertEquals(Collections.singleton(1), api.filterOids("oids-de-1002", new String[] { "1022204" }, null, null));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)),
                api.filterOids("oids-de-1002", new String[] { "1022101" }, null, null));
        // Source filter alone: only position 2 has source 5003.
        assertEquals(Collections.singleton(2), api.filterOids("oids-de-1002", null, new String[] { "5003" }, null));
        // Region and source filters combine as an intersection: region gives {0, 2}, source 5001
        // gives {0}, and the result is {0}.
        assertEquals(Collections.singleton(0),
                api.filterOids("oids-de-1002", new String[] { "1022101" }, new String[] { "5001" }, null));
        // With no filter at all the result is null, not a set of every position. This keeps "no
        // filter" apart from "no match".
        assertEquals(null, api.filterOids("oids-de-1002", null, null, null));
    }

    @Test
    public void categoryTreesComeFromInternalStorageElseAssetsAndAreUpdatedFromTheWeb() throws Exception {
        OAApiV2 apiV2 = OAApiV2.instance(context);
        // shipped asset
        CatTree shipped = apiV2.getCatTree(context, CatTree.TreeType.TOUR);
        assertEquals("Wandern", shipped.getCategory().get(0).getName());

        // internal storage before the asset
        shipped.getCategory().remove(0);
        // The trimmed tree is stored under the tour tree's key. TestApp.newProcess and a new
        // OAApiV2 instance follow, so the check sees what a freshly started app reads.
        apiV2.getDataProvider().storeObject("tourtree-full-de", shipped);
        TestApp.newProcess();
        apiV2 = OAApiV2.instance(context);
        assertEquals("Radfahren", apiV2.getCatTree(context, CatTree.TreeType.TOUR).getCategory().get(0).getName());

        // the web: the top tips are transformed into a tree, stored, and their object lists cached
        assertTrue(apiV2.updateCatTree(context, CatTree.TreeType.TOPTIP));
        apiV2.reloadTreeFromCache(context, CatTree.TreeType.TOPTIP);
        assertEquals("4001", apiV2.getCatTree(context, CatTree.TreeType.TOPTIP).getCategory().get(0).getId());
        // The object list of the first top-tip category is cached under "oids-de-" plus that
        // category's id.
        assertTrue(new File(context.getFilesDir(), "oids-de-4001").exists());
    }
}
