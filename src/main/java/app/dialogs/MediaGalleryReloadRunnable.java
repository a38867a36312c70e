/*
 * Runnable bound to one gallery activity; when run, it passes that activity to
 * MediaGalleryActivity.refreshPhotoLayer, so the call can be queued instead of made directly.
 */
package app.dialogs;

import eu.brisario.photomap.MediaGalleryActivity;

public final class MediaGalleryReloadRunnable implements Runnable {

    // Fields
    public final MediaGalleryActivity activity;

    // Constructor
    public MediaGalleryReloadRunnable(MediaGalleryActivity activity) {
        this.activity = activity;
    }

    // Method
    @Override
    public final void run() {
        MediaGalleryActivity.refreshPhotoLayer(activity);
    }
}
