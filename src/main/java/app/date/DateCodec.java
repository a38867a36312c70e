package app.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import time.DateRange;

/**
 * Day keys: "yyyy-MM-dd" in a given time zone. Fixed width and year first, so keys sort as
 * strings in date order. The diary, the timezones table and DateFilter use them.
 */
public final class DateCodec {
    private DateCodec() {
    }

    /**
     * A new strict format for day keys in the zone (DateFormat is not thread-safe).
     */
    public static DateFormat dayFormat(final TimeZone timeZone) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(timeZone);
        format.setLenient(false);
        return format;
    }

    /**
     * The start of the filter's day in its zone; null when the key does not parse.
     */
    public static Date toDate(final DateFilter filter) {
        try {
            return dayFormat(filter.getTimeZone()).parse(filter.getDay());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The filter's day, from its start to 1 ms before the next day starts (23 or 25 hours on
     * daylight-saving changes); null when the key does not parse.
     */
    public static DateRange toRange(final DateFilter filter) {
        return rangeBetween(filter, filter);
    }

    /**
     * From the start of the first day to the end of the last day, each in its own zone; null
     * when a key does not parse.
     */
    public static DateRange rangeBetween(final DateFilter first, final DateFilter last) {
        final Date start = toDate(first);
        final Date lastStart = toDate(last);
        if (start == null || lastStart == null) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance(last.getTimeZone(), Locale.US);
        calendar.setTime(lastStart);
        calendar.add(Calendar.DATE, 1);
        return new DateRange(start.getTime(), calendar.getTimeInMillis() - 1);
    }
}
