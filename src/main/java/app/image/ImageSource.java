/*
 * Indexed collection of media items, each giving its URI, media type code and, optionally, a
 * bitmap.
 */
package app.image;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

public interface ImageSource {
    Bitmap getBitmap(int i) throws IOException;

    int getCount();

    Integer getMediaType(int i);

    Uri getUri(int i);
}
