package rename;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import eu.brisario.photomap.R;
import folders.FolderActionListener;

/**
 * Asks for a new name of a folder, given as its URI, and hands a changed, non-empty name to the
 * hosting FolderActionListener.
 */
public class RenameFolderDialog extends DialogFragment {

    public static RenameFolderDialog newInstance(final Uri folderUri) {
        final RenameFolderDialog dialog = new RenameFolderDialog();
        final Bundle args = new Bundle();
        args.putParcelable("uri", folderUri);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Uri uri = requireArguments().getParcelable("uri");
        // The last path segment, without a trailing slash: "b" for file:///a/b/. For a document
        // folder it is the document id ("primary:album/2024"), whose part after the last '/' is the name.
        final String segment = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        final String oldName = segment.substring(segment.lastIndexOf('/') + 1);
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        input.setText(oldName);
        input.selectAll();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rename_folder)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final String newName = input.getText().toString().trim();
                        if (!newName.isEmpty() && !newName.equals(oldName)) {
                            ((FolderActionListener) getActivity()).onRename(uri, newName);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
