/*
 * Picks the best last-known fix across every provider, including disabled ones since
 * getProviders(false) is used, by folding each candidate through isBetterLocation. A candidate
 * wins outright if it is newer than the current best by more than maxDelta and loses if it is
 * older by more than that. Inside that window, accuracy, age and provider decide.
 */
package app.maps;

import android.location.Location;
import android.location.LocationManager;

public abstract class LocationUtils {
	public static Location findBestLocation(LocationManager manager, long maxDelta, float maxAccuracy) {
		Location location = null;
		
		for (String provider: manager.getProviders(false)) {
			Location l = manager.getLastKnownLocation(provider);
			if (isBetterLocation(l, location, maxDelta, maxAccuracy)) {
				location = l;
			}
		}
		
		return location;
	}

	public static boolean isBetterLocation(Location location, Location currentBestLocation, long maxDelta, float maxAccuracy) {
	    if (location == null) {
	        return false;
	    }
	    
	    if (currentBestLocation == null) {
	        return true;
	    }
	    
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    if (timeDelta > maxDelta) {
	        return true;
	    } else if (timeDelta < -maxDelta) {
	        return false;
	    }
	    boolean isNewer = timeDelta > 0;
	    
	    float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
	    boolean isMoreAccurate = accuracyDelta < 0;
	    // True when the candidate's accuracy value exceeds the current one by more than
	    // maxAccuracy.
	    boolean isFarMoreAccurate = accuracyDelta > maxAccuracy;
	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	    
	    if (isMoreAccurate) {
	        return true;
	    } else if (accuracyDelta == 0 && isNewer) {
	        return true;
	    } else if (isNewer &! isFarMoreAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Two null providers count as the same.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

}
