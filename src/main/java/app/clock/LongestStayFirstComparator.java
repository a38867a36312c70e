package app.clock;

import java.util.Comparator;

/**
 * Orders by duration, longest first, by swapping the arguments to Long.compare.
 */
public class LongestStayFirstComparator implements Comparator<TripGroup> {
	public int compareDescending(TripGroup o1, TripGroup o2) {
		return Long.compare(o2.getDuration(), o1.getDuration());
	}

	@Override
	public int compare(TripGroup o1, TripGroup o2) {
		return compareDescending(o1, o2);
	}
}
