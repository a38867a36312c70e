/*
 * Click listener for a row's popup icon; a click sends the day's folder through the same
 * photo-opener call as a thumbnail long press.
 */
package app.diary;

import android.view.View;

import app.filelist.PhotoFolder;

public final class PopupClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final PhotoFolder day;

    public PopupClickListener(DayListAdapter adapter, PhotoFolder day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handlePopupClick(adapter, day, view);
    }
}
