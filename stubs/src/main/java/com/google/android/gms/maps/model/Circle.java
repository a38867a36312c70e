/*
 * Stand-in for the Google Maps SDK's Circle (play-services-maps): the real SDK needs Google Play
 * services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

/**
 * A circle outline on a map, made from its CircleOptions.
 */
public final class Circle {
	/** Metres along one degree of the equator on the WGS84 sphere the map projects. */
	private static final double METRES_PER_DEGREE = 2 * Math.PI * 6378137.0 / 360.0;

	private final MapContent content;
	private final LatLng center;
	private final double radius;
	private final int strokeColor;
	private final float strokeWidth;

	Circle(final MapContent content, final CircleOptions options) {
		if (options.center == null) {
			throw new IllegalArgumentException("a circle needs a center");
		}
		this.content = content;
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		strokeWidth = options.strokeWidth;
	}

	public void remove() {
		content.remove(this);
	}

	void draw(final Canvas canvas, final Projection projection, final Paint paint) {
		final Point c = projection.toScreenLocation(center);
		// The radius in pixels is measured along the centre's parallel, where Mercator keeps scale.
		final double cos = Math.max(1e-6, Math.cos(Math.toRadians(center.latitude)));
		final double degrees = Math.min(179.0, radius / (METRES_PER_DEGREE * cos));
		final Point edge = projection.toScreenLocation(new LatLng(center.latitude, center.longitude + degrees));
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(c.x, c.y, Math.abs(edge.x - c.x), paint);
	}
}
