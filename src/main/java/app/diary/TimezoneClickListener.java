/*
 * Click listener for a row's time zone label; a click hands the day's folder to the adapter, which
 * shows the time zone dialog for it.
 */
package app.diary;

import android.view.View;

import app.filelist.PhotoFolder;

public final class TimezoneClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final PhotoFolder day;

    public TimezoneClickListener(DayListAdapter adapter, PhotoFolder day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleTimezoneClick(adapter, day, view);
    }
}
