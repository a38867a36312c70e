/*
 * Click listener for the Reset button of a time zone dialog; it keeps the dialog and the caller's
 * tag and forwards them to TimeZoneDialogFragment.onResetClick, which reports a null zone with
 * that tag.
 */
package app.dialogs;

import android.content.DialogInterface;

import java.io.Serializable;

public final class  ResetClickListener implements DialogInterface.OnClickListener {

    // Fields
    public final TimeZoneDialogFragment dialog;
    public final Serializable tag;

    // Constructor
    public ResetClickListener(TimeZoneDialogFragment dialog, Serializable tag) {
        this.dialog = dialog;
        this.tag = tag;
    }

    // Method
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        TimeZoneDialogFragment.onResetClick(dialog, tag, dialogInterface, which);
    }
}
