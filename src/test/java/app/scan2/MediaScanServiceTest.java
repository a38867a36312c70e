/*
 * Runs a subclass of MediaScanService under Robolectric with a Geocoder shadow that knows one
 * place, and follows its work through a ScanObserver that queues "scan" and "geocoding" events.
 * One test indexes a granted document tree, checks each file's date, place and country, then
 * changes the tree and rescans. The other indexes an FTP folder, moves the folder away, checks
 * that the rows survive and reads the problem from the finished notification. Setup empties the
 * objects table; teardown destroys the service and joins its worker threads by name, so no scan
 * outlives a test.
 */
package app.scan2;

import static app.storage.RemoteKindCase.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.storage.DocumentUriFileTest;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.executor.ScanExecutor;
import app.media.ScanObserver;
import app.node.NodeId;
import biz.pelterix.android.commons.service.ScanDetailsActivity;
import eu.brisario.photomap.R;
import ftp.FtpServerStore;

/**
 * The scan service as the app runs it at SDK 35: a granted document tree is indexed, geocoded
 * and rescanned; an FTP folder that cannot be opened keeps its rows and leaves the finished
 * notification with the problem.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScanServiceTest.ZurichGeocoder.class)
public class MediaScanServiceTest {

    /**
     * The authority under which FolderProvider serves the temporary folder as a document tree.
     */
    private static final String AUTHORITY = "test.tree";
    private static final NodeId NODE = new NodeId(new byte[]{7, 7});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ServiceController<TestScanService> controller;
    /**
     * The listener fills it and awaitScans drains it; a blocking queue lets awaitScans wait with a
     * timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The service with notifications on and a fixed node id. */
    public static class TestScanService extends MediaScanService {
        @Override
        protected boolean isNotificationEnabled() {
            // Notifications are forced on so the FTP test can find the finished notification.
            return true;
        }

        @Override
        protected ScanExecutor createExecutor() {
            // The executor carries a fixed node id, the same value used by RecordingScanService.
            return new SessionHandle(NODE);
        }
    }

    /** A geocoding service that knows one place, Zürich. */
    @Implements(Geocoder.class)
    public static class ZurichGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only a position within 0.01 degree of Zürich in both latitude and longitude gets an
            // address; any other gets an empty list.
            if (Math.abs(latitude - 47.3769) > 0.01 || Math.abs(longitude - 8.5417) > 0.01) {
                return Collections.emptyList();
            }
            // Locality and country name are the values the expected rows show as place and
            // country.
            Address address = new Address(Locale.GERMAN);
            address.setLocality("Zürich");
            address.setCountryName("Switzerland");
            address.setCountryCode("CH");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void startService() {
        context = RuntimeEnvironment.getApplication();
        // The index singleton may outlive a test, so every test starts empty.
        ObjectDatabase.getInstance(context).getWritableDatabase().delete("objects", null, null);
        ObjectDatabase.release();
        // Only created here; each test sends its own start command.
        controller = Robolectric.buildService(TestScanService.class).create();
        // The listener is registered before any start command, so no event is missed.
        controller.get().addListener(new ScanObserver() {
            @Override
            public void onScanFinished() {
                events.add("scan");
            }

            @Override
            public void onGeocodingFinished() {
                events.add("geocoding");
            }
        });
    }

    /** Stops the service and waits for its scan and geocoding threads. */
    @After
    public void stopService() throws InterruptedException {
        controller.destroy();
        // Waits up to 10 s for each thread with one of these names; threads with other names are
        // not waited for.
        for (String name : new String[]{"Media Scanner", "Reverse Geocoding"}) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(name)) thread.join(10_000);
            }
        }
    }

    /** Waits for the given number of finished scans and a geocoding pass after the last. */
    private void awaitScans(int scans) throws InterruptedException {
        boolean geocoded = false;
        // A geocoding event counts only after all expected scans have arrived, so a pass from an
        // earlier scan does not end the wait. With awaitScans(2) and events scan, geocoding, scan,
        // geocoding, it returns after the fourth.
        while (scans > 0 || !geocoded) {
            String event = events.poll(20, TimeUnit.SECONDS);
            // Each poll waits up to 20 s; a timeout fails the test.
            assertNotNull("no scan event within 20 s", event);
            if (event.equals("scan")) scans--;
            else if (scans == 0) geocoded = true;
        }
    }

    /** The index rows by file name: UTC date, place and country. */
    private Map<String, String> rows() {
        // Dates are formatted in UTC to the minute, matching the EXIF times written into the
        // JPEGs.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> rows = new HashMap<>();
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        try (MediaCursor cursor = new MediaCursor(db.getReadableDatabase().query("objects", null,
                null, null, null, null, null))) {
            while (cursor.moveToNext()) {
                // The stored data is a document URI whose last segment is the document id, such as
                // ./photos/a.jpg; File.getName reduces it to a.jpg.
                String name = new File(Uri.parse(new String(cursor.getData())).getLastPathSegment()).getName();
                rows.put(name, format.format(cursor.getDate(TimeZone.getTimeZone("UTC")))
                        + " " + cursor.getPlace() + " " + cursor.getCountry());
            }
        } finally {
            // Released even if reading fails, so the next getInstance starts fresh.
            ObjectDatabase.release();
        }
        return rows;
    }

    @Test
    public void grantedTreeIsIndexedGeocodedAndRescanned() throws Exception {
        File photos = tmp.newFolder("photos");
        File a = new File(photos, "a.jpg");
        File b = new File(photos, "b.jpg");
        // a is written with true and b with false; the expected rows below show that only a gets a
        // place.
        jpeg(a, "2023:06:01 10:00:00", true);
        jpeg(b, "2023:06:02 11:00:00", false);
        // the user grants the "photos" tree
        DocumentUriFileTest.FolderProvider.grant(context, AUTHORITY, tmp.getRoot(), "./photos");

        // the first start scans granted trees (6) and files (5, none at SDK 35), then geocodes
        controller.startCommand(0, 1);
        // Two scan events, one for each kind in the comment above, followed by a geocoding pass.
        awaitScans(2);
        Map<String, String> expected = new HashMap<>();
        expected.put("a.jpg", "2023-06-01 10:00 Zürich Switzerland");
        // b has no position to look up
        expected.put("b.jpg", "2023-06-02 11:00 null null");
        assertEquals(expected, rows());

        // a is deleted, b gets another date
        assertTrue(a.delete());
        jpeg(b, "2024:01:01 12:00:00", false);
        // Setting the modified time a minute ahead makes b's time differ from the indexed one, not
        // just its contents.
        assertTrue(b.setLastModified(System.currentTimeMillis() + 60_000));
        // Mode 6 rescans only granted trees, so one scan event is expected.
        controller.get().requestScan(6);
        awaitScans(1);
        // a's row is gone with its file, and b's row carries the new date.
        assertEquals(Collections.singletonMap("b.jpg", "2024-01-01 12:00 null null"), rows());
    }

    @Test
    public void ftpFolderThatCannotBeOpenedKeepsItsRows() throws Exception {
        File home = tmp.newFolder("home");
        File album = new File(home, "album");
        assertTrue(album.mkdir());
        jpeg(new File(album, "a.jpg"), "2023:06:01 10:00:00", false);
        // A port that was free when checked, for the local FTP server.
        int port = LoopbackFtp.freePort();
        FtpServer server = LoopbackFtp.start(home, port);
        try {
            FtpServerStore.addServer(context, "127.0.0.1:" + port, "/album", "photo", "secret", false);
            controller.startCommand(0, 1);
            // Mode 11 adds the FTP scan to the two started by the command, hence three scan
            // events.
            controller.get().requestScan(11);
            awaitScans(3);
            assertEquals(Collections.singleton("a.jpg"), rows().keySet());

            // the folder is gone from the server: the scan reports it and removes nothing
            assertTrue(album.renameTo(new File(home, "moved")));
            controller.get().requestScan(11);
            awaitScans(1);
            // The unreachable folder's row stays; the failed scan removes nothing.
            assertEquals(Collections.singleton("a.jpg"), rows().keySet());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }

        // the FTP notification stays, finished, and opens the details with the problem
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(-2023676614);
        assertNotNull(notification);
        // The text joins the FTP servers title and the scan-finished string with " - ".
        assertEquals(context.getString(R.string.pref_ftp_servers_title) + " - " + context.getString(R.string.scanFinished),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent, as saved, opens the scan details activity.
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        ScanDetailsActivity activity = Robolectric.buildActivity(ScanDetailsActivity.class, details).setup().get();
        String text = ((TextView) activity.findViewById(R.id.scan_details_text)).getText().toString();
        // Found is 0 because the last FTP scan could not open the folder; the problems section
        // names the server's ftp URL with the user and port.
        assertTrue(text, text.startsWith("Found: 0\n"));
        assertTrue(text, text.contains("\nProblems:\nftp://photo@127.0.0.1:" + port + "/"));
    }
}
