package app.storage;

import android.net.Uri;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileOps refuses a URI of a scheme it has no storage for. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

    @Test(expected = IOException.class)
    public void unknownSchemeFails() throws IOException {
        FileOps.openFile(RuntimeEnvironment.getApplication(), Uri.parse("gopher://host/a.jpg"));
    }
}
