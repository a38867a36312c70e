package geo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A plain latitude/longitude point in degrees, with the distance helpers the app uses.
 */
public final class GeoPoint2 implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double METRES_PER_MILE = 1609.344;
    /** Length of one degree of latitude (or of longitude at the equator) in metres. */
    private static final double METRES_PER_DEGREE = EARTH_RADIUS * Math.PI / 180.0;

    private final double latitude;
    private final double longitude;

    public GeoPoint2(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads what write produces: latitude, then longitude, as doubles.
     */
    public GeoPoint2(final DataInputStream in) throws IOException {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public void write(final DataOutputStream out) throws IOException {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double distance(final GeoPoint2 a, final GeoPoint2 b) {
        final double lat1 = Math.toRadians(a.latitude);
        final double lat2 = Math.toRadians(b.latitude);
        final double sinLat = Math.sin((lat2 - lat1) / 2);
        final double sinLng = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
        final double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Great-circle distance in statute miles. */
    public static double distanceMiles(final GeoPoint2 a, final GeoPoint2 b) {
        return distance(a, b) / METRES_PER_MILE;
    }

    /**
     * Cheap lower bound in metres: the larger of the north-south gap and the east-west gap
     * measured on the parallel nearer a pole. Never more than the true distance away from the
     * poles.
     */
    public static double distanceBound(final GeoPoint2 a, final GeoPoint2 b) {
        final double north = Math.abs(a.latitude - b.latitude) * METRES_PER_DEGREE;
        final double maxLat = Math.max(Math.abs(a.latitude), Math.abs(b.latitude));
        final double east = longitudeGap(a, b) * METRES_PER_DEGREE * Math.cos(Math.toRadians(maxLat));
        return Math.max(north, east);
    }

    /**
     * Equirectangular estimate in metres: close to the true distance for nearby points.
     */
    public static double distanceEstimate(final GeoPoint2 a, final GeoPoint2 b) {
        final double meanLat = Math.toRadians((a.latitude + b.latitude) / 2);
        final double x = longitudeGap(a, b) * Math.cos(meanLat);
        final double y = a.latitude - b.latitude;
        return Math.sqrt(x * x + y * y) * METRES_PER_DEGREE;
    }

    /** North-south gap in miles. */
    public static double latitudeGapMiles(final GeoPoint2 a, final GeoPoint2 b) {
        return Math.abs(a.latitude - b.latitude) * METRES_PER_DEGREE / METRES_PER_MILE;
    }

    /** East-west gap in miles, on the parallel nearer a pole. */
    public static double longitudeGapMiles(final GeoPoint2 a, final GeoPoint2 b) {
        final double maxLat = Math.max(Math.abs(a.latitude), Math.abs(b.latitude));
        return longitudeGap(a, b) * Math.cos(Math.toRadians(maxLat)) * METRES_PER_DEGREE / METRES_PER_MILE;
    }

    /** Longitude difference in degrees, the short way round (0..180). */
    private static double longitudeGap(final GeoPoint2 a, final GeoPoint2 b) {
        final double gap = Math.abs(a.longitude - b.longitude) % 360.0;
        return gap > 180.0 ? 360.0 - gap : gap;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint2)) return false;
        final GeoPoint2 other = (GeoPoint2) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }
}
