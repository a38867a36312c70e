/*
 * Click listener bound to one row's day key; a click hands the key to the adapter, which sends a
 * day activity intent to the host.
 */
package app.diary;

import android.view.View;

public final class DayOpenListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final String day;

    public DayOpenListener(DayListAdapter adapter, String day) {
        this.adapter = adapter;
        this.day = day;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleOpenDay(adapter, day, view);
    }
}
