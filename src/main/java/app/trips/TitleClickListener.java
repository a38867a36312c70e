/*
 * Click handler bound to one TripActivity; each click is forwarded to TripActivity.onTitleClick
 * with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

public final class TitleClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public TitleClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onTitleClick(activity, view);
	}
}
