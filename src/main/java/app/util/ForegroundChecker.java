package app.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Reports whether the app counts as foreground from the importance value of the first entry in the
 * running-process list, where 100 or lower means foreground; it also answers true when the
 * ActivityManager or that list is missing or empty.
 */
public abstract class ForegroundChecker {
	public static boolean isAppInForeground(Context context) {
		ActivityManager am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am==null) return true;
		List<ActivityManager.RunningAppProcessInfo> procInfos=am.getRunningAppProcesses();
		return procInfos==null||procInfos.isEmpty()||procInfos.get(0).importance<=100;
	}
}
