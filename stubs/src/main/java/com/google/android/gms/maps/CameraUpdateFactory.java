/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera moves: to a point (keeping or setting the zoom), to a position, or to the largest zoom that
 * fits bounds into the map or into a given size.
 */
public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(map -> {
			final CameraPosition now = map.getCameraPosition();
			return new CameraPosition(latLng, now.zoom, now.tilt, now.bearing);
		});
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(map -> {
			final CameraPosition now = map.getCameraPosition();
			return new CameraPosition(latLng, zoom, now.tilt, now.bearing);
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(map -> position);
	}

	/** Fits the bounds into the map's area inside its padding, less padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(map -> {
			final int[] mapPadding = map.padding();
			return fit(bounds, map.width() - mapPadding[0] - mapPadding[2],
					map.height() - mapPadding[1] - mapPadding[3], padding, map.density());
		});
	}

	/** Fits the bounds into a width x height box, less padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
			final int padding) {
		return new CameraUpdate(map -> fit(bounds, width, height, padding, map.density()));
	}

	/**
	 * The camera at the middle of the bounds on the Mercator plane, at the zoom where the bounds
	 * just fit; tilt and bearing 0. Bounds of one point get the largest zoom.
	 */
	private static CameraPosition fit(final LatLngBounds bounds, final int width, final int height,
			final int padding, final float density) {
		final double west = Projection.x(bounds.southwest.longitude);
		double spanX = Projection.x(bounds.northeast.longitude) - west;
		if (spanX < 0) {
			spanX += 1.0;
		}
		final double south = Projection.y(bounds.southwest.latitude);
		final double north = Projection.y(bounds.northeast.latitude);
		final double tile = 256.0 * density;
		final double zoomX = spanX > 0 ? log2((width - 2.0 * padding) / (spanX * tile)) : GoogleMap.MAX_ZOOM;
		final double zoomY = south > north ? log2((height - 2.0 * padding) / ((south - north) * tile)) : GoogleMap.MAX_ZOOM;
		final double zoom = Math.min(zoomX, zoomY);
		final LatLng center = new LatLng(Projection.latitude((south + north) / 2), (west + spanX / 2) * 360.0 - 180.0);
		// A padding as large as the box leaves no room: the widest view then.
		return new CameraPosition(center, Double.isNaN(zoom) ? GoogleMap.MIN_ZOOM : (float) zoom, 0.0f, 0.0f);
	}

	private static double log2(final double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
