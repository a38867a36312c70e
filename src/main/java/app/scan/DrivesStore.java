/*
 * Keeps a set of saved drive entries in the private "Drives" preferences, one JSON string per
 * drive built by AccountJson.create from a path and password. Adding and removing both read the
 * whole set, change a copy and write it back, so callers never touch the stored set directly.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.AccountJson;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DrivesStore {

    /**
     * Preference key for the string set inside the "Drives" file.
     */
    private static String drivesKey = "drives";

    public static void addDrive(Context context, String path, String password) throws JSONException {
        // Removal later rebuilds this same JSON and matches on the exact string, so entries must
        // be created from identical path and password values to be found again.
        JSONObject jsonObject = AccountJson.create(path, password);

        Set<String> drives = getDrives(context);
        drives.add(jsonObject.toString());

        saveDrives(context, drives);
    }

    /**
     * Returns a fresh HashSet, because Android forbids modifying the set instance that
     * getStringSet returns; an absent key yields an empty set.
     */
    public static Set getDrives(Context context) {
        Set<String> drives = getPreferences(context).getStringSet(drivesKey, null);
        if (drives == null) {
            return new HashSet();
        }
        return new HashSet(drives);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("Drives", Context.MODE_PRIVATE);
    }

    public static void removeDrive(Context context, String path, String password) throws JSONException {
        JSONObject jsonObject = AccountJson.create(path, password);

        Set<String> drives = getDrives(context);
        drives.remove(jsonObject.toString());

        saveDrives(context, drives);
    }

    /**
     * apply() writes asynchronously, so a read right after this call sees the in-memory value even
     * before it reaches disk.
     */
    private static void saveDrives(Context context, Set<String> drives) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putStringSet(drivesKey, drives).apply();
    }

}
