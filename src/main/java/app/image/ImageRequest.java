/*
 * Keeps one image file, opened from a URI, decoded at the largest size asked for so far, and
 * passes each decoded bitmap on to a listener. requestSize stores the target size and starts a
 * load on the shared loader unless one is already running or the held bitmap is good enough.
 * onTileLoaded records the result, forwards it, and starts another load if the requested size grew
 * during the last one. The started flag and the size fields are read and written under this
 * object's monitor. cancel stops further delivery and recycles the held bitmap.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import app.storage.FileHandle;
import app.storage.FileOps;

class ImageRequest implements BitmapLoadListener {
    /**
     * All requests share one loader, so at most three decodes run at once across every image.
     */
    private static final ParallelBitmapLoader sharedLoader = new ParallelBitmapLoader(3);
    private final Context context;
    private FileHandle source;
    private final BitmapLoadListener callback;
    private int requestedWidth=0;
    private int requestedHeight=0;
    private int currentWidth=0;
    private int currentHeight=0;
    private volatile Bitmap bitmap = null;
    private volatile boolean cancelled = false;
    private boolean started = false;

    ImageRequest(Context context, Uri uri, BitmapLoadListener imageLoader) throws IOException {
        this.context = context;
        this.callback = imageLoader;
        this.source = FileOps.openFile(context, uri);
    }

    /**
     * Callers check that bitmap is non-null first. If current 800x600 is loaded and 800x900 is
     * asked for with an 800x533 bitmap, the width branch returns false because the bitmap already
     * fills the current width. A bitmap smaller than the current size in both dimensions returns
     * false, so a larger request is not treated as able to add pixels.
     */
    private boolean shouldReload() {
        if (this.requestedWidth <= this.currentWidth && this.requestedHeight <= this.currentHeight) {
            return false;
        } else if (this.bitmap.getWidth() < this.currentWidth && this.bitmap.getHeight() < this.currentHeight) {
            return false;
        } else if (this.currentWidth == this.requestedWidth) {
            return this.bitmap.getWidth() != this.currentWidth;
        } else if (this.currentHeight == this.requestedHeight) {
            return this.bitmap.getHeight() != this.currentHeight;
        } else {
            return true;
        }
    }

    @Override
    public void onTileLoaded(int requestedWidth, int requestedHeight, Bitmap bitmap) {
        synchronized (this) {
            if (!cancelled) {
                this.currentWidth = requestedWidth;
                this.currentHeight = requestedHeight;
                this.bitmap = bitmap;
                this.callback.onTileLoaded(this.currentWidth, this.currentHeight, this.bitmap);
                // A null result ends the chain, so a failed decode is not retried over and over.
                if (bitmap != null && this.shouldReload()) {
                    sharedLoader.load(this.source, this.requestedWidth, this.requestedHeight, this);
                } else {
                    // Clearing started lets the next requestSize call begin a new load.
                    this.started = false;
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        return !this.cancelled;
    }

    Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Results that arrive after this are dropped by onTileLoaded.
     */
    synchronized void cancel() {
        this.cancelled = true;
        if (this.bitmap!=null) this.bitmap.recycle();
    }

    public void requestSize(int w, int h) {
        synchronized(this) {
            if (!cancelled) {
                this.requestedWidth = w;
                this.requestedHeight = h;
                // While a load is in flight only the new size is stored, and onTileLoaded picks
                // it up.
                if (this.started == true) {
                    return;
                }
                if (this.bitmap != null && !this.shouldReload()) {
                    return;
                }
                this.started = true;
                sharedLoader.load(this.source, this.requestedWidth, this.requestedHeight, this);
            }
        }
    }
}
