/*
 * Models a map layer made of a tile type plus a list of sub-layers that can be switched on, and
 * turns it into the tile overlays to draw. Zoom limits come from the layer type but are narrowed
 * to 10..16 when no network is available. The layered variants widen those limits with the limits
 * of selected sub-layers. getOverlays decides per type whether to add the layer's own tiles and
 * how to merge selected sub-layers, and for some types it attaches polygon areas to the tile
 * providers. Sub-layers are only walked one level deep.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.TileOverlayOptions;

import de.mirorix.application.AppProperties;
import de.mirorix.tileproviders.MirorixTileProvider;

import java.util.ArrayList;
import java.util.List;

public class MapLayer {

	private String mTitle;
	private String mDescription;
	private MapLayerType mLayerType;	
	private ArrayList<MapLayer> mSubLayers;
	private boolean mSelected;
	private boolean mContainsOSMContent;
	
	public MapLayer(String title, String description, MapLayerType layerType) {
		mTitle = title;
		mDescription = description;
		mLayerType = layerType;
		mSubLayers = new ArrayList<MapLayer>();
		mSelected = false;
		mContainsOSMContent = false;
	}

	protected void setSelected(boolean selected) {
		mSelected = selected;
	}	
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public int getMinZoom() {
		// Offline, a type with minimum 5 yields 10, while one with minimum 12 keeps 12.
		if (AppProperties.isNetworkAvailable()) {
			return mLayerType.getMinZoom();
		}
		 else {
			 // offline the minimum zoom is at least 10
			 if (mLayerType.getMinZoom() > 10) {
				 return mLayerType.getMinZoom();
			 }
			 else {
				 return 10;
			 }
		}
	}
	
	public int getMaxZoom() {
		if (AppProperties.isNetworkAvailable()) {
			return mLayerType.getMaxZoom();
		}
		 else {
			 // offline the maximum zoom is at most 16
			 if (mLayerType.getMaxZoom() < 16) {
				 return mLayerType.getMaxZoom();
			 }
			 else {
				 return 16;
			 }
		}
	}
	
	/**
	 * Lowers the bound to the smallest minimum among selected sub-layers, so base minimum 10 with
	 * a selected sub-layer at 8 gives 8. Unselected sub-layers are ignored.
	 */
	public int getMinZoomLayered() {
		int minZoom = getMinZoom();
		for (MapLayer subLayer : mSubLayers) {
			if (subLayer.isSelected()) {
				if (minZoom > subLayer.getMinZoom()) {
					minZoom = subLayer.getMinZoom();
				}
			}
		}
		return minZoom;
	}
	
	/**
	 * Raises the bound to the largest maximum among selected sub-layers, in the same way as
	 * getMinZoomLayered.
	 */
	public int getMaxZoomLayered() {
		int maxZoom = getMaxZoom();
		for (MapLayer subLayer : mSubLayers) {
			if (subLayer.isSelected()) {
				if (maxZoom < subLayer.getMaxZoom()) {
					maxZoom = subLayer.getMaxZoom();
				}
			}
		}
		return maxZoom;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getDescription() {
		return mDescription;
	}

	protected void addLayer(MapLayer mapLayer) {
		mSubLayers.add(mapLayer);
	}
	
	public MapLayer getSubLayer(int position) {
		return mSubLayers.get(position);
	}

	public int getSubLayerCount() {
		return mSubLayers.size();
	}
	
	public boolean containsOSMContent() {
		return mContainsOSMContent;
	}
	
	public void setContainsOSMContent(boolean containsOSMContent) {
		mContainsOSMContent = containsOSMContent;
	}
	
	public MapLayerType getLayerType() {
		return mLayerType;
	}
	
	/**
	 * Google types are never saveable, and SWISSTOPO is saveable only when
	 * AppProperties.enableSwissTopoOfflineSaving returns true. Every other type is saveable.
	 */
	public boolean isSaveable() {
		return
				!(mLayerType == MapLayerType.GOOGLE
				|| mLayerType == MapLayerType.GOOGLE_SATELLITE
				|| mLayerType == MapLayerType.GOOGLE_TERRAIN
				|| (mLayerType == MapLayerType.SWISSTOPO && !AppProperties.enableSwissTopoOfflineSaving() )
				);
	}
	
	/**
	 * Returns an empty list when this layer is not saveable, even if some of its sub-layers are.
	 * Otherwise it returns this layer first, then its saveable sub-layers in order, whether or not
	 * they are selected.
	 */
	public ArrayList<MapLayer> getSaveableLayers() {
		ArrayList<MapLayer> layers = new ArrayList<MapLayer>();
		if (this.isSaveable()) {
			layers.add(this);
			for (int i = 0; i < this.getSubLayerCount(); i++) {
				MapLayer subLayer = this.getSubLayer(i);
				if (subLayer.isSaveable()) {
					layers.add(subLayer);
				}
			}
		}
		return layers;
	}
	
	public List<TileOverlayOptions> getOverlays() {
		List<TileOverlayOptions> selectedOverlays = new ArrayList<TileOverlayOptions>();
		MapLayerType layerType = this.getLayerType();

		switch (layerType) {
		// Google types add no tile overlays, so the list stays empty.
		case GOOGLE:
		case GOOGLE_SATELLITE:
		case GOOGLE_TERRAIN:
			break;

		case MIRORIX_OSM:
		case MIRORIX_OSM_WINTER:
			// Adds the base tiles first, then each selected sub-layer in sub-layer order.
			selectedOverlays.add(layerType.createTileOverlayOptions());
			
			for (int i = 0; i < this.getSubLayerCount(); i++) {
				MapLayer subLayer = this.getSubLayer(i);
				if (subLayer.isSelected()) {
					selectedOverlays.add(subLayer.getLayerType().createTileOverlayOptions());
				}
			}
			break;

		case OUTDOORACTIVE_SUMMER:
		case OUTDOORACTIVE_WINTER:
			addMergedLayers(selectedOverlays, this, layerType.createTileOverlayOptions());
			break;
		
		case SWISSTOPO:
			TileOverlayOptions selectedLayerOptions = layerType.createTileOverlayOptions();
			// The cast requires the SWISSTOPO options to carry an MirorixTileProvider, or it
			// throws.
			MirorixTileProvider mainProvider = (MirorixTileProvider)selectedLayerOptions.getTileProvider();
			// The provider receives this type's polygons with this layer's current zoom limits,
			// which depend on network state at the time of the call.
			mainProvider.setPositivePolygons(MapPolygons.getPositivePolygons(this.getLayerType()), this.getMinZoom(), this.getMaxZoom());
			addMergedLayers(selectedOverlays, this, selectedLayerOptions);
			break;
		
		default:
			//Case not implemented
			break;
		};
		
		return selectedOverlays;
	}
	
	/**
	 * Adds the base options, then each selected sub-layer. OSM-type sub-layers go to the front of
	 * the list and get the negative polygons for this base and sub-layer pair, bounded by the base
	 * layer's zoom limits. Other sub-layers are appended.
	 */
	private void addMergedLayers(List<TileOverlayOptions> selectedOverlays, MapLayer selectedLayer, TileOverlayOptions selectedLayerOptions) {
		selectedOverlays.add(selectedLayerOptions);
		
		for (int i = 0; i < selectedLayer.getSubLayerCount(); i++) {
			MapLayer subLayer = selectedLayer.getSubLayer(i);
			if (subLayer.isSelected()) {		
				
				TileOverlayOptions toOptions = subLayer.getLayerType().createTileOverlayOptions();
				if (subLayer.getLayerType() == MapLayerType.MIRORIX_OSM || subLayer.getLayerType() == MapLayerType.MIRORIX_OSM_WINTER) {
					selectedOverlays.add(0, toOptions);
					
					// Like the SWISSTOPO case, this cast needs an MirorixTileProvider behind the
					// OSM options.
					MirorixTileProvider provider = (MirorixTileProvider)toOptions.getTileProvider();
					provider.setNegativePolygons(MapPolygons.getNegativePolygons(selectedLayer.getLayerType(), subLayer.getLayerType()),selectedLayer.getMinZoom(), selectedLayer.getMaxZoom());	
				}
				else{
					selectedOverlays.add(toOptions);
				}
			}
		}
	}
}
