package sorting;

import app.database.cursor.MediaCursor;

import java.util.Comparator;
import java.util.TimeZone;

/**
 * Sorts MediaItems.
 */
public class DateSortKey implements SortKey {

    /**
     * Whether to sort in ascending order.
     */
    private final boolean ascending;

    /*
     * The time zone used to read dates.
     */
    private final TimeZone timeZone;

    /**
     * Initializes this.
     * @param ascending true iff ascending
     * @param timeZone the time zone used to read dates
     */
    public DateSortKey(boolean ascending, TimeZone timeZone) {
        this.ascending = ascending;
        this.timeZone = timeZone;
    }

    @Override
    public Object getSortValue(MediaCursor cursor) {
        return cursor.getDate(this.timeZone);
    }

    @Override
    public Comparator getComparator() {
        // DateComparator accepts null dates, putting them first when ascending and last when
        // descending.
        return new DateComparator(ascending);
    }

}
