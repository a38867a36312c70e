package app.clock;

import eu.brisario.photomap.R;

/**
 * Icons of the activity types of logged tracks (1 walk, 2 plane, 3 train, 4 car, 5 bike) and
 * the widget's clock.
 */
public abstract class ActivityIcons {
	public static final int ACTIVITY_ICON_1 = R.drawable.activity_icon_1;
	public static final int ACTIVITY_ICON_2 = R.drawable.activity_icon_2;
	public static final int ACTIVITY_ICON_3 = R.drawable.activity_icon_3;
	public static final int ACTIVITY_ICON_4 = R.drawable.activity_icon_4;
	public static final int ACTIVITY_ICON_5 = R.drawable.activity_icon_5;
	public static final int ACTIVITY_ICON_DEFAULT = R.drawable.activity_icon_default;
	public static final int clockIcon = R.drawable.clock_icon;
}
