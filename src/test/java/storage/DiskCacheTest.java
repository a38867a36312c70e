package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import streams.StreamBytes;

/**
 * The tile cache: the oldest entries go past the size limit, and another version starts empty.
 */
public class DiskCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dropsOldestPastLimitAndClearsOnNewVersion() throws Exception {
        final File root = new File(folder.getRoot(), "tiles");
        final DiskCache cache = new DiskCache(root, 1, 25);
        cache.put("a", new byte[10]);
        cache.put("b", new byte[10]);
        cache.put("c", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});

        assertFalse(cache.containsKey("a"));
        assertTrue(cache.containsKey("b"));
        try (InputStream in = cache.openStream("c")) {
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, StreamBytes.readBytes(in));
        }
        assertTrue(new DiskCache(root, 1, 25).containsKey("c"));
        assertFalse(new DiskCache(root, 2, 25).containsKey("c"));
    }
}
