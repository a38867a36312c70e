/*
 * Orders StayPlace values by duration, longest first, by swapping the operands passed to
 * Long.compare.
 */
package app.clock;

import java.util.Comparator;

public class LongestStayFirstComparator implements Comparator<StayPlace> {
	public int compareDescending(StayPlace o1, StayPlace o2) {
		return Long.compare(o2.getDuration(), o1.getDuration());
	}

	@Override
	public int compare(StayPlace o1, StayPlace o2) {
		return compareDescending(o1, o2);
	}
}
