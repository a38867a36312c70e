/*
 * Click listener for a stay's cover image that forwards the tap, with the clicked view, to
 * StayAdapter.handleClick for its folder.
 */
package stays;

import android.view.View;

import app.filelist.PhotoFolder;

public final class StayClickListener implements View.OnClickListener {

	public final StayAdapter adapter;
	public final PhotoFolder stay;

	public StayClickListener(StayAdapter adapter, PhotoFolder stay) {
		this.adapter = adapter;
		this.stay = stay;
	}

	@Override
	public final void onClick(View view) {
		StayAdapter.handleClick(this.adapter, this.stay, view);
	}

}
