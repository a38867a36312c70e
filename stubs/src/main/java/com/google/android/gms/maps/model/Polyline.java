/*
 * Stand-in for the Google Maps SDK's Polyline (play-services-maps): the real SDK needs Google Play
 * services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline on a map, made from its PolylineOptions: straight segments on the Mercator plane.
 */
public final class Polyline {
	private final MapContent content;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	final float zIndex;
	private volatile boolean visible = true;

	Polyline(final MapContent content, final PolylineOptions options) {
		this.content = content;
		points = new ArrayList<>(options.points);
		color = options.color;
		width = options.width;
		zIndex = options.zIndex;
	}

	public void remove() {
		content.remove(this);
	}

	public void setVisible(final boolean value) {
		visible = value;
		content.changed();
	}

	void draw(final Canvas canvas, final Projection projection, final Paint paint) {
		if (!visible || points.size() < 2) {
			return;
		}
		final Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			final Point p = projection.toScreenLocation(points.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		canvas.drawPath(path, paint);
	}
}
