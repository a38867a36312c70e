/*
 * Click listener for a stay row's map button that forwards the folder and the clicked view to
 * StayAdapter.handleMapClick.
 */
package stays;

import android.view.View;

import app.filelist.PhotoFolder;

public final class StayMapListener implements View.OnClickListener {

	public final StayAdapter adapter;
	public final PhotoFolder stay;

	public StayMapListener(StayAdapter adapter, PhotoFolder stay) {
		this.adapter = adapter;
		this.stay = stay;
	}

	@Override
	public final void onClick(View view) {
		StayAdapter.handleMapClick(this.adapter, this.stay, view);
	}

}
