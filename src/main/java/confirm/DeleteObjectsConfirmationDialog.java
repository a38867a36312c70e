/*
 * Confirms a delete of several objects. The list is kept in the fragment's arguments, so it
 * survives recreation. The message takes its plural form from the list's size, and the delete
 * button passes the same list to the hosting activity, which must implement ItemHost.
 */
package confirm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import eu.brisario.photomap.R;
import items.ItemHost;

import java.util.ArrayList;

/**
 * Asks before deleting the selected photos and videos; on OK the hosting ItemHost starts the
 * delete (its showDeleteDialog).
 */
public class DeleteObjectsConfirmationDialog extends DialogFragment {

    /**
     * The list goes into the arguments and not into a field, because the fragment manager rebuilds
     * the fragment with its no-argument constructor and restores only the arguments. The list's
     * elements must therefore be Serializable.
     */
    public static DeleteObjectsConfirmationDialog newInstance(final ArrayList objects) {
        final DeleteObjectsConfirmationDialog dialog = new DeleteObjectsConfirmationDialog();
        final Bundle args = new Bundle();
        args.putSerializable("objects", objects);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The size is passed twice: once to pick the plural form and once as the number in the
        // text. Three objects pick the plural form, with 3 in it.
        final ArrayList objects = (ArrayList) requireArguments().getSerializable("objects");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete_media)
                .setMessage(getResources().getQuantityString(R.plurals.message_delete_media, objects.size(), objects.size()))
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    // A host activity that is not an ItemHost fails here with ClassCastException.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ((ItemHost) getActivity()).showDeleteDialog(objects);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
