/*
 * DocumentFile for one document URI. Queries go through DocumentsHelper and deletion goes through
 * DocumentsContract. It has no children, so createDirectory always throws.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class SingleDocumentFile
extends DocumentFile {
    private Context context;
    private Uri uri;

    SingleDocumentFile(DocumentFile documentFile, Context context, Uri uri) {
        super(documentFile);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete() {
        try {
            // Any exception from the provider turns into false.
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
        // Returns the same URI given to the constructor, without resolving it again.
        return this.uri;
    }

    @Override
    public long lastModified() {
        return DocumentsHelper.lastModified(this.context, this.uri);
    }
}
