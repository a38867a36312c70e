/*
 * Prints tracks as KML lines to a PrintWriter that setWriter must supply first. Calls go
 * beginDocument, then for each track beginTrack, writePoint for each point and endTrack, then
 * endDocument. Nothing checks that order, and nothing flushes or closes the writer.
 */
package app.kml;

import app.clock.TrackPoint;

import java.io.PrintWriter;

public class KmlWriter {
    private PrintWriter writer;

    private static String wrapCdata(String str) {
        // Splits every ]]> so the text cannot end the section early: a]]>b becomes
        // <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as a]]>b. A null argument throws
        // NullPointerException.
        return "<![CDATA[" + str.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public void setWriter(PrintWriter printWriter) {
        this.writer = printWriter;
    }

    public void beginTrack() {
        this.writer.println("<Placemark>");
        this.writer.println("<gx:Track>");
        this.writer.println("<altitudeMode>absolute</altitudeMode>");
    }

    public void endTrack() {
        this.writer.println("</gx:Track>");
        this.writer.println("</Placemark>");
    }

    public void endDocument() {
        this.writer.println("</Document>");
        this.writer.println("</kml>");
    }

    public void beginDocument(String name, String description) {
        this.writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Declares the gx prefix that the Track and coord elements use.
        this.writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        this.writer.println("<Document>");
        this.writer.println("<name>" + wrapCdata(name) + "</name>");
        this.writer.println("<description>" + wrapCdata(description) + "</description>");
    }

    public void writePoint(TrackPoint trackPoint) {
        // getTime is boxed as a Long, which DateFormat formats as epoch milliseconds in UTC.
        this.writer.println("<when>" + KmlFormats.timestampFormat.format(Long.valueOf(trackPoint.getTime())) + "</when>");
        PrintWriter printWriter = this.writer;
        StringBuilder builder = new StringBuilder("<gx:coord>");
        builder.append(KmlFormats.coordinateFormat.format(trackPoint.getLongitude()));
        builder.append(" ");
        builder.append(KmlFormats.coordinateFormat.format(trackPoint.getLatitude()));
        // Longitude precedes latitude, the order readCoordinate expects. A null altitude leaves
        // just the two values.
        builder.append(trackPoint.getAltitude() == null ? "" : " " + KmlFormats.altitudeFormat.format(trackPoint.getAltitude()));
        builder.append("</gx:coord>");
        printWriter.println(builder.toString());
    }
}
