/*
 * Walks JPEG markers from the start-of-image marker up to the first start-of-scan or end-of-image
 * marker. It stores each segment's payload under its marker byte in a JpegSegmentMap. When
 * segmentTypes is given, only those types are stored and the rest are skipped.
 */
package image.jpeg;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.SequentialReader;

/**
 * Parser for JPEG-format segments.
 */
public abstract class JpegSegmentParser {


    public static JpegSegmentMap parse(final SequentialReader input, final Iterable<JpegSegmentType> segmentTypes) throws JpegFormatException, IOException {
        int firstTwoChars = input.getUInt16();
        if (firstTwoChars != 0xFFD8) {
            throw new JpegFormatException("JPEG data is expected to begin with 0xFFD8 (\u00ff\u00d8) not 0x" + Integer.toHexString(firstTwoChars));
        }

        // A null segmentTypes means every segment is kept. processAllTypes then stays null, and
        // the check before skipping short-circuits before using it.
        Set<Byte> processAllTypes = null;
        if (segmentTypes != null) {
            processAllTypes = new HashSet<>();
            for (final JpegSegmentType segmentType : segmentTypes) {
                processAllTypes.add(segmentType.byteValue);
            }
        }

        final JpegSegmentMap segmentMap = new JpegSegmentMap();

        byte segmentIdentifier;
        byte    segmentType;

        while (true) {
            segmentIdentifier = input.getByte();
            segmentType = input.getByte();

            // we need to skip all the 0xFF padding bytes we see.
            while (segmentIdentifier != -1 || segmentType == -1 || segmentType == 0) {
                // Bytes are signed, so -1 is 0xFF. The window slides one byte at a time until an
                // 0xFF is followed by a byte that is neither 0xFF nor 0x00. For example, FF FF E1
                // stops after one shift, with E1 as the type.
                segmentIdentifier = segmentType;
                segmentType = input.getByte();
            }

            // start of scan (0xDA)
            if (segmentType == (byte) 0xDA) {
                // Compressed scan data follows with no length field, so parsing stops here.
                break;
            }

            // end of image (0xD9)
            if (segmentType == (byte) 0xD9) {
                break;
            }

            // Read the length of the segment
            // Length includes itself, so must be at least 2
            int segmentLength = input.getUInt16() - 2;
            if (segmentLength < 0) {
                throw new JpegFormatException("JPEG segment size would be less than zero");
            }

            if (segmentTypes != null && !processAllTypes.contains(segmentType)) {
                // trySkip returns false when the stream ends early. The loop then stops and the
                // segments gathered so far are returned.
                if (!input.trySkip(segmentLength)) {
                    break;
                }
                continue;
            }

            // A length field of 0x0010 gives 14 payload bytes, because the field counts its own
            // two bytes.
            segmentMap.addSegment(segmentType, input.getBytes(segmentLength));
        }

        return segmentMap;
    }
}
