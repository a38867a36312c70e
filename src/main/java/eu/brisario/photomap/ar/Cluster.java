package eu.brisario.photomap.ar;

import android.graphics.Rect;

import geometry.Hull;
import geometry.Point2D;

import java.util.List;

/**
 * A screen cluster of cursor rows. minBearing and maxBearing hold the smallest and largest
 * distance passed in.
 */
public class Cluster {

    final app.photomap.Cluster points;
    double minBearing;
    double maxBearing;

    /**
     * id is the cursor row position; x and y are screen pixels.
     */
    public Cluster(int id, int x, int y, double distance) {
        points = new app.photomap.Cluster(id, x, y);
        this.minBearing = distance;
        this.maxBearing = distance;
    }

    public void addPoint(int id, int x, int y, double distance) {
        points.addItem(id, x, y);
        if (distance < this.minBearing) {
            this.minBearing = distance;
        }
        if (distance > this.maxBearing) {
            this.maxBearing = distance;
        }
    }

    /**
     * The distance range widens to cover both clusters; toMerge is left unchanged.
     */
    public void mergeFrom(Cluster toMerge) {
        points.merge(toMerge.points);
        if (toMerge.minBearing < this.minBearing) {
            this.minBearing = toMerge.minBearing;
        }
        if (toMerge.maxBearing > this.maxBearing) {
            this.maxBearing = toMerge.maxBearing;
        }
    }

    public Hull getCircle() {
        return points.getHull();
    }

    /**
     * Cursor row positions, in the order they were added.
     */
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
