package stays;

import android.view.View;

import objects.ObjectCollection;

/**
 * Forwards an image tap to StayAdapter with the stay captured at bind time.
 */
public final class StayClickListener implements View.OnClickListener {

	public final StayAdapter adapter;
	public final ObjectCollection stay;

	public StayClickListener(StayAdapter adapter, ObjectCollection stay) {
		this.adapter = adapter;
		this.stay = stay;
	}

	@Override
	public final void onClick(View view) {
		StayAdapter.handleClick(this.adapter, this.stay, view);
	}

}
