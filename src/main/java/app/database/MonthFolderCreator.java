/*
 * Groups items into one folder per calendar month on a background thread. Callers start() the
 * thread, enqueue() items and then stop() to post the sentinel. run() creates a PhotoFolder the
 * first time a month appears and files each item into that month's pending list. collectFolders()
 * blocks until run() has ended, sorts each month's items by date and adds them to their folder.
 * The calendar and both formats use the constructor's time zone, so month keys, folder dates and
 * titles agree.
 */
package app.database;

import android.util.Log;

import app.filelist.PhotoFolder;

import cluster.ClusterItem;

import items.ListItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class MonthFolderCreator implements Runnable {
    /**
     * Orders pending items by date, earliest first, so each folder receives its items in time
     * order.
     */
    static final Comparator byDate=Comparator.comparing(MonthFolderCreator::dateOf);

    /**
     * Unbounded hand-off between callers of enqueue()/stop() and the worker thread in run().
     */
    private final BlockingQueue queue=new LinkedBlockingQueue();
    /**
     * Month key to folder; written only by the worker thread and read by collectFolders() after
     * the latch opens, which makes those writes visible to the reader.
     */
    private final Map folders=new HashMap();
    /**
     * Month key to the items waiting to be added to that month's folder; it gets a key at the same
     * moment as folders does.
     */
    private final Map pending=new HashMap();
    /**
     * Opened once when run() returns, whether it ended through the sentinel or an interrupt.
     */
    private final CountDownLatch ready=new CountDownLatch(1);
    private final Calendar calendar;
    private final DateFormat monthFormat;
    private final DateFormat titleFormat;

    /**
     * Reuses the one shared calendar, so calls must not overlap; the key holds the year and the
     * zero-based Calendar month.
     */
    private CalendarDay monthKeyOf(Date date) {
        calendar.setTime(date);
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    private static Date dateOf(PendingItem item) {
        return item.date;
    }

    /**
     * Its null file ends run(); any enqueued item whose file is null ends it the same way.
     */
    private static final PendingItem sentinel=new PendingItem(null, null, false);

    public MonthFolderCreator(TimeZone tz) {
        this.calendar=Calendar.getInstance(tz);

        this.monthFormat=new SimpleDateFormat("yyyyMM");
        this.monthFormat.setTimeZone(tz);

        this.titleFormat=new SimpleDateFormat("MMMM yyyy");
        this.titleFormat.setTimeZone(tz);
    }

    void enqueue(ClusterItem file, Date date, boolean located) {
        queue.add(new PendingItem(file, date, located));
    }

    public ListItem createMonthFolder(Date item) {
        Date key;
        try {
            // Formatting to yyyyMM and parsing back yields midnight on the first day of the given
            // date's month in the creator's time zone.
            key=monthFormat.parse(monthFormat.format(item));
        }
        catch(ParseException e) {
            Log.d("MonthFolderCreator", "Error parsing date of object.", e);
            return null;
        }
        return new PhotoFolder(0x10, key, titleFormat.format(item), 0, 0, null);
    }

    void stop() {
        queue.add(sentinel);
    }

    List collectFolders() {
        boolean interrupted=false;
        while(true) {
            try {
                // Keeps waiting through interrupts and restores the flag afterwards, because the
                // folders are only complete once run() has ended; without stop() or an interrupt
                // of the worker this wait does not end.
                ready.await();
                break;
            }
            catch(InterruptedException e) {
                interrupted=true;
            }
        }
        if(interrupted) Thread.currentThread().interrupt();

        for(Map.Entry entry: (Set<Map.Entry>)pending.entrySet()) {
            PhotoFolder folder=(PhotoFolder)folders.get(entry.getKey());
            List<PendingItem> list=(List<PendingItem>)entry.getValue();
            list.sort(byDate);
            for(PendingItem item: list)
                folder.addItem(item.item);
        }
        // The list follows HashMap order, not month order.
        return new ArrayList(folders.values());
    }

    void start() {
        new Thread(this, "MonthFolderCreator").start();
    }

    @Override
    public void run() {
        while(true) {
            Date date;
            try {
                PendingItem item;
                do {
                    // The timed poll repeats until an item arrives, so the thread in effect blocks
                    // here; an interrupt leaves the loop.
                    item=(PendingItem)queue.poll(20L, TimeUnit.MILLISECONDS);
                }
                while(item==null);
                if(item.item==null) break;
                CalendarDay monthKey=monthKeyOf(item.date);
                PhotoFolder folder=(PhotoFolder)folders.get(monthKey);
                if(folder==null) {
                    try {
                        date=monthFormat.parse(monthFormat.format(item.date));
                    }
                    catch(ParseException e) {
                        Log.d("MonthFolderCreator", "Error parsing date of object.", e);
                        // A parse failure drops this item without creating a folder, so a later
                        // item of the same month tries again.
                        continue;
                    }
                    folder=new PhotoFolder(0x10, date, titleFormat.format(item.date), 0, 0, null);
                    folders.put(monthKey, folder);
                    pending.put(monthKey, new ArrayList());
                }
                // Each item's located flag is passed to its month's folder, one call per item.
                folder.markLocated(item.located);
                ((List)pending.get(monthKey)).add(item);
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        ready.countDown();
    }
}
