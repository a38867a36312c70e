package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the translucent navigation flag when enableNavigation is true and the translucent status
 * flag when adaptForCameraView is true. Below Android Q it first reads the platform boolean
 * config_enableTranslucentDecor and does nothing when that resource is missing or false.
 */
public abstract class TranslucentWindowHelper {
	public static void applyTranslucentFlags(Activity activity,boolean adaptForCameraView,boolean enableNavigation) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
			final int hasNavBarResource=activity.getResources().getIdentifier("config_enableTranslucentDecor","bool","android");
			final boolean softKeysAvail=hasNavBarResource!=0&&activity.getResources().getBoolean(hasNavBarResource);
			if (!softKeysAvail) return;
		}
		Window window=activity.getWindow();
		if (enableNavigation) {
			window.setFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		if (adaptForCameraView) {
			window.setFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
