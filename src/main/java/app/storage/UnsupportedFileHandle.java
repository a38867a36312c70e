/*
 * Placeholder FileHandle for URIs that can be named but not accessed, which openFile hands out for
 * rtsp. Name, URI and MIME type come from the URI itself, getInfo defers to FileInfoReader, and
 * getAbsolutePath returns null. delete does nothing, and the remaining operations throw
 * IOException with the same message, so a copy from such a URI fails at its first real access.
 */
package app.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class UnsupportedFileHandle implements FileHandle {
    private final Uri uri;

    public UnsupportedFileHandle(Uri uri) {
        this.uri = uri;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public void writeFrom(InputStream inputStream) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public void copyFrom(File oldFile) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public void createDirectory(String tmpDirName) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getAbsolutePath() {
        // There is no local path, so null is returned and callers must handle it.
        return null;
    }

    @Override
    public FileEntry getInfo() throws IOException {
        return FileInfoReader.readInfo(this);
    }

    @Override
    public long getLastModified() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public List getParentFiles() throws IOException {
        throw new IOException("Operation not supported.");
    }

    /**
     * A silent no-op rather than a throw, so a delete request neither fails nor removes anything.
     */
    @Override
    public void delete() {
    }

    @Override
    public boolean exists() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getName() {
        // The last path segment of the URI, which is null for a URI without a path.
        return uri.getLastPathSegment();
    }

    @Override
    public List listFiles() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long lastModified) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getMimeType() {
        // The MIME type is guessed from the extension of the whole URI string.
        return MimeTypes.getMimeType(PathUtils.getExtension(uri.toString()));
    }

    @Override
    public long length() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public Uri rename(String newName) throws IOException {
        throw new IOException("Operation not supported.");
    }
}
