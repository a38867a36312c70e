/*
 * Receives caption text read from a Uri, together with that Uri.
 */
package app.metadata;

import android.net.Uri;

public interface UriTextCallback {
    void onTextLoaded(Uri uri, String content);
}
