package crypto;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Decryption with another key fails (the round trip runs through the FTP and SMB password stores). */
public class AesCipherTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER_KEY = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test(expected = CryptoException.class)
    public void wrongKeyFails() throws CryptoException {
        final byte[] iv = new byte[16];
        final byte[] encrypted = AesCipher.encrypt(KEY, iv, "pa55word".getBytes(StandardCharsets.UTF_8));
        AesCipher.decrypt(OTHER_KEY, iv, encrypted);
    }
}
