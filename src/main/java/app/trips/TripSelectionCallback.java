package app.trips;

import dates.DateRange;

/**
 * Receives the date range the user selected.
 */
public interface TripSelectionCallback {
	void onSelected(DateRange selection);
}
