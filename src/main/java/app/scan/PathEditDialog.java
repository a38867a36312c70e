/*
 * Asks for one folder path and applies it to the scan-path or ignore-path set, depending on an
 * operation code passed in its arguments. From the callers, 1 adds a scan path, 2 replaces a scan
 * path, 3 adds an ignore path and 4 replaces an ignore path; codes 2 and 4 use the path argument
 * as the entry to replace. After saving, an activity that implements PathChangeListener is told so
 * that it can redraw.
 */
package app.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.R;

import java.io.File;
import java.util.Set;

public class PathEditDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private EditText pathInput;

    /**
     * The path argument fills the input and, for the replace codes, names the entry to remove.
     */
    public static PathEditDialog newInstance(String path, int operation) {
        PathEditDialog dialog = new PathEditDialog();
        Bundle args = new Bundle();
        args.putSerializable("path", path);
        args.putInt("operation", operation);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // An empty input changes nothing and notifies no one.
        String path = pathInput.getText().toString();
        if (!path.isEmpty()) {
            // Passing the text through java.io.File normalizes it, for example "/sdcard//Music/"
            // becomes "/sdcard/Music", so the same folder is not stored twice in different
            // spellings.
            path = new File(path).getPath();
            if (!path.isEmpty()) {
                FragmentActivity activity = getActivity();

                int operation = getArguments().getInt("operation");
                switch (operation) {
                    // Each case reads a fresh copy of the stored set, changes it and writes it
                    // back whole.
                    case 1:
                        Set<String> paths = StoragePaths.getScanPaths(activity);
                        paths.add(path);
                        StoragePaths.saveScanPaths(activity, paths);

                        break;

                    case 2:
                        paths = StoragePaths.getScanPaths(activity);
                        // Removing before adding makes an unchanged edit a no-op: removing "/a"
                        // and adding "/a" leaves the set as it was.
                        paths.remove(getArguments().getString("path"));
                        paths.add(path);
                        StoragePaths.saveScanPaths(activity, paths);
                        break;

                    case 3:
                        paths = StoragePaths.getIgnorePaths(activity);
                        paths.add(path);
                        StoragePaths.saveIgnorePaths(activity, paths);
                        break;

                    case 4:
                        paths = StoragePaths.getIgnorePaths(activity);
                        paths.remove(getArguments().getString("path"));
                        paths.add(path);
                        StoragePaths.saveIgnorePaths(activity, paths);
                        break;
                }

                // An operation code outside 1 to 4 saves nothing but still triggers this
                // notification.
                if (activity instanceof PathChangeListener) {
                    ((PathChangeListener) activity).onPathsChanged();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pathInput = new EditText(getActivity());

        String path;
        // Text saved on recreation takes priority over the argument, so an edit in progress is not
        // lost.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
        } else {
            path = getArguments().getString("path");
        }
        if (path != null) {
            pathInput.setText(path);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.path_dialog_title))
                .setView(pathInput)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is saved under "path" in the instance state only; the argument of the same name,
        // used to find the entry to replace, stays unchanged.
        outState.putString("path", pathInput.getText().toString());
    }

}
