package sorting;

import app.database.cursor.MediaCursor;
import geo.GeoPoint2;

import java.util.Comparator;

/**
 * Sorts items based on distance from a geolocation.
 */
public class DistanceSortKey implements SortKey {

    /**
     * The geolocation to sort with respect to.
     */
    private final GeoPoint2 target;

    /**
     * Whether to sort in ascending order.
     */
    private final boolean ascending;

    /**
     * Initializes this.
     * @param target the geolocation to sort with respect to
     * @param ascending whether to sort in ascending order
     */
    public DistanceSortKey(GeoPoint2 target, boolean ascending) {
        this.target = target;
        this.ascending = ascending;
    }

    @Override
    public Object getSortValue(MediaCursor cursor) {

        // if there is no target position, set distance to maximum
        if (this.target == null) {
            // With no target every item gets the same value, so the stable sort keeps row order.
            return Double.MAX_VALUE;
        }

        // if the current position is null, set distance to maximum
        GeoPoint2 position = cursor.getLatLng();
        if (position == null) {
            // Items without a position sort after all located items when ascending, and before
            // them when descending.
            return Double.MAX_VALUE;
        }

        // set distance to distance to target location
        return GeoPoint2.distance(position, this.target);

    }

    @Override
    public Comparator getComparator() {
        // Values here are never null, as DoubleComparator requires.
        return new DoubleComparator(ascending);
    }

}
