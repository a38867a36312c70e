package metadata;

import com.drew.metadata.Metadata;
import com.drew.metadata.pcx.PcxReader;

import java.io.InputStream;

import com.drew.lang.StreamReader;

/**
 * Extracts metadata from a PCX file.
 */
public abstract class PcxMetadataReader {

    /**
     * Returns a Metadata object containing all tags extracted from the PCX
     * file stream provided.
     * @param stream A stream from which the PCX file data will be read.
     *
     * @return metadata extracted from the PCX file
     */
    public static Metadata readMetadata(InputStream stream) {
        Metadata metadata = new Metadata();
        // PcxReader records read errors in the metadata rather than throwing. The stream is left
        // open for the caller.
        new PcxReader().extract(new StreamReader(stream), metadata);
        return metadata;
    }

}
