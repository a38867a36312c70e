/*
 * Shows two editable lists, folders to scan and folders to ignore, each with buttons to add an
 * entry and to clear all entries. Every list starts with read-only rows from external storage
 * state (the mounted external directory in the scan list, the unmounted one in the ignore list),
 * then the stored paths from StoragePaths, sorted. Edits go through PathEditDialog, whose result
 * reaches refresh() through the hosting activity; deletes and clears update storage and the rows
 * here directly.
 */
package app.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ScanPathsFragment extends Fragment {

    /**
     * Static helpers so the anonymous click listeners in onCreateView can rebuild a list on this
     * fragment instance.
     */
    static void refreshIgnoreList(final ScanPathsFragment thiz, final ViewGroup container) {
        thiz.populateIgnoreList(container);
    }

    static void refreshScanList(final ScanPathsFragment thiz, final ViewGroup container) {
        thiz.populateScanList(container);
    }

    public static Fragment newInstance() {
        Fragment fragment = new ScanPathsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Rebuilds the ignore list from scratch, so it can be called again without duplicating rows.
     */
    private void populateIgnoreList(final ViewGroup container) {
        container.removeAllViews();

        // Unmounted external storage is listed here as information only; its buttons are disabled
        // because it is not stored in preferences and cannot be edited or deleted.
        List<String> paths = new ArrayList(StoragePaths.getUnmountedExternalPaths());
        Collections.sort(paths);

        for (final String path : paths) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.server_dir_view, null);
            TextView textView = row.findViewById(R.id.server_dir_view_server_name);
            textView.setText(path);

            row.findViewById(R.id.server_dir_view_delete_server).setEnabled(false);
            row.findViewById(R.id.server_dir_view_server_settings).setEnabled(false);

            container.addView(row);
        }

        // The stored ignore paths, which are the built-in defaults when nothing has been saved.
        paths = new ArrayList(StoragePaths.getIgnorePaths(getActivity()));
        Collections.sort(paths);

        for (final String path : paths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.server_dir_view, null);
            TextView textView = row.findViewById(R.id.server_dir_view_server_name);
            textView.setText(path);

            row.findViewById(R.id.server_dir_view_delete_server).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rereads the stored set instead of using the list drawn earlier, so changes
                    // saved since then are kept.
                    Set paths = StoragePaths.getIgnorePaths(getActivity());
                    paths.remove(path);
                    StoragePaths.saveIgnorePaths(getActivity(), paths);
                    // Only this row is removed; the rest of the list is not redrawn.
                    container.removeView(row);
                }
            });

            row.findViewById(R.id.server_dir_view_server_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Code 4 tells PathEditDialog to replace this ignore path with the edited one.
                    DialogFragment dialog = PathEditDialog.newInstance(path, 4);
                    // Not cancelable, so only the OK or Cancel buttons close the dialog.
                    dialog.setCancelable(false);
                    dialog.show(getActivity().getSupportFragmentManager(), "IgnoreDirDialog");
                }
            });

            container.addView(row);
        }
    }

    /**
     * Same layout as the ignore list: read-only rows for the mounted external directory first,
     * then the editable stored scan paths.
     */
    private void populateScanList(final ViewGroup container) {
        container.removeAllViews();

        // With external storage mounted this holds one directory; otherwise it is empty and no
        // read-only row appears.
        List<String> paths = new ArrayList(StoragePaths.getMountedExternalPaths());
        Collections.sort(paths);

        for (final String path : paths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.server_dir_view, null);
            TextView textView = row.findViewById(R.id.server_dir_view_server_name);
            textView.setText(path);

            row.findViewById(R.id.server_dir_view_delete_server).setEnabled(false);
            row.findViewById(R.id.server_dir_view_server_settings).setEnabled(false);

            container.addView(row);
        }

        // Without any saved value these are the defaults taken from the storage environment
        // variables.
        paths = new ArrayList(StoragePaths.getScanPaths(getActivity()));
        Collections.sort(paths);

        for (final String path : paths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.server_dir_view, null);
            TextView serverName = row.findViewById(R.id.server_dir_view_server_name);
            serverName.setText(path);

            row.findViewById(R.id.server_dir_view_delete_server).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rereads storage so the removal is applied to the current set, not to the set
                    // shown when the list was drawn.
                    Set paths = StoragePaths.getScanPaths(getActivity());
                    paths.remove(path);
                    StoragePaths.saveScanPaths(getActivity(), paths);
                    container.removeView(row);
                }
            });

            row.findViewById(R.id.server_dir_view_server_settings)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Code 2 replaces this scan path with whatever the user enters.
                            DialogFragment dialog = PathEditDialog.newInstance(path, 2);
                            dialog.setCancelable(false);
                            dialog.show(getActivity().getSupportFragmentManager(), "ScanDirDialog");
                        }
                    });

            container.addView(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_of_scan_paths, container, false);

        ViewGroup scanList = view.findViewById(R.id.list_of_scan_paths_scan_dirs);
        populateScanList(scanList);

        view.findViewById(R.id.list_of_scan_paths_add_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty path with code 1 opens a blank dialog that adds a new scan path.
                DialogFragment dialog = PathEditDialog.newInstance("", 1);
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), "ScanDirDialog");
            }
        });

        view.findViewById(R.id.list_of_scan_paths_clear_dirs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing removes the stored key, so the list redraws with the default scan paths
                // rather than an empty list.
                StoragePaths.clearScanPaths(getActivity());
                ScanPathsFragment.refreshScanList(ScanPathsFragment.this, scanList);
            }
        });

        ViewGroup ignoreList = view.findViewById(R.id.list_of_scan_paths_ignore_dirs);
        populateIgnoreList(ignoreList);

        view.findViewById(R.id.list_of_scan_paths_add_ignore_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 3 adds a new ignore path.
                DialogFragment dialog = PathEditDialog.newInstance("", 3);
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), "IgnoreDirDialog");
            }
        });

        view.findViewById(R.id.list_of_scan_paths_clear_ignore_dirs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with scan paths, clearing brings back the default ignore paths.
                StoragePaths.clearIgnorePaths(getActivity());
                ScanPathsFragment.refreshIgnoreList(ScanPathsFragment.this, ignoreList);
            }
        });

        return view;
    }

    /**
     * Called by the hosting activity after PathEditDialog saves a change; both lists are rebuilt
     * because the dialog may have changed either set.
     */
    public void refresh() {
        populateScanList((ViewGroup) getView().findViewById(R.id.list_of_scan_paths_scan_dirs));
        populateIgnoreList((ViewGroup) getView().findViewById(R.id.list_of_scan_paths_ignore_dirs));
    }

}
