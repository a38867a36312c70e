/*
 * Stand-in for the Google Maps SDK's UiSettings (play-services-maps): the real SDK needs Google
 * Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

/**
 * The map's user-interface switches. The stand-in map draws no toolbar and no my-location button,
 * so only the gesture switch changes what it does.
 */
public final class UiSettings {
	volatile boolean gesturesEnabled = true;

	UiSettings() {
	}

	/** Switches panning the map by touch; marker taps and drags stay on. */
	public void setAllGesturesEnabled(final boolean enabled) {
		gesturesEnabled = enabled;
	}

	/** No toolbar is drawn; nothing to switch. */
	public void setMapToolbarEnabled(final boolean enabled) {
	}

	/** No my-location button is drawn; nothing to switch. */
	public void setMyLocationButtonEnabled(final boolean enabled) {
	}
}
