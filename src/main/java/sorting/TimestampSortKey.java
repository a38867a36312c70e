package sorting;

import app.database.cursor.MediaCursor;

import java.util.Comparator;

/**
 * Sorts items by time.
 */
public class TimestampSortKey implements SortKey {

    /**
     * True iff sorting in ascending order.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param ascending true iff sorting in ascending order
     */
    public TimestampSortKey(boolean ascending) {
        this.ascending = ascending;
    }


    /**
     * @param cursor the cursor pointing to the item to sort
     * @return the modified time of the current item
     */
    @Override
    public Object getSortValue(MediaCursor cursor) {

        // return time
        return cursor.getModifiedTime();

    }

    @Override
    public Comparator getComparator() {
        // Inverted because LongComparator orders larger values first when its flag is true.
        // Ascending here therefore puts smaller times first.
        return new LongComparator(!ascending);
    }

}
