/*
 * Builds a small index for MainActivity before each test and checks the home list's modes against
 * it. The shared ObjectDatabase is emptied and given three 64×48 JPEGs, two in folder A with
 * coordinates and one in B without, and a1 is tagged with a place and a country. The app's time
 * zone is set to UTC. Each test starts the activity through start, which keeps the controller for
 * teardown, and reads rows through listed, names and row. Because lists fill asynchronously, the
 * tests wait with PhotoGridActivityTest.await. Trips, diary notes and logged positions are written
 * by the tests that need them, before the activity starts.
 */
package eu.brisario.photomap;

import static app.database.ObjectDatabaseTest.jpeg;
import static app.clock.Tracks.forgetPositionStore;
import static app.clock.Tracks.point;
import static eu.brisario.photomap.PhotoGridActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.browser.ObjectListAdapter;
import app.clock.RecordStore;
import app.database.FolderItem;
import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.diary.DayListAdapter;
import app.diary.DiaryDatabase;
import app.filelist.PhotoFolder;
import app.node.NodeId;
import app.scan2.RecordingScanService;
import app.storage.FileEntry;
import app.storage.FileOps;
import app.ui.SettingsPrefs;
import cluster.ClusterItem;
import eu.brisario.photomap.trips.TripDatabase;
import eu.brisario.photomap.trips.TripsAdapter;
import geo.GeoPoint2;
import model.ObjectId;
import stays.StayAdapter;

