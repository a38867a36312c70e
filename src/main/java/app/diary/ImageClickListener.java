/*
 * Click listener for a row's thumbnail, holding the adapter and the day's photo folder; a click
 * hands the folder to the adapter's photo opener.
 */
package app.diary;

import android.view.View;

import app.filelist.PhotoFolder;

public final class ImageClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final PhotoFolder day;

    public ImageClickListener(DayListAdapter adapter, PhotoFolder day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleImageClick(adapter, day, view);
    }
}
