/*
 * Stand-in for the Google Maps SDK's LatLngBounds (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle; it crosses the antimeridian when southwest.longitude is greater
 * than northeast.longitude.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(final LatLng southwest, final LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * Collects points into the smallest bounds that hold them all; each new longitude widens the
	 * rectangle on the side (west or east) where that takes fewer degrees.
	 */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(final LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			final double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!(west <= east ? west <= lng && lng <= east : west <= lng || lng <= east)) {
				// Degrees to go west from the west edge, and east from the east edge, to reach lng.
				if (((west - lng) % 360.0 + 360.0) % 360.0 < ((lng - east) % 360.0 + 360.0) % 360.0) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
