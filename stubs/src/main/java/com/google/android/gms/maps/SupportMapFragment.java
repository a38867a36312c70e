/*
 * Stand-in for the Google Maps SDK's SupportMapFragment (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing one stand-in map; the map is made with the fragment's view.
 */
public class SupportMapFragment extends Fragment {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private GoogleMap map = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		synchronized (waiting) {
			if (map == null) {
				map = new GoogleMap(inflater.getContext());
			}
			for (final OnMapReadyCallback callback : waiting) {
				post(callback);
			}
			waiting.clear();
		}
		return map.surface;
	}

	/** Calls back on the main thread once the map exists (at once if it does). */
	public void getMapAsync(final OnMapReadyCallback callback) {
		synchronized (waiting) {
			if (map != null) {
				post(callback);
			} else {
				waiting.add(callback);
			}
		}
	}

	private void post(final OnMapReadyCallback callback) {
		final GoogleMap ready = map;
		mainHandler.post(() -> callback.onMapReady(ready));
	}
}
