/*
 * Keeps the shared number and date formatters that KmlWriter uses to write track points and
 * KmlParser uses to read them back. The static block finishes setting up all four. The date
 * patterns quote Z as a literal, and the UTC zone fixes how the time fields are read.
 */
package app.kml;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

abstract class KmlFormats {
    static final NumberFormat altitudeFormat;

    static final SimpleDateFormat secondsTimestampFormat;
    static final NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.ENGLISH);
    static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        altitudeFormat = numberFormat;
        secondsTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        numberFormat.setMaximumFractionDigits(6);
        numberFormat.setGroupingUsed(false);
        coordinateFormat.setMaximumFractionDigits(6);
        // Three integer digits fit longitudes up to 180. With the six-digit fraction cap,
        // 12.3456789 formats as 12.345679.
        coordinateFormat.setMaximumIntegerDigits(3);
        coordinateFormat.setGroupingUsed(false);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        secondsTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
