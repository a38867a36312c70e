/*
 * Long-click listener for a whole TrackListAdapter row; it carries the bound position and returns
 * the adapter listener's consumed flag.
 */
package app.clock;

import android.view.View;

public final class RowLongClickListener implements View.OnLongClickListener {
	public final TrackListAdapter adapter;
	public final int position;

	public RowLongClickListener(TrackListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final boolean onLongClick(View view) {
		return TrackListAdapter.dispatchRowLongClick(this.adapter, this.position, view);
	}
}
