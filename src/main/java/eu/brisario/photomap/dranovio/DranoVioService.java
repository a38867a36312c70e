/*
 * DranoVioController subclass whose static startIfEnabled launches it as a foreground service, but
 * only when GeoPrefs reports geo logging as on. Its overrides supply the quick-settings activity
 * intent and refresh every placed DranoVioUpdatesWidgetProvider widget.
 */
package eu.brisario.photomap.dranovio;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.clock.DranoVioController;
import app.clock.GeoPrefs;

public class DranoVioService extends DranoVioController {
    public static void startIfEnabled(Context context) {
        if (GeoPrefs.isGeoLogging(PreferenceManager.getDefaultSharedPreferences(context))) {
            // Android expects a service started this way to call startForeground shortly
            // afterwards.
            context.startForegroundService(new Intent(context, DranoVioService.class));
        }
    }

    @Override
    protected Intent getQuickSettingsIntent() {
        return new Intent(this, DranoVioQuickSettingsActivity.class);
    }

    @Override
    protected void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, DranoVioUpdatesWidgetProvider.class));
        // One "UPDATE" broadcast is sent per placed widget, and the id itself is not put on the
        // intent. Three widgets give three identical broadcasts, and none placed gives none.
        for (int widgetId : appWidgetIds) {
            Intent intent = new Intent(this, DranoVioUpdatesWidgetProvider.class);
            intent.setAction("UPDATE");
            this.sendBroadcast(intent);
        }
    }

}
