/*
 * Wraps MediaStore.getMediaUri, which maps a document URI to the matching media store URI.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

public abstract class MediaUris {

    public static Uri getMediaUri(Context context, Uri uri) {
        return MediaStore.getMediaUri(context, uri);
    }
}
