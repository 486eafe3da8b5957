/*
 * Builds a single, lazily created list of selectable base map layers, each with optional overlay
 * sub-layers, and keeps the user's choices in SharedPreferences. The constructor adds layers in a
 * fixed order according to AppProperties switches, always ending with three Google layers. It then
 * calls init, which restores the active base layer and each sub-layer flag. The stored keys are
 * list positions: the active base layer is saved as an index, and each sub-layer as a string built
 * from its base and sub-layer positions. Saved state therefore only lines up while the enabled
 * switches, and so the list order, stay the same. The selection methods are driven by
 * MapSelectionListAdapter, and getAllSaveableLayers gathers layers for offline saving.
 */
package de.mirorix.maps;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.application.AppProperties;

import java.util.ArrayList;

public class MapLayerContainer {

    /**
     * Name of the private preferences file that holds the active base layer index and all
     * sub-layer flags.
     */
    private static final String SHARED_PREFERENCES_KEY = "MapLayerContainerPersistent";
    /**
     * Stores the position of the active base layer in mapLayers; it is written on every call to
     * setLayerSelected with a valid position.
     */
    private static final String PREF_KEY_ACTIVE_LAYER = "ActiveLayer";

    /**
     * Created by the first call to instance; the Context of later calls is ignored.
     */
    private static MapLayerContainer unique = null;

    private SharedPreferences mSharedPreferences;
    /**
     * A layer's index in this list is its group position in the selection list and the first part
     * of its preference keys.
     */
    private ArrayList<MapLayer> mapLayers = null;

