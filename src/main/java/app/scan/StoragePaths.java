/*
 * Works out which folders the media scan covers and which it skips, combining the external storage
 * state with two path sets stored in the private "ScanPaths" preferences. Each stored set falls
 * back to built-in defaults while its key is absent, so clearing a set restores the defaults. The
 * settings screen reads and writes the two sets directly; getAllScanPaths and getExcludedPaths
 * merge them with the storage state and return empty sets from API 29 on.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public abstract class StoragePaths {

    /**
     * Used only while the ignore key is absent; a saved set, even an empty one, replaces these
     * entries.
     */
    private static Set defaultIgnorePaths() {
        Set<String> dirs = new HashSet();
        dirs.add("/mnt/shell/emulated");
        dirs.add("/storage/emulated/legacy");
        return dirs;
    }

    private static Set defaultScanPaths() {
        Set<String> dirs = new HashSet();
        // The variable may list several directories separated by colons, for example
        // "/storage/sdcard0:/storage/sdcard1"; each non-empty part that is an existing directory
        // is added.
        String path = System.getenv("EXTERNAL_STORAGE");
        if (path != null) {
            String[] paths = path.split(":");
            for (String p : paths) {
                if (!p.isEmpty()) {
                    File f = new File(p);
                    if (f.isDirectory()) {
                        dirs.add(f.getPath());
                    }
                }
            }
        }
        // Secondary storage uses the same colon-separated form and the same checks, and the set
        // drops duplicates.
        path = System.getenv("SECONDARY_STORAGE");
        if (path != null) {
            String[] paths = path.split(":");
            for (String p : paths) {
                if (!p.isEmpty()) {
                    File f = new File(p);
                    if (f.isDirectory()) {
                        dirs.add(f.getPath());
                    }
                }
            }
        }
        return dirs;
    }

    public static Set getExcludedPaths(Context context) {
        Set<String> paths = new HashSet();
        // From API 29 nothing is excluded, matching getAllScanPaths.
        if (Build.VERSION.SDK_INT < 29) {
            paths.addAll(getUnmountedExternalPaths());
            paths.addAll(getIgnorePaths(context));
        }
        return paths;
    }

    static Set getUnmountedExternalPaths() {
        Set<String> paths = new HashSet();
        String state = Environment.getExternalStorageState();
        // Read-only storage counts as mounted, so this set is filled only when external storage is
        // neither mounted nor mounted read-only.
        if (!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir != null) {
                paths.add(externalDir.getAbsolutePath());
            }
        }
        return paths;
    }

    static Set getMountedExternalPaths() {
        Set<String> paths = new HashSet();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir != null) {
                // getPath is used here and getAbsolutePath in the unmounted case, so the two
                // methods can give different strings for the same directory.
                paths.add(externalDir.getPath());
            }
        }
        return paths;
    }

    static Set getIgnorePaths(Context context) {
        Set<String> paths = getPreferences(context).getStringSet("optionalIgnorePaths", defaultIgnorePaths());
        // Copied because the set returned by getStringSet must not be modified, and callers change
        // and save the result.
        return new HashSet(paths);
    }

    static Set getScanPaths(Context context) {
        Set<String> paths = getPreferences(context).getStringSet("optionalScanPaths", defaultScanPaths());
        return new HashSet(paths);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("ScanPaths", Context.MODE_PRIVATE);
    }

    public static Set getAllScanPaths(Context context) {
        Set<String> paths = new HashSet();
        // Below API 29 the scan covers the mounted external directory plus the stored or default
        // scan paths; from API 29 the result is empty.
        if (Build.VERSION.SDK_INT < 29) {
            paths.addAll(getMountedExternalPaths());
            paths.addAll(getScanPaths(context));
        }
        return paths;
    }

    static void clearIgnorePaths(Context context) {
        // Removing the key, rather than saving an empty set, makes getIgnorePaths return the
        // defaults again.
        getPreferences(context).edit().remove("optionalIgnorePaths").apply();
    }

    static void clearScanPaths(Context context) {
        getPreferences(context).edit().remove("optionalScanPaths").apply();
    }

    static void saveIgnorePaths(Context context, Set<String> paths) {
        // Saving replaces the whole set; an empty set is stored as empty and does not bring the
        // defaults back.
        getPreferences(context).edit().putStringSet("optionalIgnorePaths", paths).apply();
    }

    static void saveScanPaths(Context context, Set<String> paths) {
        getPreferences(context).edit().putStringSet("optionalScanPaths", paths).apply();
    }

}
