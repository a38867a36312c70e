/*
 * Stand-in for the Google Maps SDK's LatLng (play-services-maps): the real SDK needs Google Play
 * services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * A geographic point in degrees: latitude clamped to [-90, 90], longitude wrapped to [-180, 180).
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(final double latitude, final double longitude) {
		this.longitude = -180.0 <= longitude && longitude < 180.0
				? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		final LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
	}
}
