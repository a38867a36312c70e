package geo;

import java.io.Serializable;

/**
 * A circle on the earth: centre and radius in metres. Filter of the "surroundings" folders.
 */
public final class CircleSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    public final GeoPoint2 center;
    public final float radius;

    public CircleSpec(final GeoPoint2 center, final float radius) {
        this.center = center;
        this.radius = radius;
    }

    /** True when the point lies on or inside the circle. */
    public boolean contains(final GeoPoint2 point) {
        return GeoPoint2.distance(center, point) <= radius;
    }
}
