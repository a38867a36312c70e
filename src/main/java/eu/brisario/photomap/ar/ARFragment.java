/*
 * Shows a camera-backed augmented view of the objects in a folder. It loads the objects in
 * onStart, opens the back camera and orientation sensor in onResume, and gives them up again in
 * onPause. Each location fix and sensor reading replaces the immutable Projection2 held in
 * projection with an updated copy, which is then pushed to the cluster and compass views so
 * markers follow the device. The best fix so far is kept in lastLocation, saved across recreation,
 * and also feeds a GeomagneticField that turns compass azimuth into a true bearing. Selecting
 * markers reaches onPhotosSelected, which opens a grid or gallery activity.
 */
package eu.brisario.photomap.ar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.database.cursor.CursorHolder;
import app.database.ObjectDatabase;
import app.filelist.PhotoFolder;
import app.maps.LocationUtils;
import app.maps.OrientationListener;
import app.maps.OrientationSensorListener;
import sorting.LatLngCursor;
import app.ui.SettingsPrefs;

import eu.brisario.photomap.MediaGalleryActivity;
import eu.brisario.photomap.PhotoGridBalloonActivity;
import eu.brisario.photomap.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ARFragment extends Fragment implements LocationListener, PhotoSelectionListener, OrientationListener {

    /**
     * Folder passed in through the newInstance arguments; its name is reused for the folder built
     * in onPhotosSelected.
     */
    private PhotoFolder objectFolder;
    /**
     * Best fix accepted so far; it can remain null if onCreate found no fix and none has arrived
     * since.
     */
    private Location lastLocation;
    /**
     * Opened in onResume only when a back-facing camera is found, and released in onPause.
     */
    private Camera camera = null;
    private OrientationSensorListener orientationSensor = null;
    /**
     * Starting projection with no location, zero orientation and a 50 by 50 degree field of view,
     * used until onResume reads the camera's own angles.
     */
    private Projection2 projection = new Projection2(null, 0, 0, 0, 50, 50, 0);
    /**
     * Null until the first accepted fix, so until then onOrientationChanged leaves the azimuth
     * uncorrected.
     */
    private GeomagneticField geomagneticField = null;

    private final DecimalFormat coordinateFormat = new DecimalFormat("0.0000");
    private final DecimalFormat accuracyFormat = new DecimalFormat("0.##");
    private final DecimalFormat altitudeFormat = new DecimalFormat("+0.##;-0.##");

    /**
     * Created on the first onStart and reused afterwards by swapping in each new cursor; its
     * cursor is closed in onDestroy.
     */
    private CursorHolder clusterOverlay = null;

    /**
     * Stores the folder in the arguments bundle so it is available again when onCreate runs after
     * recreation.
     */
    public static Fragment newInstance(final PhotoFolder folder) {
        Fragment fragment = new ARFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("objectFolder", folder);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds two lines, the upper-cased provider with a short date and time, then coordinates with
     * four decimals such as "48.1234° 11.5678° ". Accuracy such as "(~12.5 m)" and a signed
     * altitude such as "+520 m" are appended only when the fix carries them, and the text is shown
     * only while the view exists.
     */
    private void showLocationInfo(final Location location) {
        String locationString = location.getProvider().toUpperCase()
                + " "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(location.getTime()))
                + "\n";
        locationString += coordinateFormat.format(location.getLatitude()) + "° "
                + coordinateFormat.format(location.getLongitude()) + "° ";
        if (lastLocation.hasAccuracy()) {
            locationString += "(~" + accuracyFormat.format(lastLocation.getAccuracy()) + " m) ";
        }
        if (location.hasAltitude()) {
            locationString += altitudeFormat.format(location.getAltitude()) + " m ";
        }
        View rootView = getView();
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.location)).setText(locationString);
        }
    }

    @Override
    public void onPhotosSelected(final List objects) {
        Intent intent;
        // Two or more objects open the grid; a single or empty selection opens the gallery.
        if (objects.size() > 1) {
            intent = new Intent(getActivity(), PhotoGridBalloonActivity.class);
        } else {
            intent = new Intent(getActivity(), MediaGalleryActivity.class);
        }
        // Wraps the selection in a new PhotoFolder named after the current folder, so the started
        // activity sees only the chosen objects.
        intent.putExtra("objectFolder", (Parcelable) new PhotoFolder(objectFolder.getName(), objects, 0));
        startActivity(intent);
    }

    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {
        // Sensor angles arrive in radians and are converted to degrees. The local magnetic
        // declination is then added to turn the magnetic bearing into a true one, e.g. 10°
        // magnetic with 3° east declination gives 13°.
        azimuth = (float) Math.toDegrees(azimuth);
        if (geomagneticField != null){
            azimuth += geomagneticField.getDeclination();
        }
        // withOrientation normalizes each angle into [-180, 180) and returns a new object, so the
        // field must be reassigned before it is handed to both views.
        projection = projection.withOrientation(azimuth, (float) Math.toDegrees(pitch), (float) Math.toDegrees(roll));
        ((ARClusterView) getView().findViewById(R.id.photos)).setProjection(projection);
        ((ARCompassView) getView().findViewById(R.id.compass)).setProjection(projection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        objectFolder = (PhotoFolder) getArguments().getSerializable("objectFolder");
        // After recreation the fix saved by onSaveInstanceState is reused instead of asking the
        // location service again.
        if (savedInstanceState != null) {
            //restore last location
            lastLocation = savedInstanceState.getParcelable("bestLocation");
        } else {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Seeds lastLocation with the best known fix, using the same thresholds that
            // onLocationChanged passes to isBetterLocation.
            lastLocation = LocationUtils.findBestLocation(locationManager, 1000 * 60, 100);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_compass, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clusterOverlay != null) {
            clusterOverlay.closeCursor();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that isBetterLocation does not prefer over the current one are dropped, so the
        // projection and info text stay on the best fix.
        if (!LocationUtils.isBetterLocation(location, lastLocation, 1000 * 60, 100)) {
            return;
        }
        lastLocation = location;

        // lastLocation is updated even without a view, but the projection and declination are
        // refreshed only while the view exists; onResume applies lastLocation again later.
        View rootView = getView();
        if (rootView != null) {
            projection = projection.withLocation(location);
            // Recomputed for every accepted fix because declination depends on position, altitude
            // and time.
            geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), location.getTime());
            ((ARClusterView) getView().findViewById(R.id.photos)).setProjection(projection);
            ((ARCompassView) getView().findViewById(R.id.compass)).setProjection(projection);
        }
        showLocationInfo(location);
    }

    /**
     * Undoes what onResume set up: it stops location and sensor updates, removes the preview view
     * and releases the camera.
     */
    @Override
    public void onPause() {
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if (orientationSensor != null) {
            orientationSensor.stop();
        }

        FrameLayout preview = (FrameLayout) getView().findViewById(R.id.camera);
        preview.removeAllViews();
        if (camera != null) {
            camera.release();
        }

        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) also lists disabled providers. Each provider is registered
        // separately, so a SecurityException on one does not stop the others.
        List<String> providers = locationManager.getProviders(false);
        for (String p : providers) {
            try {
                // Asks for updates at most every 1000 ms and only after 5 m of movement.
                locationManager.requestLocationUpdates(p, 1000, 5, this);
            } catch (SecurityException ex) {
                // location permission missing for this provider
            }
        }

        ARCompassView compass = (ARCompassView) getView().findViewById(R.id.compass);

        // A fresh listener is created on each resume and stopped in onPause; its readings arrive
        // in onOrientationChanged.
        orientationSensor = new OrientationSensorListener((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE));
        orientationSensor.start(SensorManager.AXIS_Y, this);

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // The display rotation is stored so getDisplayRoll can offset the roll, and it is reused
        // below for the camera orientation and for the field-of-view axes.
        projection = projection.withRotation(rotation);

        // Applies a restored or earlier fix so markers can be placed before the first new update
        // arrives.
        if (lastLocation != null) {
            projection = projection.withLocation(lastLocation);
            showLocationInfo(lastLocation);
        }

        int camId = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Scans from the highest camera index down and opens the first back-facing camera it
        // meets, which is therefore the highest-indexed one.
        for (int i = numberOfCameras - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camId = i;
                camera = CameraHelper.open(camId);
                break;
            }
        }

        if (camera != null) {
            CameraPreview cameraPreview = new CameraPreview(getActivity(), camera);
            FrameLayout preview = (FrameLayout) getView().findViewById(R.id.camera);
            preview.addView(cameraPreview);

            // Rotates the preview to match the current display rotation for the chosen camera.
            CameraHelper.setDisplayOrientation(rotation, camId, camera);

            double hFov;
            double vFov;
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                // Field of view narrowed by the current zoom ratio (ratios are given in 1/100)
                int zoom = parameters.getZoomRatios().get(parameters.getZoom());
                double vAngle = Math.toRadians(parameters.getVerticalViewAngle());
                Camera.Size previewSize = parameters.getPreviewSize();
                double aspectRatio = previewSize.width / (double) previewSize.height;
                // Derives the horizontal angle from the vertical one and the preview aspect ratio.
                // For example, a 40° vertical angle with a 640x480 preview gives tan 20° × 1.333 ≈
                // 0.485, which is about 51.8°.
                hFov = 2 * Math.atan(aspectRatio * Math.tan(vAngle / 2));
                // Zoom ratios are in hundredths, so a ratio of 200 (2x) halves the tangent of each
                // half-angle and narrows both fields.
                hFov = 2 * Math.atan(Math.tan(hFov / 2) * 100. / zoom);
                vFov = 2 * Math.atan(Math.tan(vAngle / 2) * 100. / zoom);
            } else {
                // typical camera field of view when no parameters are available
                hFov = Math.toRadians(52.68);
                vFov = Math.toRadians(40.74);
            }

            // In ROTATION_0 and ROTATION_180 the camera's vertical angle becomes the projection's
            // horizontal field and the reverse. In ROTATION_90 and ROTATION_270 the angles are
            // passed as measured, and any other value leaves the field of view unchanged.
            switch (rotation) {
                case Surface.ROTATION_0:
                    projection = projection.withFieldOfView((float) Math.toDegrees(vFov), (float) Math.toDegrees(hFov));
                    break;
                case Surface.ROTATION_90:
                    projection = projection.withFieldOfView((float) Math.toDegrees(hFov), (float) Math.toDegrees(vFov));
                    break;
                case Surface.ROTATION_180:
                    projection = projection.withFieldOfView((float) Math.toDegrees(vFov), (float) Math.toDegrees(hFov));
                    break;
                case Surface.ROTATION_270:
                    projection = projection.withFieldOfView((float) Math.toDegrees(hFov), (float) Math.toDegrees(vFov));
                    break;
            }
        }
        ((ARClusterView) getView().findViewById(R.id.photos)).setProjection(projection);
        compass.setProjection(projection);

        super.onResume();
    }

    /**
     * Saves the current fix under the key that onCreate reads back; nothing is stored when no fix
     * is known.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (lastLocation != null) {
            outState.putParcelable("bestLocation", lastLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ObjectDatabase objectDatabase = ObjectDatabase.getInstance(getActivity());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        TimeZone timeZone = SettingsPrefs.getTimeZone(sharedPreferences);
        // Queries the folder's objects using the time zone from settings; the row count drives the
        // singular or plural subtitle, e.g. "1 " plus the singular word versus "5 " plus the
        // plural.
        LatLngCursor cursor = new LatLngCursor(objectDatabase.queryFilteredObjects(objectFolder, true, timeZone));
        int numObjects = cursor.getCount();
        if (numObjects == 1) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("1 " + getResources().getString(R.string.part_object));
        } else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(numObjects + " " + getResources().getString(R.string.part_objects));
        }
        // The holder outlives stop and start cycles, and later starts only replace its cursor. The
        // fragment then attaches itself as the cluster view's selection listener, which routes
        // selections to onPhotosSelected.
        if (clusterOverlay == null) {
            clusterOverlay = new CursorHolder(cursor);
        } else {
            clusterOverlay.replaceCursor(cursor);
        }
        ((ARClusterView) getView().findViewById(R.id.photos)).attachLayer(objectDatabase, clusterOverlay, ARFragment.this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with getInstance in onStart; the database is requested again on the next start.
        ObjectDatabase.release();
    }
}
