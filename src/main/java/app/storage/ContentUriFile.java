/*
 * Wraps a content Uri as a FileHandle that can answer only from the Uri itself or through
 * FileInfoReader. The name is the last path segment, the MIME type is looked up from the
 * extension, and getInfo asks FileInfoReader for a name, location and date. Every other read,
 * write, listing or metadata call throws IOException. The two exceptions are delete, which does
 * nothing, and getAbsolutePath, which returns null.
 */
package app.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class ContentUriFile implements FileHandle {
  private final Uri uri;

  public ContentUriFile(Uri uri) {
    this.uri = uri;
  }

  @Override
  public FileEntry getInfo() throws IOException {
    // FileInfoReader ignores failures while loading metadata, so this still returns an entry
    // holding just the name when no metadata can be read.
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
   * Unlike the other unsupported operations, this neither throws nor deletes anything, so callers
   * always see it succeed.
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
    // Null when the Uri has no path segments; FileInfoReader then substitutes an empty name.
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
    // A content Uri carries no file-system path here, so callers get null rather than an
    // exception.
    return null;
  }

  @Override
  public long length() throws IOException {
    throw new IOException("Operation not supported.");
  }

  @Override
  public String getMimeType() {
    // The extension is taken from the whole Uri string, and no provider query is made.
    String ext = PathUtils.getExtension(uri.toString());
    return MimeTypes.getMimeType(ext);
  }

  @Override
  public void createDirectory(String dirName) throws IOException {
    throw new IOException("Operation not supported.");
  }
}
