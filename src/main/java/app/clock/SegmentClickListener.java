package app.clock;

import android.view.View;

/**
 * Receives a click on a SegmentAdapter row with its position.
 */
public interface SegmentClickListener {
	void onItemClick(View view, SegmentAdapter adapter, int position);
}
