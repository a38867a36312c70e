package app.util;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks Google Play services availability for the activity and returns true on success. Otherwise
 * it returns false, after showing the library's resolution dialog with requestCode when the error
 * is user-resolvable, or a long toast with the error text when it is not.
 */
public abstract class PlayServicesHelper {
	public static boolean checkPlayServices(final Activity activity,int requestCode) {
		GoogleApiAvailability gaa=GoogleApiAvailability.getInstance();
		int conn_status=gaa.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (conn_status==ConnectionResult.SUCCESS) {
			return true;
		} else if (gaa.isUserResolvableError(conn_status)) {
			gaa.showErrorDialogFragment(activity,conn_status,requestCode);
			return false;
		} else {
			Toast.makeText(activity,gaa.getErrorString(conn_status),Toast.LENGTH_LONG).show();
			return false;
		}
	}
}
