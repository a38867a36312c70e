/*
 * Stand-in for the Google Maps SDK's LocationSource (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Feeds the map's my-location layer: activated with the listener that takes the fixes.
 */
public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	/** Takes the device's location for the my-location layer. */
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
