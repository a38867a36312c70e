/*
 * Does the app-wide start-up work once per process. It deletes a stored zoom-tables file on the
 * first launch only, then schedules the diary reminders and the night-mode switches. It sizes and
 * registers disk-backed tile caches for the standard OSM and watercolor sources, and finally
 * initializes the Places client with the API key from manifest metadata.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.google.android.libraries.places.api.Places;

import java.io.File;
import java.io.IOException;

import app.dialogs.DiarySettingsFragment;
import app.dranovio.settings.DranoVioSettingsFragment;
import app.maps.CachingTileProvider;
import app.maps.TileSources;
import app.ui.SettingsPrefs;
import base.BaseApplication;

public class PhotoMapApplication extends BaseApplication {
    /**
     * Returns true if Places is already initialized or is initialized here, and false if this
     * package's own info cannot be looked up; onCreate ignores the result.
     */
    private boolean initPlaces() {
        if (Places.isInitialized()) {
            return true;
        }
        ApplicationInfo ai;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Bundle bundle = ai.metaData;
        String apiKey = bundle.getString("com.google.android.geo.API_KEY");

        Places.initialize(getApplicationContext(), apiKey);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An empty builder enables no checks, so this replaces any VM policy set earlier with one
        // that detects nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Delete the zoom tables once to work around a Google Maps bug
        try {
            SharedPreferences sharedPreferences = this.getSharedPreferences("google_bug", Context.MODE_PRIVATE);
            // The "fixed" marker makes the deletion run once per install. Any exception is
            // swallowed so that start-up continues.
            if (!sharedPreferences.contains("fixed")) {
                new File(this.getFilesDir(), "ZoomTables.data").delete();
                sharedPreferences.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            // ignore
        }
        DiarySettingsFragment.scheduleDailyReminder(this);
        DiarySettingsFragment.scheduleLookBackReminder(this);
        DranoVioSettingsFragment.scheduleNightModeOff(this);
        DranoVioSettingsFragment.scheduleNightModeOn(this);

        /* Initialize OSM tile cache */
        File osmCacheDirectory = this.getDir("osm", MODE_PRIVATE);
        long cacheSize = 0;
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!defaultPreferences.contains("pref_osm_max_cache_size")) { // No setting created yet
            // Default: max 1/4 of available storage space, maximum 50MB
            cacheSize = Math.min(50000000L, osmCacheDirectory.getUsableSpace() / 4);
            // Stored in whole megabytes, and the integer division truncates, so 30,500,000 bytes
            // is saved as 30.
            SettingsPrefs.setOsmMaxCacheSize(defaultPreferences, (int) (cacheSize / 1000000L));
        } else {
            // The stored megabyte value is converted back to bytes.
            cacheSize = SettingsPrefs.getOsmMaxCacheSize(defaultPreferences) * 1000000L;
        }
        try {
            // The expiry of 56 days is 4,838,400,000 ms, which exceeds the int range; the L suffix
            // keeps the product in long.
            TileSources.registerCache("OSM", new CachingTileProvider(TileSources.OSM_STANDARD, osmCacheDirectory, 20_000, cacheSize, 56 * 24 * 60 * 60 * 1000L));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The watercolor cache has its own directory and a fifth of the OSM byte budget, e.g.
            // 10,000,000 bytes when OSM has 50,000,000.
            TileSources.registerCache("Watercolor", new CachingTileProvider(TileSources.STAMEN_WATERCOLOR, this.getDir("watercolor", MODE_PRIVATE), 20_000,  cacheSize / 5, 56 * 24 * 60 * 60 * 1000L));
        } catch (IOException e) {
            e.printStackTrace();
        }
        initPlaces();
    }
}
