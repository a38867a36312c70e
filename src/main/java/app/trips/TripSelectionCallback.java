/*
 * Callback that receives the DateRange chosen by the user.
 */
package app.trips;

import time.DateRange;

public interface TripSelectionCallback {
	void onSelected(DateRange selection);
}
