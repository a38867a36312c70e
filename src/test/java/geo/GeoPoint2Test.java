package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Distances on known coordinates, the cheap bounds, and the binary round trip. */
public class GeoPoint2Test {
    private static final GeoPoint2 PARIS = new GeoPoint2(48.8566, 2.3522);
    private static final GeoPoint2 LONDON = new GeoPoint2(51.5074, -0.1278);

    @Test
    public void parisLondon() {
        assertEquals(343.5, GeoPoint2.distance(PARIS, LONDON) / 1000, 0.5);
        assertEquals(213.4, GeoPoint2.distanceMiles(PARIS, LONDON), 0.5);
        assertTrue(GeoPoint2.distanceBound(PARIS, LONDON) <= GeoPoint2.distance(PARIS, LONDON));
        assertEquals(GeoPoint2.distance(PARIS, LONDON), GeoPoint2.distanceEstimate(PARIS, LONDON), 2000);
    }

    @Test
    public void acrossTheAntimeridian() {
        final GeoPoint2 west = new GeoPoint2(0, 179.5);
        final GeoPoint2 east = new GeoPoint2(0, -179.5);
        // one degree at the equator
        assertEquals(111195, GeoPoint2.distance(west, east), 1);
        assertEquals(111195, GeoPoint2.distanceEstimate(west, east), 1);
        assertEquals(69.09, GeoPoint2.longitudeGapMiles(west, east), 0.01);
    }

    @Test
    public void writeReadRoundTrip() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LONDON.write(new DataOutputStream(bytes));
        assertEquals(16, bytes.size());
        assertEquals(LONDON, new GeoPoint2(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }
}