    private MapLayerContainer(Context context) {
        // All selection state is read from and written to this one MODE_PRIVATE file, including
        // from getSelectedLayer on each call.
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        mapLayers = new ArrayList<MapLayer>();

        // Each enabled block appends one base layer, so which switches are on decides every later
        // layer's index.
        if (AppProperties.enableOutdoorActiveSummer()) {

            // All sub-layers are attached before the base layer is added to the list at the end of
            // the block.
            MapLayer DampfbootLayer = new MapLayer(context.getResources().getString(R.string.outdooractive_Sommer),
                    context.getResources().getString(R.string.Grundkarte), MapLayerType.OUTDOORACTIVE_SUMMER);

            // Sub-layers get positions 0, 1, 2… in the order these checks pass. If the OSM switch
            // is off, the cycle layer moves from position 1 to position 0 and takes over the other
            // layer's stored flag.
            if (AppProperties.enableOutdoorActiveSummer_OSM()) {
                MapLayer OSMLayer = new MapLayer(context.getResources().getString(R.string.OpenStreetMap),
                        context.getResources().getString(R.string.Zusaetzliche_OpenStreetMap_Ebene), MapLayerType.MIRORIX_OSM);
                DampfbootLayer.addLayer(OSMLayer);
            }

            if (AppProperties.enableOutdoorActiveSummer_CycleWays()) {
                MapLayer CycleRoutesLayer = new MapLayer(context.getResources().getString(R.string.Radwegenetz),
                        context.getResources().getString(R.string.Zusaetzliche_Radwege_Ebene), MapLayerType.OA_CYCLE_WAYS_LAYER);
                DampfbootLayer.addLayer(CycleRoutesLayer);
            }

            if (AppProperties.enableOutdoorActiveSummer_HikingWays()) {
                MapLayer HikingRoutesLayer = new MapLayer(context.getResources().getString(R.string.Wanderwegenetz),
                        context.getResources().getString(R.string.Zusaetzliche_Wanderwege_Ebene), MapLayerType.OA_HIKING_WAYS_LAYER);
                DampfbootLayer.addLayer(HikingRoutesLayer);
            }

            if (AppProperties.enableOutdoorActiveSummer_Topo()) {

            }

            if (AppProperties.enableOutdoorActiveSummer_Gradient30Degrees()) {
                MapLayer GradientDegreesLayer = new MapLayer(context.getResources().getString(R.string.Hangneigung___30_),
                        context.getResources().getString(R.string.Zusaetzliche_Hangneigungsebene), MapLayerType.OA_GRADIENT_DEGREES_LAYER);
                DampfbootLayer.addLayer(GradientDegreesLayer);
            }

            // Added only after all of its enabled sub-layers are attached.
            mapLayers.add(DampfbootLayer);
        }

        // Same pattern as the summer block; its OSM overlay uses the MIRORIX_OSM_WINTER type.
        if (AppProperties.enableOutdoorActiveWinter()) {

            MapLayer DirkLayer = new MapLayer(context.getResources().getString(R.string.outdooractive_Winter),
                    context.getResources().getString(R.string.Grundkarte), MapLayerType.OUTDOORACTIVE_WINTER);

            if (AppProperties.enableOutdoorActiveWinter_OSM()) {
                // Sub-layers of this type default to selected in init and drive the parent's
                // containsOSMContent flag.
                MapLayer OSMLayer = new MapLayer(context.getResources().getString(R.string.OpenStreetMap),
                        context.getResources().getString(R.string.Zusaetzliche_OpenStreetMap_Ebene), MapLayerType.MIRORIX_OSM_WINTER);
                DirkLayer.addLayer(OSMLayer);
            }

            if (AppProperties.enableOutdoorActiveWinter_Gradient30Degrees()) {
                MapLayer GradientDegreesLayer = new MapLayer(context.getResources().getString(R.string.Hangneigung___30_),
                        context.getResources().getString(R.string.Zusaetzliche_Hangneigungsebene), MapLayerType.OA_GRADIENT_DEGREES_LAYER);
                DirkLayer.addLayer(GradientDegreesLayer);
            }

            if (AppProperties.enableOutdoorActiveWinter_Skiresorts()) {
                MapLayer SkiResortsLayer = new MapLayer(context.getResources().getString(R.string.Skigebiete),
                        context.getResources().getString(R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten), MapLayerType.OA_SKIRESORTS_LAYER);
                DirkLayer.addLayer(SkiResortsLayer);
            }

            mapLayers.add(DirkLayer);
        }

        // This base layer itself has type MIRORIX_OSM, but init's default and the
        // containsOSMContent rules only look at sub-layers.
        if (AppProperties.enableOSMSummer()) {

            MapLayer BruessLayer = new MapLayer(context.getResources().getString(R.string.OpenStreetMap_Sommer),
                    context.getResources().getString(R.string.Grundkarte), MapLayerType.MIRORIX_OSM);

            if (AppProperties.enableOSMSummer_CycleWays()) {
                MapLayer CycleRoutesLayer = new MapLayer(context.getResources().getString(R.string.Radwegenetz),
                        context.getResources().getString(R.string.Zusaetzliche_Radwege_Ebene), MapLayerType.OSM_CYCLE_WAYS_LAYER);
                BruessLayer.addLayer(CycleRoutesLayer);
            }

            if (AppProperties.enableOSMSummerParcBoundaries()) {
                MapLayer ParcBoundariesLayer = new MapLayer(context.getResources().getString(R.string.Parkgrenzen),
                        context.getResources().getString(R.string.Zusaetzliche_Parkgrenzen_Ebene), MapLayerType.PAERKE_LAYER);
                BruessLayer.addLayer(ParcBoundariesLayer);
            }

            mapLayers.add(BruessLayer);
        }

        // Added without sub-layers, so its group row shows no expand button.
        if (AppProperties.enableOSMWinter()) {

            MapLayer OSMWinter = new MapLayer(context.getResources().getString(R.string.OpenStreetMap_Winter),
                    context.getResources().getString(R.string.Grundkarte), MapLayerType.MIRORIX_OSM_WINTER);

            mapLayers.add(OSMWinter);

        }

        // With SwissTopo selected, getAllSaveableLayers may limit offline saving to this layer's
        // saveable layers.
        if (AppProperties.enableSwissTopo()) {

            MapLayer SwissTopoLayer = new MapLayer(context.getResources().getString(R.string.SwissTopo),
                    context.getResources().getString(R.string.Grundkarte), MapLayerType.SWISSTOPO);

            if (AppProperties.enableSwissTopo_OSM()) {
                MapLayer OSMLayer = new MapLayer(context.getResources().getString(R.string.OpenStreetMap),
                        context.getResources().getString(R.string.Zusaetzliche_OpenStreetMap_Ebene), MapLayerType.MIRORIX_OSM);
                SwissTopoLayer.addLayer(OSMLayer);
            }

            if (AppProperties.enableSwissTopoParcBoundaries()) {
                MapLayer ParcBoundariesLayer = new MapLayer(context.getResources().getString(R.string.Parkgrenzen),
                        context.getResources().getString(R.string.Zusaetzliche_Parkgrenzen_Ebene), MapLayerType.PAERKE_LAYER);
                SwissTopoLayer.addLayer(ParcBoundariesLayer);
            }

            mapLayers.add(SwissTopoLayer);
        }

        // These three Google layers are always appended, so the list is never empty and index 0 is
        // always a valid fallback. With every switch off the list is GOOGLE, GOOGLE_SATELLITE,
        // GOOGLE_TERRAIN.
        mapLayers.add(new MapLayer(
                context.getResources().getString(R.string.Google_Maps),
                context.getResources().getString(R.string.Grundkarte),
                MapLayerType.GOOGLE));

        mapLayers.add(new MapLayer(
                context.getResources().getString(R.string.Google_Satellit),
                context.getResources().getString(R.string.Grundkarte),
                MapLayerType.GOOGLE_SATELLITE));

        mapLayers.add(new MapLayer(
                context.getResources().getString(R.string.Google_Gelaende),
                context.getResources().getString(R.string.Grundkarte),
                MapLayerType.GOOGLE_TERRAIN));

        // Must run after the list is complete, because it checks stored indices against
        // mapLayers.size() and walks every sub-layer.
        init();
    }

