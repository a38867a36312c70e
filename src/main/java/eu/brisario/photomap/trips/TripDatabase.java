/*
 * Stores trips in a SQLite table keyed by their start and end times, and keeps an FTS4 full-text
 * index in step with it for prefix search over title and descriptions. Callers share one open
 * helper through getInstance and release, which count users and close the database when the count
 * drops to zero. Every write drops the affected index rows before the table changes and re-adds
 * them afterwards. writeTo and readFrom move all trips through a binary stream, and imports merge
 * by modification time.
 */
package eu.brisario.photomap.trips;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.trips.TripComparator;
import app.trips.TripCursor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TripDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, created on the first getInstance and cleared when openCount returns to zero.
     */
    private static TripDatabase instance = null;

    /**
     * Number of getInstance calls not yet matched by release, so every getInstance must be paired
     * with exactly one release.
     */
    private static int openCount = 0;

    private TripDatabase(final Context context) {
        super(context, "Trips", null, 3);
    }

    public static TripDatabase getInstance(final Context context) {
        synchronized (TripDatabase.class) {
            openCount++;
            if (instance == null) {
                // The application context is kept rather than the caller's, because the instance
                // can outlive the component that first asked for it.
                instance = new TripDatabase(context.getApplicationContext());
            }
            return instance;
        }
    }

    public static void release() {
        synchronized (TripDatabase.class) {
            openCount--;
            if (openCount == 0) {
                instance.close();
                instance = null;
            }
        }
    }

    public TripCursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        // Rows come back ordered by start time; getAllTrips still re-sorts with TripComparator.
        Cursor cursor = db.query("trips", null, null, null, null, null, "tfrom");
        return new TripCursor(cursor);
    }

    public TripCursor queryTrip(final long from, final long to) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("trips", null, "tfrom=? AND tto=?", new String[]{Long.toString(from),Long.toString(to)}, null, null, null);
        return new TripCursor(cursor);
    }

    /**
     * Reads every trip into Trip objects, closes the cursor, and returns them sorted by
     * TripComparator.
     */
    public List getAllTrips() {
        TripCursor cursor = queryAll();
        List retval = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            final Trip trip = new Trip(cursor.getTitle(),
                    cursor.getShortDescription(),
                    cursor.getLongDescription(),
                    cursor.getTimeFrom(),
                    cursor.getTimeTo(),
                    cursor.getTimezone());
            retval.add(trip);
        }
        cursor.close();
        retval.sort(new TripComparator());
        return retval;
    }

    /**
     * Same as getAllTrips but over the full-text matches, which come back from SQL in no set
     * order, so the sort here supplies the order.
     */
    public List searchTrips(final String query) {
        TripCursor cursor = queryFts(query);
        List retval = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            final Trip trip = new Trip(cursor.getTitle(),
                    cursor.getShortDescription(),
                    cursor.getLongDescription(),
                    cursor.getTimeFrom(),
                    cursor.getTimeTo(),
                    cursor.getTimezone());
            retval.add(trip);
        }
        cursor.close();
        retval.sort(new TripComparator());
        return retval;
    }

    public TripCursor queryFts(final String query) {
        // A null or empty query falls back to the full trip list rather than matching nothing.
        if (TextUtils.isEmpty(query)) {
            return queryAll();
        }
        final SQLiteDatabase db = getReadableDatabase();
        // Each double quote is doubled, and the trailing star turns the last word into a prefix
        // term, so "rom" also matches "rome".
        final String sanitized = query.replace("\"", "\"\"") + "*";
        final Cursor cursor = db.rawQuery(
                "SELECT * FROM trips WHERE _id IN "
                + "(SELECT docid FROM trips_fts WHERE title MATCH ? OR sdescr MATCH ? OR ldescr MATCH ?)",
                new String[]{sanitized, sanitized, sanitized});
        return new TripCursor(cursor);
    }

    /**
     * Copies the current trips row for the period into the index; if no such row exists, nothing
     * is inserted.
     */
    private void insertFtsRows(final SQLiteDatabase db, final long from, final long to) {
        db.execSQL("INSERT INTO trips_fts(docid, tfrom, tto, title, sdescr, ldescr) "
                + "SELECT _id, tfrom, tto, title, sdescr, ldescr FROM trips "
                + "WHERE tfrom=" + from + " AND tto=" + to + ";");
    }

    /**
     * Must run before the trips row changes: the content-linked FTS4 table reads the row's current
     * values to remove its index entries.
     */
    private void deleteFtsRows(final SQLiteDatabase db, final long from, final long to) {
        db.delete("trips_fts", "tfrom=" + from + " AND tto=" + to, null);
    }

    public boolean exists(final long tfrom, final long tto) {
        final SQLiteDatabase database = getReadableDatabase();
        final Cursor cursor = database.rawQuery("SELECT 1 FROM trips WHERE tfrom=" + tfrom + " AND tto=" + tto, null);
        final boolean retval = cursor.getCount() > 0;
        cursor.close();
        return retval;
    }

    /**
     * Sets or clears the timezone and stamps modified_time with now; the index is dropped first
     * and rebuilt from the updated row.
     */
    public void updateTimezone(final long tripFrom, final long tripTo, final String timezone) {
        final SQLiteDatabase database = getWritableDatabase();
        deleteFtsRows(database, tripFrom, tripTo);
        final ContentValues values = new ContentValues();
        if (timezone == null) {
            values.putNull("timezone");
        } else {
            values.put("timezone", timezone);
        }
        values.put("modified_time", System.currentTimeMillis());
        // CONFLICT_IGNORE makes a conflicting update a no-op instead of an exception.
        database.updateWithOnConflict("trips", values, "tfrom=" + tripFrom + " AND tto=" + tripTo, null, SQLiteDatabase.CONFLICT_IGNORE);
        insertFtsRows(database, tripFrom, tripTo);
    }

    /**
     * Writes one trip, unique per (tripFrom, tripTo). With merge, an existing row is replaced only
     * if it is older; without merge, the new values always win.
     */
    public void saveTrip(final long tripFrom, final long tripTo, final String timezone, final String title, final String shortDescription, final String longDescription, final long modifiedTime, final boolean merge) {
        final SQLiteDatabase database = getWritableDatabase();
        deleteFtsRows(database, tripFrom, tripTo);
        final ContentValues values = new ContentValues();
        values.put("tfrom", tripFrom);
        values.put("tto", tripTo);
        // A null timezone is left out: a merge update keeps the stored zone, while an insert or
        // replace leaves the column NULL.
        if (timezone != null) {
            values.put("timezone", timezone);
        }
        values.put("title", title);
        values.put("sdescr", shortDescription);
        values.put("ldescr", longDescription);
        values.put("modified_time", modifiedTime);
        if (merge) {
            long rowid = -1;
            try {
                // insertOrThrow raises a constraint error when a trip with the same period exists;
                // rowid then stays -1 and the update path runs.
                rowid = database.insertOrThrow("trips", null, values);
            } catch (SQLiteConstraintException ignore) {
            }
            if (rowid == -1) {
                // The modified_time condition keeps the newer data: stored 100, incoming 150
                // overwrites; incoming 90 leaves the row untouched.
                database.update("trips", values, "tfrom=" + tripFrom + " AND tto=" + tripTo + " AND modified_time<" + modifiedTime, null);
            }
        } else {
            // REPLACE deletes the conflicting row and inserts a new one, so the trip gets a fresh
            // _id, which insertFtsRows then uses as its docid.
            database.insertWithOnConflict("trips", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        insertFtsRows(database, tripFrom, tripTo);
    }

    public void deleteTrip(final long tripFrom, final long tripTo) {
        final SQLiteDatabase database = getWritableDatabase();
        deleteFtsRows(database, tripFrom, tripTo);
        database.delete("trips", "tfrom=? AND tto=?", new String[]{Long.toString(tripFrom), Long.toString(tripTo)});
    }

    /**
     * Both periods lose their index rows first. If a trip already holds the destination period,
     * the unique constraint makes the ignored update leave the source row in place; re-adding
     * index rows for both periods then indexes whichever rows exist.
     */
    public void moveTrip(final long srcFrom, final long srcTo, final long destFrom, final long destTo) {
        final SQLiteDatabase database = getWritableDatabase();
        deleteFtsRows(database, srcFrom, srcTo);
        deleteFtsRows(database, destFrom, destTo);
        final ContentValues values = new ContentValues();
        values.put("tfrom", destFrom);
        values.put("tto", destTo);
        values.put("modified_time", System.currentTimeMillis());
        database.updateWithOnConflict("trips", values, "tfrom=" + srcFrom + " AND tto=" + srcTo, null, SQLiteDatabase.CONFLICT_IGNORE);
        insertFtsRows(database, srcFrom, srcTo);
        insertFtsRows(database, destFrom, destTo);
    }

    public void writeTo(final DataOutputStream out) throws IOException {
        try (TripCursor cursor = queryAll()) {
            // Format: marker -1, tag string, version 2, count, then per trip from, to, a timezone
            // flag with an optional zone, title, short and long description, and modified time.
            out.writeInt(-1);
            out.writeUTF("PhotoMap Trips");
            out.writeInt(2);
            out.writeInt(cursor.getCount());
            while (cursor.moveToNext()) {
                out.writeLong(cursor.getTimeFrom());
                out.writeLong(cursor.getTimeTo());
                String timezone = cursor.getTimezone();
                if (timezone != null) {
                    out.writeBoolean(true);
                    out.writeUTF(timezone);
                } else {
                    out.writeBoolean(false);
                }
                out.writeUTF(cursor.getTitle());
                out.writeUTF(cursor.getShortDescription());
                out.writeUTF(cursor.getLongDescription());
                out.writeLong(cursor.getModifiedTime());
            }
        }
    }

    public void readFrom(final DataInputStream in) throws IOException {
        // A leading -1 marks the tagged format; any other value is read as the trip count of the
        // older format, which has no timezone field.
        int data = in.readInt();
        if (data == -1) {
            String id = in.readUTF();
            if (!("PhotoMap Trips".equals(id))) {
                throw new IOException("Unknown content: " + id);
            }
            int vers = in.readInt();
            if (vers != 2) {
                throw new IOException("Version " + vers + " is unknown! Please update PhotoMap!");
            }
            data  = in.readInt();
            for (int i = 0 ; i < data ; i++) {
                final long from = in.readLong();
                final long to = in.readLong();
                // Checked per record without a transaction, so trips saved before a bad record
                // remain stored.
                if (from > to) {
                    throw new IOException("Invalid time period.");
                }
                final boolean hasTimezone = in.readBoolean();
                String timezone = null;
                if (hasTimezone) {
                    timezone = in.readUTF();
                }
                // Java evaluates arguments left to right, so the three strings and the long are
                // read in the order writeTo wrote them.
                saveTrip(from, to, timezone, in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(), true);
            }
        } else {
            for (int i = 0 ; i < data ; i++) {
                final long from = in.readLong();
                final long to = in.readLong();
                if (from > to) {
                    throw new IOException("Invalid time period.");
                }
                saveTrip(from, to, null, in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(), true);
            }
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The UNIQUE (tfrom,tto) constraint is what saveTrip's merge and replace paths and
        // moveTrip's ignored conflict rely on.
        db.execSQL("CREATE TABLE trips (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "tfrom INTEGER NOT NULL, "
                + "tto INTEGER NOT NULL, "
                + "timezone TEXT, "
                + "title TEXT NOT NULL, "
                + "sdescr TEXT NOT NULL, "
                + "ldescr TEXT NOT NULL, "
                + "modified_time INTEGER NOT NULL, "
                + "UNIQUE (tfrom,tto) );");
        db.execSQL("CREATE VIRTUAL TABLE trips_fts USING fts4(content=\"trips\", tfrom, tto, title, sdescr, ldescr)");
        // The rebuild command fills the index from any rows already in trips.
        db.execSQL("INSERT INTO trips_fts(trips_fts) VALUES('rebuild')");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The steps are cumulative: upgrading from version 1 to 3 adds the timezone column and
        // then creates and fills the index.
        if (oldVersion <= 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE trips ADD COLUMN timezone TEXT");
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("CREATE VIRTUAL TABLE trips_fts USING fts4(content=\"trips\", tfrom, tto, title, sdescr, ldescr)");
            db.execSQL("INSERT INTO trips_fts(trips_fts) VALUES('rebuild')");
        }
    }
}
