/*
 * Keeps one list on screen and refills it in the background. load snapshots the mode, the query
 * and the settings into an Items runnable, marks it as latest and queues it on the single loader
 * thread. Items.read fills the lists for that mode; show then runs on the UI thread, drops any
 * result that is not the latest, updates or creates the mode's adapter and swaps it in. Drawer
 * taps, trip and diary links and notification intents change mode, which is kept in preferences
 * and in the instance state. Trip tracks are drawn only once both the GoogleMap and a loaded track
 * layer exist.
 */
package eu.brisario.photomap;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.ObjectListAdapter;
import app.browser2.DateRangeSource;
import app.browser2.FileUtils;
import app.clock.LocationCluster;
import app.clock.RecordStore;
import app.clock.TrackAnalysis;
import app.clock.StayPlace;
import app.concurrent.NamedThreadFactory;
import app.database.CalendarDay;
import app.database.FolderFilterComparator;
import app.database.ObjectDatabase;
import app.date.DateFilter;
import app.dialogs.IntentCallback;
import app.dialogs.IntentReceiver;
import app.dialogs.MapReadyListener;
import app.dialogs.NamePredicate;
import app.dialogs.PhotoListListener;
import app.dialogs.SearchRunnable;
import app.dialogs.TimeZoneRunnable;
import app.dialogs.ZoneChosenListener;
import app.diary.DayCursor;
import app.diary.DayListAdapter;
import app.diary.DiaryDatabase;
import app.diary.TripSelectListener;
import app.dranovio.settings.MultiTrackLayer;
import app.filelist.PhotoFolder;
import app.media.ScanObserver;
import app.scan2.ScanServiceActivity;
import app.trips.TripSelectionCallback;
import app.storage.ScanListener;
import app.ui.Entitlements;
import app.ui.ObjectDialogs;
import app.ui.SettingsPrefs;
import app.util.DisplayUtils;
import billing.BillingManager;
import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;
import eu.brisario.photomap.dranovio.DranoVioQuickSettingsActivity;
import eu.brisario.photomap.dranovio.DranoVioService;
import eu.brisario.photomap.trips.Trip;
import eu.brisario.photomap.trips.TripDatabase;
import eu.brisario.photomap.trips.TripsAdapter;
import folders.FolderActionListener;
import geo.CircleSpec;
import geo.GeoPoint2;
import items.ListItem;
import location.LocationHelper;
import stays.StayAdapter;
import time.DateRange;
import ui.theme.Theming;

/**
 * The launcher: one list in a navigation drawer's frame, showing the index grouped by folder,
 * place, country, distance or period, or the trips (over a map of their tracks), the diary or the
 * stays. The drawer switches the list, opens geo logging and settings, and its world map opens the
 * photo map around a tapped point. Search narrows the list as the user types.
 */
