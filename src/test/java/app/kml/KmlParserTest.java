package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own KML export reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {

    /** A logged point as the location service gives it (also used by the other track tests). */
    public static app.clock.TrackPoint point(final long time, final double lat, final double lng, final Double alt) {
        final Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lng);
        if (alt != null) {
            location.setAltitude(alt);
        }
        return new app.clock.TrackPoint(location);
    }

    @Test
    public void exportedPointsImportAgain() throws Exception {
        final List<app.clock.TrackPoint> points = Arrays.asList(
                point(1714557600123L, 48.137154, 11.576124, 1519.5),
                point(1714557605000L, -33.86882, 151.209296, null));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintWriter writer = new PrintWriter(bytes);
        final KmlWriter kmlWriter = new KmlWriter();
        kmlWriter.setWriter(writer);
        kmlWriter.beginDocument("PhotoMap", "");
        kmlWriter.beginTrack();
        for (final app.clock.TrackPoint point : points) {
            kmlWriter.writePoint(point);
        }
        kmlWriter.endTrack();
        kmlWriter.endDocument();
        writer.close();

        final List tracks = KmlParser.parseKml(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1, tracks.size());
        final List read = ((Track) tracks.get(0)).getPoints();
        assertEquals(points.size(), read.size());
        for (int i = 0; i < points.size(); i++) {
            final app.clock.TrackPoint expected = points.get(i);
            final TrackPoint actual = (TrackPoint) read.get(i);
            assertEquals(expected.getLatitude(), actual.getLatitude().doubleValue(), 1e-9);
            assertEquals(expected.getLongitude(), actual.getLongitude().doubleValue(), 1e-9);
            assertEquals(expected.getTime(), actual.getTimestamp().getTime());
            if (expected.getAltitude() == null) {
                assertNull(actual.getAltitude());
            } else {
                assertEquals(expected.getAltitude(), actual.getAltitude().doubleValue(), 1e-9);
            }
        }
    }
}
