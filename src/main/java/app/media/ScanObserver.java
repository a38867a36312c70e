package app.media;

/**
 * A client's view of the scan service's work; each callback runs on the scan or geocoding thread.
 */
public interface ScanObserver {

    default void onScanStarted() {}

    /** New items of a scan are in the index. */
    default void onNewObjectsScanned() {}

    default void onScanFinished() {}

    /** Reverse geocoding of the located items has ended. */
    default void onGeocodingFinished() {}
}
