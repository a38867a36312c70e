package stays;

import android.view.View;

import objects.ObjectCollection;

/**
 * Forwards an image long press to StayAdapter; the result decides whether the press is consumed.
 */
public final class StayLongClickListener implements View.OnLongClickListener {

	public final StayAdapter adapter;
	public final ObjectCollection stay;

	public StayLongClickListener(StayAdapter adapter, ObjectCollection stay) {
		this.adapter = adapter;
		this.stay = stay;
	}

	@Override
	public final boolean onLongClick(View view) {
		return StayAdapter.handleLongClick(this.adapter, this.stay, view);
	}

}
