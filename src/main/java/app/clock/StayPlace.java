/*
 * Merges LocationClusters into one place. The constructor takes the first cluster and addSegment
 * appends more, and the center stays the mean of all their raw points rather than of cluster
 * centers.
 */
package app.clock;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of LocationClusters, keeping the center of all their points
 */

public class StayPlace {

    private final List segments = new ArrayList<>();

    private double latSum;
    private double lngSum;
    private int count;
    private geo.GeoPoint2 center;

    StayPlace(LocationCluster lc) {
        this.segments.add(lc);

        // Raw sums and the count are copied so that later merges weight each cluster by its number
        // of points.
        latSum = lc.latSum;
        lngSum = lc.lngSum;
        count = lc.count;
        center = lc.getCenter();
    }

    void addSegment(LocationCluster lc) {
        this.segments.add(lc);

        this.latSum += lc.latSum;
        this.lngSum += lc.lngSum;
        this.count += lc.count;

        // Example: lat sums 10 over 2 points and 33 over 3 points give 43 / 5 = 8.6.
        double lat = this.latSum / this.count;
        double lng = this.lngSum / this.count;
        this.center = new geo.GeoPoint2(lat, lng);
    }

    public geo.GeoPoint2 getCenter() {
        return this.center;
    }

    public long getDuration() {
        long sum = 0;
        for (Object o : segments) {
            LocationCluster lc = (LocationCluster) o;
            sum += lc.getDuration();
        }
        return sum;
    }

    public long getStartTime() {
        long min = Long.MAX_VALUE;
        for (Object o : segments) {
            LocationCluster lc = (LocationCluster) o;
            if (lc.getStartTime() < min)
                min = lc.getStartTime();
        }
        return min;
    }

    public List getSegments() {
        return this.segments;
    }
}
