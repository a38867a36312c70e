/*
 * A fix value: a GeoPoint2 with optional accuracy and time. Equality and hash use all three, and a
 * null accuracy or time matches only null. The location must not be null for equals or hashCode to
 * work.
 */
package geo;

/**
 * A located position: a GeoPoint2 with the optional accuracy (metres) and fix time (ms).
 */
public final class GeoPoint {
    private final GeoPoint2 location;
    private final Float accuracy;
    private final Long time;

    public GeoPoint(final GeoPoint2 location) {
        this(location, null, null);
    }

    public GeoPoint(final GeoPoint2 location, final Float accuracy, final Long time) {
        this.location = location;
        this.accuracy = accuracy;
        this.time = time;
    }

    public GeoPoint2 getLocation() {
        return location;
    }

    /** Null when unknown. */
    public Float getAccuracy() {
        return accuracy;
    }

    /** Null when unknown. */
    public Long getTime() {
        return time;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint)) return false;
        final GeoPoint other = (GeoPoint) o;
        // Float.equals compares bit patterns, so 0.0f and -0.0f differ while two NaN accuracies
        // match.
        return location.equals(other.location)
                && (accuracy == null ? other.accuracy == null : accuracy.equals(other.accuracy))
                && (time == null ? other.time == null : time.equals(other.time));
    }

    @Override
    public int hashCode() {
        // With accuracy and time both null, the hash is the location hash times 961.
        return (location.hashCode() * 31 + (accuracy == null ? 0 : accuracy.hashCode())) * 31
                + (time == null ? 0 : time.hashCode());
    }
}
