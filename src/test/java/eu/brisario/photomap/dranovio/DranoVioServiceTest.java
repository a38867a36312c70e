/*
 * Checks that DranoVioService stores only location fixes whose accuracy is within the configured
 * limit. Setup grants permissions and stores preferences: logging on, a 30 s interval and a 50 m
 * accuracy limit. The test creates the service, calls update, simulates two GPS fixes a minute
 * apart, and runs the main looper so they are delivered. It then reads the stored track back.
 */
package eu.brisario.photomap.dranovio;

import static app.clock.Tracks.forgetPositionStore;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.clock.RecordStore;
import app.clock.TrackPoint;

/**
 * The geo logging service keeps only fixes within the accuracy limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DranoVioServiceTest {
    /** 2024-05-01T10:00:00Z */
    private static final long T = 1714557600000L;

    private Application app;

    /**
     * Runs before each test and so resets the store and preferences for it.
     */
    @Before
    public void setUp() throws Exception {
        // Every test has a new files directory, so the store's singleton must go too.
        forgetPositionStore();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The values are strings: an interval of "30" and an accuracy limit of "50".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_geo_logging", true)
                .putString("pref_key_geo_logging_update_interval", "30")
                .putString("pref_key_geo_logging_accuracy_limit", "50")
                .apply();
    }

    /**
     * Builds a GPS fix at a fixed place. Its wall-clock time and elapsed-realtime nanos are set to
     * the same instant (ms times 1 000 000), and its accuracy is the one given.
     */
    private static Location fix(final long time, final float accuracy) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        location.setLatitude(48.137);
        location.setLongitude(11.575);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void savesOnlyTheFixWithinTheAccuracyLimit() throws Exception {
        final DranoVioService service = Robolectric.buildService(DranoVioService.class).create().get();
        // update is called before any fix is simulated.
        service.update();

        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Accuracy 120 m is above the 50 m limit.
        shadowOf(locationManager).simulateLocation(fix(T, 120f));
        // Accuracy 20 m is within the limit, 60 s after the first fix.
        shadowOf(locationManager).simulateLocation(fix(T + 60_000L, 20f));
        // Delivers the simulated fixes to the service's listener.
        shadowOf(Looper.getMainLooper()).idle();

        // The window from T - 1 s to T + 120 s covers both fix times, so a count of 1 shows that
        // the first fix was left out.
        final List<TrackPoint> saved = RecordStore.getInstance(app).readRange(T - 1000L, T + 120_000L);
        assertEquals(1, saved.size());
        // the 120 m fix is dropped, the 20 m one a minute later saved
        assertEquals(T + 60_000L, saved.get(0).getTime());
    }
}
