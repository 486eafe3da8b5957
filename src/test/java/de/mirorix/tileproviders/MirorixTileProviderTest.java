/*
 * Writes tiles into the database file whose path MirorixTileProvider reads, then asks providers
 * for them by x, y and zoom. One layer's tile is stored in plain form and the other's encrypted
 * with CryptoUtils; both must come back as the plain bytes. A request below the layer's zoom
 * levels must return TileProvider.NO_TILE.
 */
package de.mirorix.tileproviders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.maps.MapLayerType;
import de.mirorix.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Tiles saved offline are served from offline_tiles.sqlite, decrypted for the encrypted layer.
 */
@RunWith(RobolectricTestRunner.class)
public class MirorixTileProviderTest {

    private static final byte[] TILE = { 1, 2, 3, 4 };

    private static void saveTile(SQLiteDatabase db, MapLayerType layer, int x, int y, int z, byte[] tile) {
        ContentValues values = new ContentValues();
        // Key computed as ((z << z) + x) << z, plus y; for z=10, x=550, y=360 that is (10240 +
        // 550) · 1024 + 360 = 11049320. The lookups below succeed only if the provider uses this
        // same key.
        values.put("key", ((((long) z << z) + x) << z) + y);
        values.put("provider", layer.name());
        values.put("tile", tile);
        db.insert("tiles", null, values);
    }

    @Test
    public void savedTilesAreServedFromTheDatabase() throws Exception {
        // the provider fixed its path when its class was loaded, maybe in an earlier test
        File file = new File((String) ReflectionHelpers.getStaticField(MirorixTileProvider.class, "DATABASE_PATH"));
        file.getParentFile().mkdirs();
        // Deleting the file first drops rows left by an earlier run, and the table is created
        // fresh.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (id INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, provider TEXT, tile BLOB)");
        saveTile(db, MapLayerType.OUTDOORACTIVE_SUMMER, 550, 360, 10, TILE);
        // This layer is saved encrypted, so the matching lookup below checks decryption.
        saveTile(db, MapLayerType.SWISSTOPO, 533, 360, 10, CryptoUtils.getInstance().encryptData(TILE));
        db.close();

        assertArrayEquals(TILE, new MirorixTileProvider(MapLayerType.OUTDOORACTIVE_SUMMER).getTile(550, 360, 10).data);
        assertArrayEquals(TILE, new MirorixTileProvider(MapLayerType.SWISSTOPO).getTile(533, 360, 10).data);
        // outside the layer's zoom levels nothing is served, saved or not
        assertSame(TileProvider.NO_TILE, new MirorixTileProvider(MapLayerType.OUTDOORACTIVE_SUMMER).getTile(0, 0, 2));
    }
}
