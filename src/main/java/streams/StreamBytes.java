package streams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams and reads or writes whole files and streams as byte arrays.
 */
public final class StreamBytes {

    private static final int BUFFER_SIZE = 8192;

    private StreamBytes() {
    }

    /**
     * Copies until the input ends. With close set, both streams are closed afterwards, also on
     * failure; otherwise both stay open.
     */
    public static void copy(final InputStream in, final OutputStream out, final boolean close)
            throws IOException {
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            if (close) {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Reads the stream to its end; the stream stays open.
     */
    public static byte[] readBytes(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, false);
        return out.toByteArray();
    }

    public static byte[] readBytes(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readBytes(in);
        }
    }

    /**
     * Replaces the file's contents with the bytes.
     */
    public static void write(final File file, final byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
