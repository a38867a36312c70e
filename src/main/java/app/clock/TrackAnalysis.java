/*
 * Splits time-ordered TrackPoints into moving tracks and stationary stays, finds stays alone,
 * groups stays by place, and spreads stay time over hours and weekdays. buildSegments and
 * findStays share one stay test: two consecutive points less than 100 apart at under 1 km/h open a
 * stay, and later points stay in it while within 100 of its center. clusterPoints gathers
 * LocationClusters into StayPlace groups, the type whose clusters the two histogram methods read.
 * All methods are static and keep no state between calls.
 */
package app.clock;

import geo.GeoPoint2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public abstract class TrackAnalysis {

	/**
	 * Minutes of stay time per hour of day (index 0 to 23) in the given zone, summed over the
	 * place's clusters with seconds dropped. Each hour touched is credited up to its end, then the
	 * last is cut back: 9:40 to 11:15 credits 20, 60 and 60, then hour 11 loses 60 - 15 = 45,
	 * leaving 95 in all.
	 */
	public static float[] hourHistogram(StayPlace segments,
	                                    TimeZone tz) {
		float[] hours = new float[24];
		Arrays.fill(hours, 0f);

		for (Iterator it = segments.getSegments().iterator(); it.hasNext();) {
			LocationCluster segment = (LocationCluster)it.next();
			Calendar startCal = Calendar.getInstance(tz);
			startCal.setTimeInMillis(segment.getStartTime());
			startCal.set(Calendar.SECOND, 0);
			startCal.set(Calendar.MILLISECOND, 0);

			Calendar endCal = Calendar.getInstance(tz);
			endCal.setTimeInMillis(segment.getEndTime());
			endCal.set(Calendar.SECOND, 0);
			endCal.set(Calendar.MILLISECOND, 0);

			int hour;
			do {
				hour = startCal.get(Calendar.HOUR_OF_DAY);
				int min = startCal.get(Calendar.MINUTE);

				hours[hour] += 60 - min;

				startCal.set(Calendar.MINUTE, 0);
				startCal.add(Calendar.HOUR_OF_DAY, 1);
			}
			while (startCal.compareTo(endCal) <= 0);

			// the last hour counted is only filled up to the end minute
			hours[hour] -= 60 - endCal.get(Calendar.MINUTE);
		}

		return hours;
	}

	/**
	 * Same scheme per day: each day touched is credited up to midnight, then the last day is cut
	 * back. Monday 22:30 to Tuesday 01:10 credits 90 and 1440, then Tuesday loses 1440 - 70 =
	 * 1370, leaving 160. DAY_OF_WEEK runs 1 to 7 from Sunday, so index 0 is Sunday.
	 */
	public static float[] weekdayHistogram(StayPlace segments,
	                                       TimeZone tz) {
		float[] weekdays = new float[7];
		Arrays.fill(weekdays, 0);

		for (Iterator it = segments.getSegments().iterator(); it.hasNext();) {
			LocationCluster segment = (LocationCluster)it.next();

			Calendar startCal = Calendar.getInstance(tz);
			startCal.setTimeInMillis(segment.getStartTime());
			startCal.set(Calendar.SECOND, 0);
			startCal.set(Calendar.MILLISECOND, 0);

			Calendar endCal = Calendar.getInstance(tz);
			endCal.setTimeInMillis(segment.getEndTime());
			endCal.set(Calendar.SECOND, 0);
			endCal.set(Calendar.MILLISECOND, 0);

			int weekday;
			do {
				weekday = startCal.get(Calendar.DAY_OF_WEEK);
				int hour = startCal.get(Calendar.HOUR_OF_DAY);
				int min = startCal.get(Calendar.MINUTE);

				weekdays[weekday - 1] += 24 * 60 - 60 * hour - min;

				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.MINUTE, 0);
				startCal.add(Calendar.DAY_OF_MONTH, 1);
			}
			while(startCal.compareTo(endCal) <= 0);

			// the last day counted is only filled up to the end time
			weekdays[weekday - 1] -= 24 * 60 - 60 * endCal.get(Calendar.HOUR_OF_DAY) - endCal.get(Calendar.MINUTE);
		}

		return weekdays;
	}

	/**
	 * Greedy grouping in input order: each cluster joins the nearest existing group that passes
	 * all distance tests or else starts a new group, so the result depends on input order.
	 */
	public static List clusterPoints(List segments) {
		List groups = new ArrayList();

		for (Iterator it = segments.iterator(); it.hasNext();) {
			LocationCluster segment = (LocationCluster)it.next();

			StayPlace bestGroup = null;
			double bestDistance = Double.MAX_VALUE;

			for (Iterator it2 = groups.iterator(); it2.hasNext();) {
				StayPlace group = (StayPlace)it2.next();

				//  Rough pre filter
				double latitudeDistance = GeoPoint2.latitudeGapMiles(group.getCenter(), segment.getCenter());

				// Axis gaps over 120 skip a group before the full distance is computed; only a
				// full distance of at most 60 makes the group a candidate, and on a tie the
				// earlier group wins.
				if (latitudeDistance > 120) {
					continue;
				}

				double longitudeDistance = GeoPoint2.longitudeGapMiles(group.getCenter(), segment.getCenter());

				if (longitudeDistance > 120) {
					continue;
				}

				double distance = GeoPoint2.distance(group.getCenter(), segment.getCenter());

				if (distance > 60) {
					continue;
				}

				if (distance < bestDistance) {
					bestDistance = distance;
					bestGroup = group;
				}
			}

			if (bestGroup == null) {
				groups.add(new StayPlace(segment));
			}
			else {
				bestGroup.addSegment(segment);
			}
		}

		return groups;
	}

	/**
	 * Walks the points once, holding either an open track (currentTrack) or an open stay
	 * (cachedCluster), never both, and appends a TrackSummary or TripSummary as each one closes. A
	 * stay shorter than five minutes that follows a track is undone: its points go back into that
	 * track and the track's summary is taken off the list. Fewer than two points give an empty
	 * list.
	 */
	public static List buildSegments(List points) {
		List segments = new ArrayList();

		List trackPoints = new ArrayList();
        TrackPoint lastPoint = null;
        GeoPoint2 lastPosition = null;
        TrackStatistics currentTrack = null;
		Long currentTrackStartTime = null;
		// Track closed when the current stay opened, kept so a short stay can be merged back; it
		// is set only right after its summary is appended.
		TrackStatistics lastTrack = null;
		Long lastTrackStartTime = null;

		LocationCluster cachedCluster = null;

		for (Iterator it = points.iterator(); it.hasNext();) {
			TrackPoint point = (TrackPoint)it.next();
			GeoPoint2 position = new GeoPoint2(point.getLatitude(), point.getLongitude());

			if (lastPoint == null) {
				lastPoint = point;
				lastPosition = position;
				continue;
			}

			long pointDuration = point.getTime() - lastPoint.getTime();
			
			if (cachedCluster != null) {
				GeoPoint2 center = cachedCluster.getCenter();

				// Both the previous and the current point must lie within 100 of the center for
				// the stay to continue.
				if (GeoPoint2.distance(center, lastPosition) <= 100 &&
						GeoPoint2.distance(center, position) <= 100) {
					
					cachedCluster.addPoint(position.getLatitude(), position.getLongitude(), point.getTime());
					trackPoints.add(point);
				}
				else {
					
					if (cachedCluster.getDuration() < 1000 * 60 * 5 && lastTrack != null) {
						lastTrack.addTrack(trackPoints);
						lastTrack.addSegment(lastPoint, point);
						// Nothing is appended while a stay is open, so the last element is
						// lastTrack's summary; the track then resumes with its old start time.
						segments.remove(segments.size() - 1);
						currentTrack = lastTrack;
						currentTrackStartTime = lastTrackStartTime;
						cachedCluster = null;
					}
					else {
						// The stay runs from its opening point to the last point inside it, and a
						// new track starts on the step that left it.
						TripSummary cluster = new TripSummary(
							currentTrackStartTime,
							lastPoint.getTime(),
							center);
						segments.add(cluster);
						cachedCluster = null;
						currentTrack = new TrackStatistics(lastPoint, point);
						currentTrackStartTime = lastPoint.getTime();
						lastTrack = null;
						lastTrackStartTime = null;
					}
					
					trackPoints.clear();
				}
			}
			else {

				double distance = GeoPoint2.distance(lastPosition, position);
				// Meters per millisecond scaled to km/h: 50 m in 10 minutes gives 0.3, under the
				// stay limit of 1.
				double speed = (pointDuration == 0) ? 0 : (distance / pointDuration) / 1000 * (1000 * 60 * 60);

				Long pointStartTime = lastPoint.getTime();

				if (distance < 100 && speed < 1) {
					
					if (currentTrack != null) {
						
						TrackSummary track = new TrackSummary(
							currentTrackStartTime,
							lastPoint.getTime(),
							currentTrack.getActivityType(),
							currentTrack.getDistance(),
							currentTrack.getMaxSpeed(),
							currentTrack.getAltitudeRange(),
							currentTrack.getBounds());

						segments.add(track);
						lastTrack = currentTrack;
						lastTrackStartTime = currentTrackStartTime;
					}

					// The stay starts on the earlier point of the slow pair, and that time
					// replaces the track start.
					cachedCluster = new LocationCluster(lastPosition.getLatitude(), lastPosition.getLongitude(),
						position.getLatitude(), position.getLongitude(), lastPoint.getTime(), point.getTime());
					trackPoints.add(lastPoint);
					trackPoints.add(point);
					currentTrackStartTime = pointStartTime;
					currentTrack = null;
				}
				else {

					if (currentTrack == null) {
                        currentTrack = new TrackStatistics(lastPoint, point);
						currentTrackStartTime = lastPoint.getTime();
					}
					else {
						currentTrack.addSegment(lastPoint, point);
					}
				}
			}

			lastPoint = point;
			lastPosition = position;
		}

		// At most one of a stay or a track is open here, so at most one final segment is appended.
		if (cachedCluster != null) {
			TripSummary cluster = new TripSummary(
					currentTrackStartTime,
					lastPoint.getTime(),
					cachedCluster.getCenter());
			segments.add(cluster);
		}

		if (currentTrack != null) {
			TrackSummary track = new TrackSummary(
				currentTrackStartTime,
				lastPoint.getTime(),
				currentTrack.getActivityType(),
				currentTrack.getDistance(),
				currentTrack.getMaxSpeed(),
				currentTrack.getAltitudeRange(),
				currentTrack.getBounds());

			segments.add(track);
		}
  		
		return segments;
	}

	/**
	 * Stay search without tracks or merging: a cluster grows while each new point is within 100 of
	 * its center, with no minimum duration.
	 */
	public static List findStays(List points) {
		List clusters = new ArrayList();

		TrackPoint lastPoint = null;
		GeoPoint2 lastPosition = null;

		LocationCluster cluster = null;

		for (Iterator it = points.iterator(); it.hasNext();) {
			TrackPoint point = (TrackPoint)it.next();
			GeoPoint2 position = new GeoPoint2(point.getLatitude(), point.getLongitude());

			if (cluster != null) {
				if (GeoPoint2.distance(cluster.getCenter(), position) <= 100) {
					cluster.addPoint(position.getLatitude(), position.getLongitude(), point.getTime());
				}
				else {
					// The point that leaves a stay only becomes the earlier half of the next
					// candidate pair; it is not tested against the point before it.
					clusters.add(cluster);
					cluster = null;
				}
			}
			else {

				if (lastPoint != null) {

					double distance = GeoPoint2.distance(lastPosition, position);
					double speed = (point.getTime() - lastPoint.getTime() == 0)
						? 0
						: (distance / (point.getTime() - lastPoint.getTime()) / 1000) * (1000 * 60 * 60);

					if (distance < 100 && speed < 1) {
						cluster = new LocationCluster(lastPosition.getLatitude(), lastPosition.getLongitude(),
							position.getLatitude(), position.getLongitude(), lastPoint.getTime(), point.getTime());
					}
				}
			}

			lastPoint = point;
			lastPosition = position;
		}

		if (cluster != null) {
			clusters.add(cluster);
		}

		return clusters;
	}
}
