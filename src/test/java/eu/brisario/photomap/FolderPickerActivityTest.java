/*
 * Runs the copy flow across two activities. Two photos are indexed with PhotoGridActivityTest's
 * helper, the grid selects both tiles and asks for a copy, and the intent it starts is handed to a
 * real FolderPickerActivity. A loopback FTP server on a free port, registered in FtpServerStore
 * before each test, is the only storage the picker lists. The open helper waits for a tile and
 * taps it, first the server's and then the album folder's. The picker's result is fed back to the
 * grid, and the next file operation intent is checked.
 */
package eu.brisario.photomap;

import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;

import app.storage.LoopbackFtp;
import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.filelist.FileListAdapter;
import app.filelist.PhotoFolder;
import app.node.NodeId;
import app.scan2.RecordingScanService;
import ftp.FtpServerStore;

/**
 * Copying two photos from the grid: the folder picker lists an FTP server on the loopback, opens
 * a folder on it and returns it; the copy dialog then starts the copy operation (the FTP write is
 * FtpKindTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerActivityTest {
    /**
     * Node id under which indexPhotos records the two photos.
     */
    private static final NodeId NODE = new NodeId(new byte[]{6, 1});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FtpServer server;
    private File album;
    private ActivityController<PhotoGridActivity> grid;
    private ActivityController<FolderPickerActivity> picker;

    @Before
    public void startServer() throws Exception {
        // The server's home holds an empty album folder for the picker to browse into; mkdir must
        // succeed so it exists before any listing.
        final File home = tmp.newFolder("home");
        album = new File(home, "album");
        assertTrue(album.mkdir());
        // The port found free is used both to start the server and in the address stored below, so
        // the two match.
        final int port = LoopbackFtp.freePort();
        server = LoopbackFtp.start(home, port);

        app = RuntimeEnvironment.getApplication();
        RecordingScanService.bindFor(app, PhotoMapService.class);
        // The stored address reuses the server's port, with root "/" and the login given here.
        FtpServerStore.addServer(app, "127.0.0.1:" + port, "/", "photo", "secret", false);
    }

    /**
     * Tears down the picker before the grid, each only if the test got as far as creating it, and
     * stops the server last.
     */
    @After
    public void stop() {
        if (picker != null) {
            picker.pause().stop().destroy();
        }
        if (grid != null) {
            grid.pause().stop().destroy();
        }
        server.stop();
    }

    /** Taps the folder tile with the given title (null: the only one) once the listing shows it. */
    private static void open(final FolderPickerActivity activity, final String title) throws InterruptedException {
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A one-element array lets the lambda hand the matching tile out to the click below.
        final View[] tile = new View[1];
        // await repeats this check until it returns true; each round advances the main looper by
        // 50 ms so the asynchronous listing can post its rows.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = 0; i < list.getChildCount(); i++) {
                final View child = list.getChildAt(i);
                // With a null title a tile matches only while exactly one child is shown;
                // otherwise the tile's title text must equal the given title.
                if (title == null ? list.getChildCount() == 1
                        : title.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
                    tile[0] = child;
                    return true;
                }
            }
            return false;
        });
        // The click happens once, after await has found the tile, rather than inside the retried
        // check.
        tile[0].performClick();
    }

    @Test
    public void picksAFolderOnTheServerAndStartsTheCopy() throws Exception {
        final File dir = new File(app.getFilesDir(), "trip").getCanonicalFile();
        final PhotoFolder folder = PhotoGridActivityTest.indexPhotos(app, dir, NODE, "a.jpg", "b.jpg");
        grid = Robolectric.buildActivity(PhotoGridActivity.class,
                new Intent(app, PhotoGridActivity.class).putExtra("objectFolder", (Parcelable) folder)).setup();
        final PhotoGridActivity gridActivity = grid.get();
        final RecyclerView tiles = gridActivity.findViewById(R.id.recyclerView);
        // Waits until both indexed photos are in the adapter, then idles 50 ms so their tile views
        // are laid out before being clicked.
        await(() -> tiles.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The long click starts selection mode with the first tile, and the plain click then adds
        // the second.
        tiles.getChildAt(0).performLongClick();
        tiles.getChildAt(1).performClick();
        // Copied while both tiles are still selected, before the copy action ends selection mode.
        final HashSet<?> selected = new HashSet<>(((FileListAdapter) tiles.getAdapter()).getSelectedItems());
        gridActivity.getActionMode().getMenu().performIdentifierAction(R.id.menu_copy, 0);
        // The grid starts the picker for a result; the shadow records that intent instead of
        // launching it.
        final Intent pick = shadowOf(gridActivity).getNextStartedActivityForResult().intent;
        assertEquals(FolderPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("copy", pick.getStringExtra("action"));
        assertTrue(pick.hasExtra("objects"));
        // A device copies the extras when the picker starts, before the ended selection mode
        // empties the selection; Robolectric hands the intent over as it is.
        pick.putExtra("objects", selected);

        picker = Robolectric.buildActivity(FolderPickerActivity.class, pick).setup();
        final FolderPickerActivity pickerActivity = picker.get();
        // The subtitle counts the objects passed in the extra: two here.
        assertEquals("2 objects", pickerActivity.getSupportActionBar().getSubtitle());
        // The choose button stays disabled until a folder has been opened.
        assertTrue(!pickerActivity.findViewById(R.id.browser_choose).isEnabled());
        open(pickerActivity, null); // the server, the only storage
        open(pickerActivity, "album");
        // An enabled choose button and a hidden progress bar mean the album's listing has
        // finished.
        await(() -> pickerActivity.findViewById(R.id.browser_choose).isEnabled()
                && pickerActivity.findViewById(R.id.browser_progress).getVisibility() == View.GONE);
        pickerActivity.findViewById(R.id.browser_choose).performClick();

        assertTrue(pickerActivity.isFinishing());
        final Intent result = shadowOf(pickerActivity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pickerActivity).getResultCode());
        // The returned URI ends with the folder opened last.
        assertTrue(result.getStringExtra("uri").endsWith("/album/"));
        assertEquals(2, ((Collection<?>) result.getSerializableExtra("objects")).size());

        // the grid opens the copy dialog, which starts the file operation service
        shadowOf(gridActivity).receiveResult(pick, Activity.RESULT_OK, result);
        // Idling runs the dialog steps that end in starting the file operation service.
        shadowOf(Looper.getMainLooper()).idle();
        // The operation extra must be 1 for this copy; the default of 0 would show that the extra
        // was missing.
        assertEquals(1, MediaGalleryActivityTest.nextOperation(app).getIntExtra("operation", 0));
    }
}
