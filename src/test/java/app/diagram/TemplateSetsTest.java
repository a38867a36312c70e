/*
 * Builds each of the collage's four layout collections with the same gap. For each, it checks the
 * number of layouts and that every cell of every layout lies inside the frame. Cells are given as
 * fractions of the frame, 0 to 1 on each axis, and EPS absorbs rounding error.
 */
package app.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four template sets of the collage: each yields its layouts, and every cell of every layout
 * lies inside the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateSetsTest {
    private static final double GAP = 0.02;
    private static final double EPS = 1e-9;

    /**
     * The lists come untyped, so layouts and cells are cast; the at string names the failing
     * cell's position and size in each assertion message.
     */
    private static void assertInsideFrame(final List layouts, final int expected) {
        assertEquals(expected, layouts.size());
        for (Object o : layouts) {
            Layout layout = (Layout) o;
            assertTrue(layout.getItems().size() > 0);
            for (Object c : layout.getItems()) {
                Placement cell = (Placement) c;
                String at = cell.left() + "," + cell.top() + " " + cell.width() + "x" + cell.height();
                assertTrue(at, cell.width() > 0 && cell.height() > 0);
                // A cell may start below zero and end past 1 only by EPS, so rounding in the gap
                // arithmetic does not fail the check.
                assertTrue(at, cell.left() >= -EPS && cell.top() >= -EPS);
                assertTrue(at, cell.left() + cell.width() <= 1 + EPS);
                assertTrue(at, cell.top() + cell.height() <= 1 + EPS);
            }
        }
    }

    @Test
    public void everySetKeepsItsCellsInsideTheFrame() {
        // The track is two gps locations with no position set, passed to the two builders that
        // take a track.
        List track = Arrays.asList(new Location("gps"), new Location("gps"));
        assertInsideFrame(Tiling.buildAllPatterns(GAP, track), 150);
        assertInsideFrame(GridLayoutFactory.buildAllLayouts(GAP), 115);
        assertInsideFrame(LayoutFactory2.buildAllLayouts(
                RuntimeEnvironment.getApplication(), GAP, "Lisbon", track), 60);
        assertInsideFrame(LayoutFactory.createLayouts(RuntimeEnvironment.getApplication(), GAP, "Lisbon"), 55);
    }
}
