/*
 * Lists the stored Dropbox accounts and adds new ones through the Dropbox OAuth2 flow. The add
 * button starts the SDK's authentication. When the user comes back, onResume takes the token, and
 * a background thread asks Dropbox for the account's display name. The thread then stores name and
 * token through DropboxPrefs and rebuilds the list on the UI thread. The static lastHandledToken
 * makes each finished flow be processed once across resumes and fragment instances.
 */
package drives;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.scan.DropboxPrefs;

import cloud.ClientCache;

import eu.brisario.photomap.R;

import com.dropbox.core.v2.users.FullAccount;

import com.dropbox.core.DbxException;

import com.dropbox.core.android.Auth;

import com.dropbox.core.v2.DbxClientV2;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxFragment extends Fragment {

    /** Token of the last finished auth flow that has already been looked up and stored. */
    private static String lastHandledToken;

    public static Fragment newInstance() {
        Fragment fragment = new DropboxFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Clears and rebuilds every row, so repeated calls do not duplicate entries. Records that fail
     * to parse or lack a key are skipped without any message.
     */
    private void populateAccounts(final ViewGroup container) {
        container.removeAllViews();
        Set<String> accounts = DropboxPrefs.load(getActivity());
        for (String json : accounts) {
            final String name;
            final String token;
            try {
                JSONObject object = new JSONObject(json);
                name = object.getString("displayName");
                token = object.getString("accessToken");
            } catch (JSONException exception) {
                continue;
            }
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
            TextView label = row.findViewById(R.id.path);
            label.setText(name);
            ImageButton edit = row.findViewById(R.id.edit);
            // Dropbox rows have nothing to edit, so only the delete button is shown.
            edit.setVisibility(View.GONE);
            ImageButton delete = row.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The stored record is removed first, and the row leaves the list only if
                        // that succeeds. Otherwise a toast shows the error and the row stays,
                        // keeping list and store in step.
                        DropboxPrefs.remove(getActivity(), name, token);
                    } catch (JSONException exception) {
                        Toast.makeText(getActivity(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    container.removeView(row);
                }
            });
            container.addView(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drives, container, false);
        ViewGroup drives = view.findViewById(R.id.drives);
        populateAccounts(drives);
        Button addDrive = view.findViewById(R.id.addDrive);
        addDrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_dropbox, 0, 0, 0);
        addDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Auth.startOAuth2Authentication(getActivity(), getResources().getString(R.string.dropbox_app_key));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final String token = Auth.getOAuth2Token();
        // Null means no flow has finished. A token equal to lastHandledToken was already handled,
        // so resuming again after the same flow does nothing.
        if (token != null && !token.equals(lastHandledToken)) {
            lastHandledToken = token;
            // Captured on the UI thread before the network call, because getActivity can return
            // null once the fragment is detached while the thread runs.
            final Activity activity = getActivity();
            new Thread() {
                @Override
                public void run() {
                    // The account request is network I/O, so it runs off the UI thread. The client
                    // comes from ClientCache and is reused for this token later.
                    DbxClientV2 client = ClientCache.getClient(token);
                    final DbxException exception;
                    final FullAccount result;
                    try {
                        result = client.users().getCurrentAccount();
                    } catch (DbxException ex) {
                        exception = ex;
                        // Clearing the marker lets the next onResume retry the same token instead
                        // of treating it as done.
                        lastHandledToken = null;
                        Log.d("DropboxFragment", exception.getLocalizedMessage());
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                final DbxException inner = exception;
                                Toast.makeText(activity, inner.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    try {
                        DropboxPrefs.add(activity, result.getName().getDisplayName(), token);
                    } catch (JSONException ex) {
                        // ignored
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The view may be gone by the time this runs, and refresh needs it, so
                            // the list is rebuilt only while a view exists.
                            if (getView() != null) {
                                refresh();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    public void refresh() {
        // Requires a created view: getView returns null before onCreateView and after the view is
        // destroyed.
        ViewGroup container = getView().findViewById(R.id.drives);
        populateAccounts(container);
    }
}
