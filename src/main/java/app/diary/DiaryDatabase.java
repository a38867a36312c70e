/*
 * Stores one diary entry per day string in the SQLite table days, with an FTS4 index days_fts over
 * day and text that the code keeps in step by hand. The helper is a reference-counted singleton:
 * each getInstance must be paired with one release, and the last release closes it. saveEntry and
 * deleteDay drop a day's index row before changing days, and saveEntry rebuilds that row
 * afterwards. exportBackup writes a versioned binary stream, and importBackup reads that format
 * and an older one through saveEntry in backup mode.
 */
package app.diary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.TimeZone;

import app.date.DateCodec;

/**
 * data model of the diary database
 */
public class DiaryDatabase extends SQLiteOpenHelper {
    private static DiaryDatabase instance;
    /**
     * Counts getInstance calls not yet balanced by release; instance is closed and cleared when it
     * drops back to zero.
     */
    private static int refCount;

    private final Context context;

    private DiaryDatabase(Context context) {
        // Schema version 4: opening a file with a lower version runs onUpgrade.
        super(context, "Diary", null, 4);
        this.context = context;
    }

    public static void release() {
        synchronized (DiaryDatabase.class) {
            // Only the release that balances the last outstanding getInstance closes the helper,
            // and the next getInstance builds a fresh one.
            if (--refCount == 0) {
                instance.close();
                instance = null;
            }
        }
    }

    public static DiaryDatabase getInstance(Context context) {
        synchronized (DiaryDatabase.class) {
            ++refCount;

            // The application context is kept, so the shared helper does not hold on to whichever
            // component asked first.
            if (instance == null)
                instance = new DiaryDatabase(context.getApplicationContext());

            return instance;
        }
    }

    public DayCursor search(String query) {
        if (TextUtils.isEmpty(query))
            return queryAll();

        // in-word (prefix) search
        query = query.replace("\"", "\"\"") + '*';

        // The escaped term with '*' is bound to MATCH as a prefix search, so "walk" finds
        // "walking". The docids it returns pick full rows from days.
        return new DayCursor(getReadableDatabase().rawQuery("SELECT * FROM days WHERE _id IN (SELECT docid FROM days_fts WHERE text MATCH ?)", new String[]{query}));
    }

