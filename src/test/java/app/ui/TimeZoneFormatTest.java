package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import app.clock.RecordStore;
import app.database.ObjectDatabase;
import app.node.NodeId;
import geo.GeoPoint2;

/**
 * The time-zone scan: a position's zone is that of the nearest principal location, and each day
 * gets the zone of its photos unless it has one already.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneFormatTest {
    private static final NodeId NODE = new NodeId(new byte[]{5, 6});

    /** A photo taken at the wall-clock time given (read as UTC fields, like EXIF dates). */
    private static void photo(final ObjectDatabase db, final String name, final int day, final GeoPoint2 at) {
        final Calendar wallClock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wallClock.clear();
        wallClock.set(2024, Calendar.MARCH, day, 23, 30);
        db.upsertPhotoSafe(NODE, "file:///sdcard/DCIM/" + name, name, wallClock.getTime(), true, false, at);
    }

    @Test
    public void scanStoresTheZoneOfEachDayWithoutOne() {
        final Context context = RuntimeEnvironment.getApplication();
        final ObjectDatabase db = ObjectDatabase.getInstance(context);
        try {
            photo(db, "opera.jpg", 10, new GeoPoint2(-33.8568, 151.2153));
            photo(db, "gate.jpg", 12, new GeoPoint2(52.5163, 13.3777));
            photo(db, "market.jpg", 14, new GeoPoint2(-23.55, -46.63));
            db.storeTimezone("2024-03-12", "Europe/Lisbon");

            TimeZoneFormat.scanTimeZones(context, NODE, RecordStore.getInstance(context), null);

            // 23:30 on the 10th in Sydney is still the 10th there
            assertEquals("Australia/Sydney", db.loadTimezone("2024-03-10"));
            assertEquals("set before: kept", "Europe/Lisbon", db.loadTimezone("2024-03-12"));
            // west of Greenwich and south of the equator: the nearest principal location
            assertEquals("America/Sao_Paulo", db.loadTimezone("2024-03-14"));
        } finally {
            ObjectDatabase.release();
        }
    }
}
