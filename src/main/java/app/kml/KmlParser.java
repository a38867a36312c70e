/*
 * Reads a KML stream into a flat list of Track objects, one for each Track element inside any
 * Placemark inside any Document under the kml root. parseKml walks the root's children, and
 * readDocument and readPlacemark descend one level each. readTrack pairs each when timestamp with
 * the coord that follows it. Unknown elements at every level are skipped whole. Each helper must
 * return with the parser on its own element's end tag, because every loop stops at the first end
 * tag it meets.
 */
package app.kml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class KmlParser {
    private static String readAltitudeMode(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String text;
        // Event types follow XmlPullParser: 2 is START_TAG, 3 is END_TAG and 4 is TEXT. readTrack
        // discards the returned text, so the call only consumes the element.
        xmlPullParser.require(2, null, "altitudeMode");
        if (xmlPullParser.next() == 4) {
            text = xmlPullParser.getText();
            xmlPullParser.nextTag();
        } else {
            text = null;
        }
        xmlPullParser.require(3, null, "altitudeMode");
        return text;
    }

    private static List readDocument(XmlPullParser xmlPullParser) throws IOException, ParseException, XmlPullParserException {
        ArrayList arrayList = new ArrayList();
        // Each nested start tag goes to readPlacemark or skip, and both end on that element's end
        // tag, so the next end tag this loop sees is the Document's own.
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() != 2) {
                continue;
            } else if ("Placemark".equals(xmlPullParser.getName())) {
                arrayList.addAll(readPlacemark(xmlPullParser));
            } else {
                skip(xmlPullParser);
            }
        }
        return arrayList;
    }

    private static List readPlacemark(XmlPullParser xmlPullParser) throws IOException, ParseException, XmlPullParserException {
        ArrayList arrayList = new ArrayList();
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() != 2) {
                continue;
            } else if ("Track".equals(xmlPullParser.getName())) {
                arrayList.add(readTrack(xmlPullParser));
            } else {
                skip(xmlPullParser);
            }
        }
        return arrayList;
    }

    private static Track readTrack(XmlPullParser xmlPullParser) throws IOException, ParseException, XmlPullParserException {
        ArrayList arrayList = new ArrayList();
        Date date = null;
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() != 2) {
                continue;
            }
            switch (xmlPullParser.getName()) {
                case "when":
                    // Only the latest when is kept. Two whens in a row leave the second, and a
                    // coord with no when since the previous coord gets a null timestamp.
                    date = readTimestamp(xmlPullParser);
                    break;
                case "coord":
                    arrayList.add(readCoordinate(date, xmlPullParser));
                    // a timestamp only applies to the coordinate that follows it
                    date = null;
                    break;
                case "altitudeMode":
                    readAltitudeMode(xmlPullParser);
                    break;
                default:
                    skip(xmlPullParser);
                    break;
            }
        }
        return new Track(arrayList);
    }

    private static TrackPoint readCoordinate(Date date, XmlPullParser xmlPullParser) throws IOException, ParseException, XmlPullParserException {
        Number longitude;
        Number latitude;
        Number altitude;
        xmlPullParser.require(2, null, "coord");
        // An empty element yields END_TAG here instead of TEXT, which leaves all three values
        // null.
        if (xmlPullParser.next() == 4) {
            // The text is longitude, latitude and an optional altitude, separated by single
            // spaces, in the order KmlWriter writes them: "13.4 52.5 34" gives longitude 13.4,
            // latitude 52.5 and altitude 34. Fewer than two values throws
            // ArrayIndexOutOfBoundsException, and an unparsable number throws ParseException.
            String[] split = xmlPullParser.getText().split(" ");
            longitude = KmlFormats.coordinateFormat.parse(split[0]);
            latitude = KmlFormats.coordinateFormat.parse(split[1]);
            // the altitude is optional
            altitude = split.length > 2 ? KmlFormats.altitudeFormat.parse(split[2]) : null;
            xmlPullParser.nextTag();
        } else {
            longitude = null;
            latitude = null;
            altitude = null;
        }
        xmlPullParser.require(3, null, "coord");
        // TrackPoint takes latitude before longitude, the reverse of the text order.
        return new TrackPoint(latitude, longitude, date, altitude);
    }

    private static Date readTimestamp(XmlPullParser xmlPullParser) throws IOException, ParseException, XmlPullParserException {
        Date date;
        xmlPullParser.require(2, null, "when");
        if (xmlPullParser.next() == 4) {
            // Expects whole seconds, or milliseconds as KmlWriter writes them, followed by a
            // literal Z, read as UTC; any other text throws ParseException.
            String text = xmlPullParser.getText();
            // A dot selects the millisecond pattern: a time part such as 10:15:30.250Z parses with
            // timestampFormat, and 10:15:30Z parses with secondsTimestampFormat.
            date = (text.indexOf('.') < 0 ? KmlFormats.secondsTimestampFormat : KmlFormats.timestampFormat).parse(text);
            xmlPullParser.nextTag();
        } else {
            date = null;
        }
        xmlPullParser.require(3, null, "when");
        return date;
    }

    // Skips the current start tag together with all of its nested elements.
    private static void skip(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        if (xmlPullParser.getEventType() == 2) {
            // Depth counts open elements. For <a><b/></a> starting on a, b's start makes 2, b's
            // end 1 and a's end 0, which leaves the parser on a's end tag as the calling loops
            // expect.
            int depth = 1;
            while (depth != 0) {
                int next = xmlPullParser.next();
                if (next == 2) {
                    depth++;
                } else if (next == 3) {
                    depth--;
                }
            }
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * A ParseException from any coordinate or timestamp aborts the whole parse, and no partial
     * list is returned.
     */
    public static List parseKml(InputStream inputStream) throws IOException, ParseException, XmlPullParserException {
        ArrayList arrayList = new ArrayList();
        XmlPullParser newPullParser = Xml.newPullParser();
        // A null encoding makes the parser detect the encoding from the stream.
        newPullParser.setInput(inputStream, null);
        // Moves to the first start tag. require then throws XmlPullParserException unless that tag
        // is kml.
        newPullParser.nextTag();
        newPullParser.require(2, null, "kml");
        while (newPullParser.next() != 3) {
            if (newPullParser.getEventType() != 2) {
                continue;
            } else if (newPullParser.getName().equals("Document")) {
                arrayList.addAll(readDocument(newPullParser));
            } else {
                skip(newPullParser);
            }
        }
        return arrayList;
    }
}
