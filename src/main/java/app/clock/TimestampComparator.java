/*
 * Orders TrackPoints by ascending time, equal times comparing as 0; compare casts both arguments,
 * so other objects throw ClassCastException.
 */
package app.clock;

import java.util.Comparator;

public class TimestampComparator implements Comparator {

    public int compareTimes(TrackPoint t1, TrackPoint t2) {
    	if (t1.getTime() < t2.getTime())
			return -1;
		else if (t1.getTime() > t2.getTime())
			return 1;
		else
			return 0;
	}

	@Override
	public int compare(Object t1, Object t2) {
    	return this.compareTimes((TrackPoint)t1, (TrackPoint)t2);
	}
}
