/*
 * Each field copies a generated R.drawable id under the name callers use.
 */
package res;

import eu.brisario.photomap.R;

/**
 * The app's drawables, under the names their callers use.
 */
public abstract class DrawableRes {
    /**
     * Most names are camelCase; marker_frame keeps the resource's own underscore spelling, so a
     * search by resource name finds it here unchanged.
     */
    public static final int detailsIcon = R.drawable.details_icon;
    public static final int folder = R.drawable.folder;
    public static final int marker_frame = R.drawable.marker_frame;
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int notificationProblemIcon = R.drawable.notification_problem_icon;
    public static final int pauseIcon = R.drawable.pause_icon;
    public static final int playIcon = R.drawable.play_icon;
}
