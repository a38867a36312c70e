/*
 * Checks on a background thread whether a Drive client is authorised. run asks for at most one
 * image file id and only reacts to failures. A missing grant starts the consent screen, and other
 * I/O errors are posted to the UI thread as a toast.
 */
package drives;

import android.app.Activity;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;

import java.io.IOException;

class DriveAccessCheckThread extends Thread {

    public static void showIoError(Activity activity, IOException exception) {
        toastIoError(activity, exception);
    }

    private static void toastIoError(Activity activity, IOException exception) {
        Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    final GoogleDriveFragment fragment;
    final Drive drive;
    final Activity activity;

    DriveAccessCheckThread(GoogleDriveFragment fragment, Drive drive, Activity activity) {
        this.fragment = fragment;
        this.drive = drive;
        this.activity = activity;
    }

    @Override
    public void run() {
        // a single-item listing; missing authorization surfaces as a recoverable exception
        try {
            drive.files().list()
                    .setFields("files(id),nextPageToken")
                    .setPageToken(null)
                    .setPageSize(1)
                    .setQ("mimeType contains 'image/'")
                    .execute();
        } catch (UserRecoverableAuthIOException exception) {
            // This catch must come before the IOException one because the exception is an
            // IOException subclass. Its intent opens the permission screen, and this thread
            // neither waits for nor retries after the user's answer.
            activity.startActivity(exception.getIntent());
        } catch (IOException exception) {
            // A toast has to be shown from the UI thread, hence the hop instead of calling
            // showIoError directly.
            activity.runOnUiThread(new DriveCheckIoErrorRunnable(this.activity, exception));
        }
    }
}
