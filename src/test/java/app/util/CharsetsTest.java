package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Binary string fields: null survives a round trip; limit never splits a surrogate pair. */
public class CharsetsTest {

    @Test
    public void nullAndTextRoundTrip() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        Charsets.writeString(out, null);
        Charsets.writeString(out, "Genève");
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertNull(Charsets.readString(in));
        assertEquals("Genève", Charsets.readString(in));
    }

    @Test
    public void limitKeepsSurrogatePairsWhole() {
        assertEquals("ab", Charsets.limit("abc", 2));
        assertEquals("a", Charsets.limit("a\uD83D\uDE00", 2));
        assertEquals("abc", Charsets.limit("abc", 5));
    }
}
