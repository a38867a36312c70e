/*
 * Stand-in for Google Places' Places (com.google.android.libraries.places): Places is a Google
 * service reached with an API key, which cannot be used here.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Entry point of the Places client: initialized once per process with the app's API key.
 */
public final class Places {
	private static volatile String apiKey = null;

	private Places() {
	}

	public static boolean isInitialized() {
		return apiKey != null;
	}

	public static void initialize(final Context context, final String key) {
		if (context == null) {
			throw new NullPointerException("Application context must not be null.");
		}
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("API Key must not be null or empty.");
		}
		apiKey = key;
	}
}
