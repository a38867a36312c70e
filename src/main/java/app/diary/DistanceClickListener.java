/*
 * Click listener for a row's distance label, holding the adapter and that day's photo folder; a
 * click makes the adapter open the photo map for it.
 */
package app.diary;

import android.view.View;

import app.filelist.PhotoFolder;

public final class DistanceClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final PhotoFolder day;

    public DistanceClickListener(DayListAdapter adapter, PhotoFolder day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleDistanceClick(adapter, day, view);
    }
}
