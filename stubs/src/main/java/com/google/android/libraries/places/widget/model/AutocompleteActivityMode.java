/*
 * Stand-in for Google Places' AutocompleteActivityMode (com.google.android.libraries.places):
 * Places is a Google service reached with an API key, which cannot be used here.
 */
package com.google.android.libraries.places.widget.model;

/**
 * How the autocomplete screen shows: over the calling screen.
 */
public enum AutocompleteActivityMode {
	OVERLAY
}
