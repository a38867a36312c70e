/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

/**
 * Receives the map of a SupportMapFragment, on the main thread, once it is ready.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
