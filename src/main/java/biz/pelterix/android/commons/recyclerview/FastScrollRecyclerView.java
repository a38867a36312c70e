/*
 * Draws a thin thumb at the right edge whose top follows the list's scroll offset, and lets a
 * press in the right-hand strip take over scrolling. A press there sets dragging, stops parents
 * from intercepting the gesture, and turns the finger's y into a fraction. Each move scrolls to
 * the item at that fraction and fetches its section name. While dragging, draw places the thumb at
 * the dragged fraction instead of the real offset and paints the name in a bubble left of the
 * strip; release or cancel ends the drag and redraws without it.
 */
package biz.pelterix.android.commons.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with a fast-scroll thumb on its right edge: dragging the thumb jumps to the same
 * fraction of the list and shows the adapter's section name (SectionedAdapter) in a bubble.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * An adapter that names the section of a position, e.g. its date, for the bubble.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float thumbWidth;
    private final float thumbHeight;
    /**
     * The strip that catches a press is touchWidth wide, wider than the drawn thumb.
     */
    private final float touchWidth;
    private boolean dragging = false;
    /**
     * The last clamped fraction; scrollFraction uses it while dragging, so the thumb follows the
     * finger rather than the layout's offset.
     */
    private float dragFraction;
    private String section;

    public FastScrollRecyclerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        thumbWidth = dp(6);
        thumbHeight = dp(48);
        touchWidth = dp(32);
        thumbPaint.setColor(0xaa888888);
        bubblePaint.setColor(0xdd333333);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(final float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** True when the content is taller than the view, so there is something to fast-scroll. */
    private boolean isScrollable() {
        return computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    /** The thumb position as a fraction 0..1 of the scrollable distance. */
    private float scrollFraction() {
        if (dragging) return dragFraction;
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // For example, range 1000 and offset 250 give 0.25. A range of 0 or less gives 0 instead
        // of dividing by it.
        return range <= 0 ? 0f : Math.min(1f, computeVerticalScrollOffset() / (float) range);
    }

    /**
     * Scrolls to the item at the given fraction of the adapter and remembers its section name.
     */
    void scrollToFraction(final float fraction) {
        final Adapter adapter = getAdapter();
        // With no items there is no position to go to, so the fraction and section stay as they
        // were.
        if (adapter == null || adapter.getItemCount() == 0) return;
        dragFraction = Math.max(0f, Math.min(1f, fraction));
        // For example, 101 items at fraction 0.5 give position 50, and fraction 1 gives the last
        // item, 100.
        final int position = Math.round(dragFraction * (adapter.getItemCount() - 1));
        final LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        section = adapter instanceof SectionedAdapter ? ((SectionedAdapter) adapter).getSectionName(position) : null;
        invalidate();
    }

    /** The section name shown while dragging, or null. */
    String getSection() {
        return dragging ? section : null;
    }

    private float fractionAt(final float y) {
        // The thumb's centre follows the finger. With height 1000 and thumb 100, y 50 gives 0, y
        // 950 gives 1 and y 550 gives 0.56. Values outside 0..1 are clamped later, and the max
        // keeps the divisor positive when the view is shorter than the thumb.
        return (y - thumbHeight / 2) / Math.max(1f, getHeight() - thumbHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent e) {
        // Only a down event in the strip starts a drag; returning true sends the rest of the
        // gesture to onTouchEvent.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && isScrollable()
                && e.getX() >= getWidth() - touchWidth) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            scrollToFraction(fractionAt(e.getY()));
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Without a drag the list scrolls by its normal touch handling.
        if (!dragging) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollToFraction(fractionAt(e.getY()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }
        // Every event of a drag is consumed, including ones not handled above.
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        if (!isScrollable()) return;
        // With height 1000 and thumb 100, fraction 0.5 puts the thumb's top at 450.
        final float top = scrollFraction() * (getHeight() - thumbHeight);
        rect.set(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight);
        canvas.drawRoundRect(rect, thumbWidth / 2, thumbWidth / 2, thumbPaint);
        final String text = getSection();
        if (text != null && !text.isEmpty()) {
            final float textWidth = textPaint.measureText(text);
            final float pad = dp(12);
            final float right = getWidth() - touchWidth;
            // The bubble's bottom sits at the thumb's centre, but never less than the bubble's own
            // height, so it is not cut off at the top.
            final float bottom = Math.max(top + thumbHeight / 2, textPaint.getTextSize() + 2 * pad);
            rect.set(right - textWidth - 2 * pad, bottom - textPaint.getTextSize() - 2 * pad, right, bottom);
            canvas.drawRoundRect(rect, pad, pad, bubblePaint);
            // The baseline sits one padding plus the descent above the bottom, so descenders stay
            // inside the bubble.
            canvas.drawText(text, rect.centerX(), rect.bottom - pad - textPaint.descent(), textPaint);
        }
    }
}
