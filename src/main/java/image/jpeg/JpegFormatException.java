package image.jpeg;

import error.DataException;

/**
 * Thrown when the stream breaks JPEG structure, such as a missing 0xFFD8 start or a segment length
 * below 2.
 */
public class JpegFormatException extends DataException {

    public JpegFormatException(final String message) {
        super(message);
    }
}
