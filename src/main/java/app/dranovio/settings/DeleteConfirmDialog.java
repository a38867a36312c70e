/*
 * Shows an alert asking to confirm deletion of objects, with a delete button and a cancel button.
 * Only the delete button has a listener, and it calls onDeleteConfirmed on the hosting activity.
 * Cancel only dismisses the dialog.
 */
package app.dranovio.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import eu.brisario.photomap.R;

public class DeleteConfirmDialog extends DialogFragment {
    public static DeleteConfirmDialog newInstance() {
        return new DeleteConfirmDialog();
    }

    public DeleteConfirmDialog() {
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete_objects)
                .setMessage(R.string.message_delete_objects)
                .setPositiveButton(R.string.title_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The host activity must implement DeleteListener, or this cast throws
                        // ClassCastException when delete is pressed.
                        DeleteListener myParent = (DeleteListener)getActivity();
                        myParent.onDeleteConfirmed();
                    }}
                )
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog myDialog = myBuilder.create();
        return myDialog;
    }
}
