/*
 * Lets a JSON parse error be posted with runOnUiThread and shown as a toast through the given
 * fragment's activity.
 */
package drives;

import org.json.JSONException;

public final class FragmentJsonErrorRunnable implements Runnable {

    public final GoogleDriveFragment fragment;
    public final JSONException exception;

    public FragmentJsonErrorRunnable(GoogleDriveFragment fragment, JSONException exception) {
        this.fragment = fragment;
        this.exception = exception;
    }

    public final void run() {
        GoogleDriveFragment.showFragmentJsonError(fragment, exception);
    }
}
