/*
 * Wraps a point cluster keyed by integer ids with screen coordinates and adds the range of
 * distances of its points. ClusterLayer passes cursor positions as ids and turns the range into
 * the marker's distance label.
 */
package eu.brisario.photomap.ar;

import android.graphics.Rect;

import geometry.EnclosingCircle;
import geometry.Point2D;

import java.util.List;

/**
 * A screen cluster of cursor rows. minDistance and maxDistance hold the smallest and largest
 * distance passed in.
 */
public class Cluster {

    final app.photomap.Cluster points;
    double minDistance;
    double maxDistance;

    public Cluster(int id, int x, int y, double distance) {
        points = new app.photomap.Cluster(id, x, y);
        this.minDistance = distance;
        this.maxDistance = distance;
    }

    public void addPoint(int id, int x, int y, double distance) {
        points.addItem(id, x, y);
        // The range only widens, e.g. 10 to 50 stays 10 to 50 after adding a point at 30.
        if (distance < this.minDistance) {
            this.minDistance = distance;
        }
        if (distance > this.maxDistance) {
            this.maxDistance = distance;
        }
    }

    public void mergeFrom(Cluster toMerge) {
        points.merge(toMerge.points);
        // Merging keeps the smaller minimum and the larger maximum, e.g. 10 to 50 merged with 5 to
        // 30 gives 5 to 50.
        if (toMerge.minDistance < this.minDistance) {
            this.minDistance = toMerge.minDistance;
        }
        if (toMerge.maxDistance > this.maxDistance) {
            this.maxDistance = toMerge.maxDistance;
        }
    }

    public EnclosingCircle getCircle() {
        return points.getEnclosingCircle();
    }

    public List getItems() {
        return points.getIds();
    }

    public Rect getBounds() {
        return points.bounds;
    }

    public Point2D getCenter() {
        return points.getCenter();
    }

    public int getCount() {
        return points.getSize();
    }
}
