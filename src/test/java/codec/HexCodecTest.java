package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Hex text round trip, refused input and the in-place counter step. */
public class HexCodecTest {

    @Test
    public void roundTripInEitherCase() {
        final byte[] bytes = {0, 1, (byte) 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("00017f80ff", HexCodec.encode(bytes));
        assertArrayEquals(bytes, HexCodec.decode("00017F80FF"));
    }

    @Test
    public void badInputGivesNull() {
        assertNull(HexCodec.decode("abc"));
        assertNull(HexCodec.decode("0g"));
        assertNull(HexCodec.decode(null));
    }

    @Test
    public void incrementCarriesAndWraps() {
        final byte[] counter = {0, (byte) 0xff};
        HexCodec.increment(counter);
        assertArrayEquals(new byte[] {1, 0}, counter);
        final byte[] full = {(byte) 0xff, (byte) 0xff};
        HexCodec.increment(full);
        assertArrayEquals(new byte[] {0, 0}, full);
    }
}
