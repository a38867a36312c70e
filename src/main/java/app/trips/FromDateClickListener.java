/*
 * Click handler bound to one TripActivity; each click is forwarded to TripActivity.onFromDateClick
 * with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

public final class FromDateClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public FromDateClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onFromDateClick(activity, view);
	}
}
