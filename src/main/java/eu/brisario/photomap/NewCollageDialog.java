package eu.brisario.photomap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Tells once that selected photos can be made into a collage (long press, then "Collage").
 */
public class NewCollageDialog extends DialogFragment {

    public static NewCollageDialog newInstance() {
        return new NewCollageDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_new_collage_function)
                .setMessage(R.string.message_new_collage_function)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
