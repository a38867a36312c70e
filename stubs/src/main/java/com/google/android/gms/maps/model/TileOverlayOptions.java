/*
 * Stand-in for the Google Maps SDK's TileOverlayOptions (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * Settings of a tile overlay to add: its tile provider and drawing order.
 */
public final class TileOverlayOptions {
	TileProvider tileProvider;
	float zIndex;

	public TileOverlayOptions tileProvider(final TileProvider provider) {
		tileProvider = provider;
		return this;
	}

	public TileOverlayOptions zIndex(final float value) {
		zIndex = value;
		return this;
	}
}
