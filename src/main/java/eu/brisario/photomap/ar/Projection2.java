/*
 * Immutable snapshot of location, orientation, display rotation and field of view that maps
 * bearings and pitch to screen pixels using a linear angle-to-pixel scale. Each with method
 * returns a new copy with one group of values replaced.
 */
package eu.brisario.photomap.ar;

import android.location.Location;
import android.view.Surface;

class Projection2 {

    private final Location location;
    private final float azimuth;
    private final float pitch;
    private final float roll;
    private final float horizontalFov;
    private final float verticalFov;
    private final int rotation;

    Projection2 (final Location location,
                 final float azimuth,
                 final float pitch,
                 final float roll,
                 final float horizontalFov,
                 final float verticalFov,
                 final int rotation) {
        this.location = location;
        this.azimuth = normalizeAngle(azimuth);
        this.pitch = normalizeAngle(pitch);
        this.roll = normalizeAngle(roll);
        this.horizontalFov = horizontalFov;
        this.verticalFov = verticalFov;
        this.rotation = rotation;
    }

    /**
     * Wraps angles into [-180, 180) using Java's sign-keeping %, e.g. 270 gives (450 % 360) - 180
     * = -90 and -270 gives (-450 % 360) + 180 = 90.
     */
    private float normalizeAngle(float angle) {
        if (angle >= 180) {
            angle = (angle + 180) % 360 - 180;
        } else if (angle < -180) {
            angle = (angle - 180) % 360 + 180;
        }
        return angle;
    }

    float getHorizontalPosition(float width, float azimuth1) {
        // The bearing difference is wrapped, so a target at 350° seen from azimuth 10° lies at
        // -20°. With width 1000 and a 50° field, that gives 500 + 20 × -20 = 100 px.
        float angle = normalizeAngle(azimuth1 - azimuth);
        return width / 2 + width / horizontalFov * angle;
    }

    float getVerticalPosition(float height) {
        // Screen y from pitch, e.g. height 800, a 40° field and pitch 10° give 400 - 20 × 10 =
        // 200.
        return height / 2 + height / verticalFov * (- pitch);
    }

    Projection2 withOrientation(float azimuth,
                                float pitch,
                                float roll) {
        return new Projection2(location, normalizeAngle(azimuth), normalizeAngle(pitch), normalizeAngle(roll), horizontalFov, verticalFov, rotation);
    }

    Projection2 withRotation(int rotation) {
        return new Projection2(location, azimuth, pitch, roll, horizontalFov, verticalFov, rotation);
    }

    Projection2 withLocation(Location location) {
        return new Projection2(location, azimuth, pitch, roll, horizontalFov, verticalFov, rotation);
    }

    Projection2 withFieldOfView(float horizontalFov,
                                float verticalFov) {
        return new Projection2(location, azimuth, pitch, roll, horizontalFov, verticalFov, rotation);
    }

    float getDisplayRoll() {
        // Roll offset by the display rotation, e.g. ROTATION_90 with roll 0 gives -90; unknown
        // rotations behave like ROTATION_0.
        switch (rotation) {
            case Surface.ROTATION_90:
                return -90 - roll;
            case Surface.ROTATION_180:
                return -180 - roll;
            case Surface.ROTATION_270:
                return 90 - roll;
            case Surface.ROTATION_0:
            default:
                return -roll;
        }
    }

    Location getLocation() {
        return location;
    }
}
