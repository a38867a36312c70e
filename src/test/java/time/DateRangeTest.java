/*
 * Each test builds DateRange values from plain numbers and asserts contains, overlaps, covers or
 * equals at the boundaries; the last one also writes a map keyed by a range to bytes and reads it
 * back.
 */
package time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Both ends are inclusive; equal ranges are one key, also after Java serialization (the track
 * store keeps its distances as a serialized map by range).
 */
public class DateRangeTest {

    @Test
    public void containsBothEnds() {
        final DateRange range = new DateRange(100, 200);
        // For 100..200, the values 100 and 200 are inside and 99 and 201 are just outside, so an
        // off-by-one at either bound fails here.
        assertTrue(range.contains(100));
        assertTrue(range.contains(200));
        assertFalse(range.contains(99));
        assertFalse(range.contains(201));
    }

    @Test
    public void overlapsAndCoversAtTheEdges() {
        final DateRange range = new DateRange(100, 200);
        // Sharing only the instant 200 counts as overlap; a range starting at 201 does not.
        assertTrue(range.overlaps(new DateRange(200, 300)));
        assertFalse(range.overlaps(new DateRange(201, 300)));
        assertTrue(new DateRange(0, 99).overlaps(new DateRange(99, 99)));
        assertTrue(range.covers(new DateRange(100, 200)));
        assertFalse(range.covers(new DateRange(100, 201)));
        assertFalse(range.covers(new DateRange(99, 150)));
        // 50..250 encloses 100..200, so they overlap, but the narrower range does not cover it:
        // covers needs both ends inside.
        assertTrue(new DateRange(50, 250).overlaps(range));
        assertFalse(range.covers(new DateRange(50, 250)));
    }

    @Test
    public void equalRangesAreOneKeyAfterSerialization() throws Exception {
        final Map<DateRange, Double> map = new HashMap<>();
        map.put(new DateRange(1, 2), 3.0);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        final Object read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = in.readObject();
        }
        // A fresh equal instance finds the value only if equals and hashCode come from the ends
        // and survive deserialization.
        assertEquals(3.0, ((Map<?, ?>) read).get(new DateRange(1, 2)));
        assertFalse(new DateRange(1, 2).equals(new DateRange(1, 3)));
    }
}
