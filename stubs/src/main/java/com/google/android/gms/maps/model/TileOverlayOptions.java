/*
 * Stand-in for the Google Maps SDK's TileOverlayOptions (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * Settings of a tile overlay to add: its tile provider and drawing order. The stand-in map draws
 * no tiles, so they are not kept.
 */
public final class TileOverlayOptions {
	public TileOverlayOptions tileProvider(final TileProvider provider) {
		return this;
	}

	public TileOverlayOptions zIndex(final float value) {
		return this;
	}
}
