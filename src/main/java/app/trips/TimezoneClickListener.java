/*
 * Click handler bound to one TripActivity; each click is forwarded to TripActivity.onTimezoneClick
 * with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

public final class TimezoneClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public TimezoneClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onTimezoneClick(activity, view);
	}
}
