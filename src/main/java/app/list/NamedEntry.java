package app.list;

import time.DateRange;

import java.util.TimeZone;

/**
 * A named period in a time zone, such as a trip.
 */
public interface NamedEntry {

    String getName();

    TimeZone getTimeZone();

    DateRange getRange();
}
