package app.node;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

import codec.HexCodec;

/**
 * Identifies the storage node an object belongs to. Compared by content; its text form is hex.
 */
public class NodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Random bytes after the leading version byte of a new id. */
    private static final int RANDOM_LENGTH = 15;

    private final byte[] bytes;

    public NodeId(final byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses the hex form written by toString; text that is not hex gives an empty id.
     */
    public NodeId(final String hex) {
        final byte[] decoded = HexCodec.decode(hex);
        this.bytes = decoded != null ? decoded : new byte[0];
    }

    /**
     * Creates a new random id whose first byte is the given version.
     */
    public NodeId(final int version) {
        bytes = new byte[1 + RANDOM_LENGTH];
        final byte[] random = new byte[RANDOM_LENGTH];
        new SecureRandom().nextBytes(random);
        bytes[0] = (byte) version;
        System.arraycopy(random, 0, bytes, 1, RANDOM_LENGTH);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String toHex() {
        return HexCodec.encode(bytes);
    }

    @Override
    public String toString() {
        return toHex();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NodeId && Arrays.equals(bytes, ((NodeId) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
