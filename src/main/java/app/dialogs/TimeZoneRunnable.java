/*
 * Runnable capturing an activity, a time zone and a date range; when run, it hands all three to
 * MainActivity.applyTimeZone, so the change can be posted and applied later.
 */
package app.dialogs;

import time.DateRange;
import eu.brisario.photomap.MainActivity;

import java.util.TimeZone;

public final class TimeZoneRunnable implements Runnable {

    // Fields
    public final MainActivity activity;
    public final TimeZone zone;
    public final DateRange item;

    // Constructor
    public TimeZoneRunnable(MainActivity activity, TimeZone zone, DateRange item) {
        this.activity = activity;
        this.zone = zone;
        this.item = item;
    }

    // Method
    @Override
    public final void run() {
        MainActivity.applyTimeZone(activity, zone, item);
    }
}
