/*
 * Keeps a set of account JSON strings in private shared preferences under one key. add and remove
 * each load a fresh copy, change it and write the whole set back, so entries are matched only by
 * their exact string form.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.AccountJson;

abstract public class DropboxPrefs {
    private static String prefsKey = "dropboxes";
    private static SharedPreferences prefs(Context context) {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("Dropboxes", 0);
    }

    public static void add(Context context, String apiKey, String apiSecret) throws JSONException {
        JSONObject jsonObject = AccountJson.create(apiKey, apiSecret);
        Set set = load(context);
        set.add(jsonObject.toString());
        save(context, set);
    }

    /**
     * Returns a new HashSet because the set from getStringSet must not be changed in place. An
     * absent key gives an empty set, never null.
     */
    public static Set load(Context context) {
        Set prefs = prefs(context).getStringSet(prefsKey, null);
        if (prefs == null) return new HashSet();

        return new HashSet(prefs);
    }

    public static void remove(Context context, String apiKey, String apiSecret) throws JSONException {
        JSONObject jsonObject = AccountJson.create(apiKey, apiSecret);
        Set set = load(context);
        String jsonAsString = jsonObject.toString();
        // Removal only happens when this string equals a stored entry character for character.
        set.remove(jsonAsString);
        save(context, set);
    }

    private static void save(Context context, Set set) {
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // set.
        prefs(context).edit().putStringSet(prefsKey, set).apply();
    }
}
