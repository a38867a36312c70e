/*
 * Shows a titled message dialog with two buttons. The positive button opens SettingsActivity with
 * a "dir" extra naming the PhotoMap folder at the external storage root, for example
 * /storage/emulated/0/PhotoMap. The negative button has no listener, so pressing it only closes
 * the dialog.
 */
package eu.brisario.photomap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class MediaFilesDialogFragment extends DialogFragment {

    static MediaFilesDialogFragment newInstance() {
        return new MediaFilesDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.message_media_files).setTitle(R.string.title_media_files).setPositiveButton(R.string.title_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This uses the fragment's own context and startActivity, so the fragment must
                // still be attached when the button is pressed.
                Intent i = new Intent(MediaFilesDialogFragment.this.getContext(), SettingsActivity.class);
                i.putExtra("dir", new File(Environment.getExternalStorageDirectory(), "PhotoMap").getPath());
                MediaFilesDialogFragment.this.startActivity(i);
            }
        }).setNegativeButton(R.string.title_no_thanks, null).create();
    }
}
