/*
 * Robolectric tests open SettingsActivity and act on its preferences. The reminder checkbox is
 * checked through the scheduled AlarmManager alarms and the notification that AlarmReceiver posts.
 * The time-zone detection runs against seeded photo rows. The diary text export takes a different
 * path depending on whether BillingTestHook marks the install as paid. Each test binds the
 * RecordingScanService first, and the After method resets the paid flag so a paid test leaves
 * nothing behind for the next one.
 */
package eu.brisario.photomap;

import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import app.database.ObjectDatabase;
import app.diary.DiaryDatabase;
import app.node.NodeId;
import app.scan2.RecordingScanService;
import app.ui.Entitlements;
import billing.BillingTestHook;
import eu.brisario.photomap.diary.AlarmReceiver;
import geo.GeoPoint2;

/**
 * The settings screen: the daily reminder, the time-zone scan and the diary export, locked for an
 * unpaid install.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        RecordingScanService.bindFor(app, PhotoMapService.class);
    }

    @After
    public void unpaid() {
        BillingTestHook.setPaid(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the activity with a dir extra and idles so the preference fragment is committed before
     * it is fetched from the content container.
     */
    private PreferenceFragmentCompat openSettings() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("dir", "/sdcard/DCIM")).setup().get();
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The scheduled alarm that wakes AlarmReceiver (the diary reminder), or null. */
    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        // Picks the alarm by the component of its PendingIntent's saved intent, so alarms set by
        // anything else are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            final Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void switchingTheReminderOnSchedulesItsAlarm() {
        // Turns the reminder off first, so the click below switches it on whatever an earlier test
        // left.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_daily_reminder", false).commit();
        final CheckBoxPreference reminder = openSettings().findPreference("pref_key_daily_reminder");
        assertFalse(reminder.isChecked());

        // Checking the box schedules a repeating RTC alarm aimed at AlarmReceiver.
        reminder.performClick();
        final ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The repeat interval is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, alarm.interval);
        // Calendar.getInstance uses the default time zone, so the 19:30 check is in local
        // wall-clock time.
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The first trigger must lie ahead of now, so a 19:30 that has already passed today cannot
        // be used.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // the alarm posts the reminder, which opens the diary
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        final Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(111111);
        assertEquals("diary", shadowOf(posted.contentIntent).getSavedIntent().getAction());

        // Unchecking the box cancels the alarm, so no alarm aimed at AlarmReceiver is left.
        reminder.performClick();
        assertNull(reminderAlarm());
    }

    /** A photo taken at 23:30 wall-clock time (read as UTC fields, like EXIF dates) on the scan node. */
    private static void photo(final ObjectDatabase db, final String name, final int day, final GeoPoint2 at) {
        final Calendar wallClock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes the seconds and milliseconds, so each stored time is exactly 23:30:00.
        wallClock.clear();
        wallClock.set(2024, Calendar.MARCH, day, 23, 30);
        db.upsertPhotoSafe(new NodeId(new byte[]{7, 7}), "file:///sdcard/DCIM/" + name, name, wallClock.getTime(), true, false, at);
    }

    @Test
    public void timeZoneScanStoresTheZoneOfEachDayWithoutOne() throws Exception {
        final ObjectDatabase db = ObjectDatabase.getInstance(app);
        try {
            // Emptying the objects table leaves only the three photos below for the scan to work
            // on.
            db.getWritableDatabase().delete("objects", null, null);
            photo(db, "opera.jpg", 10, new GeoPoint2(-33.8568, 151.2153));
            photo(db, "gate.jpg", 12, new GeoPoint2(52.5163, 13.3777));
            photo(db, "market.jpg", 14, new GeoPoint2(-23.55, -46.63));
            // One of the days already has a zone, which the scan has to leave unchanged.
            db.storeTimezone("2024-03-12", "Europe/Lisbon");

            // The scan runs on a thread named Time Zone Scanner; joining it, bounded at ten
            // seconds, holds the checks until it ends.
            openSettings().findPreference("pref_detect_time_zones").performClick();
            for (final Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("Time Zone Scanner")) {
                    thread.join(10_000);
                }
            }
            // 23:30 on the 10th in Sydney is still the 10th there
            assertEquals("Australia/Sydney", db.loadTimezone("2024-03-10"));
            assertEquals("set before: kept", "Europe/Lisbon", db.loadTimezone("2024-03-12"));
            // west of Greenwich and south of the equator: the nearest principal location
            assertEquals("America/Sao_Paulo", db.loadTimezone("2024-03-14"));
        } finally {
            ObjectDatabase.release();
        }
    }

    @Test
    public void unpaidExportOpensTheProductsNotBought() {
        // Without the paid flag, the install starts with no premium or all-inclusive entitlement.
        assertFalse(Entitlements.isPremiumOrAllInclusive(app));
        final PreferenceFragmentCompat settings = openSettings();

        // While unpaid, the export opens the purchase dialog, found by its tag, instead of a file
        // picker.
        settings.findPreference("pref_key_diary_export_txt").performClick();
        idle();
        final DialogFragment products = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("Purchase Dialog");
        // The purchase dialog cannot be cancelled by back or by a touch outside it.
        assertFalse(products.isCancelable());
        final Dialog dialog = products.getDialog();
        final View allInclusive = dialog.findViewById(R.id.allInclusive);
        assertTrue(allInclusive.isEnabled());
        assertTrue(((TextView) dialog.findViewById(R.id.allInclusiveDescription)).getText().toString().startsWith("All inclusive"));

        // buying needs the store, which answers that it is not there; the export stays locked
        allInclusive.performClick();
        assertFalse(Entitlements.isPremiumOrAllInclusive(app));
        settings.findPreference("pref_key_diary_export_txt").performClick();
        // No activity was started, so the second click still does not reach the file picker.
        assertNull(shadowOf(settings.requireActivity()).getNextStartedActivity());
    }

    @Test
    public void paidExportWritesTheDiary() throws Exception {
        BillingTestHook.setPaid(true);
        final PreferenceFragmentCompat settings = openSettings();

        final DiaryDatabase diary = DiaryDatabase.getInstance(app);
        // The entries are saved later day first; the checks below show the export sorts them by
        // date.
        diary.saveEntry("2024-05-02", "Hiking in the hills", 1, false);
        diary.saveEntry("2024-05-01", "Holiday starts", 1, false);
        DiaryDatabase.release();

        settings.findPreference("pref_key_diary_export_txt").performClick();
        final Intent picker = shadowOf(settings.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The picker suggests a file name ending in .txt.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).endsWith(".txt"));

        // every day in order, each date line followed by its text
        final File text = new File(app.getCacheDir(), "diary.txt");
        // Answering with a cache file lets the test read the output, and await polls until that
        // file has content.
        shadowOf(settings.requireActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        await(() -> text.length() > 0);
        // \R splits on any line break, so the four lines hold two date lines, each followed by its
        // entry text.
        final String[] lines = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).split("\\R");
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].contains("May 1, 2024"));
        assertEquals("Holiday starts", lines[1]);
        assertTrue(lines[2], lines[2].contains("May 2, 2024"));
        assertEquals("Hiking in the hills", lines[3]);
    }
}
