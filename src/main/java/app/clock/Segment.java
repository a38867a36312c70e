/*
 * Read-only timed stretch of a track with distance, speeds and optional altitude.
 */
package app.clock;

public interface Segment {

	long getDuration();
	long getStartTime();
	long getEndTime();

	double getDistance();
	double getMaxSpeed();
	double getAverageSpeed();

	Double getAltitude();
}
