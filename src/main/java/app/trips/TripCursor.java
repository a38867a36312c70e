/*
 * Cursor wrapper with typed getters for the trip columns, which are looked up by name on every
 * call. Each getter reads the current row, so the cursor must be positioned on a row first.
 */
package app.trips;

import android.database.Cursor;
import android.database.CursorWrapper;

public class TripCursor extends CursorWrapper {
	
	protected final Cursor cursor;

	public TripCursor(Cursor c) {
		super(c);
		cursor = c;
	}
	
	public long getTimeFrom() {
		return cursor.getLong(cursor.getColumnIndex("tfrom"));
	}
	
	public long getModifiedTime() {
		return cursor.getLong(cursor.getColumnIndex("modified_time"));
	}
	
	public String getLongDescription() {
		return cursor.getString(cursor.getColumnIndex("ldescr"));
	}
	
	public String getShortDescription() {
		return cursor.getString(cursor.getColumnIndex("sdescr"));
	}
	
	public String getTimezone() {
		int index = cursor.getColumnIndex("timezone");
		// Only the timezone column is checked for SQL NULL, and null is returned in that case.
		return cursor.isNull(index) ? null: cursor.getString(index);
	}
	
	public String getTitle() {
		return cursor.getString(cursor.getColumnIndex("title"));
	}
	
	public long getTimeTo() {
		return cursor.getLong(cursor.getColumnIndex("tto"));
	}
}
