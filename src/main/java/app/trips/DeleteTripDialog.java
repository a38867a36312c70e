/*
 * Confirmation dialog for deleting the trip that covers a time range. newInstance puts from and to
 * in the fragment arguments, so they survive recreation of the fragment. On confirm, the dialog
 * deletes through the TripDatabase instance, releases it, and then notifies the host activity.
 * Cancel does nothing.
 */
package app.trips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import eu.brisario.photomap.R;
import eu.brisario.photomap.trips.TripDatabase;

public class DeleteTripDialog extends DialogFragment {
	
	public static DeleteTripDialog newInstance(long from, long to) {
		DeleteTripDialog dialog = new DeleteTripDialog();
		Bundle args = new Bundle();
		args.putLong("from", from);
		args.putLong("to", to);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		final long from = getArguments().getLong("from");
		final long to = getArguments().getLong("to");
		
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_delete)
				.setMessage(R.string.message_delete_trip)
				.setPositiveButton(R.string.title_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TripDatabase.getInstance(getActivity()).deleteTrip(from, to);
						TripDatabase.release();
						((DeleteCallback) getActivity()).onTripDeleted();
					}
				}).setNegativeButton(android.R.string.cancel,
				null).create();
	}
}
