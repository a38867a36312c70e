package app.database;

import android.net.Uri;

import app.database.cursor.FolderCursor;

import keys.ByteKey;

import app.util.Charsets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless utility methods for parent folder resolution.
 * Operates on a {@link ParentStore}, converting between string IDs
 * and binary keys.
 */
public abstract class ParentFolderUtils {
    /**
     * collectRemoteIds() resolves only these schemes and skips every other URI.
     */
    private static final Set remoteSchemes=new HashSet(Arrays.asList("content", "gdrive"));

    /**
     * Recursively follows the stored parent folders of the given ID and
     * collects every ID that has no stored parents.
     */
    private static void collectParentIds(ParentStore store, String id, Set ids) {
        // Walks up the stored parents to the roots. Example: A has parents B and C, B has parent
        // C, and C has none. The result is {C}, since the set merges roots reached by several
        // paths.
        List parents=queryParentList(store, id);
        // An ID with no row, or with an empty parent list, is a root itself.
        if(parents==null||parents.isEmpty())
            ids.add(id);
        else {
            for(Object o: parents) {
                ByteKey key=(ByteKey)o;
                collectParentIdsFromBytes(store, key.getBytes(), ids);
            }
        }
    }

    /**
     * Same as collectParentIds, but starts from a binary ID.
     */
    private static void collectParentIdsFromBytes(ParentStore store, byte[] id, Set ids) {
        List parents=queryParentListBytes(store, id);
        if(parents==null||parents.isEmpty())
            ids.add(new String(id, Charsets.CHARSET));
        else {
            for(Object o: parents) {
                ByteKey key=(ByteKey)o;
                collectParentIdsFromBytes(store, key.getBytes(), ids);
            }
        }
    }

    /**
     * Returns the name stored for the given object ID, or {@code null}
     * if not present.
     */
    public static String queryName(ParentStore store, String objectId) {
        FolderCursor cursor=store.queryFolder(objectId);
        String name=null;
        if(cursor.moveToFirst()) name=cursor.getFolderName();
        cursor.close();
        return name;
    }

    /**
     * Collects all parent folder IDs from the given URIs,
     * filtered to remote schemes only (content:// and gdrive://),
     * and resolves them through the parent lookup chain.
     */
    public static Set collectRemoteIds(ParentStore store, List uris) {
        Set ids=new HashSet();
        // noinspection Convert2streamapi
        for(Object o: uris) {
            Uri uri=(Uri)o;
            // The full URI string is the object ID looked up in the store.
            if(isRemoteScheme(uri.getScheme()))
                collectParentIds(store, uri.toString(), ids);
        }
        return ids;
    }

    /**
     * Returns the stored parent folder entries for the given ID.
     *
     * @param store the store to query
     * @param id    object ID
     * @return list of parents or {@code null} if no row is found
     */
    public static List queryParentList(ParentStore store, String id) {
        byte[] bytes=id.getBytes(Charsets.CHARSET);
        return queryParentListBytes(store, bytes);
    }

    /**
     * Returns the stored parent folder entries for the given binary key.
     *
     * @param store the store to query
     * @param bytes binary object ID
     * @return list of parents or {@code null} if no row is found
     */
    private static List queryParentListBytes(ParentStore store, byte[] bytes) {
        // Only the parent_folders column is projected, since just that column is read.
        FolderCursor cursor=store.queryParentFolders(bytes, new String[]{"parent_folders"});
        List parents=null;
        if(cursor.moveToFirst()) parents=cursor.getParentFolderEntries();
        cursor.close();
        return parents;
    }

    /**
     * Checks whether a scheme belongs to the remote schemes.
     */
    public static boolean isRemoteScheme(String scheme) {
        // A null scheme is not in the set and gives false.
        return remoteSchemes.contains(scheme);
    }
}
