/*
 * Click handler bound to one TripActivity; each click is forwarded to
 * TripActivity.onLongDescrClick with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

public final class LongDescrClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public LongDescrClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onLongDescrClick(activity, view);
	}
}
