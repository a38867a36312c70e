/*
 * Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a polyline to add: its points, colour (ARGB), width in pixels and drawing order.
 */
public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<>();
	int color = 0xff000000;
	float width = 10.0f;
	float zIndex;

	public PolylineOptions add(final LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(final int argb) {
		color = argb;
		return this;
	}

	public PolylineOptions width(final float pixels) {
		width = pixels;
		return this;
	}

	public PolylineOptions zIndex(final float value) {
		zIndex = value;
		return this;
	}
}
