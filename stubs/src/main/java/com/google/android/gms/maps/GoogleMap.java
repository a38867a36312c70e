/*
 * Stand-in for the Google Maps SDK's GoogleMap (play-services-maps): the real SDK needs Google Play
 * services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A plain map: a background in the map type's colour with a grid of meridians and parallels, and
 * the polylines, circles, markers and my-location dot projected onto it. The camera jumps (no
 * animation); after each move and each pan by touch the camera idle listener is called on the main
 * thread. A tap on a marker calls the marker click listener (when it returns false the camera
 * centres on the marker and its info window shows); a long press on a draggable marker drags it.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	final MapSurface surface;
	private final MapContent content;
	private final DisplayMetrics metrics;
	private final UiSettings uiSettings = new UiSettings();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean idlePending = new AtomicBoolean(false);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final LocationSource.OnLocationChangedListener locationListener = location -> {
		myLocation = location;
		invalidate();
	};

	private volatile CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
	private volatile int mapType = MAP_TYPE_NORMAL;
	private volatile int[] padding = {0, 0, 0, 0};
	private volatile Location myLocation = null;
	private LocationSource locationSource = null;
	private LocationSource activeSource = null;
	private boolean myLocationEnabled = false;
	private volatile OnCameraIdleListener cameraIdleListener = null;
	private volatile OnMarkerClickListener markerClickListener = null;
	private volatile OnMarkerDragListener markerDragListener = null;

	GoogleMap(final Context context) {
		metrics = context.getResources().getDisplayMetrics();
		surface = new MapSurface(context, this);
		content = new MapContent(context.getResources(), this::invalidate);
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(final int type) {
		mapType = type;
		invalidate();
	}

	/** The stand-in has no zoom preferences apart from the fixed range 2 to 21, so nothing to reset. */
	public void resetMinMaxZoomPreference() {
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void moveCamera(final CameraUpdate update) {
		final CameraPosition next = update.move.apply(this);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
		if (Float.isNaN(zoom)) {
			zoom = MIN_ZOOM;
		}
		final double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, next.target.latitude));
		camera = new CameraPosition(new LatLng(latitude, next.target.longitude), zoom, next.tilt, next.bearing);
		invalidate();
		postCameraIdle();
	}

	/** Moves at once: the stand-in does not animate. */
	public void animateCamera(final CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Padding in pixels; the camera target is the centre of the area inside it. */
	public void setPadding(final int left, final int top, final int right, final int bottom) {
		padding = new int[] {left, top, right, bottom};
		invalidate();
	}

	public Projection getProjection() {
		return new Projection(camera, metrics.density, width(), height(), padding);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(final MarkerOptions options) {
		return content.addMarker(options);
	}

	public Polyline addPolyline(final PolylineOptions options) {
		return content.addPolyline(options);
	}

	public Circle addCircle(final CircleOptions options) {
		return content.addCircle(options);
	}

	public TileOverlay addTileOverlay(final TileOverlayOptions options) {
		return content.addTileOverlay(options);
	}

	public void clear() {
		content.clear();
	}

	public synchronized void setLocationSource(final LocationSource source) {
		locationSource = source;
		updateLocationLayer();
	}

	public synchronized void setMyLocationEnabled(final boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationLayer();
	}

	/** Activates the source while the layer is on, and deactivates a source no longer in use. */
	private void updateLocationLayer() {
		final LocationSource wanted = myLocationEnabled ? locationSource : null;
		if (activeSource != wanted) {
			if (activeSource != null) {
				activeSource.deactivate();
				myLocation = null;
			}
			activeSource = wanted;
			if (wanted != null) {
				wanted.activate(locationListener);
			}
			invalidate();
		}
	}

	/** Hands a bitmap of the map, as the view shows it, to the callback on the main thread. */
	public void snapshot(final SnapshotReadyCallback callback) {
		mainHandler.post(() -> {
			final Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));
			callback.onSnapshotReady(bitmap);
		});
	}

	public void setOnCameraIdleListener(final OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(final OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	int width() {
		return surface.getWidth() > 0 ? surface.getWidth() : metrics.widthPixels;
	}

	int height() {
		return surface.getHeight() > 0 ? surface.getHeight() : metrics.heightPixels;
	}

	int[] padding() {
		return padding;
	}

	float density() {
		return metrics.density;
	}

	private void invalidate() {
		surface.postInvalidate();
	}

	/** Calls the camera idle listener once on the main thread for any number of moves before it. */
	void postCameraIdle() {
		if (idlePending.compareAndSet(false, true)) {
			mainHandler.post(() -> {
				idlePending.set(false);
				final OnCameraIdleListener listener = cameraIdleListener;
				if (listener != null) {
					listener.onCameraIdle();
				}
			});
		}
	}

	Marker markerAt(final float x, final float y) {
		return content.markerAt(x, y, getProjection());
	}

	/** A tap: on a marker, its click listener or else the default (centre on it, info window). */
	void onTap(final Marker marker) {
		if (marker == null) {
			content.showInfoWindow(null);
			return;
		}
		final OnMarkerClickListener listener = markerClickListener;
		if (listener == null || !listener.onMarkerClick(marker)) {
			content.showInfoWindow(marker);
			moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}

	/** Moves the camera target by a drag of (dx, dy) pixels; off when gestures are disabled. */
	void panBy(final int dx, final int dy) {
		if (!uiSettings.gesturesEnabled) {
			return;
		}
		final int[] pad = padding;
		final Point center = new Point((pad[0] + width() - pad[2]) / 2 + dx, (pad[1] + height() - pad[3]) / 2 + dy);
		final CameraPosition now = camera;
		moveCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition(getProjection().fromScreenLocation(center), now.zoom, now.tilt, now.bearing)));
	}

	void onMarkerDragStart(final Marker marker) {
		final OnMarkerDragListener listener = markerDragListener;
		if (listener != null) {
			listener.onMarkerDragStart(marker);
		}
	}

	void onMarkerDragged(final Marker marker, final int x, final int y) {
		marker.setPosition(getProjection().fromScreenLocation(new Point(x, y)));
		final OnMarkerDragListener listener = markerDragListener;
		if (listener != null) {
			listener.onMarkerDrag(marker);
		}
	}

	void onMarkerDragEnd(final Marker marker) {
		final OnMarkerDragListener listener = markerDragListener;
		if (listener != null) {
			listener.onMarkerDragEnd(marker);
		}
	}

	void draw(final Canvas canvas) {
		final Projection projection = getProjection();
		final int type = mapType;
		final boolean dark = type == MAP_TYPE_SATELLITE || type == MAP_TYPE_HYBRID;
		canvas.drawColor(type == MAP_TYPE_NONE ? 0xfff5f5f5 : type == MAP_TYPE_NORMAL ? 0xfff2efe9
				: type == MAP_TYPE_TERRAIN ? 0xffe5e3cf : type == MAP_TYPE_SATELLITE ? 0xff34442e : 0xff3a4a33);
		if (type != MAP_TYPE_NONE) {
			drawGrid(canvas, projection, dark ? 0x40ffffff : 0x1f000000);
		}
		content.draw(canvas, projection);
		final Location location = myLocation;
		if (location != null) {
			final Point p = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
			final double metresPerPixel = Math.cos(Math.toRadians(location.getLatitude())) * 2 * Math.PI * 6378137.0
					/ (256.0 * metrics.density * Math.pow(2.0, camera.zoom));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x301a73e8);
			canvas.drawCircle(p.x, p.y, (float) (location.getAccuracy() / metresPerPixel), paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(p.x, p.y, 8 * metrics.density, paint);
			paint.setColor(0xff1a73e8);
			canvas.drawCircle(p.x, p.y, 6 * metrics.density, paint);
		}
	}

	/** Meridians and parallels about 100 dp apart, at a step of 1, 2 or 5 times a power of ten degrees. */
	private void drawGrid(final Canvas canvas, final Projection projection, final int color) {
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		final double raw = 100.0 * 360.0 / (256.0 * Math.pow(2.0, camera.zoom));
		final double power = Math.pow(10.0, Math.floor(Math.log10(raw)));
		final double m = raw / power;
		final double step = Math.min(30.0, (m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10) * power);
		final LatLng northwest = projection.fromScreenLocation(new Point(0, 0));
		final LatLng southeast = projection.fromScreenLocation(new Point(w, h));
		double east = southeast.longitude;
		if (east <= northwest.longitude) {
			east += 360.0;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(metrics.density);
		paint.setColor(color);
		final LatLng target = camera.target;
		for (double lng = Math.ceil(northwest.longitude / step) * step; lng <= east; lng += step) {
			final int x = projection.toScreenLocation(new LatLng(target.latitude, lng)).x;
			canvas.drawLine(x, 0, x, h, paint);
		}
		for (double lat = Math.ceil(southeast.latitude / step) * step; lat <= northwest.latitude; lat += step) {
			final int y = projection.toScreenLocation(new LatLng(lat, target.longitude)).y;
			canvas.drawLine(0, y, w, y, paint);
		}
	}

	/** Receives the bitmap of snapshot(). */
	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	/** Called when the camera has stopped moving. */
	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	/** Called on a tap on a marker; true when the default (centre, info window) is not wanted. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** Called while a marker is dragged after a long press. */
	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
