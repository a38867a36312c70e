/*
 * Shows a list of TrackPoints as RecyclerView rows and lets the user select and delete them. The
 * constructor and removeSelected both run TrackAnalysis.buildSegments over the same items, and
 * onBindViewHolder searches that segment list to decide whether a row starts a segment and gets an
 * activity icon. Every row after the first also compares its point with the previous item and
 * shows the gap in time, distance and speed, each tinted by band. The static dispatch methods
 * forward a row position and view to the private notify methods, which call the handlers given to
 * the constructor.
 */
package app.clock;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Charsets;
import time.DateRange;
import geo.GeoPoint2;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class PointAdapter extends RecyclerView.Adapter {

	/**
	 * The caller's list itself, not a copy; removeSelected deletes from it in place, so the caller
	 * sees the removals too.
	 */
	private final List items;
	private final DateFormat dateFormat;
	private final PointClickListener clickHandler;
	private final PointLongClickListener longClickHandler;
	/**
	 * Points currently marked by the user; getSelectedItems hands out this live set, and a row
	 * whose point it contains gets a light gray highlight.
	 */
	private final Set selectedItems = new HashSet();
	/**
	 * Fixed span against which each row is shifted right in proportion to its point's time.
	 */
	private final DateRange timeline;
	private final boolean imperial;

	/**
	 * Not final because removeSelected rebuilds it after deleting points, so the row icons follow
	 * the remaining items.
	 */
	private List segments;

	public PointAdapter(List items,
	                    DateRange timeline,
	                    TimeZone tz,
	                    boolean imperial,
	                    PointClickListener clickHandler,
	                    PointLongClickListener longClickHandler) {
		this.items = items;
		this.timeline = timeline;
		this.imperial = imperial;
		this.clickHandler = clickHandler;
		this.longClickHandler = longClickHandler;
		this.dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG);
		this.dateFormat.setTimeZone(tz);
		this.segments = TrackAnalysis.buildSegments(items);
	}

	/**
	 * Static entry points that let code holding only an adapter and a row position reach the
	 * private notify methods; dispatchLongClick returns the handler's answer unchanged.
	 */
	public static boolean dispatchLongClick(PointAdapter adapter, int position, View v) {
		return adapter.notifyLongClick(position, v);
	}

	public static void dispatchClick(PointAdapter adapter, int position, View v) {
		adapter.notifyClick(position, v);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolder holder_ = (ViewHolder) holder;
		TrackPoint point = (TrackPoint) items.get(position);
		
		Segment segment = null;
		// Only a point whose time equals a segment's start time gets an icon; all other rows hide
		// it.
		for (Iterator it = segments.iterator(); it.hasNext();) {
			Segment segment_ = (Segment) it.next();
			// The search is linear over all segments for every bound row and stops at the first
			// match.
			if (((Segment)segment_).getStartTime() ==  ((TrackPoint)items.get(position)).getTime()) {
				segment = segment_;
				break;
			}
		}

		if (segment != null) {
			// Only track segments carry an activity type; types 1 to 5 get their own icon, and any
			// other type or any non-track segment gets the default one.
			if (segment instanceof TrackSummary) {
				TrackSummary track = (TrackSummary)segment;

				switch (track.getActivityType()) {
					case 1: holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_1); break;
					case 2: holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_2); break;
					case 3: holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_3); break;
					case 4: holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_4); break;
					case 5: holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_5); break;
					default: holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_DEFAULT); break;
				}
			}
			else {
				holder_.icon.setImageResource(ActivityIcons.ACTIVITY_ICON_DEFAULT);
			}

			holder_.icon.setVisibility(View.VISIBLE);
			holder_.statusIcon.setVisibility(View.VISIBLE);
		}
		else {
			holder_.icon.setVisibility(View.GONE);
			// The status icon is only made INVISIBLE, so it still takes up layout space, whereas
			// the activity icon is GONE and takes none.
			holder_.statusIcon.setVisibility(View.INVISIBLE);
		}

		// The first row has no predecessor, so it hides the divider and skips the gap figures.
		if (position - 1 < 0) {
			holder_.divider.setVisibility(View.GONE);
		}
		else {
			holder_.divider.setVisibility(View.VISIBLE);

			TrackPoint last = (TrackPoint)items.get(position - 1);
			// Gap in milliseconds to the previous row; items are expected in time order, and a
			// negative gap from unordered input lands in the first band of both colorings.
			long duration = point.getTime() - last.getTime();
			holder_.durationText.setText("\u23f1 " + Charsets.formatDuration(duration));

			// Bands are up to 15 minutes, up to one hour, and longer.
			if (duration <= 1000 * 60 * 15) {
				holder_.durationText.setBackgroundColor(Color.parseColor("#32CD32"));
			}
			else if (duration <= 1000 * 60 * 60) {
				holder_.durationText.setBackgroundColor(Color.rgb(255, 165, 0));
			}
			else {
				holder_.durationText.setBackgroundColor(Color.RED);
			}

			if (imperial) {
				double miles = GeoPoint2.distanceMiles(
						new GeoPoint2(point.getLatitude(), point.getLongitude()),
						new GeoPoint2(last.getLatitude(), last.getLongitude()));
				holder_.distanceText.setText(Charsets.formatMiles(miles));
				
				// Miles per millisecond times 3,600,000 gives mi/h: 1 mile in 30 minutes
				// (1,800,000 ms) gives 2. A zero gap shows 0 instead of infinity or NaN.
				double speed = (duration == 0) ? 0 : (miles / duration) * (1000 * 60 * 60);
				holder_.speedText.setText("\u2300 " + Integer.toString(	(int)Math.round(speed)) + " mi/h");

				// The metric limits of 200 and 1000 km/h converted with 0.621371, about 124.3 and
				// 621.4 mi/h.
				if (speed < 200 * .621371) {
					holder_.speedText.setBackgroundColor(Color.parseColor("#32CD32"));
				}
				else if (speed < 1000 * .621371) {
					holder_.speedText.setBackgroundColor(Color.rgb(255, 165, 0));
				}
				else {
					holder_.speedText.setBackgroundColor(Color.RED);
				}
			}
			else {
				double meters = GeoPoint2.distance(
						new GeoPoint2(point.getLatitude(), point.getLongitude()),
						new GeoPoint2(last.getLatitude(), last.getLongitude()));
				holder_.distanceText.setText(Charsets.formatMeters(meters));

				// Meters per millisecond divided by 1000 and times 3,600,000 gives km/h: 500 m in
				// 5 minutes (300,000 ms) gives 6.
				double speed = (duration == 0) ? 0 : ((meters / duration) / 1000) * (1000 * 60 * 60);
				holder_.speedText.setText("\u2300 " + Integer.toString(	(int)Math.round(speed)) + " km/h");
				
				if (speed < 200) {
					holder_.speedText.setBackgroundColor(Color.parseColor("#32CD32"));
				}
				else if (speed < 1000) {
					holder_.speedText.setBackgroundColor(Color.rgb(255, 165, 0));
				}
				else {
					holder_.speedText.setBackgroundColor(Color.RED);
				}
			}
		}

		if (selectedItems != null && selectedItems.contains(point)) {
			holder_.highlight.setBackgroundColor(Color.LTGRAY);
		}
		else {
			holder_.highlight.setBackgroundColor(Color.WHITE);
		}

		holder_.timeText.setText(dateFormat.format(point.getTime()));

		PercentRelativeLayout.LayoutParams layoutParams =
			(PercentRelativeLayout.LayoutParams)holder_.container.getLayoutParams();

		// A point 6 h into a 24 h timeline gets 6/24 * 0.99 = 0.2475; a point at the timeline's
		// end gets 0.99.
		layoutParams.getPercentLayoutInfo().leftMarginPercent =
				(point.getTime() - timeline.getStart()) * .99f / timeline.getDuration();

		holder_.container.setLayoutParams(layoutParams);

		holder_.titleText.setText(point.getProvider() + " ");

		holder_.coordsText.setText(
				String.format("%.5f", point.getLatitude()) + "\u00b0, " + 
				String.format("%.5f", point.getLongitude()) + "\u00b0");

		// Accuracy, altitude, bearing and speed are optional on a point; a null shows as a dash.
		if (point.getAccuracy() == null) {
			holder_.accuracyText.setText("-");
		}
		else {
			holder_.accuracyText.setText(
				String.format("%.2f", point.getAccuracy()) + "m");
		}

		if (point.getAltitude() == null) {
			holder_.altitudeText.setText("-");
		}
		else {
			holder_.altitudeText.setText(
				String.format("%.2f", point.getAltitude()) + "m");
		}

		if (point.getBearing() == null) {
			holder_.bearingText.setText("-");
		}
		else {
			holder_.bearingText.setText(
				String.format("%.2f", point.getBearing()) + "\u00b0");
		}

		if (point.getSpeed() == null) {
			holder_.velocityText.setText("-");
		}
		else {
			holder_.velocityText.setText(
				String.format("%.2f", point.getSpeed()) + "m/s");
		}

		// Listeners are recreated on every bind with the current position, which holds only until
		// the list changes and rows are rebound.
		holder_.root.setOnClickListener(new PointRowClickListener(
			PointAdapter.this, position));

		holder_.root.setOnLongClickListener(new PointRowLongClickListener(
			PointAdapter.this, position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(LayoutIds.POINT_ITEM, parent, false);
		return new ViewHolder(view);
	}

        private void notifyClick(int index, View v) {
	        clickHandler.onItemClick(v, PointAdapter.this, index);
	}

	private boolean notifyLongClick(int index, View v) {
		return longClickHandler.onItemLongClick(v, PointAdapter.this, index);
	}

	public Set getSelectedItems() {
		return selectedItems;
	}

	public List getItems() {
		return items;
	}

	/**
	 * Deletes every listed point found in the selection, then empties the selection and rebuilds
	 * the segments.
	 */
	public void removeSelected() {
		for (Iterator it = items.iterator();
				it.hasNext();) {
			Object point =
					it.next();

			// Set.remove returns true only for a selected point, so one call both tests and
			// unmarks it; removing through the iterator lets the list shrink during the loop.
			if (selectedItems.remove(point)) {
				it.remove();
			}
		}

		selectedItems.clear();
		segments = TrackAnalysis.buildSegments(items);
	}

	/**
	 * Holds the row's child views, looked up once when the row is inflated, so binding does not
	 * search the view tree again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {

	        final View root;
			final ImageView icon;
		final ImageView statusIcon;
		final View divider;
		final TextView durationText;
		final TextView distanceText;
		final TextView speedText;
	        final View highlight;
	        final View container;
	        final TextView timeText;
	        final TextView titleText;
	        final TextView coordsText;
		final TextView accuracyText;
		final TextView altitudeText;
		final TextView bearingText;
		final TextView velocityText;

		ViewHolder(View v) {
			super(v);

			root = v;
			icon = v.findViewById(ViewIds.ICON);
			statusIcon = v.findViewById(ViewIds.STATUS_ICON);
			divider = v.findViewById(ViewIds.DIVIDER);
			durationText = v.findViewById(ViewIds.DURATION_TEXT);
			distanceText = v.findViewById(ViewIds.DISTANCE_TEXT);
			speedText = v.findViewById(ViewIds.SPEED_TEXT);
			highlight = v.findViewById(ViewIds.HIGHLIGHT);
			container = v.findViewById(ViewIds.CONTAINER);
			timeText = v.findViewById(ViewIds.DATE_TIME_TEXT);
			titleText = v.findViewById(ViewIds.TITLE_TEXT);
			coordsText = v.findViewById(ViewIds.COORDS_TEXT);
			accuracyText = v.findViewById(ViewIds.ACCURACY_TEXT);
			altitudeText = v.findViewById(ViewIds.ALTITUDE_TEXT);
			bearingText = v.findViewById(ViewIds.BEARING_TEXT);
			velocityText = v.findViewById(ViewIds.VELOCITY_TEXT);
	        }
	}
}
