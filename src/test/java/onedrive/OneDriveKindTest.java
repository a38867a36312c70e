package onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.MsalTestHook;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.scan.OneDriveSource;
import app.storage.FileOps;
import app.storage.RemoteKindCase;
import eu.brisario.photomap.R;
import localserver.LocalOneDrive;

/**
 * OneDrive against a LocalOneDrive replacement on this machine, the Graph client pointed at it by
 * the photomap.graph.url setting. The client is made as the OneDrive setting makes it, with an
 * account signed in to the MSAL stand-in. A file of 4 MB or more goes up in an upload session.
 */
public class OneDriveKindTest extends RemoteKindCase {
    private static final String TOKEN = "onedrive-kind-test-token";

    private LocalOneDrive server;

    @Override
    protected File startServer(final File home) throws Exception {
        server = new LocalOneDrive(home, TOKEN);
        System.setProperty("photomap.graph.url", server.getUrl());
        MsalTestHook.signIn("kind-test-account", TOKEN);
        OneDriveSource.addSource(context, "OneDrive", "");
        final BlockingQueue<Object> created = new LinkedBlockingQueue<>();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OneDriveClient.createClient(activity, R.raw.msal_config_release, new ClientCallback() {
            @Override
            public void onSuccess(final GraphServiceClient client) {
                created.add(client);
            }

            @Override
            public void onError(final Exception e) {
                created.add(e);
            }
        }, new AccountIdStore(PreferenceManager.getDefaultSharedPreferences(activity)));
        assertTrue("no Graph client", created.poll(10, TimeUnit.SECONDS) instanceof GraphServiceClient);
        return home;
    }

    @Test
    public void bigFileIsCopiedInChunks() throws Exception {
        final File album = new File(startServer(tmp.newFolder("home")), "album");
        assertTrue(album.mkdirs());
        // 6 MB: two chunks of the upload task's 5 MiB
        final byte[] bytes = new byte[6_000_000];
        new Random(21).nextBytes(bytes);
        final File local = new File(tmp.newFolder("local"), "big.jpg");
        Files.write(local.toPath(), bytes);
        FileOps.copyFile(context, Uri.fromFile(local).toString(), "onedrv:///album/", false);
        assertArrayEquals(bytes, Files.readAllBytes(new File(album, "big.jpg").toPath()));
    }

    /** Also drops the process-wide client and the sign-in, which outlive the test. */
    @Override
    protected void stopServer() {
        OneDriveClient.setClient(null);
        MsalTestHook.signIn(null, null);
        System.clearProperty("photomap.graph.url");
        if (server != null) {
            server.close();
        }
    }

    @Override
    protected int scanMode() {
        return 10;
    }
}
