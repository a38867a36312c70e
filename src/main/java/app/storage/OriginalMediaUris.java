/*
 * Wraps MediaStore.setRequireOriginal, so reads through the returned URI ask for the unredacted
 * original.
 */
package app.storage;

import android.net.Uri;
import android.provider.MediaStore;

public abstract class OriginalMediaUris {

    public static Uri getOriginalUri(Uri uri) {
        return MediaStore.setRequireOriginal(uri);
    }
}
