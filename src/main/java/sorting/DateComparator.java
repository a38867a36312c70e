package sorting;

import java.util.Comparator;
import java.util.Date;

import entries.SortEntry;

/**
 * Compares a pair of {@link SortEntry} objects containing
 * Date values wrapped as Object values.
 */
class DateComparator implements Comparator {

    /**
     * Indicates whether this does an ascending (or descending) sort.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param ascending the ascending parameter
     */
    DateComparator(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Compares two dates.
     * @param entry1 the first date
     * @param entry2 the second date
     * @return negative or positive integer or zero depending on whether the first date
     * is strictly before, strictly after or the same as the second date
     */
    public int compareDates(SortEntry entry1, SortEntry entry2) {

        // sorted ascending
        if (ascending) {

            // both values are non-null
            if ((entry1.value != null) && (entry2.value != null)) {
                // Both dates present, so natural Date order applies, earlier first.
                return ((Date) entry1.value).compareTo((Date) entry2.value);
            }

            // first value is null and second value is non-null
            else if ((entry1.value == null) && (entry2.value != null)) {
                // In ascending order a null date sorts before every non-null date.
                return -1;
            }

            // first value is non-null and second value is null
            else if ((entry1.value != null) && (entry2.value == null)) {
                return 1;
            }

            // both values are null
            else {
                return 0;
            }
        }

        // sorted descending
        else {

            // both values are non-null
            if ((entry1.value != null) && (entry2.value != null)) {
                // Arguments are swapped so later dates come first.
                return ((Date) entry2.value).compareTo((Date) entry1.value);
            }

            // first value is null and second value is non-null
            else if ((entry1.value == null) && (entry2.value != null)) {
                // In descending order a null date sorts after every non-null date, mirroring the
                // ascending case.
                return 1;
            }

            // first value is non-null and second value is null
            else if ((entry1.value != null) && (entry2.value == null)) {
                return -1;
            }

            // both values are null
            else {
                return 0;
            }
        }

    }

    @Override
    public int compare(Object o1, Object o2) {
        // Throws ClassCastException if an argument is not a SortEntry or a non-null value is not a
        // Date.
        return compareDates((SortEntry) o1, (SortEntry) o2);
    }

}
