/*
 * Confirms deleting the single object shown. The object is kept in the fragment arguments; on
 * Delete it is wrapped in a one-element list and handed to the shared delete dialog in the same
 * fragment manager that hosts this dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Collections;

import app.ui.ObjectDialogs;
import cluster.ClusterItem;
import eu.brisario.photomap.R;

/**
 * Asks before deleting the object shown in the gallery; on yes the file operation dialog deletes
 * it (operation 3) and reports to the gallery when done.
 */
public class DeleteObjectDialogFragment extends DialogFragment {

    /**
     * The object is stored in the arguments and not in a field, so it is still there after the
     * fragment manager recreates the dialog.
     */
    public static DeleteObjectDialogFragment newInstance(final ClusterItem object) {
        final DeleteObjectDialogFragment fragment = new DeleteObjectDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable("object", object);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Reads back the key that newInstance stored; the object must be Serializable, which
        // ClusterItem is.
        final ClusterItem object = (ClusterItem) getArguments().getSerializable("object");
        // The delete dialog takes a list, so the one object goes in as a singleton list.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete_object)
                .setMessage(R.string.message_delete_object)
                .setPositiveButton(R.string.button_delete, (dialog, which) ->
                        ObjectDialogs.showDeleteDialog(getParentFragmentManager(), Collections.singletonList(object)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
