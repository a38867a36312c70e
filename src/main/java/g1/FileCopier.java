package g1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.storage.FileHandle;

/**
 * Copies a (remote) file into a local file, reporting progress.
 */
public abstract class FileCopier {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Copies source into target. A stop asked by the listener ends the copy early without an
     * exception; the target then holds only the bytes copied so far.
     */
    public static void copy(final FileHandle source, final File target, final CopyProgressListener listener) throws IOException {
        boolean success = false;
        try {
            final long size = source.length();
            if (size > 0) {
                listener.onSizeKnown(size);
            }
            try (InputStream in = source.openInputStream(); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                long copied = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (!listener.onProgress(copied)) {
                        return;
                    }
                }
            }
            success = true;
        } finally {
            listener.onFinished(success);
        }
    }
}
