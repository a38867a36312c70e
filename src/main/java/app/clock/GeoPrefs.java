package app.clock;

import android.content.SharedPreferences;

/**
 * Location preferences access.
 */
public abstract class GeoPrefs {

	/**
	 * Checks whether geolocation logging is enabled now.
	 */
	public static boolean isGeoLoggingActive(SharedPreferences prefs) {
		// Defaults to true when the key has never been written.
		return prefs.getBoolean("pref_key_geo_logging_active", true);
	}

	/**
	 * Get geolocation accuracy limit.
	 */
	public static float getAccuracyLimit(SharedPreferences prefs) {
		// The value is stored as a string, so a non-numeric value throws NumberFormatException
		// here.
		return Float.parseFloat(prefs.getString("pref_key_geo_logging_accuracy_limit", "100"));
	}

	/**
	 * Get logging interval.
	 */
	public static int getLoggingInterval(SharedPreferences prefs) {
		// Same string storage; a non-numeric value throws here as well.
		return Integer.parseInt(prefs.getString("pref_key_geo_logging_interval", "10"));
	}

	/**
	 * Get the interval between position updates.
	 */
	public static int getUpdateInterval(SharedPreferences prefs) {
		// copy the logging interval to the update interval key when that key is missing
		if (! prefs.contains("pref_key_geo_logging_update_interval"))
			prefs.edit().putString("pref_key_geo_logging_update_interval",
					prefs.getString("pref_key_geo_logging_interval", "300")).apply();

		// An unparsable stored value is overwritten with 300, so later reads succeed.
		int updateInterval;
		try {
			updateInterval = Integer.parseInt(prefs.getString("pref_key_geo_logging_update_interval", "300"));
		}
		catch(NumberFormatException e) {
			setUpdateInterval(prefs, 300);
			updateInterval = 300;
		}

		return updateInterval;
	}

	/**
	 * Checks whether GPS is enabled.
	 */
	public static boolean isGpsEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("pref_key_geo_logging_gps", true);
	}

	/**
	 * Checks whether geolocation logging is enabled.
	 */
	public static boolean isGeoLogging(SharedPreferences prefs) {
		// This key is separate from pref_key_geo_logging_active and defaults to false, not true.
		return prefs.getBoolean("pref_key_geo_logging", false);
	}

	/**
	 * Check if the network should be ignored.
	 */
	public static boolean isIgnoreNetwork(SharedPreferences prefs) {
		return prefs.getBoolean("pref_key_ignore_network", true);
	}

	/**
	 * Checks whether network logging is enabled.
	 */
	public static boolean isNetworkEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("pref_key_geo_logging_network", false);
	}

	/**
	 * Checks whether to use night mode.
	 */
	public static boolean isNightMode(SharedPreferences prefs) {
		return prefs.getBoolean("pref_key_night_mode", true);
	}

	/**
	 * Set if geolocation logging is active now.
	 */
	public static void setGeoLoggingActive(SharedPreferences prefs, boolean active) {
		// apply() updates the in-memory value at once and writes to disk in the background.
		prefs.edit().putBoolean("pref_key_geo_logging_active", active).apply();
	}

	/**
	 * Set whether geolocation logging is enabled.
	 */
	public static void setGeoLogging(SharedPreferences prefs, boolean enabled) {
		prefs.edit().putBoolean("pref_key_geo_logging", enabled).apply();
	}

	/**
	 * Set geolocation logging interval.
	 */
	public static void setLoggingInterval(SharedPreferences prefs, int seconds) {
		prefs.edit().putString("pref_key_geo_logging_interval", Integer.toString(seconds)).apply();
	}

	/**
	 * Set geolocation update interval.
	 */
	public static void setUpdateInterval(SharedPreferences prefs, int seconds) {
		prefs.edit().putString("pref_key_geo_logging_update_interval", Integer.toString(seconds)).apply();
	}
}
