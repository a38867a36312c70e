/*
 * Click listener bound to one row position; it forwards taps on the second chart through
 * TrackListAdapter to the adapter's click listener.
 */
package app.clock;

import android.view.View;

public final class SecondChartClickListener implements View.OnClickListener {
	public final TrackListAdapter adapter;
	public final int position;

	public SecondChartClickListener(TrackListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		TrackListAdapter.dispatchSecondChartClick(this.adapter, this.position, view);
	}
}
