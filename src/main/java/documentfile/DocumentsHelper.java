package documentfile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Answers from a document's row, which the provider gives through the ContentResolver. A missing
 * row, a failed query or a null column gives false, null or 0.
 */
class DocumentsHelper {

    static boolean exists(Context context, Uri uri) {
        return queryForString(context, uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    static String getName(Context context, Uri uri) {
        return queryForString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    static long lastModified(Context context, Uri uri) {
        String value = queryForString(context, uri, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        return value != null ? Long.parseLong(value) : 0L;
    }

    private static String queryForString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            // A revoked grant or a provider that is gone counts as no row.
        }
        return null;
    }
}
