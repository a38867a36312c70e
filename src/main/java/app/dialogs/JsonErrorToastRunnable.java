/*
 * Carries an activity and a JSON error so the error can be passed to runOnUiThread and shown
 * through OneDriveClickListener.showJsonError.
 */
package app.dialogs;

import android.app.Activity;

import org.json.JSONException;

public final class JsonErrorToastRunnable implements Runnable {
    public final Activity activity;
    public final JSONException error;

    public JsonErrorToastRunnable(Activity activity,JSONException error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        OneDriveClickListener.showJsonError(this.activity, this.error);
    }
}
