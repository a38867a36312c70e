package app.clock;

import static app.clock.Tracks.forgetPositionStore;
import static app.clock.Tracks.point;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The day files of RecordStore: ranges across UTC days, removal, distances and stray files.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    /** 2024-05-01T00:00:00Z */
    private static final long DAY = 1714521600000L;
    private static final long HOUR = 60 * 60 * 1000L;

    private Context context;
    private RecordStore store;

    @Before
    public void setUp() throws Exception {
        // Every test has a new application and files directory, so the singleton must go too.
        forgetPositionStore();
        context = RuntimeEnvironment.getApplication();
        store = RecordStore.getInstance(context);
    }

    @Test
    public void recordsAreReadBackByRangeAndRemoved() throws Exception {
        final TrackPoint late = point(DAY - HOUR, 48.0, 11.0, null);
        final TrackPoint first = point(DAY + HOUR, 48.1, 11.1, null);
        final TrackPoint second = point(DAY + 2 * HOUR, 48.2, 11.2, null);
        final TrackPoint nextDay = point(DAY + 25 * HOUR, 48.3, 11.3, null);
        // Out of order and over three day files; grouping writes each to its UTC day.
        store.writeGrouped(new ArrayList<>(Arrays.asList(nextDay, first, late, second)), false);

        assertEquals(Arrays.asList(late, first, second, nextDay), store.readRange(DAY - HOUR, DAY + 25 * HOUR));
        assertEquals(Arrays.asList(first, second), store.readRange(DAY + HOUR, DAY + 2 * HOUR));
        assertEquals(Arrays.asList(nextDay), store.readRange(DAY + 3 * HOUR, DAY + 48 * HOUR));

        store.removeRecords(Arrays.asList(first, nextDay));
        assertEquals(Arrays.asList(late, second), store.readRange(DAY - 24 * HOUR, DAY + 48 * HOUR));
    }

    @Test
    public void trackedDistanceIsInMetres() throws Exception {
        // 0.01 degree of latitude is 1112 m.
        store.writeGrouped(Arrays.asList(point(DAY, 48.0, 11.0, null), point(DAY + HOUR, 48.01, 11.0, null)), false);
        assertEquals(1112.0, store.trackedDistance(DAY, DAY + HOUR), 1.0);
    }

    @Test
    public void onlyDayFilesAreRead() throws Exception {
        store.writeGrouped(Arrays.asList(point(DAY + HOUR, 48.0, 11.0, null)), false);
        // A leftover of a rewrite, named before the day file, holding an earlier record.
        final File stray = new File(context.getDir("logs", Context.MODE_PRIVATE), "2024-04-01.phm.tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(stray))) {
            point(DAY - 30 * 24 * HOUR, 1.0, 2.0, null).write(out);
        }
        assertEquals(Long.valueOf(DAY + HOUR), store.earliestTimestamp());
    }
}
