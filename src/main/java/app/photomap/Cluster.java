package app.photomap;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import geometry.EnclosingCircle;
import geometry.EnclosingCircleBuilder;
import geometry.Point2D;

/**
 * Group of points in screen pixels. bounds grows to cover every point, and the enclosing circle is cached
 * until the points change.
 */
public class Cluster {
	public Rect bounds;

	private final List<Integer> ids = new ArrayList<Integer>();
	private final List<Point2D> points = new ArrayList<Point2D>();
	private EnclosingCircle enclosingCircle = null;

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
		// Drop the cached enclosing circle so the next getEnclosingCircle sees the new point.
		enclosingCircle = null;
	}

	public void merge(Cluster other) {
		ids.addAll(other.ids);
		points.addAll(other.points);
		bounds.union(other.bounds.left, other.bounds.top);
		bounds.union(other.bounds.right, other.bounds.bottom);
		enclosingCircle = null;
	}

	public EnclosingCircle getEnclosingCircle() {
		if (enclosingCircle == null) {
			enclosingCircle = EnclosingCircleBuilder.build(points);
		}
		return enclosingCircle;
	}

	/**
	 * Returns the live list, in insertion order.
	 */
	public List<Integer> getIds() {
		return ids;
	}

	/**
	 * This is the centre of the bounding box, not of the enclosing circle.
	 */
	public Point2D getCenter() {
		return new Point2D(bounds.exactCenterX(), bounds.exactCenterY());
	}

	public int getSize() {
		return ids.size();
	}
}
