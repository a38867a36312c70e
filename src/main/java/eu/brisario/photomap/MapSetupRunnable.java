/*
 * Defers MainActivity$MapSetup.prepareMap until a thread runs this Runnable. Besides the
 * SupportMapFragment, it captures the same owner, flags, layers, photo list and latch that
 * MapReadyCallback holds. All are stored by reference and checked for nothing.
 */
package eu.brisario.photomap;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.dranovio.settings.LocationMarkerLayer;
import app.dranovio.settings.MultiTrackLayer;

public final class MapSetupRunnable implements Runnable {
    public final MainActivity$MapSetup owner;
    public final SupportMapFragment mapFragment;
    public final boolean fromCache;
    public final MultiTrackLayer cachedPhotos;
    public final List photoList;
    public final boolean trackingEnabled;
    public final LocationMarkerLayer callbacks;
    public final boolean silent;
    public final CountDownLatch latch;

    public MapSetupRunnable(MainActivity$MapSetup mapSetup, SupportMapFragment supportMapFragment, boolean fromCache, MultiTrackLayer multiTrackLayer, List list, boolean trackingEnabled, LocationMarkerLayer markerLayer, boolean silent, CountDownLatch countDownLatch) {
        this.owner = mapSetup;
        this.mapFragment = supportMapFragment;
        this.fromCache = fromCache;
        this.cachedPhotos = multiTrackLayer;
        this.photoList = list;
        this.trackingEnabled = trackingEnabled;
        this.callbacks = markerLayer;
        this.silent = silent;
        this.latch = countDownLatch;
    }

    @Override
    public final void run() {
        // The fragment comes right after the owner, and the remaining values follow in constructor
        // order.
        MainActivity$MapSetup.prepareMap(this.owner, this.mapFragment, this.fromCache, this.cachedPhotos, this.photoList, this.trackingEnabled, this.callbacks, this.silent, this.latch);
    }
}
