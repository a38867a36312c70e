/*
 * Typed getters and setters over the app's preference keys; each getter and setter pair shares one
 * key and one default. Setters use apply(), which writes to disk asynchronously but updates memory
 * at once, so a later getter on the same SharedPreferences sees the new value. Two values are
 * derived: the distance unit falls back to the locale's country, and the time zone falls back to
 * the system default.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public abstract class SettingsPrefs {
    public static boolean isGeoOnly(SharedPreferences pmPrefs) {
        return pmPrefs.getBoolean("pref_key_geo_only", false);
    }

    public static void setGeoOnly(SharedPreferences pmPrefs, boolean geoOnly) {
        pmPrefs.edit().putBoolean("pref_key_geo_only", geoOnly).apply();
    }

    public static int getOsmMaxCacheSize(SharedPreferences pmPrefs) {
        // Stored as a string, so the value is parsed on every read. The default "50" gives 50, and
        // a non-numeric string throws NumberFormatException.
        return Integer.parseInt(pmPrefs.getString("pref_osm_max_cache_size", "50"));
    }

    public static void setOsmMaxCacheSize(SharedPreferences pmPrefs, int maxCacheSize) {
        // Written back as a string to match the parsing in the getter.
        pmPrefs.edit().putString("pref_osm_max_cache_size", Integer.toString(maxCacheSize)).apply();
    }

    public static boolean isShowSortingCriterion(SharedPreferences pmPrefs) {
        return pmPrefs.getBoolean("pref_key_show_sorting_criterion", true);
    }

    public static void setShowSortingCriterion(SharedPreferences pmPrefs, boolean showSortingCriterion) {
        pmPrefs.edit().putBoolean("pref_key_show_sorting_criterion", showSortingCriterion).apply();
    }

    public static void setShowDaysBetween(SharedPreferences pmPrefs, boolean showDaysBetween) {
        pmPrefs.edit().putBoolean("pref_key_show_days_between", showDaysBetween).apply();
    }

    public static boolean isShowDaysBetween(SharedPreferences pmPrefs) {
        return pmPrefs.getBoolean("pref_key_show_days_between", true);
    }

    public static void setShowTripsBetween(SharedPreferences pmPrefs, boolean showTripsBetween) {
        pmPrefs.edit().putBoolean("pref_key_show_trips_between", showTripsBetween).apply();
    }

    public static boolean isShowTripsBetween(SharedPreferences pmPrefs) {
        return pmPrefs.getBoolean("pref_key_show_trips_between", true);
    }

    public static int getSlideshowDelay(SharedPreferences pmPrefs) {
        return pmPrefs.getInt("pref_key_slideshow_delay", 5);
    }

    public static void setSlideshowDelay(SharedPreferences pmPrefs, int slideshowDelay) {
        pmPrefs.edit().putInt("pref_key_slideshow_delay", slideshowDelay).apply();
    }

    public static boolean isMiles(SharedPreferences pmPrefs) {
        // An explicit choice always wins; only an unset key falls through to the locale check.
        if (pmPrefs.contains("pref_key_miles")) {
            return pmPrefs.getBoolean("pref_key_miles", false);
        }

        try {
            // getISO3Country throws MissingResourceException when the locale's country has no
            // three-letter code; that case is caught below and treated as not miles.
            final String country = Locale.getDefault().getISO3Country();

            // Only the three-letter codes usa and mmr default to miles, compared
            // case-insensitively.
            return country.equalsIgnoreCase("usa") ||
                    country.equalsIgnoreCase("mmr");
        }
        catch (MissingResourceException e) {
            return false;
        }
    }

    public static boolean isOneDrive(SharedPreferences pmPrefs) {
        return pmPrefs.getBoolean("pref_one_drive", false);
    }

    public static TimeZone getTimeZone(SharedPreferences pmPrefs) {
        final String id = getTimeZonePref(pmPrefs);

        // An unset preference means the device's current default zone.
        if (id == null) {
            return TimeZone.getDefault();
        }

        final TimeZone timeZone = TimeZone.getTimeZone(id);

        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public static boolean isScanNotifications(SharedPreferences pmPrefs) {
        return pmPrefs.getBoolean("pref_scan_notifications", false);
    }

    public static void setTimeZone(SharedPreferences pmPrefs, String timeZone) {
        pmPrefs.edit().putString("pref_time_zone", timeZone).apply();
    }

    private static String getTimeZonePref(SharedPreferences pmPrefs) {
        return pmPrefs.getString("pref_time_zone", null);
    }
}
