/*
 * Accumulates statistics over consecutive TrackPoint pairs: total distance, total elapsed time,
 * top speed, altitude extremes and a map bounding box. The constructor seeds it with one segment,
 * and addSegment and addTrack add more. The getters read the running totals, and getActivityType
 * turns distance, top speed and duration into a numeric category.
 */
package app.clock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import geo.GeoPoint2;

public class TrackStatistics {
	private double distance;
	private long duration;
	private double maxSpeed;
	private Double minAltitude;
	private Double maxAltitude;

	private LatLngBounds.Builder boundsBuilder;

	public TrackStatistics(TrackPoint start, TrackPoint end) {
		distance = 0.0;
		duration = 0;
		maxSpeed = 0.0;
		minAltitude = null;
		maxAltitude = null;
		boundsBuilder = null;

		// The builder must exist before addSegment, which includes both points. It is therefore
		// never empty, so build() in getBounds does not throw for lack of points.
		boundsBuilder = new LatLngBounds.Builder();
		addSegment(start, end);
	}

	public void addSegment(TrackPoint a, TrackPoint b) {
		GeoPoint2 pointA = new GeoPoint2(a.getLatitude(), a.getLongitude());
		GeoPoint2 pointB = new GeoPoint2(b.getLatitude(), b.getLongitude());

		double dist = GeoPoint2.distance(pointA, pointB);
		// A negative gap from out-of-order points still lowers the total duration but is skipped
		// for speed.
		long duration = b.getTime() - a.getTime();

		distance += dist;
		this.duration += duration;
		if (duration > 0) {
			// Distance per millisecond is scaled to per hour and divided by 1000, e.g. 500 over
			// 60000 ms gives 500 / 60000 * 3600000 / 1000 = 30.
			maxSpeed = Math.max(maxSpeed, dist / duration * TimeUnit.HOURS.toMillis(1) / 1000.0);
		}
		if (a.getSpeed() != null) {
			// Location speeds are metres per second, so 10 m/s becomes 10 * 3600 / 1000 = 36.
			maxSpeed = Math.max(maxSpeed, a.getSpeed() * TimeUnit.HOURS.toSeconds(1) / 1000.0F);
		}
		if (b.getSpeed() != null) {
			maxSpeed = Math.max(maxSpeed, b.getSpeed() * TimeUnit.HOURS.toSeconds(1) / 1000.0F);
		}
		// Both endpoints update the extremes; with addTrack the inner points are seen twice, which
		// leaves min and max unchanged.
		Double altitude = a.getAltitude();
		if (altitude != null) {
			if (minAltitude == null || minAltitude > altitude) {
				minAltitude = altitude;
			}
			if (maxAltitude == null || maxAltitude < altitude) {
				maxAltitude = altitude;
			}
		}
		altitude = b.getAltitude();
		if (altitude != null) {
			if (minAltitude == null || minAltitude > altitude) {
				minAltitude = altitude;
			}
			if (maxAltitude == null || maxAltitude < altitude) {
				maxAltitude = altitude;
			}
		}
		boundsBuilder.include(new LatLng(a.getLatitude(), a.getLongitude()));
		boundsBuilder.include(new LatLng(b.getLatitude(), b.getLongitude()));
	}

	/**
	 * Adds a segment for each consecutive pair; an empty or single-point list adds nothing. If the
	 * list starts with the constructor's points, that segment is counted again.
	 */
	public void addTrack(List items) {
		TrackPoint lastPoint = null;
		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			TrackPoint point = (TrackPoint) iterator.next();
			if (lastPoint != null) {
				addSegment(lastPoint, point);
			}
			lastPoint = point;
		}
	}

	// Picks a category from the scaled top speed, then adjusts it by distance and average speed.
	public int getActivityType() {
		// Thresholds test values scaled by 1.3, e.g. top speed 40 becomes 52, which is over 50 and
		// gives type 3.
		double adjustedDistance = distance * 1.3;
		double adjustedMaxSpeed = maxSpeed * 1.3;

		int activityType;
		if (adjustedMaxSpeed > 320) {
			activityType = 2;
		} else if (adjustedMaxSpeed > 50) {
			activityType = 3;
		} else if (adjustedMaxSpeed > 25) {
			activityType = 4;
		} else if (adjustedMaxSpeed > 8.4) {
			activityType = 5;
		} else {
			activityType = 1;
		}

		// These checks run in sequence, so type 5 can drop two steps: distance 40000 scales to
		// 52000, turning 5 into 4 and then 3.
		if (activityType == 5 && adjustedDistance > 45000) {
			activityType = 4;
		}
		if (activityType == 4 && adjustedDistance > 50000) {
			activityType = 3;
		}
		if (activityType == 5 && duration > 0) {
			double bicycleSpeedThreshold = 8.4;
			// Uses the scaled distance over total duration: 10000 scales to 13000, and over
			// 3600000 ms gives 13000 / 3600000 / 1000 * 3600000 = 13, above 8.4, so type 5 stays.
			double averageSpeed = adjustedDistance / duration / 1000.0 * TimeUnit.HOURS.toMillis(1);
			if (averageSpeed <= bicycleSpeedThreshold) {
				activityType = 4;
			}
		}
		return activityType;
	}

	/**
	 * Null until some point has an altitude; a single altitude gives 0.
	 */
	public Double getAltitudeRange() {
		if ((minAltitude == null) || (maxAltitude == null)) {
			return null;
		}
		return maxAltitude - minAltitude;
	}

	public LatLngBounds getBounds() {
		return boundsBuilder == null ? null : boundsBuilder.build();
	}

	public double getDistance() {
		return distance;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}
}
