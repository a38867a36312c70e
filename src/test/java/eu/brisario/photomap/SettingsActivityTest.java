package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import java.util.Calendar;

import app.scan2.RecordingScanService;
import app.ui.Entitlements;
import billing.BillingTestHook;
import eu.brisario.photomap.diary.AlarmReceiver;

/**
 * The settings screen: the daily reminder's switch and the in-app products of an unpaid install.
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

    private PreferenceFragmentCompat openSettings() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("dir", "/sdcard/DCIM")).setup().get();
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The scheduled alarm that wakes AlarmReceiver (the diary reminder), or null. */
    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_daily_reminder", false).commit();
        final CheckBoxPreference reminder = openSettings().findPreference("pref_key_daily_reminder");
        assertFalse(reminder.isChecked());

        reminder.performClick();
        final ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(24 * 60 * 60 * 1000L, alarm.interval);
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        reminder.performClick();
        assertNull(reminderAlarm());
    }

    @Test
    public void unpaidExportOpensTheProductsNotBought() {
        assertFalse(Entitlements.isPremiumOrAllInclusive(app));
        final PreferenceFragmentCompat settings = openSettings();

        settings.findPreference("pref_key_diary_export_txt").performClick();
        idle();
        final DialogFragment products = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("Purchase Dialog");
        assertFalse(products.isCancelable());
        final Dialog dialog = products.getDialog();
        final View allInclusive = dialog.findViewById(R.id.allInclusive);
        assertTrue(allInclusive.isEnabled());
        assertTrue(((TextView) dialog.findViewById(R.id.allInclusiveDescription)).getText().toString().startsWith("All inclusive"));

        // buying needs the store, which answers that it is not there; the export stays locked
        allInclusive.performClick();
        assertFalse(Entitlements.isPremiumOrAllInclusive(app));
        settings.findPreference("pref_key_diary_export_txt").performClick();
        assertNull(shadowOf(settings.requireActivity()).getNextStartedActivity());
    }

    @Test
    public void paidExportOpensTheFilePicker() {
        BillingTestHook.setPaid(true);
        final PreferenceFragmentCompat settings = openSettings();

        settings.findPreference("pref_key_diary_export_txt").performClick();
        final Intent picker = shadowOf(settings.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).endsWith(".txt"));
    }
}
