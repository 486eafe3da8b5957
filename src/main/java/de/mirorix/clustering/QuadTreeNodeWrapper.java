package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * A quad tree node holding exactly one clusterable object. It is used where no clustering takes
 * place: toMarkerOptions then gives the marker of that single object.
 */
public class QuadTreeNodeWrapper extends QuadTreeNode {

	/** the wrapped object */
	private IClusterable mClusterable;

	/**
	 * Creates a node whose bounding box is the position of the given object
	 * 
	 * @param clusterable
	 *            the object this node holds
	 */
	public QuadTreeNodeWrapper(IClusterable clusterable) {
		super(new LatLngBoundsE6(clusterable.asLatLngE6(), clusterable.asLatLngE6()));
		mClusterable = clusterable;
		getClusterables().add(clusterable);
	}

	/**
	 * @return the position of the wrapped object, without averaging
	 */
	@Override
	public LatLng getClusterCenter() {
		return mClusterable.asLatLng();
	}
}
