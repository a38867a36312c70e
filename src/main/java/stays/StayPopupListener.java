/*
 * Click listener for a stay row's popup button that forwards the folder and the clicked view to
 * StayAdapter.handlePopup.
 */
package stays;

import android.view.View;

import app.filelist.PhotoFolder;

public final class StayPopupListener implements View.OnClickListener {

	public final StayAdapter adapter;
	public final PhotoFolder stay;

	public StayPopupListener(StayAdapter adapter, PhotoFolder stay) {
		this.adapter = adapter;
		this.stay = stay;
	}

	@Override
	public final void onClick(View view) {
		StayAdapter.handlePopup(this.adapter, this.stay, view);
	}

}
