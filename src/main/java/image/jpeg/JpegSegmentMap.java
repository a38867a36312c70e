package image.jpeg;

import com.drew.imaging.jpeg.JpegSegmentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map specifically for holding JPEG segment information. Simply stores the collections of segments
 * as a list of byte arrays.
 */
public class JpegSegmentMap
{
    /**
     * Keyed by marker byte. Segments sharing a marker are kept in the order they were added.
     */
    private final HashMap<Byte, List<byte[]>> segmentsByType = new HashMap<>(10);

    /**
     * Gets the list for the specified key, creates a new one (and assigns it to the key) if it does not already exist.
     */
    private List<byte[]> getOrCreateSegments(final byte segmentType)
    {
        final List<byte[]> list;
        if (segmentsByType.containsKey(segmentType)) {
            list = segmentsByType.get(segmentType);
        } else {
            list = new ArrayList<>();
            segmentsByType.put(segmentType, list);
        }
        return list;
    }

    private List<byte[]> getSegments(final byte segmentType) {
        return segmentsByType.get(segmentType);
    }

    /**
     * A repeated marker appends another entry and never replaces an earlier one.
     */
    public void addSegment(final byte segmentType, final byte[] segmentBytes) {
        final List<byte[]> segmentList = getOrCreateSegments(segmentType);
        segmentList.add(segmentBytes);
    }

    /**
     * A fresh empty list is returned when nothing was stored, so callers never get null. Otherwise
     * the stored list itself is returned, so changes to it alter the map.
     */
    public Iterable<byte[]> getSegmentsOrEmpty(final byte segmentType) {
        final List<byte[]> segmentList = getSegments(segmentType);
        return segmentList == null? new ArrayList<>() : segmentList;
    }

    public Iterable<byte[]> getSegmentsFor(final JpegSegmentType segmentType)
    {
        return getSegmentsOrEmpty(segmentType.byteValue);
    }
}
