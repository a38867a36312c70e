package app.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.BaseItem;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.GeoCoordinates;
import com.microsoft.graph.models.Photo;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import app.util.PathUtils;
import streams.StreamBytes;
import onedrive.OneDriveClient;
import geo.GeoPoint2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class OneDriveFile implements FileHandle {
  private final Uri uri;

  /**
   * Creates a new instance.
   * @param uri onedrv://authority/itempath
   */
  public OneDriveFile(Uri uri) {
    this.uri = uri;
  }

  /**
   * A location is set only when both coordinates exist. The date comes from the photo facet's
   * taken time, converted to epoch milliseconds.
   */
  public static FileEntry fromOneDriveItem(DriveItem item) {
    GeoPoint2 latlng = null;
    GeoCoordinates loc = item.location;
    if (loc != null && loc.latitude != null && loc.longitude != null)
      latlng = new GeoPoint2(loc.latitude, loc.longitude);

    Date date = null;
    Photo photo = item.photo;
    if (photo != null && photo.takenDateTime != null)
      date = new Date(photo.takenDateTime.toInstant().toEpochMilli());

    return new FileEntry(item.name, latlng, date);
  }

  /**
   * Replaces the content at this item's path with the given bytes.
   */
  private void uploadBytes(final GraphServiceClient client, byte[] content) throws IOException {
    // Content below 4000000 bytes goes in one PUT of the whole array. For example, 3999999 bytes
    // are sent by PUT, while exactly 4000000 bytes take the upload-session branch.
    if (content.length < 4000000) {
      try {
        client.drive().root().itemWithPath(uri.getPath()).content().buildRequest().put(content);
      } catch (ClientException ex) {
        throw new IOException(ex);
      }
    } else {
      // Large content goes through an upload session.
      DriveItemCreateUploadSessionParameterSet params = DriveItemCreateUploadSessionParameterSet.
          newBuilder().withItem(new DriveItemUploadableProperties()).build();
      UploadSession session;
      try {
        session = client.drive().root().itemWithPath(uri.getPath()).createUploadSession(params).buildRequest().post();
      } catch (ClientException ex) {
        throw new IOException(ex);
      }

      // The task reads from the in-memory array, with content.length as the total size. The stream
      // is closed when the upload returns or throws.
      try (ByteArrayInputStream stream = new ByteArrayInputStream(content)) {
        LargeFileUploadTask<DriveItem> task = new LargeFileUploadTask<>(session, client, stream, content.length, DriveItem.class);
        task.upload(0, null, null);
      }
    }
  }

  @Override
  public FileEntry getInfo() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    List<Option> options = new LinkedList<>();
    // Selecting only name, location and photo limits the response to what fromOneDriveItem reads.
    options.add(new QueryOption("select", "name,location,photo"));
    DriveItem item;
    try {
      item = client.drive().
          root().itemWithPath(uri.getPath()).buildRequest(options).get();
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    return fromOneDriveItem(item);
  }

  @Override
  public long getLastModified() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    List<Option> options = new LinkedList<>();
    options.add(new QueryOption("select", "lastModifiedDateTime"));
    BaseItem item;
    try {
      item = client.drive().root().itemWithPath(uri.getPath()).buildRequest(options).get();
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    OffsetDateTime d = item.lastModifiedDateTime;
    return d.toInstant().toEpochMilli();
  }

  @Override
  public InputStream openInputStream() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    try {
      // Returns the content stream straight from the request, leaving it to the caller to close.
      return client.drive().root().itemWithPath(uri.getPath()).content().buildRequest().get();
    } catch (ClientException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public List<FileHandle> getParentFiles() {
    List<FileHandle> parentFiles = new ArrayList<>();
    String path = uri.getPath();
    // One trailing slash is trimmed before looking for the parent. For example, /Photos/2020/
    // becomes /Photos/2020, whose last slash gives the parent /Photos. /Photos gives an empty
    // parent path, and a path without any slash gives an empty list.
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);

    int slash = path.lastIndexOf('/');
    if (slash != -1) {
      String parentPath = path.substring(0, slash);
      // The parent keeps this Uri's authority but is always built with the onedrv scheme.
      Uri parentUri = new Uri.Builder().scheme("onedrv").
          encodedAuthority(uri.getEncodedAuthority()).path(parentPath).build();
      parentFiles.add(new OneDriveFile(parentUri));
    }

    return parentFiles;
  }

  @Override
  public void delete() {
    GraphServiceClient client = OneDriveClient.getClient();
    // When there is no client, or when Graph fails, delete silently does nothing.
    if (client != null) {
      try {
        client.drive().root().itemWithPath(uri.getPath()).buildRequest().delete();
      } catch (ClientException ignored) {
      }
    }
  }

  @Override
  public void copyFrom(File srcFile) throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    // The whole source file is loaded into memory before upload, whatever its size.
    byte[] bytes = StreamBytes.readBytes(srcFile);
    uploadBytes(client, bytes);
  }

  @Override
  public boolean exists() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    List<Option> options = new LinkedList<>();
    // Only the file facet is fetched, since the result depends on nothing else.
    options.add(new QueryOption("select", "file"));
    DriveItem item;
    // GraphServiceException is caught before its superclass ClientException so that a 404 can be
    // turned into false.
    try {
      item = client.drive().
          root().itemWithPath(uri.getPath()).buildRequest(options).get();
    } catch (GraphServiceException ex) {
      // Graph answers 404 for a missing item, which does not exist rather than fail.
      if (ex.getResponseCode() == 404)
        return false;
      throw new IOException(ex);
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    // Only items with a file facet count as existing, so a folder at this path reports false.
    return item.file != null;
  }

  @Override
  public ParcelFileDescriptor openFileDescriptor() throws IOException {
    throw new IOException("File descriptor not supported.");
  }

  @Override
  public void writeFrom(InputStream in) throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    // The stream is read fully into memory and then uploaded by size, as in copyFrom.
    byte[] bytes = StreamBytes.readBytes(in);
    uploadBytes(client, bytes);
  }

  @Override
  public String getName() {
    // Taken from the decoded Uri path, so no request is needed.
    return uri.getLastPathSegment();
  }

  @Override
  public Uri rename(String newName) throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null) {
      throw new IOException("No OneDrive client.");
    }

    DriveItem driveItem = new DriveItem();
    driveItem.name = newName;
    DriveItem result;
    try {
      result = client.drive().root().itemWithPath(uri.getPath()).buildRequest().patch(driveItem);
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    // A successful patch yields a Uri with the same scheme and authority, whose path has its last
    // segment replaced by newName through PathUtils, since items are addressed by path.
    if (result != null)
      return new Uri.Builder().scheme(uri.getScheme()).
          encodedAuthority(uri.getEncodedAuthority()).
          path(PathUtils.replaceLastSegment(uri.getPath(), newName)).build();

    throw new IOException("Rename failed.");
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    List<Option> options = new LinkedList<>();
    // The server-side filter asks for folders only, and the loop below checks the folder facet
    // again.
    options.add(new QueryOption("filter", "folder ne null"));
    options.add(new QueryOption("select", "name,folder"));
    DriveItemCollectionPage page;
    try {
      page = client.drive().root().itemWithPath(uri.getPath()).children()
          .buildRequest(options).get();
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    List<FileHandle> items = new ArrayList<>();
    do {
      for (DriveItem driveItem : page.getCurrentPage()) {
        if (driveItem.folder != null) {
          String u = uri.toString();
          if (u.charAt(u.length() - 1) != '/')
            u += '/';
          Uri itemUri = Uri.parse(u + Uri.encode(driveItem.name));
          OneDriveFile child = new OneDriveFile(itemUri);
          items.add(child);
        }
      }
      // Follows next-page links until none remain. Each further page is a separate request, and
      // its failure is wrapped as well.
      DriveItemCollectionRequestBuilder nextPage = page.getNextPage();
      if (nextPage != null) {
        try {
          page = nextPage.buildRequest().get();
        } catch (ClientException ex) {
          throw new IOException(ex);
        }
      } else {
        page = null;
      }
    } while (page != null);

    return items;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void setLastModified(long lastMod) throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    DriveItem driveItem = new DriveItem();
    // Epoch milliseconds become a UTC OffsetDateTime for the patch body.
    driveItem.lastModifiedDateTime = Instant.ofEpochMilli(lastMod).atOffset(ZoneOffset.UTC);
    DriveItem result;
    try {
      result = client.drive().root().itemWithPath(uri.getPath()).buildRequest().patch(driveItem);
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    if (result == null)
      throw new IOException("Couldn't set last modified time.");
  }

  @Override
  public String getAbsolutePath() {
    // Every item on an authority gets this same root-style path, without its item path.
    return "onedrv://" + uri.getEncodedAuthority() + "/";
  }

  @Override
  public long length() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    List<Option> options = new LinkedList<>();
    options.add(new QueryOption("select", "size"));
    DriveItem item;
    try {
      item = client.drive().root().itemWithPath(uri.getPath()).buildRequest(options).get();
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    return item.size;
  }

  @Override
  public String getMimeType() {
    // Derived from the extension of the full Uri string through MimeTypes, with no request.
    String ext = PathUtils.getExtension(uri.toString());
    return MimeTypes.getMimeType(ext);
  }

  @Override
  public void createDirectory(String dirName) throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    DriveItem newFolder = new DriveItem();
    newFolder.name = dirName;
    // The non-null Folder facet is what marks the posted child as a folder.
    newFolder.folder = new Folder();
    try {
      // The new folder is posted as a child of this item's path.
      client.drive().root().itemWithPath(uri.getPath()).children().buildRequest().post(newFolder);
    } catch (ClientException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Not an override of FileHandle. Returns the item's creation time, fetched by selecting that
   * single field.
   */
  public OffsetDateTime getCreatedTime() throws IOException {
    GraphServiceClient client = OneDriveClient.getClient();
    if (client == null)
      throw new IOException("No OneDrive client.");

    List<Option> options = new LinkedList<>();
    options.add(new QueryOption("select", "createdDateTime"));
    DriveItem item;
    try {
      item = client.drive().root().itemWithPath(uri.getPath()).buildRequest(options).get();
    } catch (ClientException ex) {
      throw new IOException(ex);
    }

    return item.createdDateTime;
  }
}
