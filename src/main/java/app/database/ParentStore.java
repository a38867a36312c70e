package app.database;

import android.net.Uri;

import app.database.cursor.FolderCursor;

import java.util.Set;

/**
 * Folder queries used when resolving parent IDs.
 */
public interface ParentStore {

    /**
     * Returns a cursor over the folder row with the given ID.
     */
    FolderCursor queryFolder(String objectId);

    /**
     * Returns a cursor over the folder row identified by binary ID,
     * projecting the given columns.
     */
    FolderCursor queryParentFolders(byte[] objectId, String[] columns);

    /**
     * ParentFolderUtils reads parents back through queryParentFolders with the parent_folders
     * column and expects ByteKey entries.
     */
    void replaceParentIds(String objectId, Set<String> parentIds);

    void putParentFolders(String name, String path, Set<String> parentIds);

    Set<Uri> getFolderIds(Uri uri);
}
