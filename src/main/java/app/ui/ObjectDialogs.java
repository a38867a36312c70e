/*
 * Each method builds a FileOperationDialog from a fixed integer operation code and the selected
 * keys. Transfers also pass the target path, and the rename passes the folder URI and the new
 * name. Every dialog is made non-cancelable and then shown under its own tag.
 */
package app.ui;

import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.FileOperationDialog;

import java.util.Collection;

public abstract class ObjectDialogs {
    public static void showCopyDialog(FragmentManager fragMan, Collection selectedMediaKeys,
            String selectedPath) {
        // Copy and move share newTransferInstance and differ only in the code passed: 1 here, 2 in
        // showMoveDialog.
        final DialogFragment dialog = FileOperationDialog.newTransferInstance(selectedMediaKeys,
                1, selectedPath);

        // Non-cancelable, so back presses and outside taps cannot dismiss the dialog.
        dialog.setCancelable(false);
        dialog.show(fragMan, "Copy Objects Dialog");
    }

    public static void showDeleteDialog(FragmentManager fragMan, Collection selectedMediaKeys) {
        // Delete and geo-position removal use newObjectsInstance, which takes only the keys and a
        // code.
        final DialogFragment dialog = FileOperationDialog.newObjectsInstance(selectedMediaKeys,
                3);

        dialog.setCancelable(false);
        dialog.show(fragMan, "Delete Objects Dialog");
    }

    public static void showMoveDialog(FragmentManager fragMan, Collection selectedMediaKeys,
            String selectedPath) {
        final DialogFragment dialog = FileOperationDialog.newTransferInstance(selectedMediaKeys,
                2, selectedPath);

        dialog.setCancelable(false);
        dialog.show(fragMan, "Move Objects Dialog");
    }

    public static void showRemoveGeoPositionsDialog(FragmentManager fragMan, Collection selectedMediaKeys) {
        final DialogFragment dialog = FileOperationDialog.newObjectsInstance(selectedMediaKeys,
                5);

        dialog.setCancelable(false);
        dialog.show(fragMan, "Remove Geo Positions Dialog");
    }

    public static void showFolderRenameDialog(FragmentManager fragMan, Uri folderUri, String newFolderName) {
        final DialogFragment dialog = FileOperationDialog.newRenameInstance(6,
                folderUri, newFolderName);

        dialog.setCancelable(false);
        dialog.show(fragMan, "Folder Rename Dialog");
    }
}
