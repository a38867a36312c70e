/*
 * Storage-neutral contract for a file that the app can read, write, rename, list and inspect by
 * URI; DocumentUriFile is one implementation, backed by a content provider.
 */
package app.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface FileHandle {

    long getLastModified() throws IOException;

    FileEntry getInfo() throws IOException;

    InputStream openInputStream() throws IOException;

    List getParentFiles() throws IOException;

    void delete();

    void copyFrom(File other) throws IOException;

    boolean exists() throws IOException;

    ParcelFileDescriptor openFileDescriptor() throws IOException;

    void writeFrom(InputStream in) throws IOException;

    String getName() throws IOException;

    Uri rename(String newName) throws IOException;

    List listFiles() throws IOException;

    Uri getUri();

    void setLastModified(long time) throws IOException;

    /**
     * Can be null when the handle has no file system path, as in DocumentUriFile.
     */
    String getAbsolutePath();

    long length() throws IOException;

    String getMimeType() throws IOException;

    void createDirectory(String path) throws IOException;
}
