package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.AccountJson;

/**
 * OneDrive sources, kept like the Dropbox accounts as a string set of JSON texts in the
 * "OneDrives" preferences. A non-empty set turns the OneDrive scan on.
 */
abstract public class OneDriveSource {
    private static final String prefsKey = "onedrives";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("OneDrives", 0);
    }

    public static void addSource(Context context, String name, String token) throws JSONException {
        JSONObject jsonObject = AccountJson.create(name, token);
        Set<String> set = getRoots(context);
        set.add(jsonObject.toString());
        prefs(context).edit().putStringSet(prefsKey, set).apply();
    }

    public static void removeSource(Context context, String name, String token) throws JSONException {
        JSONObject jsonObject = AccountJson.create(name, token);
        Set<String> set = getRoots(context);
        set.remove(jsonObject.toString());
        prefs(context).edit().putStringSet(prefsKey, set).apply();
    }

    /** A mutable copy of the stored JSON texts. */
    public static Set<String> getRoots(Context context) {
        Set<String> stored = prefs(context).getStringSet(prefsKey, null);
        return stored == null ? new HashSet<String>() : new HashSet<>(stored);
    }
}
