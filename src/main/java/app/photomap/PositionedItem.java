/*
 * Pairs a map position with the cluster item whose preview is drawn there.
 */
package app.photomap;

import com.google.android.gms.maps.model.LatLng;

import cluster.ClusterItem;

public class PositionedItem {
	public LatLng position;
	public ClusterItem item;
	
	public PositionedItem(LatLng position, ClusterItem item) {
		this.position = position;
		this.item = item;
	}
}
