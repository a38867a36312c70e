/*
 * Stand-in for Google Places' Autocomplete (com.google.android.libraries.places): Places is a
 * Google service reached with an API key, which cannot be used here, so nothing answers the
 * autocomplete intent.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * The place search screen's intent, and the Place its result carries (extra
 * "places/selected_place").
 */
public final class Autocomplete {
	private static final String EXTRA_PLACE = "places/selected_place";

	private Autocomplete() {
	}

	public static Place getPlaceFromIntent(final Intent intent) {
		if (intent == null) {
			throw new NullPointerException("Intent must not be null.");
		}
		final Place place = intent.getParcelableExtra(EXTRA_PLACE);
		if (place == null) {
			throw new NullPointerException("Intent expected to contain a Place, but doesn't.");
		}
		return place;
	}

	/** Builds the intent of the search screen for a mode and the fields wanted. */
	public static final class IntentBuilder {
		public IntentBuilder(final AutocompleteActivityMode mode, final List<Place.Field> fields) {
		}

		/** An intent to the SDK's search screen, which is not in this app: nothing answers it. */
		public Intent build(final Context context) {
			if (!Places.isInitialized()) {
				throw new IllegalStateException("Places must be initialized first.");
			}
			return new Intent().setClassName(context,
					"com.google.android.libraries.places.widget.AutocompleteActivity");
		}
	}
}
