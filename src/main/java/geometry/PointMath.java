package geometry;

/**
 * Arithmetic on screen points.
 */
public final class PointMath {
    private PointMath() {
    }

    /** Euclidean distance in pixels. */
    public static double distance(final Point2D a, final Point2D b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
