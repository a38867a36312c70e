package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own KML export reads back, and so does a gx:Track as other programs write it.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {

    /** A logged point as the location service gives it (also used by the GPX test). */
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

    @Test
    public void gxTrackWithAllWhensFirstImports() throws Exception {
        final String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
                + "<Document><name>Ride</name><Style id=\"s\"><LineStyle><width>3</width></LineStyle></Style>\n"
                + "<Placemark><name>Track</name><styleUrl>#s</styleUrl>\n"
                + "<gx:Track><altitudeMode>clampToGround</altitudeMode>\n"
                + "<when>2010-05-28T02:02:09Z</when>\n"
                + "<when>2010-05-28T02:02:35Z</when>\n"
                + "<when>2010-05-28T02:02:44Z</when>\n"
                + "<gx:coord>-122.207881 37.371915 156.000000</gx:coord>\n"
                + "<gx:coord></gx:coord>\n"
                + "<gx:coord>-122.203207 37.374857 140.199997</gx:coord>\n"
                + "<ExtendedData><SchemaData schemaUrl=\"#schema\">"
                + "<gx:SimpleArrayData name=\"heartrate\"><gx:value>181</gx:value></gx:SimpleArrayData>"
                + "</SchemaData></ExtendedData>\n"
                + "</gx:Track></Placemark></Document></kml>\n";
        final List tracks = KmlParser.parseKml(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
        final List points = ((Track) tracks.get(0)).getPoints();
        // The empty coord is skipped; the others keep their own when.
        assertEquals(2, points.size());
        final TrackPoint first = (TrackPoint) points.get(0);
        assertEquals(37.371915, first.getLatitude().doubleValue(), 1e-9);
        assertEquals(-122.207881, first.getLongitude().doubleValue(), 1e-9);
        assertEquals(156.0, first.getAltitude().doubleValue(), 1e-9);
        assertEquals(1275012129000L, first.getTimestamp().getTime());
        final TrackPoint third = (TrackPoint) points.get(1);
        assertEquals(37.374857, third.getLatitude().doubleValue(), 1e-9);
        assertEquals(1275012164000L, third.getTimestamp().getTime());
    }
}
