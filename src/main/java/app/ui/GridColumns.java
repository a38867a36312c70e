/*
 * Chooses grid column counts for three item sizes. Each count divides the screen width by a
 * minimum touch size in pixels, then clamps it to a maximum that depends on orientation and to a
 * fixed minimum. A separate helper gives the pixel size of one dp.
 */
package app.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.util.DisplayUtils;

public abstract class GridColumns {
    public static int dpToPx(DisplayMetrics dm) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
    }

    public static int getLargeColumnCount(Resources res, Point screenSize) {
        return computeColumnCount(res, screenSize, 180f, 1, 3, 5);
    }

    public static int getMediumColumnCount(Resources res, Point screenSize) {
        return computeColumnCount(res, screenSize, 110f, 2, 4, 6);
    }

    public static int getSmallColumnCount(Resources res, Point screenSize) {
        return computeColumnCount(res, screenSize, 60f, 3, 8, 12);
    }

    private static int computeColumnCount(Resources res, Point screenSize, float touchSize, int min, int maxPortrait,
            int maxLandscape) {
        final int touchSizePx = DisplayUtils.dpToPx(res, touchSize);
        // Integer division: a 1080px-wide screen with a touch size of 330px gives 1080 / 330 = 3
        // columns, within the medium range of 2 to 4 in portrait.
        final int lineCount = screenSize.x / touchSizePx;

        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (lineCount > maxLandscape) {
                return maxLandscape;
            }
        } else if (lineCount > maxPortrait) {
            return maxPortrait;
        }

        // The minimum applies only when no maximum returned early, e.g. a 200px-wide screen with
        // 330px touches gives 0, which is raised to 2.
        return lineCount < min ? min : lineCount;
    }
}
