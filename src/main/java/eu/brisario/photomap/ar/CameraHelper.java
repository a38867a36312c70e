package eu.brisario.photomap.ar;

import android.hardware.Camera;
import android.view.Surface;

/**
 * Opens a camera for the AR preview and turns its preview to the display rotation.
 */
final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * The camera with the given id, or null when it is in use or cannot be opened.
     */
    static Camera open(final int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Rotates the preview so it stands upright for the display rotation (a Surface.ROTATION_*
     * value), taking the sensor orientation into account (the AR view opens a back camera).
     */
    static void setDisplayOrientation(final int rotation, final int cameraId, final Camera camera) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
    }
}
