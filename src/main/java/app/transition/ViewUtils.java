/*
 * Routes view operations used during transitions to one implementation, chosen by SDK level when
 * the class loads: ViewUtilsApi29 from API 29 and ViewUtilsApi23 below. Two Property objects
 * expose the transition alpha and the clip bounds through the generic get and set calls. Window id
 * and overlay wrappers are built on each call and do not go through that implementation.
 */
package app.transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

abstract class ViewUtils {
    private static ViewUtilsImpl impl;
    /**
     * get and set cast their Object arguments, so a non-View target or a non-Float value throws
     * ClassCastException.
     */
    static final Property transitionAlphaProperty = new Property(Float.class, "translationAlpha") {
        public Float readAlpha(View view) {
            return Float.valueOf(ViewUtils.getTransitionAlpha(view));
        }

        public void writeAlpha(View view, Float f) {
            ViewUtils.setTransitionAlpha(view, f);
        }

        @Override
        public Object get(Object view) {
            return readAlpha((View) view);
        }

        @Override
        public void set(Object view, Object obj) {
            writeAlpha((View) view, (Float) obj);
        }
    };
    /**
     * Reads and writes go through androidx.core.view.g0_2 rather than through the chosen
     * implementation.
     */
    static final Property clipBoundsProperty = new Property(Rect.class, "clipBounds") {
        public Rect readBounds(View view) {
            return androidx.core.view.g0_2.o(view);
        }

        public void writeBounds(View view, Rect rect) {
            androidx.core.view.g0_2.e0(view, rect);
        }

        @Override
        public Object get(Object view) {
            return readBounds((View) view);
        }

        @Override
        public void set(Object view, Object obj) {
            writeBounds((View) view, (Rect) obj);
        }
    };

    ViewUtils() {
    }

    static {
        // impl is assigned here, before any of the static methods below can run and delegate to
        // it.
        if (Build.VERSION.SDK_INT >= 29) {
            impl = new ViewUtilsApi29();
        } else {
            impl = new ViewUtilsApi23();
        }
    }

    static void clearNonTransitionAlpha(View view) {
        impl.clearNonTransitionAlpha(view);
    }

    static WindowIdImpl getWindowId(View view) {
        // A new wrapper is created on every call, so two calls for the same view return distinct
        // objects.
        return new WindowIdApi18(view);
    }

    static float getTransitionAlpha(View view) {
        return impl.getTransitionAlpha(view);
    }

    static ViewOverlayImpl getViewOverlay(View view) {
        return new ViewOverlayApi18(view);
    }

    static void saveNonTransitionAlpha(View view) {
        impl.saveNonTransitionAlpha(view);
    }

    static void setLeftTopRightBottom(View view, int i, int i2, int i3, int i4) {
        impl.setLeftTopRightBottom(view, i, i2, i3, i4);
    }

    static void setTransitionAlpha(View view, float f) {
        impl.setTransitionAlpha(view, f);
    }

    static void setTransitionVisibility(View view, int i) {
        impl.setTransitionVisibility(view, i);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        impl.transformMatrixToGlobal(view, matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        impl.transformMatrixToLocal(view, matrix);
    }
}
