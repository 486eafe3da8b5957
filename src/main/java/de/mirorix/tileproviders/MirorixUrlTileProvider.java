/*
 * Builds tile URLs by filling the base URL format with a server number, zoom, x and y.
 */
package de.mirorix.tileproviders;

import java.net.MalformedURLException;
import java.net.URL;

public class MirorixUrlTileProvider extends UrlTileProvider {
  public static final int MIRORIX_SERVER_COUNT = 4;
  private String mBaseUrl;

  public MirorixUrlTileProvider(String baseUrl) {
    super(256, 256);
    mBaseUrl = baseUrl;
  }

  @Override
  public URL getTileUrl(int x, int y, int zoom) {
    URL url = null;
    try {
      // Spreads tiles over four servers, e.g. x 5, y 6 gives 3; a malformed URL returns null.
      int serverNumber = (x + y) % MIRORIX_SERVER_COUNT;
      url = new URL(String.format(mBaseUrl, serverNumber, zoom, x, y));
    } catch (MalformedURLException e) {
    }

    return url;
  }
}
