package app.diary;

import app.range.DateRange;

/**
 * DayListAdapter casts its activity to this type, so that activity must implement it.
 */
public interface TripSelectListener {

	void selectTrip(DateRange trip);

}
