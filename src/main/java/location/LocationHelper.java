package location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import app.maps.LocationUtils;
import geo.GeoPoint2;

/**
 * The device's last known position, for sorting by distance.
 */
public abstract class LocationHelper {

    /**
     * The best last known fix of any provider (fixes within an hour compared by accuracy), or null
     * without a location permission or fix.
     */
    public static GeoPoint2 getLocation(final Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        final Location location = LocationUtils.findBestLocation(manager, 60L * 60L * 1000L, 100f);
        return location == null ? null : new GeoPoint2(location.getLatitude(), location.getLongitude());
    }
}
