/*
 * Supplies map tiles for one map layer, preferring tiles stored in a read-only SQLite database on
 * external storage and falling back to a URL-based provider when no usable stored tile exists.
 * Each request first passes canServeTile, which checks the layer's zoom range and optional
 * positive and negative polygon areas against the tile's center point. Stored tiles of encrypted
 * layers are decrypted before use, and after close() every served tile comes from the URL
 * provider.
 */
package de.mirorix.tileproviders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.Polygon;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class MirorixTileProvider implements TileProvider, Closeable {

  protected static final int TILE_SIZE = 256;

  private static final String DATABASE_PATH = Environment.getExternalStorageDirectory() + File.separator + "AlpRegio" + File.separator + "offline_tiles.sqlite";

  private final MapLayerType mLayerType;
  private TileProvider mUrlTileProvider;
  private CryptoUtils mCryptoUtils;
  private SQLiteDatabase mDatabase;

  private Polygon[] mNegativePolygons;
  private int mNegativePolygonsZoomLevelRange[];
  private Polygon[] mPositivePolygons;
  private int mPositivePolygonsZoomLevelRange[];

  /**
   * Failures setting up CryptoUtils or opening the database are only logged and leave the field
   * null; getTile then falls back to the URL provider for the affected tiles.
   */
  public MirorixTileProvider(MapLayerType layerType) {
    mLayerType = layerType;

    mUrlTileProvider = new MirorixUrlTileProvider(mLayerType.getBaseUrl());

    if (mLayerType.usesEncryptedTiles()) {
      try {
        mCryptoUtils = CryptoUtils.getInstance();
      } catch (Exception e) {
        Log.e(this.getClass(), "Provider uses encrypted tiles but there is a problem initializing the CryptoUtils.");
        e.printStackTrace();
      }
    }

    // open database in read-only
    try {
      mDatabase = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
    } catch (Exception e) {
      Log.e(this.getClass(), "Database doesnt exist or cant be opened");
      e.printStackTrace();
    }

  }

  /**
   * The zoom range is inclusive at both ends; outside it the polygons are ignored.
   */
  public void setNegativePolygons(Polygon[] polygons, int zoomLevelFrom, int zoomLevelTo) {
    mNegativePolygons = polygons;
    mNegativePolygonsZoomLevelRange = new int[2];
    mNegativePolygonsZoomLevelRange[0] = zoomLevelFrom;
    mNegativePolygonsZoomLevelRange[1] = zoomLevelTo;
  }

  public void setPositivePolygons(Polygon[] polygons, int zoomLevelFrom, int zoomLevelTo) {
    mPositivePolygons = polygons;
    mPositivePolygonsZoomLevelRange = new int[2];
    mPositivePolygonsZoomLevelRange[0] = zoomLevelFrom;
    mPositivePolygonsZoomLevelRange[1] = zoomLevelTo;
  }

  @Override
  public Tile getTile(int x, int y, int zoom) {
    if (canServeTile(x, y, zoom)) {
      if (mDatabase != null && mDatabase.isOpen()) {
        String[] columns = new String[] {
          "tile"
        };

        long z = zoom;
        // Packs zoom, x and y into one key by shifting by zoom bits twice, e.g. zoom 2, x 1, y 3
        // gives ((8 + 1) << 2) + 3 = 39.
        long key = (((((z << (int) z) + x) << (int) z) + y));

        // Rows are matched by key and by the layer type's enum name, so layers sharing the
        // database keep separate tiles.
        Cursor cursor = mDatabase.query(//
                "tiles", //
                columns, //
                "key = " + key + " and provider = '" + mLayerType.name() + "'", //
                null, null, null, null);

        if (cursor.getCount() != 0) {
          cursor.moveToFirst();
          byte[] data = cursor.getBlob(0);
          // A failed decryption or a missing CryptoUtils yields null data, which falls through to
          // the URL provider instead of returning a stored tile.
          if (mLayerType.usesEncryptedTiles())
            data = mCryptoUtils != null ? mCryptoUtils.decryptData(data) : null;

          if (data != null) {
            Tile toReturn = new Tile(TILE_SIZE, TILE_SIZE, data);
            cursor.close();
            return toReturn;
          }
        }

        cursor.close();
      }
      return mUrlTileProvider.getTile(x, y, zoom);
    }

    // Tiles outside the allowed zoom range or area get NO_TILE, so nothing is fetched for them.
    return TileProvider.NO_TILE;
  }

  private boolean canServeTile(int x, int y, int zoom) {
    boolean canServeTile = false;

    // Check if the requested tile's zoom level is in the range of a valid zoom level for this map layer.
    if (zoom >= mLayerType.getMinZoom() && zoom <= mLayerType.getMaxZoom()) {
      canServeTile = true;

      // if available, check if the tile location is within the list of positivePolygons.
      if (mPositivePolygons != null && mPositivePolygons.length > 0) {
        if (zoom >= mPositivePolygonsZoomLevelRange[0] && zoom <= mPositivePolygonsZoomLevelRange[1]) {
          canServeTile = false;
          for (int i = 0; i < mPositivePolygons.length; i++) {
            LatLng latLng = tileToLatLng(x, y, zoom);
            if (mPositivePolygons[i].contains(latLng))
              return true;
          }

          return canServeTile;
        }
      }
      // Otherwise a center inside any negative polygon excludes the tile.
      if (mNegativePolygons != null && mNegativePolygons.length > 0) {
        if (zoom >= mNegativePolygonsZoomLevelRange[0] && zoom <= mNegativePolygonsZoomLevelRange[1]) {
          for (int i = 0; i < mNegativePolygons.length; i++) {
            LatLng latLng = tileToLatLng(x, y, zoom);
            if (mNegativePolygons[i].contains(latLng))
              return false;
          }

          return canServeTile;
        }
      }
    }

    return canServeTile;
  }

  /**
   * Returns the center of tile x, y in the Web Mercator tile scheme, e.g. zoom 0, x 0, y 0 gives
   * latitude 0 and longitude 0.
   */
  private LatLng tileToLatLng(int x, int y, int zoom) {
    double zn = Math.pow(2.0d, zoom);
    double longitude = (x + 0.5D) / zn * 360.0D - 180.0D;
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0D * Math.PI * (y + 0.5D) / zn)));
    return new LatLng(latitude, longitude);

  }

  @Override
  public void close() throws IOException {
    if (mDatabase != null) {
      mDatabase.close();
      // Nulling the field makes later getTile calls skip the database entirely.
      mDatabase = null;
    }
  }

}
