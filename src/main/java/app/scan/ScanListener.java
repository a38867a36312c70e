package app.scan;

import android.net.Uri;

/**
 * Progress of one scan run, in the order MediaScanner reports it: start, items found, items not
 * modified or removed, new and existing items read, folder structure stored, finish.
 */
public interface ScanListener {

    void onScanStarted();

    /** An image or video was found in a scanned location. */
    void onObjectFound();

    /** A location or item could not be read; uri may be null. */
    void onProblem(Uri uri, String msg);

    /** A known item was skipped because it did not change since the last scan. */
    void onObjectNotModified();

    /** A known item has vanished and its row was removed. */
    void onObjectRemoved();

    /** An item was read and stored; add is true for a new item, false for an update. */
    void onObjectScanned(boolean add);

    /** All new items were stored. */
    void onNewObjectsScanned();

    /** All changed items were stored again. */
    void onExistingObjectsScanned();

    /** The folder tree of the scanned items was stored. */
    void onStructureScanned();

    void onScanFinished();
}
