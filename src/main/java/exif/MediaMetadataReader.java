package exif;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import geo.GeoPoint2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads orientation, capture date and GPS position from media metadata (metadata-extractor).
 */
public abstract class MediaMetadataReader {

    /**
     * The metadata of a media stream; every read or parse failure surfaces as IOException.
     */
    private static Metadata read(final InputStream in) throws IOException {
        try {
            return ImageMetadataReader.readMetadata(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The EXIF orientation (1 to 8 when valid) of an image stream, or null when it has none. Only
     * the header segments are read.
     */
    public static Integer readOrientation(final InputStream in) throws IOException {
        final ExifIFD0Directory directory = read(in).getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (directory == null) return null;
        return directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
    }

    /**
     * The GPS position of a media stream, as decodeLocation gives it.
     */
    public static GeoPoint2 readLocation(final InputStream in) throws IOException {
        return decodeLocation(read(in));
    }

    /**
     * The capture date: EXIF original, digitized or modified time (their wall-clock read in
     * timeZone), else the creation time of an MP4 or QuickTime movie. Null when none is set.
     */
    public static Date decodeDate(final Metadata metadata, final TimeZone timeZone) {
        final ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        if (exif != null) {
            Date date = exif.getDateOriginal(timeZone);
            if (date == null) date = exif.getDateDigitized(timeZone);
            if (date != null) return date;
        }
        final ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (ifd0 != null) {
            final Date date = ifd0.getDate(ExifIFD0Directory.TAG_DATETIME, timeZone);
            if (date != null) return date;
        }
        final Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
        if (mp4 != null && mp4.getDate(Mp4Directory.TAG_CREATION_TIME) != null) {
            return mp4.getDate(Mp4Directory.TAG_CREATION_TIME);
        }
        final Directory mov = metadata.getFirstDirectoryOfType(QuickTimeDirectory.class);
        return mov == null ? null : mov.getDate(QuickTimeDirectory.TAG_CREATION_TIME);
    }

    /**
     * The GPS position, or null when there is none or it is exactly 0,0.
     */
    public static GeoPoint2 decodeLocation(final Metadata metadata) {
        final GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
        if (gps == null) return null;
        final GeoLocation location = gps.getGeoLocation();
        if (location == null || location.isZero()) return null;
        return new GeoPoint2(location.getLatitude(), location.getLongitude());
    }
}
