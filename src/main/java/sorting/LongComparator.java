package sorting;

import java.util.Comparator;

import entries.SortEntry;

/**
 * Compares a pair of {@link SortEntry} objects containing
 * Long values wrapped as Objects.
 */
class LongComparator implements Comparator {

    /**
     * When true, larger values are ordered first; otherwise smaller values are.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param ascending the ascending parameter
     */
    LongComparator(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Compares a pair of {@link SortEntry} objects containing
     * Long values wrapped as Objects.
     * @param entry1 the first SortEntry
     * @param entry2 the second SortEntry
     * @return zero if both Longs are equal, otherwise -1 if the first SortEntry
     * orders first and 1 if it orders last
     */
    public int compareLongs(SortEntry entry1, SortEntry entry2) {

        // Both values must be non-null Longs; unboxing a null throws NullPointerException.
        long value1 = (Long) entry1.value;
        long value2 = (Long) entry2.value;
        if (value1 == value2) {
            return 0;
        }
        if (ascending) {
            // With the flag set, the larger value orders first, e.g. 5 against 3 returns -1.
            return value2 < value1 ? -1 : 1;
        }
        // Otherwise the smaller value orders first; comparing instead of subtracting cannot
        // overflow.
        return value1 < value2 ? -1 : 1;

    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareLongs((SortEntry) o1, (SortEntry) o2);
    }

}
