/*
 * Builds an alert dialog around an inflated layout, with an OK button and a negative button, and
 * reports the choice to the hosting activity. Each button handler looks up the activity when the
 * click happens. It calls onConfirm or onCancel only if that activity implements
 * ConfirmDialogListener. Dismissing with back or an outside touch calls neither method.
 */
package app.clock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment {

	public static ConfirmDialogFragment newInstance() {
		return new ConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null parent with attach false inflates the view unattached, so the builder can host
		// it.
		ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(LayoutIds.confirm_dialog, null, false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(StringIds.confirm_dialog_title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						androidx.fragment.app.FragmentActivity activity = getActivity();
						if (activity instanceof ConfirmDialogListener) {
							((ConfirmDialogListener) activity).onConfirm();
						}
					}
				})
				.setNegativeButton(StringIds.confirm_dialog_negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						androidx.fragment.app.FragmentActivity activity = getActivity();
						if (activity instanceof ConfirmDialogListener) {
							((ConfirmDialogListener) activity).onCancel();
						}
					}
				})
				.create();
	}
}
