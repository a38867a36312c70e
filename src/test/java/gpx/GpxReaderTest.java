/*
 * Checks GpxReader.parse on small GPX documents built in memory. A track with two segments must
 * come out as one track whose points are joined in order, with names, elevation, speed and times
 * read. Waypoints and extensions must not get in the way. A point with no time, and a root element
 * other than gpx, must be refused with the exceptions asserted.
 */
package gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class GpxReaderTest {
    /**
     * Wraps the body in an XML declaration and a GPX 1.1 root and encodes it as UTF-8.
     */
    private static InputStream gpx(String body) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<gpx version=\"1.1\" creator=\"test\">" + body + "</gpx>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTracksAndJoinsSegments() throws Exception {
        // The waypoint outside the track and the extensions element must be passed over without
        // error.
        List tracks = GpxReader.parse(gpx("<wpt lat=\"1\" lon=\"2\"><name>skipped</name></wpt>"
                + "<trk><name>Walk</name><desc>By the lake</desc>"
                + "<trkseg><trkpt lat=\"48.1\" lon=\"11.5\"><ele>520.5</ele><time>2024-05-01T10:00:00Z</time>"
                + "<extensions><x>1</x></extensions></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"48.2\" lon=\"11.6\"><speed>1.5</speed><time>2024-05-01T10:05:00Z</time></trkpt></trkseg>"
                + "</trk>"));
        // The only track is the trk; the waypoint adds no track.
        assertEquals(1, tracks.size());
        Track track = (Track) tracks.get(0);
        assertEquals("Walk", track.getName());
        assertEquals("By the lake", track.getDesc());
        List points = track.getPoints();
        // One point from each of the two segments, joined into one list.
        assertEquals(2, points.size());
        TrackPoint first = (TrackPoint) points.get(0);
        assertEquals(48.1, first.getLat().doubleValue(), 1e-9);
        assertEquals(11.5, first.getLon().doubleValue(), 1e-9);
        assertEquals(520.5, first.getEle().doubleValue(), 1e-9);
        // The first point has no speed element, so its speed is null rather than 0.
        assertNull(first.getSpeed());
        // 10:00:00Z on that day in epoch milliseconds.
        assertEquals(1714557600000L, first.getTime().getTime());
        TrackPoint second = (TrackPoint) points.get(1);
        assertEquals(1.5, second.getSpeed().doubleValue(), 1e-9);
        // Five minutes later: 300 000 ms more.
        assertEquals(1714557900000L, second.getTime().getTime());
    }

    @Test
    public void pointWithoutTimeIsRefused() throws Exception {
        // A point with no time element must make parse throw IOException; fail runs only if parse
        // returns.
        try {
            GpxReader.parse(gpx("<trk><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg></trk>"));
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * A kml root is refused by the parser with XmlPullParserException.
     */
    @Test(expected = XmlPullParserException.class)
    public void otherRootIsRefused() throws Exception {
        GpxReader.parse(new ByteArrayInputStream("<kml></kml>".getBytes(StandardCharsets.UTF_8)));
    }
}
