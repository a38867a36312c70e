package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import cloud.DriveServices;
import geo.GeoPoint2;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GoogleDriveFile implements FileHandle {
  /**
   * Used both to obtain the Drive service and to post auth-recovery notifications.
   */
  private final Context context;
  private final Uri uri;
  private static final TimeZone utc = TimeZone.getTimeZone("UTC");

  /**
   * Creates a new instance.
   * @param uri gdrive://authority/fileId
   */
  public GoogleDriveFile(Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
  }

  private String getAuthority() {
    return uri.getAuthority();
  }

  private String getFileId() {
    return uri.getLastPathSegment();
  }

  /**
   * A file without image metadata gets a name-only entry. A location is set only when both
   * latitude and longitude are present.
   */
  public static FileEntry fromDriveFile(File file) {
    File.ImageMediaMetadata metadata = file.getImageMediaMetadata();
    if (metadata == null)
      return new FileEntry(file.getName(), null, null);

    GeoPoint2 latlng = null;
    File.ImageMediaMetadata.Location loc = metadata.getLocation();
    if (loc != null) {
      Double lat = loc.getLatitude();
      Double lng = loc.getLongitude();
      if (lat != null && lng != null)
        latlng = new GeoPoint2(lat, lng);
    }

    Date date = null;
    String dateStr = metadata.getTime();
    if (dateStr != null) {
      // The time string is parsed in the colon-separated yyyy:MM:dd HH:mm:ss form and read as UTC.
      // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
      // thread-safe, is shared.
      SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
      format.setTimeZone(utc);
      // An unparseable time leaves the date null instead of failing the whole entry.
      try {
        date = format.parse(dateStr);
      } catch (ParseException ignored) {
      }
    }

    return new FileEntry(file.getName(), latlng, date);
  }

  @Override
  public FileEntry getInfo() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    // The field mask asks for exactly what fromDriveFile reads: the name, the image time and the
    // location coordinates.
    try {
      file = drive.files().get(getFileId())
          .setFields("name,imageMediaMetadata/time,imageMediaMetadata(location(latitude,longitude))")
          .execute();
    } catch (UserRecoverableAuthIOException ex) {
      // Posting the recovery intent lets the user grant access, while rethrowing still makes this
      // call fail.
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }

    return fromDriveFile(file);
  }

  @Override
  public long getLastModified() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    try {
      file = drive.files().get(getFileId())
          .setFields("modifiedTime")
          .execute();
    } catch (UserRecoverableAuthIOException e) {
      DriveServices.showNotification(context, e.getIntent());
      throw e;
    }

    DateTime d = file.getModifiedTime();
    // A missing modified time is reported as 0 rather than throwing.
    return d != null ? d.getValue() : 0L;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    try {
      // Requests the file's media content as a stream rather than its metadata.
      return drive.files().get(getFileId()).executeMediaAsInputStream();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    } catch (IllegalArgumentException ex) {
      // Wrapping the exception means callers only have to handle IOException.
      throw new IOException(ex);
    }
  }

  @Override
  public List<FileHandle> getParentFiles() throws IOException {
    List<FileHandle> parentFiles = new ArrayList<>();
    Drive drive = DriveServices.getDrive(context, getAuthority());

    File file;
    try {
      file = drive.files().get(getFileId()).setFields("parents").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }

    List<String> parents = file.getParents();
    // A file whose parents field is absent yields an empty list.
    if (parents != null) {
      for (String parentId : parents) {
        Uri parentUri = Uri.parse("gdrive://" + uri.getEncodedAuthority() + "/" + parentId);
        FileHandle parent = FileOps.openFile(context, parentUri);
        parentFiles.add(parent);
      }
    }

    return parentFiles;
  }

  /**
   * Returns the raw parent IDs without opening them as handles. The result is null when Drive
   * sends no parents.
   */
  public List<String> getParents() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    try {
      file = drive.files().get(getFileId()).setFields("parents").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }

    return file.getParents();
  }

  @Override
  public void delete() {
    // Delete never throws. Auth failures only post the recovery notification, and any other
    // IOException is dropped, so callers cannot tell whether the file was removed.
    try {
      Drive drive = DriveServices.getDrive(context, getAuthority());
      drive.files().delete(getFileId()).execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
    } catch (IOException ignored) {
    }
  }

  @Override
  public void copyFrom(java.io.File srcFile) throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    // The empty File metadata in the update below means only the content of the existing ID is
    // replaced.
    FileContent mediaContent = new FileContent(null, srcFile);
    try {
      drive.files().update(getFileId(), new File(), mediaContent).execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }
  }

  @Override
  public boolean exists() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    try {
      file = drive.files().get(getFileId()).setFields("id").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    } catch (GoogleJsonResponseException ex) {
      // A 404 is answered as the file not existing, and any other HTTP error propagates.
      if (ex.getStatusCode() == 404)
        return false;
      throw ex;
    }

    return file.getId() != null;
  }

  @Override
  public ParcelFileDescriptor openFileDescriptor() throws IOException {
    throw new IOException("File descriptor not supported.");
  }

  @Override
  public void writeFrom(InputStream in) throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    // The stream becomes the new content of the existing file ID; no new file is created.
    InputStreamContent mediaContent = new InputStreamContent(null, in);
    try {
      drive.files().update(getFileId(), new File(), mediaContent).execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }
  }

  @Override
  public String getName() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    String fileId = getFileId();
    // With no ID there is nothing to look up, so this fails before any request is made.
    if (fileId == null) {
      throw new IOException("No file ID.");
    }

    File file;
    try {
      file = drive.files().get(fileId).setFields("name").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }
    return file.getName();
  }

  @Override
  public Uri rename(String newName) throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File update = new File();
    update.setName(newName);

    File result;
    try {
      // Only the name is patched. Because the Uri holds the file ID rather than the name, the same
      // Uri stays valid and is returned unchanged.
      result = drive.files().update(getFileId(), update).execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }
    if (result == null)
      throw new IOException("Rename failed.");

    return uri;
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    List<FileHandle> files = new ArrayList<>();
    String pageToken = null;
    final String folderType = "application/vnd.google-apps.folder";
    Drive drive = DriveServices.getDrive(context, getAuthority());

    // Pages through the results until Drive returns no next page token. The first request sends a
    // null token, which starts at the first page.
    do {
      FileList result;
      try {
        // The query keeps only folders whose parents include this ID. The field mask returns each
        // child's ID plus the next page token.
        result = drive.files().list()
            .setFields("files(id),nextPageToken")
            .setPageToken(pageToken)
            .setQ("mimeType = '" + folderType + "' and '" +
                getFileId() + "' in parents").execute();
      } catch (UserRecoverableAuthIOException ex) {
        DriveServices.showNotification(context, ex.getIntent());
        throw ex;
      }

      List<File> children = result.getFiles();
      if (children != null) {
        for (File file : children) {
          Uri fileUri = Uri.parse("gdrive://" + uri.getEncodedAuthority() + "/" + file.getId());
          files.add(FileOps.openFile(context, fileUri));
        }
      }
      pageToken = result.getNextPageToken();
    } while (pageToken != null);

    return files;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void setLastModified(long lastMod) throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file = new File();
    // lastMod is in milliseconds since the epoch, which DateTime accepts directly.
    file.setModifiedTime(new DateTime(lastMod));

    File result;
    try {
      result = drive.files().update(getFileId(), file).execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }
    if (result == null)
      throw new IOException("Couldn't set last modified time.");
  }

  @Override
  public String getAbsolutePath() {
    // Every file on an authority shares this root-style path, because the file ID is not part of
    // it.
    return "gdrive://" + uri.getEncodedAuthority() + "/";
  }

  @Override
  public long length() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    try {
      file = drive.files().get(getFileId()).setFields("size").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }

    Long size = file.getSize();
    // When Drive omits the size, 0 is returned.
    return size != null ? size : 0L;
  }

  @Override
  public String getMimeType() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    try {
      file = drive.files().get(getFileId()).setFields("mimeType").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }

    return file.getMimeType();
  }

  @Override
  public void createDirectory(String dirName) throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file = new File();
    file.setName(dirName);
    file.setMimeType("application/vnd.google-apps.folder");
    // The new folder's only parent is this handle's ID, and the folder MIME type set above marks
    // it as a directory.
    file.setParents(Collections.singletonList(getFileId()));

    try {
      // Only the new ID is requested back, and it is discarded.
      drive.files().create(file).setFields("id").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }
  }

  /**
   * Not an override of FileHandle. Returns Drive's creation time, or null when the field is
   * absent.
   */
  public DateTime getCreatedTime() throws IOException {
    Drive drive = DriveServices.getDrive(context, getAuthority());
    File file;
    try {
      file = drive.files().get(getFileId()).setFields("createdTime").execute();
    } catch (UserRecoverableAuthIOException ex) {
      DriveServices.showNotification(context, ex.getIntent());
      throw ex;
    }

    return file.getCreatedTime();
  }
}
