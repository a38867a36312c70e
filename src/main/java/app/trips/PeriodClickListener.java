/*
 * Click handler bound to one adapter and a DateRange; each click is forwarded to
 * TripsAdapter.dispatchPeriodClick together with the clicked view.
 */
package app.trips;

import android.view.View;

import time.DateRange;
import eu.brisario.photomap.trips.TripsAdapter;

public final class PeriodClickListener implements View.OnClickListener {
	public final TripsAdapter trip;
	public final DateRange selection;

	public PeriodClickListener(TripsAdapter trip, DateRange entry) {
		this.trip = trip;
		selection = entry;
	}

	@Override
	public final void onClick(View view) {
		TripsAdapter.dispatchPeriodClick(trip, selection, view);
	}
}
