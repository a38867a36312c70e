/*
 * Checks that ListSerializer writes a string list and a ByteKey list of the same strings'
 * Charsets.CHARSET bytes as identical bytes, and that readList turns those bytes back into the
 * strings.
 */
package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.util.Charsets;
import keys.ByteKey;

/**
 * The string list and the ByteKey list share one column format, so each must read the other.
 */
public class ListSerializerTest {

    @Test
    public void stringListAndKeyListAreTheSameBytes() {
        // A non-ASCII letter, an empty string and a surrogate pair cover the encoding edge cases.
        final List<String> uris = Arrays.asList("content://a/Zürich", "", "file:///b/\uD83D\uDE00");
        final List<ByteKey> keys = new ArrayList<>();
        for (final String uri : uris) {
            keys.add(new ByteKey(uri.getBytes(Charsets.CHARSET)));
        }
        final byte[] written = ListSerializer.writeStringList(uris);
        assertArrayEquals(ListSerializer.writeBlobList(keys), written);
        assertEquals(uris, ListSerializer.readList(written));
    }
}
