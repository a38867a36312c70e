package projections;

import geo.GeoPoint2;
import geometry.Point2D;

/**
 * Web Mercator projection onto a square world of size x size pixels at zoom 0 (doubled at
 * each zoom level), origin at the top left (180 W, 85.05 N).
 */
public final class Projection {
    /** Latitude limit of the square Mercator world. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final int size;

    public Projection(final int size) {
        this.size = size;
    }

    public Point2D project(final double latitude, final double longitude, final int zoom) {
        final double world = worldSize(zoom);
        final double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        final double sin = Math.sin(Math.toRadians(lat));
        final double x = (longitude + 180.0) / 360.0 * world;
        final double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        return new Point2D((float) x, (float) y);
    }

    public GeoPoint2 unproject(final float x, final float y, final int zoom) {
        final double world = worldSize(zoom);
        final double longitude = x / world * 360.0 - 180.0;
        final double n = Math.PI * (1 - 2 * y / world);
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint2(latitude, longitude);
    }

    private double worldSize(final int zoom) {
        return size * Math.pow(2, zoom);
    }
}
