/*
 * Runs the shared RemoteKindCase tests over FTP. startServer makes the served folder photos inside
 * the FTP user's home, starts LoopbackFtp on a free port and registers it with the source path
 * /photos. stopServer stops that server, and keepsFileTime turns off the file-time check after a
 * copy.
 */
package app.storage;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.ftpserver.FtpServer;

import ftp.FtpServerStore;

/** FTP against an Apache FtpServer on the loopback; the server's folder /photos is the source. */
public class FtpKindTest extends RemoteKindCase {

    private FtpServer server;

    @Override
    protected File startServer(final File home) throws Exception {
        final File top = new File(home, "photos");
        assertTrue(top.mkdir());
        final int port = LoopbackFtp.freePort();
        server = LoopbackFtp.start(home, port);
        // The login photo/secret is the user that LoopbackFtp creates; RemoteKindCase builds its
        // album inside the returned folder.
        FtpServerStore.addServer(context, "127.0.0.1:" + port, "/photos", "photo", "secret", false);
        return top;
    }

    @Override
    protected void stopServer() {
        // tearDown calls this in a finally block, so server is still null if startServer failed
        // before the start.
        if (server != null) {
            server.stop();
        }
    }

    @Override
    protected int scanMode() {
        return 11;
    }

    @Override
    protected boolean keepsFileTime() {
        // RemoteKindCase then skips comparing the copied file's modification time.
        return false;
    }
}
