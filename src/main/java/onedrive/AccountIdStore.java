/*
 * Stores one account id string under the "accountId" key in the given SharedPreferences, and
 * returns null when none has been saved.
 */
package onedrive;

import android.content.SharedPreferences;

public class AccountIdStore {
    private final SharedPreferences prefs;

    public AccountIdStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getAccountId() {
        return prefs.getString("accountId", null);
    }

    public void setAccountId(String accountId) {
        prefs.edit().putString("accountId", accountId).apply();
    }
}
