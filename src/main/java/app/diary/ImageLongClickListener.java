/*
 * Long-click listener for a row's thumbnail; it forwards the day's folder to the photo opener's
 * long-click handling and returns true, marking the event consumed.
 */
package app.diary;

import android.view.View;

import app.filelist.PhotoFolder;

public final class ImageLongClickListener implements View.OnLongClickListener {
    public final DayListAdapter adapter;
    public final PhotoFolder day;

    public ImageLongClickListener(DayListAdapter adapter, PhotoFolder day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final boolean onLongClick(View view) {
        return DayListAdapter.handleImageLongClick(adapter, day, view);
    }
}