/**
 * The launcher over an index, trips, a diary and logged positions made in the test: the home
 * lists, the modes, the drawer, the "diary" action, a folder row's tap and search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class MainActivityTest {
    /**
     * Node id given to every indexed photo and cluster item in these tests.
     */
    private static final NodeId NODE = new NodeId(new byte[]{1, 2});
    /** 2024-05-01T00:00:00Z */
    private static final long MAY = 1714521600000L;
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private ObjectDatabase objects;
    private ActivityController<MainActivity> controller;

    @Before
    public void makeIndex() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingScanService.bindFor(app, PhotoMapService.class);
        // With the app set to UTC, the days and months asserted below do not depend on the
        // machine's time zone.
        SettingsPrefs.setTimeZone(PreferenceManager.getDefaultSharedPreferences(app), "UTC");
        // the diary lists the days with photos or notes only, not every day of 80 years
        SettingsPrefs.setShowDaysBetween(PreferenceManager.getDefaultSharedPreferences(app), false);
        // The track store is a singleton of an earlier test's application.
        forgetPositionStore();
        objects = ObjectDatabase.getInstance(app);
        // The index outlives a test (its preview threads hold it), so it is emptied first.
        final SQLiteDatabase tables = objects.getWritableDatabase();
        // Removes rows left by earlier tests from both the objects and the timezones tables before
        // the three photos are added.
        tables.delete("objects", null, null);
        tables.delete("timezones", null, null);
        final File a = new File(app.getCacheDir(), "A");
        final File b = new File(app.getCacheDir(), "B");
        // a1 and a2 go into cache folder A with coordinates and b1 into B without any, dated
        // 2023-06-01, 2023-06-02 and 2023-07-15, which later become the three day rows.
        objects.upsertObjects(Arrays.asList(
                photo(jpeg(a, "a1.jpg", 64, 48, "2023:06:01 10:00:00", new GeoPoint2(47.3769, 8.5417), 1)),
                photo(jpeg(a, "a2.jpg", 64, 48, "2023:06:02 12:00:00", new GeoPoint2(46.9480, 7.4474), 1)),
                photo(jpeg(b, "b1.jpg", 64, 48, "2023:07:15 12:00:00", null, 1))));
        // Queries every photo in UTC to find a1's key, then sets its place and country, which the
        // places list shows as "Switzerland, Zürich".
        try (MediaCursor cursor = objects.queryPhotos(new PhotoFolder(0, null, "", 0, 0, null), TimeZone.getTimeZone("UTC"))) {
            while (cursor.moveToNext()) {
                if (cursor.getDescription().getName().equals("a1.jpg")) {
                    objects.setPlace(cursor.getNodeObjectKey(), "Zürich");
                    objects.setCountry(cursor.getNodeObjectKey(), "Switzerland");
                }
            }
        }
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Released after the activity is destroyed, so the next test's getInstance works with a
        // fresh handle.
        ObjectDatabase.release();
    }

    /**
     * Builds the index row from what FileOps reads of the file: its name, last-modified time and
     * location, under NODE.
     */
    private FolderItem photo(final File file) throws Exception {
        final Uri uri = Uri.fromFile(file);
        final FileEntry entry = FileOps.openFile(app, uri).getInfo();
        return new FolderItem(NODE, uri, entry.getName(), entry.getLastModified(), true, false, entry.getLocation());
    }

    /**
     * setup() runs create, start and resume; visible() attaches the window so RecyclerViews lay
     * out and create their child views.
     */
    private MainActivity start(final Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        return controller.get();
    }

    private static RecyclerView.Adapter listed(final MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The names of the home list's rows. */
    private static List<String> names(final MainActivity activity) {
        final List<String> names = new ArrayList<>();
        // Only an ObjectListAdapter gives section names here, so with any other adapter the list
        // is empty, which several awaits rely on.
        if (listed(activity) instanceof ObjectListAdapter) {
            final ObjectListAdapter adapter = (ObjectListAdapter) listed(activity);
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getSectionName(i));
            }
        }
        return names;
    }

    /** The shown row (of the list or the drawer) with a text view of this text. */
    private static View row(final MainActivity activity, final int listId, final int textId, final String text) {
        final RecyclerView list = activity.findViewById(listId);
        // Only rows that currently have views are searched, so a row scrolled out of view counts
        // as not shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView view = list.getChildAt(i).findViewById(textId);
            // contentEquals compares the characters whatever CharSequence type getText returns.
            if (view != null && text.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        // Throws instead of returning null, so the diary test must catch it inside its await.
        throw new AssertionError(text + " not shown");
    }

    private static void drawer(final MainActivity activity, final int title) {
        row(activity, R.id.drawerList, R.id.title, activity.getString(title)).performClick();
    }

    @Test
    public void homeListShowsFoldersPlacesAndDays() throws Exception {
        final MainActivity activity = start(new Intent(app, MainActivity.class));
        await(() -> names(activity).contains("A"));
        // All items comes first, then the folders A and B.
        assertEquals(Arrays.asList(app.getString(R.string.all_items), "A", "B"), names(activity));

        drawer(activity, R.string.title_places);
        await(() -> names(activity).contains("Switzerland, Zürich"));
        // Two rows: the no-location group first, then the one place set in makeIndex.
        assertEquals(Arrays.asList(app.getString(R.string.no_location), "Switzerland, Zürich"), names(activity));

        drawer(activity, R.string.title_days);
        // Waits until the folder rows are gone and three rows are shown, one per photo day.
        await(() -> names(activity).size() == 3 && !names(activity).contains("A"));
        // oldest first, as the weeks, months and years
        assertEquals(Arrays.asList("Jun 1, 2023", "Jun 2, 2023", "Jul 15, 2023"), names(activity));
    }

    @Test
    public void folderRowTapOpensTheGridAndItsMenuRenames() throws Exception {
        final MainActivity activity = start(new Intent(app, MainActivity.class));
        await(() -> names(activity).contains("B"));
        // Idles so the row views are bound before row looks them up.
        shadowOf(Looper.getMainLooper()).idle();

        row(activity, R.id.recyclerView, R.id.folder_name, "B").performClick();
        final Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGridActivity.class.getName(), grid.getComponent().getClassName());
        // The grid receives folder B in its objectFolder extra.
        assertEquals("B", ((PhotoFolder) grid.getSerializableExtra("objectFolder")).getName());

        // the row's menu renames the folder through the file operation service
        row(activity, R.id.recyclerView, R.id.folder_name, "B").performLongClick();
        // The long click opens a popup; its click listener is then called directly with the rename
        // item.
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_rename));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("B2");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent operation = MediaGalleryActivityTest.nextOperation(app);
        // Expects operation 6 with newName B2 in the intent for the file operation service.
        assertEquals(6, operation.getIntExtra("operation", 0));
        assertEquals("B2", operation.getStringExtra("newName"));
    }

    @Test
    public void listAdapterSelectsObjectsAndFoldsThemAway() throws Exception {
        // Three items under NODE with one-byte ids; folder A holds a and b, folder B holds c.
        final ClusterItem a = new ClusterItem(NODE, new ObjectId(new byte[]{1}));
        final ClusterItem b = new ClusterItem(NODE, new ObjectId(new byte[]{2}));
        final ClusterItem c = new ClusterItem(NODE, new ObjectId(new byte[]{3}));
        final List<PhotoFolder> folders = Arrays.asList(new PhotoFolder("A", Arrays.asList(a, b), 0),
                new PhotoFolder("B", Arrays.asList(c), 0));
        final ObjectListAdapter adapter = new ObjectListAdapter(start(new Intent(app, MainActivity.class)), new Handler(),
                null, null, folders, 2, TimeZone.getTimeZone("UTC"), null, null, null, false, false, 1, 1, 1);

        assertFalse(adapter.isSelected(a));
        // select returns true when it adds a newly selected item.
        assertTrue(adapter.select(a));
        assertTrue(adapter.isSelected(a));
        assertEquals(1, adapter.getSelectedCount());
        adapter.selectAll();
        // selectAll counts every object in both folders: 2 + 1 = 3.
        assertEquals(3, adapter.getSelectedCount());
        adapter.clearSelection();
        assertFalse(adapter.isSelected(a));

        // rows F O O F O fold to F F: each notice must fit the list as the ones before left it
        final int[] rows = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(final int start, final int count) {
                assertTrue(start + count <= rows[0]);
            }

            @Override
            public void onItemRangeRemoved(final int start, final int count) {
                assertTrue(start + count <= rows[0]);
                rows[0] -= count;
            }
        });
        // Calling updateItems again with 3 in place of 2 folds the list to 2 rows, so the removals
        // notified must add up to 3.
        assertTrue(adapter.updateItems(folders, 3, TimeZone.getTimeZone("UTC")));
        assertEquals(2, rows[0]);
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        final MainActivity activity = start(new Intent(app, MainActivity.class));
        await(() -> names(activity).contains("B"));
        // A MenuBuilder stands in for the action bar menu, so the SearchView can be taken from the
        // search item.
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        final SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        search.setQuery("b");
        // the search waits for a pause in the typing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Only B matches "b"; the All items row and folder A drop out as well.
        await(() -> names(activity).equals(Arrays.asList("B")));
    }

    @Test
    public void drawerSwitchesToTheDiaryWithItsNotes() throws Exception {
        // The note is saved and the database released before the activity opens the diary itself.
        DiaryDatabase.getInstance(app).saveEntry("2023-06-02", "Bern by train", 0, false);
        DiaryDatabase.release();
        final MainActivity activity = start(new Intent(app, MainActivity.class));
        await(() -> names(activity).contains("A"));

        drawer(activity, R.string.title_diary);
        await(() -> listed(activity) instanceof DayListAdapter);
        // one row per day with photos or a note
        assertEquals(3, listed(activity).getItemCount());
        // row throws until the note's row is bound; the catch turns that into false so await tries
        // again.
        await(() -> {
            try {
                return row(activity, R.id.recyclerView, R.id.text, "Bern by train") != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    @Test
    public void diaryActionOpensTheDiary() throws Exception {
        // The "diary" action opens the diary mode directly, showing the same three day rows.
        final MainActivity activity = start(new Intent(app, MainActivity.class).setAction("diary"));
        await(() -> listed(activity) instanceof DayListAdapter && listed(activity).getItemCount() == 3);
    }

    @Test
    public void lookBackNotificationOpensThePastYearsDays() throws Exception {
        // Dates the extra photo exactly one year before today at noon UTC, written as "yyyy:MM:dd
        // 12:00:00".
        final Calendar yearAgo = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        yearAgo.add(Calendar.YEAR, -1);
        final String day = String.format(Locale.ROOT, "%1$tY:%1$tm:%1$td 12:00:00", yearAgo);
        objects.upsertObjects(Arrays.asList(photo(jpeg(new File(app.getCacheDir(), "C"), "c1.jpg", 64, 48, day, null, 1))));

        // The service is started with the lookback action, which posts the notification checked
        // below.
        final ServiceController<PhotoMapService> service = Robolectric.buildService(PhotoMapService.class,
                new Intent(app, PhotoMapService.class).setAction("lookback")).create().startCommand(0, 1);
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for the notification with this id; the intent saved in its content intent is the
        // activity launch checked below.
        await(() -> notifications.getNotification(222222) != null);
        service.destroy();
        final Intent open = shadowOf(notifications.getNotification(222222).contentIntent).getSavedIntent();
        assertEquals("lookback", open.getAction());

        final MainActivity activity = start(open);
        // Opened through that intent, the activity lists one row.
        await(() -> names(activity).size() == 1);
    }

    @Test
    public void tripsModeListsTheTrips() throws Exception {
        final TripDatabase trips = TripDatabase.getInstance(app);
        // Alps lasts the first 48 hours from MAY; Rome runs from 240 to 300 hours after it, days
        // 10 to 12.5.
        trips.saveTrip(MAY, MAY + 48 * HOUR, "UTC", "Alps", "", "", 0, false);
        trips.saveTrip(MAY + 240 * HOUR, MAY + 300 * HOUR, "UTC", "Rome", "", "", 0, false);
        TripDatabase.release();
        final MainActivity activity = start(new Intent(app, MainActivity.class));

        drawer(activity, R.string.title_trips);
        // with the gaps before, between and after them, which can be made trips
        await(() -> listed(activity) instanceof TripsAdapter && listed(activity).getItemCount() == 5);
        final TripsAdapter adapter = (TripsAdapter) listed(activity);
        assertEquals("Alps", adapter.getSectionName(1));
        assertEquals("Rome", adapter.getSectionName(3));
    }

    @Test
    public void staysModeListsThePlacesByMonth() throws Exception {
        // an hour in Munich in May, an hour in Salzburg in June, both on the way there and back
        final long june = MAY + 31 * 24 * HOUR;
        // Three points within an hour at each of the two places, plus a distant point three hours
        // after June begins.
        RecordStore.getInstance(app).writeGrouped(new ArrayList<>(Arrays.asList(
                point(MAY, 48.137, 11.575, null), point(MAY + HOUR / 2, 48.137, 11.5751, null), point(MAY + HOUR, 48.1371, 11.575, null),
                point(june, 47.800, 13.045, null), point(june + HOUR / 2, 47.800, 13.0451, null), point(june + HOUR, 47.8001, 13.045, null),
                point(june + 3 * HOUR, 48.2, 16.37, null))), false);
        final MainActivity activity = start(new Intent(app, MainActivity.class));

        drawer(activity, R.string.title_stays);
        await(() -> listed(activity) instanceof StayAdapter);
        final StayAdapter adapter = (StayAdapter) listed(activity);
        // newest month first: June, Salzburg, May, Munich
        assertEquals(4, adapter.getItemCount());
        // The view types alternate with the rows: month rows have type 1 and place rows type 2.
        assertEquals(Arrays.asList(1, 2, 1, 2), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3)));
        assertTrue(row(activity, R.id.recyclerView, R.id.month, "June 2024") != null);
    }
}
