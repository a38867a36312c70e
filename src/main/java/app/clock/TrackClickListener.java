package app.clock;

import android.view.View;

/**
 * Receives a click on a TrackListAdapter row or chart, with its position.
 */
public interface TrackClickListener {
	void onItemClick(View view, TrackListAdapter adapter, int position);
}
