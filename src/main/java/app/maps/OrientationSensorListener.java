/*
 * Turns sensor events into orientation angles for an OrientationListener. start picks the best
 * available sensor set and registers this object. onSensorChanged builds a rotation matrix, either
 * directly from the rotation vector or from the latest gravity and magnetic readings, and
 * dispatchOrientation converts it before calling the callback. The gravity and geomagnetic fields
 * keep readings between events and are reset by start, so a fused matrix appears only after both
 * have arrived again. stop unregisters the listener and drops the callback.
 */
package app.maps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensorListener implements SensorEventListener {
	private final SensorManager sensorManager;
	private float[] gravity;
	private float[] geomagnetic;
	private OrientationListener callback;
	
	public OrientationSensorListener(SensorManager manager) {
		sensorManager = manager;
	}
	
	private void dispatchOrientation(float[] rotationMatrix) {
		SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
		float[] orientation = new float[3];
		SensorManager.getOrientation(rotationMatrix, orientation);
		if (callback != null) {
			callback.onOrientationChanged(orientation[0], orientation[1], orientation[2]);
		}
	}
	
	private float[] computeRotationMatrix() {
		if (gravity != null && geomagnetic != null) {
			float[] rotationMatrix = new float[16];
			// getRotationMatrix returns false when the readings are unusable, for example in free
			// fall, so nothing is dispatched then.
			if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
				return rotationMatrix;
			}
		}
		return null;
	}
	
	// Returns 1 for the rotation vector sensor, 2 for magnetometer with gravity,
	// 3 for magnetometer with accelerometer and 0 when no usable sensors exist.
	public int start(int samplingPeriodUs, OrientationListener updateCallback) {
		callback = updateCallback;
		// Clearing the old readings keeps a vector from an earlier session from being fused with a
		// new one.
		gravity = null;
		geomagnetic = null;
		
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, samplingPeriodUs);
			return 1;
		}
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (magnetic != null) {
			// This local Sensor shadows the gravity readings field.
			Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			if (gravity != null) {
				// Both sensors must be registered, since computeRotationMatrix waits for a reading
				// from each.
				sensorManager.registerListener(this, magnetic, samplingPeriodUs);
				sensorManager.registerListener(this, gravity, samplingPeriodUs);
				return 2;
			}
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				sensorManager.registerListener(this, magnetic, samplingPeriodUs);
				sensorManager.registerListener(this, accelerometer, samplingPeriodUs);
				return 3;
			}
		}
		return 0;
	}
	
	public void stop() {
		// Removes this listener from every sensor it was registered with.
		sensorManager.unregisterListener(this);
		callback = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ROTATION_VECTOR:
			float[] rotationMatrix = new float[16];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			dispatchOrientation(rotationMatrix);
			break;
		case Sensor.TYPE_GRAVITY:
		case Sensor.TYPE_ACCELEROMETER:
			// Cloned because the framework may reuse the SensorEvent and its values array.
			gravity = event.values.clone();
			// Reuses the rotationMatrix variable declared in the first case, since switch cases
			// share one scope.
			rotationMatrix = computeRotationMatrix();
			if (rotationMatrix != null) {
				dispatchOrientation(rotationMatrix);
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			geomagnetic = event.values.clone();
			rotationMatrix = computeRotationMatrix();
			if (rotationMatrix != null) {
				dispatchOrientation(rotationMatrix);
			}
			break;
		default:
			break;
		}
	}
}
