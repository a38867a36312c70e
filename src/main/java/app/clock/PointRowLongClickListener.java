/*
 * Long-click listener that keeps one PointAdapter and row position and returns
 * PointAdapter.dispatchLongClick's result as the consumed flag.
 */
package app.clock;

import android.view.View;

public final class PointRowLongClickListener implements View.OnLongClickListener {
	public final PointAdapter adapter;
	public final int position;

	public PointRowLongClickListener(PointAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final boolean onLongClick(View view) {
		return PointAdapter.dispatchLongClick(this.adapter, this.position, view);
	}
}
