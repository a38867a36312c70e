package app.filter;

import app.database.ParentStore;
import app.database.cursor.FolderCursor;
import app.database.cursor.MediaCursor;
import keys.ByteKey;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Objects of a content:// or gdrive:// folder: the data URI is in the folder row's files list,
 * which is read once when the filter is made.
 */
public class ContentFilter implements ObjectFilter {

    private final Set<ByteKey> files = new HashSet<>();

    public ContentFilter(final ParentStore store, final String folderUri) {
        final FolderCursor cursor = store.queryFolder(folderUri);
        try {
            if (cursor.moveToFirst()) {
                final List<ByteKey> entries = cursor.getFileEntries();
                if (entries != null) files.addAll(entries);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean matches(final MediaCursor cursor) {
        final byte[] data = cursor.getData();
        return data != null && files.contains(new ByteKey(data));
    }
}
