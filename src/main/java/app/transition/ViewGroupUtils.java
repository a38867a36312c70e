/*
 * Suppresses or resumes layout on a ViewGroup. From API 29 it calls suppressLayout directly; below
 * that it tries the call and stops trying after a NoSuchMethodError.
 */
package app.transition;

import android.os.Build;
import android.view.ViewGroup;

abstract class ViewGroupUtils {
    private static boolean suppressLayoutSupported = true;

    ViewGroupUtils() {
    }

    static ViewGroupOverlayImpl getOverlay(ViewGroup viewGroup) {
        return new ViewGroupOverlayApi18(viewGroup);
    }

    private static void suppressLayoutCompat(ViewGroup viewGroup, boolean z) {
        if (suppressLayoutSupported) {
            try {
                viewGroup.suppressLayout(z);
            } catch (NoSuchMethodError unused) {
                // The flag is static, so after one failure no later call on any ViewGroup tries
                // again.
                suppressLayoutSupported = false;
            }
        }
    }

    static void suppressLayout(ViewGroup viewGroup, boolean z) {
        if (Build.VERSION.SDK_INT >= 29) {
            viewGroup.suppressLayout(z);
        } else {
            suppressLayoutCompat(viewGroup, z);
        }
    }
}
