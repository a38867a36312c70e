package geometry;

/**
 * The smallest circle that encloses a group of screen points.
 */
public final class EnclosingCircle {
    private final Point2D center;
    private final float radius;

    public EnclosingCircle(final Point2D center, final float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point2D getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
