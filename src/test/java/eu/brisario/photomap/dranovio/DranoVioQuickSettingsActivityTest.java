package eu.brisario.photomap.dranovio;

import static app.dialogs.BackupRestoreFragmentTest.forgetPositionStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.clock.GeoPrefs;

/**
 * A preset on the quick settings screen sets the update interval and re-requests the updates.
 */
@RunWith(RobolectricTestRunner.class)
public class DranoVioQuickSettingsActivityTest {

    @Test
    public void presetChangesIntervalAndRequest() throws Exception {
        forgetPositionStore();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("pref_key_geo_logging", true).apply();

        final DranoVioService service = Robolectric.buildService(DranoVioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DranoVioService.class), service.onBind(new Intent(app, DranoVioService.class)));
        final DranoVioQuickSettingsActivity activity = Robolectric.buildActivity(DranoVioQuickSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        final PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("pref_key_often").performClick();

        assertEquals(120, GeoPrefs.getUpdateInterval(prefs));
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(120_000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertTrue(activity.isFinishing());
    }
}
