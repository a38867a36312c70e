/*
 * Segment built only from a start time, an end time and a center point. Duration is end minus
 * start, while distance, altitude and both speeds are reported as zero.
 */
package app.clock;

/**
 * A class describing a range of (recorded) GPS locations
 */

public class TripSummary implements Segment {
    final long startTime;
    final long endTime;
    final geo.GeoPoint2 center;

    public TripSummary(long startTime, long endTime, geo.GeoPoint2 center) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.center = center;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public long getEndTime() {
        return this.endTime;
    }

    @Override
    public double getDistance() {
        return 0;
    }

    @Override
    public Double getAltitude() {
        return (double) 0;
    }

    @Override
    public long getDuration() {
        // Example: start 1000 and end 61000 give 60000; an end before the start gives a negative
        // result.
        return this.endTime - this.startTime;
    }

    @Override
    public double getMaxSpeed() {
        return 0;
    }

    @Override
    public double getAverageSpeed() {
        return 0;
    }

    public geo.GeoPoint2 getCenter() {
        return center;
    }
}
