/*
 * Carries an activity and a JSON error through runOnUiThread so that
 * GoogleDriveFragment.showJsonError toasts it on the UI thread.
 */
package drives;

import android.app.Activity;

import org.json.JSONException;

public final class ShowErrorToastRunnable implements Runnable {

    public final Activity activity;
    public final JSONException exception;

    public ShowErrorToastRunnable(Activity activity, JSONException exception) {
        this.activity = activity;
        this.exception = exception;
    }

    public final void run() {
        GoogleDriveFragment.showJsonError(activity, exception);
    }
}
