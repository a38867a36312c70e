/*
 * Click listener for a row's map button, holding the adapter and the day's photo folder; a click
 * makes the adapter open the photo map for that folder.
 */
package app.diary;

import android.view.View;

import app.filelist.PhotoFolder;

public final class MapButtonClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final PhotoFolder day;

    public MapButtonClickListener(DayListAdapter adapter, PhotoFolder day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleMapButtonClick(adapter, day, view);
    }
}
