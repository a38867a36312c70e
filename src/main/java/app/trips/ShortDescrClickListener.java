/*
 * Click handler bound to one TripActivity; each click is forwarded to
 * TripActivity.onShortDescrClick with the clicked view.
 */
package app.trips;

import android.view.View;

import eu.brisario.photomap.trips.TripActivity;

public final class ShortDescrClickListener implements View.OnClickListener {
	public final TripActivity activity;

	public ShortDescrClickListener(TripActivity trip) {
		activity = trip;
	}

	@Override
	public final void onClick(View view) {
		TripActivity.onShortDescrClick(activity, view);
	}
}
