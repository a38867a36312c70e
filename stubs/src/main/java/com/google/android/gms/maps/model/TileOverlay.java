/*
 * Stand-in for the Google Maps SDK's TileOverlay (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * A tile overlay on a map, kept with its options. The stand-in map does not fetch or draw tiles
 * (that would need the tile servers on the network).
 */
public final class TileOverlay {
	private final MapContent content;
	final TileProvider tileProvider;
	final float zIndex;

	TileOverlay(final MapContent content, final TileOverlayOptions options) {
		this.content = content;
		tileProvider = options.tileProvider;
		zIndex = options.zIndex;
	}

	public void remove() {
		content.remove(this);
	}
}
