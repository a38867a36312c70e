/*
 * Stand-in for the Google Maps SDK's Tile (play-services-maps): the real SDK needs Google Play
 * services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * One map tile: its size in pixels and its encoded image bytes.
 */
public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(final int width, final int height, final byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
