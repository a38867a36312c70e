/*
 * Shows an editable caption for one image URI and hands the edited text back to the host activity.
 * newInstance packs the URI, the starting caption and a layout resource into the fragment
 * arguments. onCreateDialog inflates that layout, caps the input at 2000 characters and fills it,
 * preferring text saved by onSaveInstanceState over the argument so that typing survives
 * recreation. Save passes the URI and the current text to the activity, which must implement
 * CaptionSaveListener; Cancel just closes.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import dialog.CaptionSaveListener;
import eu.brisario.photomap.R;

/**
 * Edit caption dialog
 */
public class CaptionDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog, then read by the Save click and by onSaveInstanceState.
     */
    private EditText captionInput;

    /**
     * The layout must contain an EditText with id input; otherwise onCreateDialog fails when it
     * sets the length filter.
     */
    public static CaptionDialogFragment newInstance(Uri uri, String defaultCaption, int layoutId) {
        CaptionDialogFragment dialog = new CaptionDialogFragment();
        Bundle params = new Bundle();
        params.putParcelable("uri", uri);
        params.putString("caption", defaultCaption);
        params.putInt("layoutResId", layoutId);
        dialog.setArguments(params);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Bundle params = getArguments();
        int layoutId = params.getInt("layoutResId");
        View v = inflater.inflate(layoutId, null);
        captionInput = v.findViewById(R.id.input);
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(2000);
        captionInput.setFilters(filter);
        String caption;
        // After recreation the saved text wins, so an edit in progress is not reset to the caption
        // passed in.
        if (savedInstanceState != null) {
            caption = savedInstanceState.getString("caption");
        } else {
            caption = getArguments().getString("caption");
        }
        captionInput.setText(caption);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        String caption = captionInput.getText().toString();
                        ((CaptionSaveListener) getActivity()).saveCaption((Uri) getArguments().getParcelable("uri"), caption);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle params) {
        super.onSaveInstanceState(params);
        params.putString("caption", captionInput.getText().toString());
    }
}
