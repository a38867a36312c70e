/*
 * Stores an optional byte array as a four-byte big-endian length followed by the bytes, with -1
 * marking null, and read undoes write. equals and hashCode compare contents, so values with equal
 * bytes match as map keys.
 */
package app.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A byte array in a stream with an int length before it; length -1 stands for null.
 */
public final class BinaryValue {

    private final byte[] bytes;

    private BinaryValue(final byte[] bytes) {
        this.bytes = bytes;
    }

    public static BinaryValue read(final DataInputStream in) throws IOException {
        final int length = in.readInt();
        if (length == -1) {
            return null;
        }
        // Any other negative length means a corrupt stream and fails here, before an array is
        // made.
        if (length < 0) {
            throw new IOException("Bad value length: " + length);
        }
        final byte[] bytes = new byte[length];
        // readFully throws EOFException if the stream ends early, so no partly filled value is
        // returned.
        in.readFully(bytes);
        return new BinaryValue(bytes);
    }

    public static void write(final DataOutputStream out, final BinaryValue value)
            throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        // An empty array writes 0 and no bytes, which reads back as empty, not null.
        out.writeInt(value.bytes.length);
        out.write(value.bytes);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof BinaryValue && Arrays.equals(bytes, ((BinaryValue) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
