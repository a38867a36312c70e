package sorting;

import app.database.cursor.MediaCursor;

import java.util.Comparator;

/**
 * Sorts MediaItems.
 */
public class NameSortKey implements SortKey {

    /**
     * Whether to sort in ascending order.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param ascending true iff ascending
     */
    public NameSortKey(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public Object getSortValue(MediaCursor cursor) {
        // Every row needs a non-null description and name, since StringComparator throws on null.
        return cursor.getDescription().getName();
    }

    @Override
    public Comparator getComparator() {
        // Names compare ignoring case.
        return new StringComparator(ascending);
    }

}
