/*
 * Static helpers that read and rewrite image metadata in files opened through FileOps by Uri. The
 * read helpers return the IPTC caption, either directly or through a UriTextCallback, or a
 * GeoPoint2 location. Each rewrite (GPS strip, GPS set, orientation, caption) follows the same
 * sequence. It picks a non-existing file in targetDir with makeUniqueFile, streams the edited
 * image into it, closes it, then hands it to verifyWrittenFile, which copies it over the source
 * and deletes it. A failure before verification deletes the temporary file and leaves the source
 * as it was.
 */
package app.metadata;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import geo.GeoPoint2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.storage.FileHandle;
import app.storage.FileOps;


public abstract class ExifUtils {
    /**
     * Returns dir/name if that path is free. Otherwise it tries
     * naming.NameFormatter.formatName(name, 2), then 3, and so on, until it finds a path that does
     * not exist.
     */
    private static File makeUniqueFile(File dir, String name) {
        File f = new File(dir, name);
        int i = 2; // Start from (2)
        while (f.exists()) {
            f = new File(dir, naming.NameFormatter.formatName(name, i));
            i++;
        }
        return f;
    }

    /**
     * The caption comes from text.IptcCaption.readCaption. Any exception from it, checked or not,
     * is rethrown as an IOException wrapping the cause, after a best-effort close of the stream.
     * The stream opened here is closed on both the success and the failure path.
     */
    public static String readTextFromUri(Context context, Uri uri) throws IOException {
        FileHandle h = FileOps.openFile(context, uri);

        String content;
        InputStream s = new BufferedInputStream(h.openInputStream());
        try {
            content = text.IptcCaption.readCaption(s);
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new IOException(e);
        }

        s.close();

        return content;
    }

    /**
     * Passes the loaded caption to callback.onTextLoaded. When reading fails, the error is dropped
     * and the callback is not called.
     */
    public static void readTextAndNotify(Context context, Uri uri, UriTextCallback callback) {
        String content;
        try {
            content = readTextFromUri(context, uri);
        } catch (IOException ignored) {
            return;
        }

        callback.onTextLoaded(uri, content);
    }

    /**
     * Returns the folderName subfolder of the shared Pictures directory, creating it and any
     * missing parents when absent. The directory is returned whether or not mkdirs succeeds.
     */
    public static File getPublicPicturesDir(String folderName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Copies the temporary file over the source, checks that the size of the
     * updated source is close to the size of the temporary file and deletes
     * the temporary file.
     */
    private static void verifyWrittenFile(FileHandle h, File tmpFile) throws IOException {
        // A missing temporary file aborts before the source is touched.
        if (!tmpFile.isFile()) {
            throw new IOException("Operation did not create a file. Keeping original file.");
        }

        long fileLength = tmpFile.length();
        // An empty result is discarded and also leaves the source as it was. copyExifStream
        // produces this case when the image has no EXIF.
        if (fileLength == 0) {
            tmpFile.delete();
            throw new IOException("Operation created a file of length 0." + " Keeping original file.");
        }

        // From here on the source has been overwritten, so the later checks only report problems
        // and do not restore it.
        h.copyFrom(tmpFile);

        long fileLengthOld = h.length();

        // fileLengthOld is read after copyFrom, so it is the updated source's length. It must lie
        // within 10% of the temporary file: for a 1000-byte temporary file, 900 to 1100 bytes
        // pass, while 1150 throws and keeps the temporary file.
        if (fileLengthOld < fileLength * 0.9f || fileLengthOld > fileLength * 1.1f) {
            throw new IOException("Different file size." + " Updated file has length + " + fileLengthOld + "." + " Temporary file has length " + fileLength + ".");
        }

        // The temporary file is deleted only after every check passes. A failed delete is still
        // reported as an IOException even though the source is already updated.
        if (!tmpFile.delete()) {
            throw new IOException("Operation successful!" + " Couldn't delete temporary file.");
        }
    }



    /**
     * Passes one buffered stream over the source to exif.MediaMetadataReader.readLocation. The
     * finally block closes it whether that call returns or throws.
     */
    public static GeoPoint2 readLocation(Context context, Uri uri) throws IOException {
        FileHandle h = FileOps.openFile(context, uri);
        InputStream s = new BufferedInputStream(h.openInputStream());
        try {
            return exif.MediaMetadataReader.readLocation(s);
        } finally {
            s.close();
        }
    }



    /**
     * Removes GPS tags from the file at uri, preserving other EXIF metadata.
     * The new content is written to a temporary file in targetDir first.
     */
    public static void copyPreservingExif(Context context, Uri uri, File targetDir) throws IOException {
        FileHandle sourceFile = FileOps.openFile(context, uri);

        // Create File instance first to use smart unique naming
        File destFile = makeUniqueFile(targetDir, sourceFile.getName());

        // The stream is created outside the try, so a failure to open destFile propagates directly
        // with no cleanup.
        OutputStream o = new BufferedOutputStream(new FileOutputStream(destFile));

        try {
            copyExifStream(context, uri, o);
        } catch (ImageReadException | ImageWriteException | IOException e) {
            try {
                o.close();
            } catch (IOException ignored) {
            }

            destFile.delete();

            throw new IOException(e);
        }

        // Closing flushes the buffered bytes. A failed close may leave the file incomplete, so the
        // file is deleted before rethrowing.
        try {
            o.close();
        } catch (IOException e) {
            destFile.delete();
            throw e;
        }

        verifyWrittenFile(sourceFile, destFile);
    }

    private static void copyExifStream(Context context, Uri uri, OutputStream o)
            throws ImageReadException, ImageWriteException, IOException {
        // Metadata is read in a first pass over the source. The lossless rewrite needs a second
        // stream because the first one is consumed and closed. Only JPEG metadata with an EXIF
        // block yields an output set.
        FileHandle h = FileOps.openFile(context, uri);

        ImageMetadata metadata;
        TiffOutputSet outputSet = null;

        InputStream s = new BufferedInputStream(h.openInputStream());

        try {
            metadata = Imaging.getMetadata(s, null);
        } finally {
            s.close();
        }

        if (metadata instanceof JpegImageMetadata) {
            TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
            if (exif != null)
                outputSet = exif.getOutputSet();
        }

        // Without EXIF nothing is written to o, so the caller's file stays empty and
        // verifyWrittenFile rejects it with the length-0 error.
        if (outputSet == null) {
            // no metadata
            return;
        }

        // A GPS directory is created if none exists. Only these six altitude, latitude and
        // longitude fields are removed; other GPS fields stay.
        TiffOutputDirectory gpsDir = outputSet.getOrCreateGPSDirectory();
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);

        // A fresh stream is required because s was read to the end and closed above.
        InputStream s1 = new BufferedInputStream(h.openInputStream());

        try {
            new ExifRewriter().updateExifMetadataLossless(s1, o, outputSet);
        } finally {
            s1.close();
        }
    }

