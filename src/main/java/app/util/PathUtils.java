/*
 * String helpers for slash-separated paths and URIs: replacing or dropping the last segment,
 * finding the shared leading folder of several paths, and picking out an extension, folder name or
 * scheme. Most work on plain text with indexOf and lastIndexOf; getExtension and getFolderName
 * hand some or all of the work to the platform's MimeTypeMap and Uri.
 */
package app.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Charsets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PathUtils {
    /**
     * Keeps a trailing slash: "a/b/c" gives "a/b/x", "a/b/c/" gives "a/b/x/"; returns null when no
     * '/' is left before the last segment, as with "c" or "c/".
     */
    public static String replaceLastSegment(
            final String path,
            final String replacement) {
        final String edited;
        int index;

        if ((index = path.lastIndexOf('/')) == -1) {
            return null;
        }

        if (index == path.length() - 1) {
            edited = path.substring(0, path.length() - 1);
            if ((index = edited.lastIndexOf('/')) == -1) {
                return null;
            }
            return path.substring(0, index + 1) +
                    replacement + '/';
        }

        return path.substring(0, index + 1) + replacement;
    }

    public static String commonPrefixOfUris(
            @NonNull final Collection<Uri> uris) {
        final List<String> stringUris;

        stringUris = new ArrayList<>(uris.size());

        for (final Uri uri : uris) {
            stringUris.add(uri.toString());
        }

        return commonPrefix(stringUris);
    }

    public static String commonPrefix(
            @NonNull final Collection<String> names) {
        String commonPrefix;
        int findIndex;

        commonPrefix = null;

        // The first name seeds the prefix; each later one cuts it to the shared length, then back
        // to just after its last '/', so "a/bc/d" and "a/bd/e" give "a/". An empty collection
        // gives null, a single name comes back unchanged.
        for (final String name : names) {
            if (commonPrefix == null) {
                commonPrefix = name;
            } else {
                commonPrefix =
                        commonPrefix.substring(
                                0,
                                Charsets.commonPrefixLength(
                                        commonPrefix,
                                        name));

                findIndex = commonPrefix.lastIndexOf('/');

                if (findIndex != -1) {
                    commonPrefix = commonPrefix.substring(
                            0,
                            commonPrefix.lastIndexOf('/') + 1);
                }
            }
        }

        return commonPrefix;
    }

    public static String getExtension(
            @NonNull final String path) {
        final int pos;

        // For these schemes the extension is the text after the last dot, or "" when there is
        // none.
        if (path.startsWith("file") ||
                path.startsWith("dbx") ||
                path.startsWith("smb") ||
                path.startsWith("onedrv")) {
            if ((pos = path.lastIndexOf('.')) != -1) {
                return path.substring(pos + 1);
            }

            return "";
        }

        return MimeTypeMap.getFileExtensionFromUrl(path);
    }

    public static String getParentFolder(
            @Nullable String path) {
        String folder;

        if (path == null) {
            return null;
        }

        path = path.lastIndexOf('/') != -1
                ? path.substring(0, path.lastIndexOf('/'))
                : null;

        folder = path != null && path.lastIndexOf('/') != -1
                ? path.substring(0, path.lastIndexOf('/') + 1)
                : null;

        if (folder != null &&
                (folder.length() - folder.replace("/", "").length()) < 3) {
            return null;
        }

        return folder;
    }

    /**
     * The decoded last segment of a URI path, a trailing '/' ignored: "file:///a/b%20c/" gives "b c".
     */
    public static String getFolderName(@NonNull final String path) {
        return Uri.parse(path).getLastPathSegment();
    }

    public static String getScheme(
            @NonNull final String name) {
        final int index;

        index = name.indexOf(':');
        if (index == -1) {
            return null;
        }

        return name.substring(0, index);
    }
}
