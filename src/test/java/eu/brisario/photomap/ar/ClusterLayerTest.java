/*
 * Checks that ClusterLayer turns photo rows into on-screen clusters only once the projection has a
 * location. Four photos are built 1 km from the default location at fixed bearings and read
 * through a chain of cursors. An ARClusterView subclass collects whatever clusters the layer hands
 * over and releases a latch. The test runs one update without a location and one with a location,
 * then waits on the latch. It then checks the x position, y position, count and distance of each
 * marker in a 600 by 400 view.
 */
package eu.brisario.photomap.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.view.Surface;

import app.database.ObjectDatabase;
import app.database.cursor.CursorHolder;
import app.database.cursor.MediaCursor;
import eu.brisario.photomap.R;
import sorting.LatLngCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ClusterLayer puts photos on the horizon line at their bearing from the device's location.
 */
@RunWith(RobolectricTestRunner.class)
public class ClusterLayerTest {
    /**
     * Degrees of great-circle arc spanning 1000 m, taking one degree as 111195 m; about 0.008993
     * degrees.
     */
    private static final double KM_IN_DEGREES = 1000 / 111195.0;

    /**
     * Builds a row in the column order of the MatrixCursor below. Latitude takes the cosine and
     * longitude the sine of the bearing, so 0 moves only north and 20 moves about 0.00845 degrees
     * north and 0.00308 degrees east. Near latitude 0 a longitude degree is as long as a latitude
     * degree, so each point stays 1 km away.
     */
    private static Object[] photo(final int id, final double bearing) {
        double rad = Math.toRadians(bearing);
        // Both id columns hold byte arrays that vary with id, so the four photos never share an
        // id.
        return new Object[]{new byte[]{1, (byte) id}, new byte[]{(byte) id},
                KM_IN_DEGREES * Math.cos(rad), KM_IN_DEGREES * Math.sin(rad)};
    }

    @Test
    public void photosArePlacedByTheirBearingOnceThereIsALocation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor rows = new MatrixCursor(new String[]{"node_id", "object_id", "latitude", "longitude"});
        // 1 km away at 20 degrees west of north, north, 20 degrees east; the fourth is behind
        rows.addRow(photo(1, -20));
        rows.addRow(photo(2, 0));
        rows.addRow(photo(3, 20));
        // At 180 degrees the photo is behind the viewer and outside the 60 degree view, so only
        // three markers are expected.
        rows.addRow(photo(4, 180));
        CountDownLatch placed = new CountDownLatch(1);
        List<ClusterMarker> markers = new ArrayList<>();
        // Overriding setClusters captures the layer's result in place of drawing it, and the latch
        // lets the test block until it arrives.
        ARClusterView view = new ARClusterView(context, null) {
            @Override
            void setClusters(final List<ClusterMarker> clusters) {
                markers.addAll(clusters);
                placed.countDown();
            }
        };
        Bitmap balloon = BitmapFactory.decodeResource(context.getResources(), R.drawable.balloon);
        // The layer reads positions from the MatrixCursor through MediaCursor, LatLngCursor and
        // CursorHolder.
        ClusterLayer layer = new ClusterLayer(view, ObjectDatabase.getInstance(context),
                new CursorHolder(new LatLngCursor(new MediaCursor(rows))),
                new NinePatchDrawable(context.getResources(), new NinePatch(balloon, balloon.getNinePatchChunk(), null)),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.photomap), 40, true);
        // A new Location has latitude and longitude 0, which is the origin the rows were offset
        // from.
        Location here = new Location("gps");
        // 60 degrees across 600 px: 10 px per degree, north at x 300
        Projection2 projection = new Projection2(null, 0, 0, 0, 60, 40, Surface.ROTATION_0);

        // no fix yet: nothing is placed, and the next update still runs
        layer.update(projection, 600, 400);
        // Only this second update carries a location, so it must be the one that produces the
        // clusters.
        layer.update(projection.withLocation(here), 600, 400);

        assertTrue(placed.await(10, TimeUnit.SECONDS));
        // Sorting by x puts the markers west to east, matching the order of expectedX.
        markers.sort((a, b) -> Float.compare(a.cluster.getCenter().x, b.cluster.getCenter().x));
        assertEquals(3, markers.size());
        // x is 300 plus 10 px per degree of bearing: -20 gives 100, 0 gives 300 and 20 gives 500.
        float[] expectedX = {100, 300, 500};
        for (int i = 0; i < 3; i++) {
            Cluster cluster = markers.get(i).cluster;
            assertEquals(expectedX[i], cluster.getCenter().x, 2);
            // 200 is half the 400 px height, the horizon line.
            assertEquals(200, cluster.getCenter().y, 0);
            assertEquals(1, cluster.getCount());
            // Each cluster's nearest photo is about 1000 m away, within 5 m.
            assertEquals(1000, cluster.minDistance, 5);
        }
        // Releases the database singleton so later tests open their own.
        ObjectDatabase.release();
    }
}
