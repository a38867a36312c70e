/*
 * Click listener that keeps one PointAdapter and row position and forwards the click through
 * PointAdapter.dispatchClick.
 */
package app.clock;

import android.view.View;

public final class PointRowClickListener implements View.OnClickListener {
	public final PointAdapter adapter;
	public final int position;

	public PointRowClickListener(PointAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		PointAdapter.dispatchClick(this.adapter, this.position, view);
	}
}
