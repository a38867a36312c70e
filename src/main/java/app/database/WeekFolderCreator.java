package app.database;

import android.content.Context;
import android.text.format.DateUtils;

import app.filelist.PhotoFolder;
import cluster.ClusterItem;
import items.ListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Groups items into one folder (type 15) per calendar week of a time zone. Feed it between begin
 * and finish, then call getGroups; the folders come in week order, their items by date.
 */
public class WeekFolderCreator {
    /**
     * Orders pending items by date, oldest first.
     */
    public static final Comparator<PendingItem> BY_TIME = Comparator.comparing(item -> item.date);

    private final Context context;
    private final TimeZone timeZone;
    private final Calendar calendar;
    private final Map<Long, PhotoFolder> folders = new TreeMap<>();
    private final Map<Long, List<PendingItem>> pending = new TreeMap<>();

    public WeekFolderCreator(final Context context, final TimeZone timeZone) {
        this.context = context;
        this.timeZone = timeZone;
        this.calendar = Calendar.getInstance(timeZone);
    }

    /**
     * Midnight of the first day of the date's week (the locale's first weekday) in the zone.
     */
    private long weekStart(final Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final int back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTimeInMillis();
    }

    /**
     * The empty folder of the week holding the date, titled with the week's first and last day.
     */
    public ListItem createWeekFolder(final Date date) {
        final long start = weekStart(date);
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        final long end = calendar.getTimeInMillis();
        final String title = DateUtils.formatDateRange(context, new Formatter(), start, end - 1L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH,
                timeZone.getID()).toString();
        return new PhotoFolder(15, new Date(start), title, 0, 0, null);
    }

    void begin() {
        folders.clear();
        pending.clear();
    }

    void add(final ClusterItem item, final Date date, final boolean located) {
        final Long week = weekStart(date);
        PhotoFolder folder = folders.get(week);
        if (folder == null) {
            folder = (PhotoFolder) createWeekFolder(date);
            folders.put(week, folder);
            pending.put(week, new ArrayList<>());
        }
        folder.markLocated(located);
        pending.get(week).add(new PendingItem(item, date, located));
    }

    /**
     * Adds each week's items to its folder, oldest first.
     */
    void finish() {
        for (final Map.Entry<Long, List<PendingItem>> entry : pending.entrySet()) {
            final List<PendingItem> items = entry.getValue();
            items.sort(BY_TIME);
            final PhotoFolder folder = folders.get(entry.getKey());
            for (final PendingItem item : items) {
                folder.addItem(item.item);
            }
        }
        pending.clear();
    }

    List getGroups() {
        return new ArrayList<>(folders.values());
    }
}
