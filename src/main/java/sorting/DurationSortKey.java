package sorting;

import app.database.cursor.MediaCursor;

import java.util.Comparator;

/**
 * Sorts MediaItems.
 */
public class DurationSortKey implements SortKey {

    /**
     * Whether to sort in ascending order.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param ascending true iff ascending
     */
    public DurationSortKey(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public Object getSortValue(MediaCursor cursor) {
        return cursor.getRefreshTime();
    }

    @Override
    public Comparator getComparator() {
        // Inverted for LongComparator, whose true flag orders larger values first.
        return new LongComparator(!this.ascending);
    }

}
