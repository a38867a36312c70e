/*
 * Stand-in for the Google Maps SDK's TileOverlay (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * A tile overlay on a map. The stand-in map does not fetch or draw tiles (that would need the
 * tile servers on the network).
 */
public final class TileOverlay {
	private final MapContent content;

	TileOverlay(final MapContent content) {
		this.content = content;
	}

	public void remove() {
		content.remove(this);
	}
}
