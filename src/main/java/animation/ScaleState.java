/*
 * Holds a horizontal and a vertical scale factor, both starting at 1.0 (unscaled) and read through
 * the getters; the update listener is only stored.
 */
package animation;

import android.animation.ValueAnimator;

public class ScaleState {
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;
    private ValueAnimator.AnimatorUpdateListener updateListener;

    public ScaleState(ValueAnimator.AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }
}
