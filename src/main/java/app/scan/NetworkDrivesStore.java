/*
 * Keeps the list of SMB network drives in the private "NetworkDrives" preferences as JSON strings
 * from SmbUris.toJson, which carry domain, server/share path and username but no password.
 * Passwords are handed to SmbUris.storeCredentials and SmbUris.forgetCredentials, so each add or
 * remove updates both the list and the credential storage.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.SmbUris;
import crypto.CryptoException;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkDrivesStore {

    private static String networkDrivesKey = "networkDrives";

    /**
     * The list is saved before the credentials are stored, so if storeCredentials throws a
     * CryptoException the drive entry is already written.
     */
    public static void addDrive(Context context, String domain, String serverSharePath, String username, String password)
            throws CryptoException, JSONException {
        JSONObject json = SmbUris.toJson(domain, serverSharePath, username);

        Set<String> drives = getDrives(context);
        drives.add(json.toString());

        saveDrives(context, drives);

        SmbUris.storeCredentials(context, domain, serverSharePath, username, password);
    }

    /**
     * Returns a modifiable copy, since the set from getStringSet must not be changed in place; an
     * absent key gives an empty set.
     */
    public static Set getDrives(Context context) {
        Set<String> drives = getPreferences(context).getStringSet(networkDrivesKey, null);
        if (drives == null) {
            return new HashSet();
        }
        return new HashSet(drives);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("NetworkDrives", Context.MODE_PRIVATE);
    }

    /**
     * An entry is found only if toJson produces exactly the string that was stored for these three
     * values; the credentials are forgotten whether or not an entry matched.
     */
    public static void removeDrive(Context context, String domain, String serverSharePath, String username)
            throws JSONException {
        JSONObject json = SmbUris.toJson(domain, serverSharePath, username);

        Set<String> drives = getDrives(context);
        drives.remove(json.toString());

        saveDrives(context, drives);

        SmbUris.forgetCredentials(context, domain, serverSharePath, username);
    }

    private static void saveDrives(Context context, Set<String> drives) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putStringSet(networkDrivesKey, drives).apply();
    }

}
