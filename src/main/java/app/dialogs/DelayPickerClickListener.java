/*
 * OK-button listener for the slideshow delay dialog: it keeps the owning fragment and its picker
 * and, on click, forwards both to DelayDialogFragment.onPositiveClick, which saves the picked
 * value.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.widget.NumberPicker;

public final class DelayPickerClickListener implements DialogInterface.OnClickListener {

    // Fields
    public final DelayDialogFragment owner;
    public final NumberPicker picker;

    // Constructor
    public DelayPickerClickListener(DelayDialogFragment owner, NumberPicker picker) {
        this.owner = owner;
        this.picker = picker;
    }

    // Method
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DelayDialogFragment.onPositiveClick(owner, picker, dialog, which);
    }
}
