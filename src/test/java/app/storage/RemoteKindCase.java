package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.browser2.FileUtils;
import app.database.ObjectDatabase;
import app.database.ObjectDatabaseTest;
import app.database.cursor.MediaCursor;
import app.executor.ScanExecutor;
import app.media.ScanObserver;
import app.node.NodeId;
import app.scan2.MediaScanService;
import app.scan2.SessionHandle;
import cluster.ClusterItem;
import geo.GeoPoint2;
import items.ListItem;
import loading.LoadCallback;

/**
 * What every remote kind does against its server on this machine: a folder "album" with two small
 * JPEGs is scanned into the index by the scan service, browsed from the root listing with
 * FileUtils.listPath, a local file copied into it arrives on the server, an indexed photo gets
 * a preview, and the file operations change the served folder. Each kind starts its server in
 * startServer and stops it in stopServer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteKindCase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Context context;
    private ServiceController<ScanService> controller;
    private final BlockingQueue<String> finished = new LinkedBlockingQueue<>();

    /** The scan service without notifications, on a fixed node id. */
    public static class ScanService extends MediaScanService {
        @Override
        protected boolean isNotificationEnabled() {
            return false;
        }

        @Override
        protected ScanExecutor createExecutor() {
            return new SessionHandle(new NodeId(new byte[]{4, 2}));
        }
    }

    /**
     * Starts the server over files in home and adds it as a source in the app's settings.
     * Returns the server's folder that the source's root lists.
     */
    protected abstract File startServer(File home) throws Exception;

    protected abstract void stopServer() throws Exception;

    /** The scan mode of this kind (MediaScanService). */
    protected abstract int scanMode();

    /** Whether a copy keeps the file's time (FTP and Dropbox handles refuse to set it). */
    protected boolean keepsFileTime() {
        return true;
    }

    /**
     * Starts with an empty index of this test's own: the index singleton outlives a test, held
     * open by its preview loader with the context (and so the settings) of the test that opened it.
     */
    @Before
    public void setUpIndex() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        final ObjectDatabase old = ObjectDatabase.getInstance(context);
        old.getWritableDatabase().delete("objects", null, null);
        old.closeStore();
        ObjectDatabase.release();
        // the loader's threads let it go within a second
        for (int i = 0; i < 100; i++) {
            final boolean renewed = ObjectDatabase.getInstance(context) != old;
            ObjectDatabase.release();
            if (renewed) {
                return;
            }
            Thread.sleep(100);
        }
        fail("the index stays open");
    }

    /** Stops the service, waits for its threads, then stops the server. */
    @After
    public void tearDown() throws Exception {
        try {
            if (controller != null) {
                controller.destroy();
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    final String name = thread.getName();
                    if (name.equals("Media Scanner") || name.equals("Reverse Geocoding")) {
                        thread.join(10_000);
                    }
                }
            }
        } finally {
            stopServer();
        }
    }

    /**
     * A 1000 x 750 JPEG whose EXIF says taken at the given UTC time and, if located, in Zürich; its
     * file time is now (also used by MediaScanServiceTest).
     */
    public static void jpeg(final File file, final String exifDate, final boolean located) throws Exception {
        ObjectDatabaseTest.jpeg(file.getParentFile(), file.getName(), 1000, 750, exifDate,
                located ? new GeoPoint2(47.3769, 8.5417) : null, 1);
    }

    /**
     * Starts the server with an album of two located photos (a.jpg and b.jpg) and scans this
     * kind into the index; returns the album's folder on the server.
     */
    private File scanAlbum() throws Exception {
        final File top = startServer(tmp.newFolder("home"));
        final File album = new File(top, "album");
        assertTrue(album.mkdirs());
        jpeg(new File(album, "a.jpg"), "2023:06:01 10:00:00", true);
        jpeg(new File(album, "b.jpg"), "2023:06:02 11:00:00", true);

        // the first start scans granted trees and files (none), then this kind
        controller = Robolectric.buildService(ScanService.class).create();
        controller.get().addListener(new ScanObserver() {
            @Override
            public void onScanFinished() {
                finished.add("scan");
            }
        });
        controller.startCommand(0, 1);
        controller.get().requestScan(scanMode());
        for (int i = 0; i < 3; i++) {
            assertNotNull("no scan finished within 60 s", finished.poll(60, TimeUnit.SECONDS));
        }
        return album;
    }

    /** The album's URI, as the root listing holds this source, whose listing holds the album. */
    private String albumUri() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<?> roots = FileUtils.listPath(activity, "");
        assertEquals(1, roots.size());
        ListItem albumItem = null;
        for (Object o : FileUtils.listPath(activity, (String) ((ListItem) roots.get(0)).getFilter())) {
            final ListItem item = (ListItem) o;
            if (!item.getName().startsWith("..")) {
                assertEquals("album", item.getName());
                albumItem = item;
            }
        }
        assertNotNull("album not listed", albumItem);
        return (String) albumItem.getFilter();
    }

    @Test
    public void albumIsScannedListedCopiedToAndPreviewed() throws Exception {
        final File album = scanAlbum();
        final Map<String, ClusterItem> keys = new HashMap<>();
        final Map<String, String> expected = new HashMap<>();
        expected.put("a.jpg", "2023-06-01 10:00 47.3769,8.5417");
        expected.put("b.jpg", "2023-06-02 11:00 47.3769,8.5417");
        assertEquals(expected, rows(keys, new HashMap<>()));

        // listed
        final String albumUri = albumUri();

        // copied to: a local file arrives in the album on the server, with its time
        final File local = new File(tmp.newFolder("local"), "c.jpg");
        jpeg(local, "2024:01:01 12:00:00", true);
        assertTrue(local.setLastModified(1704110400000L));
        FileOps.copyFile(context, Uri.fromFile(local).toString(), albumUri, false);
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(new File(album, "c.jpg").toPath()));
        if (keepsFileTime()) {
            assertEquals(local.lastModified() / 1000, new File(album, "c.jpg").lastModified() / 1000);
        }

        // previewed: the index renders a scaled picture of a.jpg
        final BlockingQueue<Bitmap> previews = new LinkedBlockingQueue<>();
        final ObjectDatabase db = ObjectDatabase.getInstance(context);
        try {
            db.loadPreviewAsync(keys.get("a.jpg"), new LoadCallback() {
                @Override
                public void onLoaded(final Object key, final Object bitmap, final boolean isFinal) {
                    previews.add((Bitmap) bitmap);
                }

                @Override
                public boolean isNeeded(final Object key) {
                    return true;
                }
            });
            final Bitmap preview = previews.poll(30, TimeUnit.SECONDS);
            assertNotNull("no preview within 30 s", preview);
            assertTrue(preview.getWidth() + "x" + preview.getHeight(), preview.getWidth() < 1000
                    && preview.getWidth() * 3 == preview.getHeight() * 4);
        } finally {
            ObjectDatabase.release();
        }
    }

    /**
     * The file operations on indexed photos, as the operation service runs them: a new folder in
     * the album, a rename, a copy to the device and a delete change the served folder.
     */
    @Test
    public void folderIsMadeAndPhotosRenamedCopiedAndDeleted() throws Exception {
        final File album = scanAlbum();
        final Map<String, String> uris = new HashMap<>();
        rows(new HashMap<>(), uris);

        FileOps.openFile(context, Uri.parse(albumUri())).createDirectory("fresh");
        assertTrue(new File(album, "fresh").isDirectory());

        FileOps.renameFile(context, uris.get("a.jpg"), "renamed.jpg");
        assertTrue(new File(album, "renamed.jpg").isFile());
        assertFalse(new File(album, "a.jpg").exists());

        final File device = tmp.newFolder("device");
        FileOps.copyFile(context, uris.get("b.jpg"), Uri.fromFile(device).toString(), false);
        assertArrayEquals(Files.readAllBytes(new File(album, "b.jpg").toPath()),
                Files.readAllBytes(new File(device, "b.jpg").toPath()));

        FileOps.openFile(context, Uri.parse(uris.get("b.jpg"))).delete();
        assertFalse(new File(album, "b.jpg").exists());
    }

    /**
     * The index rows by file name: UTC date and position; keys gets each row's key, uris its
     * file's URI.
     */
    protected Map<String, String> rows(final Map<String, ClusterItem> keys, final Map<String, String> uris) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Map<String, String> rows = new HashMap<>();
        final ObjectDatabase db = ObjectDatabase.getInstance(context);
        try (MediaCursor cursor = new MediaCursor(db.getReadableDatabase().query("objects", null,
                null, null, null, null, null))) {
            while (cursor.moveToNext()) {
                final String name = cursor.getDescription().getName();
                rows.put(name, format.format(cursor.getDate(TimeZone.getTimeZone("UTC")))
                        + (cursor.hasLatLng() ? String.format(Locale.ROOT, " %.4f,%.4f",
                        cursor.getLatitude(), cursor.getLongitude()) : ""));
                keys.put(name, cursor.getNodeObjectKey());
                uris.put(name, new String(cursor.getData()));
            }
        } finally {
            ObjectDatabase.release();
        }
        return rows;
    }
}
