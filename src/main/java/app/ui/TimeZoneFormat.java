package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.clock.RecordStore;
import app.clock.TrackPoint;
import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.date.DateCodec;
import app.node.NodeId;
import eu.brisario.photomap.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

    /** Shows an error of the time-zone scan; runs on the UI thread (see ErrorNotifier). */
    public static void showError(final Context context, final IOException e) {
        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Gives every day with positions but no stored zone the zone found at most of its positions:
     * the located photos and videos of node, and the logged positions of store. A position's zone
     * is the one whose principal location (tzdata zone.tab) is nearest; its day is the local day
     * there. Runs on the caller's thread; onDone, if any, runs at the end.
     */
    public static void scanTimeZones(final Context context, final NodeId node, final RecordStore store, final Runnable onDone) {
        final ZoneLocator locator = new ZoneLocator(context);
        final Map<String, Map<String, Integer>> votes = new HashMap<>();
        final ObjectDatabase db = ObjectDatabase.getInstance(context);
        try {
            final MediaCursor cursor = db.queryLocatedObjects(node);
            try {
                while (cursor.moveToNext()) {
                    final TimeZone zone = locator.zoneAt(cursor.getLatitude(), cursor.getLongitude());
                    // A photo's time is its local wall-clock time, read in the zone of its place.
                    final Date date = zone == null ? null : cursor.getDate(zone);
                    if (date != null) {
                        vote(votes, DateCodec.dayFormat(zone).format(date), zone.getID());
                    }
                }
            } finally {
                cursor.close();
            }
            final Long first = store.earliestTimestamp();
            if (first != null) {
                final long day = 24 * 60 * 60 * 1000L;
                // One UTC day (one log file) at a time.
                for (long from = first - first % day; from <= System.currentTimeMillis(); from += day) {
                    for (final TrackPoint point : store.readRange(from, from + day - 1)) {
                        final TimeZone zone = locator.zoneAt(point.getLatitude(), point.getLongitude());
                        if (zone != null) {
                            vote(votes, DateCodec.dayFormat(zone).format(new Date(point.getTime())), zone.getID());
                        }
                    }
                }
            }
            for (final Map.Entry<String, Map<String, Integer>> entry : votes.entrySet()) {
                // Zones stored before (also those the user set) stay.
                if (db.loadTimezone(entry.getKey()) == null) {
                    db.storeTimezone(entry.getKey(), mostVoted(entry.getValue()));
                }
            }
        } catch (IOException e) {
            new Handler(Looper.getMainLooper()).post(new ErrorNotifier(context, e));
        } finally {
            ObjectDatabase.release();
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    private static void vote(final Map<String, Map<String, Integer>> votes, final String day, final String zoneId) {
        Map<String, Integer> zones = votes.get(day);
        if (zones == null) {
            zones = new HashMap<>();
            votes.put(day, zones);
        }
        final Integer count = zones.get(zoneId);
        zones.put(zoneId, count == null ? 1 : count + 1);
    }

    private static String mostVoted(final Map<String, Integer> zones) {
        String best = null;
        int bestCount = 0;
        for (final Map.Entry<String, Integer> entry : zones.entrySet()) {
            if (entry.getValue() > bestCount || (entry.getValue() == bestCount && entry.getKey().compareTo(best) < 0)) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    /**
     * The zones of tzdata's zone.tab (raw resource zone_tab) with their principal locations as
     * unit vectors; the nearest location on the sphere is the one with the largest dot product.
     */
    static final class ZoneLocator {
        private final List<TimeZone> zones = new ArrayList<>();
        private final List<double[]> points = new ArrayList<>();
        private double lastLatitude = Double.NaN;
        private double lastLongitude = Double.NaN;
        private TimeZone lastZone;

        ZoneLocator(final Context context) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.zone_tab), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String[] fields = line.split("\t");
                    if (line.startsWith("#") || fields.length < 3) continue;
                    final TimeZone zone = TimeZone.getTimeZone(fields[2]);
                    // Zones this device does not know come back as GMT: left out.
                    if (!zone.getID().equals(fields[2])) continue;
                    // "+4230+00131" or with seconds "+404251-0740023": the longitude starts at the
                    // second sign.
                    int split = 1;
                    while (fields[1].charAt(split) != '+' && fields[1].charAt(split) != '-') split++;
                    zones.add(zone);
                    points.add(vector(degrees(fields[1].substring(0, split), 3), degrees(fields[1].substring(split), 4)));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** ISO 6709 sign, degrees (degreeDigits), minutes and optional seconds. */
        private static double degrees(final String value, final int degreeDigits) {
            final double sign = value.charAt(0) == '-' ? -1 : 1;
            double result = Integer.parseInt(value.substring(1, degreeDigits))
                    + Integer.parseInt(value.substring(degreeDigits, degreeDigits + 2)) / 60.0;
            if (value.length() > degreeDigits + 2) {
                result += Integer.parseInt(value.substring(degreeDigits + 2)) / 3600.0;
            }
            return sign * result;
        }

        private static double[] vector(final double latitude, final double longitude) {
            final double lat = Math.toRadians(latitude);
            final double lon = Math.toRadians(longitude);
            return new double[]{Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
        }

        /** The zone nearest to the position; positions a few hundred metres apart reuse it. */
        TimeZone zoneAt(final double latitude, final double longitude) {
            if (Math.abs(latitude - lastLatitude) < 0.005 && Math.abs(longitude - lastLongitude) < 0.005) {
                return lastZone;
            }
            final double[] p = vector(latitude, longitude);
            TimeZone nearest = null;
            double best = -2;
            for (int i = 0; i < points.size(); i++) {
                final double[] q = points.get(i);
                final double dot = p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
                if (dot > best) {
                    best = dot;
                    nearest = zones.get(i);
                }
            }
            lastLatitude = latitude;
            lastLongitude = longitude;
            lastZone = nearest;
            return nearest;
        }
    }
}
