/*
 * Holds fixed start and end times, activity type, distance, top speed, altitude and bounds, and
 * exposes them through Segment. Duration and average speed are computed from the stored values on
 * each call.
 */
package app.clock;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.concurrent.TimeUnit;

public class TrackSummary implements Segment {
	private final long startTime;
	private final long endTime;
	private final int activityType;
	private final double distance;
	private final double maxSpeed;
	private final Double altitude;
	private final LatLngBounds bounds;

	public TrackSummary(long startTime, long endTime, int activityType,
			double distance, double maxSpeed, Double altitude, LatLngBounds bounds) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.activityType = activityType;
		this.distance = distance;
		this.maxSpeed = maxSpeed;
		this.altitude = altitude;
		this.bounds = bounds;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public double getDistance() {
		return distance;
	}

	@Override
	public Double getAltitude() {
		return altitude;
	}

	@Override
	public long getDuration() {
		return endTime - startTime;
	}

	@Override
	public double getMaxSpeed() {
		return maxSpeed;
	}

	@Override
	public double getAverageSpeed() {
		// A zero duration returns 0 rather than dividing by zero. An end before the start gives a
		// negative speed.
		if (getDuration() == 0) {
			return 0.0;
		}
		// Same scaling as TrackStatistics, e.g. 15000 over 3600000 ms gives 15000 / 3600000 / 1000
		// * 3600000 = 15.
		return distance / getDuration() / 1000.0 * TimeUnit.HOURS.toMillis(1);
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public int getActivityType() {
		return activityType;
	}
}
