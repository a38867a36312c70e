/*
 * Turns a stored account record into a "gdrive" URI whose authority is the encoded "accessToken"
 * value. It returns null on malformed JSON or a missing key.
 */
package cloud;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.PercentEncoder;

public abstract class GoogleDriveUris {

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
        // Accounts added by GoogleDriveFragment store the account name in "accessToken", so this
        // authority decodes back to that name.
        return new Uri.Builder().scheme("gdrive").encodedAuthority(PercentEncoder.encode(accessToken)).build();
    }
}
