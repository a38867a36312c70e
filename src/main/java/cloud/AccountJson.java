/*
 * Builds the JSON account record with the "displayName" and "accessToken" keys that the account
 * lists and the URI builders read back.
 */
package cloud;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountJson {

    public static JSONObject create(String accountName, String accessToken) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("displayName", accountName);
        json.put("accessToken", accessToken);
        return json;
    }

}
