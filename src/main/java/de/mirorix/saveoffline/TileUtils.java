/*
 * Static helpers for the offline download: converting a latitude and longitude into Web Mercator
 * tile numbers at a zoom level, and measuring free space on external storage.
 */
package de.mirorix.saveoffline;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class TileUtils {

    /**
     * Get tile coordinates from GPS coordinates
     * @param lat latitude
     * @param lng longitude
     * @param zoom zoom level
     * @return tile coordinates
     */
    public static TileInfo getMapTileFromCoordinates(final double lat, final double lng, final int zoom) {
        // Standard slippy-map tile formula: longitude maps linearly to x, latitude through the
        // Mercator projection to y; at zoom 1, latitude 0 and longitude 0 give tile x 1, y 1.
        int xtile = (int) Math.floor((lng + 180) / 360 * (1 << zoom));
        int ytile = (int) Math.floor(
                (1 - Math.log(Math.tan(Math.PI * lat  / 180) + 1 / Math.cos(Math.PI * lat / 180)) / Math.PI) /2 * (1 << zoom));
        // The returned tile has no map layer; callers use only its x and y.
        return new TileInfo(xtile, ytile, zoom, null);
    }

    public static float bytesAvailableOnSdCard() {
        float bytesAvailable = 0;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free bytes are available blocks times block size; the result is 0 when storage is
            // not mounted.
            bytesAvailable = blockSize * availableBlocks;
        }
        return bytesAvailable;
    }

}
