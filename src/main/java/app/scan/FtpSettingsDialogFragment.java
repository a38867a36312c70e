/*
 * Dialog for adding or editing one FTP server entry. newInstance stores the original host, path,
 * user, password and FTPS flag as arguments. onCreateDialog fills the inputs from those arguments,
 * or from saved state after recreation. OK deletes the original entry from FtpServerStore, adds
 * one built from the current inputs when any field is filled, then asks the hosting
 * FtpServersBaseActivity to refresh. The neutral button runs a connection test on a background
 * thread and reports the result in a toast while the dialog stays open.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import crypto.CryptoException;

import org.json.JSONException;

import ftp.FtpServerStore;
import app.util.FtpUriHelper;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

public class FtpSettingsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private EditText hostInput;
    private EditText pathInput;
    private EditText userInput;
    private EditText passwordInput;
    private CheckBox ftpsCheckBox;

    /**
     * Static accessors let the anonymous listeners below reach the input fields through a fragment
     * reference.
     */
    static CheckBox getFtpsCheckBox(FtpSettingsDialogFragment fragment) {
        return fragment.ftpsCheckBox;
    }

    static EditText getPasswordInput(FtpSettingsDialogFragment fragment) {
        return fragment.passwordInput;
    }

    static EditText getPathInput(FtpSettingsDialogFragment fragment) {
        return fragment.pathInput;
    }

    static EditText getHostInput(FtpSettingsDialogFragment fragment) {
        return fragment.hostInput;
    }

    static EditText getUserInput(FtpSettingsDialogFragment fragment) {
        return fragment.userInput;
    }

    /**
     * The arguments are never changed after this, so they keep describing the entry as it was when
     * the dialog opened, even after edits and recreation.
     */
    public static FtpSettingsDialogFragment newInstance(String host, String path, String user, String password, boolean ftps) {
        FtpSettingsDialogFragment fragment = new FtpSettingsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("server", host);
        arguments.putSerializable("path", path);
        arguments.putSerializable("username", user);
        arguments.putSerializable("password", password);
        arguments.putBoolean("ftps", ftps);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle arguments = this.getArguments();

        // The edited entry replaces the one the dialog was opened with
        try {
            // Removal matches by host, path, user and FTPS flag; the password is not part of the
            // match. A JSONException is shown, but the save still continues.
            FtpServerStore.removeServer(this.getActivity(), arguments.getString("server"), arguments.getString("path"), arguments.getString("username"), arguments.getBoolean("ftps"));
        } catch (JSONException e) {
            Toast.makeText(this.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        String host = this.hostInput.getText().toString().trim();
        String path = this.pathInput.getText().toString().trim();
        String user = this.userInput.getText().toString().trim();
        String password = this.passwordInput.getText().toString();
        // The password is taken untrimmed, unlike the other fields. When every field is empty
        // nothing is added, so clearing all fields and pressing OK deletes the entry.
        if (!host.isEmpty() || !path.isEmpty() || !user.isEmpty() || !password.isEmpty()) {
            try {
                // Either exception only shows a toast. The dialog still closes and the list is
                // still refreshed.
                FtpServerStore.addServer(this.getActivity(), host, path, user, password, this.ftpsCheckBox.isChecked());
            } catch (JSONException | CryptoException e) {
                Toast.makeText(this.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        ((FtpServersBaseActivity)this.getActivity()).refreshServers();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        ViewGroup view = (ViewGroup) LayoutInflater.from(this.getActivity()).inflate(LayoutRes.ftpServerDialog, (ViewGroup) null, false);
        this.hostInput = (EditText) view.findViewById(IdRes.serverInput);
        this.pathInput = (EditText) view.findViewById(IdRes.pathInput);
        this.userInput = (EditText) view.findViewById(IdRes.usernameInput);
        this.passwordInput = (EditText) view.findViewById(IdRes.passwordInput);
        this.ftpsCheckBox = (CheckBox) view.findViewById(IdRes.ftpsCheckBox);
        Bundle arguments;
        // Saved state holds the unsaved edits from onSaveInstanceState, so it wins over the
        // arguments, which keep the original entry.
        if (savedInstanceState != null) {
            this.hostInput.setText(savedInstanceState.getString("server"));
            this.pathInput.setText(savedInstanceState.getString("path"));
            this.userInput.setText(savedInstanceState.getString("username"));
            this.passwordInput.setText(savedInstanceState.getString("password"));
            this.ftpsCheckBox.setChecked(savedInstanceState.getBoolean("ftps"));
        } else {
            arguments = this.getArguments();
            this.hostInput.setText(arguments.getString("server"));
            this.pathInput.setText(arguments.getString("path"));
            this.userInput.setText(arguments.getString("username"));
            this.passwordInput.setText(arguments.getString("password"));
            this.ftpsCheckBox.setChecked(arguments.getBoolean("ftps"));
        }

        // The neutral button gets a null listener here; it is wired in onShow so that clicking it
        // does not dismiss the dialog.
        AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setTitle(StringRes.ftpServerDialogTitle).setView(view).setPositiveButton(android.R.string.ok, this).setNeutralButton(StringRes.testConnection, (DialogInterface.OnClickListener)null).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                // The neutral button tests the connection without closing the dialog
                Button testButton = dialog.getButton(-3);
                testButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        final Activity activity = FtpSettingsDialogFragment.this.getActivity();
                        // The field values are read here on the UI thread and captured as finals
                        // for the test thread.
                        final String host = FtpSettingsDialogFragment.getHostInput(FtpSettingsDialogFragment.this).getText().toString().trim();
                        final String path = FtpSettingsDialogFragment.getPathInput(FtpSettingsDialogFragment.this).getText().toString().trim();
                        final String user = FtpSettingsDialogFragment.getUserInput(FtpSettingsDialogFragment.this).getText().toString().trim();
                        final String password = FtpSettingsDialogFragment.getPasswordInput(FtpSettingsDialogFragment.this).getText().toString();
                        if (!host.isEmpty() || !path.isEmpty() || !user.isEmpty() || !password.isEmpty()) {
                            // The test does network work, so it runs off the UI thread. Each click
                            // starts a new thread.
                            Thread testThread = new Thread("Test FTP") {
                                @Override
                                public void run() {
                                    try {
                                        FtpUriHelper.testConnection(host, path, user, password, FtpSettingsDialogFragment.getFtpsCheckBox(FtpSettingsDialogFragment.this).isChecked());
                                    } catch (Exception e) {
                                        // Toasts must be shown on the UI thread, so both outcomes
                                        // are posted through runOnUiThread, using the activity
                                        // captured before the thread started. Any exception from
                                        // the test counts as a failure and shows its message.
                                        activity.runOnUiThread(() -> {
                                            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        });
                                        // Returning here skips the success toast.
                                        return;
                                    }

                                    activity.runOnUiThread(() -> {
                                        Toast.makeText(activity, "\u2714", Toast.LENGTH_LONG).show();
                                    });
                                }
                            };
                            testThread.start();
                        } else {
                            // With all fields empty, nothing is tested and a placeholder toast
                            // appears.
                            Toast.makeText(activity, "?", Toast.LENGTH_LONG).show();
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
        // Saves the current input text untrimmed; onCreateDialog restores it after recreation.
        outState.putString("server", this.hostInput.getText().toString());
        outState.putString("path", this.pathInput.getText().toString());
        outState.putString("username", this.userInput.getText().toString());
        outState.putString("password", this.passwordInput.getText().toString());
        outState.putBoolean("ftps", this.ftpsCheckBox.isChecked());
    }
}
