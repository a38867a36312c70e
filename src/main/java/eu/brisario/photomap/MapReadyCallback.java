/*
 * Carries the values prepared for a map setup until the GoogleMap is ready. Then it passes every
 * captured value, followed by the map itself, to MainActivity$MapSetup.applyMap. Fields are stored
 * as given, so the photo list and layers are shared with whoever created the callback. The
 * CountDownLatch is only handed on; this class never counts it down or waits on it.
 */
package eu.brisario.photomap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.dranovio.settings.LocationMarkerLayer;
import app.dranovio.settings.MultiTrackLayer;

public final class MapReadyCallback implements OnMapReadyCallback {
    public final MainActivity$MapSetup owner;
    public final boolean fromCache;
    public final MultiTrackLayer cachedPhotos;
    public final List photoList;
    public final boolean trackingEnabled;
    public final LocationMarkerLayer callbacks;
    public final boolean silent;
    public final CountDownLatch latch;

    public MapReadyCallback(MainActivity$MapSetup mapSetup, boolean fromCache, MultiTrackLayer multiTrackLayer, List list, boolean trackingEnabled, LocationMarkerLayer markerLayer, boolean silent, CountDownLatch countDownLatch) {
        this.owner = mapSetup;
        this.fromCache = fromCache;
        this.cachedPhotos = multiTrackLayer;
        this.photoList = list;
        this.trackingEnabled = trackingEnabled;
        this.callbacks = markerLayer;
        this.silent = silent;
        this.latch = countDownLatch;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // The ready map is appended after the captured values, which keep constructor order.
        MainActivity$MapSetup.applyMap(this.owner, this.fromCache, this.cachedPhotos, this.photoList, this.trackingEnabled, this.callbacks, this.silent, this.latch, googleMap);
    }
}
