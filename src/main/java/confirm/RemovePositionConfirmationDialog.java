/*
 * Confirms removing the geo positions of a list of objects. The list is kept in the fragment
 * arguments so that it survives recreation. The message is pluralised by the count, and on Remove
 * the same list goes to the hosting activity, which must implement ItemHost.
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
 * Asks before removing the geo position from the selected photos; on OK the hosting ItemHost
 * starts the removal (its showRemoveGeoPositionsDialog).
 */
public class RemovePositionConfirmationDialog extends DialogFragment {

    /**
     * The fragment manager recreates fragments through the no-argument constructor and restores
     * only their arguments, which is why the list is stored here and every element must be
     * Serializable.
     */
    public static RemovePositionConfirmationDialog newInstance(final ArrayList objects) {
        final RemovePositionConfirmationDialog dialog = new RemovePositionConfirmationDialog();
        final Bundle args = new Bundle();
        args.putSerializable("objects", objects);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Size appears twice: it picks the plural form and fills the number in the text, so one
        // object gets the singular wording with 1.
        final ArrayList objects = (ArrayList) requireArguments().getSerializable("objects");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_remove_position)
                .setMessage(getResources().getQuantityString(R.plurals.message_remove_position, objects.size(), objects.size()))
                .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                    // Cast at click time, so an activity that is not an ItemHost throws
                    // ClassCastException only when Remove is pressed.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ((ItemHost) getActivity()).showRemoveGeoPositionsDialog(objects);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
