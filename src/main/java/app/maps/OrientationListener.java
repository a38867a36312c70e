/*
 * Callback that receives the azimuth, pitch and roll from SensorManager.getOrientation, in
 * radians.
 */
package app.maps;

public interface OrientationListener {
	void onOrientationChanged(float azimuth, float pitch, float roll);
}
