package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

/**
 * Forwards start time clicks to TripActivity.onFromTimeClick with the captured activity.
 */
public final class FromTimeClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public FromTimeClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onFromTimeClick(activity, view);
	}
}
