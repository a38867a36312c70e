package gpx;

import java.util.Date;

/**
 * This class represents a GPX track point.
 */
public class TrackPoint {

	/**
	 * Parsed values are Long or Double, e.g. "12" gives a Long and "12.5" a Double.
	 */
	final Number lat;

	final Number lon;

	/**
	 * Never null when built by GpxReader.
	 */
	final Date time;

	/**
	 * Null when the point had no elevation.
	 */
	final Number ele;

	/**
	 * Null when the point had no speed.
	 */
	final Number speed;

	public TrackPoint(final Number lat, final Number lon, final Date time, final Number ele, final Number speed) {

		this.lat = lat;
		this.lon = lon;
		this.time = time;
		this.ele = ele;
		this.speed = speed;
	}

	/**
	 * Returns the elevation coordinate.
	 *
	 * @return the elevation coordinate
	 */
	public Number getEle() {
		return ele;
	}

	/**
	 * Returns the latitude coordinate.
	 *
	 * @return the latitude coordinate
	 */
	public Number getLat() {
		return lat;
	}

	/**
	 * Returns the longitude coordinate.
	 *
	 * @return the longitude coordinate
	 */
	public Number getLon() {
		return lon;
	}

	/**
	 * Returns the speed.
	 *
	 * @return the speed
	 */
	public Number getSpeed() {
		return speed;
	}

	/**
	 * Returns the time stamp.
	 *
	 * @return the time stamp
	 */
	public Date getTime() {
		return time;
	}

}
