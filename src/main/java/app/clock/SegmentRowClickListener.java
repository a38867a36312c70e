/*
 * Row click listener that hands its fixed row position and the tapped view to
 * SegmentAdapter.dispatchClick, which reaches the adapter's click handler.
 */
package app.clock;

import android.view.View;

public final class SegmentRowClickListener implements View.OnClickListener {
    public final SegmentAdapter adapter;
    public final int position;

    public SegmentRowClickListener(SegmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        SegmentAdapter.dispatchClick(adapter, position, v);
    }
}
