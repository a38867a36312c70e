package app.filter;

import app.database.cursor.MediaCursor;

import java.util.Date;
import java.util.TimeZone;

/**
 * Objects whose date, read in a time zone, lies in [start, end). Objects without a date never
 * match.
 */
public class PeriodFilter implements ObjectFilter {

    private final long start;
    private final long end;
    private final TimeZone timeZone;

    /**
     * @param start first millisecond of the period
     * @param end   first millisecond after the period
     */
    public PeriodFilter(final long start, final long end, final TimeZone timeZone) {
        this.start = start;
        this.end = end;
        this.timeZone = timeZone;
    }

    @Override
    public boolean matches(final MediaCursor cursor) {
        final Date date = cursor.getDate(timeZone);
        if (date == null) return false;
        final long time = date.getTime();
        return time >= start && time < end;
    }
}
