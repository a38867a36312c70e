/*
 * Calls ObjectOperationIntentService.onHandleIntent directly on the test thread with operation
 * intents that each carry a Progress receiver. Afterwards it checks the file system, the object
 * database and the recorded scans. JPEGs are generated with ImageIO and indexed through
 * upsertPhotoSafe, so operations can address them by ClusterItem key; single-file operations take
 * a uri extra instead. The service is created before each test, its connection is delivered by
 * idling the main looper before any operation runs, and it is destroyed afterwards.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.node.NodeId;
import app.scan2.RecordingScanService;
import cluster.ClusterItem;
import geo.GeoPoint2;

/**
 * The file operation service on local files: copy, move, rename and delete, and a caption and a
 * GPS position written into a JPEG, each reporting its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectOperationIntentServiceTest {
    private static final NodeId NODE = new NodeId(new byte[]{3, 4});

    private Application app;
    private RecordingScanService scanService;
    private ServiceController<ObjectOperationIntentService> controller;
    private File dir;

    /** The progress reports, in order. */
    private static final class Progress extends ResultReceiver {
        final List<Bundle> reports = new ArrayList<>();

        Progress() {
            super(null);
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // Every report must carry this one result code; any other code fails the test at the
            // moment the service sends it.
            assertEquals(28382, resultCode);
            reports.add(resultData);
        }

        Bundle last() {
            // Throws when nothing was reported, which also fails assertDone.
            return reports.get(reports.size() - 1);
        }
    }

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scanService = RecordingScanService.bindFor(app, PhotoMapService.class);
        controller = Robolectric.buildService(ObjectOperationIntentService.class).create();
        // delivers the connection to PhotoMapService
        shadowOf(Looper.getMainLooper()).idle();
        dir = new File(app.getFilesDir(), "photos");
        // Destination folders are created below this folder within each test.
        dir.mkdirs();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private static File jpeg(final File file) throws Exception {
        // Noise from a fixed seed gives the file real image data that is the same on every run, so
        // the copy's length can be compared with the source.
        final BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        final Random random = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private static String uri(final File file) {
        return Uri.fromFile(file).toString();
    }

    /** Indexes the file as a photo and gives its key. */
    private static ClusterItem index(final File file) {
        final ObjectDatabase db = ObjectDatabase.getInstance(RuntimeEnvironment.getApplication());
        try {
            // the description is keyed by the file name, which the progress reports show
            db.upsertPhotoSafe(NODE, uri(file), file.getName(), new Date(), true, false, null);
            // Searches rows of type 3 on NODE for one whose data bytes, read as a string, equal
            // the file URI.
            try (MediaCursor cursor = db.queryByTypeForKey(NODE, (short) 3)) {
                while (cursor.moveToNext()) {
                    if (new String(cursor.getData()).equals(uri(file))) return cursor.getNodeObjectKey();
                }
            }
            // Reached only when no row matched.
            throw new AssertionError("not indexed: " + file);
        } finally {
            ObjectDatabase.release();
        }
    }

    private static boolean isIndexed(final ClusterItem item) {
        final ObjectDatabase db = ObjectDatabase.getInstance(RuntimeEnvironment.getApplication());
        try (MediaCursor cursor = db.queryObjectByKey(item)) {
            // True while a row with that key remains; a move and a delete are expected to drop it.
            return cursor.moveToFirst();
        } finally {
            ObjectDatabase.release();
        }
    }

    private Progress run(final Intent intent) {
        final Progress progress = new Progress();
        // The receiver travels in the intent as progressReceiver; run returns after onHandleIntent
        // has finished, with every report collected.
        controller.get().onHandleIntent(intent.putExtra("progressReceiver", progress));
        return progress;
    }

    private Intent operation(final int operation) {
        return new Intent(app, ObjectOperationIntentService.class).putExtra("operation", operation);
    }

    private static void assertDone(final Progress progress, final int successes, final int total) {
        // Only the last report is checked: finished and total both equal the item count, so the
        // run ended, and successes says how many items worked.
        assertEquals(total, progress.last().getInt("finished"));
        assertEquals(total, progress.last().getInt("total"));
        assertEquals(successes, progress.last().getInt("successes"));
    }

    @Test
    public void copiesMovesRenamesAndDeletes() throws Exception {
        final File a = jpeg(new File(dir, "a.jpg"));
        // A fixed modification time, later checked on the copy to show that copying keeps it.
        assertTrue(a.setLastModified(1_600_000_000_000L));
        final File copies = new File(dir, "copies");
        final File moved = new File(dir, "moved");
        copies.mkdirs();
        moved.mkdirs();
        final ClusterItem item = index(a);

        // Operation 1 copies the listed objects into the destination folder URI; the first report
        // already names the object by its description key.
        Progress progress = run(operation(1).putExtra("objects", new ArrayList<>(Collections.singletonList(item)))
                .putExtra("destination", uri(copies)));
        assertDone(progress, 1, 1);
        assertEquals("a.jpg", progress.reports.get(0).getString("objectname"));
        assertTrue(a.isFile());
        assertEquals(a.length(), new File(copies, "a.jpg").length());
        assertEquals(1_600_000_000_000L, new File(copies, "a.jpg").lastModified());
        assertTrue(scanService.scanned.contains(uri(new File(copies, "a.jpg"))));

        // a second copy to the same folder fails and says why
        progress = run(operation(1).putExtra("objects", new ArrayList<>(Collections.singletonList(item)))
                .putExtra("destination", uri(copies)));
        assertDone(progress, 0, 1);
        // The report after the first one carries the error text.
        assertTrue(progress.reports.get(1).containsKey("error"));

        // Operation 2 moves the file: the source is gone and its index row is dropped, so item no
        // longer resolves.
        progress = run(operation(2).putExtra("objects", new ArrayList<>(Collections.singletonList(item)))
                .putExtra("destination", uri(moved)));
        assertDone(progress, 1, 1);
        assertFalse(a.exists());
        assertTrue(new File(moved, "a.jpg").isFile());
        assertFalse(isIndexed(item));

        // Rename, operation 6, takes a file URI and a new name instead of object keys.
        progress = run(operation(6).putExtra("uri", Uri.fromFile(new File(moved, "a.jpg"))).putExtra("newName", "b.jpg"));
        assertDone(progress, 1, 1);
        assertTrue(new File(moved, "b.jpg").isFile());
        assertFalse(new File(moved, "a.jpg").exists());
        assertTrue(scanService.requestedScans.contains(5));

        // The renamed file is indexed again, giving a fresh key for the delete.
        final ClusterItem b = index(new File(moved, "b.jpg"));
        // Operation 3 removes both the file and its row.
        progress = run(operation(3).putExtra("objects", new ArrayList<>(Collections.singletonList(b))));
        assertDone(progress, 1, 1);
        assertFalse(new File(moved, "b.jpg").exists());
        assertFalse(isIndexed(b));
    }

    @Test
    public void writesCaptionAndGpsPosition() throws Exception {
        final File photo = jpeg(new File(dir, "bridge.jpg"));
        final Uri uri = Uri.fromFile(photo);

        // Operation 4 writes the caption into the JPEG, read back here from the file's bytes.
        Progress progress = run(operation(4).putExtra("uri", uri).putExtra("caption", "Bridge at dusk"));
        assertDone(progress, 1, 1);
        assertNull(progress.last().getString("error"));
        try (InputStream in = new FileInputStream(photo)) {
            assertEquals("Bridge at dusk", text.IptcCaption.readCaption(in));
        }

        // south and west: both signs must survive
        progress = run(operation(5).putExtra("uri", uri).putExtra("latLong", new GeoPoint2(-22.9519, -43.2105)));
        assertDone(progress, 1, 1);
        final GeoPoint2 position;
        try (InputStream in = new FileInputStream(photo)) {
            position = exif.MediaMetadataReader.readLocation(in);
        }
        // The 1e-4 degree tolerance allows for rounding in the stored form.
        assertEquals(-22.9519, position.getLatitude(), 1e-4);
        assertEquals(-43.2105, position.getLongitude(), 1e-4);
        // The later position write must leave the earlier caption in place.
        try (InputStream in = new FileInputStream(photo)) {
            assertEquals("the caption stays", "Bridge at dusk", text.IptcCaption.readCaption(in));
        }
        // The changed file is handed to the scan service.
        assertTrue(scanService.scanned.contains(uri.toString()));
    }

    @Test
    public void anObjectWithoutStoredTypeGetsNoPosition() throws Exception {
        final ClusterItem item = index(jpeg(new File(dir, "untyped.jpg")));
        final ObjectDatabase db = ObjectDatabase.getInstance(app);
        try {
            // The UPDATE has no WHERE, so every row loses its stored type, the one just indexed
            // included.
            db.getWritableDatabase().execSQL("UPDATE objects SET description_type=NULL");
        } finally {
            ObjectDatabase.release();
        }
        final Progress progress = run(operation(5).putExtra("objects", new ArrayList<>(Collections.singletonList(item)))
                .putExtra("latLong", new GeoPoint2(48.1, 11.5)));
        // The position is refused: there is no success, and the second report carries the error
        // text along with the description key as the name.
        assertDone(progress, 0, 1);
        assertEquals("Not a photo.", progress.reports.get(1).getString("error"));
        assertEquals("untyped.jpg", progress.reports.get(1).getString("objectname"));
    }
}
