/*
 * Reads a file's display name on a worker thread, falls back to the "unknown" string when the name
 * is missing or the read fails, and passes the title with the action bar to a SetTitleTask that
 * runs on the activity's UI thread.
 */
package eu.brisario.photomap;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;

import app.storage.FileHandle;

class TitleLoader implements Runnable {
    final PhotoMetadataActivity metadataActivity;
    final FileHandle file;
    final ActionBar actionBar;

    TitleLoader(PhotoMetadataActivity metadataActivity, FileHandle file, ActionBar actionBar) {
        this.metadataActivity = metadataActivity;
        this.file = file;
        this.actionBar = actionBar;
    }

    /**
     * A static entry point that sets the title directly on the calling thread.
     */
    public static void showTitle(ActionBar actionBar, String title) {
        setActionBarTitle(actionBar, title);
    }

    private static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    @Override
    public void run() {
        String title = null;
        try {
            // An IOException leaves title null, and the same fallback as for a null name applies.
            title = this.file.getName();
        } catch (IOException e) {
            // ignore
        }
        if (title == null) {
            title = this.metadataActivity.getResources().getString(R.string.title_unknown);
        }
        // The action bar may only be changed on the UI thread, so the result is handed over
        // through runOnUiThread.
        metadataActivity.runOnUiThread(new SetTitleTask(actionBar, title));
    }
}
