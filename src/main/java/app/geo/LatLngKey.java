package app.geo;

import geo.GeoPoint2;

/**
 * Map key for a coordinate that matches points equal to within 1e-6 degrees (rounded to the
 * micro-degree), so a coordinate read back from a backup finds its row.
 */
public final class LatLngKey {
    private final long lat;
    private final long lng;

    public LatLngKey(final GeoPoint2 point) {
        this.lat = Math.round(point.getLatitude() * 1e6);
        this.lng = Math.round(point.getLongitude() * 1e6);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngKey)) return false;
        final LatLngKey other = (LatLngKey) o;
        return lat == other.lat && lng == other.lng;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(lat) + Long.hashCode(lng);
    }
}
