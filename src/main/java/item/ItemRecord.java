package item;

import geo.GeoPoint2;

/**
 * A record with an optional position.
 */
public interface ItemRecord {

    /**
     * The position, or null when the record has none.
     */
    GeoPoint2 getLatLng();
}
