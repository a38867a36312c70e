package cloud;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.scan.DrivesStore;
import app.storage.FileOps;
import app.storage.RemoteKindCase;
import localserver.LocalDrive;

/**
 * Google Drive against a LocalDrive replacement on this machine, the Drive client pointed at it by
 * the photomap.drive.url setting. The account is on the device and stored as the Drive screen
 * stores it; Google's token service (Play services) is stood in for by SignedIn.
 */
@Config(shadows = GoogleDriveKindTest.SignedIn.class,
        instrumentedPackages = "com.google.api.client.googleapis.extensions.android.gms.auth")
public class GoogleDriveKindTest extends RemoteKindCase {
    /** Each test's own, as the app keeps a Drive client per account with the address it had. */
    private final String account = "kind.test." + System.nanoTime() + "@example.com";
    private static final String TOKEN = "drive-kind-test-token";

    private LocalDrive server;

    /** Google's token service: every device account is signed in with TOKEN. */
    @Implements(GoogleAccountCredential.class)
    public static class SignedIn {
        @Implementation
        protected String getToken() {
            return TOKEN;
        }
    }

    @Override
    protected File startServer(final File home) throws Exception {
        server = new LocalDrive(home, TOKEN);
        System.setProperty("photomap.drive.url", server.getUrl());
        shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
        DrivesStore.addDrive(context, account, account);
        return home;
    }

    @Override
    protected void stopServer() {
        System.clearProperty("photomap.drive.url");
        if (server != null) {
            server.close();
        }
    }

    @Override
    protected int scanMode() {
        return 9;
    }

    /** Then the deleted photo's handle answers that it is gone (the server answers 404). */
    @Override
    @Test
    public void folderIsMadeAndPhotosRenamedCopiedAndDeleted() throws Exception {
        super.folderIsMadeAndPhotosRenamedCopiedAndDeleted();
        final Map<String, String> uris = new HashMap<>();
        rows(new HashMap<>(), uris);
        assertFalse(FileOps.openFile(context, Uri.parse(uris.get("b.jpg"))).exists());
    }
}
