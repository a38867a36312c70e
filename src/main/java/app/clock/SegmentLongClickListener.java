package app.clock;

import android.view.View;

/**
 * Receives a long click on a SegmentAdapter row; returning true consumes it.
 */
public interface SegmentLongClickListener {
	boolean onItemLongClick(View view, SegmentAdapter adapter, int position);
}
