/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps): the real SDK
 * needs Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images; a resource is decoded when the map first draws it.
 */
public final class BitmapDescriptorFactory {
	public static final float HUE_CYAN = 180.0f;
	public static final float HUE_VIOLET = 270.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(final int resourceId) {
		return new BitmapDescriptor(null, resourceId, 0.0f);
	}

	public static BitmapDescriptor fromBitmap(final Bitmap image) {
		return new BitmapDescriptor(image, 0, 0.0f);
	}

	public static BitmapDescriptor defaultMarker(final float hue) {
		if (hue < 0.0f || hue >= 360.0f) {
			throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
		}
		return new BitmapDescriptor(null, 0, hue);
	}
}
