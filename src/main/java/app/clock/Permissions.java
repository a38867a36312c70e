package app.clock;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds and requests the location permissions that geo logging needs.
 */
public abstract class Permissions {
	/**
	 * Background location is checked only on API 29 and above, where it exists as a separate
	 * permission.
	 */
	public static List findMissingLocationPermissions(Context context) {
		List permissionsNeeded = new ArrayList();
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			}
		}
		return permissionsNeeded;
	}

	public static void requestLocationPermissions(Activity activity) {
		List permissionsNeeded = findMissingLocationPermissions(activity);
		// Background location is requested only once it is the sole missing permission, so the
		// foreground ones are asked for first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				permissionsNeeded.size() > 1) {
			permissionsNeeded.remove(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		if (!permissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(activity, (String[]) permissionsNeeded.toArray(new String[0]), 9463);
		}
	}
}
