/*
 * Handles clicks on the OneDrive toggle in the settings screen and keeps the configured OneDrive
 * source, the stored account id and scanning in step with the toggle. Sign-in is delegated to
 * OneDriveClient.createClient, and OneDriveAuthCallback requests the scan once it succeeds. JSON
 * errors from changing the source list are shown as toasts through the static helpers, which
 * JsonErrorToastRunnable also uses.
 */
package app.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.media.MediaEvent;
import app.scan.OneDriveSource;
import app.scan2.ScanServiceActivity;
import eu.brisario.photomap.R;
import onedrive.AccountIdStore;
import onedrive.OneDriveClient;

import org.json.JSONException;

class OneDriveClickListener implements Preference.OnPreferenceClickListener {
    final DiarySettingsFragment fragment;

    OneDriveClickListener(DiarySettingsFragment frag) {
        this.fragment = frag;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = fragment.getActivity();
        // The checked state picks the branch; the click has already toggled it. Unchecked removes
        // the OneDrive source and clears the stored account id. Checked adds the source, then
        // scans or signs in.
        if (!((TwoStatePreference) preference).isChecked()) {
            try {
                // On a JSONException removal stops here: the account id stays stored and no scan
                // is requested.
                OneDriveSource.removeSource(activity, "OneDrive", "");
            } catch (JSONException e) {
                activity.runOnUiThread(new JsonErrorToastRunnable(activity, e));
                return true;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            AccountIdStore accountIdStore = new AccountIdStore(prefs);
            // The account id lives in the default preferences, the same store later handed to
            // createClient.
            accountIdStore.setAccountId(null);
            MediaEvent service = ((ScanServiceActivity) activity).getService();
            if (service != null) {
                service.requestScan(10);
                activity.runOnUiThread(new ScanningToastRunnable(activity));
            }
            return true;
        }
        try {
            // Unlike removal, a JSONException here does not stop the flow. The error is toasted
            // and the client check still runs.
            OneDriveSource.addSource(activity, "OneDrive", "");
        } catch (JSONException e) {
            activity.runOnUiThread(new JsonErrorToastRunnable(activity, e));
        }
        // An existing client means a scan can start right away. The toast is shown directly
        // because preference clicks run on the UI thread.
        if (OneDriveClient.getClient() != null) {
            MediaEvent service = ((ScanServiceActivity) activity).getService();
            if (service != null) {
                service.requestScan(10);
                toastScanning(activity);
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            AccountIdStore accountIdStore = new AccountIdStore(prefs);
            // Without a client, sign-in starts with the release MSAL configuration, and the scan
            // waits for OneDriveAuthCallback.onSuccess.
            OneDriveClient.createClient(activity, R.raw.msal_config_release, new OneDriveAuthCallback(this, activity), accountIdStore);
        }
        return true;
    }

    /**
     * Public wrappers around the private toasts. showJsonError and showJsonFailure display the
     * same text, the exception's localized message.
     */
    public static void showJsonError(Activity activity, JSONException e) {
        toastJsonError(activity, e);
    }

    public static void showJsonFailure(Activity activity, JSONException e) {
        toastJsonFailure(activity, e);
    }

    public static void showScanning(Activity activity) {
        toastScanning(activity);
    }

    private static void toastJsonError(Activity activity, JSONException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void toastJsonFailure(Activity activity, JSONException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void toastScanning(Activity activity) {
        Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
    }
}
