package app.clock;

import java.io.Serializable;

/**
 * A cluster of location points, keeping the sums of their coordinates, their count
 * and the time span they cover
 */

public class LocationCluster implements Serializable {

    double latSum;
    double lngSum;
    int count;
    private geo.GeoPoint2 center;
    private final long startTime;
    private long endTime;

    /**
     * Built from two points, so count starts at 2 and getCenter never divides by zero. Arguments
     * come latitude first.
     */
    LocationCluster(double lat1, double lng1, double lat2, double lng2, long startTime, long endTime) {
        this.latSum = lat1 + lat2;
        this.lngSum = lng1 + lng2;
        this.count = 2;
        this.center = null;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    void addPoint(double lat, double lng, long time) {
        this.latSum += lat;
        this.lngSum += lng;
        this.count += 1;
        // Drop the cached center so the next getCenter recomputes from the new sums.
        this.center = null;

        // Only endTime moves; a point earlier than startTime does not widen the span.
        if (time > endTime) {
            endTime = time;
        }
    }

    public geo.GeoPoint2 getCenter() {
        if (this.center == null) {
            this.center =  new geo.GeoPoint2(this.latSum / this.count, this.lngSum / this.count);
        }
        return this.center;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
