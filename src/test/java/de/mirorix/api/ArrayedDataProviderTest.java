/*
 * Tests ArrayedDataProvider on the device alone: one InternalFSJsonProvider instance registered
 * for both reading and writing, plus an AssetsJsonProvider rooted at ApiCache for reading. The
 * tests show that a read falls through to the asset while nothing is stored, and that stored data
 * wins over the asset. They also show that blocking a provider by its PROVIDER_TAG skips it, and
 * that a missing or fully blocked key throws IOException. Which provider answered is told apart by
 * the first category name, which the tests change before storing.
 */
package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import de.mirorix.objects.CatTree;
import de.mirorix.objects.Region;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The provider chain as OAApiV2 builds it without the web: internal storage, then the shipped
 * assets (ApiCache/<id>.gz.ogg) for reading, internal storage alone for writing.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrayedDataProviderTest {

    /**
     * Application context; internal storage resolves to its getFilesDir().
     */
    private Context context;
    /**
     * Chain built fresh for each test in setUp.
     */
    private ArrayedDataProvider provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same instance serves as reader and writer, so whatever is stored is read back by the
        // first read provider.
        AbstractDataProvider ifsProvider = new InternalFSJsonProvider(context);
        AbstractDataProvider assetProvider = new AssetsJsonProvider(context, "ApiCache");
        provider = new ArrayedDataProvider(context)
                .addReadProviders(ifsProvider, assetProvider)
                .addWriteProviders(ifsProvider);
    }

    @Test
    public void readsTheShippedAssetWhileNothingIsStored() throws IOException {
        // Nothing is stored yet, so the tree comes from the shipped asset.
        CatTree tree = provider.loadObject("tourtree-full-de", CatTree.class);
        assertEquals("Wandern", tree.getCategory().get(0).getName());

        List<Region> regions = new ArrayList<Region>();
        provider.loadCollection("regiontree-de-1", Region.class, regions);
        assertEquals("Deutschland", regions.get(0).getName());
        // Path into the region tree: first top-level region, its first child, then that child's
        // first child.
        assertEquals("Allgäu", regions.get(0).getRegion().get(0).getRegion().get(0).getName());
    }

    @Test
    public void storesToInternalStorageOnlyAndReadsThatFirst() throws IOException {
        CatTree tree = provider.loadObject("tourtree-full-de", CatTree.class);
        // Removing the first category ("Wandern") makes "Radfahren" first. The name read back then
        // shows whether storage or the asset answered.
        tree.getCategory().remove(0);
        provider.storeObject("tourtree-full-de", tree);

        // The stored file is named by the key itself, directly in the files directory.
        assertTrue(new File(context.getFilesDir(), "tourtree-full-de").exists());
        assertEquals("Radfahren", provider.loadObject("tourtree-full-de", CatTree.class)
                .getCategory().get(0).getName());

        // with internal storage blocked the shipped asset is read again
        CatTree shipped = provider.loadObject("tourtree-full-de", CatTree.class,
                ArrayedDataProviderOptions.builder()
                        .blockedReadProviders(InternalFSJsonProvider.PROVIDER_TAG).build());
        assertEquals("Wandern", shipped.getCategory().get(0).getName());
    }

    @Test
    public void indexedCollectionLoadsOnlyTheChosenElements() throws IOException {
        List<Region> regions = new ArrayList<Region>();
        provider.loadCollection("regiontree-de-1", Region.class, regions);
        // Element at index 1 of the first region's children. The same index is requested below.
        Region province = regions.get(0).getRegion().get(1);
        // The child list is stored under a new key, so only internal storage holds "provinces".
        provider.storeCollection("provinces", regions.get(0).getRegion());

        List<Region> chosen = new ArrayList<Region>();
        // The index set {1} loads just the element at that position into chosen. The equality
        // check below relies on Region's equals.
        provider.loadCollectionIndexed("provinces", Region.class, Collections.singleton(1), chosen);
        assertEquals(1, chosen.size());
        assertEquals(province, chosen.get(0));
    }

    @Test
    public void missingEverywhereOrBlockedEverywhereFails() {
        // objectExists reports false for a key no provider holds, and loadObject throws instead of
        // returning null.
        assertFalse(provider.objectExists("poitree-full-xx"));
        try {
            provider.loadObject("poitree-full-xx", CatTree.class);
            fail("nothing holds poitree-full-xx");
        } catch (IOException expected) {
        }
        try {
            // The asset for this key exists, but with both tags blocked no provider is left to
            // read it.
            provider.loadObject("tourtree-full-de", CatTree.class, ArrayedDataProviderOptions.builder()
                    .blockedReadProviders(InternalFSJsonProvider.PROVIDER_TAG, AssetsJsonProvider.PROVIDER_TAG)
                    .build());
            fail("every provider is blocked");
        } catch (IOException expected) {
        }
    }
}
