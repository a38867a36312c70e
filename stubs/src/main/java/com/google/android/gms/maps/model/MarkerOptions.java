/*
 * Stand-in for the Google Maps SDK's MarkerOptions (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * Settings of a marker to add: position, texts, image, anchor, drag, alpha and drawing order.
 */
public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	float zIndex;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	boolean draggable;
	float alpha = 1.0f;

	public MarkerOptions position(final LatLng latLng) {
		if (latLng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		position = latLng;
		return this;
	}

	public MarkerOptions title(final String text) {
		title = text;
		return this;
	}

	public MarkerOptions snippet(final String text) {
		snippet = text;
		return this;
	}

	public MarkerOptions zIndex(final float value) {
		zIndex = value;
		return this;
	}

	public MarkerOptions icon(final BitmapDescriptor descriptor) {
		icon = descriptor;
		return this;
	}

	/** The point of the image, in fractions of its width and height, that sits on the position. */
	public MarkerOptions anchor(final float u, final float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions draggable(final boolean value) {
		draggable = value;
		return this;
	}

	public MarkerOptions alpha(final float value) {
		alpha = value;
		return this;
	}
}
