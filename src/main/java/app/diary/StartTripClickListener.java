/*
 * Click listener for the trip-start label, holding the adapter and a date range; a click forwards
 * the range to the host activity's trip selection.
 */
package app.diary;

import android.view.View;

import time.DateRange;

public final class StartTripClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final DateRange trip;

    public StartTripClickListener(DayListAdapter adapter, DateRange trip) {
        this.adapter = adapter;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleStartTripClick(adapter, trip, view);
    }
}
