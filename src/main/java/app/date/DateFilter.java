package app.date;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Folder filter of one day: the day key (see DateCodec) and the time zone of that day.
 */
public final class DateFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TimeZone timeZone;
    private final String day;

    public DateFilter(final TimeZone timeZone, final String day) {
        this.timeZone = timeZone;
        this.day = day;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getDay() {
        return day;
    }

    /** Zones compare by id. */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DateFilter)) return false;
        final DateFilter other = (DateFilter) o;
        return timeZone.getID().equals(other.timeZone.getID()) && day.equals(other.day);
    }

    @Override
    public int hashCode() {
        return 31 * timeZone.getID().hashCode() + day.hashCode();
    }
}
