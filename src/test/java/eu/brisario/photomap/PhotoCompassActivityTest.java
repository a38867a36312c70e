/*
 * Starts PhotoCompassActivity once, after preparing three indexed photos, granted camera and
 * location permissions, a shadow back camera and a simulated GPS fix. It then checks that the
 * preview is attached, reads the location line and waits for the photo count. Native graphics mode
 * applies to the whole class.
 */
package eu.brisario.photomap;

import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import app.filelist.PhotoFolder;
import app.node.NodeId;
import eu.brisario.photomap.ar.PhotoCompassActivity;

/**
 * The AR compass on a folder of three located photos, with camera and location granted: the back
 * camera's preview, the position and the photo count show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCompassActivityTest {
    private ActivityController<PhotoCompassActivity> controller;

    @After
    public void close() {
        // Stays null when the test fails before the activity is built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startsWithCameraAndLocationGranted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // indexPhotos writes the rows and returns the folder extra the activity is started with.
        final PhotoFolder folder = PhotoGridActivityTest.indexPhotos(app,
                new File(app.getFilesDir(), "walk").getCanonicalFile(), new NodeId(new byte[]{2, 9}),
                "a.jpg", "b.jpg", "c.jpg");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // a back camera with a 2x zoom and a 40° vertical angle
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers the camera under id 0, so Camera.open(0), both here and in the activity, finds
        // a back camera.
        ShadowCamera.addCameraInfo(0, back);
        final Camera camera = Camera.open(0);
        // The parameters are set on the shadow camera before the activity reads them.
        final Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,200");
        parameters.set("zoom", "0");
        parameters.set("vertical-view-angle", "40.0");
        camera.release();

        // The fix is simulated on the shadow LocationManager with the GPS provider enabled.
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        here.setAccuracy(8f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        // setup runs create, start, resume and making visible, so the preview and the location
        // line are in place when it returns.
        controller = Robolectric.buildActivity(PhotoCompassActivity.class,
                new Intent(app, PhotoCompassActivity.class).putExtra("objectFolder", (Parcelable) folder)).setup();
        final PhotoCompassActivity activity = controller.get();

        // The camera preview is the single child added to the camera container.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.camera)).getChildCount());
        // The location line begins with GPS once the simulated fix has been taken up.
        assertTrue(((TextView) activity.findViewById(R.id.location)).getText().toString().startsWith("GPS"));
        // The count loads in the background, so it is polled rather than read at once.
        await(() -> "3 objects".equals(activity.getSupportActionBar().getSubtitle()));
    }
}
