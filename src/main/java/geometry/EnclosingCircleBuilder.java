package geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Builds the smallest enclosing circle of points (Welzl's incremental algorithm, expected linear
 * time on shuffled input).
 */
public final class EnclosingCircleBuilder {
    private EnclosingCircleBuilder() {
    }

    /**
     * One point gives a circle of radius 0 at that point; an empty list gives null.
     */
    public static EnclosingCircle build(final List<Point2D> points) {
        if (points.isEmpty()) return null;
        final List<Point2D> p = new ArrayList<>(points);
        // A fixed seed keeps the result stable from one redraw to the next.
        Collections.shuffle(p, new Random(p.size()));
        double cx = p.get(0).x, cy = p.get(0).y, r = 0;
        for (int i = 1; i < p.size(); i++) {
            final Point2D a = p.get(i);
            if (inside(a, cx, cy, r)) continue;
            // a lies on the boundary of the circle of the first i + 1 points
            cx = a.x;
            cy = a.y;
            r = 0;
            for (int j = 0; j < i; j++) {
                final Point2D b = p.get(j);
                if (inside(b, cx, cy, r)) continue;
                // a and b both lie on the boundary
                cx = (a.x + b.x) / 2.0;
                cy = (a.y + b.y) / 2.0;
                r = Math.hypot(a.x - cx, a.y - cy);
                for (int k = 0; k < j; k++) {
                    final Point2D c = p.get(k);
                    if (inside(c, cx, cy, r)) continue;
                    final double[] circle = circumcircle(a, b, c);
                    if (circle == null) {
                        // collinear: the two points farthest apart span the circle
                        final Point2D[] far = farthest(a, b, c);
                        cx = (far[0].x + far[1].x) / 2.0;
                        cy = (far[0].y + far[1].y) / 2.0;
                        r = Math.hypot(far[0].x - cx, far[0].y - cy);
                    } else {
                        cx = circle[0];
                        cy = circle[1];
                        r = circle[2];
                    }
                }
            }
        }
        return new EnclosingCircle(new Point2D((float) cx, (float) cy), (float) r);
    }

    private static boolean inside(final Point2D p, final double cx, final double cy, final double r) {
        return Math.hypot(p.x - cx, p.y - cy) <= r + 1e-3;
    }

    /** Centre x, y and radius of the circle through three points; null when collinear. */
    private static double[] circumcircle(final Point2D a, final Point2D b, final Point2D c) {
        final double bx = b.x - a.x, by = b.y - a.y;
        final double cx = c.x - a.x, cy = c.y - a.y;
        final double d = 2 * (bx * cy - by * cx);
        if (Math.abs(d) < 1e-9) return null;
        final double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        final double ux = (cy * b2 - by * c2) / d;
        final double uy = (bx * c2 - cx * b2) / d;
        return new double[]{a.x + ux, a.y + uy, Math.hypot(ux, uy)};
    }

    private static Point2D[] farthest(final Point2D a, final Point2D b, final Point2D c) {
        final double ab = Math.hypot(a.x - b.x, a.y - b.y);
        final double ac = Math.hypot(a.x - c.x, a.y - c.y);
        final double bc = Math.hypot(b.x - c.x, b.y - c.y);
        if (ab >= ac && ab >= bc) return new Point2D[]{a, b};
        return ac >= bc ? new Point2D[]{a, c} : new Point2D[]{b, c};
    }
}
