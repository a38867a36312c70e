/*
 * Turns per-day location summaries and notes into a sorted list of day rows and binds each row
 * with date parts, relative time, zone label, trip names, note, photo counts, tracked distance and
 * cover thumbnail. The days list and dayData map are the shared state; rebuildDays refills both,
 * and every position lookup reads them. Row taps go through small listener classes and static
 * handle methods to private handlers that forward to the host activity, the photo opener or
 * FolderMenuActions. The adapter also maps positions to date ranges for fast scrolling and range
 * selection.
 */
package app.diary;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import eu.brisario.photomap.FolderMenuActions;
import eu.brisario.photomap.R;
import eu.brisario.photomap.diary.DayActivity;

import app.browser2.DateRangeSource;
import app.browser2.FileUtils;
import app.browser2.ItemListener;
import app.clock.RecordStore;
import app.date.DateCodec;
import app.date.DateFilter;
import time.DateRange;
import app.dialogs.IntentCallback;
import app.filelist.ImageViewRegistry;
import app.filelist.PhotoFolder;
import app.filelist.RangeItemSource;
import app.util.Charsets;
import items.ItemSet;
import items.ListItem;
import app.list.NamedEntry;
import app.relative.RelativeTimeFormat;
import app.time.TimeFormats;
import app.ui.TimeZoneFormat;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DayListAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter, DateRangeSource, RangeItemSource {

    /**
     * Finds each row view once at creation so binding only sets text, visibility and listeners;
     * the itemView field holds the same view the superclass receives.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        final TextView dayPhotosLabel;
        final TextView dayLocationsLabel;
        final TextView timezoneLabel;
        final TextView startTripLabel;
        final TextView endTripLabel;
        final TextView folderNonGeoLabel;
        final View itemView;
        final TextView dayLabel;
        final TextView monthLabel;
        final TextView yearLabel;
        final TextView weekdayLabel;
        final TextView agoLabel;
        final TextView textLabel;
        final ImageView mapButtonView;
        final ImageView imageView;
        final ImageView popupView;

        DayViewHolder(View view) {
            super(view);
            itemView = view;
            startTripLabel = (TextView) view.findViewById(R.id.startTrip);
            endTripLabel = (TextView) view.findViewById(R.id.endTrip);
            dayLabel = (TextView) view.findViewById(R.id.day);
            monthLabel = (TextView) view.findViewById(R.id.month);
            yearLabel = (TextView) view.findViewById(R.id.year);
            weekdayLabel = (TextView) view.findViewById(R.id.weekday);
            agoLabel = (TextView) view.findViewById(R.id.ago);
            textLabel = (TextView) view.findViewById(R.id.text);
            imageView = (ImageView) view.findViewById(R.id.image);
            popupView = (ImageView) view.findViewById(R.id.popup);
            dayPhotosLabel = (TextView) view.findViewById(R.id.dayPhotos);
            folderNonGeoLabel = (TextView) view.findViewById(R.id.folder_non_geo_photos);
            dayLocationsLabel = (TextView) view.findViewById(R.id.dayLocations);
            timezoneLabel = (TextView) view.findViewById(R.id.dayTimezone);
            mapButtonView = (ImageView) view.findViewById(R.id.mapButton);
        }
    }

    /**
     * The day, month and year formatters use the default locale and take their zone from
     * applyTimeZone, so those labels show the day in the adapter's zone.
     */
    private final DateFormat dayFormat;
    /**
     * Named trips checked against each day's range to fill the start and end trip labels; null or
     * empty hides both labels.
     */
    private final List trips;
    private final RecordStore recordStore;
    private final DateFormat yearFormat;
    private final DateFormat monthFormat;
    /**
     * System medium date format, used only for fast-scroll section names.
     */
    private final DateFormat mediumDateFormat;
    /**
     * Chooses miles instead of metres for the distance label.
     */
    private final boolean useImperial;
    /**
     * Receives thumbnail clicks, thumbnail long presses and popup taps.
     */
    private final ItemListener photoOpener;
    /**
     * Mode 10 shows absolute dates and hides the relative-time label; any other value shows
     * relative text.
     */
    private int viewMode;
    /**
     * Tracks which image view waits for which folder's cover; rows bind to it on bind and unbind
     * on recycle.
     */
    private final ImageViewRegistry thumbnailLoader;
    /**
     * When true, rebuildDays adds every calendar day of the last eighty years that has no data.
     */
    private boolean fillEmptyDays;
    /**
     * Row order: one day key per position, sorted after each rebuild.
     */
    private final List days = new ArrayList();
    /**
     * Day key to summary; filler days have no entry here.
     */
    private final Map dayData = new HashMap();
    /**
     * Host activity; the handlers cast it to IntentCallback and TripSelectListener, so it must
     * implement both.
     */
    private final androidx.appcompat.app.AppCompatActivity activity;
    /**
     * Formats and parses day keys in the adapter's zone; replaced by applyTimeZone.
     */
    private DateFormat dateParser;
    /**
     * Gives the relative-time label and the folder title when the mode is not 10.
     */
    private final RelativeTimeFormat executor = TimeFormats.getRelativeFormat();
    /**
     * Supplies per-day stored zone ids and cover images.
     */
    private final ItemSet dataSource;
    /**
     * Fallback zone for days with no stored zone, and the zone of every formatter.
     */
    private TimeZone timeZone;
    /**
     * Day key to note text.
     */
    private Map dayNotes;
    /**
     * List items whose filters are day filters; each becomes one day summary.
     */
    private List locationTrips;

    /**
     * Stores the inputs, creates the formatters, then builds the day list so the adapter has rows
     * before its first bind.
     */
    public DayListAdapter(final androidx.appcompat.app.AppCompatActivity activity, Handler handler, final ItemSet drawer, Map dayNotes, List locationTrips, int viewMode, TimeZone timeZone, List trips, RecordStore recordStore, final ItemListener photoOpener, final boolean fillEmptyDays, final boolean useImperial) {
        this.activity = activity;
        this.dataSource = drawer;
        this.dayNotes = dayNotes;
        this.locationTrips = locationTrips;
        this.trips = trips;
        this.viewMode = viewMode;
        this.recordStore = recordStore;
        this.photoOpener = photoOpener;
        this.fillEmptyDays = fillEmptyDays;
        this.useImperial = useImperial;
        this.thumbnailLoader = new ImageViewRegistry(handler);
        this.mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
        this.dayFormat = new SimpleDateFormat("d", Locale.getDefault());
        this.monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        this.yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        // Must come before rebuildDays, which formats filler day keys with dateParser and reads
        // timeZone.
        applyTimeZone(timeZone);
        rebuildDays();
    }

    /**
     * The static handle methods are the entry points the listener classes call to reach the
     * private handlers.
     */
    public static void handleTimezoneClick(DayListAdapter adapter, PhotoFolder folder, View view) {
        adapter.onTimezoneClick(folder, view);
    }

    /**
     * Returns the key at a position, or null outside 0 to size minus one; with five days,
     * positions -1 and 5 both give null.
     */
    private String getDayKey(int position) {
        if (position < 0) {
            return null;
        }
        if (position >= days.size()) {
            return null;
        }
        return (String) days.get(position);
    }

    /**
     * Puts the day key in the "day" extra and hands the intent to the host activity through
     * IntentCallback rather than starting it here.
     */
    private void openDayActivity(String day, View view) {
        Intent intent = new Intent(this.activity, DayActivity.class);
        intent.putExtra("day", day);
        IntentCallback callback = (IntentCallback) this.activity;
        callback.handleIntent(intent);
    }

    /**
     * Passes a new DateRange with the same start and end to the host activity's trip selection.
     */
    private void onStartTripClick(DateRange trip, View view) {
        ((TripSelectListener) activity).selectTrip(new DateRange(trip.getStart(), trip.getEnd()));
    }

    /**
     * Handled the same way as the start trip label.
     */
    private void onEndTripClick(DateRange trip, View view) {
        ((TripSelectListener) activity).selectTrip(new DateRange(trip.getStart(), trip.getEnd()));
    }

    /**
     * Opens the time zone dialog for the row's folder.
     */
    private void onTimezoneClick(PhotoFolder folder, View view) {
        FolderMenuActions.showTimeZoneDialog(activity, folder);
    }

    private void onImageClick(PhotoFolder folder, View view) {
        photoOpener.onItemClick(activity, folder);
    }

    /**
     * Returning true marks the long press as consumed.
     */
    private boolean onImageLongClick(PhotoFolder folder, View view) {
        photoOpener.onItemLongClick(activity, folder, true, timeZone, view);
        return true;
    }

    /**
     * Runs the same photo opener call as a thumbnail long press, with the popup view passed in.
     */
    private void onPopupClick(PhotoFolder folder, View view) {
        photoOpener.onItemLongClick(activity, folder, true, timeZone, view);
    }

    /**
     * The distance label and the map button both open the photo map for the row's folder.
     */
    private void onDistanceClick(PhotoFolder folder, View view) {
        FolderMenuActions.openPhotoMap(activity, folder);
    }

    private void onMapButtonClick(PhotoFolder folder, View view) {
        FolderMenuActions.openPhotoMap(activity, folder);
    }

    /**
     * Returns null instead of throwing for text the day format can't read; bindDay, findPosition
     * and getSectionName each treat null as a stop.
     */
    private Date parseDay(String day) {
        try {
            return dateParser.parse(day);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Rebuilds dayData and days from locationTrips, dayNotes and fillEmptyDays; updateDays and
     * setFillEmptyDays notify the adapter after calling it.
     */
    private void rebuildDays() {
        dayData.clear();
        // Each location trip's filter is cast to DateFilter and its day string becomes the key; a
        // later trip with the same day replaces an earlier one.
        for (Object object : locationTrips) {
            ListItem trip = (ListItem) object;
            dayData.put(((DateFilter) trip.getFilter()).getDay(),
                    new DayData(trip.getCount(), trip.getGeoCount(), trip.getCover(), trip.getItems()));
        }
        // A note for a day with no trip gets an empty summary, so noted days still appear as rows
        // with zero photos.
        for (Map.Entry<String, String> note : ((Map<String, String>) dayNotes).entrySet()) {
            String key = note.getKey();
            DayData data = (DayData) dayData.get(key);
            if (data == null) {
                data = new DayData();
                dayData.put(key, data);
            }
            data.setNote(note.getValue());
        }
        // Every key in dayData becomes a row before filler days are added.
        days.clear();
        days.addAll(dayData.keySet());
        if (fillEmptyDays) {
            Date now = new Date();
            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(now);
            // Filler starts eighty years before now in the adapter's zone and steps one day at a
            // time until now, roughly 29,200 iterations.
            calendar.add(Calendar.YEAR, -80);
            while (calendar.getTime().getTime() < now.getTime()) {
                String key = dateParser.format(calendar.getTime());
                // Skips days already in dayData; this only matches when dateParser produces the
                // same key text as the trips' and notes' day strings.
                if (!dayData.containsKey(key)) {
                    days.add(key);
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // Sorts by string order; findPosition scans the result expecting ascending dates.
        Collections.sort(days);
    }

    /**
     * Points every formatter and the day-key parser at the given zone; days is not refreshed here,
     * so rebuildDays must run after it.
     */
    private void applyTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        this.dateParser = DateCodec.dayFormat(timeZone);
        this.mediumDateFormat.setTimeZone(timeZone);
        this.dayFormat.setTimeZone(timeZone);
        this.monthFormat.setTimeZone(timeZone);
        this.yearFormat.setTimeZone(timeZone);
    }

    public static void handleDistanceClick(DayListAdapter adapter, PhotoFolder folder, View view) {
        adapter.onDistanceClick(folder, view);
    }

    public static boolean handleImageLongClick(DayListAdapter adapter, PhotoFolder folder, View view) {
        return adapter.onImageLongClick(folder, view);
    }

    public static void handleOpenDay(DayListAdapter adapter, String day, View view) {
        adapter.openDayActivity(day, view);
    }

    public static void handleEndTripClick(DayListAdapter adapter, DateRange trip, View view) {
        adapter.onEndTripClick(trip, view);
    }

    public static void handlePopupClick(DayListAdapter adapter, PhotoFolder folder, View view) {
        adapter.onPopupClick(folder, view);
    }

    public static void handleMapButtonClick(DayListAdapter adapter, PhotoFolder folder, View view) {
        adapter.onMapButtonClick(folder, view);
    }

    public static void handleImageClick(DayListAdapter adapter, PhotoFolder folder, View view) {
        adapter.onImageClick(folder, view);
    }

    public static void handleStartTripClick(DayListAdapter adapter, DateRange trip, View view) {
        adapter.onStartTripClick(trip, view);
    }

    /**
     * Replaces all inputs, reapplies the zone before rebuilding, then redraws every row.
     */
    public void updateDays(Map dayNotes, List locationTrips, int viewMode, TimeZone timeZone, boolean fillEmptyDays) {
        this.dayNotes = dayNotes;
        this.locationTrips = locationTrips;
        this.viewMode = viewMode;
        this.fillEmptyDays = fillEmptyDays;
        applyTimeZone(timeZone);
        rebuildDays();
        notifyDataSetChanged();
    }

    public int getViewMode() {
        return viewMode;
    }

    public boolean isFillEmptyDays() {
        return fillEmptyDays;
    }

    /** Populate a row with a day's folder, labels, thumbnail, and click listeners. */
    public void bindDay(DayViewHolder holder, int position) {
        String day = getDayKey(position);
        // Out-of-range positions leave the holder untouched.
        if (day == null) {
            return;
        }
        // Filler days have no summary; an empty one gives zero counts, no location and an empty
        // note.
        DayData data = (DayData) dayData.get(day);
        if (data == null) {
            data = new DayData();
        }
        // Set before parsing so the row still opens its day when the key can't be parsed.
        holder.itemView.setOnClickListener(new DayOpenListener(this, day));
        Date nominalDate = parseDay(day);
        // An unparseable key ends binding here, after only the click listener is set.
        if (nominalDate == null) {
            return;
        }
        if (viewMode == 10) {
            // do not show relative time
            holder.agoLabel.setVisibility(View.GONE);
        } else {
            String relative = executor.format(nominalDate);
            holder.agoLabel.setText(relative);
            holder.agoLabel.setVisibility(View.VISIBLE);
        }
        // Day, month and year labels use the adapter's zone, not the day's stored zone.
        holder.dayLabel.setText(dayFormat.format(nominalDate));
        holder.monthLabel.setText(monthFormat.format(nominalDate));
        holder.yearLabel.setText(yearFormat.format(nominalDate));
        // A stored zone id for this day wins over the adapter zone; TimeZone.getTimeZone gives GMT
        // for an id it doesn't recognise.
        String zoneId = dataSource.loadTimezone(day);
        TimeZone zone;
        if (zoneId == null) {
            zone = timeZone;
        } else {
            zone = TimeZone.getTimeZone(zoneId);
        }
        // The day's range in its own zone drives the trip labels, the distance query and the
        // folder.
        DateFilter dayFilter = new DateFilter(zone, day);
        DateRange range = DateCodec.toRange(dayFilter);
        // The zone label appears only when the day's zone and the adapter zone have different
        // display names.
        if (TimeZoneFormat.getName(zone).equals(TimeZoneFormat.getName(timeZone))) {
            holder.timezoneLabel.setVisibility(View.GONE);
        } else {
            holder.timezoneLabel.setVisibility(View.VISIBLE);
            // Midpoint of the day, so the label's offset reflects mid-day; for a range of 0 to
            // 86,400,000 ms this is 43,200,000, noon.
            long timeInDay = (range.getStart() + range.getEnd()) / 2;
            holder.timezoneLabel.setText(TimeZoneFormat.format(zone, new Date(timeInDay)));
        }
        // No trips hides both trip labels and skips the scan.
        if (trips == null || trips.isEmpty()) {
            holder.startTripLabel.setVisibility(View.GONE);
            holder.endTripLabel.setVisibility(View.GONE);
        } else {
            StringBuilder startTrips = new StringBuilder();
            boolean first = true;
            StringBuilder endTrips = new StringBuilder();
            boolean next = true;
            for (Object object : trips) {
                NamedEntry trip = (NamedEntry) object;
                // Trips that don't touch this day are skipped.
                if (!trip.getRange().overlaps(range)) {
                    continue;
                }
                // A trip for which covers(range) holds or that starts at or after the day's start
                // goes to the start label; one that began earlier and ends during the day goes to
                // the end label. For example, a trip from 22:00 the night before to 10:00 lands in
                // the end label.
                if (trip.getRange().covers(range)
                        || trip.getRange().getStart() >= range.getStart()) {
                    // Each flag marks the first name in its list, so a newline goes before every
                    // later name.
                    if (next) {
                        next = false;
                    } else {
                        startTrips.append("\n");
                    }
                    startTrips.append(trip.getName());
                } else {
                    if (first) {
                        first = false;
                    } else {
                        endTrips.append("\n");
                    }
                    endTrips.append(trip.getName());
                }
            }
            String start = startTrips.toString();
            if (start.isEmpty()) {
                holder.startTripLabel.setVisibility(View.GONE);
            } else {
                holder.startTripLabel.setText(start);
                holder.startTripLabel.setVisibility(View.VISIBLE);
                // The listener receives this day's range.
                holder.startTripLabel.setOnClickListener(new StartTripClickListener(this, range));
            }
            String end = endTrips.toString();
            if (end.isEmpty()) {
                holder.endTripLabel.setVisibility(View.GONE);
            } else {
                holder.endTripLabel.setText(end);
                holder.endTripLabel.setVisibility(View.VISIBLE);
                holder.endTripLabel.setOnClickListener(new EndTripClickListener(this, range));
            }
        }
        // set text labels
        DateFormat weekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // Weekday uses the adapter zone; a new formatter is built on each bind.
        weekFormat.setTimeZone(timeZone);
        String weekDay = weekFormat.format(nominalDate);
        String dateString;
        // The folder title is an absolute date in mode 10 and relative text otherwise.
        if (viewMode == 10) {
            dateString = FileUtils.formatDate(activity, nominalDate, timeZone);
        } else {
            dateString = executor.format(nominalDate);
        }
        // This folder is the target of every row listener below and of the cover request.
        PhotoFolder folder = new PhotoFolder(14, dayFilter, dateString, data.getPhotoCount(), data.getGeoPhotoCount(), data.getLocation());
        holder.timezoneLabel.setOnClickListener(new TimezoneClickListener(this, folder));
        holder.imageView.setOnClickListener(new ImageClickListener(this, folder));
        holder.imageView.setOnLongClickListener(new ImageLongClickListener(this, folder));
        holder.popupView.setOnClickListener(new PopupClickListener(this, folder));
        // Binds the view to this folder first, clears any bitmap left from a recycled row, then
        // requests the cover so the loader can deliver it to this view.
        thumbnailLoader.bindTarget(holder.imageView, folder);
        holder.imageView.setImageBitmap(null);
        dataSource.requestCover(folder, thumbnailLoader);
        // Photos without location; for 12 photos with 9 geotagged the label shows 3, and zero
        // hides it.
        int nonGeoPhotos = data.getPhotoCount() - data.getGeoPhotoCount();
        if (nonGeoPhotos > 0) {
            holder.folderNonGeoLabel.setVisibility(View.VISIBLE);
            holder.folderNonGeoLabel.setText(Integer.toString(nonGeoPhotos));
        } else {
            holder.folderNonGeoLabel.setVisibility(View.GONE);
        }
        holder.weekdayLabel.setText(weekDay);
        String note = data.getNote();
        holder.textLabel.setText(note);
        // The null check covers a null note value passed in through dayNotes.
        if (note != null && !note.isEmpty()) {
            holder.textLabel.setVisibility(View.VISIBLE);
        } else {
            if (position == (getItemCount() - 1)) {
                // the last entry always shows a prompt to summarize the day
                holder.textLabel.setText(R.string.message_summarize_your_day);
                holder.textLabel.setVisibility(View.VISIBLE);
            } else {
                holder.textLabel.setVisibility(View.GONE);
            }
        }
        holder.dayPhotosLabel.setText(Integer.toString(data.getPhotoCount()));
        Double trackedDistance;
        // Distance is read for the day's range in its own zone; an IOException is treated the same
        // as no tracked distance, which hides the label.
        try {
            trackedDistance = recordStore.trackedDistance(range.getStart(), range.getEnd());
        } catch (IOException e) {
            trackedDistance = null;
        }
        if (trackedDistance == null) {
            holder.dayLocationsLabel.setVisibility(View.GONE);
        } else {
            if (useImperial) {
                // The factor converts metres to miles, so trackedDistance is taken as metres. For example,
                // 10,000 × 0.000621371 ≈ 6.21.
                holder.dayLocationsLabel.setText(Charsets.formatMiles(trackedDistance.doubleValue() * 0.000621371));
            } else {
                holder.dayLocationsLabel.setText(Charsets.formatMeters(trackedDistance.doubleValue()));
            }
            // Only a shown distance label gets a click listener.
            holder.dayLocationsLabel.setOnClickListener(new DistanceClickListener(this, folder));
            holder.dayLocationsLabel.setVisibility(View.VISIBLE);
        }
        // The map button is hidden only when there is no distance and the geo photo count is zero.
        if (trackedDistance == null && data.getGeoPhotoCount() == 0) {
            holder.mapButtonView.setVisibility(View.GONE);
        } else {
            holder.mapButtonView.setOnClickListener(new MapButtonClickListener(this, folder));
            holder.mapButtonView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_day, parent, false);
        return new DayViewHolder(view);
    }

    /** Release a recycled holder's pending thumbnail request. */
    public void unbindHolder(DayViewHolder holder) {
        thumbnailLoader.unbindTarget(holder.imageView);
    }

    /**
     * Toggling filler days rebuilds the list and redraws every row; turned on, the rows span the
     * last eighty years.
     */
    public void setFillEmptyDays(boolean fillEmptyDays) {
        this.fillEmptyDays = fillEmptyDays;
        rebuildDays();
        notifyDataSetChanged();
    }

    @Override
    public int findPosition(DateRange range) {
        int i = 0;
        for (Object object : days) {
            String day = (String) object;
            Date dayDate = parseDay(day);
            if (dayDate == null) {
                return 0;
            }
            if (dayDate.getTime() > range.getStart()) {
                break;
            }
            i++;
        }
        return Math.max(0, i - 1);
    }

    @Override
    public DateRange rangeAt(int start, int end) {
        String startDay = getDayKey(start);
        String endDay = getDayKey(end);
        if (startDay == null || endDay == null) {
            return null;
        }
        String zoneIdStart = dataSource.loadTimezone(startDay);
        String zoneIdEnd = dataSource.loadTimezone(endDay);
        TimeZone timeZoneStart;
        if (zoneIdStart == null) {
            timeZoneStart = timeZone;
        } else {
            timeZoneStart = TimeZone.getTimeZone(zoneIdStart);
        }
        TimeZone timeZoneEnd;
        if (zoneIdEnd == null) {
            timeZoneEnd = timeZone;
        } else {
            timeZoneEnd = TimeZone.getTimeZone(zoneIdEnd);
        }
        return DateCodec.rangeBetween(
                new DateFilter(timeZoneStart, startDay),
                new DateFilter(timeZoneEnd, endDay));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public String getSectionName(int position) {
        String day = getDayKey(position);
        if (day == null) {
            return "";
        }
        Date date = parseDay(day);
        if (date == null) {
            return "";
        }
        return mediumDateFormat.format(date);
    }

    @Override
    public List getItemsInRange(int startPosition, int endPosition) {
        if (startPosition < 0 || endPosition < 0 || endPosition >= days.size()) {
            return null;
        }
        List items = new ArrayList();
        for (int i = startPosition; i <= endPosition; i++) {
            String day = (String) days.get(i);
            DayData data = (DayData) dayData.get(day);
            if (data != null) {
                List places = data.getPlaces();
                if (places != null) {
                    items.addAll(places);
                }
            }
        }
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDay((DayViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        unbindHolder((DayViewHolder) viewHolder);
    }

    @Override
    public List itemsInRange(int start, int end) {
        List ranges = new ArrayList();
        for (int i = start; i <= end; i++) {
            String day = getDayKey(i);
            if (day != null) {
                String zoneId = dataSource.loadTimezone(day);
                TimeZone zone;
                if (zoneId == null) {
                    zone = timeZone;
                } else {
                    zone = TimeZone.getTimeZone(zoneId);
                }
                ranges.add(DateCodec.toRange(new DateFilter(zone, day)));
            }
        }
        return ranges;
    }

}
