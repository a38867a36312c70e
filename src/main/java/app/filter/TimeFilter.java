package app.filter;

import java.util.TimeZone;

/**
 * The "recent" list (type 7): objects dated from a start time up to now.
 */
public class TimeFilter extends PeriodFilter {

    public TimeFilter(final long start, final long now, final TimeZone timeZone) {
        super(start, now, timeZone);
    }
}
