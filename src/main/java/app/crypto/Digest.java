package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of a byte array, used to give long keys short fixed-length file names.
 */
public final class Digest {

    private Digest() {
    }

    public static byte[] digest(final byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
