/*
 * Supplies dark-gray ColorDrawables at two opacities and applies the app theme by its style
 * resource id.
 */
package ui.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public abstract class Theming {
    public static Drawable dimDrawable() {
        return createColorDrawable(0x55);
    }

    public static Drawable brightDrawable() {
        return createColorDrawable(0x99);
    }

    /**
     * Every channel is 0x22 gray and only alpha varies: 0x55 (85 of 255) for dim, 0x99 (153) for
     * bright.
     */
    private static Drawable createColorDrawable(final int alpha) {
        return new ColorDrawable(Color.argb(alpha, 0x22, 0x22, 0x22));
    }

    public static void applyTheme(@NonNull final Context context) {
        context.setTheme(ThemeResources.themeId);
    }
}
