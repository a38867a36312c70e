package crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. Keys are 16, 24 or 32 bytes; the IV is 16 bytes.
 */
public final class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private AesCipher() {
    }

    /**
     * A new random IV.
     */
    public static byte[] generateIv() {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static byte[] encrypt(final byte[] key, final byte[] iv, final byte[] data)
            throws CryptoException {
        return run(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    /**
     * Fails with CryptoException on a bad key, IV or padding, which is what a wrong key gives.
     */
    public static byte[] decrypt(final byte[] key, final byte[] iv, final byte[] data)
            throws CryptoException {
        return run(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] run(final int mode, final byte[] key, final byte[] iv, final byte[] data)
            throws CryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            final String what = mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption";
            throw new CryptoException("AES " + what + " failed", e);
        }
    }
}
