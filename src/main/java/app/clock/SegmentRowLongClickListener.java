/*
 * Row long-click listener that forwards its fixed position to SegmentAdapter.dispatchLongClick and
 * returns the handler's result, where true marks the event consumed.
 */
package app.clock;

import android.view.View;

public final class SegmentRowLongClickListener implements View.OnLongClickListener {
    public final SegmentAdapter adapter;
    public final int position;

    public SegmentRowLongClickListener(SegmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        return SegmentAdapter.dispatchLongClick(adapter, position, v);
    }
}
