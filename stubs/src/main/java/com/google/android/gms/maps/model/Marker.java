/*
 * Stand-in for the Google Maps SDK's Marker (play-services-maps): the real SDK needs Google Play
 * services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

/**
 * A marker on a map, made from its MarkerOptions; its image is drawn with the anchor on the
 * position.
 */
public final class Marker {
	private final MapContent content;
	private volatile LatLng position;
	private volatile BitmapDescriptor icon;
	final String title;
	final String snippet;
	final float zIndex;
	private final float anchorU;
	private final float anchorV;
	private final boolean draggable;
	private final float alpha;

	Marker(final MapContent content, final MarkerOptions options) {
		if (options.position == null) {
			throw new IllegalArgumentException("a marker needs a position");
		}
		this.content = content;
		position = options.position;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
		zIndex = options.zIndex;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
		alpha = options.alpha;
	}

	public void remove() {
		content.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}

	/** Also used by the stand-in map while the marker is dragged. */
	public void setPosition(final LatLng latLng) {
		position = latLng;
		content.changed();
	}

	public void setIcon(final BitmapDescriptor descriptor) {
		icon = descriptor;
		content.changed();
	}

	/** Read by the stand-in map: a long press starts a drag only on a draggable marker. */
	public boolean isDraggable() {
		return draggable;
	}

	/** The screen rectangle the image covers, or null when it has no drawable image. */
	RectF frame(final Projection projection) {
		final Bitmap image = content.bitmapOf(icon);
		if (image == null || image.isRecycled()) {
			return null;
		}
		final Point p = projection.toScreenLocation(position);
		final float left = p.x - anchorU * image.getWidth();
		final float top = p.y - anchorV * image.getHeight();
		return new RectF(left, top, left + image.getWidth(), top + image.getHeight());
	}

	void draw(final Canvas canvas, final Projection projection, final Paint paint) {
		final RectF frame = frame(projection);
		if (frame != null) {
			paint.setAlpha(Math.round(255 * Math.max(0.0f, Math.min(1.0f, alpha))));
			canvas.drawBitmap(content.bitmapOf(icon), frame.left, frame.top, paint);
			paint.setAlpha(255);
		}
	}
}
