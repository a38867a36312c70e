/*
 * Shows a one-button alert dialog whose title and message come from StringRes; newInstance makes
 * an empty fragment, and onCreateDialog builds the dialog against the hosting activity.
 */
package app.diagram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import res.StringRes;

public class InfoDialogFragment extends DialogFragment
{
	static InfoDialogFragment newInstance()
	{
		return new InfoDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
				.setMessage(StringRes.infoMessage)
				.setTitle(StringRes.infoTitle)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
