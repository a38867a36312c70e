/*
 * Copies, moves, opens and renames files addressed by URI across local, document-provider, cloud
 * and network storage. openFile is the one dispatch point that turns a URI scheme into a
 * FileHandle. copyFile uses it for both ends: it first derives a destination URI per scheme, then
 * streams the bytes, optionally deletes the source and finally copies the modification time.
 * Failures are reported as IOException, while a failed timestamp update is ignored.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import cloud.DriveServices;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class FileOps {

    /**
     * Returns the URI of the new copy. The source is opened first so that its name and MIME type
     * can name and type the destination, and deleteAfterCopy turns the copy into a move.
     */
    static public Uri copyFile(Context context, String srcUriStr, String destDirStr, boolean deleteAfterCopy)
            throws IOException {
        final FileHandle srcFile = FileOps.openFile(context, Uri.parse(srcUriStr));
        final String name = srcFile.getName();
        Uri destUri;
        FileHandle destFile;
        final Uri destDirUri = Uri.parse(destDirStr);

        // Each branch must set both destUri and destFile. file, onedrv, dbx, ftp and smb refuse an
        // existing target, while content and gdrive ask their service to create a new document.
        switch (destDirUri.getScheme()) {
            case "file":
                destUri = Uri.fromFile(new java.io.File(new java.io.File(destDirUri.getPath()), name));
                destFile = FileOps.openFile(context, destUri);

                if (destFile.exists()) {
                    throw new IOException("File does already exist.");
                }

                break;

            case "content":
                Uri tmpDirUri = destDirUri;

                if (!DocumentsContract.isDocumentUri(context, destDirUri)) {
                    // tree uri (e.g. content://com.android.externalstorage.documents/tree/XXXX-XXXX%3Atest)
                    // => create uri of root (e.g. content://com.android.externalstorage.documents/tree/XXXX-XXXX%3Atest/document/XXXX-XXXX%3Atest
                    final String docId = DocumentsContract.getTreeDocumentId(destDirUri);

                    tmpDirUri = DocumentsContract.buildDocumentUriUsingTree(destDirUri, docId);
                }

                // The provider creates an empty document named after the source, with the source's
                // MIME type. A null result stops the copy before any bytes are written.
                destUri = DocumentsContract.createDocument(context.getContentResolver(), tmpDirUri,
                        srcFile.getMimeType(), name);

                if (destUri == null) {
                    throw new IOException("Error creating document.");
                }

                destFile = FileOps.openFile(context, destUri);

                break;

            case "gdrive": {
                // Only metadata is created here; the content is written later through writeFrom on
                // the handle opened for the new id.
                final File fileMetadata = new File();
                fileMetadata.setName(name);
                fileMetadata.setMimeType(srcFile.getMimeType());

                final List<String> parents = new ArrayList<>();
                // The Drive parent folder id is the last path segment of the destination directory
                // URI.
                parents.add(destDirUri.getLastPathSegment());
                fileMetadata.setParents(parents);

                // The destination authority selects the Drive client from DriveServices, and the
                // same encoded authority is reused in the new gdrive URI.
                final Drive drive = DriveServices.getDrive(context, destDirUri.getAuthority());
                final File createdFile;

                try {
                    // Only the id field is requested, since the new URI needs nothing else.
                    createdFile = drive.files().create(fileMetadata).setFields("id").execute();
                }
                catch (UserRecoverableAuthIOException e) {
                    // An authorization the user can resolve is shown as a notification carrying
                    // the recovery intent, then rethrown so the copy still fails.
                    DriveServices.showNotification(context, e.getIntent());
                    throw e;
                }

                destUri = Uri.parse("gdrive://" + destDirUri.getEncodedAuthority() + "/" + createdFile.getId());
                destFile = FileOps.openFile(context, destUri);

                break;
            }

            case "onedrv":
            case "dbx":
            case "ftp": case "smb":
                destUri = Uri.parse(destDirStr + name);
                destFile = FileOps.openFile(context, destUri);

                if (destFile.exists()) {
                    throw new IOException("File does already exist.");
                }

                break;

            default:
                throw new IOException("Unknown destination scheme " + destDirUri.getScheme() + ".");
        }

        // Read before the copy because a move deletes the source below.
        final long modificationDateTime = srcFile.getLastModified();

        // Try-with-resources closes the buffered wrapper and with it the source stream, once
        // writeFrom returns or throws.
        try (InputStream inputStream = new BufferedInputStream(srcFile.openInputStream())) {
            destFile.writeFrom(inputStream);
        }

        // Checked after the source stream is closed: an FTP stream holds its server's lock
        // until then, and the length and delete calls take that lock again.
        if (deleteAfterCopy) {
            // A length mismatch stops the move before deletion, so the source is kept and the
            // caller gets an IOException.
            if (destFile.length() != srcFile.length()) {
                throw new IOException("File lengths of source and destination files not equal.");
            }

            srcFile.delete();
        }

        try {
            // Runs after the possible delete and uses the time captured before the copy. If the
            // handle throws here, the copy keeps its own time and the new URI is still returned.
            destFile.setLastModified(modificationDateTime);
        }
        catch (IOException e) {
            // ignore
        }

        return destUri;
    }

    /**
     * Tests schemes in order and maps each supported one to its FileHandle type. rtsp yields a
     * handle whose operations mostly throw, and any other scheme throws IOException through
     * throwSchemeNotSupported. Matching is case-sensitive, and a URI without a scheme makes
     * scheme.equals throw NullPointerException.
     */
    public static FileHandle openFile(Context context, Uri uri) throws IOException {
        final String scheme = uri.getScheme();

        return scheme.equals("file") ? new LocalFile(context, uri) :
                scheme.equals("content") ? new DocumentUriFile(context, uri) :
                        scheme.equals("ftp") ? new FtpFile(context, uri) :
                                scheme.equals("smb") ? new SmbFileHandle(context, uri) :
                                        scheme.equals("dbx") ? new DropboxFile(uri) :
                                                scheme.equals("gdrive") ? new GoogleDriveFile(context, uri) :
                                                        scheme.equals("onedrv") ? new OneDriveFile(uri) :
                                                                scheme.equals("http") ? new ContentUriFile(uri) :
                                                                        scheme.equals("https") ? new ExternalUriFile(uri) :
                                                                                scheme.equals("rtsp") ? new UnsupportedFileHandle(uri) :
                                                                                        FileOps.throwSchemeNotSupported(scheme);
    }

    /**
     * Opens a handle for the old URI and returns whatever new URI that handle's rename produces,
     * so the naming rules depend on the handle type.
     */
    static public Uri renameFile(Context context, String oldFileUri, String newFileName)
            throws IOException {
        FileHandle oldFile = openFile(context, Uri.parse(oldFileUri));

        return oldFile.rename(newFileName);
    }

    /**
     * Declared to return FileHandle only so that it can stand as the last branch of the
     * conditional chain in openFile; it always throws.
     */
    private static FileHandle throwSchemeNotSupported(String scheme) throws IOException {
        throw new IOException("Scheme " + scheme + " not supported.");
    }
}
