/*
 * Puts a pin on a Google map for each media item that has a location, in two steps. buildMarkers
 * queries the database for the given keys and collects marker options and their bounding box as
 * pending state. applyMarkers then replaces the markers shown before with the pending ones and
 * publishes the bounds. Call buildMarkers before each applyMarkers, because apply consumes and
 * clears the pending state.
 */
package app.dranovio.settings;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.brisario.photomap.R;

import geo.GeoPoint2;

import java.util.ArrayList;
import java.util.List;

public class LocationMarkerLayer {
    private static final BitmapDescriptor LOCATION_ICON = BitmapDescriptorFactory.fromResource(R.drawable.location);
    private final List<Marker> markers = new ArrayList<>();
    private final List<MarkerOptions> pendingOptions = new ArrayList<>();
    private final ObjectDatabase source;
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;

    public LocationMarkerLayer(final ObjectDatabase theSource) {
        source = theSource;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Null or empty keys, or items without a location, leave no pending markers and null pending
     * bounds. The builder is created lazily because LatLngBounds.Builder.build throws when no
     * point was included.
     */
    public void buildMarkers(List<Long> theKeys) {
        LatLngBounds.Builder myBuilder = null;
        pendingOptions.clear();
        if (theKeys != null && !theKeys.isEmpty()) {
            MediaCursor thePhotos = source.queryMedia(theKeys);
            while (thePhotos.moveToNext()) {
                GeoPoint2 myLocation = thePhotos.getLatLng();
                if(myLocation == null) {
                    continue;
                }
                LatLng latlng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                // Anchor (0.5, 1.0) places the bottom centre of the icon on the location.
                final MarkerOptions myMarker = new MarkerOptions()
                        .position(latlng)
                        .icon(LOCATION_ICON)
                        .anchor(0.5f, 1.0f);
                pendingOptions.add(myMarker);
                if(myBuilder == null) {
                    myBuilder = new LatLngBounds.Builder();
                }
                myBuilder.include(latlng);
            }
            thePhotos.close();
        }
        pendingBounds = myBuilder == null ? null : myBuilder.build();
    }

    public void applyMarkers(GoogleMap theMap) {
        for(Marker myOverlay : markers) {
            myOverlay.remove();
        }
        markers.clear();
        for(MarkerOptions myOptions : pendingOptions) {
            markers.add(theMap.addMarker(myOptions));
        }
        pendingOptions.clear();
        // After this, bounds cover exactly the markers now on the map; a second apply without a
        // build clears the markers and sets bounds to null.
        bounds = pendingBounds;
        pendingBounds = null;
    }
}
