/*
 * Receives the outcome of creating the OneDrive client. On success it asks the activity's scan
 * service for a scan and shows a scanning toast; on error it toasts the exception's localized
 * message. Both toasts are posted with runOnUiThread, so they work whichever thread delivers the
 * callback.
 */
package app.dialogs;

import android.app.Activity;
import android.widget.Toast;

import com.microsoft.graph.requests.GraphServiceClient;

import app.media.MediaEvent;
import app.scan2.ScanServiceActivity;
import eu.brisario.photomap.R;
import onedrive.ClientCallback;

class OneDriveAuthCallback implements ClientCallback {
    final OneDriveClickListener clickListener;
    final Activity activity;

    OneDriveAuthCallback(OneDriveClickListener clickListener, Activity activity) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public void onSuccess(GraphServiceClient client) {
        // Requires the activity to be a ScanServiceActivity. When its service is null, neither a
        // scan nor a toast happens.
        MediaEvent service = ((ScanServiceActivity)activity).getService();
        if (service != null) {
            service.requestScan(10);
            activity.runOnUiThread(() -> showScanning(activity));
        }
    }

    private static void toastScanning(Activity activity) {
        Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
    }

    static public void showScanning(Activity activity) {
        toastScanning(activity);
    }

    private static void toastAuthError(Activity activity, Exception e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(Exception e) {
        activity.runOnUiThread(() -> toastAuthError(activity, e));
    }
}