    /**
     * Callers share this one instance, so a selection made through the adapter is seen by
     * getSelectedLayer elsewhere.
     */
    public static MapLayerContainer instance(Context context) {
        if (unique == null) {
            unique = new MapLayerContainer(context);
        }
        return unique;
    }

    private void init() {
        // Restores the active base layer before the sub-layer flags.
        setActiveLayer();

        for (int i = 0; i < mapLayers.size(); i++) {
            MapLayer currentLayer = mapLayers.get(i);
            for (int j = 0; j < currentLayer.getSubLayerCount(); j++) {
                MapLayer subLayer = currentLayer.getSubLayer(j);
                // With no stored value, OSM and park-boundary overlays start selected and every
                // other overlay starts off.
                boolean defaultValueIfNoSettingsExists = (subLayer.getLayerType() == MapLayerType.MIRORIX_OSM)
                        || (subLayer.getLayerType() == MapLayerType.MIRORIX_OSM_WINTER)
                        || (subLayer.getLayerType() == MapLayerType.PAERKE_LAYER);
                // The key for base layer 2, sub-layer 0 is "20".
                subLayer.setSelected(mSharedPreferences.getBoolean(getSubLayerPreferenceKey(i, j), defaultValueIfNoSettingsExists));

                // Only for the outdoor summer, outdoor winter and SwissTopo base layers is the
                // restored OSM sub-layer state copied to the parent's containsOSMContent flag.
                if ((currentLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_SUMMER
                        || currentLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_WINTER
                        || currentLayer.getLayerType() == MapLayerType.SWISSTOPO)
                        && ((subLayer.getLayerType() == MapLayerType.MIRORIX_OSM)
                        || (subLayer.getLayerType() == MapLayerType.MIRORIX_OSM_WINTER))) {
                    currentLayer.setContainsOSMContent(subLayer.isSelected());
                }
            }
        }
    }

    private void setActiveLayer() {
        // -1 means no index has been stored yet.
        int activeLayer = mSharedPreferences.getInt(PREF_KEY_ACTIVE_LAYER, -1);
        // Also catches a stored index that is out of range because fewer layers are enabled now
        // than when it was saved.
        if (activeLayer < 0 || activeLayer >= mapLayers.size()) {
            //active layer is the first layer by default
            activeLayer = 0;
            // unless the winter map is to be used ...
            if (AppProperties.useOutdoorActiveWinterMap() && AppProperties.enableOutdoorActiveWinter()) {
                //then we activate 1st found winter map
                for (int i = 0; i < mapLayers.size(); i++) {
                    // Takes the first OUTDOORACTIVE_WINTER layer; if the loop finds none,
                    // activeLayer stays 0.
                    MapLayer layer = mapLayers.get(i);
                    if (layer.getLayerType().equals(MapLayerType.OUTDOORACTIVE_WINTER)) {
                        activeLayer = i;
                        break;
                    }
                }
            }
        }
        // Also writes the chosen index back, so a fallback choice is stored and getSelectedLayer
        // reads the same value.
        setLayerSelected(activeLayer);
    }

