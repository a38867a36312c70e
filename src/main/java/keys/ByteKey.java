package keys;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A byte array compared by content, so it can serve as a list entry, set member or map key.
 */
public class ByteKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    public ByteKey(final byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ByteKey && Arrays.equals(bytes, ((ByteKey) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
