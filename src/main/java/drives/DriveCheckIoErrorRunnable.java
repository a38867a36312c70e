/*
 * Carries an activity and an I/O error through runOnUiThread so that
 * DriveAccessCheckThread.showIoError toasts it on the UI thread.
 */
package drives;

import android.app.Activity;

import java.io.IOException;

public final class DriveCheckIoErrorRunnable implements Runnable {

    public final Activity activity;
    public final IOException exception;

    public DriveCheckIoErrorRunnable(Activity activity, IOException exception) {
        this.activity = activity;
        this.exception = exception;
    }

    public final void run() {
        DriveAccessCheckThread.showIoError(activity, exception);
    }
}
