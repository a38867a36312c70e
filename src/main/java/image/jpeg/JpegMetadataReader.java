/*
 * Reads JPEG metadata in three steps. It first collects the segment types that a group of segment
 * readers ask for. JpegSegmentParser then pulls only those segments from the stream into a
 * JpegSegmentMap. Finally, each reader receives its segments and writes into one shared Metadata.
 * readMetadata uses the default readers, while the other entry points accept a custom list, where
 * null means the defaults.
 */
package image.jpeg;

import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.StreamReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.adobe.AdobeJpegReader;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.icc.IccReader;
import com.drew.metadata.iptc.IptcReader;
import com.drew.metadata.jfif.JfifReader;
import com.drew.metadata.jfxx.JfxxReader;
import com.drew.metadata.jpeg.JpegCommentReader;
import com.drew.metadata.jpeg.JpegDhtReader;
import com.drew.metadata.jpeg.JpegDnlReader;
import com.drew.metadata.jpeg.JpegReader;
import com.drew.metadata.photoshop.DuckyReader;
import com.drew.metadata.photoshop.PhotoshopReader;
import com.drew.metadata.xmp.XmpReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helper class for reading the metadata from a JPEG (.jpg) file's stream. Call the readMetadata(InputStream, ...) method to retrieve
 * the parsed data.
 */
public abstract class JpegMetadataReader {
    /**
     * The order of this list sets the order in which dispatchSegments calls the readers. These
     * instances are created once and reused by every call that falls back to the defaults.
     */
    public static final Iterable<JpegSegmentMetadataReader> defaultReaders =
            Arrays.asList(
                    new JpegReader(),
                    new JpegCommentReader(),
                    new JfifReader(),
                    new JfxxReader(),
                    new ExifReader(),
                    new XmpReader(),
                    new IccReader(),
                    new PhotoshopReader(),
                    new DuckyReader(),
                    new IptcReader(),
                    new AdobeJpegReader(),
                    new JpegDhtReader(),
                    new JpegDnlReader()
            );

    /**
     * The stream must start at the JPEG start-of-image marker, or the parser throws
     * JpegFormatException. Parsing stops at the start of scan, so the stream is left after that
     * marker and the image data is not read.
     */
    public static void readSegmentsInto(final Metadata metadata, final InputStream data, Iterable<JpegSegmentMetadataReader> readers) throws JpegFormatException, IOException {
        if (readers == null) {
            readers = defaultReaders;
        }

        // The union of the types every reader claims. Because it is a set, a type claimed by
        // several readers is requested only once, and the parser drops segments that no reader
        // wants.
        final Set<JpegSegmentType> segmentTypes = new HashSet<>();

        for (final JpegSegmentMetadataReader segmentHandler : readers) {
            for (final JpegSegmentType segmentType : segmentHandler.getSegmentTypes()) {
                segmentTypes.add(segmentType);
            }
        }

        final StreamReader reader = new StreamReader(data);
        final JpegSegmentMap segmentMap = JpegSegmentParser.parse(reader, segmentTypes);
        dispatchSegments(metadata, readers, segmentMap);
    }

    /**
     * Each reader is called once for each type it claims, even when the map holds no segment of
     * that type, because getSegmentsFor then returns an empty list. Readers that claim the same
     * type receive the same byte arrays.
     */
    public static void dispatchSegments(final Metadata metadata, final Iterable<JpegSegmentMetadataReader> readers, final JpegSegmentMap segmentMap) {
        for (final JpegSegmentMetadataReader segmentHandler : readers) {
            for (final JpegSegmentType segmentType : segmentHandler.getSegmentTypes()) {
                final Iterable<byte[]> segments = segmentMap.getSegmentsFor(segmentType);
                segmentHandler.readJpegSegments(segments, metadata, segmentType);
            }
        }
    }

   public static Metadata readMetadata(final InputStream data) throws JpegFormatException, IOException {
        return readMetadataWithReaders(data, null);
    }

    /**
     * Returns a new Metadata. Any parse failure propagates instead of yielding a partial result.
     */
    public static Metadata readMetadataWithReaders(final InputStream data, final Iterable<JpegSegmentMetadataReader> readers) throws JpegFormatException, IOException {
        final Metadata metadata = new Metadata();
        readSegmentsInto(metadata, data, readers);
        return metadata;
    }
}
