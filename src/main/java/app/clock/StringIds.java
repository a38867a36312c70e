package app.clock;

import eu.brisario.photomap.R;

/**
 * Strings of the geo logging confirmation dialog.
 */
public abstract class StringIds {
	public static final int confirm_dialog_title = R.string.confirm_dialog_title;
	public static final int confirm_dialog_negative = R.string.confirm_dialog_negative;
}
