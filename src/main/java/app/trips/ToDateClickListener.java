/*
 * Click handler bound to one TripActivity; each click is forwarded to TripActivity.onToDateClick
 * with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

public final class ToDateClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public ToDateClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onToDateClick(activity, view);
	}
}
