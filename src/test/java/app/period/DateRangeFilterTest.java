package app.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import time.DateRange;

/** A period filter is a map key by zone id and range, also after Java serialization. */
public class DateRangeFilterTest {

    @Test
    public void keyByZoneAndRangeSurvivesSerialization() throws Exception {
        final Map<DateRangeFilter, String> map = new HashMap<>();
        map.put(new DateRangeFilter(TimeZone.getTimeZone("Asia/Tokyo"), new DateRange(10, 20)), "trip");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        final Map<?, ?> read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Map<?, ?>) in.readObject();
        }
        assertEquals("trip", read.get(new DateRangeFilter(TimeZone.getTimeZone("Asia/Tokyo"), new DateRange(10, 20))));
        assertNull(read.get(new DateRangeFilter(TimeZone.getTimeZone("UTC"), new DateRange(10, 20))));
        assertNull(read.get(new DateRangeFilter(TimeZone.getTimeZone("Asia/Tokyo"), new DateRange(10, 21))));
    }
}
