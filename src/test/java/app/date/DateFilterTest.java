package app.date;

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

/** A day filter is a map key by zone id and day, also after Java serialization. */
public class DateFilterTest {

    @Test
    public void keyByZoneAndDaySurvivesSerialization() throws Exception {
        final Map<DateFilter, String> map = new HashMap<>();
        map.put(new DateFilter(TimeZone.getTimeZone("Europe/Berlin"), "2024-03-10"), "x");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        final Map<?, ?> read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Map<?, ?>) in.readObject();
        }
        assertEquals("x", read.get(new DateFilter(TimeZone.getTimeZone("Europe/Berlin"), "2024-03-10")));
        assertNull(read.get(new DateFilter(TimeZone.getTimeZone("Europe/Paris"), "2024-03-10")));
        assertNull(read.get(new DateFilter(TimeZone.getTimeZone("Europe/Berlin"), "2024-03-11")));
    }
}
