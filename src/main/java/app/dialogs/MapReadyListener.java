/*
 * Map-ready callback bound to one MainActivity: when the Google Maps SDK delivers the GoogleMap,
 * it passes the activity and the map to MainActivity.onGoogleMapReady.
 */
package app.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import eu.brisario.photomap.MainActivity;

public final class MapReadyListener implements OnMapReadyCallback {

    // Fields
    public final MainActivity activity;

    // Constructor
    public MapReadyListener(MainActivity activity) {
        this.activity = activity;
    }

    // Method
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        MainActivity.onGoogleMapReady(activity, googleMap);
    }
}
