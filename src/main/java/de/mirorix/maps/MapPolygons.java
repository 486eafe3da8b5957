package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * The areas the map layers cover with tiles of their own, coarsely outlined. A layer without such
 * an area gets an empty array.
 */
public abstract class MapPolygons {

	/** Switzerland, where SwissTopo has tiles */
	private static final Polygon SWITZERLAND = new Polygon(new LatLng(46.13, 5.96), new LatLng(46.59, 6.13),
			new LatLng(47.48, 6.98), new LatLng(47.57, 7.58), new LatLng(47.81, 8.56), new LatLng(47.55, 9.56),
			new LatLng(47.06, 9.52), new LatLng(46.85, 10.47), new LatLng(46.23, 10.13), new LatLng(45.82, 9.02),
			new LatLng(46.18, 8.44), new LatLng(45.83, 7.04));

	/** the area around Switzerland, where SwissTopo is shown beside OpenStreetMap */
	private static final Polygon AROUND_SWITZERLAND = new Polygon(new LatLng(45.3, 5.4), new LatLng(48.3, 5.4),
			new LatLng(48.3, 11.0), new LatLng(45.3, 11.0));

	/** Germany, Austria, Switzerland and South Tyrol, where the outdoor maps have tiles of their own */
	private static final Polygon ALPINE_COUNTRIES = new Polygon(new LatLng(45.8, 5.8), new LatLng(55.1, 5.8),
			new LatLng(55.1, 17.2), new LatLng(45.8, 17.2));

	/** the rest of Europe, where the outdoor maps are completed by OpenStreetMap */
	private static final Polygon EUROPE = new Polygon(new LatLng(35.0, -11.0), new LatLng(72.0, -11.0),
			new LatLng(72.0, 40.0), new LatLng(35.0, 40.0));

	private static final Polygon[] NONE = new Polygon[0];

	/**
	 * @return the areas where the layer has tiles of its own
	 */
	public static Polygon[] getInnerPolygons(MapLayerType layerType) {
		switch (layerType) {
		case OUTDOORACTIVE_SUMMER:
		case OUTDOORACTIVE_WINTER:
			return new Polygon[] { ALPINE_COUNTRIES };
		case SWISSTOPO:
			return new Polygon[] { SWITZERLAND };
		default:
			return NONE;
		}
	}

	/**
	 * @return the areas where the layer is shown together with OpenStreetMap
	 */
	public static Polygon[] getOuterPolygons(MapLayerType layerType) {
		switch (layerType) {
		case OUTDOORACTIVE_SUMMER:
		case OUTDOORACTIVE_WINTER:
			return new Polygon[] { EUROPE };
		case SWISSTOPO:
			return new Polygon[] { AROUND_SWITZERLAND };
		default:
			return NONE;
		}
	}

	/**
	 * @return the only areas the layer may serve tiles in
	 */
	public static Polygon[] getPositivePolygons(MapLayerType layerType) {
		return layerType == MapLayerType.SWISSTOPO ? new Polygon[] { SWITZERLAND } : NONE;
	}

	/**
	 * @return the areas where the sub-layer serves no tiles because its base layer has tiles of
	 *         its own there
	 */
	public static Polygon[] getNegativePolygons(MapLayerType baseLayerType, MapLayerType subLayerType) {
		if (subLayerType == MapLayerType.MIRORIX_OSM || subLayerType == MapLayerType.MIRORIX_OSM_WINTER) {
			return getInnerPolygons(baseLayerType);
		}
		return NONE;
	}
}
