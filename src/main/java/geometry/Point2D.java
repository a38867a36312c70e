package geometry;

/**
 * A point in screen pixels.
 */
public final class Point2D {
    public final float x;
    public final float y;

    public Point2D(final float x, final float y) {
        this.x = x;
        this.y = y;
    }
}
