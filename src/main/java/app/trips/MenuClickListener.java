/*
 * Click handler bound to one adapter and list item; each click is forwarded to
 * TripsAdapter.dispatchMenuClick together with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripsAdapter;
import items.ListItem;

public final class MenuClickListener implements View.OnClickListener {
	public final TripsAdapter trip;
	public final ListItem item;

	public MenuClickListener(TripsAdapter trip, ListItem item) {
		this.trip = trip;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		TripsAdapter.dispatchMenuClick(trip, item, view);
	}
}
