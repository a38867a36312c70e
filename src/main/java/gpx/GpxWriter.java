/*
 * Writes GPX 1.1 XML text to a PrintWriter through calls the caller must put in order: setWriter,
 * writeHeader, then writeTrack, writeTrackSegment, writePoint for each point, endTrackSegment and
 * endTrack, and finally endGpx. Nothing tracks nesting, so a missing or misplaced end call yields
 * malformed XML. Numbers and times are formatted with the shared GpxFormats instances.
 */
package gpx;

import app.clock.TrackPoint;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * This class writes out data as a GPX format.
 */
public class GpxWriter {

	/**
	 * Stays null until setWriter is called, so every write method throws NullPointerException
	 * before that.
	 */
	private PrintWriter writer;

	/**
	 * @param printWriter the writer to set
	 */
	public void setWriter(final PrintWriter printWriter) {
		this.writer = printWriter;
	}

	public void writeTrack() {
		this.writer.println("<trk>");
	}

	public void writeTrackSegment() {
		this.writer.println("<trkseg>");
	}

	public void endTrack() {
		this.writer.println("</trk>");
	}

	public void endTrackSegment() {
		this.writer.println("</trkseg>");
	}
	
	public void endGpx() {
		this.writer.println("</gpx>");
	}
	/**
	 * Writes the XML declaration and the opening gpx element.
	 */
	public void writeHeader() {

		// The declaration names the platform default charset, so the PrintWriter must encode with
		// that same charset for the file to decode correctly.
		this.writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
		this.writer.println("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>");
		this.writer.println("<gpx");
		this.writer.println(" version=\"1.1\"");
		this.writer.println(" creator=\"PhotoMap for Android\"");
		this.writer.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		this.writer.println(" xmlns=\"http://www.topografix.com/GPX/1/1\"");
		this.writer.print(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
		this.writer.print(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
		this.writer.print("http://www.topografix.com/GPX/1/1/gpx.xsd ");
		this.writer.print("http://www.topografix.com/GPX/Private/TopoGrafix/0/1 ");
		this.writer.println("http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
	}
	
	public void writePoint(TrackPoint trackPoint) {
		
		// Coordinates are rounded to six fraction digits, so 12.3456789 is written as 12.345679.
		this.writer.print("<trkpt lat=\"" + GpxFormats.coordinateFormat.format(trackPoint.getLatitude()) + "\" " +
				"lon=\"" + GpxFormats.coordinateFormat.format(trackPoint.getLongitude()) + "\">");

		// The time is written in UTC with a +0000 offset.
		this.writer.print("<time>" + GpxFormats.timeFormat.format(new Date(trackPoint.getTime())) + "</time>");
		
		// Elevation is omitted when absent, and speed is never written, so a point read back has
		// null speed.
		if (trackPoint.getAltitude() != null) {
			this.writer.print("<ele>" + GpxFormats.elevationFormat.format(trackPoint.getAltitude()) + "</ele>");
		}
		
		this.writer.println("</trkpt>");		
	}
}
