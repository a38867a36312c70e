package app.ui;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Labels of time zones for lists and headers.
 */
public final class TimeZoneFormat {
    private TimeZoneFormat() {
    }

    /**
     * The zone's standard short name, e.g. "CET" (or "GMT+03:00" where the locale has none).
     * Zones with the same name read the same, so it serves to compare zones for display.
     */
    public static String getName(final TimeZone zone) {
        return zone.getDisplayName(false, TimeZone.SHORT);
    }

    /** The short name in force at date, e.g. "CEST" in summer. */
    public static String format(final TimeZone zone, final Date date) {
        return zone.getDisplayName(zone.inDaylightTime(date), TimeZone.SHORT);
    }

    /** The zone's standard offset from GMT, e.g. "GMT+01:00" or "GMT-03:30". */
    public static String getGroup(final TimeZone zone) {
        final int minutes = zone.getRawOffset() / 60000;
        final int abs = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+', abs / 60, abs % 60);
    }

    /** The zone's long name, e.g. "Central European Standard Time". */
    public static String getDisplayName(final TimeZone zone) {
        return zone.getDisplayName();
    }
}
