package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * An object that can be placed into a QuadTreeNode and shown as (part of) a cluster on the map.
 */
public interface IClusterable {

	/**
	 * @return the position of this object
	 */
	public LatLng asLatLng();

	/**
	 * @return the position of this object in micro degrees
	 */
	public LatLngE6 asLatLngE6();
}
