/*
 * Carries an activity and an I/O error through runOnUiThread so that
 * GoogleDriveFragment.showIoError toasts it on the UI thread.
 */
package drives;

import android.app.Activity;

import java.io.IOException;

public final class ShowIoErrorToastRunnable implements Runnable {

    public final Activity activity;
    public final IOException exception;

    public ShowIoErrorToastRunnable(Activity activity, IOException exception) {
        this.activity = activity;
        this.exception = exception;
    }

    public final void run() {
        GoogleDriveFragment.showIoError(activity, exception);
    }
}
