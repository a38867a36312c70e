/*
 * Stand-in for Google Places' Place (com.google.android.libraries.places): Places is a Google
 * service reached with an API key, which cannot be used here.
 */
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A chosen place: its location and the viewport that shows it (either may be absent). It travels
 * in the result intent of the autocomplete screen.
 */
public final class Place implements Parcelable {
	public static final Creator<Place> CREATOR = new Creator<Place>() {
		@Override
		public Place createFromParcel(final Parcel in) {
			final LatLng latLng = in.readInt() != 0 ? new LatLng(in.readDouble(), in.readDouble()) : null;
			final LatLngBounds viewport = in.readInt() != 0 ? new LatLngBounds(
					new LatLng(in.readDouble(), in.readDouble()), new LatLng(in.readDouble(), in.readDouble())) : null;
			return new Place(latLng, viewport);
		}

		@Override
		public Place[] newArray(final int size) {
			return new Place[size];
		}
	};

	private final LatLng latLng;
	private final LatLngBounds viewport;

	/** Made by whoever answers the autocomplete intent (the real SDK's screen is not here). */
	public Place(final LatLng latLng, final LatLngBounds viewport) {
		this.latLng = latLng;
		this.viewport = viewport;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public LatLngBounds getViewport() {
		return viewport;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(latLng != null ? 1 : 0);
		if (latLng != null) {
			out.writeDouble(latLng.latitude);
			out.writeDouble(latLng.longitude);
		}
		out.writeInt(viewport != null ? 1 : 0);
		if (viewport != null) {
			out.writeDouble(viewport.southwest.latitude);
			out.writeDouble(viewport.southwest.longitude);
			out.writeDouble(viewport.northeast.latitude);
			out.writeDouble(viewport.northeast.longitude);
		}
	}

	/** The place data an autocomplete request asks for. */
	public enum Field {
		LAT_LNG,
		VIEWPORT
	}
}
