/*
 * Stand-in for the Google Maps SDK's Projection (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator between the world and the screen, fixed at the camera and view size it was made
 * with: the world is 256 dp wide at zoom 0 and doubles with each zoom level; the camera target sits
 * at the centre of the area inside the padding. North is up and there is no tilt.
 */
public final class Projection {
	/** Latitude where the Mercator square ends (atan(sinh(pi))). */
	static final double MAX_LATITUDE = 85.05112877980659;

	private final double worldSize;
	private final double targetX;
	private final double targetY;
	private final int left;
	private final int top;
	private final int right;
	private final int bottom;

	Projection(final CameraPosition camera, final float density, final int width, final int height,
			final int[] padding) {
		worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
		targetX = x(camera.target.longitude) * worldSize;
		targetY = y(camera.target.latitude) * worldSize;
		left = padding[0];
		top = padding[1];
		right = width - padding[2];
		bottom = height - padding[3];
	}

	/** Longitude to x on a world of size 1, from 0 at -180 to 1 at 180. */
	static double x(final double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to y on a world of size 1, from 0 at the north edge to 1 at the south edge. */
	static double y(final double latitude) {
		final double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/** The inverse of y. */
	static double latitude(final double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0.0, Math.min(1.0, y))))));
	}

	private double centerX() {
		return (left + right) / 2.0;
	}

	private double centerY() {
		return (top + bottom) / 2.0;
	}

	/** The screen pixel of a point; of the world's repeats across the antimeridian, the nearest one. */
	public Point toScreenLocation(final LatLng location) {
		double dx = x(location.longitude) * worldSize - targetX;
		dx -= Math.floor(dx / worldSize + 0.5) * worldSize;
		final double dy = y(location.latitude) * worldSize - targetY;
		return new Point((int) Math.round(centerX() + dx), (int) Math.round(centerY() + dy));
	}

	public LatLng fromScreenLocation(final Point point) {
		final double wx = targetX + point.x - centerX();
		final double wy = targetY + point.y - centerY();
		return new LatLng(latitude(wy / worldSize), wx / worldSize * 360.0 - 180.0);
	}

	/** The bounds of the area inside the padding; all longitudes when it is wider than the world. */
	public VisibleRegion getVisibleRegion() {
		final LatLng southwest = fromScreenLocation(new Point(left, bottom));
		final LatLng northeast = fromScreenLocation(new Point(right, top));
		if (right - left >= worldSize) {
			return new VisibleRegion(new LatLngBounds(new LatLng(southwest.latitude, -180.0),
					new LatLng(northeast.latitude, Math.nextDown(180.0))));
		}
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
