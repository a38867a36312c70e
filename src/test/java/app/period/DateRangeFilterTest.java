package app.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import time.DateRange;

/** A period filter is a map key by zone id and range. */
public class DateRangeFilterTest {

    @Test
    public void keyByZoneAndRange() {
        final Map<DateRangeFilter, String> map = new HashMap<>();
        map.put(new DateRangeFilter(TimeZone.getTimeZone("Asia/Tokyo"), new DateRange(10, 20)), "trip");
        assertEquals("trip", map.get(new DateRangeFilter(TimeZone.getTimeZone("Asia/Tokyo"), new DateRange(10, 20))));
        assertNull(map.get(new DateRangeFilter(TimeZone.getTimeZone("UTC"), new DateRange(10, 20))));
        assertNull(map.get(new DateRangeFilter(TimeZone.getTimeZone("Asia/Tokyo"), new DateRange(10, 21))));
    }
}
