/*
 * Static helpers that convert dp and sp sizes to pixels using a Resources object's display
 * metrics, report whether the layout direction is right-to-left, and move a Window into or out of
 * a full-screen state. The two window methods mirror each other: clearLayoutFullscreen removes
 * every window flag and system UI flag that setLayoutFullscreen can add.
 */
package app.util;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class DisplayUtils {
	public static int dpToPx(Resources res,float dp) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int)(dp*res.getDisplayMetrics().density+ 0.5f);
	}
	public static boolean isRtlLayout(Resources res) {
		return res.getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_RTL;
	}

	public static int dpToPxTruncated(Resources res,float dp) {
		// Drops the fraction instead of rounding, so 3dp at density 1.5 gives 4 rather than the 5
		// from dpToPx.
		return (int)(dp*res.getDisplayMetrics().density);
	}
	public static int spToPx(Resources res,float scaledPixels) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,scaledPixels,
				res.getDisplayMetrics());
	}
	public static void clearLayoutFullscreen(Window w) {
		w.clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN|
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Only the immersive-sticky and hide-navigation bits are cleared; any other visibility
		// flags already on the decor view are kept.
		int f = w.getDecorView().getSystemUiVisibility() &
				~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		w.getDecorView().setSystemUiVisibility(f);
	}

	/**
	 * When includingStatusBar is false the status bar stays visible, but the screen is still kept
	 * on and the navigation bar is still hidden.
	 */
	public static void setLayoutFullscreen(Window w, boolean includingStatusBar) {
		if (includingStatusBar) {
			w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		//hide the navigation bar in sticky immersive mode
		int f = w.getDecorView().getSystemUiVisibility()|
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		w.getDecorView().setSystemUiVisibility(f);
	}

}
