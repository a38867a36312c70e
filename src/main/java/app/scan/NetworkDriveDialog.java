/*
 * Edits one SMB network drive given by domain, server/share path, username and password, and can
 * test the connection without closing. Pressing OK removes the drive that the dialog was opened
 * with, saves the edited values as a new drive through NetworkDrivesStore and tells the hosting
 * activity, which must implement DrivesChangeListener. The neutral button is rewired once the
 * dialog is shown, and its test runs on a separate thread that posts the result back to the UI
 * thread. Field contents survive recreation through the saved instance state.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.R;
import app.util.SmbUris;
import crypto.CryptoException;

import java.io.IOException;

import org.json.JSONException;

public class NetworkDriveDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    private EditText domainInput;
    private EditText serverSharePathInput;
    private EditText usernameInput;
    private EditText passwordInput;

    /**
     * These static accessors let the nested listener classes below reach the input fields of a
     * given dialog instance.
     */
    static EditText getDomainInput(NetworkDriveDialog dialog) {
        return dialog.domainInput;
    }

    static EditText getPasswordInput(NetworkDriveDialog dialog) {
        return dialog.passwordInput;
    }

    static EditText getServerSharePathInput(NetworkDriveDialog dialog) {
        return dialog.serverSharePathInput;
    }

    static EditText getUsernameInput(NetworkDriveDialog dialog) {
        return dialog.usernameInput;
    }

    /**
     * The four values are both the initial field contents and the identity of the drive that OK
     * will replace.
     */
    public static NetworkDriveDialog newInstance(String domain, String serverSharePath, String username, String password) {
        NetworkDriveDialog dialog = new NetworkDriveDialog();
        Bundle args = new Bundle();
        args.putSerializable("domain", domain);
        args.putSerializable("serverSharePath", serverSharePath);
        args.putSerializable("username", username);
        args.putSerializable("password", password);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The old entry is removed before anything else, so an edit that changes any of the key
        // values does not leave the previous drive behind.
        Bundle args = getArguments();
        try {
            NetworkDrivesStore.removeDrive(getActivity(),
                    args.getString("domain"),
                    args.getString("serverSharePath"),
                    args.getString("username"));
        } catch (JSONException ex) {
            Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        String domain = domainInput.getText().toString().trim();

        String serverSharePath = serverSharePathInput.getText().toString().trim();
        // A trailing slash is added when missing, for example "server/share" becomes
        // "server/share/", so the same share is always stored in one form.
        if (!(serverSharePath.isEmpty()) && (serverSharePath.charAt(serverSharePath.length() - 1) != '/')) {
            serverSharePath = serverSharePath + "/";
        }

        String username = usernameInput.getText().toString().trim();
        // The password is kept as entered, so leading or trailing spaces in it are preserved.
        String password = passwordInput.getText().toString();

        // With all four fields empty nothing is added back, so clearing every field and pressing
        // OK deletes the drive.
        if (!domain.isEmpty() || !serverSharePath.isEmpty() || !username.isEmpty() || !password.isEmpty()) {
            try {
                NetworkDrivesStore.addDrive(getActivity(), domain, serverSharePath, username, password);
            } catch (JSONException | CryptoException ex) {
                Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        ((DrivesChangeListener) getActivity()).onDrivesChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.network_drive_dialog, null, false);

        domainInput = view.findViewById(R.id.network_drive_dialog_domain);
        serverSharePathInput = view.findViewById(R.id.network_drive_dialog_serverShare);
        usernameInput = view.findViewById(R.id.network_drive_dialog_username);
        passwordInput = view.findViewById(R.id.network_drive_dialog_password);

        if (savedInstanceState != null) {
            domainInput.setText(savedInstanceState.getString("domain"));
            serverSharePathInput.setText(savedInstanceState.getString("serverSharePath"));
            usernameInput.setText(savedInstanceState.getString("username"));
            passwordInput.setText(savedInstanceState.getString("password"));
        } else {
            Bundle args = getArguments();
            domainInput.setText(args.getString("domain"));
            serverSharePathInput.setText(args.getString("serverSharePath"));
            usernameInput.setText(args.getString("username"));
            passwordInput.setText(args.getString("password"));
        }

        // The neutral button gets a null listener here and its real handler in onShow; a listener
        // set directly on the button replaces the builder's, so pressing it does not dismiss the
        // dialog.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.network_drive_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNeutralButton(R.string.network_drive_test_smb_connection, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Activity activity = getActivity();
                                final String domain = getDomainInput(NetworkDriveDialog.this).getText().toString().trim();

                                // Uses the same trim and trailing-slash rule as onClick, so the
                                // test checks exactly what OK would store.
                                String enteredPath = getServerSharePathInput(NetworkDriveDialog.this).getText().toString().trim();
                                final String serverSharePath = !enteredPath.isEmpty() && (enteredPath.charAt(enteredPath.length() - 1) != '/')
                                        ? enteredPath + "/" : enteredPath;

                                final String username = getUsernameInput(NetworkDriveDialog.this).getText().toString().trim();
                                final String password = getPasswordInput(NetworkDriveDialog.this).getText().toString();

                                // With nothing entered there is nothing to test, and only a short
                                // toast is shown.
                                if (domain.isEmpty() && serverSharePath.isEmpty() && username.isEmpty() && password.isEmpty()) {
                                    Toast.makeText(activity, "?", Toast.LENGTH_LONG).show();
                                } else {
                                    // Network I/O is not allowed on Android's main thread, so the
                                    // check runs on its own thread.
                                    new Thread("Test SMB") {
                                        private static void showSuccess(Activity activity) {
                                            Toast.makeText(activity, "\u2714", Toast.LENGTH_LONG).show();
                                        }

                                        private static void showError(Activity activity, IOException ex) {
                                            Toast.makeText(activity, "Problem listing files. " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void run() {
                                            try {
                                                SmbUris.verifyConnection(domain, serverSharePath, username, password);
                                                // Toasts must be shown from the UI thread, hence
                                                // runOnUiThread for both outcomes.
                                                activity.runOnUiThread(() -> showSuccess(activity));
                                            } catch (IOException ex) {
                                                activity.runOnUiThread(() -> showError(activity, ex));
                                            }
                                        }
                                    }.start();
                                }
                            }
                        });
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The raw, untrimmed text is saved so that onCreateDialog restores the fields exactly as
        // the user left them.
        outState.putString("domain", domainInput.getText().toString());
        outState.putString("serverSharePath", serverSharePathInput.getText().toString());
        outState.putString("username", usernameInput.getText().toString());
        outState.putString("password", passwordInput.getText().toString());
    }

}
