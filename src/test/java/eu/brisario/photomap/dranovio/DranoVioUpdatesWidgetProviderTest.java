/*
 * Renders the update widget for two settings and inspects the bitmap its clock view shows. The
 * native graphics mode is needed so that the bitmaps hold real pixels. A 12-minute interval must
 * give a wider image than a 2-minute one, and only the logging case may contain strong red pixels.
 */
package eu.brisario.photomap.dranovio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import eu.brisario.photomap.R;

/**
 * The widget draws the update interval: wider for two-digit minutes, red while logging actively.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DranoVioUpdatesWidgetProviderTest {

    /**
     * commit writes the preferences before the widget is created, so the provider reads the new
     * interval and logging flag. createWidget runs the provider for the layout, and the clock
     * ImageView's bitmap is returned.
     */
    private static Bitmap widgetClock(final int intervalSeconds, final boolean logging) {
        final Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_geo_logging_update_interval", Integer.toString(intervalSeconds))
                .putBoolean("pref_key_geo_logging", logging)
                .commit();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(DranoVioUpdatesWidgetProvider.class, R.layout.widget);
        final ImageView clock = widgets.getViewFor(id).findViewById(R.id.clockView);
        return ((BitmapDrawable) clock.getDrawable()).getBitmap();
    }

    /**
     * Scans every pixel and returns at the first one with red above 200 and green and blue below
     * 40. It returns false for a bitmap with no such pixel, including an empty one.
     */
    private static boolean hasRed(final Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                final int c = bitmap.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 40 && Color.blue(c) < 40) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsTheInterval() {
        // 120 s is 2 minutes, one digit, with logging on.
        final Bitmap twoMinutes = widgetClock(120, true);
        // 720 s is 12 minutes, two digits, with logging off.
        final Bitmap twelveMinutes = widgetClock(720, false);

        assertTrue(twelveMinutes.getWidth() > twoMinutes.getWidth());
        assertTrue(hasRed(twoMinutes));
        assertFalse(hasRed(twelveMinutes));
    }
}
