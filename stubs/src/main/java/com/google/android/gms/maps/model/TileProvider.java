/*
 * Stand-in for the Google Maps SDK's TileProvider (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * Source of the tiles of a tile overlay, by tile column, row and zoom.
 */
public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
