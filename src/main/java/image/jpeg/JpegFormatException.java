/*
 * Signals JPEG data that breaks the expected marker or segment layout.
 */
package image.jpeg;

import com.drew.imaging.ImageProcessingException;

public class JpegFormatException extends ImageProcessingException {

    public JpegFormatException(final String message) {
        super(message);
    }
}
