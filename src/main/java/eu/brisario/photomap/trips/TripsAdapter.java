/*
 * Feeds a RecyclerView with one card per trip, pairing each Trip with the photo ListItem whose
 * date-range filter has the same range. In grouped mode the shown list is the full trip list with
 * extra trips inserted for the gaps and for a week before and after. Binding fills a card from the
 * trip, its photo item and the tracked distance from RecordStore, formatting times in the trip's
 * own zone. The same position list answers fast-scroll section names and the range and item
 * queries of DateRangeSource and RangeItemSource, so they all shift when grouping changes.
 */
package eu.brisario.photomap.trips;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import app.browser2.ItemListener;
import app.browser2.DateRangeSource;
import app.clock.RecordStore;
import app.util.Charsets;
import app.dialogs.IntentCallback;
import app.filelist.ImageViewRegistry;
import app.filelist.PhotoFolder;
import app.filelist.RangeItemSource;
import app.trips.TripSelectionCallback;
import app.util.DurationFormatter;
import app.ui.TimeZoneFormat;

import eu.brisario.photomap.FolderMenuActions;
import eu.brisario.photomap.R;

import time.DateRange;
import app.period.DateRangeFilter;

import items.ListItem;

import items.ItemSet;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TripsAdapter extends RecyclerView.Adapter<TripsAdapter.TripViewHolder> implements FastScrollRecyclerView.SectionedAdapter, DateRangeSource, RangeItemSource {

	private static final long WEEK_MILLIS = 604800000L;
	private static final long MS_PER_MINUTE = 60000L;

	/**
	 * The list currently shown: allTrips itself, or withGapTrips of it when grouped.
	 */
	private List trips;
	private final AppCompatActivity activity;
	private final ItemSet itemService;
	/**
	 * Photo items keyed by their filter's DateRange; a trip with no entry shows no image, counts,
	 * distance or menu.
	 */
	private final Map itemsByPeriod = new HashMap<>();
	/**
	 * Zone name shown as home; trip cards in this zone hide the timezone label.
	 */
	private final String homeZoneId;
	private final ImageViewRegistry imageHandler;
	private final RecordStore recordStore;
	private final boolean useMiles;
	private TimeZone timeZone;
	private final ItemListener menuHelper;
	/**
	 * Both formats are shared by all cards and get their zone reset on each bind, so formatting
	 * must follow setTimeZone within bindTrip.
	 */
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	private boolean grouped;
	private List allTrips;

	public TripsAdapter(AppCompatActivity activity, Handler handler, ItemSet itemService, List allTrips,
						List<ListItem> trips, TimeZone timeZone, RecordStore recordStore,
						ItemListener menuHelper, boolean grouped, boolean useMiles) {
		super();
		this.activity = activity;
		this.itemService = itemService;
		this.recordStore = recordStore;
		this.menuHelper = menuHelper;
		this.dateFormat = android.text.format.DateFormat.getDateFormat(activity);
		timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		imageHandler = new ImageViewRegistry(handler);
		this.grouped = grouped;
		this.useMiles = useMiles;
		this.timeZone = timeZone;
		homeZoneId = TimeZoneFormat.getName(timeZone);

		for (ListItem trip : trips) {
			// Each ListItem's filter is cast to DateRangeFilter, so items with any other filter
			// type throw here.
			itemsByPeriod.put(((DateRangeFilter)trip.getFilter()).getRange(), trip);
		}
		this.allTrips = allTrips;
		if (grouped) {
			this.trips = withGapTrips(allTrips, timeZone);
		} else {
			this.trips = allTrips;
		}
	}

	// Adds placeholder trips for the gaps between trips, one week before the first and one week after the last.
	private static List withGapTrips(final List list, final TimeZone timeZone) {
		// The loop assumes the list is ordered by start time; a trip starting before the previous
		// end yields a negative gap and no filler.
		final List result = new ArrayList();
		Trip previous = null;
		for (Trip trip : (List<Trip>) list) {
			if (previous == null) {
				final long start = trip.getDateRange().getStart() - WEEK_MILLIS;
				previous = new Trip(start, trip.getDateRange().getStart(), timeZone.getID());
				result.add(previous);
			} else {
				// The minus one means a filler needs a gap strictly over one minute: a trip ending
				// at 10:00:00.000 followed by one starting at 10:01:00.000 gives 59999 ms and no
				// filler, while 10:01:00.001 gives 60000 and one.
				final long gap = trip.getDateRange().getStart() - previous.getDateRange().getEnd() - 1;
				if (gap >= MS_PER_MINUTE) {
					previous = new Trip(previous.getDateRange().getEnd(), trip.getDateRange().getStart(), timeZone.getID());
					result.add(previous);
				}
			}
			result.add(trip);
			previous = trip;
		}
		Trip trip;
		if (previous != null) {
			final long now = previous.getDateRange().getEnd() + WEEK_MILLIS;
			trip = new Trip(previous.getDateRange().getEnd(), now, timeZone.getID());
		} else {
			// With no trips, a single week-long filler starting now is the whole list.
			final long now = new Date().getTime();
			trip = new Trip(now, now + WEEK_MILLIS, timeZone.getID());
		}
		result.add(trip);
		return result;
	}

	private void openTrip(Trip trip, View v) {
		final Intent intent = new Intent(activity, TripActivity.class);
		// Trip is passed as an intent extra, so it must be a type an Intent extra accepts.
		intent.putExtra("trip", trip);
		((IntentCallback)activity).handleIntent(intent);
	}

	/**
	 * Forwards a tap on the cover image to the menu helper's item click.
	 */
	private void onDelete(ListItem item, View v) {
		menuHelper.onItemClick(activity, item);
	}

	private boolean onLongClick(ListItem item, View v) {
		menuHelper.onItemLongClick(activity, item, true, timeZone, v);
		return true;
	}

	private void onMenuClick(ListItem item, View v) {
		menuHelper.onItemLongClick(activity, item, true, timeZone, v);
	}

	private void onPeriodClick(DateRange period, View v) {
		if (activity instanceof TripSelectionCallback) {
			// The selection is a zero-length range at the start of the period.
			final DateRange dateRange = new DateRange(period.getStart(), period.getStart());
			((TripSelectionCallback)activity).onSelected(dateRange);
		}
	}

	private void onDiaryClick(ListItem item, View v) {
		if (item != null) {
			FolderMenuActions.showTimeZoneDialog(activity, item);
		}
	}

	private void onMapClick(ListItem item, View v) {
		FolderMenuActions.openPhotoMap(activity, (PhotoFolder)item);
	}

	private void onPhotosClick(ListItem item, View v) {
		FolderMenuActions.openPhotoMap(activity, (PhotoFolder)item);
	}

	/**
	 * Rebuilds the item map and the shown list from scratch and redraws everything, unlike
	 * setGrouped, which sends per-row notifications.
	 */
	public void updateTrips(final List allTrips, final List<ListItem> trips, final TimeZone timeZone) {
		this.allTrips = allTrips;
		this.timeZone = timeZone;
		itemsByPeriod.clear();
		for (ListItem trip : trips) {
			itemsByPeriod.put(((DateRangeFilter)trip.getFilter()).getRange(), trip);
		}
		if (grouped) {
			this.trips = withGapTrips(this.allTrips, timeZone);
		} else {
			this.trips = this.allTrips;
		}
		notifyDataSetChanged();
	}

	public void bindTrip(TripViewHolder holder, int position) {
		final Trip trip = (Trip)trips.get(position);
		final DateRange dateRange = trip.getDateRange();
		// Lookup needs a ListItem whose filter range matches the trip's range as a map key.
		final ListItem item = (ListItem)itemsByPeriod.get(dateRange);
		holder.itemView.setOnClickListener(v -> openTrip(trip, v));
		Double trackedDistance = null;
		if (item == null) {
			holder.imageView.setVisibility(View.GONE);
			holder.popupButton.setVisibility(View.GONE);
		} else {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.popupButton.setVisibility(View.VISIBLE);
			holder.imageView.setOnClickListener(v -> onDelete(item, v));
			holder.imageView.setOnLongClickListener(v -> onLongClick(item, v));
			holder.popupButton.setOnClickListener(v -> onMenuClick(item, v));
			imageHandler.bindTarget(holder.imageView, item);
			// Clears any bitmap left from a recycled card before the cover request, so an old
			// cover is not shown for this trip.
			holder.imageView.setImageBitmap(null);
			itemService.requestCover(item, imageHandler);
		}
		if (trip.isPlaceholder()) {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.titleView.setText(null);
			holder.titleView.setVisibility(View.GONE);
		} else {
			holder.addButton.setVisibility(View.GONE);
			holder.titleView.setText(trip.getTitle());
			holder.titleView.setVisibility(View.VISIBLE);
		}
		final String timeZoneId = trip.getTimeZoneId();
		final TimeZone tripTimeZone;
		// A trip without its own zone is shown in the adapter's zone.
		if (timeZoneId != null) {
			tripTimeZone = TimeZone.getTimeZone(timeZoneId);
		} else {
			tripTimeZone = timeZone;
		}
		dateFormat.setTimeZone(tripTimeZone);
		timeFormat.setTimeZone(tripTimeZone);
		// Only the leading and trailing fillers hide period, duration and diary button; fillers
		// between trips still show their span.
		if (trip.isPlaceholder() && (position == 0 || position == trips.size() - 1)) {
			holder.diaryButton.setVisibility(View.GONE);
			holder.periodView.setVisibility(View.GONE);
			holder.durationView.setVisibility(View.GONE);
		} else {
			holder.diaryButton.setVisibility(View.VISIBLE);
			holder.diaryButton.setOnClickListener(v -> onPeriodClick(dateRange, v));
			holder.periodView.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder();
			sb.append(dateFormat.format(dateRange.getStart())).append(" ").append(timeFormat.format(dateRange.getStart()));
			sb.append(" - ");
			sb.append(dateFormat.format(dateRange.getEnd())).append(" ").append(timeFormat.format(dateRange.getEnd()));
			holder.periodView.setText(sb.toString());
			holder.durationView.setVisibility(View.VISIBLE);
			holder.durationView.setText(DurationFormatter.formatDuration(activity.getResources(), trip.getDateRange().getDuration()));
		}
		String tripTimezone = TimeZoneFormat.getName(tripTimeZone);
		if (tripTimezone.equals(homeZoneId)) {
			holder.timezoneView.setVisibility(View.GONE);
		} else {
			holder.timezoneView.setVisibility(View.VISIBLE);
			final String timezone1 = TimeZoneFormat.format(tripTimeZone, new Date(dateRange.getStart()));
			final String timezone2 = TimeZoneFormat.format(tripTimeZone, new Date(dateRange.getEnd()));
			String time = tripTimezone;
			// If the zone formats the same at start and end the formatted value is shown,
			// otherwise the zone name, which covers spans crossing a daylight-saving change.
			if (timezone1.equals(timezone2)) {
				time = timezone1;
			}
			holder.timezoneView.setText(time);
			holder.timezoneView.setOnClickListener(v -> onDiaryClick(item, v));
		}
		if ((trip.isPlaceholder() || trip.getShortDescr() == null || trip.getShortDescr().isEmpty())) {
			holder.descriptionView.setVisibility(View.GONE);
		} else {
			holder.descriptionView.setText(trip.getShortDescr());
			holder.descriptionView.setVisibility(View.VISIBLE);
		}

		if (item == null) {
			holder.photosCountView.setVisibility(View.GONE);
		} else {
			String count = Integer.toString(item.getCount());
			holder.photosCountView.setText(count);
			holder.photosCountView.setVisibility(View.VISIBLE);
		}

		final int nonGeoCount;
		if (item == null) {
			nonGeoCount = 0;
		} else {
			// Photos without geotags are the total minus the geotagged count; the view is hidden
			// when this is zero.
			nonGeoCount = item.getCount() - item.getGeoCount();
		}
		if (nonGeoCount > 0) {
			holder.nonGeoCountView.setVisibility(View.VISIBLE);
			holder.nonGeoCountView.setText(Integer.toString(nonGeoCount));
		} else {
			holder.nonGeoCountView.setVisibility(View.GONE);
		}

		if (item == null) {
			holder.locationsView.setVisibility(View.GONE);
		} else {
			try {
				// A failed read leaves trackedDistance null, which hides the distance like a missing
				// value.
				trackedDistance = recordStore.trackedDistance(trip.getDateRange().getStart(), trip.getDateRange().getEnd());
			} catch (IOException ignore) {
			}
			if (trackedDistance == null) {
				holder.locationsView.setVisibility(View.GONE);
			} else {
				// trackedDistance is in metres here, so 10,000 m shows as about 6.21 miles.
				if (useMiles) {
					// metres to miles
					holder.locationsView.setText(Charsets.formatMiles(trackedDistance * 0.000621371));
				} else {
					holder.locationsView.setText(Charsets.formatMeters(trackedDistance));
				}
				holder.locationsView.setVisibility(View.VISIBLE);
				holder.locationsView.setOnClickListener(v -> onMapClick(item, v));
			}
		}
		// trackedDistance is always null when item is null, so the map button needs a known distance or at
		// least one geotagged photo.
		if (trackedDistance == null && (item == null || item.getGeoCount() == 0)) {
			holder.mapButton.setVisibility(View.GONE);
		} else {
			holder.mapButton.setOnClickListener(v -> onPhotosClick(item, v));
			holder.mapButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_trip, parent, false);
		return new TripViewHolder(v);
	}

	public void recycleTrip(TripViewHolder holder) {
		// Unbinds the recycled view's image target from the registry.
		imageHandler.unbindTarget(holder.imageView);
	}

	/**
	 * Switches the shown list and notifies per row instead of redrawing all, so the RecyclerView
	 * can animate fillers in or out.
	 */
	public void setGrouped(boolean grouped) {
		if (this.grouped == grouped) {
			return;
		}
		this.grouped = grouped;
		int i = 0;
		if (grouped) {
			trips = withGapTrips(allTrips, timeZone);
			for (Trip trip : (List<Trip>) trips) {
				if (trip.isPlaceholder()) {
					// Insertions are reported at their index in the new list, walking front to
					// back, so each earlier insertion is already counted.
					notifyItemInserted(i);
				}
				i += 1;
			}
		} else {
			final List t = trips;
			trips = allTrips;
			for (Trip trip : (List<Trip>) t) {
				if (trip.isPlaceholder()) {
					// Removals use an index that only advances past kept trips, because each
					// removal shifts later rows up: fillers at old positions 0 and 2 around one
					// trip are reported as removals at 0 and then 1.
					notifyItemRemoved(i);
				} else {
					i += 1;
				}
			}
		}
	}

	@Override
	public int findPosition(DateRange period) {
		final Iterator it = trips.iterator();
		int retval = 0;
		while (it.hasNext()) {
			final Trip trip = (Trip)it.next();
			if (trip.getDateRange().getEnd() >= period.getStart()) {
				return retval;
			}
			retval += 1;
		}
		retval = retval - 1;
		retval = Math.max(0, retval);
		return retval;
	}

	@Override
	public DateRange rangeAt(int firstPos, int lastPos) {
		DateRange retval = null;
		if (firstPos >= 0 && lastPos >= 0 && firstPos < trips.size() && lastPos < trips.size()) {
			retval = new DateRange(((Trip)trips.get(firstPos)).getDateRange().getStart(), ((Trip)trips.get(lastPos)).getDateRange().getEnd());
		}
		return retval;
	}

	@Override
	public int getItemCount() {
		return trips.size();
	}

	@Override
	public String getSectionName(int pos) {
		// The fast-scroll label is the trip title at that position.
		return ((Trip)trips.get(pos)).getTitle();
	}

	@Override
	public List itemsInRange(int firstPos, int lastPos) {
		List retval = null;
		if (firstPos >= 0 && lastPos >= 0 && firstPos < trips.size() && lastPos < trips.size()) {
			retval = new ArrayList();
			while (firstPos <= lastPos) {
				retval.add(((Trip)trips.get(firstPos)).getDateRange());
				firstPos++;
			}
		}
		return retval;
	}

	@Override
	public List getItemsInRange(int firstPos, int lastPos) {
		// Collects the photos of every trip in the inclusive range that has a matching ListItem;
		// trips without one, or with null items, add nothing, and out-of-range positions give
		// null.
		if (firstPos >= 0 && lastPos >= 0 && firstPos < trips.size() && lastPos < trips.size()) {
			final List retval = new ArrayList();
			while (firstPos <= lastPos) {
				final Trip trip = (Trip)trips.get(firstPos);
				final DateRange dateRange = trip.getDateRange();
				final ListItem listItem = (ListItem)itemsByPeriod.get(dateRange);
				if (listItem != null) {
					final List items = listItem.getItems();
					if (items != null) {
						retval.addAll(items);
					}
				}
				firstPos++;
			}
			return retval;
		}
		return null;
	}

	@Override
	public void onBindViewHolder(TripViewHolder holder, int position) {
		bindTrip(holder, position);
	}

	@Override
	public void onViewRecycled(TripViewHolder holder) {
		recycleTrip(holder);
	}

	/**
	 * Holds the card's child views, looked up once per inflated layout so binding does no view
	 * searches.
	 */
	static class TripViewHolder extends RecyclerView.ViewHolder {
		final ImageView addButton;
		final View itemView;
		final TextView titleView;
		final ImageView diaryButton;
		final TextView periodView;
		final ImageView imageView;
		final TextView photosCountView;
		final TextView nonGeoCountView;
		final ImageView popupButton;
		final ImageView mapButton;
		final TextView durationView;
		final TextView descriptionView;
		final TextView locationsView;
		final TextView timezoneView;
		TripViewHolder(View view) {

			super(view);
			itemView = view;
			addButton = itemView.findViewById(R.id.add_trip);
			titleView = itemView.findViewById(R.id.title);
			diaryButton = itemView.findViewById(R.id.diary);
			periodView = itemView.findViewById(R.id.timePeriod);
			durationView = itemView.findViewById(R.id.tripDuration);
			descriptionView = itemView.findViewById(R.id.description);
			imageView = itemView.findViewById(R.id.image);
			popupButton = itemView.findViewById(R.id.popup);
			photosCountView = itemView.findViewById(R.id.tripPhotos);
			nonGeoCountView = itemView.findViewById(R.id.folder_non_geo_photos);
			locationsView = itemView.findViewById(R.id.tripLocations);
			timezoneView = itemView.findViewById(R.id.tripTimezone);
			mapButton = itemView.findViewById(R.id.mapButton);
		}
	}
}
