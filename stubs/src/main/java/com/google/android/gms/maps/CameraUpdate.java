/*
 * Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/**
 * A camera move, made by CameraUpdateFactory; it gives the new position for the map it is applied
 * to.
 */
public final class CameraUpdate {
	final Function<GoogleMap, CameraPosition> move;

	CameraUpdate(final Function<GoogleMap, CameraPosition> move) {
		this.move = move;
	}
}
