package app.clock;

import android.location.Location;

import java.lang.reflect.Field;

/** Logged positions for tests, and a fresh position store. */
public final class Tracks {

    private Tracks() {
    }

    public static TrackPoint point(final long time, final double lat, final double lng, final Double alt) {
        final Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lng);
        if (alt != null) {
            location.setAltitude(alt);
        }
        return new TrackPoint(location);
    }

    /** Drops the store singleton, which keeps the context (and files) of the test that made it. */
    public static void forgetPositionStore() throws Exception {
        final Field instance = RecordStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
