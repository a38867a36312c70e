/*
 * Builds a FileEntry for any FileHandle from its name, plus the location and date decoded from its
 * media metadata, with dates read against UTC.
 */
package app.storage;

import com.drew.metadata.Metadata;

import app.util.MetadataLoader;
import exif.MediaMetadataReader;

import java.io.IOException;
import java.util.TimeZone;

public abstract class FileInfoReader {
  private static final TimeZone utc = TimeZone.getTimeZone("UTC");

  public static FileEntry readInfo(FileHandle file) throws IOException {
    Metadata metadata = null;
    // Load failures are ignored, so an unreadable file still yields an entry with null location
    // and date.
    try {
      metadata = MetadataLoader.readMetadata(file);
    } catch (IOException ignored) {
    }

    String name = file.getName();
    // A null name becomes empty so FileEntry always receives a string.
    if (name == null)
      name = "";

    if (metadata != null)
      return new FileEntry(name, MediaMetadataReader.decodeLocation(metadata), MediaMetadataReader.decodeDate(metadata, utc));
    else
      return new FileEntry(name, null, null);
  }
}
