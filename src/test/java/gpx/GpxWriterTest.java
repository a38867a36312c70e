package gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static app.kml.KmlParserTest.point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A track written the way the exports write it reads back as the same points.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxWriterTest {

    @Test
    public void exportedPointsImportAgain() throws Exception {
        final List<app.clock.TrackPoint> points = Arrays.asList(
                point(1714557600000L, 48.137154, 11.576124, 519.5),
                point(1714557605000L, -33.868820, 151.209296, null),
                point(1714557610000L, 40.7, -74.006, -2.25));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintWriter writer = new PrintWriter(bytes);
        final GpxWriter gpxWriter = new GpxWriter();
        gpxWriter.setWriter(writer);
        gpxWriter.writeHeader();
        gpxWriter.writeTrack();
        gpxWriter.writeTrackSegment();
        for (final app.clock.TrackPoint point : points) {
            gpxWriter.writePoint(point);
        }
        gpxWriter.endTrackSegment();
        gpxWriter.endTrack();
        gpxWriter.endGpx();
        writer.close();

        final List tracks = GpxReader.parse(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1, tracks.size());
        final List read = ((Track) tracks.get(0)).getPoints();
        assertEquals(points.size(), read.size());
        for (int i = 0; i < points.size(); i++) {
            final app.clock.TrackPoint expected = points.get(i);
            final TrackPoint actual = (TrackPoint) read.get(i);
            assertEquals(expected.getLatitude(), actual.getLat().doubleValue(), 1e-9);
            assertEquals(expected.getLongitude(), actual.getLon().doubleValue(), 1e-9);
            assertEquals(expected.getTime(), actual.getTime().getTime());
            if (expected.getAltitude() == null) {
                assertNull(actual.getEle());
            } else {
                assertEquals(expected.getAltitude(), actual.getEle().doubleValue(), 1e-9);
            }
        }
    }
}
