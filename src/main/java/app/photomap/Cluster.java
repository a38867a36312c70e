package app.photomap;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import geometry.Hull;
import geometry.HullBuilder;
import geometry.Point2D;

/**
 * Group of points in screen pixels. bounds grows to cover every point, and the hull is cached
 * until the points change.
 */
public class Cluster {
	public Rect bounds;

	private final List<Integer> ids = new ArrayList<Integer>();
	private final List<Point2D> points = new ArrayList<Point2D>();
	private Hull hull = null;

	public Cluster(int id, int x, int y) {
		ids.add(id);
		points.add(new Point2D(x, y));
		// The rect starts empty at the first point, and union widens it.
		bounds = new Rect(x, y, x, y);
	}

	public void addItem(int id, int x, int y) {
		ids.add(id);
		points.add(new Point2D(x, y));
		bounds.union(x, y);
		// Drop the cached hull so the next getHull sees the new point.
		hull = null;
	}

	public void merge(Cluster other) {
		ids.addAll(other.ids);
		points.addAll(other.points);
		bounds.union(other.bounds.left, other.bounds.top);
		bounds.union(other.bounds.right, other.bounds.bottom);
		hull = null;
	}

	public Hull getHull() {
		if (hull == null) {
			hull = HullBuilder.build(points);
		}
		return hull;
	}

	/**
	 * Returns the live list, in insertion order.
	 */
	public List<Integer> getIds() {
		return ids;
	}

	/**
	 * This is the centre of the bounding box, not of the hull.
	 */
	public Point2D getCenter() {
		return new Point2D(bounds.exactCenterX(), bounds.exactCenterY());
	}

	public int getSize() {
		return ids.size();
	}
}
