/*
 * Holds one trip's data: a title, short and long descriptions, start and end instants in epoch
 * milliseconds and an optional time zone id. No method here changes a field after construction, so
 * callers change a trip by building a new one. It is Serializable, so a whole trip can be put into
 * an intent extra or a saved-instance Bundle.
 */
package eu.brisario.photomap.trips;

import app.list.NamedEntry;
import time.DateRange;

import java.io.Serializable;
import java.util.TimeZone;

public class Trip implements Serializable, NamedEntry {
    private final String title;
    private final String shortDescr;
    private final String longDescr;
    private final long startMillis;
    private final long endMillis;
    private final String timeZoneId;
    /**
     * Set to true only by the three-argument constructor, which also fills every text with an
     * empty string; the six-argument constructor always sets false.
     */
    private boolean placeholder;

    Trip(String title, String shortDescr, String longDescr, long startMillis, long endMillis, String timeZoneId) {
        this.title = title;
        this.shortDescr = shortDescr;
        this.longDescr = longDescr;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.timeZoneId = timeZoneId;
        this.placeholder = false;
    }

    // Placeholder trip with empty texts.
    Trip(long startMillis, long endMillis, String timeZoneId) {
        this.title = "";
        this.shortDescr = "";
        this.longDescr = "";
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.timeZoneId = timeZoneId;

        this.placeholder = true;
    }

    public String getLongDescr() {
        return longDescr;
    }

    public String getShortDescr() {
        return shortDescr;
    }

    /**
     * Builds a new DateRange from the two stored instants on every call.
     */
    public DateRange getDateRange() {
        return new DateRange(startMillis, endMillis);
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same values as getTitle and getDateRange.
     */
    public String getName() { return title; }

    public DateRange getRange() { return getDateRange(); }

    /** The trip's zone, or the device's when it has none. */
    public TimeZone getTimeZone() { return timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId); }

    public boolean isPlaceholder() {
        return placeholder;
    }
}
