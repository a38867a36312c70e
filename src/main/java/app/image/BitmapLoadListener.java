/*
 * Receives loaded bitmap tiles by position and reports whether loading is still wanted.
 */
package app.image;

import android.graphics.Bitmap;

public interface BitmapLoadListener {

    void onTileLoaded(int x, int y, Bitmap bitmap);

    boolean isActive();
}
