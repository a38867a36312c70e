package cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.scan.DropboxPrefs;
import app.scan2.RecordingScanService;
import app.storage.RemoteKindCase;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.R;
import eu.brisario.photomap.cloud.DropboxActivity;
import localserver.LocalDropbox;

/**
 * Dropbox against a LocalDropbox replacement on this machine, the SDK pointed at it by the
 * photomap.dropbox.url setting; the account is added on the Dropbox screen, the sign-in's answer
 * (the SDK's AuthActivity result) given here.
 */
public class DropboxKindTest extends RemoteKindCase {
    /** Each test's own, as the app keeps an SDK client per token with the address it had. */
    private final String token = "dropbox-kind-test-token-" + System.nanoTime();

    private LocalDropbox server;

    @Override
    protected File startServer(final File home) throws Exception {
        server = new LocalDropbox(home, token, "Kind Test", "kind.test@example.com");
        System.setProperty("photomap.dropbox.url", server.getUrl());
        // the SDK's sign-in answer: an OAuth2 token is the secret under the "oauth2:" token
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", token).putExtra("UID", "kind-test");
        RecordingScanService.bindFor(RuntimeEnvironment.getApplication(), PhotoMapService.class);
        final ViewGroup list = Robolectric.buildActivity(DropboxActivity.class).setup().get()
                .findViewById(R.id.drives);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AuthActivity.result = null;
        assertEquals(1, DropboxPrefs.load(context).size());
        assertEquals("Kind Test", ((TextView) list.getChildAt(0).findViewById(R.id.path)).getText().toString());
        return home;
    }

    @Override
    protected void stopServer() {
        AuthActivity.result = null;
        System.clearProperty("photomap.dropbox.url");
        if (server != null) {
            server.close();
        }
    }

    @Override
    protected int scanMode() {
        return 8;
    }

    @Override
    protected boolean keepsFileTime() {
        return false;
    }
}
