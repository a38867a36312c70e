/*
 * Gives the geo logging screens and widget short names for view ids of the generated R class, each
 * field copying one R.id value and the class holding nothing else. Being abstract, it cannot be
 * instantiated directly, so code reads these constants through the class name.
 */
package app.clock;

import eu.brisario.photomap.R;

/**
 * View ids of the geo logging lists and widget.
 */
public abstract class ViewIds {
	/**
	 * Upper-case and lower-case names are both used; each field simply repeats the R id of the
	 * matching view name.
	 */
	public static final int ACCURACY_TEXT = R.id.accuracy_text;
	public static final int ALTITUDE_TEXT = R.id.altitude_text;
	public static final int BEARING_TEXT = R.id.bearing_text;
	public static final int CONTAINER = R.id.container;
	public static final int COORDS_TEXT = R.id.coords_text;
	public static final int DATE_TIME_TEXT = R.id.date_time_text;
	public static final int DETAILS_LEFT = R.id.details_left;
	public static final int DETAILS_RIGHT = R.id.details_right;
	public static final int DISTANCE_TEXT = R.id.distance_text;
	public static final int DIVIDER = R.id.divider;
	public static final int DURATION_TEXT = R.id.duration_text;
	public static final int HIGHLIGHT = R.id.highlight;
	public static final int ICON = R.id.icon;
	public static final int MAX_SPEED_TEXT = R.id.max_speed_text;
	public static final int SEGMENT_ALTITUDE_TEXT = R.id.segment_altitude_text;
	public static final int SEGMENT_DURATION_TEXT = R.id.segment_duration_text;
	public static final int SEGMENT_ICON = R.id.segment_icon;
	public static final int SPEED_TEXT = R.id.speed_text;
	public static final int STATUS_ICON = R.id.status_icon;
	public static final int THUMBNAIL = R.id.thumbnail;
	public static final int TITLE_TEXT = R.id.title_text;
	public static final int VELOCITY_TEXT = R.id.velocity_text;
	public static final int clockView = R.id.clockView;
	public static final int count_text = R.id.count_text;
	public static final int date_text = R.id.date_text;
	public static final int first_chart = R.id.first_chart;
	public static final int second_chart = R.id.second_chart;
	/**
	 * Same id as THUMBNAIL, so either name finds the same view.
	 */
	public static final int thumbnail = R.id.thumbnail;
}
