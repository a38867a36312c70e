/*
 * Serves a temporary folder through FolderProvider, a ContentProvider that answers
 * document-contract URIs, grants a tree over it, and reads that tree through DocumentUriFile.
 * setUp lays out a JPEG, a text file, a plain folder, a hidden folder and a folder holding
 * .nomedia. One test checks a document's attributes and content and that listFiles returns only
 * subfolders. The other checks that queryChildren keeps media and folders but drops the text file,
 * the hidden folder and everything under .nomedia.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A granted document tree read through DocumentUriFile and DocumentUriFile.queryChildren. */
@RunWith(RobolectricTestRunner.class)
public class DocumentUriFileTest {

    private static final String AUTHORITY = "test.documents";
    /**
     * Five bytes written as a.jpg and quiet/b.jpg; the tests compare length and content against
     * them.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Uri treeUri;

    /**
     * Serves the files under one folder as document trees; a document id is the path relative to
     * it. A plain provider: Robolectric hands DocumentsProvider the pre-O query it refuses.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static, so every provider instance resolves ids against the folder given by the latest
         * grant.
         */
        static File top;

        private static File file(final String docId) {
            // An id is a path relative to top: ./photos/a.jpg resolves to top/./photos/a.jpg.
            return new File(top, docId);
        }

        /**
         * Registers the provider for the files under top and grants the user's tree of the given
         * document id (also used by MediaScanServiceTest); returns the granted tree's URI.
         */
        public static Uri grant(final Context context, final String authority, final File top, final String tree) {
            // top must be set before the provider is created, because queries resolve ids against
            // it.
            FolderProvider.top = top;
            final ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = context.getPackageName();
            info.name = FolderProvider.class.getName();
            Robolectric.buildContentProvider(FolderProvider.class).create(info);
            // DocumentsContract.isDocumentUri asks the package manager for document providers.
            final ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.providerInfo = info;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
            final ContentResolver resolver = context.getContentResolver();
            // The tree URI is built from the given document id, and both read and write permission
            // are persisted on it.
            resolver.takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(authority, tree),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The first persisted grant is the one just taken, as long as no earlier grant is
            // held.
            return resolver.getPersistedUriPermissions().get(0).getUri();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Answers tree/ID/document/ID and tree/ID/document/ID/children. */
        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection,
                final String[] selectionArgs, final String sortOrder) {
            // A document URI has the segments tree, ID, document, ID, so index 3 is the document
            // id; a fifth segment, children, asks for a listing.
            final List<String> segments = uri.getPathSegments();
            final String docId = segments.get(3);
            final MatrixCursor cursor = new MatrixCursor(projection);
            if (segments.size() == 5) {
                // Each child's id is the parent id, a slash and the child's name, such as
                // ./photos/trip.
                for (final String name : file(docId).list()) {
                    addRow(cursor, docId + "/" + name);
                }
            } else if (file(docId).exists()) {
                addRow(cursor, docId);
            }
            return cursor;
        }

        private static String mimeType(final File f) {
            // Folders give the directory type, names ending in .jpg give image/jpeg, and
            // everything else gives text/plain; notes.txt and .nomedia are text/plain.
            return f.isDirectory() ? Document.MIME_TYPE_DIR
                    : f.getName().endsWith(".jpg") ? "image/jpeg" : "text/plain";
        }

        private static void addRow(final MatrixCursor cursor, final String docId) {
            final File f = file(docId);
            final Map<String, Object> values = new HashMap<>();
            values.put(Document.COLUMN_DOCUMENT_ID, docId);
            values.put(Document.COLUMN_DISPLAY_NAME, f.getName());
            values.put(Document.COLUMN_MIME_TYPE, mimeType(f));
            values.put(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            values.put(Document.COLUMN_SIZE, f.length());
            final MatrixCursor.RowBuilder row = cursor.newRow();
            // Only the requested columns are filled, in projection order; a column not in the map
            // gets null.
            for (final String column : cursor.getColumnNames()) {
                row.add(values.get(column));
            }
        }

        @Override
        public String getType(final Uri uri) {
            return mimeType(file(DocumentsContract.getDocumentId(uri)));
        }

        @Override
        public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
            // The file opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            // The tree is read-only, so insert, delete and update throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection,
                final String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        final File photos = tmp.newFolder("photos");
        Files.write(new File(photos, "a.jpg").toPath(), JPEG);
        Files.write(new File(photos, "notes.txt").toPath(), new byte[]{1});
        assertTrue(new File(photos, "trip").mkdir());
        assertTrue(new File(photos, ".cache").mkdir());
        assertTrue(new File(photos, "quiet").mkdir());
        Files.write(new File(photos, "quiet/.nomedia").toPath(), new byte[0]);
        Files.write(new File(photos, "quiet/b.jpg").toPath(), JPEG);

        // The tree is ./photos under the temporary root, so every document id is a path under that
        // root.
        treeUri = FolderProvider.grant(context, AUTHORITY, tmp.getRoot(), "./photos");
    }

    private Uri document(final String docId) {
        // Document URIs are built inside the granted tree, so they carry its permission.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
    }

    @Test
    public void readsDocumentsOfTheTree() throws IOException {
        final DocumentUriFile photo = new DocumentUriFile(context, document("./photos/a.jpg"));
        assertTrue(photo.exists());
        assertEquals("a.jpg", photo.getName());
        assertEquals("image/jpeg", photo.getMimeType());
        assertEquals(JPEG.length, photo.length());
        try (InputStream in = photo.openInputStream()) {
            assertArrayEquals(JPEG, in.readAllBytes());
        }

        // listFiles gives the child folders only
        final List<?> folders = new DocumentUriFile(context, document("./photos")).listFiles();
        // The three are trip, .cache and quiet; a.jpg and notes.txt are left out, and the hidden
        // folder is kept.
        assertEquals(3, folders.size());
        // Child URIs stay under the granted tree's document path.
        assertTrue(((FileHandle) folders.get(0)).getUri().toString().startsWith(treeUri + "/document/"));
    }

    @Test
    public void queryChildrenKeepsMediaAndFolders() {
        try (ContentProviderClient client =
                     context.getContentResolver().acquireContentProviderClient(AUTHORITY)) {
            final List<?> children = DocumentUriFile.queryChildren(client, document("./photos")).getResults();
            final Map<String, String> types = new HashMap<>();
            for (final Object child : children) {
                final FileInfo info = (FileInfo) child;
                types.put(info.getName(), info.getMimeType());
            }
            // the text file and the hidden folder are left out
            final Map<String, String> expected = new HashMap<>();
            expected.put("a.jpg", "image/jpeg");
            expected.put("trip", Document.MIME_TYPE_DIR);
            expected.put("quiet", Document.MIME_TYPE_DIR);
            assertEquals(expected, types);

            // a folder holding .nomedia gives nothing
            assertTrue(DocumentUriFile.queryChildren(client, document("./photos/quiet")).getResults().isEmpty());
        }
    }
}
