/*
 * Bundles the map, item set, cursor holder and generation for one clustering pass that
 * ClusterManager runs or queues.
 */
package app.photomap;

import com.google.android.gms.maps.GoogleMap;

import app.database.cursor.CursorHolder;
import items.ItemSet;

class ClusterRequest {
	final GoogleMap map;
	final ItemSet items;
	final CursorHolder loader;
	final int generation;

	ClusterRequest(GoogleMap map, ItemSet items, CursorHolder loader, int generation) {
		this.map = map;
		this.items = items;
		this.loader = loader;
		this.generation = generation;
	}
}
