/*
 * Value object for one map tile, holding its x, y and zoom, the layer it belongs to, and a count
 * of failed downloads. Equality compares position, zoom and layer type but not the failure count,
 * and the hash uses position and zoom only.
 */
package de.mirorix.saveoffline;

import de.mirorix.maps.MapLayer;

public class TileInfo {
    public final int x;
    public final int y;
    public final int zoom;
    public final MapLayer mapLayer;
    private int mFailedDownloadCount;

    public TileInfo(final int x, final int y, final int zoom, final MapLayer mapLayer) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.mapLayer = mapLayer;
        this.mFailedDownloadCount = 0;
    }

    @Override
    public int hashCode() {
        // Puts x in bits 19 to 31, y in bits 6 to 18 and zoom in the low bits; x 1, y 1, zoom 10
        // gives 524288 + 64 + 10 = 524362.
        return x << 19 & 0xFFF80000 | y << 6 & 0x0007FFC0 | zoom;
    }

    public void downloadFailed() {
        // Read by the download loop to stop re-queuing a tile after repeated failures.
        mFailedDownloadCount++;
    }

    public int getFailedDownloadCount() {
        return mFailedDownloadCount;
    }

    @Override
    public boolean equals(final Object obj) {
        if (null != obj && obj instanceof TileInfo) {
            final TileInfo t = (TileInfo) obj;
            return t.x == x && t.y == y && t.zoom == zoom && t.mapLayer.getLayerType() == mapLayer.getLayerType();
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "z=" + zoom + " x=" + x + " y=" + y;
    }
}
