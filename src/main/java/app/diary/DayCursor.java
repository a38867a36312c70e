/*
 * Wraps a database cursor and reads the current row's day, modified time and text by column name;
 * getColumnIndex gives -1 for an absent column, so the query must return all three.
 */
package app.diary;

import android.database.Cursor;
import android.database.CursorWrapper;

public class DayCursor extends CursorWrapper {
    protected final Cursor cursor;

    /**
     * Creates a cursor wrapper.
     *
     * @param cursor The underlying cursor to wrap.
     */
    public DayCursor(Cursor cursor) {
        super(cursor);
        this.cursor = cursor;
    }

    public String getDay() {
        return cursor.getString(cursor.getColumnIndex("day"));
    }

    public long getModifiedTime() {
        return cursor.getLong(cursor.getColumnIndex("modified_time"));
    }

    public String getText() { return cursor.getString(cursor.getColumnIndex("text"));
    }

}