    private String getSubLayerPreferenceKey(int positionLayer, int positionSubLayer) {
        // Joins the two positions as decimal text, e.g. (1, 3) gives "13".
        return Integer.toString(positionLayer).concat(Integer.toString(positionSubLayer));
    }

    /**
     * Leaves exactly one base layer selected. For a position outside 0..size-1 it deselects all of
     * them and stores nothing.
     */
    public void setLayerSelected(int position) {
        for (int i = 0; i < mapLayers.size(); i++) {
            if (i == position) {
                mapLayers.get(i).setSelected(true);
                // commit writes synchronously, so getSelectedLayer sees the new index right after
                // this call.
                mSharedPreferences.edit().putInt(PREF_KEY_ACTIVE_LAYER, i).commit();
            } else {
                mapLayers.get(i).setSelected(false);
            }
        }
    }

    /**
     * Toggles a sub-layer, but only under the currently selected base layer; clicks under other
     * base layers are ignored. An out-of-range positionLayer throws from ArrayList.get.
     */
    public void setSubLayerSelected(int positionLayer, int positionSubLayer) {
        MapLayer parentLayer = mapLayers.get(positionLayer);
        if (parentLayer.isSelected()) {
            MapLayer subLayer = parentLayer.getSubLayer(positionSubLayer);
            // Flips the flag, then stores the new value under the same key that init reads.
            subLayer.setSelected(!subLayer.isSelected());
            mSharedPreferences.edit().putBoolean(getSubLayerPreferenceKey(positionLayer, positionSubLayer), subLayer.isSelected()).commit();

            if ((subLayer.getLayerType() == MapLayerType.MIRORIX_OSM)
                    || (subLayer.getLayerType() == MapLayerType.MIRORIX_OSM_WINTER)) {
                // Unlike init, this updates containsOSMContent for an OSM sub-layer under any
                // parent type.
                parentLayer.setContainsOSMContent(subLayer.isSelected());
            }
        }
    }

    public MapLayer getLayer(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mapLayers.get(position);
    }

    /**
     * @return The presently activated {@code MapLayer}.
     */
    public MapLayer getSelectedLayer() {
        // Reads the stored index instead of scanning the selected flags. Because the constructor
        // always stores a valid index, the default 0 only applies before that write.
        return mapLayers.get(mSharedPreferences.getInt(PREF_KEY_ACTIVE_LAYER, 0));
    }

    /**
     * @return The number of all {@code MapLayer}s managed by this {@code MapLayerContainer}.
     */
    public int getLayerCount() {
        return mapLayers.size();
    }

    /**
     * Retrieves those {@code MapLayer}s which should be saved for offline use.
     * <p/>
     * If the selected layer is SwissTopo and SwissTopo offline saving is enabled, only the
     * saveable layers of the selected layer are returned. Otherwise the saveable layers of all
     * layers are returned, SwissTopo layers only in dual download mode.
     *
     * @return A list of savable {@code MapLayer}s.
     */
    public ArrayList<MapLayer> getAllSaveableLayers() {
        ArrayList<MapLayer> saveableLayers = new ArrayList<>();
        // The selected layer decides which of the two branches below is used.
        MapLayer selectedLayer = getSelectedLayer();
        // Example: SwissTopo selected with offline saving enabled returns only that layer's
        // saveable layers, and every other base layer is skipped.
        if (selectedLayer.getLayerType().equals(MapLayerType.SWISSTOPO) && AppProperties.enableSwissTopoOfflineSaving()) {
            saveableLayers.addAll(selectedLayer.getSaveableLayers());
        } else {
            for (int i = 0; i < mapLayers.size(); i++) {
                MapLayer mapLayer = mapLayers.get(i);
                // Non-SwissTopo layers always contribute. SwissTopo layers contribute only in dual
                // download mode.
                if (mapLayer.getLayerType() != MapLayerType.SWISSTOPO || AppProperties.swissTopoOfflineDualDownloadMode()) {
                    saveableLayers.addAll(mapLayer.getSaveableLayers());
                }
            }
        }
        // A new list on each call, so callers can change it without affecting the container.
        return saveableLayers;
    }

}
