/*
 * Implements FileHandle on a Storage Access Framework document URI. Each operation goes through
 * the ContentResolver, DocumentsContract or an androidx DocumentFile that is built for the URI on
 * each call. Instances hold only a Context and the URI, so every query goes to the provider again
 * and nothing is cached. The static queryChildren lists a tree folder's image, video and visible
 * subfolder entries in one provider query and hands the rows to a UriEncoder, which builds the
 * child URIs on a worker thread. listChildDirectories and listFiles walk subfolders only, and
 * reads on Android Q and later first try the media store's original content.
 */
package app.storage;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import streams.StreamBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentUriFile implements FileHandle {

    /**
     * Fixed path words of a tree document URI, encoded once; every character in them is
     * unreserved, so encode returns each word unchanged.
     */
    private static final String TREE_SEGMENT = PercentEncoder.encode("tree");
    private static final String DOCUMENT_SEGMENT = PercentEncoder.encode("document");
    private static final String CHILDREN_SEGMENT = PercentEncoder.encode("children");
    private final Context context;
    private final Uri uri;

    public DocumentUriFile(Context context, Uri uri) {
        this.context=context;
        this.uri=uri;
    }

    public static UriEncoder queryChildren(ContentProviderClient provider, Uri uri) {
        String authority = uri.getAuthority();
        Uri documentsUri = new Uri.Builder().scheme("content").authority(authority)
                .appendEncodedPath(TREE_SEGMENT)
                .appendEncodedPath(PercentEncoder.encode(
                        DocumentsContract.getTreeDocumentId(uri)))
                .appendEncodedPath(DOCUMENT_SEGMENT).build();
        Uri childrenUri = documentsUri.buildUpon().appendEncodedPath(PercentEncoder.encode(
                DocumentsContract.getDocumentId(uri))).appendEncodedPath(CHILDREN_SEGMENT)
                .build();

        UriEncoder encoder = new UriEncoder(documentsUri);
        // Bound in order to the five ? marks of the selection: a row matches if its name is
        // .nomedia, or if its name does not start with a dot and its type contains image or video
        // or equals the folder type.
        String[] selectionArgs =
                new String[] { ".nomedia", ".%", "%image%", "%video%", "vnd.android.document/directory"};
        Cursor cursor = null;
        try {
            cursor = provider.query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    "_display_name=? or (_display_name not like ? and (mime_type like ? or mime_type like ? or mime_type=?))",
                    selectionArgs, null);
            // A null cursor means no rows, so the still-empty encoder is returned.
            if (cursor == null) return encoder;
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 id, 1 type, 2 modified time, 3 display
                // name.
                String fileName = cursor.isNull(3) ? null : cursor.getString(3);
                // A .nomedia file in the folder discards every row queued so far and returns a
                // new, empty encoder, so the folder contributes nothing.
                if (".nomedia".equals(fileName)) return new UriEncoder(documentsUri);
                if (cursor.isNull(1)) continue;
                String mimeType = cursor.getString(1);
                boolean isDir = mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR);
                // Repeats the selection's filter in Java. Folders are skipped only when their name
                // starts with a dot, and files only when their type names neither image nor video.
                // Rows with no type were already skipped above.
                if (isDir ? fileName != null && fileName.startsWith(".") :
                        !mimeType.contains("image") && !mimeType.contains("video")) continue;
                // A null modified time is passed on as 0.
                long lastModified = cursor.isNull(2) ? 0 : cursor.getLong(2);
                encoder.enqueue(cursor.getString(0), mimeType, lastModified, fileName);
            }
        } catch (Exception e) {
            Log.e("UriFileContent", "Error querying content provider.", e);
        } finally {
            closeQuietly(cursor);
        }
        return encoder;
    }

    /**
     * Does nothing for null. Checked exceptions from close are dropped, while runtime exceptions
     * still propagate.
     */
    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * A URI that names a single document gets a single-URI DocumentFile; any other URI, such as a
     * bare tree URI, is treated as a tree root.
     */
    private DocumentFile getDocumentFile() {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return DocumentFile.fromSingleUri(context, uri);
        }
        return DocumentFile.fromTreeUri(context, uri);
    }

    /**
     * Returns raw Uri entries, built on the given tree, for each direct child whose type is the
     * folder type; files and rows without a type are left out. A null cursor gives an empty list,
     * and a failed query is logged and returns the entries found before it.
     */
    public static List listChildDirectories(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));
        List uriList = new ArrayList();
        Cursor c = null;
        try {
            c = contentResolver.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE}, null,
                    null, null);
            if (c == null) return uriList;

            while (c.moveToNext()) {
                final Uri childUri = DocumentsContract.buildDocumentUriUsingTree(
                        uri, c.getString(0));
                if (c.isNull(1)) continue;
                final String mimeType = c.getString(1);
                if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR))
                    uriList.add(childUri);
            }
        } catch (Exception e) {
            Log.w("UriFileContent", "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }
        return uriList;
    }

    @Override
    public long getLastModified() {
        DocumentFile documentFile = getDocumentFile();
        return documentFile.lastModified();
    }

    @Override
    public FileEntry getInfo() throws IOException {
        return FileInfoReader.readInfo(this);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // On Android Q and later the document is first mapped to its media store URI and marked to
        // require the original content. Any failure while mapping skips this path and falls
        // through to the plain read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri mediaUri = null;
            try {
                mediaUri = MediaUris.getMediaUri(context, uri);
            } catch (Exception e) {
                // Ignore
            }
            if (mediaUri != null) {
                Uri originalUri = null;
                try {
                    originalUri = OriginalMediaUris.getOriginalUri(mediaUri);
                } catch (Exception e) {
                    // Ignore
                }
                if (originalUri != null) {
                    try {
                        // If the provider refuses original content with
                        // UnsupportedOperationException, the plain URI is opened below. Security
                        // and argument errors end the call as IOException instead of falling back.
                        return context.getContentResolver().openInputStream(originalUri);
                    } catch (UnsupportedOperationException ignored) {
                        // Fall back
                    } catch (SecurityException | IllegalArgumentException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        try {
            // Plain read of the document URI; resolver runtime errors are rethrown as IOException
            // so callers handle one checked type.
            return context.getContentResolver().openInputStream(uri);
        } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
            throw new IOException(e);
        }
    }

    @Override
    public List getParentFiles() {
        // Returns zero or one entry: the parent reported by DocumentFile wrapped in a new
        // DocumentUriFile, or an empty list when there is none.
        DocumentFile parentFile = getDocumentFile().getParentFile();
        List fileList = new ArrayList(1);
        if (parentFile != null) fileList.add(new DocumentUriFile(
                context, parentFile.getUri()));
        return fileList;
    }

    @Override
    public void delete() {
        getDocumentFile().delete();
    }

    @Override
    public void copyFrom(File other) throws IOException {
        // The source stream opens first. If the destination cannot be opened, the source is closed
        // before the error is rethrown; after that, StreamBytes.copy is handed both streams.
        FileInputStream inputStream = new FileInputStream(other);
        OutputStream os;
        try {
            os = context.getContentResolver().openOutputStream(uri);
        } catch (IOException | RuntimeException e) {
            closeQuietly(inputStream);
            throw e;
        }
        StreamBytes.copy(inputStream, os, true);
    }

    @Override
    public boolean exists() {
        DocumentFile documentFile = getDocumentFile();
        return documentFile.exists();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws FileNotFoundException {
        ContentResolver resolver = context.getContentResolver();
        return resolver.openFileDescriptor (uri, "r");
    }

    @Override
    public void writeFrom(InputStream in) throws IOException {
        // try-with-resources closes the output stream whether or not the copy succeeds.
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            StreamBytes.copy(in, os, false);
        }
    }

    @Override
    public String getName() {
        Cursor cursor;
        try {
            // Reads the display name column. A null cursor, a security or argument error, or an
            // empty result all give null.
            cursor = context.getContentResolver().query(
                    uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null);
            if (cursor == null) return null;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
        String name = null;
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            name = cursor.getString(index);
        }
        cursor.close();
        return name;
    }

    @Override
    public Uri rename(String newName) throws FileNotFoundException {
        ContentResolver cr = context.getContentResolver();
        // Returns the new URI that DocumentsContract reports for the renamed document; this handle
        // keeps its old URI.
        return DocumentsContract.renameDocument(cr, uri, newName);
    }

    @Override
    public List listFiles() {
        // Lists only subfolders, passing the DocumentFile's URI so that both a tree root and a
        // document URI resolve; each subfolder becomes a new DocumentUriFile.
        List uris = listChildDirectories(context, getDocumentFile().getUri());
        List files = new ArrayList(uris.size());
        for (Iterator it = uris.iterator(); it.hasNext(); ) {
            Uri uri = (Uri) it.next();
            files.add(new DocumentUriFile(context, uri));
        }
        return files;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long time) throws IOException {
        // This handle has no way to set the modified time, so the call always throws.
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getAbsolutePath() {
        // A document handle has no file system path, so callers get null.
        return null;
    }

    @Override
    public String getMimeType() {
        // The resolver's answer, which can be null for an unknown type.
        return context.getContentResolver().getType(uri);
    }

    @Override
    public void createDirectory(String path) throws IOException {
        try {
            // Creates a folder named path inside this document. A DocumentFile that cannot create
            // folders throws UnsupportedOperationException, which is rethrown here as IOException.
            getDocumentFile().createDirectory(path);
        } catch (UnsupportedOperationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long length() {
        Cursor cursor;
        try {
            // Reads the size column. A null cursor, a security or argument error, or no row gives
            // 0.
            cursor = context.getContentResolver().query(
                    uri, new String[]{DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null);
            if (cursor == null) return 0L;
        } catch (SecurityException | IllegalArgumentException e) {
            return 0L;
        }
        Long length = null;
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_SIZE);
            length = cursor.getLong(index);
        }
        cursor.close();
        return length != null ? length.longValue() : 0L;
    }
}
