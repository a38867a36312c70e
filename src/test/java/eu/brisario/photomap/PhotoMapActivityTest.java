/*
 * Robolectric tests drive PhotoMapActivity against one seeded day. Before each test, indexAndLog
 * empties the objects table, writes three small located JPEGs with their times into the database,
 * and stores an eight-point track through RecordStore. open builds the activity for a PhotoFolder
 * whose range covers all of that, and close tears the controller down after each test. tapMarker
 * finds a marker through the map's own projection and returns the intent the tap started. The
 * tests also feed place-search answers and list menu actions to the activity, then read the map
 * camera, the list adapters and the exported GPX file.
 */
package eu.brisario.photomap;

import static app.clock.Tracks.point;
import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.clock.PointAdapter;
import app.clock.RecordStore;
import app.clock.SegmentAdapter;
import app.clock.TrackListAdapter;
import app.clock.TrackPoint;
import app.database.ObjectDatabase;
import app.filelist.PhotoFolder;
import app.node.NodeId;
import app.period.DateRangeFilter;
import app.scan2.RecordingScanService;
import geo.GeoPoint2;
import time.DateRange;

/**
 * The map of a day with three located photos and a logged track with two stays: the photos show
 * as two clusters, a tap on one opens the grid or the gallery; the list under the map shows
 * sections, logged positions and stays; selected positions are exported as GPX.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoMapActivityTest {
    /**
     * Node id that every seeded photo row is stored under.
     */
    private static final NodeId NODE = new NodeId(new byte[]{3, 1});
    /**
     * Base time in epoch milliseconds; the photo times, the track times and the folder's range are
     * all offsets from it.
     */
    private static final long T = 1686909600000L; // 2023-06-16 10:00 UTC
    private static final long MINUTE = 60_000L;
    /**
     * Latitude and longitude of the first place; the second photo sits 0.0002 degrees from it in
     * both directions.
     */
    private static final double[] A = {48.137, 11.575};
    private static final double[] B = {48.200, 11.700};

    private Application app;
    /**
     * Kept so close can pause, stop and destroy whatever open built; it stays null in a test that
     * never opens the activity.
     */
    private ActivityController<PhotoMapActivity> controller;

    @Before
    public void indexAndLog() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingScanService.bindFor(app, PhotoMapService.class);
        // The canonical path is what Uri.fromFile turns into the URIs stored with each photo row.
        final File dir = new File(app.getFilesDir(), "day").getCanonicalFile();
        dir.mkdirs();
        final ObjectDatabase db = ObjectDatabase.getInstance(app);
        try {
            // Removing every row of the objects table means only the three photos written below
            // can produce markers.
            db.getWritableDatabase().delete("objects", null, null);
            // two photos a few metres apart at A, one at B
            final double[][] at = {A, {A[0] + 0.0002, A[1] + 0.0002}, B};
            // Photos at 0, 5 and 50 minutes after T, all inside the range that open asks for.
            final long[] when = {T, T + 5 * MINUTE, T + 50 * MINUTE};
            for (int i = 0; i < at.length; i++) {
                final File file = new File(dir, "p" + i + ".jpg");
                // A blank 40 by 30 JPEG is enough to put a real file behind each database row.
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
                db.upsertPhotoSafe(NODE, Uri.fromFile(file).toString(), file.getName(), new Date(when[i]),
                        true, false, new GeoPoint2(at[i][0], at[i][1]));
            }
        } finally {
            // release sits in finally so the database instance is let go even when a write throws.
            ObjectDatabase.release();
        }
        // half an hour at A, a drive, half an hour at B
        final List<TrackPoint> track = new ArrayList<>();
        // Each pass adds one point at A and one at B: A at T-10, T, T+10 and T+20 minutes, B at
        // T+40 to T+70 minutes, eight points in all.
        for (int i = 0; i < 4; i++) {
            track.add(point(T - 10 * MINUTE + i * 10 * MINUTE, A[0], A[1], null));
            track.add(point(T + 40 * MINUTE + i * 10 * MINUTE, B[0], B[1], null));
        }
        // The list test later expects all eight of these points as logged positions and the two
        // runs as stays.
        RecordStore.getInstance(app).writeGrouped(track, false);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private PhotoMapActivity open() {
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        // The range runs from 60 minutes before T to 120 minutes after it, so it covers the photos
        // (T to T+50) and every track point (T-10 to T+70).
        final PhotoFolder day = PhotoFolder.create(
                new DateRangeFilter(utc, new DateRange(T - 60 * MINUTE, T + 120 * MINUTE)), "16 June", 3, 3, null);
        // setup takes the activity through create, start and resume; the folder travels as a
        // Parcelable extra under objectFolder.
        controller = Robolectric.buildActivity(PhotoMapActivity.class,
                new Intent(app, PhotoMapActivity.class).putExtra("objectFolder", (Parcelable) day)).setup();
        return controller.get();
    }

    /** Taps just above the place until a marker takes the tap; returns the activity it started. */
    private Intent tapMarker(final PhotoMapActivity activity, final double[] place) throws InterruptedException {
        final SupportMapFragment fragment =
                (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the callback lambda hand the map out of the async call.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        // Idling the main looper runs the getMapAsync callback, so map[0] is set before the loop
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        final View view = fragment.getView();
        // Retries until a tap starts an activity; 400 tries with 25 ms sleeps bound the wait at
        // roughly ten seconds plus the work of each try.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The screen point is recomputed on every pass, so the tap follows the place even if
            // the camera moved since the last try.
            final Point p = map[0].getProjection().toScreenLocation(new LatLng(place[0], place[1]));
            final long now = SystemClock.uptimeMillis();
            // A down and an up with the same timestamp and position form a single tap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
            // getNextStartedActivity removes the intent it returns, so a second tapMarker call in
            // the same test sees only its own tap.
            final Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no marker at " + place[0] + ", " + place[1]);
    }

    @Test
    public void showsClustersAndOpensGridOrGallery() throws Exception {
        final PhotoMapActivity activity = open();

        // Two photos lie a few metres apart near A, so that marker is a cluster and opens the
        // balloon grid holding both.
        final Intent grid = tapMarker(activity, A);
        assertEquals(PhotoGridBalloonActivity.class.getName(), grid.getComponent().getClassName());
        final PhotoFolder two = (PhotoFolder) grid.getSerializableExtra("objectFolder");
        assertEquals(2, two.getItems().size());

        // B has a single photo, and its marker opens the gallery with just that one item.
        final Intent gallery = tapMarker(activity, B);
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, ((PhotoFolder) gallery.getSerializableExtra("objectFolder")).getItems().size());
    }

    @Test
    public void placeSearchMovesTheMapToThePlace() throws Exception {
        final PhotoMapActivity activity = open();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();

        // The search item starts an activity for result; its intent is needed to send the answer
        // back.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        final Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        final LatLngBounds zurich = new LatLngBounds(new LatLng(47.32, 8.45), new LatLng(47.43, 8.62));
        // A place with a location and no viewport centres the camera exactly on that point.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra("places/selected_place", new Place(new LatLng(47.37, 8.54), null)));
        final LatLng centre = map[0].getCameraPosition().target;
        assertEquals(47.37, centre.latitude, 1e-6);
        assertEquals(8.54, centre.longitude, 1e-6);

        // A place with only a viewport must fit the whole box, so the visible region has to
        // contain both of its corners.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("places/selected_place", new Place(null, zurich)));
        final LatLngBounds shown = map[0].getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.southwest.latitude <= 47.32 && shown.southwest.longitude <= 8.45
                && shown.northeast.latitude >= 47.43 && shown.northeast.longitude >= 8.62);
        // The camera centre lands near the box's middle latitude: (47.32 + 47.43) / 2 = 47.375,
        // within 0.01.
        assertEquals(47.375, map[0].getCameraPosition().target.latitude, 0.01);
    }

    @Test
    public void listsSectionsPositionsStaysAndExportsGpx() throws Exception {
        final PhotoMapActivity activity = open();
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list under the map starts hidden; the expand button reveals it.
        assertEquals(View.GONE, list.getVisibility());

        activity.findViewById(R.id.map_expand_less).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter() instanceof SegmentAdapter);
        assertEquals(3, list.getAdapter().getItemCount()); // stay, drive, stay

        // The stays view has one row per stay: two, one at A and one at B.
        shadowOf(activity).clickMenuItem(R.id.menu_list_duration_of_stay);
        assertTrue(list.getAdapter() instanceof TrackListAdapter);
        assertEquals(2, list.getAdapter().getItemCount());

        // The logged positions view lists every stored track point, the eight written in
        // indexAndLog.
        shadowOf(activity).clickMenuItem(R.id.menu_list_logged_positions);
        final PointAdapter positions = (PointAdapter) list.getAdapter();
        assertEquals(8, positions.getItemCount());

        // a long press selects the first position, a tap the second; export those two
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        assertEquals(2, positions.getSelectedItems().size());
        // The export item lives in the action mode that the long press started, which the test
        // reaches through a static getter.
        PhotoMapActivity.getActionMode(activity).getMenu().performIdentifierAction(R.id.menu_export_gpx, 0);
        final Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());

        final File gpx = new File(app.getCacheDir(), "export.gpx");
        // Answering the document picker with a file in the cache gives the test an output it can
        // read.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        // await polls until the selection has been cleared and the file has content, and the test
        // takes that as the end of the export.
        await(() -> PhotoMapActivity.getSelectedPositions().isEmpty() && gpx.length() > 0);
        final String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        // Splitting on "<trkpt" yields one more piece than there are matches, so two exported
        // points give three pieces.
        assertEquals(2, text.split("<trkpt").length - 1);
        // One of the two selected points is at A, whose latitude starts 48.137.
        assertTrue(text.contains("lat=\"48.137"));
    }
}
