package onedrive;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.MsalTestHook;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import app.scan.OneDriveSource;
import app.storage.RemoteKindCase;
import eu.brisario.photomap.R;
import localserver.LocalOneDrive;

/**
 * OneDrive against a LocalOneDrive replacement on this machine, the Graph client pointed at it by
 * the photomap.graph.url setting. The client is made as the OneDrive setting makes it, with an
 * account signed in to the MSAL stand-in.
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
        assertNotNull("no Graph client", created.poll(10, TimeUnit.SECONDS));
        return home;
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
