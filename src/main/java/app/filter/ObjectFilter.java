package app.filter;

import app.database.cursor.MediaCursor;

/**
 * Decides in Java whether the object at a cursor's current row belongs to a list.
 */
public interface ObjectFilter {

    /**
     * Reads only the columns its query projects (see ObjectDatabase.queryByFilter).
     */
    boolean matches(MediaCursor cursor);
}
