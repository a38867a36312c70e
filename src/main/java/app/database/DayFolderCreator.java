/*
 * Groups cluster items into day folders on a background thread, giving each item a time zone and a
 * day string. Callers run start(), feed items with enqueue(), then call enqueueEnd(). run() drains
 * the queue, appends PendingItems to itemsByKey under a DateFilter of zone and day, and counts
 * down doneLatch when it reads the end marker. buildFolders() blocks on that latch, so it returns
 * only after enqueueEnd(). It then sorts each group by date, builds one PhotoFolder per DateFilter
 * and marks default-zone folders whose day also appears under another zone.
 */
package app.database;

import android.content.Context;

import app.browser2.FileUtils;
import cluster.ClusterItem;
import app.date.DateCodec;
import app.date.DateFilter;
import app.entry.ZonedDateConverter;
import app.filelist.PhotoFolder;
import items.ListItem;
import time.DateRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DayFolderCreator implements Runnable {
  /**
   * A raw Comparator, so it can sort the untyped group lists in buildFolders(); it orders oldest
   * first.
   */
  private static final Comparator comparator =
      (Comparator<PendingItem>) (first, second) -> compareByDate(first, second);
  /**
   * run() recognises this sentinel by its null item, so enqueue() must never be passed a null
   * item, or processing would end at that point.
   */
  private static final DateKey endMarker = new DateKey(null, null, false, false);
  /**
   * Hands DateKeys from the calling thread to run(); entries are consumed strictly in insertion
   * order.
   */
  private final BlockingQueue queue = new LinkedBlockingQueue<>();
  /**
   * DateFilter to List of PendingItem; written only by run(), and read by buildFolders() only
   * after the latch, whose countDown/await pair makes those writes visible.
   */
  private final Map itemsByKey = new HashMap<>();
  /**
   * Maps the inclusive millisecond span of each parsable day, measured in its own zone, to that
   * zone; unzoned items are matched against these spans.
   */
  private final Map zoneByRange = new HashMap<>();
  /**
   * Maps day string to zone for zoned items, including day strings that failed to parse and so
   * have no span.
   */
  private final Map zoneByName = new HashMap<>();
  private final CountDownLatch doneLatch = new CountDownLatch(1);
  private final Context context;
  private final TimeZone defaultZone;

  DayFolderCreator(Context context, Map zoneInfo, TimeZone defaultZone) {
    this.context = context;
    this.defaultZone = defaultZone;

    // Resolves each distinct zone ID once. TimeZone.getTimeZone returns GMT for an unknown ID, and
    // that GMT result is what gets cached.
    final Map zoneCache = new HashMap<>();
    for (final Map.Entry entry : (Set<Map.Entry>) zoneInfo.entrySet()) {
      final String dateName = (String) entry.getKey();
      final String zoneName = (String) entry.getValue();
      TimeZone timeZone = (TimeZone) zoneCache.get(zoneName);
      if (timeZone == null) {
        timeZone = TimeZone.getTimeZone(zoneName);
        zoneCache.put(zoneName, timeZone);
      }
      // Stored before parsing, so a day whose string cannot be parsed still resolves by name even
      // though it gets no span.
      zoneByName.put(dateName, timeZone);

      final DateFormat format = DateCodec.dayFormat(timeZone);
      Date startDate;
      try {
        startDate = format.parse(dateName);
      } catch (ParseException e) {
        continue;
      }

      // The end is the start of the next calendar day in that zone minus 1 ms, so the span follows
      // daylight-saving shifts. For example, a 23-hour day gives end minus start = 82,799,999.
      final Calendar calendar = Calendar.getInstance(timeZone);
      calendar.setTime(startDate);
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      final DateRange range =
          new DateRange(startDate.getTime(), calendar.getTimeInMillis() - 1L);
      this.zoneByRange.put(range, timeZone);
    }
  }

  private void addToGroup(TimeZone timeZone, String dayKey, ClusterItem item, Date date,
      boolean located) {
    // A new DateFilter is built on each call and used as the map key, so items share a group only
    // when DateFilter treats the two keys as equal.
    DateFilter filter = new DateFilter(timeZone, dayKey);
    List group = (List) itemsByKey.get(filter);
    if (group == null) {
      group = new ArrayList();
      itemsByKey.put(filter, group);
    }
    group.add(new PendingItem(item, date, located));
  }

  /**
   * Re-parses the day string in the filter's own zone so the formatted subtitle shows that zone's
   * day; an unparsable day yields an empty subtitle.
   */
  private String getSubtitle(DateFilter key) {
    TimeZone timeZone = key.getTimeZone();

    Date date;
    try {
      date = DateCodec.dayFormat(timeZone).parse(key.getDay());
    } catch (ParseException e) {
      return "";
    }

    return FileUtils.formatDate(context, date, timeZone);
  }

  /**
   * The arguments are reversed, so the sort is descending: the latest end comes first.
   */
  private static int compareByEnd(DateRange first, DateRange second) {
    return Long.compare(second.getEnd(), first.getEnd());
  }

  private static int compareByDate(PendingItem first, PendingItem second) {
    return first.date.compareTo(second.date);
  }

  /**
   * When zoned is set, the item's zone is found by the UTC day name of its timestamp; otherwise by
   * which day spans contain the instant.
   */
  void enqueue(ClusterItem item, Date timestamp, boolean zoned, boolean located) {
    queue.add(new DateKey(item, timestamp, zoned, located));
  }

  void enqueueEnd() {
    queue.add(endMarker);
  }

  /**
   * Waits for the latch without giving up on interrupts, then restores the thread's interrupt
   * status so callers still see it.
   */
  List buildFolders() {
    boolean interrupted = false;
    while (true) {
      try {
        doneLatch.await();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();

    List<ListItem> result = new ArrayList<>(itemsByKey.size());
    // Days that have a folder in some zone other than the default one.
    final Set definedDays = new HashSet<>();

    for (Map.Entry entry : (Set<Map.Entry>) itemsByKey.entrySet()) {
      DateFilter filter = (DateFilter) entry.getKey();
      if (!defaultZone.equals(filter.getTimeZone())) {
        definedDays.add(filter.getDay());
      }
      // 14 is the folder type used for day folders.
      final PhotoFolder folder =
          new PhotoFolder(14, filter, getSubtitle(filter), 0, 0, null);
      // Items are added oldest first, and each item's located flag is passed to the folder before
      // the item is added.
      Collections.sort((List) entry.getValue(), comparator);
      for (PendingItem item : (List<PendingItem>) entry.getValue()) {
        folder.markLocated(item.located);
        folder.addItem(item.item);
      }
      result.add(folder);
    }

    // Mark default-zone days that also exist in another time zone.
    for (ListItem item : result) {
      DateFilter filter = (DateFilter) item.getFilter();
      if (defaultZone.equals(filter.getTimeZone()) && definedDays.contains(filter.getDay())) {
        item.setMarked(true);
      }
    }

    return result;
  }

  void start() {
    new Thread(this, "DayFolderCreator").start();
  }

  @Override
  public void run() {

    // Zoned timestamps are keyed by their UTC day string, which is then looked up in zoneByName.
    final DateFormat utcFormat = DateCodec.dayFormat(TimeZone.getTimeZone("UTC"));
    final DateFormat defaultFormat = DateCodec.dayFormat(this.defaultZone);
    // Reused for every item and cleared afterwards; being a set, it collapses several spans that
    // share one zone into a single entry.
    final Set folderZones = new HashSet(4);
    final List ranges = new ArrayList(this.zoneByRange.keySet());

    // Sorting by end lets the span loop below stop early.
    Collections.sort(ranges, (first, second) -> compareByEnd((DateRange) first, (DateRange) second));

    for (;;) {
      DateKey pending;
      try {
        // Polls with a 20 ms timeout until something arrives; an interrupt ends run() and restores
        // the interrupt flag.
        do {
          pending = (DateKey) queue.poll(20, TimeUnit.MILLISECONDS);
        } while (pending == null);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
        return;
      }
      if (pending.item == null) {
        doneLatch.countDown();
        return;
      }

      Date timestamp;

      // The stored timestamp is the zone-converted value used for sorting, while the group's day
      // key stays the UTC day string.
      if (pending.zoned) {
        final String dayKey = utcFormat.format(pending.date);
        TimeZone zone = (TimeZone) this.zoneByName.get(dayKey);
        if (zone == null) {
          zone = this.defaultZone;
        }
        timestamp = ZonedDateConverter.convertToZone(pending.date, zone);
        addToGroup(zone, dayKey, pending.item, timestamp, pending.located);
        continue;
      }

      // Ranges are sorted by end time, latest first.
      long time = pending.date.getTime();
      // Once time is past a span's end, every later span ends no later, so none can contain it.
      // For example, with spans ending at 300, 200 and 100 and time 250, only the first is checked
      // before the break.
      for (DateRange range : (List<DateRange>) ranges) {
        if (time > range.getEnd()) {
          break;
        }
        // An instant can fall in several zones' days, and the item is then added to each of those
        // zones' groups.
        if (time >= range.getStart()) {
          TimeZone zone = (TimeZone) this.zoneByRange.get(range);
          folderZones.add(zone);
        }
      }

      // No span matched, so the item goes to its day in the default zone.
      if (folderZones.isEmpty()) {
        addToGroup(this.defaultZone, defaultFormat.format(pending.date), pending.item, pending.date,
            pending.located);
        continue;
      }
      for (Object rawZone : folderZones) {
        final TimeZone zone = (TimeZone) rawZone;
        addToGroup(
            zone, DateCodec.dayFormat(zone).format(pending.date), pending.item, pending.date,
            pending.located);
      }
      // Emptied so the next item starts with no zones.
      folderZones.clear();
    }
  }
}
