/*
 * Fills the object, trip and diary databases and the position log with known data and takes them
 * as one snapshot. It then writes a backup through the backup screen, wipes everything as a new
 * install would, rescans the videos and restores through the same screen; the restored snapshot
 * must equal the first. The rows helper flattens query results into pipe-joined strings, so the
 * comparison covers every column value and the row order. setUp binds the app's service to a
 * recording scan service and resets the position store, which the test resets again before the
 * rescan.
 */
package app.dialogs;

import static app.clock.Tracks.forgetPositionStore;
import static app.clock.Tracks.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.clock.RecordStore;
import app.database.ObjectDatabase;
import app.diary.DiaryDatabase;
import app.node.NodeId;
import app.scan2.RecordingScanService;
import eu.brisario.photomap.BackupRestoreActivity;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.trips.TripDatabase;
import geo.GeoPoint2;

/**
 * A backup written by the screen, restored into a freshly installed app, gives back the places,
 * time zones, trips, diary entries and logged positions.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreFragmentTest {
    /** 2023-06-01T00:00:00Z */
    private static final long DAY = 1685577600000L;
    /**
     * Offsets in hours from DAY place the videos, trips, diary entry and positions over the first
     * three days from DAY.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Binding the app's service to a recording scan service lets the backup screen's bind
        // connect; scan requests are only recorded.
        RecordingScanService.bindFor(app, PhotoMapService.class);
        // The backup folder under the cache directory; the screen receives it as the dir extra,
        // and it appears in both expected toasts.
        dir = new File(app.getCacheDir(), "PhotoMap");
        forgetPositionStore();
    }

    /** As the scanner finds two videos: positions, no place names yet. */
    private void scanVideos() {
        final ObjectDatabase objects = ObjectDatabase.getInstance(app);
        final NodeId node = new NodeId(new byte[]{1, 2});
        // The Zürich video is the only row with a latitude above 47, which the test's update
        // relies on to name only that row.
        objects.upsertVideo(node, Uri.fromFile(new File(app.getCacheDir(), "zurich.mp4")).toString(), "video/mp4",
                new Date(DAY + 10 * HOUR), false, false, new GeoPoint2(47.3769, 8.5417));
        // The second video lies 30 hours after DAY, on the following day, and shares the first
        // video's node id.
        objects.upsertVideo(node, Uri.fromFile(new File(app.getCacheDir(), "bern.mp4")).toString(), "video/mp4",
                new Date(DAY + 30 * HOUR), false, false, new GeoPoint2(46.9480, 7.4474));
        ObjectDatabase.release();
    }

    /**
     * Appends one string per row: each column's getString followed by '|'. A null column becomes
     * "null", so rows from every table compare as plain strings in query order.
     */
    private static void rows(final SQLiteOpenHelper store, final String sql, final List<Object> out) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(cursor.getString(i)).append('|');
                }
                out.add(row.toString());
            }
        }
    }

    /** Everything a backup carries, as rows, then the logged positions. */
    private List<Object> contents() throws Exception {
        final List<Object> out = new ArrayList<>();
        final ObjectDatabase objects = ObjectDatabase.getInstance(app);
        // Every query has an ORDER BY, so the snapshot does not depend on the order in which a
        // restore inserts rows.
        rows(objects, "SELECT latitude, longitude, place, country FROM objects ORDER BY latitude", out);
        rows(objects, "SELECT day, timezone FROM timezones ORDER BY day", out);
        ObjectDatabase.release();
        rows(TripDatabase.getInstance(app), "SELECT tfrom, tto, timezone, title, sdescr, ldescr, modified_time FROM trips ORDER BY tfrom", out);
        TripDatabase.release();
        rows(DiaryDatabase.getInstance(app), "SELECT day, text, modified_time FROM days ORDER BY day", out);
        DiaryDatabase.release();
        // The positions are read from a day before DAY to three days after it, a range that holds
        // both written points.
        out.addAll(RecordStore.getInstance(app).readRange(DAY - 24 * HOUR, DAY + 72 * HOUR));
        return out;
    }

    /** Opens the screen, taps the entry and waits (at most 10 s) for the toast of the outcome. */
    private void press(final String key, final String expected) throws Exception {
        // setup() runs the activity through create, start and resume, with the backup folder
        // passed as the dir extra.
        final ActivityController<BackupRestoreActivity> screen = Robolectric.buildActivity(BackupRestoreActivity.class,
                new Intent(app, BackupRestoreActivity.class).putExtra("dir", dir.getPath())).setup();
        // Idling the main looper lets pending work run before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The last toast so far; the loop below waits until a different one appears.
        final CharSequence before = ShadowToast.getTextOfLatestToast();
        fragment.findPreference(key).performClick();
        // Polls every 20 ms, idling the main looper each time so posted work runs, until the toast
        // text changes or 10 s pass; the assertion then checks the text.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && Objects.equals(before, ShadowToast.getTextOfLatestToast()); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // The screen is torn down so the next press builds a fresh one.
        screen.pause().stop().destroy();
    }

    @Test
    public void backupRestoredIntoAnEmptyAppGivesTheSameData() throws Exception {
        scanVideos();
        final ObjectDatabase objects = ObjectDatabase.getInstance(app);
        final ContentValues zurich = new ContentValues();
        zurich.put("place", "Zürich");
        zurich.put("country", "Switzerland");
        // Only the Zürich row gets a place and country; Bern keeps nulls, so the backup must carry
        // named and unnamed rows alike.
        objects.getWritableDatabase().update("objects", zurich, "latitude > 47", null);
        objects.storeTimezone("2023-06-02", "Pacific/Auckland");
        ObjectDatabase.release();
        final TripDatabase trips = TripDatabase.getInstance(app);
        trips.saveTrip(DAY, DAY + 48 * HOUR, "Europe/Zurich", "Alps", "Zürich and Bern", "By train.", DAY + 50 * HOUR, false);
        // The second trip has a null time zone and empty descriptions, so null and empty values
        // must also survive the round trip.
        trips.saveTrip(DAY + 60 * HOUR, DAY + 70 * HOUR, null, "Home", "", "", DAY + 71 * HOUR, false);
        TripDatabase.release();
        DiaryDatabase.getInstance(app).saveEntry("2023-06-01", "Arrived in Zürich.", DAY + 20 * HOUR, false);
        DiaryDatabase.release();
        // Two logged positions, on DAY and on the following day, both inside the range that
        // contents reads.
        RecordStore.getInstance(app).writeGrouped(Arrays.asList(point(DAY + HOUR, 47.37, 8.54, null),
                point(DAY + 30 * HOUR, 46.95, 7.45, null)), false);
        // Taken before the backup; the restored data must match it exactly.
        final List<Object> written = contents();

        press("pref_backup_write", "Backup written to " + dir.getPath());

        // A new install: no databases, no logged days; the scan finds the videos again, unnamed.
        for (String name : new String[]{"ObjectStore", "Trips", "Diary"}) {
            // Deletes the three stores by name; the loop after it empties the private logs folder.
            app.deleteDatabase(name);
        }
        for (File day : app.getDir("logs", Context.MODE_PRIVATE).listFiles()) {
            day.delete();
        }
        forgetPositionStore();
        scanVideos();
        // After the rescan only the two unnamed video rows exist, so the snapshot must differ;
        // this shows the restore, not leftovers, brings the data back.
        assertNotEquals(written, contents());

        press("pref_backup_restore", "Backup restored from " + dir.getPath());
        assertEquals(written, contents());
    }
}