    /**
     * Same temporary-file sequence as copyPreservingExif. Errors carry a GPS-specific message, and
     * the position is written with no altitude and no timestamp change.
     */
    public static void setGpsLocation(Context context, Uri uri, File targetDir, double longitude, double latitude) throws IOException {
        FileHandle sourceFile = FileOps.openFile(context, uri);

        // Create File instance first to use smart unique naming
        File destFile = makeUniqueFile(targetDir, sourceFile.getName());

        OutputStream o = new BufferedOutputStream(new FileOutputStream(destFile));

        try {
            writeGpsTo(context, uri, o, longitude, latitude, null, false);
        } catch (ImageReadException | ImageWriteException | IOException e) {
            try {
                o.close();
            } catch (IOException ignored) {
            }

            destFile.delete();

            throw new IOException("Error writing Exif GPS position: " + e.getLocalizedMessage(), e);
        }

        try {
            o.close();
        } catch (IOException e) {
            destFile.delete();
            throw e;
        }

        verifyWrittenFile(sourceFile, destFile);
    }

    /**
     * Writes given coordinates without modifying the original. The updated file
     * is written to o.
     */
    private static void writeGpsTo(Context context, Uri uri, OutputStream o, double longitude, double latitude, Double altitude, boolean updateTimestamp) throws ImageReadException, ImageWriteException, IOException {
        FileHandle h = FileOps.openFile(context, uri);

        ImageMetadata metadata;
        TiffOutputSet outputSet = null;

        InputStream s = new BufferedInputStream(h.openInputStream());

        try {
            metadata = Imaging.getMetadata(s, null);
        } finally {
            s.close();
        }

        if (metadata instanceof JpegImageMetadata) {
            TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
            if (exif != null)
                outputSet = exif.getOutputSet();
        }

        // Unlike copyExifStream, a file without JPEG EXIF gets a new empty output set, so a GPS
        // block is added rather than skipped.
        if (outputSet == null) {
            outputSet = new TiffOutputSet();
        }

        outputSet.setGPSInDegrees(latitude, longitude);

        // Timestamps use the EXIF date pattern in the default time zone. They fill the digitized
        // and original dates only when those fields are missing, so existing capture times are
        // kept. setGpsLocation passes false, so this branch is not reached from there.
        if (updateTimestamp) {
            String formattedTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date());

            TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();

            if (exifDir.findField(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED) == null)
                exifDir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, formattedTime);

