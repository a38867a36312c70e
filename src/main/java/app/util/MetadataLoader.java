package app.util;

import app.storage.FileHandle;

import com.drew.metadata.Metadata;

import com.drew.imaging.ImageMetadataReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads image metadata through a buffered stream opened from a FileHandle. It wraps any exception,
 * and out-of-memory or stack-overflow errors, in an IOException; try-with-resources closes the
 * stream on every path.
 */
public abstract class MetadataLoader {
	public static Metadata readMetadata(FileHandle file) throws IOException {
		try (InputStream in=new BufferedInputStream(file.openInputStream())) {
			return ImageMetadataReader.readMetadata(in);
		} catch (Exception ex) {
			throw new IOException(ex);
		} catch (OutOfMemoryError err) {
			throw new IOException(err);
		} catch (StackOverflowError err) {
			throw new IOException(err);
		}
	}
}
