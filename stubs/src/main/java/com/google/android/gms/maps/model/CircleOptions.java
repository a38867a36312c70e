/*
 * Stand-in for the Google Maps SDK's CircleOptions (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * Settings of a circle to add: centre, radius in metres, stroke colour (ARGB) and width in pixels.
 */
public final class CircleOptions {
	LatLng center;
	double radius;
	int strokeColor = 0xff000000;
	float strokeWidth = 10.0f;

	public CircleOptions center(final LatLng value) {
		center = value;
		return this;
	}

	public CircleOptions radius(final double metres) {
		radius = metres;
		return this;
	}

	public CircleOptions strokeColor(final int argb) {
		strokeColor = argb;
		return this;
	}

	public CircleOptions strokeWidth(final float pixels) {
		strokeWidth = pixels;
		return this;
	}
}
