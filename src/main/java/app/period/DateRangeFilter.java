package app.period;

import java.io.Serializable;
import java.util.TimeZone;

import time.DateRange;

/**
 * Folder filter of a period (trip): a date range and the time zone its days are shown in.
 */
public final class DateRangeFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TimeZone timeZone;
    private final DateRange range;

    public DateRangeFilter(final TimeZone timeZone, final DateRange range) {
        this.timeZone = timeZone;
        this.range = range;
    }

    public DateRange getRange() {
        return range;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** Zones compare by id. */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DateRangeFilter)) return false;
        final DateRangeFilter other = (DateRangeFilter) o;
        return timeZone.getID().equals(other.timeZone.getID()) && range.equals(other.range);
    }

    @Override
    public int hashCode() {
        return 31 * timeZone.getID().hashCode() + range.hashCode();
    }
}
