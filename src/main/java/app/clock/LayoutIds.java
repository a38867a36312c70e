package app.clock;

import eu.brisario.photomap.R;

/**
 * Layouts of the geo logging lists, dialog and widget.
 */
public abstract class LayoutIds {
	public static final int POINT_ITEM = R.layout.point_item;
	public static final int SEGMENT_ITEM = R.layout.segment_item;
	public static final int confirm_dialog = R.layout.confirm_dialog;
	public static final int track_list_item = R.layout.track_list_item;
	public static final int widget = R.layout.widget;
}
