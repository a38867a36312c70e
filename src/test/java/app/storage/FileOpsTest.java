package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local file copied, renamed, moved and deleted through FileOps. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localRoundTrip() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final File src = tmp.newFolder("src");
        final File dest = tmp.newFolder("dest");
        final File photo = new File(src, "a.jpg");
        final byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(photo.toPath(), bytes);
        assertTrue(photo.setLastModified(1_600_000_000_000L));
        final String photoUri = Uri.fromFile(photo).toString();
        final String destUri = Uri.fromFile(dest).toString();

        // copy: the source stays, the copy keeps content and time
        final Uri copy = FileOps.copyFile(context, photoUri, destUri, false);
        final File copied = new File(dest, "a.jpg");
        assertEquals(Uri.fromFile(copied), copy);
        assertArrayEquals(bytes, Files.readAllBytes(copied.toPath()));
        assertEquals(1_600_000_000_000L, copied.lastModified());
        assertTrue(photo.exists());
        try {
            FileOps.copyFile(context, photoUri, destUri, false);
            fail("a copy onto an existing file must fail");
        } catch (IOException expected) {
        }

        // rename
        final Uri renamed = FileOps.renameFile(context, copy.toString(), "b.jpg");
        assertFalse(copied.exists());
        assertArrayEquals(bytes, Files.readAllBytes(new File(dest, "b.jpg").toPath()));

        // move: the source goes
        final File other = tmp.newFolder("other");
        final Uri moved = FileOps.copyFile(context, photoUri, Uri.fromFile(other).toString(), true);
        assertFalse(photo.exists());
        assertArrayEquals(bytes, Files.readAllBytes(new File(other, "a.jpg").toPath()));

        // open and delete
        final FileHandle handle = FileOps.openFile(context, moved);
        assertEquals(5, handle.length());
        handle.delete();
        assertFalse(new File(other, "a.jpg").exists());
        FileOps.openFile(context, renamed).delete();
        assertFalse(new File(dest, "b.jpg").exists());
    }

    @Test(expected = IOException.class)
    public void unknownSchemeFails() throws IOException {
        FileOps.openFile(RuntimeEnvironment.getApplication(), Uri.parse("gopher://host/a.jpg"));
    }
}
