package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** AES round trip, and decryption with another key failing. */
public class AesCipherTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER_KEY = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void roundTrip() throws CryptoException {
        final byte[] iv = AesCipher.generateIv();
        assertEquals(16, iv.length);
        final byte[] secret = "pa55word".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(secret, AesCipher.decrypt(KEY, iv, AesCipher.encrypt(KEY, iv, secret)));
    }

    @Test(expected = CryptoException.class)
    public void wrongKeyFails() throws CryptoException {
        final byte[] iv = new byte[16];
        final byte[] encrypted = AesCipher.encrypt(KEY, iv, "pa55word".getBytes(StandardCharsets.UTF_8));
        AesCipher.decrypt(OTHER_KEY, iv, encrypted);
    }
}
