package model;

import java.io.Serializable;
import java.util.Arrays;

import codec.HexCodec;

/**
 * Identifies an object within its node. The bytes are a counter that the database steps in place.
 */
public class ObjectId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    /**
     * The initial counter value: eight zero bytes.
     */
    public ObjectId() {
        this(new byte[8]);
    }

    public ObjectId(final byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The backing array itself, not a copy.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public String toHex() {
        return HexCodec.encode(bytes);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ObjectId && Arrays.equals(bytes, ((ObjectId) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
