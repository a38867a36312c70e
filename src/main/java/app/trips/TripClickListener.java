/*
 * Click handler bound to one adapter and one Trip; each click is forwarded to
 * TripsAdapter.dispatchTripClick together with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.Trip;
import eu.brisario.photomap.trips.TripsAdapter;

public final class TripClickListener implements View.OnClickListener {
	public final TripsAdapter trip;
	public final Trip entry;

	public TripClickListener(TripsAdapter trip, Trip entry) {
		this.trip = trip;
		this.entry = entry;
	}

	@Override
	public final void onClick(View view) {
		TripsAdapter.dispatchTripClick(trip, entry, view);
	}
}
