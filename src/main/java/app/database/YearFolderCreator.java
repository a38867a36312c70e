/*
 * Groups cluster items into one PhotoFolder per calendar year, counted in the zone given at
 * construction, on a background thread. After start(), callers enqueue() items and then call
 * signalEnd(). run() creates a folder the first time a year appears, passes each item's located
 * flag to that folder and buffers the item in itemsByYear. collectFolders() waits on doneLatch,
 * then adds each year's buffered items to its folder oldest first. It returns the folders in
 * HashMap order.
 */
package app.database;

import android.util.Log;

import cluster.ClusterItem;
import app.filelist.PhotoFolder;
import items.ListItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class YearFolderCreator implements Runnable {
  /**
   * Orders PendingItems by date, oldest first; a null date throws when compared.
   */
  static final Comparator comparator =
      (Comparator<PendingItem>) (first, second) -> compareByDate(first, second);
  /**
   * Recognized by its null item, so a null item must never be enqueued, or it would end the run
   * early.
   */
  private static final PendingItem endMarker = new PendingItem(null, null, false);
  private final BlockingQueue queue = new LinkedBlockingQueue<>();
  /**
   * Both maps are keyed by boxed year and filled together in run(), so every year in itemsByYear
   * has a folder in foldersByYear.
   */
  private final Map foldersByYear = new HashMap<>();
  private final Map itemsByYear = new HashMap<>();
  private final CountDownLatch doneLatch = new CountDownLatch(1);
  /**
   * Set to the constructor's zone, so an instant just after local New Year that is still the old
   * year in UTC counts as the new year.
   */
  private final Calendar calendar;
  private final DateFormat yearParser;
  private final DateFormat yearFormatter;

  public YearFolderCreator(TimeZone timeZone) {
    this.calendar = Calendar.getInstance(timeZone);
    // Parsing "yyyy" in the zone gives the first instant of that year locally. yearFormatter is
    // the same instance, not a copy.
    this.yearParser = new SimpleDateFormat("yyyy");
    this.yearParser.setTimeZone(timeZone);
    this.yearFormatter = this.yearParser;
  }

  /**
   * Reuses the single Calendar: it moves it to the date, then reads YEAR.
   */
  private int getYear(Date date) {
    this.calendar.setTime(date);
    return this.calendar.get(Calendar.YEAR);
  }

  private static int compareByDate(PendingItem first, PendingItem second) {
    return first.date.compareTo(second.date);
  }

  void enqueue(ClusterItem item, Date date, boolean located) {
    queue.add(new PendingItem(item, date, located));
  }

  /**
   * Builds a folder for the date's year without storing it in foldersByYear; returns null if the
   * year string fails to parse.
   */
  public ListItem createYearFolder(Date date) {
    Date timestamp;

    try {
      timestamp = this.yearParser.parse(Integer.toString(getYear(date)));
    } catch (ParseException error) {
      Log.d("YearFolderCreator", "Error parsing date of object.", error);
      return null;
    }

    // 17 is the folder type used for year folders.
    return new PhotoFolder(17, timestamp, yearFormatter.format(date), 0, 0, null);
  }

  void signalEnd() {
    queue.add(endMarker);
  }

  List collectFolders() {
    boolean interrupted = false;
    while (true) {
      try {
        doneLatch.await();
        break;
      } catch (InterruptedException error) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();

    // Items are added here rather than in run(), so each folder receives them sorted; the located
    // flags were already applied while queuing.
    for (Map.Entry group : (Set<Map.Entry>) itemsByYear.entrySet()) {
      PhotoFolder folder = (PhotoFolder) foldersByYear.get(group.getKey());
      Collections.sort((List) group.getValue(), comparator);
      for (PendingItem item : (List<PendingItem>) group.getValue()) {
        folder.addItem(item.item);
      }
    }

    return new ArrayList<>(foldersByYear.values());
  }

  void start() {
    new Thread(this, "YearFolderCreator").start();
  }

  @Override
  public void run() {

    for (;;) {
      PendingItem item;

      try {
        do {
          // Polls every 20 ms until an item arrives.
          item = (PendingItem) queue.poll(20, TimeUnit.MILLISECONDS);
        } while (item == null);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // Breaking, rather than returning, still reaches the countDown, so collectFolders() is
        // released after an interrupt.
        break;
      }

      if (item.item == null) {
        break;
      }

      Date timestamp;
      Integer year = getYear(item.date);
      PhotoFolder folder = (PhotoFolder) foldersByYear.get(year);

      if (folder == null) {
        try {
          timestamp = this.yearParser.parse(Integer.toString(year));
        } catch (ParseException error) {
          Log.d("YearFolderCreator", "Error parsing date of object.", error);
          // The item is dropped and no folder is stored, so the next item of the same year tries
          // the parse again.
          continue;
        }
        folder = new PhotoFolder(17, timestamp, yearFormatter.format(item.date), 0, 0, null);
        foldersByYear.put(year, folder);
        itemsByYear.put(year, new ArrayList());
      }

      folder.markLocated(item.located);
      ((List) itemsByYear.get(year)).add(item);
    }

    doneLatch.countDown();
  }
}
