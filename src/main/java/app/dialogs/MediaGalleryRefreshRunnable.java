/*
 * Runnable bound to one gallery activity; running it calls MediaGalleryActivity.refreshAfterEdit
 * with that activity, so the refresh can be deferred or posted elsewhere.
 */
package app.dialogs;

import eu.brisario.photomap.MediaGalleryActivity;

public final class MediaGalleryRefreshRunnable implements Runnable {

    // Fields
    public final MediaGalleryActivity activity;

    // Constructor
    public MediaGalleryRefreshRunnable(MediaGalleryActivity activity) {
        this.activity = activity;
    }

    // Method
    @Override
    public final void run() {
        MediaGalleryActivity.refreshAfterEdit(activity);
    }
}
