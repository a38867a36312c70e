/*
 * Builds a small media index before every test: three JPEGs written with ImageIO and tagged
 * through ExifInterface, plus one video row. It then checks how ObjectDatabase groups, counts,
 * sorts, backs up and previews them. Results are read back through helpers: count opens a photo
 * cursor for a list item, named and dayOf pick a group, key finds an item's object key, and sorted
 * runs the grid's SortedCursor. Grouping uses UTC, so the single day zone stored in one test is
 * what moves an item between days. The shared database is emptied in setup and released after each
 * test.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import app.database.cursor.MediaCursor;
import app.date.DateFilter;
import app.filelist.PhotoFolder;
import app.list.NamedEntry;
import app.node.NodeId;
import app.storage.FileEntry;
import app.storage.FileOps;
import cluster.ClusterItem;
import geo.CircleSpec;
import geo.GeoPoint2;
import items.ListItem;
import loading.LoadCallback;
import ranges.IndexRange;
import sorting.DateSortKey;
import sorting.DistanceSortKey;
import sorting.DurationSortKey;
import sorting.LatLngCursor;
import sorting.NameSortKey;
import sorting.SortKey;
import sorting.SortedCursor;
import sorting.TimestampSortKey;
import time.DateRange;

/**
 * The media index on file:// photos (JPEGs with EXIF date and GPS) and a video: lists, groups,
 * sort modes, per-day zones, backups and previews.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectDatabaseTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final GeoPoint2 ZURICH = new GeoPoint2(47.3769, 8.5417);
    private static final GeoPoint2 BERN = new GeoPoint2(46.9480, 7.4474);
    private static final GeoPoint2 GENEVA = new GeoPoint2(46.2044, 6.1432);
    private static final NodeId NODE = new NodeId(new byte[]{1, 2});

    private Context context;
    private ObjectDatabase db;

    @Before
    public void insertMedia() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = ObjectDatabase.getInstance(context);
        // The singleton outlives a test (its preview threads hold it), so every test starts empty.
        SQLiteDatabase tables = db.getWritableDatabase();
        // timezones is emptied as well, so a day zone stored by one test cannot shift another
        // test's days.
        tables.delete("objects", null, null);
        tables.delete("timezones", null, null);

        File dirA = new File(context.getCacheDir(), "A");
        File dirB = new File(context.getCacheDir(), "B");
        List<FolderItem> photos = new ArrayList<>();
        // a1 is the large one with EXIF orientation 6, used by the preview test; a2 and b1 are
        // small, and b1 has no position.
        photos.add(photo(jpeg(dirA, "a1.jpg", 1600, 1200, "2023:06:01 10:00:00", ZURICH, 6)));
        photos.add(photo(jpeg(dirA, "a2.jpg", 64, 48, "2023:06:02 23:30:00", BERN, 1)));
        photos.add(photo(jpeg(dirB, "b1.jpg", 64, 48, "2023:07:15 12:00:00", null, 1)));
        db.upsertObjects(photos);
        // As the scanner stores a video: the time is a true instant, so it is not zoned.
        db.upsertVideo(NODE, Uri.fromFile(new File(dirB, "clip.mp4")).toString(), "clip.mp4",
                new Date(1685624400000L), false, false, GENEVA); // 2023-06-01 13:00 UTC
        // Three photos plus the video.
        assertEquals(4, db.countObjects());
    }

    @After
    public void release() {
        ObjectDatabase.release();
    }

    /** A JPEG of the given size with an EXIF date, orientation and, if given, position (also used by other tests). */
    public static File jpeg(File dir, String name, int width, int height, String date,
                             GeoPoint2 position, int orientation) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        // Only the N and E references are written, which fits the three positions used here, all
        // north and east.
        if (position != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(position.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(position.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        exif.saveAttributes();
        return file;
    }

    /** Degrees as EXIF rationals: 47.3769 gives "47/1,22/1,3684/100". */
    private static String dms(double degrees) {
        // Works in whole hundredths of an arc second: dividing by 360000 gives degrees, dividing
        // by 6000 modulo 60 gives minutes, and the remainder is the hundredths of seconds.
        long hundredths = Math.round(degrees * 360000);
        return hundredths / 360000 + "/1," + hundredths / 6000 % 60 + "/1," + hundredths % 6000 + "/100";
    }

    /** What the scanner builds from a file's metadata (date read as UTC wall-clock, zoned). */
    private FolderItem photo(File file) throws IOException {
        Uri uri = Uri.fromFile(file);
        // The name, modification time and location come from the file as FileOps reads it.
        FileEntry entry = FileOps.openFile(context, uri).getInfo();
        return new FolderItem(NODE, uri, entry.getName(), entry.getLastModified(), true, false,
                entry.getLocation());
    }

    private int count(ListItem item) {
        // try-with-resources closes the cursor once it has been counted.
        try (MediaCursor cursor = db.queryPhotos(item, UTC)) {
            return cursor.getCount();
        }
    }

    private static ListItem named(List<?> items, String name) {
        for (Object item : items) {
            if (((ListItem) item).getName().equals(name)) return (ListItem) item;
        }
        // Putting the list in the message shows which names were actually present.
        throw new AssertionError(name + " not in " + items);
    }

    private ClusterItem key(String name) {
        // The PhotoFolder with zero and empty arguments serves as the list of all items, so any
        // stored name can be found.
        try (MediaCursor cursor = db.queryPhotos(new PhotoFolder(0, null, "", 0, 0, null), UTC)) {
            while (cursor.moveToNext()) {
                if (cursor.getDescription().getName().equals(name)) return cursor.getNodeObjectKey();
            }
        }
        throw new AssertionError(name);
    }

    private void locate(String name, String place, String country) {
        db.setPlace(key(name), place);
        db.setCountry(key(name), country);
    }

    @Test
    public void listsByFolderPlaceCountryAndArea() {
        // A holds a1 and a2, both located; B holds b1, which has no position, and the video,
        // located at Geneva.
        List<?> folders = db.loadFolderSummaries(false, UTC);
        assertEquals(2, folders.size());
        ListItem a = named(folders, "A");
        ListItem b = named(folders, "B");
        assertEquals(2, a.getGeoCount());
        assertEquals(1, b.getGeoCount());
        assertEquals(2, count(a));
        assertEquals(2, count(b));

        locate("a1.jpg", "Zürich", "Switzerland");
        locate("a2.jpg", "Bern", "Switzerland");
        locate("clip.mp4", "Genève", "Switzerland");
        List<?> countries = db.loadCountries(false, UTC);
        // b1 is the only item left without a place, so a No location group exists and comes first.
        assertEquals("No location", ((ListItem) countries.get(0)).getName());
        assertEquals(3, count(named(countries, "Switzerland")));
        List<?> places = db.loadPlaces(false, UTC);
        // Zürich, Bern and Genève under Switzerland, plus No location.
        assertEquals(4, places.size());
        assertEquals(1, count(named(places, "Switzerland, Zürich")));
        assertEquals(1, count(named(places, "No location")));

        // Bern is 95 km from Zürich, Geneva 224 km.
        List<PhotoFolder> areas = db.nearestPhotos(ZURICH, new double[]{1000, 150000, 300000});
        // The 1 km circle holds a1 alone and the 150 km one adds a2; the video at 224 km needs the
        // 300 km circle.
        assertEquals(3, areas.size());
        assertEquals(1, count(areas.get(0)));
        assertEquals(2, count(areas.get(1)));
        assertEquals(3, count(new PhotoFolder(18, new CircleSpec(ZURICH, 300000f), "", 0, 0, null)));

        // The map's longitude lookup: Bern alone in 7..8, nothing in 7.5..8 (no wrap range).
        try (LatLngCursor cursor = new LatLngCursor(
                db.queryFilteredObjects(new PhotoFolder(0, null, "", 0, 0, null), true, UTC))) {
            IndexRange bern = cursor.findRange(7.0, 8.0);
            // start equal to end means a range of exactly one item, Bern at 7.45.
            assertEquals(bern.start, bern.end);
            // No longitude lies between 7.5 and 8.0.
            assertNull(cursor.findRange(7.5, 8.0));
            IndexRange wrap = cursor.findRange(8.0, 6.5);
            // A west bound of 8.0 above an east bound of 6.5 wraps round, taking Zürich and Geneva
            // and coming back with start past end.
            assertTrue(wrap.start > wrap.end);
        }
    }

    @Test
    public void dayWeekMonthYearAndPeriodGroupsWithAZonePerDay() {
        List<?> days = db.loadDateGroups(14, false, UTC);
        assertEquals(3, days.size());
        // In UTC the first day holds a1 at 10:00 and the video at 13:00; a2 falls on the next day
        // at 23:30, and b1 a month later.
        assertEquals(2, count(dayOf(days, "2023-06-01")));

        // In Auckland, 2023-06-02 starts at 12:00 UTC on June 1: the video moves to that day.
        db.storeTimezone("2023-06-02", "Pacific/Auckland");
        days = db.loadDateGroups(14, false, UTC);
        ListItem second = dayOf(days, "2023-06-02");
        assertEquals("Pacific/Auckland", ((DateFilter) second.getFilter()).getTimeZone().getID());
        assertEquals(2, second.getCount());
        assertEquals(2, count(second));
        assertEquals(1, dayOf(days, "2023-06-01").getCount());

        // a1, a2 and the video fall in the same month.
        assertEquals(3, count(named(db.loadDateGroups(16, false, UTC), "June 2023")));
        // b1 has no position, so July is left out of the located months.
        assertEquals(1, db.loadDateGroups(16, true, UTC).size());
        List<?> years = db.loadDateGroups(17, false, UTC);
        // The year group holds all four items.
        assertEquals(4, count(named(years, "2023")));
        List<Integer> weeks = new ArrayList<>();
        for (Object week : db.loadDateGroups(15, false, UTC)) weeks.add(count((ListItem) week));
        // The three June items share one week, and b1 forms a week of its own.
        assertEquals(List.of(3, 1), weeks);

        NamedEntry trip = new NamedEntry() {
            public String getName() { return "Trip"; }
            public TimeZone getTimeZone() { return UTC; }
            // The range starts 13 hours before the video's instant, at midnight UTC of the first
            // day, and spans 48 hours, so a1, the video and a2 are in and b1 is out.
            public DateRange getRange() { return new DateRange(1685577600000L, 1685750399999L); }
        };
        List<?> periods = db.buildPhotoGroups(Collections.singletonList(trip), false);
        assertEquals(3, ((ListItem) periods.get(0)).getCount());
        assertEquals(3, count((ListItem) periods.get(0)));
    }

    private static ListItem dayOf(List<?> days, String day) {
        for (Object item : days) {
            if (((DateFilter) ((ListItem) item).getFilter()).getDay().equals(day)) return (ListItem) item;
        }
        throw new AssertionError(day);
    }

    /** The grid's sort modes (CursorRefreshThread) over the "all items" list. */
    private List<String> sorted(SortKey sortKey, boolean geoOnly) {
        List<String> names = new ArrayList<>();
        try (SortedCursor cursor = new SortedCursor(db.queryListItem(
                new PhotoFolder(0, null, "", 0, 0, null), geoOnly, UTC).getWrappedCursor())) {
            cursor.sortBy(sortKey);
            while (cursor.moveToNext()) names.add(cursor.getDescription().getName());
        }
        return names;
    }

    @Test
    public void everySortModeOrdersTheGrid() throws Exception {
        // false sorts newest first: b1 is the latest item and a1 the earliest.
        assertEquals(List.of("b1.jpg", "a2.jpg", "clip.mp4", "a1.jpg"), sorted(new DateSortKey(false, UTC), false));
        assertEquals(List.of("a1.jpg", "clip.mp4", "a2.jpg", "b1.jpg"), sorted(new DateSortKey(true, UTC), false));
        // Ascending from Zürich: 0 km, 95 km and 224 km, then b1, which has no position.
        assertEquals(List.of("a1.jpg", "a2.jpg", "clip.mp4", "b1.jpg"), sorted(new DistanceSortKey(ZURICH, true), false));
        // Descending reverses the list fully, so b1 without a position comes first.
        assertEquals(List.of("b1.jpg", "clip.mp4", "a2.jpg", "a1.jpg"), sorted(new DistanceSortKey(ZURICH, false), false));
        assertEquals(List.of("a1.jpg", "a2.jpg", "b1.jpg", "clip.mp4"), sorted(new NameSortKey(true), false));
        // With geoOnly set, b1 is left out and the rest come in descending name order.
        assertEquals(List.of("clip.mp4", "a2.jpg", "a1.jpg"), sorted(new NameSortKey(false), true));

        // A moved video is modified; a photo scanned again unchanged is only refreshed.
        Thread.sleep(5);
        // The video comes back at Bern instead of Geneva; the sleeps put each write on a later
        // millisecond than the rows from setup.
        db.upsertVideo(NODE, Uri.fromFile(new File(context.getCacheDir(), "B/clip.mp4")).toString(),
                "clip.mp4", new Date(1685624400000L), false, false, BERN);
        Thread.sleep(5);
        db.upsertObject(photo(new File(context.getCacheDir(), "A/a1.jpg")));
        // The moved video has the latest modification time.
        assertEquals("clip.mp4", sorted(new TimestampSortKey(false), false).get(0));
        assertEquals("a1.jpg", sorted(new DurationSortKey(false), false).get(0));
    }

    @Test
    public void backupStreamsRestoreCovers() throws Exception {
        // A month cover arrives through a restore, is shown, and goes into the next backup.
        ListItem june = named(db.loadDateGroups(16, false, UTC), "June 2023");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // A cover is named mon, then the June filter's time in hex, then .jpg, so the restored
        // cover belongs to that month.
        String coverName = "mon" + Long.toHexString(((Date) june.getFilter()).getTime()) + ".jpg";
        db.readBackup(stream(out -> {
            // The cover stream is a PMCV tag and a char written as 1, followed by the cover's
            // name, its byte length and its bytes.
            out.writeUTF("PMCV");
            out.writeChar(1);
            out.writeUTF(coverName);
            out.writeInt(jpeg.size());
            out.write(jpeg.toByteArray());
        }));
        // The restored cover is the 8 by 6 JPEG made above.
        assertEquals(8, db.loadCoverBitmap(june).getWidth());

        // writeCoverPhotos writes the same layout, so the restored cover is read back by name and
        // size.
        DataInputStream covers = new DataInputStream(new ByteArrayInputStream(bytes(db::writeCoverPhotos)));
        assertEquals("PMCV", covers.readUTF());
        covers.readChar();
        assertEquals(coverName, covers.readUTF());
        assertEquals(jpeg.size(), covers.readInt());

        try {
            db.readBackup(stream(out -> {
                out.writeUTF("PMCV");
                out.writeChar(1);
                // A name that climbs out of the cover folder must be refused with an IOException
                // that mentions cover photo.
                out.writeUTF("../escape.jpg");
                out.writeInt(1);
                out.write(0);
            }));
            fail("a cover outside the files directory was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("cover photo"));
        }
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs the writer on a fresh stream and returns what it wrote; closing the DataOutputStream
     * flushes it first.
     */
    private static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writer.write(out);
        }
        return bytes.toByteArray();
    }

    private static DataInputStream stream(Writer writer) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes(writer)));
    }

    @Test
    public void previewIsRenderedRotatedAndBoundedFromALocalJpeg() throws Exception {
        ClusterItem a1 = key("a1.jpg");
        // The preview is delivered on another thread: the latch waits for onLoaded, and the
        // AtomicReference carries the bitmap back.
        CountDownLatch loaded = new CountDownLatch(1);
        AtomicReference<Bitmap> preview = new AtomicReference<>();
        db.loadPreviewAsync(a1, new LoadCallback() {
            @Override
            public void onLoaded(Object key, Object bitmap, boolean idle) {
                preview.set((Bitmap) bitmap);
                loaded.countDown();
            }

            @Override
            public boolean isNeeded(Object key) {
                return true;
            }
        });
        // Fails instead of hanging if no preview arrives within 20 seconds.
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        // 1600 x 1200 turned a quarter (EXIF 6) and fitted into 640 x 640.
        assertEquals(480, preview.get().getWidth());
        // Turned a quarter, the image is 1200 by 1600; 640 / 1600 = 0.4 scales it to 480 by 640.
        assertEquals(640, preview.get().getHeight());
        // After the load, the preview can also be fetched directly.
        assertNotNull(db.getPreview(a1));
    }
}
