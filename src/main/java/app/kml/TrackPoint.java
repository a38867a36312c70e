/*
 * Holds one sample read by KmlParser in final fields. Latitude and longitude are null for an empty
 * coord, altitude is null for two-value text, and timestamp is null when no when precedes the
 * coord.
 */
package app.kml;

import java.util.Date;

public class TrackPoint {
    final Number altitude;
    final Number latitude;
    final Number longitude;
    final Date timestamp;

    public TrackPoint(Number latitude, Number longitude, Date timestamp, Number altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.altitude = altitude;
    }

    public Number getAltitude() {
        return this.altitude;
    }

    public Number getLatitude() {
        return this.latitude;
    }

    public Number getLongitude() {
        return this.longitude;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }
}
