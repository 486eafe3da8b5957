package de.mirorix.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The layer dialog's choices are kept in the container's preferences and decide the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayerContainerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MapLayerContainer.class, "unique", null);
    }

    /** as on the next start: the container is read again from its preferences */
    private MapLayerContainer restarted() {
        ReflectionHelpers.setStaticField(MapLayerContainer.class, "unique", null);
        return MapLayerContainer.instance(context);
    }

    @Test
    public void chosenLayerAndSubLayersAreKeptAndGiveTheirMap() {
        MapSelectionView dialog = new MapSelectionView(context);
        MapSelectionListAdapter adapter = (MapSelectionListAdapter) dialog.getExpandableListAdapter();
        // the summer outdoor map with its cycle ways (OpenStreetMap is on by default)
        adapter.onGroupClick(dialog, null, 0, 0);
        adapter.onChildClick(dialog, null, 0, 1, 1);

        MapLayer layer = restarted().getSelectedLayer();
        assertEquals(MapLayerType.OUTDOORACTIVE_SUMMER, layer.getLayerType());
        assertTrue(layer.getSubLayer(0).isSelected());
        assertTrue(layer.getSubLayer(1).isSelected());
        assertFalse(layer.getSubLayer(2).isSelected());
        assertEquals(GoogleMap.MAP_TYPE_NONE, layer.getLayerType().getGoogleMapType());
        // OpenStreetMap below the base map, the cycle ways above it
        assertEquals(3, layer.getOverlays().size());
        assertEquals(3, layer.getMinZoomLayered());
        assertEquals(17, layer.getMaxZoomLayered());

        // a Google map: its own map type and no tile overlays
        int google = restarted().getLayerCount() - 3;
        adapter.onGroupClick(dialog, null, google, google);
        layer = restarted().getSelectedLayer();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, layer.getLayerType().getGoogleMapType());
        assertTrue(layer.getOverlays().isEmpty());
    }

    @Test
    public void subLayersOfALayerNotChosenCannotBeSwitched() {
        MapLayerContainer container = MapLayerContainer.instance(context);
        container.setLayerSelected(0);
        boolean before = container.getLayer(1).getSubLayer(0).isSelected();

        container.setSubLayerSelected(1, 0);

        assertEquals(before, restarted().getLayer(1).getSubLayer(0).isSelected());
    }
}
