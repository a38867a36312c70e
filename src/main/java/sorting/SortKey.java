package sorting;

import app.database.cursor.MediaCursor;

import java.util.Comparator;

/**
 * Supplies sort values for media items and a Comparator for them.
 */
public interface SortKey {

    /**
     * @return a Comparator that compares the sort entries built from sort values
     */
    Comparator getComparator();

    /**
     * Returns an Object corresponding to the given element such that
     * a Comparator can compare the objects returned for two elements'
     * to return an order.
     * @param cursor the MediaCursor pointed to the media item to get the value of
     * @return an Object corresponding to the given element
     */
    Object getSortValue(MediaCursor cursor);

}
