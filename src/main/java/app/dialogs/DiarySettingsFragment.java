/*
 * Settings screen inflated from R.xml.preferences that wires each entry to its action: opening
 * source-management screens, toggling OneDrive, resetting refresh times, picking reminder times,
 * exporting the diary and scanning time zones. The two daily reminders keep their hour and minute
 * as ints in shared preferences. scheduleDailyReminder and scheduleLookBackReminder read those
 * ints and either cancel or re-arm a repeating alarm. They run when an enable checkbox changes,
 * through the listener registered only between onResume and onPause, or right after a time is
 * picked. Export takes two steps: a create-document request with code 9286, then onActivityResult
 * starts a DiaryExportThread on the returned Uri.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.clock.RecordStore;
import app.database.ObjectDatabase;
import app.scan.DrivesStore;
import app.scan2.ScanServiceActivity;
import app.ui.Entitlements;
import app.ui.SettingsPrefs;
import app.ui.TimeZoneFormat;

import eu.brisario.photomap.FTPServersActivity;
import eu.brisario.photomap.LocalDirsActivity;
import eu.brisario.photomap.NetworkDrivesActivity;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.R;
import eu.brisario.photomap.UriPermissionsActivity;
import eu.brisario.photomap.cloud.DropboxActivity;
import eu.brisario.photomap.cloud.GoogleDriveActivity;
import eu.brisario.photomap.diary.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DiarySettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Package-visible accessors forward to the private readers, so other classes use the same keys
     * and defaults as this screen.
     */
    static int getReminderHour(SharedPreferences pref) {
        return readReminderHour(pref);
    }

    static int getReminderMinute(SharedPreferences pref) {
        return readReminderMinute(pref);
    }

    static int getLookBackHour(SharedPreferences pref) {
        return readLookBackHour(pref);
    }

    static int getLookBackMinute(SharedPreferences pref) {
        return readLookBackMinute(pref);
    }

    /**
     * The toast appears before the thread starts. The write happens off the UI thread, so this
     * returns at once.
     */
    private void exportDiary(Uri uri) {
        Toast.makeText(getActivity(), R.string.message_exporting, Toast.LENGTH_LONG).show();
        new DiaryExportThread(this, "DiaryExport", uri).start();
    }

    /**
     * Each reader returns the stored int, or its default when the key was never written. The daily
     * reminder defaults to 19:30 and the look-back reminder to 12:00.
     */
    private static int readReminderHour(SharedPreferences pref) {
        return pref.getInt("reminderHourOfDay", 19);
    }

    private static int readReminderMinute(SharedPreferences pref) {
        return pref.getInt("reminderMinute", 30);
    }

    private static int readLookBackHour(SharedPreferences pref) {
        return pref.getInt("lookBackReminderHourOfDay", 12);
    }

    private static int readLookBackMinute(SharedPreferences pref) {
        return pref.getInt("lookBackReminderMinute", 0);
    }

    /**
     * Both reminders count as enabled while their checkbox has never been stored.
     */
    private static boolean isDailyReminderEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_daily_reminder", true);
    }

    private static boolean isLookBackReminderEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("pref_key_daily_reminder_look_back", true);
    }

    /**
     * The path goes into the fragment arguments under "dir", so it is kept when the fragment is
     * recreated.
     */
    public static Fragment newInstance(String path) {
        Fragment frag = new DiarySettingsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("dir", path);
        frag.setArguments(arguments);
        return frag;
    }

    public static void scheduleDailyReminder(Context context) {
        // Request code 0 plus an Intent for AlarmReceiver identify this PendingIntent. Every call
        // therefore gets the same one, so cancel removes the earlier alarm and re-arming replaces
        // it instead of adding a second. The two flags are distinct bits, so adding them equals
        // OR-ing them.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!isDailyReminderEnabled(prefs)) {
            am.cancel(pi);
            return;
        }
        // Example with the default 19:30 at 20:00: cal becomes today 19:30, which is before now,
        // so it moves to tomorrow 19:30. Milliseconds are not cleared, so the first trigger keeps
        // the current millisecond.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, readReminderHour(prefs));
        cal.set(Calendar.MINUTE, readReminderMinute(prefs));
        cal.set(Calendar.SECOND, 0);
        Calendar now = Calendar.getInstance();
        // if today's reminder time has already passed, start tomorrow
        if (cal.before(now))
            cal.add(Calendar.DAY_OF_MONTH, 1);
        // 86400000 ms is one day. RTC does not wake the device, and the inexact variant lets the
        // system shift delivery.
        am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 86400000, pi);
    }

    public static void scheduleLookBackReminder(Context context) {
        // Same scheme as the daily reminder, but the alarm starts PhotoMapService with action
        // "lookback". Being a service PendingIntent for another component, it does not replace the
        // daily broadcast alarm.
        Intent intent = new Intent(context, PhotoMapService.class);
        intent.setAction("lookback");
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!isLookBackReminderEnabled(prefs)) {
            am.cancel(pi);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, readLookBackHour(prefs));
        cal.set(Calendar.MINUTE, readLookBackMinute(prefs));
        cal.set(Calendar.SECOND, 0);
        Calendar now = Calendar.getInstance();
        // if today's reminder time has already passed, start tomorrow
        if (cal.before(now))
            cal.add(Calendar.DAY_OF_MONTH, 1);
        am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 86400000, pi);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only preferences that registered this fragment arrive here. Unknown keys return false so
        // the default click handling still runs.
        final String key = preference.getKey();
        if (key.equals("pref_media_directories")) {
            Intent intent = new Intent(getActivity(), LocalDirsActivity.class);
            startActivity(intent);
            return true;
        } else if (key.equals("pref_network_media_directories")) {
            Intent intent = new Intent(getActivity(), NetworkDrivesActivity.class);
            startActivity(intent);
            return true;
        } else if (key.equals("pref_ftp_servers")) {
            Intent intent = new Intent(getActivity(), FTPServersActivity.class);
            startActivity(intent);
            return true;
        } else if (key.equals("pref_enable_write_access")) {
            Intent intent = new Intent(getActivity(), UriPermissionsActivity.class);
            startActivity(intent);
            return true;
        } else if (key.equals("pref_key_diary_export_txt")) {
            // The suggested file name is today's date in year-month-day form plus ".txt".
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, date.format(new Date()) + ".txt");

            // 9286 is the code onActivityResult checks before exporting.
            startActivityForResult(intent, 9286);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker, a missing result intent or a null Uri ends here silently, with no
        // toast.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        if (requestCode == 9286) {
            exportDiary(uri);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here means checkbox changes made while this screen is paused do not
        // reschedule anything.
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
        // Only the two enable checkboxes trigger rescheduling here. Time changes reschedule
        // directly from the picker callbacks.
        if (key.equals("pref_key_daily_reminder")) {
            scheduleDailyReminder(getActivity());
        } else if (key.equals("pref_key_daily_reminder_look_back")) {
            scheduleLookBackReminder(getActivity());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // From API 29 on, the local folders entry is removed from the media files category instead
        // of being wired.
        if (Build.VERSION.SDK_INT < 29) {
            findPreference("pref_media_directories").setOnPreferenceClickListener(this);
        } else {
            PreferenceCategory files = (PreferenceCategory) findPreference("pref_cat_media_files");
            files.removePreference(findPreference("pref_media_directories"));
        }
        findPreference("pref_network_media_directories").setOnPreferenceClickListener(this);

        CheckBoxPreference miles = (CheckBoxPreference) findPreference("pref_key_miles");
        // The checkbox is set from SettingsPrefs.isMiles on the default preferences each time the
        // screen is created.
        miles.setChecked(SettingsPrefs.isMiles(PreferenceManager.getDefaultSharedPreferences(getActivity())));

        findPreference("pref_ftp_servers").setOnPreferenceClickListener(this);

        findPreference("pref_enable_write_access").setOnPreferenceClickListener(this);

        findPreference("pref_dropbox").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), DropboxActivity.class);
                startActivity(intent);
                return true;
            }
        });
        // The Google Drive entry is kept and wired only when DrivesStore returns at least one
        // drive.
        if (DrivesStore.getDrives(getContext()).isEmpty()) {
            PreferenceCategory files = (PreferenceCategory) findPreference("pref_cat_media_files");
            files.removePreference(findPreference("pref_google_drive"));
        } else {
            findPreference("pref_google_drive").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), GoogleDriveActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // The OneDrive toggle gets its own listener, which reaches the activity through this
        // fragment.
        findPreference("pref_one_drive").setOnPreferenceClickListener(new OneDriveClickListener(this));

        findPreference("pref_rescan").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Activity activity = getActivity();
                // Rescan only resets the stored refresh times and releases the database instance;
                // no scan is requested here.
                ObjectDatabase db = ObjectDatabase.getInstance(activity);
                db.resetRefreshTimes();
                ObjectDatabase.release();
                Toast.makeText(activity, R.string.message_rescan, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        Preference lookBackPref = findPreference("pref_key_notification_time_look_back");
        lookBackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                // The picker opens at the stored or default time in 24-hour mode, the final true.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Both ints are saved before the alarm is rescheduled, so
                                // scheduleLookBackReminder reads the new time. The summary pads
                                // only the minute: 9 and 5 give "9:05".
                                getPreferenceManager().getSharedPreferences().edit().putInt("lookBackReminderHourOfDay", hourOfDay).putInt("lookBackReminderMinute", minute).apply();
                                findPreference("pref_key_notification_time_look_back").setSummary(String.valueOf(hourOfDay) + ":" + new java.text.DecimalFormat("00").format(minute));
                                scheduleLookBackReminder(getActivity());
                            }
                        }, getLookBackHour(prefs), getLookBackMinute(prefs), true);

                dialog.show();
                return true;
            }
        });
        final SharedPreferences lookBackPrefs = getPreferenceManager().getSharedPreferences();
        // The initial summary comes from the stored values, "12:00" by default.
        lookBackPref.setSummary(String.valueOf(readLookBackHour(lookBackPrefs)) + ":" + new java.text.DecimalFormat("00").format(readLookBackMinute(lookBackPrefs)));

        Preference timePref = findPreference("pref_key_notification_time");
        timePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Same order as the look-back picker: save, update the summary,
                                // then reschedule so the alarm uses the new time.
                                getPreferenceManager().getSharedPreferences().edit().putInt("reminderHourOfDay", hourOfDay).putInt("reminderMinute", minute).apply();
                                findPreference("pref_key_notification_time").setSummary(String.valueOf(hourOfDay) + ":" + new java.text.DecimalFormat("00").format(minute));
                                scheduleDailyReminder(getActivity());
                            }
                        }, getReminderHour(prefs), getReminderMinute(prefs), true);

                dialog.show();
                return true;
            }
        });
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // The initial summary comes from the stored values, "19:30" by default.
        timePref.setSummary(String.valueOf(readReminderHour(prefs)) + ":" + new java.text.DecimalFormat("00").format(readReminderMinute(prefs)));

        Preference export = findPreference("pref_key_diary_export_txt");
        // Export reaches onPreferenceClick only for premium or all-inclusive users. Others see the
        // pro icon and a purchase dialog that cannot be cancelled.
        if (Entitlements.isPremiumOrAllInclusive(getActivity())) {
            export.setOnPreferenceClickListener(this);
        } else {
            export.setIcon(R.drawable.menu_pro);
            export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogFragment dialog = InAppProductsDialog.newInstance();
                    dialog.setCancelable(false);
                    dialog.show(getParentFragmentManager(), "Purchase Dialog");
                    return true;
                }
            });
        }

        Preference timeZones = findPreference("pref_detect_time_zones");
        timeZones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                Activity activity = getActivity();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // The scan start time is stored under "lastTimeZonesScan" before the scan begins.
                prefs.edit().putLong("lastTimeZonesScan", new Date().getTime()).apply();
                Toast.makeText(activity, R.string.message_scanning, Toast.LENGTH_LONG).show();
                new Thread("Time Zone Scanner") {
                    @Override
                    public void run() {
                        // The scan runs on its own thread. It requires the host activity to be a
                        // ScanServiceActivity whose getService() is non-null when the thread runs.
                        TimeZoneFormat.scanTimeZones(activity, ((ScanServiceActivity)activity).getService().getExecutor().getHandle(), RecordStore.getInstance(activity), null);
                    }
                }.start();
                return true;
            }
        });
    }
}
