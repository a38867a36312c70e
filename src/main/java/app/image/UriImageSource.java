/*
 * Serves a fixed array of URIs as an ImageSource. Each item's media type is guessed from the
 * extension of its URI text, and no bitmaps are supplied.
 */
package app.image;

import android.graphics.Bitmap;
import android.net.Uri;

import app.storage.MimeTypes;
import app.util.PathUtils;

public class UriImageSource implements ImageSource {
    private final Uri[] uris;

    public UriImageSource(Uri[] uris) {
        this.uris = uris;
    }

    /**
     * Always returns null, so callers must load pixels from getUri.
     */
    public Bitmap getBitmap(int index) {
        return null;
    }

    public Uri getUri(int index) {
        return this.uris[index];
    }

    /**
     * Returns 1 when the looked-up MIME type contains "image", 2 when it contains "video", and 0
     * for no match or no type. For example, a type of "video/mp4" yields 2.
     */
    public Integer getMediaType(int index) {
        String type = MimeTypes.getMimeType(PathUtils.getExtension(getUri(index).toString()));
        if (type == null) {
            return Integer.valueOf(0);
        }
        if (type.contains("image")) {
            return Integer.valueOf(1);
        }
        if (type.contains("video")) {
            return Integer.valueOf(2);
        }
        return Integer.valueOf(0);
    }

    public int getCount() {
        return this.uris.length;
    }
}
