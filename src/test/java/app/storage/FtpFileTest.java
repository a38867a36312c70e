package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import app.util.FtpUriHelper;
import ftp.FtpServerStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FtpFile against an Apache FtpServer on the loopback: list, read, delete, move (the write is FtpKindTest's). */
@RunWith(RobolectricTestRunner.class)
public class FtpFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private String host;
    private File home;
    private Context context;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        final int port = LoopbackFtp.freePort();
        host = "127.0.0.1:" + port;

        server = LoopbackFtp.start(home, port);

        context = RuntimeEnvironment.getApplication();
        // the password is stored encrypted with FtpUriHelper's key
        FtpServerStore.addServer(context, host, "/", "photo", "secret", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FtpFile file(final String path) {
        return new FtpFile(context, Uri.parse("ftp://photo@" + host + path));
    }

    @Test
    public void partialReadDeleteMove() throws IOException {
        final File album = new File(home, "album");
        assertTrue(album.mkdirs());
        final byte[] big = new byte[300_000];
        new Random(7).nextBytes(big);
        Files.write(new File(album, "a.jpg").toPath(), big);
        final FtpFile photo = file("/album/a.jpg");

        // read only the start of a large file: the early close aborts the transfer cleanly
        try (RandomAccessFile video = new RandomAccessFile(new File(album, "v.mp4"), "rw")) {
            video.setLength(32_000_000);
        }
        try (InputStream in = file("/album/v.mp4").openInputStream()) {
            assertEquals(0, in.read());
        }

        // delete
        Files.write(new File(album, "b.jpg").toPath(), new byte[]{1, 2, 3});
        final FtpFile deleted = file("/album/b.jpg");
        assertTrue(deleted.exists());
        deleted.delete();
        assertFalse(new File(album, "b.jpg").exists());
        assertFalse(deleted.exists());

        // move to a local folder: reads the source, then deletes it on the server
        final File local = tmp.newFolder("local");
        FileOps.copyFile(context, photo.getUri().toString(), Uri.fromFile(local).toString(), true);
        assertArrayEquals(big, Files.readAllBytes(new File(local, "a.jpg").toPath()));
        assertFalse(new File(album, "a.jpg").exists());
    }

    @Test
    public void emojiNameIsEncodedAsUtf8() {
        // a configured folder's URI, as the server list builds it: the name's UTF-8 octets
        assertEquals("ftp://photo@" + host + "/%F0%9F%93%B7.jpg",
                FtpUriHelper.buildFtpUri(host, "\uD83D\uDCF7.jpg", "photo").toString());
    }

    @Test(expected = IOException.class)
    public void wrongPasswordFails() throws Exception {
        FtpServerStore.addServer(context, host, "/", "photo2", "wrong", false);
        new FtpFile(context, Uri.parse("ftp://photo2@" + host + "/")).listFiles();
    }
}
