/*
 * Shows a list of Segments as RecyclerView rows, each a bar on a shared timeline with a duration
 * thumbnail and, for tracks with a known activity, a distance, altitude and speed summary.
 * onBindViewHolder does the per-row work, and ViewHolder caches the views of each row inflated
 * from one layout. Taps go through SegmentRowClickListener and SegmentRowLongClickListener, which
 * call the static dispatch methods; these call the private notify methods, which call the handlers
 * given to the constructor.
 */
package app.clock;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Charsets;
import time.DateRange;
import app.util.DisplayUtils;
import app.util.TimerIconFactory;

import java.text.DateFormat;
import java.util.List;
import java.util.TimeZone;

public class SegmentAdapter extends RecyclerView.Adapter {

	/**
	 * Segments to show, held by reference rather than copied; getPoints hands out the same list.
	 */
	private final List points;
	private final DateFormat dateFormat;
	private final SegmentClickListener clickHandler;
	private final SegmentLongClickListener longClickHandler;
	private final DateRange timeline;
	private final boolean imperial;

	public SegmentAdapter(List points,
	                      DateRange timeline,
	                      TimeZone tz,
	                      boolean imperial,
	                      SegmentClickListener clickHandler,
	                      SegmentLongClickListener longClickHandler) {
		this.points = points;
		this.timeline = timeline;
		this.imperial = imperial;
		this.clickHandler = clickHandler;
		this.longClickHandler = longClickHandler;
		this.dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.LONG);
		this.dateFormat.setTimeZone(tz);
	}

	/**
	 * Called by the row listener classes, which cannot reach the private notify methods
	 * themselves.
	 */
	public static void dispatchClick(SegmentAdapter adapter, int position, View v) {
		adapter.notifyClick(position, v);
	}

	public static boolean dispatchLongClick(SegmentAdapter adapter, int position, View v) {
		return adapter.notifyLongClick(position, v);
	}

	private void notifyClick(int index, View v) {
		clickHandler.onItemClick(v, SegmentAdapter.this, index);
	}

	private boolean notifyLongClick(int index, View v) {
		return longClickHandler.onItemLongClick(v, SegmentAdapter.this, index);
	}

	@Override
	public int getItemCount() {
		return points.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		ViewHolder holder_ = (ViewHolder) holder;

		Segment segment = (Segment) points.get(position);

		int iconResource;

		// Types 1 to 5 of a track get their own icon; any other type, and any segment that is not
		// a TrackSummary, get the default icon.
		if (segment instanceof TrackSummary) {
			TrackSummary track = (TrackSummary)segment;

			switch (track.getActivityType()) {
				case 1:  iconResource = ActivityIcons.ACTIVITY_ICON_1; break;
				case 2:  iconResource = ActivityIcons.ACTIVITY_ICON_2; break;
				case 3:  iconResource = ActivityIcons.ACTIVITY_ICON_3; break;
				case 4:  iconResource = ActivityIcons.ACTIVITY_ICON_4; break;
				case 5:  iconResource = ActivityIcons.ACTIVITY_ICON_5; break;
				default: iconResource = ActivityIcons.ACTIVITY_ICON_DEFAULT; break;
			}
		}
		else {
			iconResource = ActivityIcons.ACTIVITY_ICON_DEFAULT;
		}

		holder_.icon.setImageResource(iconResource);

		// The detail panes show only for a non-default icon, so a TrackSummary whose type falls
		// outside 1 to 5 loses them just like a non-track segment.
		if (iconResource == ActivityIcons.ACTIVITY_ICON_DEFAULT) {
			holder_.detailsLeft.setVisibility(View.GONE);
			holder_.detailsRight.setVisibility(View.GONE);
		}
		else {
		    holder_.detailsLeft.setVisibility(View.VISIBLE);
		    holder_.detailsRight.setVisibility(View.VISIBLE);
		}
		
        // This one duration drives the thumbnail, the duration text and the bar width.
        long duration = segment.getDuration();

		// 24 dp is converted to pixels for this screen's density before the timer bitmap is drawn.
		int px = DisplayUtils.dpToPx(
				holder_.root.getResources(), 24);

		Bitmap image = TimerIconFactory
				.createTimerIcon(duration, px);

		holder_.thumbnail.setImageBitmap(image);

		holder_.timeText.setText(Charsets.formatDuration(duration));

		holder_.dateText.setText(dateFormat.format(segment.getStartTime()));

		PercentRelativeLayout.LayoutParams layoutParams =
			(PercentRelativeLayout.LayoutParams)holder_.container.getLayoutParams();

		// Each bar starts at the segment's start time; its width is duration*.99/span, so 1 h on a
		// 24 h span gives 0.04125.
		layoutParams.getPercentLayoutInfo().leftMarginPercent =
			(segment.getStartTime() - timeline.getStart()) * .99f / timeline.getDuration();

		//  from 1 to 99%
		layoutParams.getPercentLayoutInfo().widthPercent = Math.max(.01f, duration * .99f / timeline.getDuration());

		holder_.container.setLayoutParams(layoutParams);

		// Distance is scaled by 0.000621371 for miles: 5000 gives about 3.11.
		if (imperial) {
			holder_.distanceText.setText(
				Charsets.formatMiles(.000621371 * segment.getDistance()));
		}
		else {
			holder_.distanceText.setText(
				Charsets.formatMeters(segment.getDistance()));
		}

		// Altitude is optional; it is rounded to whole meters, and a null shows as a dash.
		if (segment.getAltitude() != null) {
			holder_.altitudeText.setText(
				Integer.toString((int)Math.round(segment.getAltitude())) + " m");
		}
		else {
			holder_.altitudeText.setText("-");
		}

		// Speeds are treated as km/h and converted with 0.621371 for imperial, so an average of 50
		// shows as 31 mi/h.
		if (imperial) {
			holder_.speedText.setText(
				Integer.toString((int)Math.round(.621371 * segment.getAverageSpeed())) + " mi/h");
		}
		else {
			holder_.speedText.setText(
					Integer.toString((int)Math.round(segment.getAverageSpeed())) + " km/h");
		}

		if (imperial) {
			holder_.maxSpeedText.setText(
					Integer.toString((int)Math.round(.621371 * segment.getMaxSpeed())) + " mi/h");
		}
		else {
			holder_.maxSpeedText.setText(
					Integer.toString((int)Math.round(segment.getMaxSpeed())) + " km/h");
		}

		// Listeners capture the position at bind time; it holds only until the list changes and
		// rows are rebound.
		holder_.root.setOnClickListener(new SegmentRowClickListener(
			SegmentAdapter.this, position));

		holder_.root.setOnLongClickListener(new SegmentRowLongClickListener(
			SegmentAdapter.this, position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(LayoutIds.SEGMENT_ITEM, parent, false);
		return new ViewHolder(view);
	}

	/**
	 * Caches the row's child views, looked up once per inflated row.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {

		final View root;

		final ImageView icon;
		final View container;
		final ImageView thumbnail;
		final TextView timeText;
		final TextView dateText;
		final View detailsLeft;
		final View detailsRight;
		final TextView distanceText;
		final TextView altitudeText;
		final TextView speedText;
		final TextView maxSpeedText;

		ViewHolder(View v) {
			super(v);

			this.root = v;

			this.icon = v.findViewById(ViewIds.SEGMENT_ICON);
			this.container = v.findViewById(ViewIds.CONTAINER);
			this.thumbnail = v.findViewById(ViewIds.THUMBNAIL);
			this.timeText = v.findViewById(ViewIds.SEGMENT_DURATION_TEXT);
			this.dateText = v.findViewById(ViewIds.DATE_TIME_TEXT);
			this.detailsLeft = v.findViewById(ViewIds.DETAILS_LEFT);
			this.detailsRight = v.findViewById(ViewIds.DETAILS_RIGHT);
			this.distanceText = v.findViewById(ViewIds.DISTANCE_TEXT);
			this.altitudeText = v.findViewById(ViewIds.SEGMENT_ALTITUDE_TEXT);
			this.speedText = v.findViewById(ViewIds.SPEED_TEXT);
			this.maxSpeedText = v.findViewById(ViewIds.MAX_SPEED_TEXT);
		}
	}

	/**
	 * Returns the live list passed to the constructor.
	 */
	public List getPoints() {
		return points;
	}
}
