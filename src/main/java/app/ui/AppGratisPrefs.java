/*
 * Reads the AD_FREE and ALL_INCLUSIVE booleans from the private AppGratis shared-preferences file;
 * a missing file or key reads as false. Nothing here writes them.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

abstract class AppGratisPrefs {
    static boolean isAdFree(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AppGratis", Context.MODE_PRIVATE);
        return preferences.getBoolean("AD_FREE", false);
    }

    static boolean isAllInclusive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AppGratis", Context.MODE_PRIVATE);
        return preferences.getBoolean("ALL_INCLUSIVE", false);
    }
}
