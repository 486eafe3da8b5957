package de.mirorix;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.tileproviders.MirorixTileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Test support: the device's SD card (external storage), and the map tiles saved on it.
 */
public final class SdCard {

    private SdCard() {
    }

    /**
     * Mounts the SD card with this many free blocks of 4 KB and no app folder on it yet. The card
     * is the directory that the tile provider took as the card's when its class was loaded: the
     * app's classes are loaded once for all tests and the provider keeps the path in a static
     * field, while Robolectric gives each test a new directory.
     */
    public static File mount(int freeBlocks) {
        String database = ReflectionHelpers.getStaticField(MirorixTileProvider.class, "DATABASE_PATH");
        File card = new File(database).getParentFile().getParentFile();
        card.mkdirs();
        FolderDeleter.deleteFolder(new File(card, "AlpRegio"));
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(card, freeBlocks, freeBlocks, freeBlocks);
        return card;
    }

    /** tile x and y of a position at a zoom (Web Mercator) */
    public static int[] tile(double latitude, double longitude, int zoom) {
        double n = 1 << zoom;
        double lat = Math.toRadians(latitude);
        return new int[] { (int) ((longitude + 180) / 360 * n),
                (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n) };
    }

    /** the saved tiles, counted per map ("MAP=count ..."); with a tile at a zoom, that tile's alone */
    public static String savedTiles(int[] tile, int zoom) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Environment.getExternalStorageDirectory(),
                "AlpRegio/offline_tiles.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String where = tile == null ? ""
                : " WHERE key = " + (((((long) zoom << zoom) + tile[0]) << zoom) + tile[1]);
        Cursor cursor = db.rawQuery("SELECT provider, count(*) FROM tiles" + where
                + " GROUP BY provider ORDER BY provider", null);
        StringBuilder saved = new StringBuilder();
        while (cursor.moveToNext()) {
            saved.append(cursor.getString(0)).append('=').append(cursor.getInt(1)).append(' ');
        }
        db.close();
        return saved.toString().trim();
    }
}
