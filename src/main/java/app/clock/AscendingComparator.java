/*
 * Orders StayPlace values by start time, earliest first, using Long.compare so no subtraction can
 * overflow.
 */
package app.clock;

import java.util.Comparator;

public class AscendingComparator implements Comparator<StayPlace> {
	public int compareAscending(StayPlace o1, StayPlace o2) {
		return Long.compare(o1.getStartTime(), o2.getStartTime());
	}

	@Override
	public int compare(StayPlace o1, StayPlace o2) {
		return compareAscending(o1, o2);
	}
}
