/*
 * Callback the host activity implements; the adapter casts its activity to it.
 */
package app.diary;

import time.DateRange;

public interface TripSelectListener {

	void selectTrip(DateRange trip);

}
