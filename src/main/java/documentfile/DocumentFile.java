/*
 * Common face for three kinds of file: a file on disk, a single document URI, or a document inside
 * a granted tree, chosen by the three factory methods. Each object records the DocumentFile it was
 * created from, so only children made by createDirectory have a parent; factory results have none.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

public abstract class DocumentFile {
    private final DocumentFile parent;

    DocumentFile(DocumentFile documentFile) {
        this.parent = documentFile;
    }

    public static DocumentFile fromFile(File file) {
        return new RawDocumentFile(null, file);
    }

    public static DocumentFile fromSingleUri(Context context, Uri uri) {
        return new SingleDocumentFile(null, context, uri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri uri) {
        // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree URI.
        // Otherwise the tree URI is turned into the URI of the tree's root document.
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
    }

    public abstract DocumentFile createDirectory(String displayName);

    public abstract boolean delete();

    public abstract boolean exists();

    public abstract String getName();

    /**
     * Null for objects built by the factories.
     */
    public DocumentFile getParent() {
        return this.parent;
    }

    public abstract Uri getUri();

    public abstract long lastModified();
}
