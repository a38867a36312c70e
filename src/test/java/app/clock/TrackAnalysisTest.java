/*
 * Feeds TrackAnalysis a made-up minute-by-minute track along one meridian and checks how it is cut
 * into driving and stationary segments. track() drives 0.005 degrees north per minute, holds near
 * STOP from minute 10 to minute 40, and then drives on. The second test inserts a two-minute pause
 * that must not split the trip.
 */
package app.clock;

import static app.clock.Tracks.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geo.GeoPoint2;

/**
 * A drive north, a half-hour stop and a drive on: two trips around one stay.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackAnalysisTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long START = 1714521600000L;
    private static final GeoPoint2 STOP = new GeoPoint2(48.15, 11.5);

    /** 0.005 degree of latitude a minute is 556 m, 33 km/h; the stop wobbles by 2 m. */
    private static List<TrackPoint> track() {
        final List<TrackPoint> points = new ArrayList<>();
        for (int m = 0; m < 10; m++) {
            // Minutes 0 to 9 end at 48.145; the step to the first stop point at minute 10 adds the
            // tenth 556 m leg.
            points.add(point(START + m * MINUTE, 48.1 + 0.005 * m, 11.5, null));
        }
        for (int m = 10; m <= 40; m++) {
            // Odd minutes sit 0.00002 degrees north of STOP, about 2 m, so the stay is not
            // perfectly still.
            points.add(point(START + m * MINUTE, STOP.getLatitude() + (m % 2) * 0.00002, STOP.getLongitude(), null));
        }
        for (int m = 41; m <= 50; m++) {
            points.add(point(START + m * MINUTE, 48.15 + 0.005 * (m - 40), 11.5, null));
        }
        return points;
    }

    @Test
    public void tripsAndTheStayAreFound() {
        final List segments = TrackAnalysis.buildSegments(track());
        assertEquals(3, segments.size());
        final TrackSummary drive = (TrackSummary) segments.get(0);
        // The first trip runs from 48.1 to the stop at 48.15, ten legs of 556 m, within 10 m.
        assertEquals(10 * 556, drive.getDistance(), 10);
        final TripSummary stay = (TripSummary) segments.get(1);
        // The stay runs from minute 10 to minute 40, which is 30 minutes.
        assertEquals(30 * MINUTE, stay.getDuration());
        assertTrue(GeoPoint2.distance(STOP, stay.getCenter()) < 5);
        assertTrue(segments.get(2) instanceof TrackSummary);
    }

    @Test
    public void aShortStopInsideATripKeepsTheWholeDistance() {
        final List<TrackPoint> points = new ArrayList<>();
        for (int m = 0; m <= 20; m++) {
            // Minutes 10 to 12 hold at step 10, then the walk resumes two steps behind, reaching
            // step 18 at minute 20.
            final int moved = m < 10 ? m : m <= 12 ? 10 : m - 2;
            points.add(point(START + m * MINUTE, 48.1 + 0.005 * moved, 11.5, null));
        }
        final List segments = TrackAnalysis.buildSegments(points);
        assertEquals(1, segments.size());
        final TrackSummary trip = (TrackSummary) segments.get(0);
        // 18 legs of 0.005 degrees, about 10 km, which must be counted in full despite the pause.
        final double whole = GeoPoint2.distance(new GeoPoint2(48.1, 11.5), new GeoPoint2(48.1 + 0.005 * 18, 11.5));
        assertEquals(whole, trip.getDistance(), 10);
    }

    @Test
    public void findStaysKeepsTheWholeStop() {
        final List stays = TrackAnalysis.findStays(track());
        assertEquals(1, stays.size());
        final LocationCluster stay = (LocationCluster) stays.get(0);
        assertEquals(START + 10 * MINUTE, stay.getStartTime());
        assertEquals(30 * MINUTE, stay.getDuration());
        assertTrue(GeoPoint2.distance(STOP, stay.getCenter()) < 5);
    }
}
