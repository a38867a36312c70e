/*
 * Builds the geo logging settings screen from an XML preference resource, checks the three numeric
 * interval and limit entries, and passes each saved change to the trip controller that the host
 * activity supplies. Clicking an interval preset or a night mode time writes preferences directly.
 * The import and export entries open the system document picker through activity result launchers,
 * and their callbacks start worker threads that do the file work. Night mode is kept as two daily
 * repeating alarms that start the geo logging service with an active or a passive action. The host
 * activity must implement TripProvider, and the shared preference listener is registered only
 * between onResume and onPause.
 */
package app.dranovio.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import eu.brisario.photomap.R;
import eu.brisario.photomap.dranovio.DranoVioService;

import app.clock.TripProvider;
import app.clock.ConfirmDialogFragment;
import app.clock.DranoVioController;
import app.clock.GeoPrefs;
import app.clock.TrackExporter;

import app.storage.FileOps;

import app.util.DurationFormatter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Listens in three ways: onPreferenceChange checks typed values before they are stored,
 * onSharedPreferenceChanged reacts after a stored value changes, and onPreferenceClick handles
 * entries that trigger an action instead of storing a value.
 */
public class DranoVioSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Package-level static bridges to the private members below, so the launcher callbacks and the
	 * worker threads in this package can reach them; the import threads, for example, post their
	 * result notification through postImportNotification.
	 */
	static void onGpxExportResult(DranoVioSettingsFragment settingsFragment, Activity activity, Context context, Uri uri) {
		settingsFragment.exportGpx(activity, context, uri);
	}
	static void onKmlExportResult(DranoVioSettingsFragment settingsFragment, Activity activity, Context context, Uri uri) {
		settingsFragment.exportKml(activity, context, uri);
	}
	static void onGpxImportResult(DranoVioSettingsFragment settingsFragment, Activity activity, Context context, Uri uri) {
		settingsFragment.importGpx(activity, context, uri);
	}
	static void onKmlImportResult(DranoVioSettingsFragment settingsFragment, Activity activity, Context context, Uri uri) {
		settingsFragment.importKml(activity, context, uri);
	}
	static void postImportNotification(Context context, Uri uri, long pointCount, String title, int requestCode) {
		showImportNotification(context, uri, pointCount, title, requestCode);
	}
	static int getNightModeOffHour(SharedPreferences preferences) {
		return readNightModeOffHour(preferences);
	}
	static int getNightModeOffMinute(SharedPreferences preferences) {
		return readNightModeOffMinute(preferences);
	}
	static int getNightModeOnHour(SharedPreferences preferences) {
		return readNightModeOnHour(preferences);
	}
	static int getNightModeOnMinute(SharedPreferences preferences) {
		return readNightModeOnMinute(preferences);
	}
	/**
	 * The four night mode keys hold plain ints written by the time pickers; when a key is absent,
	 * the readers fall back to 23:00 for switching on and 05:00 for switching off.
	 */
	private static final String NIGHT_MODE_ON_HOUR_PREF = "nightModeOnHourOfDay";
	private static final String NIGHT_MODE_ON_MINUTE_PREF = "nightModeOnMinute";
	private static final String NIGHT_MODE_OFF_HOUR_PREF = "nightModeOffHourOfDay";
	private static final String NIGHT_MODE_OFF_MINUTE_PREF = "nightModeOffMinute";
	private static final String GEO_LOGGING_PREF = "pref_key_geo_logging";
	private static final String GEO_LOGGING_ACTIVE_PREF = "pref_key_geo_logging_active";
	private static final String UPDATE_INTERVAL_PREF = "pref_key_geo_logging_update_interval";
	private static final String LOGGING_INTERVAL_PREF = "pref_key_geo_logging_interval";
	private static final String ACCURACY_LIMIT_PREF = "pref_key_geo_logging_accuracy_limit";
	private static final String GPS_PREF = "pref_key_geo_logging_gps";
	private static final String NETWORK_PREF = "pref_key_geo_logging_network";
	private static final String IGNORE_NETWORK_PREF = "pref_key_ignore_network";
	private static final String NIGHT_MODE_PREF = "pref_key_night_mode";
	private static final String NIGHT_MODE_ON_TIME_PREF = "pref_key_night_mode_on_time";
	private static final String NIGHT_MODE_OFF_TIME_PREF = "pref_key_night_mode_off_time";
	private static final String EXTREMELY_OFTEN_PREF = "pref_key_extremely_often";
	private static final String VERY_OFTEN_PREF = "pref_key_very_often";
	private static final String OFTEN_PREF = "pref_key_often";
	private static final String MEANS_PREF = "pref_key_means";
	private static final String RARE_PREF = "pref_key_rare";
	private static final String VERY_RARE_PREF = "pref_key_very_rare";
    /**
     * Used as the fragment tag of the location permission dialog, so onSharedPreferenceChanged can
     * see that one is already showing and not stack a second.
     */
    private static final String TAG = "Location Permission Dialog";
    private static final String DETAIL_ARGUMENT = "showDetails";

	/**
	 * The launchers are registered as field initializers because registerForActivityResult has to
	 * be called before the fragment is created. Each callback drops a cancelled result, a missing
	 * result intent or a missing document Uri, and otherwise passes the Uri to the matching import
	 * or export method.
	 */
	final ActivityResultLauncher gpxImportLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {
				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;
                    if (result.getData() == null)
                        return;
					Uri uri = result.getData().getData();
					if (uri == null)
						return;
					onGpxImportResult(DranoVioSettingsFragment.this, getActivity(), getContext(), uri);
				}
			});
	/**
	 * Same checks as the GPX import launcher, ending in importKml.
	 */
	final ActivityResultLauncher kmlImportLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {

				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;
                    if (result.getData() == null)
                        return;
					Uri uri = result.getData().getData();
					if (uri == null)
						return;
					onKmlImportResult(DranoVioSettingsFragment.this, getActivity(), getContext(), uri);
				}
			});
	/**
	 * Same checks, ending in exportGpx with the Uri of the document the user created.
	 */
	final ActivityResultLauncher gpxExportLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {
				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;
                    if (result.getData() == null)
                        return;
					Uri uri = result.getData().getData();
					if (uri == null)
						return;
					onGpxExportResult(DranoVioSettingsFragment.this, getActivity(), getContext(), uri);
				}
			});
	/**
	 * Same checks, ending in exportKml.
	 */
	final ActivityResultLauncher kmlExportLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {
				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;
                    if (result.getData() == null)
                        return;
					Uri uri = result.getData().getData();
					if (uri == null)
						return;
					onKmlExportResult(DranoVioSettingsFragment.this, getActivity(), getContext(), uri);
				}
			});

	/**
	 * Gets a display name for the imported document through FileOps; if that throws IOException or
	 * yields null, the Uri's string form is shown instead. The title also serves as the channel
	 * id, so GPX and KML imports get separate channels, and requestCode is the notification id, so
	 * a later import of the same kind replaces the earlier notification.
	 */
	private static void showImportNotification(Context context, Uri uri, long pointCount, String title, int requestCode) {
		String name = null;
		try {
			name = FileOps.openFile(context, uri).getName();
		} catch (IOException ignored) {
		}
		if (name == null)
			name = uri.toString();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, title)
				.setContentTitle(name)
				.setContentText(pointCount + " " + context.getString(R.string.part_geo_positions))
				.setSmallIcon(R.drawable.notification_refresh)
				.setPriority(-1);
		NotificationChannel dranoVioChannel = new NotificationChannel(title, context.getString(R.string.title_import), NotificationManager.IMPORTANCE_LOW);
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// The channel must exist before notify on releases with channels, or the notification is
		// not shown; creating it again with the same id on each import still leaves one channel
		// per title.
		notificationManager.createNotificationChannel(dranoVioChannel);
		NotificationManagerCompat.from(context).notify(requestCode, builder.build());
	}

	/**
	 * The toast is shown on the calling thread, and the stream handling and writing run on the
	 * named worker thread so the main thread is not blocked.
	 */
	private void exportGpx(Activity activity, Context context, Uri uri) {
		Toast.makeText(context, R.string.message_exporting, Toast.LENGTH_LONG).show();
		Thread gpxWriter = new GpxExportThread(this, "ExportGPX", context, uri, activity);
		gpxWriter.start();
	}

	/**
	 * Same pattern as exportGpx, with the KML writer thread.
	 */
	private void exportKml(Activity activity, Context context, Uri uri) {
		Toast.makeText(context, R.string.message_exporting, Toast.LENGTH_LONG).show();
		Thread kmlWriter = new KmlExportThread(this, "ExportKML", context, uri, activity);
		kmlWriter.start();
	}
	private static int readNightModeOffHour(SharedPreferences preferences) {
		return preferences.getInt(NIGHT_MODE_OFF_HOUR_PREF, 5);
	}
	private static int readNightModeOffMinute(SharedPreferences preferences) {
		return preferences.getInt(NIGHT_MODE_OFF_MINUTE_PREF, 0);
	}
	private static int readNightModeOnHour(SharedPreferences preferences) {
		return preferences.getInt(NIGHT_MODE_ON_HOUR_PREF, 23);
	}
	private static int readNightModeOnMinute(SharedPreferences preferences) {
		return preferences.getInt(NIGHT_MODE_ON_MINUTE_PREF, 0);
	}

	/**
	 * Same pattern for the imports: the toast appears at once, and the parsing and database writes
	 * run on the reader thread.
	 */
	private void importGpx(Activity activity, Context context, Uri uri) {
		Toast.makeText(context, R.string.message_importing, Toast.LENGTH_LONG).show();
		Thread gpxReader = new GpxImportThread(this, context, uri, activity);
		gpxReader.start();
	}

	private void importKml(Activity activity, Context context, Uri uri) {
		Toast.makeText(context, R.string.message_importing, Toast.LENGTH_LONG).show();
		Thread kmlReader = new KmlImportThread(this, context, uri, activity);
		kmlReader.start();
	}

	/**
	 * Returns whether value parses as an int within min and max inclusive, and shows the same
	 * out-of-scope toast for both kinds of failure. With min 0, "-5" fails the range test, while
	 * "abc" and "3000000000" fail parsing, the latter because it overflows int. A false return
	 * makes onPreferenceChange reject the value.
	 */
	private boolean parseIntInRange(int min, int max, String value) {
		int seconds;
		try {
			seconds = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), R.string.message_out_of_scope, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (seconds < min || seconds > max) {
			Toast.makeText(getActivity(), R.string.message_out_of_scope, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

    /**
     * The detail flag decides in onCreatePreferences whether the advanced preferences stay on the screen.
     */
    public static Fragment newInstance(boolean detail) {
        Fragment fragment = new DranoVioSettingsFragment();
        Bundle arguments = new Bundle();
        // The arguments bundle is restored when the framework recreates the fragment, so the flag
        // survives configuration changes.
        arguments.putBoolean(DETAIL_ARGUMENT, detail);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
	 * Schedules the daily switch to active geo logging at the night mode off time, or cancels it
	 * when night mode is disabled.
	 */
	public static void scheduleNightModeOff(Context context) {
		// The PendingIntent uses request code 0 like the one in scheduleNightModeOn, but the two
		// actions differ, so they are separate PendingIntents: cancelling or replacing one alarm
		// leaves the other in place. FLAG_UPDATE_CURRENT reuses the same PendingIntent on each
		// call.
		Intent intent = new Intent(context, DranoVioService.class);
		intent.setAction("ACTIVE_GEOLOGGING");
		PendingIntent service = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With night mode off, the existing alarm is cancelled, so this method also turns the
		// schedule off.
		if (!GeoPrefs.isNightMode(preferences)) {
			alarmManager.cancel(service);
			return;
		}

		// Set scheduler in repeat mode starting at given HOUR_OF_DAY and minute
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, readNightModeOffHour(preferences));
		calendar.set(Calendar.MINUTE, readNightModeOffMinute(preferences));
		calendar.set(Calendar.SECOND, 0);
		// Example: called at 23:30 with an off time of 05:00, today's 05:00 is already past, so
		// the first alarm moves to 05:00 tomorrow; called at 04:00, it stays today.
		if (calendar.before(Calendar.getInstance()))
			calendar.add(Calendar.DATE, 1);
		// RTC does not wake the device and an inexact repeat lets the system shift delivery, so
		// the switch can come late; after the first alarm it repeats once a day.
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, service);
	}

	/**
     * Schedules the daily switch to passive geo logging at the night mode on time, or cancels it
     * when night mode is disabled.
     */
    public static void scheduleNightModeOn(Context context) {
        // Mirrors scheduleNightModeOff with the on time and the passive action; with the defaults,
        // the first alarm is 23:00 today, or tomorrow if that time has passed.
        Intent intent = new Intent(context, DranoVioService.class);
        intent.setAction("PASSIVE_GEOLOGGING");
        PendingIntent service = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!GeoPrefs.isNightMode(preferences)) {
			alarmManager.cancel(service);
			return;
		}

        // Set scheduler in repeat mode starting at given HOUR_OF_DAY and minute
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, readNightModeOnHour(preferences));
        calendar.set(Calendar.MINUTE, readNightModeOnMinute(preferences));
        calendar.set(Calendar.SECOND, 0);
        if (calendar.before(Calendar.getInstance()))
            calendar.add(Calendar.DATE, 1);
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, service);
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// Only the three numeric keys are checked, all with a lower bound of 0 and
		// Integer.MAX_VALUE as the upper bound; other keys are accepted as they are. A false
		// return leaves the stored value unchanged, so onSharedPreferenceChanged does not run for
		// it.
		if (key.equals(UPDATE_INTERVAL_PREF))
			return parseIntInRange(0, Integer.MAX_VALUE, newValue.toString());
		if (key.equals(LOGGING_INTERVAL_PREF))
			return parseIntInRange(0, Integer.MAX_VALUE, newValue.toString());
		if (key.equals(ACCURACY_LIMIT_PREF))
			return parseIntInRange(0, Integer.MAX_VALUE, newValue.toString());
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		// Each preset stores an update interval in seconds and lowers the logging interval to it
		// if that is larger. For example, RARE_PREF sets 600: a logging interval of 900 drops to
		// 600, while 300 stays. The controller is then refreshed and the host activity finished,
		// so the choice takes effect at once; the casts require the activity to implement
		// TripProvider.
		switch (key) {
			case EXTREMELY_OFTEN_PREF:
				GeoPrefs.setUpdateInterval(preferences, 30);
				// the logging interval must not exceed the new update interval
				if (GeoPrefs.getLoggingInterval(preferences) > 30)
					GeoPrefs.setLoggingInterval(preferences, 30);
				((TripProvider) getActivity()).getTrip().update();
				getActivity().finish();
				return true;
			case VERY_OFTEN_PREF:
				GeoPrefs.setUpdateInterval(preferences, 60);
				// the logging interval must not exceed the new update interval
				if (GeoPrefs.getLoggingInterval(preferences) > 60)
					GeoPrefs.setLoggingInterval(preferences, 60);
				((TripProvider) getActivity()).getTrip().update();
				getActivity().finish();
				return true;
			case OFTEN_PREF:
				GeoPrefs.setUpdateInterval(preferences, 2 * 60);
				// the logging interval must not exceed the new update interval
				if (GeoPrefs.getLoggingInterval(preferences) > 2 * 60)
					GeoPrefs.setLoggingInterval(preferences, 2 * 60);
				((TripProvider) getActivity()).getTrip().update();
				getActivity().finish();
				return true;
			case MEANS_PREF:
				GeoPrefs.setUpdateInterval(preferences, 5 * 60);
				// the logging interval must not exceed the new update interval
				if (GeoPrefs.getLoggingInterval(preferences) > 5 * 60)
					GeoPrefs.setLoggingInterval(preferences, 5 * 60);
				((TripProvider) getActivity()).getTrip().update();
				getActivity().finish();
				return true;
			case RARE_PREF:
				GeoPrefs.setUpdateInterval(preferences, 10 * 60);
				// the logging interval must not exceed the new update interval
				if (GeoPrefs.getLoggingInterval(preferences) > 10 * 60)
					GeoPrefs.setLoggingInterval(preferences, 10 * 60);
				((TripProvider) getActivity()).getTrip().update();
				getActivity().finish();
				return true;
			case VERY_RARE_PREF:
				GeoPrefs.setUpdateInterval(preferences, 30 * 60);
				if (GeoPrefs.getLoggingInterval(preferences) > 30 * 60)
					GeoPrefs.setLoggingInterval(preferences, 30 * 60);
				((TripProvider) getActivity()).getTrip().update();
				getActivity().finish();
				return true;
            case "pref_key_geo_logging_export_kml": {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".kml");
                kmlExportLauncher.launch(intent);
                return true;
            }
            case "pref_key_geo_logging_export": {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType("*/*")
						.putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + ".gpx");
				gpxExportLauncher.launch(intent);
				return true;
			}
			// The import cases open the open-document picker for any type, and the result goes
			// through the import launcher that starts the reader thread.
			case "pref_key_import_gpx": {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				gpxImportLauncher.launch(intent);
				return true;
			}
            case "pref_key_import_kml": {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                kmlImportLauncher.launch(intent);
                return true;
            }
		}
		// Returning false for keys not handled here leaves the click to the preference's default
		// handling.
		return false;
	}

    @Override
    public void onPause() {
        // Unregistering before super.onPause and registering after super.onResume limits these
        // reactions to the time the screen is in the foreground; changes made while it is paused
        // do not refresh the summaries or the controller from here.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Summaries are refreshed first for every key; updatePreferenceSummary ignores keys it has
        // no case for.
        updatePreferenceSummary(key);
        // The controller is fetched once from the host activity and used by most cases below.
        DranoVioController dranoVioController = ((TripProvider) getActivity()).getTrip();
        switch (key) {
            case GEO_LOGGING_PREF:
                if (GeoPrefs.isGeoLogging(sharedPreferences)) {
                    // The dialog appears only when location permissions are missing and no
                    // fragment with TAG is already attached, and setCancelable(false) means back
                    // or an outside touch cannot dismiss it; the controller is updated in every
                    // case.
                    if (!TrackExporter.findMissingLocationPermissions(getActivity()).isEmpty() && getParentFragmentManager().findFragmentByTag(TAG) == null) {
                        DialogFragment dialog = ConfirmDialogFragment.newInstance();
                        dialog.setCancelable(false);
                        dialog.show(getParentFragmentManager(), TAG);
                    }
                }
                dranoVioController.update();
                break;
            case NIGHT_MODE_PREF:
                // Both alarms are rescheduled, and each method cancels its alarm if night mode has
                // just been turned off.
                scheduleNightModeOn(getActivity());
                scheduleNightModeOff(getActivity());
                break;
            case IGNORE_NETWORK_PREF: {
                // In the summary view this checkbox is removed from the screen, so findPreference
                // returns null and only the controller update runs. When it is checked, the
                // network box is disabled and also unchecked; that stores a new NETWORK_PREF
                // value, which runs this listener again for that key.
                CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(key);
                if (checkBox != null) {
                    CheckBoxPreference networkCheckbox = (CheckBoxPreference) findPreference(NETWORK_PREF);
                    if (((CheckBoxPreference) checkBox).isChecked()) {
                        networkCheckbox.setEnabled(false);
                        networkCheckbox.setChecked(false);
                    } else {
                        networkCheckbox.setEnabled(true);
                    }
                }
                dranoVioController.update();
                break;
            }
            case UPDATE_INTERVAL_PREF:
            case LOGGING_INTERVAL_PREF:
            case GPS_PREF:
            case NETWORK_PREF:
            case GEO_LOGGING_ACTIVE_PREF:
                dranoVioController.update();
                break;
            case ACCURACY_LIMIT_PREF:
                // The accuracy limit goes to the controller directly instead of through a full
                // update.
                float newLimit = GeoPrefs.getAccuracyLimit(sharedPreferences);
                dranoVioController.setAccuracyLimit(newLimit);
                break;
        }
    }

	@Override
	public void onCreatePreferences(Bundle bundle, String key) {
		setPreferencesFromResource(R.xml.preferences_dranovio_widget_updates, key);
		PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		CharSequence powerSaveModeInfo = null;
		// For any location power save mode other than the three listed, the text stays null and
		// the info entry is hidden below.
		switch (powerManager.getLocationPowerSaveMode()) {
			case PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF:
				powerSaveModeInfo = getText(R.string.message_location_mode_gps_disabled_when_screen_off);
				break;
			case PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF:
				powerSaveModeInfo = getText(R.string.message_location_mode_all_disabled_when_screen_off);
				break;
			case PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF:
				powerSaveModeInfo = getText(R.string.message_location_mode_throttle_requests_when_screen_off);
				break;
		}
		Preference powerSaveModePreference = findPreference("pref_key_power_save_mode_info");
		powerSaveModePreference.setSummary(powerSaveModeInfo);
		powerSaveModePreference.setVisible(powerSaveModeInfo != null);
		// These three keys are the ones validated in onPreferenceChange, and their summaries are filled in once
		// here.
		findPreference(UPDATE_INTERVAL_PREF).setOnPreferenceChangeListener(this);
		findPreference(LOGGING_INTERVAL_PREF).setOnPreferenceChangeListener(this);
		findPreference(ACCURACY_LIMIT_PREF).setOnPreferenceChangeListener(this);
		updatePreferenceSummary(UPDATE_INTERVAL_PREF);
		updatePreferenceSummary(LOGGING_INTERVAL_PREF);
		updatePreferenceSummary(ACCURACY_LIMIT_PREF);

		// the network preference is only enabled while the network is not ignored
		CheckBoxPreference ignoreNetworkCheckBox = (CheckBoxPreference) findPreference(IGNORE_NETWORK_PREF);
		Preference networkPreference = findPreference(NETWORK_PREF);
		networkPreference.setEnabled(!ignoreNetworkCheckBox.isChecked());

		// The preset entries share onPreferenceClick, which tells them apart by key.
		findPreference(EXTREMELY_OFTEN_PREF).setOnPreferenceClickListener(this);
		findPreference(VERY_OFTEN_PREF).setOnPreferenceClickListener(this);
		findPreference(OFTEN_PREF).setOnPreferenceClickListener(this);
		findPreference(MEANS_PREF).setOnPreferenceClickListener(this);
		findPreference(RARE_PREF).setOnPreferenceClickListener(this);
		findPreference(VERY_RARE_PREF).setOnPreferenceClickListener(this);

		Preference nightModeOnPreference = findPreference(NIGHT_MODE_ON_TIME_PREF);
		// The picker opens in 24-hour mode at the stored time. On confirm, hour and minute are
		// saved, the summary is rewritten and only the switch-on alarm is rescheduled.
		nightModeOnPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference1) {
						SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
						TimePickerDialog dialog = new TimePickerDialog(
								getActivity(),
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view, int hour, int minutes) {
										getPreferenceManager().getSharedPreferences().edit()
												.putInt(NIGHT_MODE_ON_HOUR_PREF, hour)
												.putInt(NIGHT_MODE_ON_MINUTE_PREF, minutes).apply();
										findPreference(NIGHT_MODE_ON_TIME_PREF)
												.setSummary(hour + ":" + new DecimalFormat("00").format(minutes));
										scheduleNightModeOn(getActivity());
									}
								}, getNightModeOnHour(preferences), getNightModeOnMinute(preferences),
								true);
						dialog.show();
						return true;
					}
				});
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		// The first summary comes from the stored or default values, for example "23:00" before
		// any time is picked.
		nightModeOnPreference.setSummary(readNightModeOnHour(preferences)
				+ ":" + new DecimalFormat("00").format(readNightModeOnMinute(preferences)));

		Preference nightModeOffPreference = findPreference(NIGHT_MODE_OFF_TIME_PREF);
		// Same flow for the switch-off time, rescheduling only the switch-off alarm.
		nightModeOffPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference1) {
						SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
						TimePickerDialog dialog = new TimePickerDialog(
								getActivity(),
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view, int hour, int minutes) {
										getPreferenceManager().getSharedPreferences().edit()
												.putInt(NIGHT_MODE_OFF_HOUR_PREF, hour)
												.putInt(NIGHT_MODE_OFF_MINUTE_PREF, minutes).apply();
										findPreference(NIGHT_MODE_OFF_TIME_PREF)
												.setSummary(hour + ":" + new DecimalFormat("00").format(minutes));
										scheduleNightModeOff(getActivity());
									}
								}, getNightModeOffHour(preferences), getNightModeOffMinute(preferences),
								true);
						dialog.show();
						return true;
					}
				});
		nightModeOffPreference.setSummary(readNightModeOffHour(preferences)
				+ ":" + new DecimalFormat("00").format(readNightModeOffMinute(preferences)));

		Preference importGpxPreference = findPreference("pref_key_import_gpx");
		importGpxPreference.setOnPreferenceClickListener(this);
        Preference importKmlPreference = findPreference("pref_key_import_kml");
        importKmlPreference.setOnPreferenceClickListener(this);

        findPreference("pref_key_geo_logging_export").setOnPreferenceClickListener(this);
        findPreference("pref_key_geo_logging_export_kml").setOnPreferenceClickListener(this);

        // getArguments() is read without a null check, so the fragment must be created through
        // newInstance. The earlier setup dereferences findPreference results for these entries, so
        // removing them has to stay last. The logging interval and accuracy limit sit in the root
        // group, while the other four are children of the location updates category, so each is
        // removed from its own parent.
        if (!getArguments().getBoolean(DETAIL_ARGUMENT, false)) {
            PreferenceGroup rootGroup = getPreferenceScreen();
            rootGroup.removePreference(findPreference(LOGGING_INTERVAL_PREF));
            rootGroup.removePreference(findPreference(ACCURACY_LIMIT_PREF));
            PreferenceCategory updates = (PreferenceCategory) findPreference("pref_key_location_updates");
            updates.removePreference(findPreference(UPDATE_INTERVAL_PREF));
            updates.removePreference(findPreference(GPS_PREF));
            updates.removePreference(findPreference(NETWORK_PREF));
            updates.removePreference(findPreference(IGNORE_NETWORK_PREF));
        }
    }

	private void updatePreferenceSummary(String key) {
		Preference preference = findPreference(key);
		// This returns early when the key is not on the screen, which covers the removed detail
		// entries and any key set outside this screen.
		if (preference == null)
			return;
		switch (key) {
			case UPDATE_INTERVAL_PREF: {
				// Stored seconds times 1000 give milliseconds for the formatter; for example, 120
				// becomes 120000.
				long interval = GeoPrefs.getUpdateInterval(getPreferenceManager().getSharedPreferences()) * 1000L;
				String label = DurationFormatter.formatDuration(getResources(), interval);
				preference.setSummary(label);
				break;
			}
			case LOGGING_INTERVAL_PREF:
				int seconds = GeoPrefs.getLoggingInterval(getPreferenceManager().getSharedPreferences());
				preference.setSummary(seconds + " " + getResources().getString(R.string.part_seconds));
				break;
			case ACCURACY_LIMIT_PREF:
				// The float limit is truncated, so 12.7 shows as 12 followed by the meters text.
				preference.setSummary((int)GeoPrefs.getAccuracyLimit(getPreferenceManager().getSharedPreferences()) + " " + getResources().getString(R.string.part_meters));
				break;
		}
	}
}
