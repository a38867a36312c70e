/*
 * Reads the AD_FREE boolean from the private AppOfTheDay shared-preferences file, false when
 * unset.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

abstract class AppOfTheDayPrefs {
    static boolean isAdFree(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AppOfTheDay", Context.MODE_PRIVATE);
        return preferences.getBoolean("AD_FREE", false);
    }
}
