/*
 * Integer pixel pair compared by both coordinates, for use as a hash key.
 */
package projections;

/**
 * An integer pixel position, usable as a set key.
 */
public final class IntPoint {
    public final int x;
    public final int y;

    public IntPoint(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof IntPoint)) return false;
        final IntPoint other = (IntPoint) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // (1, 0) and (0, 31) both hash to 31; equals still tells them apart.
        return 31 * x + y;
    }
}
