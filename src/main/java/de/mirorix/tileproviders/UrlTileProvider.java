package de.mirorix.tileproviders;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.api.ServerSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads each tile from the URL the subclass names for it. A null URL or a failed download
 * gives {@link TileProvider#NO_TILE}.
 */
public abstract class UrlTileProvider implements TileProvider {

  private final int mWidth;
  private final int mHeight;

  public UrlTileProvider(int width, int height) {
    mWidth = width;
    mHeight = height;
  }

  /**
   * Returns the tile's URL, or null if there is no such tile.
   */
  public abstract URL getTileUrl(int x, int y, int zoom);

  @Override
  public Tile getTile(int x, int y, int zoom) {
    URL url = getTileUrl(x, y, zoom);
    if (url == null) {
      return NO_TILE;
    }

    URLConnection connection = null;
    InputStream in = null;
    try {
      connection = ServerSetting.apply(url).openConnection();
      in = connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
      return new Tile(mWidth, mHeight, bytes.toByteArray());
    } catch (IOException e) {
      return NO_TILE;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }
}
