/*
 * Part of the stand-in for the Google Maps SDK (play-services-maps), not a class of the SDK: the
 * real SDK needs Google Play services at run time, which cannot run here, so the stand-in map keeps
 * and draws its own objects.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The markers, polylines, circles and tile overlays of one stand-in map, and their drawing:
 * polylines and circles by zIndex (circles have 0), markers above them by zIndex, then the info
 * window; equal zIndex keeps the order in which they were added.
 */
public final class MapContent {
	private final Resources resources;
	private final Runnable onChange;
	private final List<Marker> markers = new CopyOnWriteArrayList<>();
	private final List<Object> shapes = new CopyOnWriteArrayList<>();
	private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
	/** Decoded resource images by id, and default pins by hue. */
	private final Map<Object, Bitmap> images = new ConcurrentHashMap<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile Marker infoWindow = null;

	/** onChange runs after every change, on whatever thread made it. */
	public MapContent(final Resources resources, final Runnable onChange) {
		this.resources = resources;
		this.onChange = onChange;
	}

	public Marker addMarker(final MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		markers.add(marker);
		changed();
		return marker;
	}

	public Polyline addPolyline(final PolylineOptions options) {
		final Polyline polyline = new Polyline(this, options);
		shapes.add(polyline);
		changed();
		return polyline;
	}

	public Circle addCircle(final CircleOptions options) {
		final Circle circle = new Circle(this, options);
		shapes.add(circle);
		changed();
		return circle;
	}

	public TileOverlay addTileOverlay(final TileOverlayOptions options) {
		final TileOverlay overlay = new TileOverlay(this);
		tileOverlays.add(overlay);
		changed();
		return overlay;
	}

	public void clear() {
		markers.clear();
		shapes.clear();
		tileOverlays.clear();
		infoWindow = null;
		changed();
	}

	void remove(final Object overlay) {
		markers.remove(overlay);
		shapes.remove(overlay);
		tileOverlays.remove(overlay);
		if (infoWindow == overlay) {
			infoWindow = null;
		}
		changed();
	}

	void changed() {
		onChange.run();
	}

	/** The topmost marker whose image covers the screen point, or null. */
	public Marker markerAt(final float x, final float y, final Projection projection) {
		final List<Marker> sorted = sortedMarkers();
		for (int i = sorted.size() - 1; i >= 0; i--) {
			final RectF frame = sorted.get(i).frame(projection);
			if (frame != null && frame.contains(x, y)) {
				return sorted.get(i);
			}
		}
		return null;
	}

	/** Shows the title and snippet of the marker above it; null hides the info window. */
	public void showInfoWindow(final Marker marker) {
		infoWindow = marker != null && marker.title != null ? marker : null;
		changed();
	}

	public void draw(final Canvas canvas, final Projection projection) {
		final List<Object> sortedShapes = new ArrayList<>(shapes);
		sortedShapes.sort((a, b) -> Float.compare(zIndexOf(a), zIndexOf(b)));
		for (final Object shape : sortedShapes) {
			if (shape instanceof Polyline) {
				((Polyline) shape).draw(canvas, projection, paint);
			} else {
				((Circle) shape).draw(canvas, projection, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		for (final Marker marker : sortedMarkers()) {
			marker.draw(canvas, projection, paint);
		}
		final Marker shown = infoWindow;
		if (shown != null) {
			drawInfoWindow(canvas, projection, shown);
		}
	}

	private static float zIndexOf(final Object shape) {
		return shape instanceof Polyline ? ((Polyline) shape).zIndex : 0.0f;
	}

	private List<Marker> sortedMarkers() {
		final List<Marker> sorted = new ArrayList<>(markers);
		sorted.sort((a, b) -> Float.compare(a.zIndex, b.zIndex));
		return sorted;
	}

	private void drawInfoWindow(final Canvas canvas, final Projection projection, final Marker marker) {
		final RectF frame = marker.frame(projection);
		if (frame == null) {
			return;
		}
		final float density = resources.getDisplayMetrics().density;
		final float pad = 8 * density;
		final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setTextSize(14 * density);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		final float lineHeight = text.getFontSpacing();
		float width = text.measureText(marker.title);
		if (marker.snippet != null) {
			width = Math.max(width, text.measureText(marker.snippet));
		}
		final float height = lineHeight * (marker.snippet != null ? 2 : 1);
		final RectF box = new RectF(frame.centerX() - width / 2 - pad, frame.top - height - 2 * pad,
				frame.centerX() + width / 2 + pad, frame.top);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(box, pad / 2, pad / 2, paint);
		text.setColor(Color.BLACK);
		canvas.drawText(marker.title, box.left + pad, box.top + pad + lineHeight - text.descent(), text);
		if (marker.snippet != null) {
			text.setTypeface(Typeface.DEFAULT);
			text.setColor(Color.DKGRAY);
			canvas.drawText(marker.snippet, box.left + pad, box.top + pad + 2 * lineHeight - text.descent(), text);
		}
	}

	/** The image of a descriptor; no descriptor gives the default red pin. */
	Bitmap bitmapOf(final BitmapDescriptor descriptor) {
		if (descriptor != null && descriptor.bitmap != null) {
			return descriptor.bitmap;
		}
		if (descriptor != null && descriptor.resourceId != 0) {
			return images.computeIfAbsent(descriptor.resourceId, id -> decode((Integer) id));
		}
		final float hue = descriptor != null ? descriptor.hue : 0.0f;
		return images.computeIfAbsent("hue" + hue, key -> pin(hue));
	}

	private Bitmap decode(final int resourceId) {
		final Drawable drawable = resources.getDrawable(resourceId, null);
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A pin of 22 x 36 dp: a round head in the hue over a point at the bottom centre. */
	private Bitmap pin(final float hue) {
		final float density = resources.getDisplayMetrics().density;
		final int w = Math.max(4, Math.round(22 * density));
		final int h = Math.max(6, Math.round(36 * density));
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final float r = w / 2.0f - density;
		final Path point = new Path();
		point.moveTo(w / 2.0f - r * 0.7f, r * 1.7f);
		point.lineTo(w / 2.0f, h - density);
		point.lineTo(w / 2.0f + r * 0.7f, r * 1.7f);
		point.close();
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.HSVToColor(new float[] {hue, 0.85f, 0.95f}));
		canvas.drawCircle(w / 2.0f, r + density, r, p);
		canvas.drawPath(point, p);
		p.setColor(Color.HSVToColor(new float[] {hue, 0.9f, 0.5f}));
		canvas.drawCircle(w / 2.0f, r + density, r / 3, p);
		return bitmap;
	}
}
