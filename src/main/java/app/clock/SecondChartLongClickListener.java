/*
 * Long-click listener bound to one row position; it forwards through TrackListAdapter and returns
 * the listener's answer of whether the long click was consumed.
 */
package app.clock;

import android.view.View;

public final class SecondChartLongClickListener implements View.OnLongClickListener {
	public final TrackListAdapter adapter;
	public final int position;

	public SecondChartLongClickListener(TrackListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final boolean onLongClick(View view) {
		return TrackListAdapter.dispatchSecondChartLongClick(this.adapter, this.position, view);
	}
}
