/*
 * Runnable bound to one gallery activity; running it calls MediaGalleryActivity.refreshAfterMove
 * with that activity, so the call can be posted to run later.
 */
package app.dialogs;

import eu.brisario.photomap.MediaGalleryActivity;

public final class MediaGalleryCleanupRunnable implements Runnable {

    // Fields
    public final MediaGalleryActivity activity;

    // Constructor
    public MediaGalleryCleanupRunnable(MediaGalleryActivity activity) {
        this.activity = activity;
    }

    // Method
    @Override
    public final void run() {
        MediaGalleryActivity.refreshAfterMove(activity);
    }
}
