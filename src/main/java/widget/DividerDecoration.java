package widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps a gap of the given width between grid cells: every cell is inset by half of it on each
 * side (the odd pixel goes right and bottom), so two neighbours are the full width apart.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int before;
    private final int after;

    public DividerDecoration(final int dividerPixels) {
        this.before = dividerPixels / 2;
        this.after = dividerPixels - before;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
            final RecyclerView.State state) {
        outRect.set(before, before, after, after);
    }
}
