package sorting;

import java.util.Comparator;

import entries.SortEntry;

/**
 * Compares a pair of {@link SortEntry} objects containing
 * String values wrapped as Objects.
 */
class StringComparator implements Comparator {

    /**
     * Indicates whether this does an ascending (or descending) sort.
     */
    final boolean ascending;

    /**
     * Initializes this.
     * @param ascending the ascending parameter
     */
    StringComparator(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Compares a pair of {@link SortEntry} objects containing
     * String values wrapped as Objects,
     * ignoring case.
     * @param entry1 the first SortEntry object
     * @param entry2 the second SortEntry object
     * @return negative or positive integer or zero depending on whether the first string
     * is less than, greater than or equal to the second string
     */
    public int compareStrings(SortEntry entry1, SortEntry entry2) {

        if (ascending) {
            // Case is folded character by character before comparing; a null value throws
            // NullPointerException.
            return ((String) entry1.value).compareToIgnoreCase((String) entry2.value);
        } else {
            // Swapped arguments give descending order.
            return ((String) entry2.value).compareToIgnoreCase((String) entry1.value);
        }

    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStrings((SortEntry) o1, (SortEntry) o2);
    }

}
