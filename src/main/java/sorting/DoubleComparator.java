package sorting;

import java.util.Comparator;

import entries.SortEntry;

/**
 * Compares a pair of {@link SortEntry} objects containing
 * Double values wrapped as Objects.
 */
class DoubleComparator implements Comparator {

    /**
     * Indicates whether this does an ascending (or descending) sort.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param ascending the ascending parameter
     */
    DoubleComparator(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Compares a pair of {@link SortEntry} objects containing
     * Double values wrapped as Objects.
     * @param entry1 the first unwrapped Double
     * @param entry2 the second unwrapped Double
     * @return negative or positive integer or zero depending on whether the first Double
     * is less than, greater than or equal to the second Double
     */
    public int compareDoubles(SortEntry entry1, SortEntry entry2) {

        if (ascending) {
            // Unboxing throws NullPointerException on a null value; Double.compare puts NaN above
            // every number and -0.0 below 0.0.
            return Double.compare((Double) entry1.value, (Double) entry2.value);
        } else {
            // Swapped arguments reverse the order, so larger values come first.
            return Double.compare((Double) entry2.value, (Double) entry1.value);
        }

    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDoubles((SortEntry) o1, (SortEntry) o2);
    }

}
