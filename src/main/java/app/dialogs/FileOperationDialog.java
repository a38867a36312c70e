/*
 * Runs a file operation in ObjectOperationIntentService and shows its progress, its errors and a
 * final count. On a fresh start, onCreate packs the operation code and that operation's arguments
 * into an intent together with a ProgressReceiver, then starts the service. The fragment is
 * retained, so the receiver keeps pointing at the same instance across activity recreation. The
 * receiver calls addError and updateProgress, which change the shared fields under the errors lock
 * and then post view updates to the UI thread. onCreateDialog rebuilds the view from those same
 * fields whenever the dialog is recreated, and when finished reaches total the activity, as a
 * ScanListener, is told the result.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.brisario.photomap.ObjectOperationIntentService;
import eu.brisario.photomap.R;
import geo.GeoPoint2;
import app.storage.ScanListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileOperationDialog extends DialogFragment {
    /**
     * These fields are written by the progress callbacks and the cancel click, and read back when
     * the dialog view is rebuilt, so a recreated dialog shows the current state. OK stays hidden
     * until the operation ends with errors.
     */
    private volatile int okVisibility = View.GONE;
    private volatile int cancelVisibility = View.VISIBLE;
    private volatile boolean cancelEnabled = true;
    private volatile String statusText = "";
    /**
     * Holds HTML error lines in arrival order. Its monitor also guards the status and visibility
     * updates in updateProgress.
     */
    private final List errors = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the receiver's owner, the errors list and the status fields
        // alive across configuration changes, so progress keeps reaching the instance on screen.
        setRetainInstance(true);
        // The service is started only when there is no saved state, so recreating the fragment
        // does not run the operation a second time.
        if(savedInstanceState == null) {
            Bundle args = getArguments();
            Intent intent = new Intent(getActivity(), ObjectOperationIntentService.class);
            ResultReceiver resultReceiver = new ProgressReceiver(this, new Handler());
            intent.putExtra("progressReceiver", resultReceiver);
            int operation = args.getInt("operation");
            intent.putExtra("operation", operation);
            // Each case copies only the keys its factory method put into the arguments. An unknown
            // code sends just the receiver and the code.
            switch(operation) {
                case 7: // new folder
                    intent.putExtra("parentUri", args.<Uri>getParcelable("parentUri"));
                    intent.putExtra("folderName", args.getString("folderName"));
                    break;
                case 8: // orientation
                    intent.putExtra("uri", args.<Uri>getParcelable("uri"));
                    intent.putExtra("orientation", args.getShort("orientation"));
                    break;
                case 4: // caption
                    intent.putExtra("uri", args.<Uri>getParcelable("uri"));
                    intent.putExtra("caption", args.getString("caption"));
                    break;
                case 5: // geo position
                    // Either key may be absent; only the keys that are present are forwarded to
                    // the service.
                    if(args.containsKey("uri")) {
                        intent.putExtra("uri", args.<Uri>getParcelable("uri"));
                    }
                    if(args.containsKey("objects")) {
                        intent.putExtra("objects", args.getSerializable("objects"));
                    }
                    intent.putExtra("latLong", args.getSerializable("latLong"));
                    break;
                // Move and copy share the same extras, and only the operation code tells them
                // apart.
                case 2: // move files
                case 1: // copy files
                    intent.putExtra("objects", args.getSerializable("objects"));
                    intent.putExtra("destination", args.getString("destination"));
                    break;
                case 3: // delete files
                    intent.putExtra("objects", args.getSerializable("objects"));
                    break;
                case 6: // rename
                    intent.putExtra("uri", args.<Uri>getParcelable("uri"));
                    intent.putExtra("newName", args.getString("newName"));
                    break;
            }
            getActivity().startService(intent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays 0 for an operation code not listed below.
        int title = 0;
        switch(getArguments().getInt("operation")) {
            case 1:
                title = R.string.title_copy_files;
                break;
            case 2:
                title = R.string.title_move_files;
                break;
            case 3:
                title = R.string.title_delete_files;
                break;
            case 7:
                title = R.string.title_new_folder;
                break;
            case 8:
                title = R.string.title_save;
                break;
            case 4:
                title = R.string.title_save;
                break;
            case 5:
                title = R.string.title_save_geo_position;
                break;
            case 6:
                title = R.string.title_rename;
                break;
        }
        // The layout is inflated fresh each time, so visibility, enabled state and error lines are
        // reapplied from the fields.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_operation, null);
        View ok = layout.findViewById(R.id.ok);
        ok.setVisibility(okVisibility);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        final View cancel = layout.findViewById(R.id.cancel);
        cancel.setEnabled(cancelEnabled);
        cancel.setVisibility(cancelVisibility);
        // Cancel sends a second request with action "cancel" to the same service and disables the
        // button. cancelEnabled is cleared as well, so a rebuilt dialog keeps the button disabled.
        // The activity is then told through onStart with the operation code.
        cancel.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEnabled = false;
                v.setEnabled(false);
                Intent intent = new Intent(getActivity(), ObjectOperationIntentService.class);
                intent.setAction("cancel");
                getActivity().startService(intent);
                ((ScanListener)getActivity()).onStart(getArguments().getInt("operation"));
            }
        });
        ViewGroup errorGroup = layout.findViewById(R.id.errorMessages);
        // Replays every error received so far, including any that arrived while no dialog existed.
        synchronized(errors) {
            for(Object error : errors) {
                final TextView text = new TextView(getActivity());
                text.setText(Html.fromHtml((String)error));
                errorGroup.addView(text);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(statusText)
                .setView(layout)
                .create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if((dialog != null) && getRetainInstance()) {
            // Clearing the dismiss message stops the dialog of a retained fragment from dismissing
            // the fragment when its view is destroyed during rotation.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void addError(String object, String message) {
        // The object name and the message are wrapped in font tags and later rendered through
        // Html.fromHtml.
        final String error = "<font color=\"#bb2222\">" + object + "</font> <font color=\"#000000\"><i>" + message + "</i></font>";
        // The error is stored before the activity check, so it is kept even with no activity and
        // appears when the dialog is rebuilt.
        synchronized(errors) {
            errors.add(error);
        }
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the dialog is gone, the stored error shows up on the next onCreateDialog
                // instead.
                AlertDialog dialog = (AlertDialog) getDialog();
                if(dialog == null) {
                    return;
                }
                ViewGroup errorGroup = dialog.findViewById(R.id.errorMessages);
                TextView text = new TextView(getActivity());
                text.setText(Html.fromHtml(error));
                errorGroup.addView(text);
            }
        });
    }

    public void updateProgress(final int finished, int successes, final int total, final String objectname) {
        synchronized(errors) {
            // For example, finished 2, total 5 and name "b.jpg" give "3/5 - b.jpg", the 1-based
            // position of the item in progress. At the end, 4 successes with no errors give 4 and
            // a check mark. With one error it adds a cross count and swaps Cancel for OK, so the
            // user can read the errors before closing.
            if(finished < total) {
                statusText = (finished + 1) + "/" + total + " - " + objectname;
            } else if(errors.isEmpty()) {
                statusText = successes + "\u2713";
            } else {
                statusText = successes + "\u2713 " + errors.size() + "\u274c";
                cancelVisibility = View.GONE;
                okVisibility = View.VISIBLE;
            }
        }
        // The listener is notified once finished equals total. Copy, move and delete report
        // onFinish; caption, geo position, rename and orientation report onItem with the uri; new
        // folder reports onError.
        if((finished == total) && (getActivity() != null)) {
            // Notify that operations are finished
            int operation = getArguments().getInt("operation");
            switch(operation) {
                case 1:
                case 2:
                case 3:
                    ((ScanListener) getActivity()).onFinish(operation);
                    break;
                case 4:
                case 5:
                case 6:
                case 8:
                    ((ScanListener) getActivity()).onItem(operation, (Uri) getArguments().getParcelable("uri"));
                    break;
                case 7:
                    ((ScanListener) getActivity()).onError(operation);
                    break;
            }
        }
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = (AlertDialog) getDialog();
                if(dialog == null) {
                    return;
                }
                dialog.setMessage(statusText);
                ProgressBar progress = dialog.findViewById(R.id.progress);
                // A total of 0 skips the bar, which avoids a division by zero. For example, with a
                // maximum of 100, finished 3 and total 4 set 75.
                if(total > 0) {
                    progress.setProgress(progress.getMax() * finished / total);
                }
                // With no errors the dialog closes itself; dismissAllowingStateLoss is used
                // because this can run after state has been saved. Otherwise the buttons take the
                // visibilities set above.
                if(finished == total) {
                    synchronized(errors) {
                        if(errors.isEmpty()) {
                            dismissAllowingStateLoss();
                        } else {
                            dialog.findViewById(R.id.cancel).setVisibility(cancelVisibility);
                            dialog.findViewById(R.id.ok).setVisibility(okVisibility);
                        }
                    }
                }
            }
        });
    }

    /**
     * The collection is copied into an ArrayList so it can be stored as a Serializable argument.
     */
    public static DialogFragment newObjectsInstance(Collection objects, int operation) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        args.putSerializable("objects", new ArrayList(objects));
        args.putInt("operation", operation);
        instance.setArguments(args);
        return instance;
    }

    public static DialogFragment newTransferInstance(Collection objects, int operation, String destination) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        args.putSerializable("objects", new ArrayList(objects));
        args.putInt("operation", operation);
        args.putString("destination", destination);
        instance.setArguments(args);
        return instance;
    }

    public static DialogFragment newRenameInstance(int operation, Uri uri, String newName) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        args.putInt("operation", operation);
        args.putParcelable("uri", uri);
        args.putString("newName", newName);
        instance.setArguments(args);
        return instance;
    }

    public static DialogFragment newCaptionInstance(int operation, Uri uri, String caption) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        args.putInt("operation", operation);
        args.putParcelable("uri", uri);
        args.putString("caption", caption);
        instance.setArguments(args);
        return instance;
    }

    public static DialogFragment newFolderInstance(Uri parentUri, String folderName) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        // The operation code is fixed to 7, the new folder case in onCreate.
        args.putInt("operation", 7);
        args.putParcelable("parentUri", parentUri);
        args.putString("folderName", folderName);
        instance.setArguments(args);
        return instance;
    }

    public static DialogFragment newOrientationInstance(int operation, Uri uri, short angle) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        args.putInt("operation", operation);
        args.putParcelable("uri", uri);
        args.putShort("orientation", angle);
        instance.setArguments(args);
        return instance;
    }

    public static DialogFragment newLatLongInstance(int operation, Uri uri, GeoPoint2 latLong) {
        FileOperationDialog instance = new FileOperationDialog();
        Bundle args = new Bundle();
        args.putInt("operation", operation);
        args.putParcelable("uri", uri);
        args.putSerializable("latLong", latLong);
        instance.setArguments(args);
        return instance;
    }

    /**
     * These package-level static accessors let other classes in the package read and set the
     * dialog's state.
     */
    static int getCancelVisibility(FileOperationDialog dialog) {
        return dialog.cancelVisibility;
    }

    static List getErrors(FileOperationDialog dialog) {
        return dialog.errors;
    }

    static String getStatusText(FileOperationDialog dialog) {
        return dialog.statusText;
    }

    static int getOkVisibility(FileOperationDialog dialog) {
        return dialog.okVisibility;
    }

    static void setCancelEnabled(FileOperationDialog dialog, boolean value) {
        dialog.cancelEnabled = value;
    }
}