    public void saveEntry(String day, String text, long modifiedTime, boolean isBackup) {
        SQLiteDatabase db = getWritableDatabase();

        // The index row is dropped first and rebuilt at the end from whatever days holds
        // afterwards, so it matches the table whether the write inserts, updates or changes
        // nothing.
        db.delete("days_fts", "day=?", new String[]{day});

        final ContentValues cv = new ContentValues();
        cv.put("day", day);
        cv.put("text", text);
        cv.put("modified_time", modifiedTime);

        if (isBackup) {
            // insert returns -1 when UNIQUE(day) rejects the row. With 100 stored, a backup entry
            // at 150 replaces it and one at 90 leaves it.
            if (db.insert("days", null, cv) == -1)
                // the day already exists: overwrite it only if the stored entry is older
                db.update("days", cv, "day=? AND modified_time<" + modifiedTime, new String[]{day});
        } else
            // replace on conflict
            db.insertWithOnConflict("days", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // The row's _id becomes the docid, which search uses to join back to days.
        db.execSQL("INSERT INTO days_fts(docid, day, text) SELECT _id, day, text FROM days WHERE day=?;", new Object[]{day});
    }

    public void exportBackup(DataOutputStream outputStream) throws IOException {
        // The -1 signals a new backup format version
        outputStream.writeInt(-1);

        // greeting message, to check that this is a Diary backup and not some other
        // random binary file
        outputStream.writeUTF("PhotoMap Diary");

        // version number
        final int version = 2;
        // After the -1 and the greeting, importBackup accepts only this version.
        outputStream.writeInt(version);

        try (DayCursor cursor = queryAll()) {
            // The count comes first so the reader knows how many day/text/time records follow, in
            // day order.
            outputStream.writeInt(cursor.getCount());

            while (cursor.moveToNext()) {
                outputStream.writeUTF(cursor.getDay());
                outputStream.writeUTF(cursor.getText());
                // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form
                // exceeds 65535 bytes.
                outputStream.writeLong(cursor.getModifiedTime());
            }
        }
    }

    public void printEntries(PrintWriter writer) throws ParseException {
        // copy to local variables
        final Context context = this.context;

        final DateFormat recordDateFormat = DateCodec.dayFormat(TimeZone.getDefault());
        final DateFormat printDateFormat = android.text.format.DateFormat.getLongDateFormat(context);

        try (DayCursor cursor = queryAll()) {
            while (cursor.moveToNext()) {
                final String dayString = cursor.getDay();
                // Each entry prints two lines, the date in the device's long format and then its
                // text. A day string the DateCodec format cannot parse stops the loop with
                // ParseException.
                writer.println(printDateFormat.format(recordDateFormat.parse(dayString)));
                writer.println(cursor.getText());
            }
        }
    }

    /**
     * At most one row comes back because day is unique. The caller closes the cursor.
     */
    public DayCursor findByDay(String day) {
        final Cursor cursor = getReadableDatabase().query("days", null,
                "day=?", new String[]{day},
                null, null, null);
        return new DayCursor(cursor);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE days (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                // "day" is unique
                + "day TEXT NOT NULL, "
                + "text TEXT NOT NULL, modified_time INTEGER NOT NULL, "
                + "UNIQUE (day) "
                + ");");

        db.execSQL("CREATE VIRTUAL TABLE days_fts USING fts4(content=\"days\", day, text)");
        // Fills the index from the days table.
        db.execSQL("INSERT INTO days_fts(days_fts) VALUES('rebuild')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The index is dropped and rebuilt from days, which itself is left as it is.
        if (oldVersion <= 3 && newVersion >= 4) {
            db.execSQL("DROP TABLE IF EXISTS days_fts");
            db.execSQL("CREATE VIRTUAL TABLE days_fts USING fts4(content=\"days\", day, text)");
            db.execSQL("INSERT INTO days_fts(days_fts) VALUES('rebuild')");
        }
    }

    /**
     * Queries all diary entries, sorted by day.
     *
     * @return a {@link DayCursor}
     */
    public DayCursor queryAll() {
        final SQLiteDatabase db = getReadableDatabase();
        // Sorting is by the day text, so entries come out in the text order of their day strings.
        final Cursor cursor = db.query("days", null, null, null, null, null, "day");
        return new DayCursor(cursor);
    }

    public void deleteDay(String timestamp) {
        final SQLiteDatabase db = getWritableDatabase();

        db.delete("days_fts", "day=?", new String[]{timestamp});
        db.delete("days", "day=?", new String[]{timestamp});
    }

    public void importBackup(DataInputStream inputStream) throws IOException {
        // Either the -1 marker of the versioned format or, in the old format, the entry count.
        int value = inputStream.readInt();

        if (value == -1) {
            final String heading = inputStream.readUTF();
            if (!"PhotoMap Diary".equals(heading))
                throw new IOException("Unknown content: " + heading);

            final int version = inputStream.readInt();

            switch (version) {
                case 2:
                    value = inputStream.readInt();
                    for (int i = 0; i < value; i++) {
                        String day = inputStream.readUTF();
                        String text = inputStream.readUTF();
                        long modifiedTime = inputStream.readLong();

                        // In backup mode an existing day is overwritten only by a newer entry.
                        saveEntry(day, text, modifiedTime, true);
                    }
                    break;

                default:
                    throw new IOException("Version " + version + " is unknown! Please update PhotoMap!");
            }
        } else {
            // old format: the first number we read was the number of
            // diary entries

            final Format cal = DateCodec.dayFormat(TimeZone.getDefault());

            for (int i = 0; i < value; ++i) {
                // Old backups store the day as a millisecond time, which DateFormat.format turns
                // into a day string in the default time zone.
                long day = inputStream.readLong();

                String text = inputStream.readUTF();

                long modifiedTime = inputStream.readLong();

                saveEntry(cal.format(day), text, modifiedTime, true);
            }
        }
    }
}
