package sorting;

import android.database.Cursor;
import app.database.cursor.MediaCursor;
import entries.SortEntry;
import cluster.ClusterItem;

import java.util.Arrays;

/**
 * An object containing a sorted sequence of Android database rows.
 */
public class SortedCursor extends MediaCursor {

    /**
     * The number of rows in the table.
     */
    private final int count;

    /**
     * A permutation of numbers between 0 and count - 1
     * defining the sort order.
     */
    private final int[] order;

    /**
     * The index of the current row in the table,
     * or -1 if before the first, or count if after
     * the last.
     */
    private int position;

    /**
     * Initializes this.
     * @param table the table to sort rows of
     */
    public SortedCursor(Cursor table) {

        // hold on to the cursor
        super(table);

        // initialize the position
        position = -1;

        // get the count
        count = table.getCount();

        // create a search order
        order = new int[count];
        // Identity permutation, so rows keep table order until sortBy runs.
        for (int index = (count - 1); index >= 0; index--) {
            order[index] = index;
        }

    }

    /**
     * @return the number of rows in the table
     */
    @Override
    public int getCount() {
        // Fixed at construction from the wrapped table's count.
        return count;
    }

    /**
     * @return the position of the current row
     */
    @Override
    public int getPosition() {
        return position;
    }

    /**
     * @return true iff the current position is after the last row
     */
    @Override
    public boolean isAfterLast() {
        return (position == count);
    }

    /**
     * Locates the row with a given key.
     * @param clusterItem the key to search for
     * @return true iff the node was found, such that it is now the current node
     */
    public boolean moveToKey(ClusterItem clusterItem) {

        // for each row in the table
        cursor.moveToFirst();
        // Scans raw rows through the wrapped cursor, then maps the matching raw row to its sorted
        // position. Because order is a permutation, iterating its values visits every position
        // once. The worst case costs count squared steps.
        for (int previousPosition = 0; previousPosition < count; previousPosition++) {

            // if this row has the given key
            if (getNodeObjectKey().equals(clusterItem)) {

                // for each position
                for (int nextPosition : order) {

                    // if the position found matches the row found
                    if (order[nextPosition] == previousPosition) {

                        // set to that position
                        position = nextPosition;

                        // return that the entry was found
                        return true;

                    }

                }

            }

            // move to the next row
            cursor.moveToNext();
        }

        // indicate that no item was found
        position = -1;

        // return false
        return false;
    }

    @Override
    public boolean moveToFirst() {

        // if the table is empty
        if (count == 0) {
            return false;
        }

        position = 0;
        // position counts in sorted order; order maps it to the raw row the wrapped cursor uses.
        return cursor.moveToPosition(order[0]);

    }

    @Override
    public boolean moveToLast() {

        // if the table is empty
        if (count == 0) {
            return false;
        }

        position = count - 1;
        return cursor.moveToPosition(order[position]);

    }

    @Override
    public boolean moveToNext() {

        // if there is a next position
        if ((position + 1) < count) {
            // Pre-increment advances the sorted position before mapping it to a raw row.
            return cursor.moveToPosition(order[++position]);
        }

        // sets to after the last position
        position = count;
        // Both cursors hold count rows, so raw position count is also after-last.
        cursor.moveToPosition(position);
        return false;

    }

    @Override
    public boolean moveToPosition(int position) {

        // if the position is out of bounds
        if ((position < 0) || (position >= count)) {

            // if the position is -1 or count (positioned before or after all rows)
            if ((position == -1) || (position == count)) {
                // -1 and count are passed through unmapped, since they mean before-first and
                // after-last in both cursors.
                this.position = position;
                return cursor.moveToPosition(position);
            }

            // out of bounds
            return false;

        }

        // move to the given position
        this.position = position;
        return cursor.moveToPosition(order[position]);

    }

    /**
     * Sorts the rows in this.
     * @param sortKey a SortKey to sort these MediaItems
     */
    public void sortBy(SortKey sortKey) {

        // create an array of sort entries
        SortEntry[] toSort = new SortEntry[count];

        // for each row from the first row
        cursor.moveToFirst();
        // Values are read in raw row order, so each SortEntry index is a raw row.
        for (int index = 0; index < count; index++) {

            // create a sort entry associated with the row
            toSort[index] = new SortEntry(sortKey.getSortValue(this), index);

            // move to the next row
            cursor.moveToNext();

        }

        // sort values
        Arrays.sort(toSort, sortKey.getComparator());

        // build the new permutation
        for (int index = 0; index < count; index++) {
            // Arrays.sort is stable for objects, so equal values keep raw row order. Entries
            // sorted with indices 2, 0, 1 make raw row 2 the first position. position is left
            // unchanged by this pass.
            order[index] = toSort[index].index;
        }

    }

}
