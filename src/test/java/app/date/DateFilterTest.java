package app.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** A day filter is a map key by zone id and day. */
public class DateFilterTest {

    @Test
    public void keyByZoneAndDay() {
        final Map<DateFilter, String> map = new HashMap<>();
        map.put(new DateFilter(TimeZone.getTimeZone("Europe/Berlin"), "2024-03-10"), "x");
        assertEquals("x", map.get(new DateFilter(TimeZone.getTimeZone("Europe/Berlin"), "2024-03-10")));
        assertNull(map.get(new DateFilter(TimeZone.getTimeZone("Europe/Paris"), "2024-03-10")));
        assertNull(map.get(new DateFilter(TimeZone.getTimeZone("Europe/Berlin"), "2024-03-11")));
    }
}
