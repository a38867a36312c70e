/*
 * Wraps an external Uri as a FileHandle that works only from the Uri and FileInfoReader. It takes
 * the name from the last path segment and the MIME type from the extension, and getInfo delegates
 * to FileInfoReader for name, location and date. All other operations throw IOException, except
 * delete, which silently does nothing, and getAbsolutePath, which returns null.
 */
package app.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class ExternalUriFile implements FileHandle {
  private final Uri uri;

  public ExternalUriFile(Uri uri) {
    this.uri = uri;
  }

  @Override
  public FileEntry getInfo() throws IOException {
    // Because FileInfoReader swallows metadata load errors, this yields a name-only entry when the
    // content cannot be read.
    return FileInfoReader.readInfo(this);
  }

  @Override
  public long getLastModified() throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public InputStream openInputStream() throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public List<FileHandle> getParentFiles() throws IOException {
    throw new IOException("Operation not supported.");
  }

  /**
   * A no-op that never throws, so a caller cannot tell that nothing was removed.
   */
  @Override
  public void delete() {
  }

  @Override
  public void copyFrom(File srcFile) throws IOException {
    throw new IOException("Operation not supported.");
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
  public void writeFrom(InputStream in) throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public String getName() {
    // May be null for a Uri without path segments, which FileInfoReader turns into an empty name.
    return uri.getLastPathSegment();
  }

  @Override
  public Uri rename(String newName) throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void setLastModified(long lastMod) throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public String getAbsolutePath() {
    // No file-system path is available for this Uri, so null is returned.
    return null;
  }

  @Override
  public long length() throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public String getMimeType() {
    // The MIME type is computed purely from the extension of the full Uri string.
    String ext = PathUtils.getExtension(uri.toString());
    return MimeTypes.getMimeType(ext);
  }

  @Override
  public void createDirectory(String dirName) throws IOException {
    throw new IOException("Operation not supported.");
  }
}
