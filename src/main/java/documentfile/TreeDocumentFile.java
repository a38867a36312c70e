/*
 * DocumentFile for a document inside a granted tree. Its URI is a document URI built under that
 * tree, so children can be created beneath it. New directories are wrapped with this object as
 * their parent, and metadata comes from DocumentsHelper.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class TreeDocumentFile
extends DocumentFile {
    private Context context;
    private Uri uri;

    TreeDocumentFile(DocumentFile documentFile, Context context, Uri uri) {
        super(documentFile);
        this.context = context;
        this.uri = uri;
    }

    /**
     * Any exception from the provider gives null instead of propagating.
     */
    private static Uri createFile(Context context, Uri uri, String mimeType, String displayName) {
        try {
            uri = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return uri;
        }
        catch (Exception exception) {
            return null;
        }
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        // This MIME type is DocumentsContract's directory type. The provider may adjust the
        // display name, so the URI it returns is used rather than one built from displayName.
        Uri created = TreeDocumentFile.createFile(this.context, this.uri, "vnd.android.document/directory", displayName);
        if (created != null) {
            return new TreeDocumentFile(this, this.context, created);
        }
        // Null when the provider refused or failed.
        return null;
    }

    @Override
    public boolean delete() {
        try {
            // Exceptions become false, as in SingleDocumentFile.
            return DocumentsContract.deleteDocument(this.context.getContentResolver(), this.uri);
        }
        catch (Exception exception) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        return DocumentsHelper.exists(this.context, this.uri);
    }

    @Override
    public String getName() {
        return DocumentsHelper.getName(this.context, this.uri);
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public long lastModified() {
        return DocumentsHelper.lastModified(this.context, this.uri);
    }
}
