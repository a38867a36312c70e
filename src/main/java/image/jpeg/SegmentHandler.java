package image.jpeg;

import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.metadata.Metadata;

/**
 * Describes a component capable of handling particular JPEG segment types from a list of segment byte arrays.
 *
 */
public interface SegmentHandler
{
    /**
     * Gets an enumerable set of the segment types that this reader handles.
     */
    Iterable<JpegSegmentType> getSegmentTypes();

    /**
     * Extracts information from the specified <var>segments</var> and adds it to the specified <var>metadata</var>.
     *
     * @param segments A list containing all the segment details.
     * @param metadata The <code>Metadata</code> to store extracted data in.
     * @param segmentType The type of segment being parsed, so the one element in {@link #getSegmentTypes} enumeration for which this method should operate.
     */
    void readJpegSegments(Iterable<byte[]> segments, Metadata metadata, JpegSegmentType segmentType);
}
