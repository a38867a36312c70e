/*
 * Holds the points KmlParser read from one Track element, in document order.
 */
package app.kml;

import java.util.List;

public class Track {
    private final List points;

    Track(List points) {
        this.points = points;
    }

    public List getPoints() {
        return this.points;
    }
}
