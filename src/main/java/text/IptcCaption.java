/*
 * Reads and rewrites the Caption/Abstract record in a JPEG's Photoshop APP13 segment. Both paths
 * first buffer the whole input with StreamBytes.readBytes and then parse the APP13 data from that
 * array through readApp13. rewrite copies every record except the caption, plus all non-IPTC
 * blocks, into a new PhotoshopApp13Data and adds the new caption when one is given.
 * JpegIptcRewriter then writes the whole image to the output. The input stream is read to its end
 * but left open.
 */
package text;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegImagingParameters;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import streams.StreamBytes;

/**
 * The IPTC caption (Caption/Abstract) of a JPEG, read and written with Apache Commons Imaging.
 * Writing keeps the other IPTC records and Photoshop blocks.
 */
public final class IptcCaption {
    private IptcCaption() {
    }

    /**
     * The caption of the JPEG, or null when it has none.
     */
    public static String readCaption(final InputStream in) throws IOException, ImageReadException {
        // The stream is read to its end into memory, because the parser takes a byte array source.
        final PhotoshopApp13Data data = readApp13(StreamBytes.readBytes(in));
        if (data != null) {
            for (final IptcRecord record : data.getRecords()) {
                // The first caption record found is returned; a JPEG with APP13 data but no
                // caption record falls through to null.
                if (record.iptcType == IptcTypes.CAPTION_ABSTRACT) {
                    return record.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Copies the JPEG without its caption.
     */
    public static void writeWithoutCaption(final InputStream in, final OutputStream out)
            throws IOException, ImageReadException, ImageWriteException {
        rewrite(in, out, null);
    }

    /**
     * Copies the JPEG with the caption in place of any earlier one.
     */
    public static void writeWithCaption(final InputStream in, final OutputStream out, final String caption)
            throws IOException, ImageReadException, ImageWriteException {
        rewrite(in, out, caption);
    }

    /**
     * Null when the JPEG has no Photoshop metadata, so callers treat missing APP13 data as an
     * empty record list.
     */
    private static PhotoshopApp13Data readApp13(final byte[] jpeg) throws IOException, ImageReadException {
        final JpegPhotoshopMetadata metadata = new JpegImageParser()
                .getPhotoshopMetadata(new ByteSourceArray(jpeg), new JpegImagingParameters());
        return metadata == null ? null : metadata.photoshopApp13Data;
    }

    private static void rewrite(final InputStream in, final OutputStream out, final String caption)
            throws IOException, ImageReadException, ImageWriteException {
        // The bytes are read once and used twice: to parse the old metadata, and as the image that
        // JpegIptcRewriter copies.
        final byte[] jpeg = StreamBytes.readBytes(in);
        final PhotoshopApp13Data old = readApp13(jpeg);
        final List<IptcRecord> records = new ArrayList<>();
        final List<IptcBlock> blocks = new ArrayList<>();
        if (old != null) {
            for (final IptcRecord record : old.getRecords()) {
                // Every earlier caption record is dropped here, duplicates included, so at most
                // one caption reaches the output.
                if (record.iptcType != IptcTypes.CAPTION_ABSTRACT) {
                    records.add(record);
                }
            }
            // Photoshop blocks that are not IPTC are carried over unchanged.
            blocks.addAll(old.getNonIptcBlocks());
        }
        // A null caption, as passed by writeWithoutCaption, leaves the caption out entirely.
        if (caption != null) {
            records.add(new IptcRecord(IptcTypes.CAPTION_ABSTRACT, caption));
        }
        // JpegIptcRewriter writes the image with this metadata in place of its old APP13 data.
        new JpegIptcRewriter().writeIPTC(jpeg, out, new PhotoshopApp13Data(records, blocks));
    }
}