public class MainActivity extends ScanServiceActivity implements IntentCallback, IntentReceiver,
        TripSelectionCallback, TripSelectListener, ZoneChosenListener, ScanObserver,
        NavigationDrawerAdapter.DrawerListener, SearchView.OnQueryTextListener, FolderActionListener,
        ScanListener {

    // The list modes: the folder types of the home list, then the lists of their own.
    static final int MODE_FOLDERS = 1;
    static final int MODE_PLACES = 2;
    static final int MODE_COUNTRIES = 3;
    /**
     * The period modes double as the folder types handed to loadDateGroups, so MODE_DAYS also
     * selects the day groups read for the diary and for look back.
     */
    static final int MODE_DAYS = 14;
    static final int MODE_WEEKS = 15;
    static final int MODE_MONTHS = 16;
    static final int MODE_YEARS = 17;
    /**
     * Also used as the PhotoFolder type of the circle that onTrackPointSelected opens.
     */
    static final int MODE_NEARBY = 18;
    static final int MODE_LOOK_BACK = 30;
    static final int MODE_TRIPS = 31;
    static final int MODE_DIARY = 32;
    static final int MODE_STAYS = 33;
    // Drawer rows that open something else.
    private static final int OPEN_TRACKER = -1;
    /**
     * Negative actions are never list modes. onItemSelected handles only the tracker and the
     * settings; OPEN_WORLD_MAP matches no branch, so tapping its row only closes the drawer, and
     * taps on its map arrive through onTrackPointSelected.
     */
    private static final int OPEN_SETTINGS = -2;
    private static final int OPEN_WORLD_MAP = -3;

    /**
     * Parallel arrays: entry i of each describes drawer row i. They all have 15 entries and must
     * keep the same order, because onItemSelected maps a tapped row back to its action by
     * position.
     */
    private static final int[] DRAWER_ACTIONS = {OPEN_TRACKER, MODE_FOLDERS, MODE_PLACES,
            MODE_COUNTRIES, MODE_NEARBY, MODE_DAYS, MODE_WEEKS, MODE_MONTHS, MODE_YEARS,
            MODE_LOOK_BACK, MODE_TRIPS, MODE_DIARY, MODE_STAYS, OPEN_SETTINGS, OPEN_WORLD_MAP};
    private static final int[] DRAWER_ICONS = {R.drawable.menu_geo_tracker, R.drawable.folder,
            R.drawable.location, R.drawable.location, R.drawable.location, R.drawable.menu_diary,
            R.drawable.menu_diary, R.drawable.menu_diary, R.drawable.menu_diary,
            R.drawable.menu_look_back, R.drawable.marker_start, R.drawable.menu_diary,
            R.drawable.location, R.drawable.details_icon, R.drawable.worldmap};
    /**
     * A title of 0 gives the row a null title in showMode; only the world map row has one.
     */
    private static final int[] DRAWER_TITLES = {R.string.title_geo_logging, R.string.title_folders,
            R.string.title_places, R.string.title_countries, R.string.title_nearby,
            R.string.title_days, R.string.title_weeks, R.string.title_months, R.string.title_years,
            R.string.title_look_back, R.string.title_trips, R.string.title_diary,
            R.string.title_stays, R.string.title_settings, 0};

    /** Radii of the nearby folders, in metres. */
    private static final double[] NEARBY_LEVELS = {1000, 10000, 100000, 1000000};
    /** Photos this close to a stay (metres) are its photos. */
    private static final double STAY_RADIUS = 100;
    /** The photo map from the drawer's world map shows this far around the tapped point (m). */
    private static final float WORLD_MAP_RADIUS = 100000f;
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_LOCATION = 2;

    /**
     * Main-looper handler: scan callbacks and the delayed search are posted here so that they run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // One loader thread: a time-zone change runs before the reload queued after it.
    private final ExecutorService loader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Main lists"));
    private final Errors errors = new Errors(this);
    /**
     * Both lists are handed to NavigationDrawerAdapter when it is built, so they are refilled in
     * place (clear, then addAll) on the UI thread and never replaced.
     */
    private final List trackPoints = new ArrayList();
    private final List drawerItems = new ArrayList();

    private ObjectDatabase objects;
    private TripDatabase trips;
    private DiaryDatabase diary;
    private RecordStore records;
    private BillingManager billing;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationDrawerAdapter drawerAdapter;
    private FastScrollRecyclerView list;
    private View mapContainer;
    private GoogleMap map;
    private MultiTrackLayer tracks;
    private SearchView searchView;
    private SearchRunnable pendingSearch;
    /**
     * The most recently queued load. show ignores every other Items, so an older load that
     * finishes late cannot overwrite a newer one.
     */
    private Items latest;
    private ObjectListAdapter homeAdapter;
    private TripsAdapter tripsAdapter;
    private DayListAdapter dayAdapter;
    private StayAdapter stayAdapter;
    private int mode = MODE_FOLDERS;
    /**
     * Trimmed search text; empty means no filter. It outlives menu recreation, so
     * onCreateOptionsMenu can reopen the search with it.
     */
    private String query = "";
    /** Where the next list of this mode scrolls to (a trip or day picked in the other list). */
    private DateRange pendingRange;
    /**
     * Read by the home adapter only when that adapter is built, which is why applyEntitlements
     * drops the adapter when this value changes.
     */
    private boolean hideDimming;
    /**
     * Keeps the media folders dialog to at most one showing per activity instance.
     */
    private boolean mediaDialogShown;

    public MainActivity() {
        super(PhotoMapService.class, 1);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the views inflate with the chosen
        // theme.
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        objects = ObjectDatabase.getInstance(this);
        trips = TripDatabase.getInstance(this);
        diary = DiaryDatabase.getInstance(this);
        records = RecordStore.getInstance(this);
        // Nothing else restarts geo logging after the app was stopped.
        DranoVioService.startIfEnabled(this);
        hideDimming = Entitlements.isPaidAnywhere(this);
        billing = new BillingManager(this);
        billing.setListener(new PhotoListListener(this));

        drawer = findViewById(R.id.drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.title_open_drawer, R.string.title_close_drawer);
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        final RecyclerView drawerList = findViewById(R.id.drawerList);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerAdapter = new NavigationDrawerAdapter(this, drawerItems, trackPoints, this);
        drawerList.setAdapter(drawerAdapter);

        list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        mapContainer = findViewById(R.id.mapContainer);
        // After recreation the fragment manager has already restored the map fragment; a new one
        // is added only on a fresh start, so two maps are never stacked.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        }
        // The map arrives later. Until map is set, showTracks returns without drawing.
        mapFragment.getMapAsync(new MapReadyListener(this));

        // A restored mode takes precedence over the preference. Intent actions are checked only on
        // a fresh start, so a rotation does not apply a notification's mode a second time.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
        } else {
            mode = getPreferences(MODE_PRIVATE).getInt("mode", MODE_FOLDERS);
            openAction(getIntent());
        }
        // No load here: onResume follows onCreate and loads the list.
        showMode();
        loadTrackPoints();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent and not the one that started the activity.
        setIntent(intent);
        // Only the diary and look-back actions change the list; any other intent leaves the mode
        // as it was.
        if (openAction(intent)) {
            showMode();
            load();
        }
    }

    /** The notifications open the diary (the reminder) or the days of past years (look back). */
    private boolean openAction(final Intent intent) {
        // Returns true only when the action set a new mode.
        if ("diary".equals(intent.getAction())) {
            mode = MODE_DIARY;
        } else if ("lookback".equals(intent.getAction())) {
            mode = MODE_LOOK_BACK;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trips and days may have been edited meanwhile.
        billing.refreshEntitlements();
        load();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    protected void onServiceBound() {
        getService().addListener(this);
    }

    @Override
    protected void onDestroy() {
        // Null when the service was never bound; in that case no listener was added.
        if (getService() != null) {
            getService().removeListener(this);
        }
        super.onDestroy();
        // The stores are closed once the loader has let go of them.
        loader.shutdownNow();
        try {
            // Waits at most two seconds. The databases are released after that whether or not the
            // loader has stopped.
            loader.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared when it threw.
            Thread.currentThread().interrupt();
        }
        ObjectDatabase.release();
        TripDatabase.release();
        DiaryDatabase.release();
    }

    @Override
    public void onScanFinished() {
        // Posted to the main-thread handler, so the reload starts from the UI thread whatever
        // thread reports the scan.
        handler.post(this::load);
    }

    @Override
    public void onGeocodingFinished() {
        handler.post(this::load);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // closing the search shows the whole list again
                searchView.setQuery("");
                return true;
            }
        });
        // Reopens the search with the kept query when the menu is recreated, for instance after a
        // rotation.
        if (!query.isEmpty()) {
            searchItem.expandActionView();
            searchView.setQuery(query);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_scan) {
            if (getService() != null) {
                // 3: every source
                getService().requestScan(3);
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Searches once the typing pauses. */
    @Override
    public void onQueryTextChange(final String text) {
        // Each keystroke cancels the pending search and schedules a new one 300 ms later. Typing
        // "abc" quickly therefore runs a single search, 300 ms after the "c".
        handler.removeCallbacks(pendingSearch);
        pendingSearch = new SearchRunnable(this, searchView);
        handler.postDelayed(pendingSearch, 300);
    }

    public static void runSearch(final MainActivity activity, final SearchView searchView) {
        // Reads the text when the delay ends, not the text at the keystroke that scheduled the
        // search.
        activity.query = ((TextView) searchView.getEditText()).getText().toString().trim();
        activity.load();
    }

    /** A name matches when it contains the query, ignoring case. */
    public static boolean matchesName(final String name, final ListItem item) {
        // The parameter name is the query. Both sides are lower-cased in the default locale, so
        // "Rome" matches an item named "Trip to rome". An item with a null name never matches.
        return item.getName() != null && item.getName().toLowerCase(Locale.getDefault()).contains(name.toLowerCase(Locale.getDefault()));
    }

    private void selectMode(final int newMode, final DateRange scrollTo) {
        // The mode changes at once without waiting for the answer, so the first nearby load may
        // run without a location.
        if (newMode == MODE_NEARBY && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // the list is loaded again when the answer comes
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        mode = newMode;
        // A drawer pick passes null, which also clears any scroll target still pending from an
        // earlier pick.
        pendingRange = scrollTo;
        // Stored so the next cold start opens in this mode.
        getPreferences(MODE_PRIVATE).edit().putInt("mode", mode).apply();
        showMode();
        load();
    }

    /** The title, the drawer's marked row and the map, which only the trips show. */
    private void showMode() {
        // All rows are rebuilt on each call so that the current mode's row turns yellow and every
        // other row white.
        final ArrayList items = new ArrayList();
        for (int i = 0; i < DRAWER_ACTIONS.length; i++) {
            final String title = DRAWER_TITLES[i] == 0 ? null : getString(DRAWER_TITLES[i]);
            if (DRAWER_ACTIONS[i] == mode) {
                // Only a row whose action equals mode sets the title. Modes are positive, so rows
                // with negative actions never set it.
                getSupportActionBar().setTitle(title);
            }
            items.add(new NavigationItem(DRAWER_ICONS[i], 0, title, DRAWER_ACTIONS[i] == mode ? Color.YELLOW : Color.WHITE, 0));
        }
        drawerItems.clear();
        drawerItems.addAll(items);
        drawerAdapter.setItems(items);
        drawerAdapter.notifyDataSetChanged();
        mapContainer.setVisibility(mode == MODE_TRIPS ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemSelected(final NavigationItem item) {
        // Works only because showMode fills drawerItems in DRAWER_ACTIONS order, so a row's
        // position in drawerItems is its position in DRAWER_ACTIONS.
        final int action = DRAWER_ACTIONS[drawerItems.indexOf(item)];
        drawer.closeDrawer(GravityCompat.START);
        if (action == OPEN_TRACKER) {
            startActivity(new Intent(this, DranoVioQuickSettingsActivity.class));
        } else if (action == OPEN_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (action > 0) {
            selectMode(action, null);
        }
    }

    @Override
    public void onTrackPointSelected(final GeoPoint2 point) {
        drawer.closeDrawer(GravityCompat.START);
        // Three decimals: a tap at 48.85661, 2.35222 gives the name "48.857, 2.352". The decimal
        // separator follows the default locale.
        final String name = String.format(Locale.getDefault(), "%.3f, %.3f", point.getLatitude(), point.getLongitude());
        // Opens a nearby-type folder covering a 100 km circle around the tapped point.
        FolderMenuActions.openPhotoMapAt(this, new PhotoFolder(MODE_NEARBY, new CircleSpec(point, WORLD_MAP_RADIUS), name, 0, 0, null), point);
    }

    /** The trips list's diary button: the diary at the trip's start. */
    @Override
    public void onSelected(final DateRange selection) {
        selectMode(MODE_DIARY, selection);
    }

    /** A trip named on a diary day: the trips at that day. */
    @Override
    public void selectTrip(final DateRange trip) {
        selectMode(MODE_TRIPS, trip);
    }

    /** Trip and day screens, and the grid that picks a folder's preview. */
    @Override
    public void handleIntent(final Intent data) {
        startActivity(data);
    }

    /** When started to pick content, the pick of the opened screen is this screen's result. */
    @Override
    public void receiveIntent(final Intent intent) {
        // The picked result comes back through onActivityResult with REQUEST_PICK.
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads whatever the answer was, so the nearby list is read again either with a location
        // or without one.
        load();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pick is passed on as this activity's own result and the activity closes. A cancelled
        // pick leaves it open.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * From the time-zone dialog: the tag is a day key (a day row) or a trip's range. A null zone
     * takes the day or trip back to the home zone.
     */
    @Override
    public void onZoneChosen(final String tzid, final Serializable tag) {
        if (tag instanceof DateRange) {
            // For a trip the zone ID becomes a TimeZone, or stays null for the home zone. For a
            // day the tag is the day key and the zone ID is stored as it came.
            loader.execute(new TimeZoneRunnable(this, tzid == null ? null : TimeZone.getTimeZone(tzid), (DateRange) tag));
        } else {
            loader.execute(() -> objects.storeTimezone((String) tag, tzid));
        }
        // Both the update and the reload go to the same single loader thread, so the list is read
        // after the change has been written.
        load();
    }

    /** From a folder row's rename dialog: the file operation renames the folder. */
    @Override
    public void onRename(final Uri folderUri, final String newName) {
        ObjectDialogs.showFolderRenameDialog(getSupportFragmentManager(), folderUri, newName);
    }

    /** The home list makes no folders. */
    @Override
    public void onCreateFolder(final Uri parentUri, final String folderName) {
    }

    // The file operation's progress: the list reloads once the rescan the operation asks for ends.
    @Override
    public void onStart(final int count) {
    }

    @Override
    public void onItem(final int index, final Uri itemUri) {
    }

    @Override
    public void onError(final int index) {
    }

    @Override
    public void onFinish(final int count) {
    }

    public static void applyTimeZone(final MainActivity activity, final TimeZone zone, final DateRange item) {
        // Writes the zone ID, or null for the home zone, over the trip's range from start to end.
        activity.trips.updateTimezone(item.getStart(), item.getEnd(), zone == null ? null : zone.getID());
    }

    public static void applyEntitlements(final MainActivity activity, final List entitlements) {
        // Paid when the all-inclusive entitlement is present or when some install is paid.
        final boolean paid = entitlements.contains(BillingManager.ALL_INCLUSIVE) || Entitlements.isPaidAnywhere(activity);
        // Nothing happens when the state is unchanged, so the entitlement refresh in every
        // onResume triggers no extra reload.
        if (paid != activity.hideDimming) {
            activity.hideDimming = paid;
            // the home list dims rows of unpaid installs; a new adapter takes the new state
            activity.homeAdapter = null;
            activity.load();
        }
    }

    public static void onGoogleMapReady(final MainActivity activity, final GoogleMap googleMap) {
        activity.map = googleMap;
        activity.showTracks();
    }

    /** Draws the trips' tracks once both the map and the tracks are there, and fits the camera. */
    private void showTracks() {
        // Called when the map arrives and when tracks are loaded; whichever of the two comes
        // second does the drawing.
        if (map == null || tracks == null) {
            return;
        }
        // Removes the tracks of the previous load before the new ones are drawn.
        map.clear();
        tracks.applyTracks(map);
        if (tracks.getBounds() != null) {
            // This variant takes an explicit size (screen width by 160 dp, with 32 px padding), so
            // it does not depend on the map view having been laid out.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(tracks.getBounds(),
                    getResources().getDisplayMetrics().widthPixels, DisplayUtils.dpToPx(getResources(), 160), 32));
        }
        // Dropped once drawn; the next trips load brings a new layer.
        tracks = null;
    }

    /** The world map in the drawer shows the places stayed at. */
    private void loadTrackPoints() {
        // Runs on the loader thread, queued behind any list load.
        loader.execute(() -> {
            final List points = new ArrayList();
            try {
                for (final LocationCluster stay : records.nextBatch()) {
                    points.add(stay.getCenter());
                }
            } catch (IOException e) {
                // On a read error a toast shows the exception and the drawer points stay as they
                // were.
                runOnUiThread(new ErrorReportRunnable(errors, e));
                return;
            }
            // The shared list is changed only on the UI thread, just before the adapter is
            // notified.
            runOnUiThread(() -> {
                trackPoints.clear();
                trackPoints.addAll(points);
                drawerAdapter.notifyDataSetChanged();
            });
        });
    }

    /** Reloads the list of the mode in the background. */
    private void load() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings are read again at each load, so a changed time zone, geo-only filter or unit
        // applies to the next list.
        final Items items = new Items(this, mode, query, SettingsPrefs.getTimeZone(prefs), SettingsPrefs.isGeoOnly(prefs));
        // Marked as latest before it is queued, so any load still in flight becomes stale at once.
        latest = items;
        // After onDestroy shuts the loader down, a late call such as a posted scan callback would
        // otherwise be rejected by the executor with an exception.
        if (!loader.isShutdown()) {
            loader.execute(items);
        }
    }

    private void show(final Items result) {
        // Drops a result that a newer load has superseded, and any result that arrives after the
        // activity was destroyed.
        if (result != latest || isDestroyed()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean miles = SettingsPrefs.isMiles(prefs);
        final RecyclerView.Adapter adapter;
        switch (result.mode) {
            case MODE_TRIPS:
                // Each mode's adapter is built once and later fed new data, so returning to a mode
                // reuses it.
                if (tripsAdapter == null) {
                    tripsAdapter = new TripsAdapter(this, handler, objects, result.allTrips, result.items, result.timeZone, records, FolderMenuActions.INSTANCE, SettingsPrefs.isShowTripsBetween(prefs), miles);
                } else {
                    tripsAdapter.setGrouped(SettingsPrefs.isShowTripsBetween(prefs));
                    tripsAdapter.updateTrips(result.allTrips, result.items, result.timeZone);
                }
                adapter = tripsAdapter;
                // Hands the layer read on the loader thread to showTracks, which draws it if the
                // map is ready.
                tracks = result.tracks;
                showTracks();
                break;
            case MODE_DIARY:
                if (dayAdapter == null) {
                    dayAdapter = new DayListAdapter(this, handler, objects, result.notes, result.items, 0, result.timeZone, result.allTrips, records, FolderMenuActions.INSTANCE, SettingsPrefs.isShowDaysBetween(prefs), miles);
                } else {
                    dayAdapter.updateDays(result.notes, result.items, 0, result.timeZone, SettingsPrefs.isShowDaysBetween(prefs));
                }
                adapter = dayAdapter;
                break;
            case MODE_STAYS:
                if (stayAdapter == null) {
                    stayAdapter = new StayAdapter(this, handler, objects, result.stays, result.infoMap, result.timeZone, FolderMenuActions.INSTANCE);
                } else {
                    stayAdapter.updateStays(result.stays, result.infoMap, result.timeZone);
                }
                adapter = stayAdapter;
                break;
            default:
                // View mode 3: folder rows with their cover and no object rows, so the object
                // click listeners are never called.
                if (homeAdapter == null) {
                    homeAdapter = new ObjectListAdapter(this, handler, objects, records, result.items, 3, result.timeZone, FolderMenuActions.INSTANCE, null, null, hideDimming, miles,
                            DisplayUtils.dpToPx(getResources(), 80), DisplayUtils.dpToPx(getResources(), 120), DisplayUtils.dpToPx(getResources(), 160));
                } else {
                    homeAdapter.updateItems(result.items, 3, result.timeZone);
                }
                adapter = homeAdapter;
                // Nothing found once the scan is done: offer to set the media folders.
                if (result.mode == MODE_FOLDERS && result.query.isEmpty() && ((ListItem) result.items.get(0)).getCount() == 0 && !mediaDialogShown
                        && getService() != null && !getService().isScanning()) {
                    mediaDialogShown = true;
                    MediaFilesDialogFragment.newInstance().show(getSupportFragmentManager(), "Media Files");
                }
                break;
        }
        // The adapter is swapped only when the mode's adapter differs from the one shown;
        // otherwise the updated adapter stays in place.
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
            if (adapter == dayAdapter && pendingRange == null) {
                // the diary opens at its newest day, the one to summarize
                list.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
        // The target is cleared only after an adapter that can look up date ranges has used it;
        // for any other adapter it is kept for a later show.
        if (pendingRange != null && adapter instanceof DateRangeSource) {
            list.scrollToPosition(((DateRangeSource) adapter).findPosition(pendingRange));
            pendingRange = null;
        }
    }

    /**
     * Shows an error of a background load.
     */
    static final class Errors {
        private final MainActivity activity;

        Errors(final MainActivity activity) {
            this.activity = activity;
        }

        static void reportError(final Errors owner, final Exception exception) {
            // Shows the exception's toString text in a long toast.
            Toast.makeText(owner.activity, exception.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The lists of one mode, read on the loader thread and handed to the activity's UI thread.
     */
    static final class Items implements Runnable {
        private final MainActivity activity;
        /**
         * mode, query and timeZone are fixed when the load is created, so show can tell which
         * request a result answers.
         */
        final int mode;
        final String query;
        final TimeZone timeZone;
        private final boolean geoOnly;
        /** Folders: of the home list, of the trips (type 20) or of the diary days (type 14). */
        List items;
        /**
         * Filled for trips, where it is filtered by the query, and for the diary, where it always
         * holds every trip.
         */
        List allTrips;
        /** Diary notes by day key. */
        Map notes;
        /** Stays by month (newest first), and their photos by stay centre. */
        Map stays;
        Map infoMap;
        MultiTrackLayer tracks;

        Items(final MainActivity activity, final int mode, final String query, final TimeZone timeZone, final boolean geoOnly) {
            this.activity = activity;
            this.mode = mode;
            this.query = query;
            this.timeZone = timeZone;
            this.geoOnly = geoOnly;
        }

        /** A day folder matches when its day has an entry in the lookup (a day key map). */
        static boolean matches(final Map lookup, final ListItem item) {
            // The item's filter must be a DateFilter, so only day folders can be passed. The
            // lookup's keys must be of the same type as the day keys that the diary cursor
            // returns.
            return lookup.containsKey(((DateFilter) item.getFilter()).getDay());
        }

        @Override
        public void run() {
            try {
                // Exactly one of the two posts happens: the error toast when reading throws,
                // otherwise show with this result.
                read();
            } catch (IOException e) {
                activity.runOnUiThread(new ErrorReportRunnable(activity.errors, e));
                return;
            }
            activity.runOnUiThread(() -> activity.show(this));
        }

        private void read() throws IOException {
            final ObjectDatabase objects = activity.objects;
            switch (mode) {
                case MODE_TRIPS:
                    // A query searches the trips themselves instead of filtering them by name
                    // afterwards.
                    allTrips = query.isEmpty() ? activity.trips.getAllTrips() : activity.trips.searchTrips(query);
                    items = objects.buildPhotoGroups(allTrips, geoOnly);
                    final List ranges = new ArrayList();
                    for (final Object trip : allTrips) {
                        ranges.add(((Trip) trip).getDateRange());
                    }
                    // The tracks are built here on the loader thread, so the UI thread only has to
                    // draw them.
                    tracks = new MultiTrackLayer(activity.records);
                    tracks.buildTracks(GoogleMap.MAP_TYPE_NORMAL, ranges);
                    // Trips, diary and stays return here and so skip the name filter at the end;
                    // each of them applies its own search.
                    return;
                case MODE_DIARY:
                    notes = new HashMap();
                    // try-with-resources closes the cursor even when reading it throws.
                    try (DayCursor cursor = query.isEmpty() ? activity.diary.queryAll() : activity.diary.search(query)) {
                        while (cursor.moveToNext()) {
                            // When the cursor yields the same day twice, the later text replaces
                            // the earlier one.
                            notes.put(cursor.getDay(), cursor.getText());
                        }
                    }
                    items = objects.loadDateGroups(MODE_DAYS, geoOnly, timeZone);
                    if (!query.isEmpty()) {
                        // only the days whose note matches
                        items.removeIf(new LookupPredicate(notes).negate());
                    }
                    // The diary gets every trip whatever the query.
                    allTrips = activity.trips.getAllTrips();
                    return;
                case MODE_STAYS:
                    readStays();
                    return;
                case MODE_FOLDERS:
                    items = new ArrayList();
                    // The summary goes first, which the empty-list check in show depends on. The
                    // video summary is added only when it has videos.
                    items.add(objects.buildSummary(geoOnly));
                    final ListItem videos = objects.buildVideoSummary();
                    if (videos.getCount() > 0) {
                        items.add(videos);
                    }
                    items.addAll(objects.loadFolderSummaries(geoOnly, timeZone));
                    break;
                case MODE_PLACES:
                    items = objects.loadPlaces(geoOnly, timeZone);
                    break;
                case MODE_COUNTRIES:
                    items = objects.loadCountries(geoOnly, timeZone);
                    break;
                case MODE_NEARBY:
                    // One folder per radius in NEARBY_LEVELS, around the device location.
                    items = objects.nearestPhotos(LocationHelper.getLocation(activity), NEARBY_LEVELS);
                    break;
                case MODE_DAYS:
                    // the day groups come in hash order; oldest first, as the other periods
                    items = objects.loadDateGroups(mode, geoOnly, timeZone);
                    Collections.sort(items, new FolderFilterComparator());
                    break;
                case MODE_LOOK_BACK:
                    items = FileUtils.getOnThisDay(timeZone, objects.loadDateGroups(MODE_DAYS, geoOnly, timeZone));
                    break;
                default:
                    items = objects.loadDateGroups(mode, geoOnly, timeZone);
                    break;
            }
            // Only the modes that break out of the switch reach this filter; an item stays when
            // its name contains the query.
            if (!query.isEmpty()) {
                items.removeIf(new NamePredicate(query).negate());
            }
        }

        /**
         * The places stayed at (stays within 60 m are one place), newest visit first, grouped by
         * the month of that visit.
         */
        private void readStays() throws IOException {
            final List groups = TrackAnalysis.clusterPoints(activity.records.nextBatch());
            // Descending by last visit: stays last visited at 2000 and at 1000 are ordered 2000
            // first.
            groups.sort((a, b) -> Long.compare(lastVisit((StayPlace) b), lastVisit((StayPlace) a)));
            // Reverse order keeps the month keys in descending order, so the newest month comes
            // first.
            stays = new TreeMap(Collections.reverseOrder());
            final List centres = new ArrayList();
            final Calendar calendar = Calendar.getInstance(timeZone);
            for (final Object o : groups) {
                final StayPlace group = (StayPlace) o;
                calendar.setTimeInMillis(lastVisit(group));
                // Calendar.MONTH is zero-based, so January is month 0 in the key. The month is
                // taken in the selected time zone.
                final CalendarDay month = new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                ((List) stays.computeIfAbsent(month, k -> new ArrayList())).add(group);
                centres.add(group.getCenter());
            }
            // Centres are in the same order as the groups; previews are photos within STAY_RADIUS
            // of each centre.
            infoMap = activity.objects.nearbyPreviews(centres, STAY_RADIUS);
        }

        private static long lastVisit(final StayPlace group) {
            final List visits = group.getSegments();
            // Takes the start time of the last element of getSegments.
            return ((LocationCluster) visits.get(visits.size() - 1)).getStartTime();
        }
    }
}
