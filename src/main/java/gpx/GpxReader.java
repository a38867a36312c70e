/*
 * Turns a GPX document into a list of Track objects with a pull parser that walks down the element
 * tree. parse finds each trk, readTrack gathers its name, desc and the points of its trkseg
 * children, and readTrackPoint builds each TrackPoint from lat/lon attributes and ele, speed and
 * time children. Each reader starts on its own start tag and returns on the matching end tag, so
 * the caller's next() call moves past it. Unknown elements at any level are consumed by skipTag,
 * and checked errors inside a track point escape unchecked through sneakyThrow.
 */
package gpx;

import android.util.Xml;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class GpxReader {

	/**
	 * Returns the tracks in document order; the list is empty if the root has no trk children.
	 */
	public static List parse(final InputStream in) throws IOException, XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		parser.nextTag();
		// Fails unless the first tag in the stream is gpx.
		parser.require(XmlPullParser.START_TAG, null, "gpx");

		final List tracks = new ArrayList();
		// The loop stops at the root's closing tag; text and whitespace events between children
		// fall through to continue.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();
			if (name.equals("trk")) {
				tracks.add(readTrack(parser));
			} else {
				skipTag(parser);
			}
		}

		return tracks;
	}

	private static String readDesc(final XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "desc");
		String text = null;
		// An empty element yields END_TAG straight away and leaves text null; otherwise nextTag
		// moves from the text to the closing tag so that require can check it.
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, "desc");
		return text;
	}

	private static Number readEle(final XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "ele");
		Number ele = null;
		if (parser.next() == XmlPullParser.TEXT) {
			// Throws ParseException when the text is not a number.
			ele = GpxFormats.elevationFormat.parse(parser.getText());
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, "ele");
		return ele;
	}

	private static String readName(final XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "name");
		String text = null;
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, "name");
		return text;
	}

	private static Number readSpeed(final XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "speed");
		Number speed = null;
		if (parser.next() == XmlPullParser.TEXT) {
			speed = GpxFormats.speedFormat.parse(parser.getText());
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, "speed");
		return speed;
	}

	private static Date readTime(final XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "time");
		Date time = null;
		if (parser.next() == XmlPullParser.TEXT) {
			// Builds a new ISO8601DateFormat on each call rather than sharing
			// GpxFormats.timeFormat.
			time = new ISO8601DateFormat().parse(parser.getText());
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, "time");
		return time;
	}

	/**
	 * Called on a trk start tag. Points from every trkseg are appended to one flat list, so
	 * segment boundaries are lost; if name or desc appears twice, the last one wins.
	 */
	private static Track readTrack(final XmlPullParser parser) throws IOException, XmlPullParserException {
		final List points = new ArrayList();
		String desc = null;
		String name = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tagName = parser.getName();
			switch (tagName) {
				case "trkseg":
					points.addAll(readTrackSegment(parser));
					break;
				case "desc":
					desc = readDesc(parser);
					break;
				case "name":
					name = readName(parser);
					break;
				default:
					skipTag(parser);
					break;
			}
		}

		return new Track(name, desc, points);
	}

	/**
	 * Called on a trkpt start tag; ele and speed stay null when absent, but time is required.
	 */
	private static TrackPoint readTrackPoint(final XmlPullParser parser) {
		try {
			final Number lat = GpxFormats.coordinateFormat.parse(parser.getAttributeValue(null, "lat"));
			final Number lon = GpxFormats.coordinateFormat.parse(parser.getAttributeValue(null, "lon"));
			Number ele = null;
			Date time = null;
			Number speed = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				switch (parser.getName()) {
					case "ele":
						ele = readEle(parser);
						break;
					case "speed":
						speed = readSpeed(parser);
						break;
					case "time":
						time = readTime(parser);
						break;
					default:
						skipTag(parser);
						break;
				}
			}
			// The IOException is raised through sneakyThrow below, like any ParseException from
			// the child readers.
			if (time == null) {
				throw new IOException("GPX track point has no time stamp.");
			}
			return new TrackPoint(lat, lon, time, ele, speed);
		} catch (final Throwable e) {
			// Because sneakyThrow always throws, the leading throw only tells the compiler that no
			// value is returned.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Called on a trkseg start tag; returns its points in order, empty if it has none.
	 */
	private static List readTrackSegment(final XmlPullParser parser) throws IOException, XmlPullParserException {
		final List points = new ArrayList();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tagName = parser.getName();
			if (tagName.equals("trkpt")) {
				points.add(readTrackPoint(parser));
			} else {
				skipTag(parser);
			}
		}

		return points;
	}

	/**
	 * Consumes a whole subtree by counting depth. For <a><b/></a>, the b start tag raises depth to
	 * 2, its end tag lowers it to 1, and the a end tag brings it to 0, leaving the parser on that
	 * end tag.
	 */
	private static void skipTag(final XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Rethrows the given throwable unchanged, including checked exceptions, without declaring them.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions pass through
		// undeclared.
		throw (T) thrown;
	}

}
