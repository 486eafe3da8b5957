package de.mirorix.clustering;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tileproviders.MarkerIconFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A quad tree node represents a rectangular area sliced into four equal parts.
 * Each part can be sliced into four equal parts and so on ...
 * 
 * A quad tree node can contain a list of clusterable objects
 * 
 */
public class QuadTreeNode {
	/** the rectangle defining the borders of this node */
	private LatLngBoundsE6 mBoundingBox = null;

	/** the clusterable objects contained in this node */
	private List<IClusterable> mClusterables;

	/** predefined whole world area (latitudes from -90 to 90, longitudes from -180 to 180) */
	public static final LatLngBoundsE6 WHOLE_WORLD = new LatLngBoundsE6(new LatLngE6(-90000000, -180000000), new LatLngE6(90000000, 180000000));

	/**
	 * Creates a new QuadTreeNode from given bounding box
	 * 
	 * @param rectangle
	 *            the bounding box of this node
	 */
	public QuadTreeNode(LatLngBoundsE6 rectangle) {
		this.mBoundingBox = rectangle;
		mClusterables = new ArrayList<IClusterable>();
	}

	/**
	 * Tells whether the given span lies between half of the current nodes longitude span and the current nodes longitude span
	 * 
	 * @param lngSpan
	 *            the longitude span to check
	 * @return true if the given span is not greater than the current nodes longitude span and not less than half of it
	 */
	private boolean reachedClusterLevel(int lngSpan) {
		// Each split halves the span, so the level is reached only if lngSpan is at most the
		// root's span. Example: with a node span of 180000000, any lngSpan from 90000000 to
		// 180000000 stops splitting here.
		return mBoundingBox.getLngSpan() >= lngSpan && mBoundingBox.getLngSpan() / 2 <= lngSpan;
	}

	/**
	 * @return the child objects for this node. Must be a list of IClusterable objects
	 */
	public List<IClusterable> getClusterables() {
		return mClusterables;
	}

	/**
	 * @return the center of the cluster
	 */
	public LatLng getClusterCenter() {
		double latitude = 0;
		double longitude = 0;
		LatLng latLng;
		for (IClusterable tourOrPoi : mClusterables) {
			latLng = tourOrPoi.asLatLng();
			latitude += latLng.latitude;
			longitude += latLng.longitude;
		}
		// The center is the plain mean of the coordinates, so 47.0 and 48.0 give 47.5. With no
		// clusterables both divisions are 0.0/0 and give NaN. createClusters only returns nodes
		// holding at least one item.
		return new LatLng(latitude / mClusterables.size(), longitude / mClusterables.size());
	}

