/*
 * Lets the user set or clear the place name of a list of cluster items. The items and the starting
 * name travel in the fragment arguments from newInstance. onCreateDialog builds a text field
 * capped at 127 characters and prefills it from saved state or from those arguments. OK writes the
 * typed text with setPlace on every item and reset writes null; both wrap their loop in
 * ObjectDatabase.getInstance and release. onSaveInstanceState stores the current text under the
 * same key the arguments use.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import cluster.ClusterItem;
import app.database.ObjectDatabase;
import eu.brisario.photomap.R;
import items.ItemSet;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceNameDialog extends DialogFragment {
    private EditText nameInput;

    /**
     * The fragment framework uses this empty public constructor when it recreates the dialog, so
     * state comes from the arguments and not from constructor parameters.
     */
    public PlaceNameDialog() {
    }

    public static PlaceNameDialog newInstance(final ArrayList objects, final String place) {
        PlaceNameDialog instance = new PlaceNameDialog();
        Bundle args = new Bundle();
        args.putSerializable("objects", objects);
        args.putString("name", place);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        nameInput = new EditText(getActivity());
        // Text longer than 127 characters is cut off as it is typed or pasted.
        InputFilter[] filters = {new InputFilter.LengthFilter(127)};
        nameInput.setFilters(filters);
        String initialText = null;
        // Saved text takes priority over the argument, so edits survive recreation.
        if(savedInstanceState != null) {
            initialText = savedInstanceState.getString("name");
        } else {
            initialText = getArguments().getString("name");
        }
        if(initialText != null) {
            nameInput.setText(initialText);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_place_name)
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field stores an empty string, unlike reset, which stores null.
                        String place = nameInput.getText().toString();
                        ItemSet database = ObjectDatabase.getInstance(getActivity());
                        // The list must hold ClusterItem objects, since each element is cast
                        // below.
                        Iterator objectIterator = ((ArrayList) getArguments().getSerializable("objects")).iterator();

                        while(objectIterator.hasNext()) {
                            ClusterItem object = (ClusterItem)objectIterator.next();
                            database.setPlace(object, place);
                        }
                        ObjectDatabase.release();
                    }
                }).setNeutralButton(R.string.title_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ItemSet database = ObjectDatabase.getInstance(getActivity());
                        Iterator objectIterator = ((ArrayList) getArguments().getSerializable("objects")).iterator();
                        while(objectIterator.hasNext()) {
                            ClusterItem object = (ClusterItem)objectIterator.next();
                            database.setPlace(object, null);
                        }
                        // Each handler releases the database it opened.
                        ObjectDatabase.release();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", nameInput.getText().toString());
    }
}
