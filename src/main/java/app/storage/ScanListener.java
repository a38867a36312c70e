/*
 * Callback set for a counted scan, reporting its start, each item, failures by index and its
 * finish.
 */
package app.storage;

import android.net.Uri;

public interface ScanListener {
    void onStart(int count);
    void onItem(int index, Uri itemUri);
    void onError(int index);
    void onFinish(int count);
}
