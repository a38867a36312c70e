package app.clock;

import android.view.View;

/**
 * Long click on a PointAdapter item; the return value reports whether it was consumed.
 */
public interface PhotoLongClickListener {
	boolean onItemLongClick(View view, PointAdapter adapter, int position);
}
