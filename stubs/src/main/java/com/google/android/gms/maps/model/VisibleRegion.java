/*
 * Stand-in for the Google Maps SDK's VisibleRegion (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the world the map shows (inside its padding), as the bounds of its corners.
 */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(final LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
