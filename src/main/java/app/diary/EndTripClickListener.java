/*
 * Click listener for the trip-end label, holding the adapter and a date range; a click forwards
 * the range to the host activity's trip selection.
 */
package app.diary;

import android.view.View;

import time.DateRange;

public final class EndTripClickListener implements View.OnClickListener {
    public final DayListAdapter adapter;
    public final DateRange trip;

    public EndTripClickListener(DayListAdapter adapter, DateRange trip) {
        this.adapter = adapter;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view) {
        DayListAdapter.handleEndTripClick(adapter, trip, view);
    }
}
