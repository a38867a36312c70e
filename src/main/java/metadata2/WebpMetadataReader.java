/*
 * Reads WebP image metadata from a stream. The RIFF container is parsed chunk by chunk, and
 * WebpRiffHandler records what it finds in a fresh Metadata object that is returned.
 */
package metadata2;

import com.drew.metadata.Metadata;
import com.drew.metadata.webp.WebpRiffHandler;

import com.drew.imaging.riff.RiffProcessingException;
import com.drew.imaging.riff.RiffReader;

import java.io.IOException;
import java.io.InputStream;

import com.drew.lang.StreamReader;

public abstract class WebpMetadataReader {

    public static Metadata readMetadata(InputStream inputStream) throws RiffProcessingException, IOException {
        Metadata metadata = new Metadata();
        // A malformed RIFF structure or a read failure propagates as an exception, and no partial
        // metadata is returned.
        new RiffReader().processRiff(new StreamReader(inputStream), new WebpRiffHandler(metadata));
        return metadata;
    }
}
