/*
 * Orders trips by start time, then by end time when starts are equal, so trips spanning 1–5 and
 * 1–3 sort with 1–3 first.
 */
package app.trips;

import eu.brisario.photomap.trips.Trip;

import java.util.Comparator;

public class TripComparator implements Comparator<Trip> {
	public int compareTrips(Trip a, Trip b) {
    	if (a.getDateRange().getStart() < b.getDateRange().getStart()) return -1;
    	if (a.getDateRange().getStart() > b.getDateRange().getStart()) return 1;
    	return Long.compare(a.getDateRange().getEnd(), b.getDateRange().getEnd());
	}

	@Override
	public int compare(Trip a, Trip b) {
		return compareTrips(a, b);
	}
}
