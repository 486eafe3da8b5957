package de.mirorix.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.tileproviders.MirorixTileProvider;

/**
 * The available map layer types, each with its tile URL (if available as online map),
 * its min/max zoom levels and whether its tiles are loaded via https.
 */
public enum MapLayerType {

    /*
     * MapLayerType for each layer consists of: the url path to use for downloading
     * map-images and the min/max zoom levels.
     */
    OUTDOORACTIVE_SUMMER("map/MirorixSummer", 10, 17),
    OUTDOORACTIVE_WINTER("map/MirorixWinter", 10, 17),
    GOOGLE,
    GOOGLE_TERRAIN,
    GOOGLE_SATELLITE,

    SWISSTOPO("ch/topo", 10, 17, true),

    MIRORIX_OSM("map/OSMSummer", 3, 17),
    MIRORIX_OSM_WINTER("map/OSMWinter", 3, 17),

    OSM_CYCLE_WAYS_LAYER("osm/radwege", 10, 17),
    OA_CYCLE_WAYS_LAYER("map/xRad", 10, 17),
    OA_HIKING_WAYS_LAYER("map/xWandern3", 10, 17),

    OA_GRADIENT_DEGREES_LAYER("xGradient", 12, 17),

    OA_SKIRESORTS_LAYER("map/xPiste", 12, 17),

    TOPO_LAYER("mobile/topo", 16, 17),

    PAERKE_LAYER("map/xPaerke", 10, 17);

    public static final long tileSizeInBytes = 35480;

    private String mTileUrl;
    private int mMinZoom;
    private int mMaxZoom;
    private boolean mUsesEncryptedTiles;

	/* "overloaded" c'tors */

    MapLayerType(String aUrlPart, int minZoom, int maxZoom) {
        this(aUrlPart, minZoom, maxZoom, false);
    }

    MapLayerType(String aUrlPart, int minZoom, int maxZoom, boolean usesEncryptedTiles) {
        mTileUrl = aUrlPart == null ? null : (usesEncryptedTiles ? "https://" : "http://") + "s%d.outdooractive.com/" + aUrlPart + "/%d/%d/%d.png";
        mMinZoom = minZoom;
        mMaxZoom = maxZoom;
        mUsesEncryptedTiles = usesEncryptedTiles;
    }

    /**
     * Used by the Google types: no tile URL and a zoom range of 2 to 21.
     */
    MapLayerType() {
        this(null, 2, 21);
    }

    public int getMinZoom() {
        return mMinZoom;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * @return String containing the base URL for this layer, <code>null</code> if the layer is not available as online-map!
     */
    public String getBaseUrl() {
        return mTileUrl;
    }

    /**
     * @return Integer from <code>com.google.android.gms.maps.GoogleMap.MAP_TYPE_*</code>, <code>0</code> for all other map types!
     */
    public int getGoogleMapType() {
        int googleMapType = 0;
        switch (this) {
            case GOOGLE:
                googleMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case GOOGLE_SATELLITE:
                googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case GOOGLE_TERRAIN:
                googleMapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            default:
        }
        return googleMapType;
    }

    /**
     * Overlay-only types fall through to the default and return 0, i.e. no logo resource.
     */
    public int getLogoResId() {
        int resId = 0;

        switch (this) {
            case GOOGLE:
            case GOOGLE_SATELLITE:
            case GOOGLE_TERRAIN:
                resId = R.drawable.img_logo_google;
                break;

            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                resId = R.drawable.img_logo_openstreetmap;
                break;

            case SWISSTOPO:
                resId = R.drawable.img_logo_swisstopo;
                break;

            case OUTDOORACTIVE_SUMMER:
            case OUTDOORACTIVE_WINTER:
                resId = R.drawable.img_logo_outdooractive;
                break;

            default:
        }

        return resId;
    }

    public boolean usesEncryptedTiles() {
        return mUsesEncryptedTiles;
    }

    /**
     * Returns null for types without a tile URL, which are the Google types. Callers must check
     * before adding an overlay.
     */
    public TileOverlayOptions createTileOverlayOptions() {
        if (mTileUrl == null) {
            return null;
        } else {
            TileOverlayOptions opt = new TileOverlayOptions();
            opt.tileProvider(new MirorixTileProvider(this));
            return opt;
        }
    }
}
