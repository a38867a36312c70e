/*
 * Backs up the app's data stores to one directory and restores them from it, as a preference
 * screen. The directory path travels in the fragment arguments and is shown as the summary of both
 * entries. A click disables both entries and runs transfer on a background thread. That thread
 * posts a toast and re-enabling back to the main looper. transfer walks FILES by index: the index
 * picks both the file name and the store method that writes or reads it.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.clock.RecordStore;
import app.database.ObjectDatabase;
import app.diary.DiaryDatabase;

import eu.brisario.photomap.R;
import eu.brisario.photomap.trips.TripDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Backup screen: writes places, covers, time zones, trips, diary and logged positions into the
 * directory "dir", one file per stream, and restores them from there.
 */
public class BackupRestoreFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * One file per stream: the cover and position streams end at EOF, so they cannot share one.
     */
    static final String[] FILES = {"places.pmb", "covers.pmb", "timezones.pmb", "trips.pmb", "diary.pmb", "positions.pmb"};

    /**
     * The path goes in the arguments, not a field, so a recreated fragment still finds it through
     * requireArguments.
     */
    public static Fragment newInstance(String dir) {
        Fragment frag = new BackupRestoreFragment();
        Bundle arguments = new Bundle();
        arguments.putString("dir", dir);
        frag.setArguments(arguments);
        return frag;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.backup_restore, rootKey);
        final String dir = requireArguments().getString("dir");
        // Both entries share this fragment as listener; onPreferenceClick tells them apart only by
        // key.
        for (String key : new String[]{"pref_backup_write", "pref_backup_restore"}) {
            Preference preference = findPreference(key);
            preference.setSummary(dir);
            preference.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Runs on the thread "BackupRestore"; both entries stay disabled until it has toasted the
     * outcome.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Any key other than the restore entry is treated as a backup.
        final boolean restore = "pref_backup_restore".equals(preference.getKey());
        // The worker and the toast keep the application context, so they do not depend on this
        // fragment staying attached.
        final Context context = requireContext().getApplicationContext();
        final File dir = new File(requireArguments().getString("dir"));
        // Disabling before the thread starts blocks a second click until the outcome is shown.
        setEnabled(false);
        new Thread(() -> {
            String message;
            try {
                final int done = transfer(context, dir, restore);
                // Example: a restore that finds none of the six files returns 0 and gets
                // message_backup_none. A backup always reports message_backup_written.
                message = context.getString(!restore ? R.string.message_backup_written
                        : done > 0 ? R.string.message_backup_restored : R.string.message_backup_none, dir.getPath());
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too, so every failure still reaches the toast and
                // re-enables the entries.
                message = context.getString(R.string.message_backup_failed, e.getMessage());
            }
            final String text = message;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                // The fragment may have been detached while the thread ran; then only the toast is
                // shown.
                if (isAdded()) setEnabled(true);
            });
        }, "BackupRestore").start();
        return true;
    }

    private void setEnabled(boolean enabled) {
        findPreference("pref_backup_write").setEnabled(enabled);
        findPreference("pref_backup_restore").setEnabled(enabled);
    }

    /**
     * Writes every file, or reads those that exist (merging into the stores); returns the number
     * of files handled.
     */
    private static int transfer(Context context, File dir, boolean restore) throws IOException {
        // Only a backup creates the directory. A restore from a missing directory finds no files
        // and returns 0.
        if (!restore && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        final ObjectDatabase objects = ObjectDatabase.getInstance(context);
        final TripDatabase trips = TripDatabase.getInstance(context);
        final DiaryDatabase diary = DiaryDatabase.getInstance(context);
        final RecordStore positions = RecordStore.getInstance(context);
        int done = 0;
        try {
            // FILES order must match both switches. For example, i = 4 is "diary.pmb", written by
            // exportBackup and read by importBackup.
            for (int i = 0; i < FILES.length; i++) {
                final File file = new File(dir, FILES[i]);
                if (restore) {
                    // A missing file is skipped and not counted, so done counts only files
                    // actually read.
                    if (!file.isFile()) continue;
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                        switch (i) {
                            case 3: trips.readFrom(in); break;
                            case 4: diary.importBackup(in); break;
                            case 5: positions.importRecords(in); break;
                            // places, covers and zones carry their own tag
                            default: objects.readBackup(in);
                        }
                    }
                } else {
                    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                        switch (i) {
                            case 0: objects.writeCountries(out); break;
                            case 1: objects.writeCoverPhotos(out); break;
                            case 2: objects.writeTimezones(out); break;
                            case 3: trips.writeTo(out); break;
                            case 4: diary.exportBackup(out); break;
                            default: positions.exportTo(out);
                        }
                    }
                }
                // Counted only after the stream closed without error. An exception ends the loop,
                // and the later files are not handled.
                done++;
            }
        } finally {
            // These releases run on failure as well as on success.
            ObjectDatabase.release();
            TripDatabase.release();
            DiaryDatabase.release();
        }
        return done;
    }
}
