/*
 * Lists the Google Drive accounts kept in DrivesStore and adds device accounts through the account
 * chooser. The add button opens the chooser from the Drive-scoped credential made in onCreate,
 * using request code 1000. onActivityResult stores the chosen name, rebuilds the list and starts a
 * DriveAccessCheckThread for every stored account, which asks for Drive access where it is
 * missing. The static show* methods are what the error runnables call to toast on the UI thread.
 */
package drives;

import app.scan.DrivesStore;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cloud.DriveServices;
import cloud.GoogleDriveUris;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import eu.brisario.photomap.R;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveFragment extends Fragment {

    /**
     * Created in onCreate and used only for the chooser intent; Drive clients get their own
     * credential in DriveServices.
     */
    private GoogleAccountCredential credential;

    public static void showJsonError(Activity activity, JSONException exception) {
        toastJsonError(activity, exception);
    }

    public static void showFragmentJsonError(GoogleDriveFragment fragment, JSONException exception) {
        fragment.toastFragmentJsonError(exception);
    }

    public static void showIoError(Activity activity, IOException exception) {
        toastIoError(activity, exception);
    }

    private static void toastJsonError(Activity activity, JSONException exception) {
        Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void toastIoError(Activity activity, IOException exception) {
        Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private void toastFragmentJsonError(JSONException exception) {
        Toast.makeText(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    public static Fragment newInstance() {
        Fragment fragment = new GoogleDriveFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Rebuilds all rows on each call. A record that does not parse is toasted and skipped while
     * the others still appear. Called from the UI thread, runOnUiThread runs that toast at once.
     */
    private void populateAccounts(final ViewGroup container) {
        container.removeAllViews();
        Set<String> accounts = DrivesStore.getDrives(getActivity());
        for (String json : accounts) {
            final String name;
            final String token;
            try {
                JSONObject object = new JSONObject(json);
                name = object.getString("displayName");
                token = object.getString("accessToken");
            } catch (JSONException exception) {
                getActivity().runOnUiThread(new FragmentJsonErrorRunnable(this, exception));
                continue;
            }
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
            TextView label = row.findViewById(R.id.path);
            label.setText(name);
            ImageButton edit = row.findViewById(R.id.edit);
            edit.setVisibility(View.GONE);
            ImageButton delete = row.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The record is removed before the row. On failure the toast explains and
                        // the row stays, so list and store agree.
                        DrivesStore.removeDrive(getActivity(), name, token);
                    } catch (JSONException exception) {
                        toastJsonError(getActivity(), exception);
                        return;
                    }
                    container.removeView(row);
                }
            });
            container.addView(row);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 matches the code passed to startActivityForResult below. Other requests, cancelled
        // choices and results without extras are ignored.
        if (requestCode != 1000 || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        String newAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (newAccountName != null) {
            Activity activity = getActivity();
            try {
                // The account name is stored as both name and token. GoogleDriveUris later turns
                // that value into the URI authority that getDrive receives as the account name.
                DrivesStore.addDrive(activity, newAccountName, newAccountName);
            } catch (JSONException exception) {
                activity.runOnUiThread(new ShowErrorToastRunnable(activity, exception));
                return;
            }
            refresh();
            //check access
            Set<String> accounts = DrivesStore.getDrives(activity);
            // Every stored account is checked, not only the new one, so each add re-checks all of
            // them. Records that yield no URI are skipped.
            for (String json : accounts) {
                Uri uri = GoogleDriveUris.fromJsonString(json);
                if (uri == null) {
                    continue;
                }
                Drive drive;
                try {
                    // getAuthority decodes the percent-encoding back to the stored account name.
                    // An unknown account is toasted, and the loop moves on to the next one.
                    drive = DriveServices.getDrive(activity, uri.getAuthority());
                } catch (IOException exception) {
                    activity.runOnUiThread(new ShowIoErrorToastRunnable(activity, exception));
                    continue;
                }
                // The check does network I/O, so each account gets its own thread.
                new DriveAccessCheckThread(this, drive, activity).start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credential = GoogleAccountCredential.usingOAuth2(getActivity().getApplicationContext(),
                Collections.singletonList("https://www.googleapis.com/auth/drive"));
        credential.setBackOff(new ExponentialBackOff());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drives, container, false);
        ViewGroup drives = view.findViewById(R.id.drives);
        populateAccounts(drives);
        Button addDrive = view.findViewById(R.id.addDrive);
        addDrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_google_drive, 0, 0, 0);
        addDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(getCredential(GoogleDriveFragment.this).newChooseAccountIntent(),
                        1000);
            }
        });
        return view;
    }

    static GoogleAccountCredential getCredential(GoogleDriveFragment fragment) {
        return fragment.credential;
    }

    public void refresh() {
        // Requires the fragment's view; getView is null before onCreateView and after the view is
        // destroyed.
        ViewGroup container = getView().findViewById(R.id.drives);
        populateAccounts(container);
    }
}
