/*
 * Drives MediaGalleryActivity under Robolectric against a real object database. The before step
 * writes three JPEGs into a folder and indexes them. Each test opens the gallery with an intent,
 * then polls the main looper with await until background loading shows the expected photo.
 * Operations the activity starts are caught as started service intents by nextOperation; the
 * delete is also handed straight to a freshly created ObjectOperationIntentService. The after step
 * waits out the named worker threads before tearing the activity down, so the database and the
 * looper are quiet when the next test begins.
 */
package eu.brisario.photomap;

import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static eu.brisario.photomap.PhotoGridActivityTest.indexPhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.database.ObjectDatabase;
import app.filelist.PhotoFolder;
import app.node.NodeId;
import app.scan2.RecordingScanService;
import eu.brisario.android.commons.gallery.GalleryView;

/**
 * The gallery on a folder of three indexed JPEGs: it shows the first, moves to the next, hands a
 * caption and a rotation to the file operation service and deletes a photo through it; ACTION_VIEW
 * of a file opens its folder at that file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaGalleryActivityTest {
    /**
     * Node key the three photos are indexed under; PhotoGridActivityTest uses a different one.
     */
    private static final NodeId NODE = new NodeId(new byte[]{5, 6});
    /**
     * Thread names that settle waits for; a thread with any other name is never waited on.
     */
    private static final List<String> WORKERS = Arrays.asList("IPTCCaptionAbstract", "Refresh", "Map Object Adder");

    private Application app;
    private RecordingScanService scan;
    private File dir;
    /**
     * Filled in index order, so files.get(i) is p<i>.jpg and uri(i) is its file URI.
     */
    private final List<File> files = new ArrayList<>();
    private ActivityController<MediaGalleryActivity> controller;

    @Before
    public void indexThreePhotos() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scan = RecordingScanService.bindFor(app, PhotoMapService.class);
        // Both the indexed rows and uri(i) are built from this canonical path, so the URIs compare
        // equal.
        dir = new File(app.getFilesDir(), "trip").getCanonicalFile();
        // indexPhotos first deletes every object row, so each test starts from exactly these three
        // photos.
        indexPhotos(app, dir, NODE, "p0.jpg", "p1.jpg", "p2.jpg");
        for (int i = 0; i < 3; i++) {
            files.add(new File(dir, "p" + i + ".jpg"));
        }
    }

    @After
    public void close() throws InterruptedException {
        // Stays null when a test fails before opening the activity, and then there is nothing to
        // tear down.
        if (controller != null) {
            settle();
            controller.pause().stop().destroy();
        }
    }

    /**
     * Lets the activity's worker threads (the caption read, the refresh, the map objects) end and
     * what they post to the main looper run while the activity is still alive, so that nothing of
     * it runs late in the next test.
     */
    private static void settle() throws InterruptedException {
        // At most 400 rounds of 25 ms each, about ten seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The looper is idled first so that work posted by finished threads runs; the check
            // then looks at every live JVM thread by name.
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                    && WORKERS.contains(t.getName()))) {
                // One last idle runs whatever the final worker posted just before it ended.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the gallery's worker threads did not end");
    }

    private MediaGalleryActivity open(final Intent intent) {
        controller = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup();
        return controller.get();
    }

    private static GalleryView gallery(final MediaGalleryActivity activity) {
        return activity.findViewById(R.id.gallery);
    }

    private static Uri shown(final MediaGalleryActivity activity) {
        final GalleryView gallery = gallery(activity);
        // Null until the activity has given the gallery a media supplier, which lets await poll
        // before loading has finished.
        return gallery.getMediaSupplier() == null ? null : gallery.getMediaSupplier().getUri(gallery.getCurrentIndex());
    }

    private Uri uri(final int index) {
        return Uri.fromFile(files.get(index));
    }

    /** The next operation the file operation dialog started. */
    static Intent nextOperation(final Application app) {
        // The do-while skips services of other classes; if the queue runs empty,
        // getNextStartedService gives null and the loop fails with a NullPointerException.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!ObjectOperationIntentService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Runs the operation the file operation dialog started, as the system would. */
    private void runStartedOperation() {
        // Idling first lets the dialog's click handler post its startService before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = nextOperation(app);
        // The service is only created; onHandleIntent is then called on the test thread, so the
        // file is already gone when the caller checks it.
        final ServiceController<ObjectOperationIntentService> service =
                Robolectric.buildService(ObjectOperationIntentService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        service.get().onHandleIntent(started);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsMovesCaptionsAndDeletes() throws Exception {
        // The folder extra is built the same way indexPhotos builds its return value, with a
        // trailing slash on the folder URI.
        final Intent intent = new Intent(app, MediaGalleryActivity.class)
                .putExtra("objectFolder", (Parcelable) new PhotoFolder(1, Uri.fromFile(dir) + "/", "trip", 3, 0, null))
                .putExtra("sortMode", 1);
        final MediaGalleryActivity activity = open(intent);
        // In this sort mode the gallery opens at p0.jpg.
        await(() -> uri(0).equals(shown(activity)));
        assertEquals(3, gallery(activity).getMediaSupplier().getCount());

        // moveTo returns true for a valid index, and the shown URI changes at once, without any
        // await.
        assertTrue(gallery(activity).moveTo(1));
        assertEquals(uri(1), shown(activity));

        // the caption field opens once the file's (empty) caption is read
        await(() -> activity.findViewById(R.id.accept).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.text)).setText("Harbour at noon");
        activity.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The caption is sent as operation 4 with the entered text, and the gallery stays on the
        // same photo.
        final Intent caption = nextOperation(app);
        assertEquals(4, caption.getIntExtra("operation", 0));
        assertEquals("Harbour at noon", caption.getStringExtra("caption"));
        assertEquals(uri(1), shown(activity));

        // rotate asks for the next orientation clockwise: upright (1) becomes 6
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rotate));
        // The idle lets the service start from the menu handler land in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, nextOperation(app).getShortExtra("orientation", (short) 0));

        // Delete asks for confirmation first; the positive button starts the operation, which
        // runStartedOperation then runs synchronously.
        activity.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedOperation();
        assertFalse(files.get(1).exists());
        // the rows are read again; the gallery stays at the second place, now the third photo
        await(() -> gallery(activity).getMediaSupplier().getCount() == 2 && uri(2).equals(shown(activity)));
    }

    @Test
    public void viewOfFileOpensItsFolderAtIt() throws Exception {
        // ACTION_VIEW carries only the file URI and no folder extra: the gallery finds the folder
        // itself, loads all three photos and places itself at p2.
        final MediaGalleryActivity activity = open(
                new Intent(Intent.ACTION_VIEW, uri(2), app, MediaGalleryActivity.class));
        await(() -> uri(2).equals(shown(activity)));
        assertEquals(3, gallery(activity).getMediaSupplier().getCount());
        // The viewed file is also handed to the scan service, recorded in the string form that
        // File.toURI gives.
        assertTrue(scan.scanned.contains(files.get(2).toURI().toString()));
    }

    @Test
    public void photoWithoutStoredTypeOpens() throws Exception {
        // Clears description_type of p0's row directly in SQL, to check that a row with no stored
        // type still opens.
        final ObjectDatabase db = ObjectDatabase.getInstance(app);
        try {
            // The data column is matched against the URI string's bytes, just as the service test
            // reads it back.
            db.getWritableDatabase().execSQL("UPDATE objects SET description_type=NULL WHERE data=?",
                    new Object[]{uri(0).toString().getBytes()});
        } finally {
            // Each getInstance here is paired with a release in finally.
            ObjectDatabase.release();
        }
        final MediaGalleryActivity activity = open(new Intent(app, MediaGalleryActivity.class)
                .putExtra("objectFolder", (Parcelable) new PhotoFolder(1, Uri.fromFile(dir) + "/", "trip", 3, 0, null))
                .putExtra("sortMode", 1));
        await(() -> uri(0).equals(shown(activity)));
        // The untyped row is shown as a still photo: the player stays hidden and delete is
        // offered.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());
    }
}
