/*
 * Click listener for a whole TrackListAdapter row; it carries the position captured at bind time
 * and forwards to the adapter's click listener.
 */
package app.clock;

import android.view.View;

public final class RowClickListener implements View.OnClickListener {
	public final TrackListAdapter adapter;
	public final int position;

	public RowClickListener(TrackListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		TrackListAdapter.dispatchRowClick(this.adapter, this.position, view);
	}
}