            if (exifDir.findField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL) == null)
                exifDir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, formattedTime);
        }

        TiffOutputDirectory gpsDir = outputSet.getOrCreateGPSDirectory();

        // Old altitude fields are cleared on every write. New ones are added only for a non-null
        // altitude.
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);

        if (altitude != null) {
            // The reference byte is 0 for an altitude of zero or above and 1 below it. For
            // example, 12.5 stores 0 and -3.0 stores 1.
            gpsDir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF,
                    altitude >= 0 ? (byte) 0 : (byte) 1);

            gpsDir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE,
                    RationalNumber.valueOf(altitude));
        }

        // Date stamp, processing method and time stamp are removed on every write, including any
        // left by earlier GPS data.
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_PROCESSING_METHOD);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP);

        InputStream s1 = new BufferedInputStream(h.openInputStream());

        try {
            new ExifRewriter().updateExifMetadataLossless(s1, o, outputSet);
        } finally {
            s1.close();
        }
    }



    /**
     * Updates the EXIF orientation of the file at uri, preserving other data.
     * The new content is written to a temporary file in targetDir first.
     */
    public static void setOrientation(Context context, Uri uri, File targetDir, short orientation) throws IOException {
        // Same temporary-file sequence as the GPS writers. The orientation value is stored as
        // given, with no range check.
        FileHandle sourceFile = FileOps.openFile(context, uri);

        // Create File instance first to use smart unique naming
        File destFile = makeUniqueFile(targetDir, sourceFile.getName());

        OutputStream o = new BufferedOutputStream(new FileOutputStream(destFile));

        try {
            writeOrientationTo(context, uri, o, orientation);
        } catch (ImageReadException | ImageWriteException | IOException e) {
            try {
                o.close();
            } catch (IOException ignored) {
            }

            destFile.delete();

            throw new IOException("Error writing Exif orientation: " + e.getLocalizedMessage(), e);
        }

        try {
            o.close();
        } catch (IOException e) {
            destFile.delete();
            throw e;
        }

        verifyWrittenFile(sourceFile, destFile);
    }

    private static void writeOrientationTo(Context context, Uri uri, OutputStream o, short orientation)
            throws ImageReadException, ImageWriteException, IOException {
        FileHandle h = FileOps.openFile(context, uri);

        ImageMetadata metadata;
        TiffOutputSet outputSet = null;

        InputStream s = new BufferedInputStream(h.openInputStream());

        try {
            metadata = Imaging.getMetadata(s, null);
        } finally {
            s.close();
        }

        if (metadata instanceof JpegImageMetadata) {
            TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
            if (exif != null)
                outputSet = exif.getOutputSet();
        }

        if (outputSet == null) {
            outputSet = new TiffOutputSet();
        }

        // Orientation is written to the root directory, not the EXIF sub-directory, so the root is
        // fetched or created here.
        TiffOutputDirectory exifDir = outputSet.getOrCreateRootDirectory();

        // Any existing orientation field is removed first, so the directory ends with a single
        // entry holding the new value.
        if (exifDir.findField(TiffTagConstants.TIFF_TAG_ORIENTATION) != null)
            exifDir.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);

        exifDir.add(TiffTagConstants.TIFF_TAG_ORIENTATION,
                orientation);

        InputStream s1 = new BufferedInputStream(h.openInputStream());

        try {
            new ExifRewriter().updateExifMetadataLossless(s1, o, outputSet);
        } finally {
            s1.close();
        }
    }



    /**
     * Updates the caption of the file at uri, preserving other data.
     * The new content is written to a temporary file in targetDir first.
     */
    public static void setCaption(Context context, Uri uri, File targetDir, String caption) throws IOException {
        // Unlike the EXIF writers, this path streams the source once, from s straight into o,
        // through text.IptcCaption.
        FileHandle sourceFile = FileOps.openFile(context, uri);

        // Create File instance first to use smart unique naming
        File destFile = makeUniqueFile(targetDir, sourceFile.getName());

        // The input is opened before the output so that a failure creating destFile can still
        // close it.
        InputStream s = new BufferedInputStream(sourceFile.openInputStream());

        OutputStream o;
        try {
            o = new BufferedOutputStream(new FileOutputStream(destFile));
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }

            throw e;
        }

        try {
            // A null or empty caption goes to writeWithoutCaption instead of storing an empty
            // caption.
            if (caption == null || caption.isEmpty())
                text.IptcCaption.writeWithoutCaption(s, o);
            else
                text.IptcCaption.writeWithCaption(s, o, caption);
        } catch (Exception e) {
            // Any exception from the caption writer closes both streams, deletes destFile and is
            // wrapped with a caption-specific message.
            try {
                s.close();
            } catch (IOException ignored) {
            }

            try {
                o.close();
            } catch (IOException ignored) {
            }

            destFile.delete();

            throw new IOException("Error changing caption: " + e.getLocalizedMessage(), e);
        }

        // The input is closed before the output. If that close fails, the output is still closed
        // and the partial destFile deleted.
        try {
            s.close();
        } catch (IOException e) {
            try {
                o.close();
            } catch (IOException ignored) {
            }

            destFile.delete();

            throw e;
        }

        try {
            o.close();
        } catch (IOException e) {
            destFile.delete();
            throw e;
        }

        verifyWrittenFile(sourceFile, destFile);
    }
}
