/*
 * Long-click listener for a stay's cover image that forwards to StayAdapter.handleLongClick and
 * returns its answer on whether the press was consumed.
 */
package stays;

import android.view.View;

import app.filelist.PhotoFolder;

public final class StayLongClickListener implements View.OnLongClickListener {

	public final StayAdapter adapter;
	public final PhotoFolder stay;

	public StayLongClickListener(StayAdapter adapter, PhotoFolder stay) {
		this.adapter = adapter;
		this.stay = stay;
	}

	@Override
	public final boolean onLongClick(View view) {
		return StayAdapter.handleLongClick(this.adapter, this.stay, view);
	}

}
