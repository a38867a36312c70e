/*
 * Checks DateCodec's day keys against fixed instants. dayFormat turns an instant into a yyyy-MM-dd
 * key in a given zone. toDate and toRange turn a DateFilter, a zone plus a key, back into the
 * start instant and the span of that day, and rangeBetween joins two days. The zones lie on
 * opposite sides of UTC, so one instant falls on two different days.
 */
package app.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import time.DateRange;

/** Day keys depend on the zone, a day's range is exactly that day, and keys sort as strings. */
public class DateCodecTest {
    private static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    private static final TimeZone LOS_ANGELES = TimeZone.getTimeZone("America/Los_Angeles");
    /** 2024-03-10T23:30:00Z */
    private static final long INSTANT = 1710113400000L;

    @Test
    public void oneInstantIsADifferentDayEastAndWestOfUtc() {
        // Tokyo is ahead of UTC, so 23:30 UTC on the 10th is already the 11th there; Los Angeles
        // is behind, so it is still the 10th.
        assertEquals("2024-03-11", DateCodec.dayFormat(TOKYO).format(new Date(INSTANT)));
        assertEquals("2024-03-10", DateCodec.dayFormat(LOS_ANGELES).format(new Date(INSTANT)));
    }

    @Test
    public void rangeIsExactlyTheDayAlsoOnADaylightSavingChange() {
        // Los Angeles moved to summer time on 2024-03-10: that day has 23 hours.
        final DateFilter day = new DateFilter(LOS_ANGELES, "2024-03-10");
        final DateRange range = DateCodec.toRange(day);
        // The end is the day's last millisecond, so a 23-hour day gives a duration of 23 hours
        // less one millisecond.
        assertEquals(23 * 3600000L - 1, range.getDuration());
        assertEquals(DateCodec.toDate(day).getTime(), range.getStart());
        assertEquals("2024-03-10", DateCodec.dayFormat(LOS_ANGELES).format(new Date(range.getEnd())));
        // One millisecond past the end must be the next day, and one before the start the previous
        // day, so neighbouring days neither overlap nor leave a gap.
        assertEquals("2024-03-11", DateCodec.dayFormat(LOS_ANGELES).format(new Date(range.getEnd() + 1)));
        assertEquals("2024-03-09", DateCodec.dayFormat(LOS_ANGELES).format(new Date(range.getStart() - 1)));
        // A span of days runs from the start of the first day to the end of the last, here the
        // 10th through the 12th.
        assertEquals(new DateRange(range.getStart(), DateCodec.toRange(new DateFilter(LOS_ANGELES, "2024-03-12")).getEnd()),
                DateCodec.rangeBetween(day, new DateFilter(LOS_ANGELES, "2024-03-12")));
    }

    @Test
    public void badKeyGivesNull() {
        // A key naming no real day, February 30, or a key in another layout yields null instead of
        // a rolled-over date.
        assertNull(DateCodec.toDate(new DateFilter(TOKYO, "2024-02-30")));
        assertNull(DateCodec.toRange(new DateFilter(TOKYO, "10.03.2024")));
    }

    @Test
    public void keysSortAsStringsInDateOrder() {
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        // The times run from centuries before 1970, through the epoch, 40 days and 400 days after
        // it, to the fixed instant, so the keys are built in date order.
        final long[] times = {-36000000000000L, 0L, 86400000L * 40, 86400000L * 400, 1710113400000L};
        final List<String> keys = new ArrayList<>();
        for (final long time : times) {
            keys.add(DateCodec.dayFormat(utc).format(new Date(time)));
        }
        final List<String> sorted = new ArrayList<>(keys);
        // Shuffling and then sorting as plain strings restores date order only because every key
        // has the same zero-padded width.
        Collections.shuffle(sorted);
        Collections.sort(sorted);
        assertEquals(keys, sorted);
        // a year below 1000 keeps four digits
        assertEquals("0829", keys.get(0).substring(0, 4));
    }
}
