package app.clock;

import android.view.View;

/**
 * Long-click counterpart of TrackClickListener; returning true consumes the event.
 */
public interface TrackLongClickListener {
	boolean onItemLongClick(View view, TrackListAdapter adapter, int position);
}
