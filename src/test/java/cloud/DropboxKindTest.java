package cloud;

import java.io.File;

import app.scan.DropboxPrefs;
import app.storage.RemoteKindCase;
import localserver.LocalDropbox;

/**
 * Dropbox against a LocalDropbox replacement on this machine, the SDK pointed at it by the
 * photomap.dropbox.url setting; the account is stored as the Dropbox screen stores it.
 */
public class DropboxKindTest extends RemoteKindCase {
    private static final String TOKEN = "dropbox-kind-test-token";

    private LocalDropbox server;

    @Override
    protected File startServer(final File home) throws Exception {
        server = new LocalDropbox(home, TOKEN);
        System.setProperty("photomap.dropbox.url", server.getUrl());
        DropboxPrefs.add(context, "Test", TOKEN);
        return home;
    }

    @Override
    protected void stopServer() {
        System.clearProperty("photomap.dropbox.url");
        if (server != null) {
            server.close();
        }
    }

    @Override
    protected int scanMode() {
        return 8;
    }
}
