/*
 * Tests the location-logging quick settings screen against a real DranoVioService bound through
 * Robolectric. Each test clears the position store, grants location permissions, turns logging on
 * and opens the activity. One test checks that a preset changes both the stored interval and the
 * GPS request. Another writes positions, exports them through a file picker answered by the test,
 * wipes the store, imports them back and compares them, first for KML and then for GPX. The last
 * test exports to a full device and waits for the error toast.
 */
package eu.brisario.photomap.dranovio;

import static app.clock.Tracks.forgetPositionStore;
import static app.clock.Tracks.point;
import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.clock.GeoPrefs;
import app.clock.RecordStore;
import app.clock.TrackPoint;

/**
 * The quick settings screen: a preset sets the update interval and re-requests the updates; the
 * logged positions go out as KML or GPX and come back in.
 */
@RunWith(RobolectricTestRunner.class)
public class DranoVioQuickSettingsActivityTest {
    private static final long T = 1714557600000L; // 2024-05-01 10:00 UTC
    /**
     * Half-width of the read window around T; the logged points lie at most 5 s after T.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private DranoVioQuickSettingsActivity activity;

    @Before
    public void open() throws Exception {
        // Drops the store singleton first, because each test gets a new files directory.
        forgetPositionStore();
        app = RuntimeEnvironment.getApplication();
        // Background location is granted here along with fine and coarse location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_geo_logging", true).apply();

        // The real service is created, and its binder is registered so that the activity's
        // bindService connects to this instance.
        final DranoVioService service = Robolectric.buildService(DranoVioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DranoVioService.class), service.onBind(new Intent(app, DranoVioService.class)));
        activity = Robolectric.buildActivity(DranoVioQuickSettingsActivity.class).setup().get();
        // Runs work posted to the main looper, such as the service connection, before any test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The settings fragment is the one placed in android.R.id.content.
     */
    private PreferenceFragmentCompat settings() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the entry and answers its file picker with the file. */
    private void pick(final String key, final File file) {
        settings().findPreference(key).performClick();
        // Clicking the entry starts a picker for a result; the test answers that exact intent with
        // RESULT_OK and the file's URI.
        final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void presetChangesIntervalAndRequest() {
        // Selects the "often" preset.
        settings().findPreference("pref_key_often").performClick();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The preset stores 120 seconds.
        assertEquals(120, GeoPrefs.getUpdateInterval(prefs));
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first GPS request now has an interval of 120 000 ms, that is 120 s times 1000, so
        // the updates were requested again.
        assertEquals(120_000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // Choosing a preset also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedPositionsGoOutAndComeBackAsKmlAndGpx() throws Exception {
        // The first point has an altitude and the second has none, so both cases must survive the
        // round trip. The third point is in the southern and eastern hemispheres. The offsets are
        // 0, 1234 and 5000 ms.
        final List<TrackPoint> logged = Arrays.asList(
                point(T, 47.376887, 8.541694, 408.5),
                point(T + 1234, 47.377, 8.5418, null),
                point(T + 5000, -33.86882, 151.209296, null));
        final File logs = app.getDir("logs", Context.MODE_PRIVATE);
        // KML keeps milliseconds, GPX whole seconds
        for (final String[] format : new String[][] {
                {"pref_key_geo_logging_export_kml", "pref_key_import_kml", "track.kml", "1"},
                {"pref_key_geo_logging_export", "pref_key_import_gpx", "track.gpx", "1000"}}) {
            // Times are compared after dividing by this unit. For GPX, T + 1234 and a time rounded
            // to T + 1000 both give the same whole second once divided by 1000, while KML must
            // match to the millisecond.
            final long unit = Long.parseLong(format[3]);
            // The points are written again each round, because the end of the previous round
            // deleted them.
            RecordStore.getInstance(app).writeGrouped(logged, false);
            final File file = new File(app.getCacheDir(), format[2]);
            pick(format[0], file);
            // The export is only awaited until the file has content.
            await(() -> file.length() > 0);

            // a new install: no positions, then the import
            forgetPositionStore();
            // Deletes every log file; a failed delete fails the test, so no old data can satisfy
            // the import check.
            for (final File log : logs.listFiles()) {
                assertTrue(log.delete());
            }
            pick(format[1], file);
            // Waits until all three points can be read back.
            await(() -> read().size() == logged.size());
            final List<TrackPoint> imported = read();
            // Each assertion message is the file name, so a failure shows which format broke;
            // coordinates must match within 1e-6 degrees.
            for (int i = 0; i < logged.size(); i++) {
                assertEquals(format[2], logged.get(i).getLatitude(), imported.get(i).getLatitude(), 1e-6);
                assertEquals(format[2], logged.get(i).getLongitude(), imported.get(i).getLongitude(), 1e-6);
                assertEquals(format[2], logged.get(i).getTime() / unit, imported.get(i).getTime() / unit);
            }
            // The altitude survives, and the missing altitude stays null and is not read back as
            // 0.
            assertEquals(format[2], 408.5, imported.get(0).getAltitude(), 1e-6);
            assertNull(format[2], imported.get(1).getAltitude());
            // Clears the store and logs again so the next format starts from nothing.
            forgetPositionStore();
            for (final File log : logs.listFiles()) {
                assertTrue(log.delete());
            }
        }
    }

    /**
     * Writing to /dev/full fails with no space left, so each export must report an error toast.
     */
    @Test
    public void exportsToAFullDiskSaySo() throws Exception {
        RecordStore.getInstance(app).writeGrouped(Arrays.asList(point(T, 47.376887, 8.541694, 408.5)), false);
        for (final String[] export : new String[][] {
                {"pref_key_geo_logging_export", "Cannot export gpx file."},
                {"pref_key_geo_logging_export_kml", "Cannot export KML file."}}) {
            // Both entries are answered with /dev/full.
            pick(export[0], new File("/dev/full"));
            // String.valueOf turns a missing toast into "null", so the wait keeps polling and does
            // not throw.
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(export[1]));
        }
    }

    /**
     * Reads the points within an hour of T. IOException is wrapped in an unchecked AssertionError,
     * so the lambdas passed to await can call this.
     */
    private List<TrackPoint> read() {
        try {
            return RecordStore.getInstance(app).readRange(T - HOUR, T + HOUR);
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
    }
}
