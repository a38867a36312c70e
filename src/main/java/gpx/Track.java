package gpx;

import java.util.List;

/**
 * This class represents a GPX track.
 */
public class Track {

	private final String name;

	private final String desc;

	/**
	 * Holds the points of all segments in reading order.
	 */
	private final List points;

	/**
	 * The list is stored as given, not copied.
	 */
	Track(final String name, final String desc, final List points) {

		this.name = name;
		this.desc = desc;
		this.points = points;
	}

	/**
	 * Returns description of the track, or null if absent.
	 *
	 * @return description of the track, or null if absent
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Returns name of the track, or null if absent.
	 *
	 * @return name of the track, or null if absent
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the list of track points.
	 *
	 * @return the list of track points
	 */
	public List getPoints() {
		return points;
	}

}
