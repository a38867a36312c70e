/*
 * Long-click handler bound to one adapter and list item; it returns whatever
 * TripsAdapter.dispatchLongClick reports as the consumed flag.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripsAdapter;
import items.ListItem;

public final class ItemLongClickListener implements View.OnLongClickListener {
	public final TripsAdapter trip;
	public final ListItem item;

	public ItemLongClickListener(TripsAdapter trip, ListItem item) {
		this.trip = trip;
		this.item = item;
	}

	@Override
	public final boolean onLongClick(View view) {
		return TripsAdapter.dispatchLongClick(trip, item, view);
	}
}