	/**
	 * converts current node to a MarkerOptions object The coordinates will be set to position
	 */
	public MarkerOptions toMarkerOptions(Context context) {
		MarkerOptions markerOptions = new MarkerOptions();
		LatLng clusterCenter = getClusterCenter();
		markerOptions.position(clusterCenter);
		if (mClusterables.size() == 1) {
			// A node with exactly one clusterable must hold a TourOrPoi, or this cast throws
			// ClassCastException.
			TourOrPoi tourOrPoi = (TourOrPoi) mClusterables.get(0);
			markerOptions.title(tourOrPoi.getTitle());

			// For a single item the cluster center is that item's own position, so the distance is
			// measured to the item.
			Location location = new Location("tourOrPoi");
			location.setLatitude(clusterCenter.latitude);
			location.setLongitude(clusterCenter.longitude);

			markerOptions.snippet(context.getString(R.string.Entfernung__).concat(" ".concat(GMapActivity.getRoundedDistanceString(LocationManagement.instance().getLastKnownLocation(), location))));
			markerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(tourOrPoi.getIconName()));
		} else {
			markerOptions.icon(MarkerIconFactory.newClusterMarkerIcon(Integer.toString(mClusterables.size())));
		}
		return markerOptions;
	}

	/**
	 * if given clusterLevel equals the current longitude span all children nodes will be removed. This way we got the representing point objects to display on map.
	 * 
	 * @return an ArrayList containing all child nodes which equal the cluster level.
	 */
	public List<QuadTreeNode> createClusters(List<IClusterable> inputList, int lngSpan, LatLngE6 priorityPoint, ClusteringListener clusteringListener, Object stopProcess) {
		List<QuadTreeNode> clusters = new ArrayList<QuadTreeNode>();

		// The same stopProcess reference is passed down unchanged. A non-null value therefore
		// returns an empty list from the top call.
		if (stopProcess == null) {
			if (!reachedClusterLevel(lngSpan)) {
				// slice current node into children
				final int centerLongitude = (mBoundingBox.northeast.longitude + mBoundingBox.southwest.longitude) / 2;
				// Integer midpoint of E6 values. The sum stays within ±360000000, so it cannot
				// overflow int. Example: -90000000 and 90000000 give 0.
				final int centerLatitude = (mBoundingBox.northeast.latitude + mBoundingBox.southwest.latitude) / 2;

				// For each possible child (north west, north east, south east, south west)
				List<List<IClusterable>> childrenClusterables = new ArrayList<List<IClusterable>>();
				for (int i = 0; i < 4; i++) {
					childrenClusterables.add(new ArrayList<IClusterable>());
				}

				List<LatLngBoundsE6> childrenRectangles = new ArrayList<LatLngBoundsE6>();
				// Children are built in the order NW, NE, SE, SW and share edges at the center.
				// The first child whose contains() matches wins, so this order decides where a
				// point on a shared edge lands.
				childrenRectangles.add(new LatLngBoundsE6(new LatLngE6(centerLatitude, mBoundingBox.southwest.longitude), new LatLngE6(mBoundingBox.northeast.latitude, centerLongitude)));
				childrenRectangles.add(new LatLngBoundsE6(new LatLngE6(centerLatitude, centerLongitude), new LatLngE6(mBoundingBox.northeast.latitude, mBoundingBox.northeast.longitude)));
				childrenRectangles.add(new LatLngBoundsE6(new LatLngE6(mBoundingBox.southwest.latitude, centerLongitude), new LatLngE6(centerLatitude, mBoundingBox.northeast.longitude)));
				childrenRectangles.add(new LatLngBoundsE6(new LatLngE6(mBoundingBox.southwest.latitude, mBoundingBox.southwest.longitude), new LatLngE6(centerLatitude, centerLongitude)));

				// split current objects into children nodes (copy)
				for (Iterator<IClusterable> it = inputList.iterator(); it.hasNext();) {
					IClusterable tourOrPoi = it.next();
					LatLngE6 latlng = tourOrPoi.asLatLngE6();
					for (int i = 0; i < childrenRectangles.size(); i++) {
						// The break puts each item into at most one child. Items inside no child
						// rectangle are left out at this level.
						if (childrenRectangles.get(i).contains(latlng)) {
							childrenClusterables.get(i).add(tourOrPoi);
							break;
						}
					}
				}
				// go on splitting children nodes(recursive call)
				int priorityPointIndex = -1;
				// The child holding priorityPoint is recursed first, but only if it has items. Its
				// clusters then come first in the result and reach the listener first.
				for (int i = 0; i < childrenRectangles.size(); i++) {
					if (childrenRectangles.get(i).contains(priorityPoint) && childrenClusterables.get(i).size() > 0) {
						priorityPointIndex = i;
						QuadTreeNode quadTreeNode = new QuadTreeNode(childrenRectangles.get(i));
						clusters.addAll(quadTreeNode.createClusters(childrenClusterables.get(i), lngSpan, priorityPoint, clusteringListener, stopProcess));
						break;
					}
				}

				// An index of -1 means no priority child, so all non-empty children are recursed
				// here.
				for (int i = 0; i < childrenRectangles.size(); i++) {
					if (i != priorityPointIndex) {
						if (childrenClusterables.get(i).size() > 0) {
							QuadTreeNode quadTreeNode = new QuadTreeNode(childrenRectangles.get(i));
							clusters.addAll(quadTreeNode.createClusters(childrenClusterables.get(i), lngSpan, priorityPoint, clusteringListener, stopProcess));
						}
					}
				}
			} else {
				// add remaining clusterables to internal list
				for (Iterator<IClusterable> it = inputList.iterator(); it.hasNext();) {
					IClusterable tourOrPoi = it.next();
					if (mBoundingBox.contains(tourOrPoi.asLatLngE6())) {
						mClusterables.add(tourOrPoi);
						// This removes matched items from inputList. When the root itself is at
						// cluster level, the caller's list loses them.
						it.remove();
					}
				}
				if (mClusterables.size() > 0) {
					// Empty nodes are neither returned nor reported to the listener.
					clusters.add(this);
					if (clusteringListener != null) {
						clusteringListener.onClusterGenerated(this);
					}
				}
			}
		}
		return clusters;
	}

	public interface ClusteringListener {

		public void onClusterGenerated(QuadTreeNode quadTreeNode);

	}

}
