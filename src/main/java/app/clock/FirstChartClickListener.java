/*
 * Click listener bound to one row position; it forwards taps on the first chart through
 * TrackListAdapter to the adapter's click listener.
 */
package app.clock;

import android.view.View;

public final class FirstChartClickListener implements View.OnClickListener {
	public final TrackListAdapter adapter;
	public final int position;

	public FirstChartClickListener(TrackListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		TrackListAdapter.dispatchFirstChartClick(this.adapter, this.position, view);
	}
}
