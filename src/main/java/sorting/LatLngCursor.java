package sorting;

import app.database.cursor.MediaCursor;
import ranges.IndexRange;
import geo.GeoPoint2;

/**
 * A Cursor wrapper that searches MediaItems by the value of the longitude column.
 */
public class LatLngCursor extends MediaCursor {

    /*
     * The index of the latitude column.
     */
    private final int latitudeColumn;

    /*
     * The index of the longitude column.
     */
    private final int longitudeColumn;

    /**
     * Initializes this.
     * @param mediaCursor the MediaCursor to wrap
     */
    public LatLngCursor(MediaCursor mediaCursor) {

        // wrap the Cursor
        super(mediaCursor);

        // get the column indices
        latitudeColumn = mediaCursor.getColumnIndex("latitude");
        // Both columns must exist, since getColumnIndex returns -1 for a missing column.
        longitudeColumn = mediaCursor.getColumnIndex("longitude");

    }

    /**
     * Binary search for the first position whose longitude column value is
     * at least the given value.
     * @param latitude the given value
     * @return the position found, or -1 if there is none
     */
    private int firstPositionAtLeast(double latitude) {

        // get the count (if no media items, return immediately)
        int count = getCount();
        if (count == 0) {
            return -1;
        }

        // a range of positions (assume values increasing in position)
        IndexRange range = new IndexRange(0, count - 1);

        // Lower-bound search that needs rows in increasing longitude column order. For values 1,
        // 3, 5 and a bound of 4, the range narrows 0..2, then 2..2, and 2 is returned. For a bound
        // of 6 the range empties and -1 is returned.
        int center;
        int start;
        int end;
        do {

            // check the value of the center node
            center = range.start + (range.end - range.start) / 2;
            moveToPosition(center);
            // A value equal to the bound keeps the center in range, so the first of several equal
            // values is found.
            if (this.cursor.getDouble(longitudeColumn) < latitude) {

                // increase the range minimum to search above
                range.start = center + 1;
            } else {

                // decrease the range maximum to search below
                range.end = center;
            }

            start = range.start;
            end = range.end;

            // the range became empty
            if (start > end) {
                // The range empties only when the last candidate fell below the bound, leaving
                // start past it.
                if (start < getCount()) {
                    return range.start;
                }
                return -1;
            }

            // as long as a single node is not yet found
        } while (start != center || end != center);

        // return the index found
        return center;

    }

    /**
     * Binary search for the last position whose longitude column value is
     * at most the given value.
     * @param latitude the given value
     * @return the position found, or -1 if there is none
     */
    private int lastPositionAtMost(double latitude) {

        // get the count (if no media items, return immediately)
        int count = getCount();
        if (count == 0) {
            return -1;
        }

        // a range of positions (assume values increasing in position)
        IndexRange range = new IndexRange(0, count - 1);

        // Upper-bound search mirroring firstPositionAtLeast. The center rounds up, so setting
        // start to center still shrinks a two-position range. For values 1, 3, 5 and a bound of 4,
        // the result is 1.
        int center;
        int end;
        int start;
        do {

            // check the value of the center node
            center = range.start + (range.end - range.start + 1) / 2;
            moveToPosition(center);
            if (this.cursor.getDouble(longitudeColumn) > latitude) {

                // decrease the range maximum to search below
                range.end = center - 1;
            } else {

                // increase the range minimum to search above
                range.start = center;
            }

            end = range.end;
            start = range.start;

            // the range became empty
            if (end < start) {
                // end is -1 when every value exceeds the bound.
                if (end >= 0) {
                    return end;
                }
                return -1;
            }

            // as long as a single node is not yet found
        } while (start != center || end != center);

        // return the index found
        return center;

    }

    /**
     * Returns the latitude of the media item at the current position.
     * @return the latitude of the media item at the current position
     */
    @Override
    public Double getLatitude() {
        // Autoboxed from a primitive, so the result is never null.
        return this.cursor.getDouble(latitudeColumn);
    }

    /**
     * Returns the longitude of the media item at the current position.
     * @return the longitude of the media item at the current position
     */
    @Override
    public Double getLongitude() {
        return this.cursor.getDouble(longitudeColumn);
    }

    /**
     * The coordinates of the media item.
     */
    @Override
    public GeoPoint2 getLatLng() {
        // Always a new point, never null.
        return new GeoPoint2(this.cursor.getDouble(latitudeColumn),
                this.cursor.getDouble(longitudeColumn));
    }

    /**
     * Computes the range of positions between the given bounds.
     * @param minLatitude the lower bound
     * @param maxLatitude the upper bound
     * @return an IndexRange from the first position at or above minLatitude
     * to the last position at or below maxLatitude, or null if there is none
     */
    public IndexRange findRange(double minLatitude, double maxLatitude) {

        // get index of the first MediaItem at or above the lower bound
        int minIndex = this.firstPositionAtLeast(minLatitude);

        // get index of the last MediaItem at or below the upper bound
        int maxIndex = this.lastPositionAtMost(maxLatitude);

        // if both positions found
        if ((minIndex != -1) && (maxIndex != -1)) {

            // Both searches succeeding does not mean values lie between the bounds. Values 1 and 5
            // with bounds 2 and 4 give positions 1 and 0, so minIndex can exceed maxIndex.
            if ((minLatitude <= maxLatitude) && (minIndex > maxIndex)) {
                return null;
            }
            return new IndexRange(minIndex, maxIndex);
        }

        // if the bounds wrap around
        else if (minLatitude > maxLatitude) {

            // if only the minimum index was found
            if ((minIndex != -1) && (maxIndex == -1)) {

                // return the whole range from the minimum to the end
                return new IndexRange(minIndex, getCount() - 1);
            }

            // if only the maximum index was found
            else if ((minIndex == -1) && (maxIndex != -1)) {

                // return the whole range from the beginning to the maximum
                return new IndexRange(0, maxIndex);
            }

        }

        // return that there is no range
        return null;

    }

}
