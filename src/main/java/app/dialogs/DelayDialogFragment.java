/*
 * Lets the user pick the slideshow delay with a NumberPicker and writes it to the default shared
 * preferences. onCreateDialog limits the picker to 1 through 600 and starts it at the stored value
 * read through SettingsPrefs. It attaches a DelayPickerClickListener to OK, and that listener
 * calls onPositiveClick, which reaches the private saveDelay. Cancel leaves the preference
 * unchanged.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import app.ui.SettingsPrefs;
import eu.brisario.photomap.R;

/**
 * Dialog that allows setting the slideshow delay
 */
public class DelayDialogFragment extends DialogFragment {

    /**
     * Static entry point that lets the separate listener class reach the private saveDelay; only
     * the picker's current value is stored.
     */
    public static void onPositiveClick(DelayDialogFragment DelayDialogFragment, NumberPicker picker, DialogInterface dialogInterface, int i) {
        DelayDialogFragment.saveDelay(picker, dialogInterface, i);
    }

    private void saveDelay(NumberPicker picker, DialogInterface dialogInterface, int i) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SettingsPrefs.setSlideshowDelay(prefs, picker.getValue());
    }

    public static DelayDialogFragment newInstance() {
        return new DelayDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.view_delay, null);
        NumberPicker picker = v.findViewById(R.id.numberPicker);
        // Any value saved through this dialog therefore lies between 1 and 600.
        picker.setMinValue(1);
        picker.setMaxValue(600);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        picker.setValue(SettingsPrefs.getSlideshowDelay(prefs));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_slideshow_delay)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DelayPickerClickListener(this, picker))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }
}
