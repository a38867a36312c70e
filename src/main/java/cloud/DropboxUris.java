/*
 * Turns a stored account record into a "dbx" URI whose authority is the access token passed
 * through PercentEncoder. It returns null when the string is not JSON or has no "accessToken".
 */
package cloud;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.PercentEncoder;

public abstract class DropboxUris {

    public static Uri fromJsonString(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException exception) {
            return null;
        }
        return fromJson(json);
    }

    public static Uri fromJson(JSONObject json) {
        String accessToken;
        try {
            accessToken = json.getString("accessToken");
        } catch (JSONException exception) {
            return null;
        }
        // encodedAuthority takes the value as already encoded, so the builder does not encode it a
        // second time.
        return new Uri.Builder().scheme("dbx").encodedAuthority(PercentEncoder.encode(accessToken)).build();
    }
}
