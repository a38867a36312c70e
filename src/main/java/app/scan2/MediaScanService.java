/*
 * Runs media scans for an Android service. Callers queue integer scan modes through requestScan,
 * and one "Media Scanner" thread drains the queue. For each mode it turns that source's stored
 * settings into a set of URI strings, hands them to MediaScanner, and then saves the scan's start
 * time in SharedPreferences. Mode 3 covers every source, while 5, 6, 7, 11, 8, 9 and 10 pick file
 * paths, persisted content permissions, SMB drives, FTP servers, Dropbox, Google Drive or OneDrive
 * alone. After a request, unless a geocoding pass is already running, a second thread
 * reverse-geocodes media rows from the ObjectDatabase and then notifies the registered
 * ScanObservers, which also get scan callbacks through a ScanListenerDispatcher. onStartCommand
 * must run before any scan, since it builds the executor and scanner that requestScan and the loop
 * depend on.
 */
package app.scan2;

import app.database.FolderItem;
import app.database.ObjectDatabase;
import app.database.ObjectSpec;
import app.database.cursor.MediaCursor;
import app.scan.DrivesStore;
import app.scan.DropboxPrefs;
import app.scan.MediaScanner;
import app.scan.NetworkDrivesStore;
import app.scan.OneDriveSource;
import app.scan.StoragePaths;
import app.util.FtpUriHelper;
import app.util.SmbUris;
import cloud.DropboxUris;
import cloud.GoogleDriveUris;
import ftp.FtpServerStore;
import app.media.MediaEvent;
import app.media.ScanObserver;
import items.ItemSet;
import app.executor.ScanExecutor;
import res.StringRes;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MediaScanService extends Service implements MediaEvent {

    private static final String TAG = "UniversalReacherService";

    /**
     * Minimum time between file scans requested by later starts.
     */
    private static final long MIN_FILE_RESCAN_DELTA_MILLIS = 300000L;

    /**
     * Minimum time between content URI scans requested by later starts.
     */
    private static final long MIN_CONTENT_RESCAN_DELTA_MILLIS = 360000L;

    /**
     * Spreads the per-row pause in reverseGeocode between 50 and 149 ms.
     */
    private static final Random jitter = new Random();

    /**
     * Holds the ObjectDatabase instance taken on first start; stays null until then, and
     * getLocationStore returns it as is.
     */
    private ItemSet locationStore = null;

    /**
     * The scanner.
     */
    private MediaScanner scanner;

    /**
     * Built by the subclass's createExecutor on first start; its handle goes to the scanner, and
     * onDestroy shuts it down.
     */
    private ScanExecutor executor = null;

    /**
     * Only the first onStartCommand builds the executor and scanner and forces both file and
     * content scans; later starts go through the timestamp checks.
     */
    private boolean firstStart = true;

    /**
     * True while a reverse-geocoding thread runs; getAndSet in the scan loop lets at most one
     * start at a time.
     */
    private final AtomicBoolean geocoding = new AtomicBoolean(false);

    /**
     * Set only in onStartCommand when it requests a file rescan; Long.MIN_VALUE means no such
     * request yet.
     */
    private volatile long lastFileScanStart = Long.MIN_VALUE;

    /**
     * Set only in onStartCommand when it requests a content rescan; Long.MIN_VALUE means no such
     * request yet.
     */
    private volatile long lastContentScanStart = Long.MIN_VALUE;

    /**
     * Written by the scan thread when a file scan (mode 3 or 5) returns; volatile so
     * onStartCommand on the main thread sees the new value.
     */
    private volatile long lastFileScanEnd = Long.MIN_VALUE;

    /**
     * Written by the scan thread when a content scan (mode 3 or 6) returns, and read by
     * onStartCommand.
     */
    private volatile long lastContentScanEnd = Long.MIN_VALUE;

    /**
     * Set by onDestroy; both the scan loop and requestScan check it, so no new scan thread starts
     * once it is true.
     */
    private volatile boolean stopped = false;

    /**
     * True from the time a request is taken off the queue until every branch for it has run, even
     * for a mode that no branch handles.
     */
    private volatile boolean scanning = false;

    /**
     * A scan queue.
     */
    private final LinkedBlockingQueue requestQueue = new LinkedBlockingQueue<>();

    /**
     * Copy-on-write, so the scan and geocoding threads can iterate it while observers are added or
     * removed without a ConcurrentModificationException.
     */
    private final List listeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by requestQueue's monitor in requestScan; replaced when the previous thread has
     * exited, for example after it broke on an interrupt.
     */
    private Thread scanThread = null;

    private Runnable createScanTask() {
        return this::runScanLoop;
    }

    /**
     * Runs on the scan thread until stopped is set or the thread is interrupted, handling one
     * queued mode per pass.
     */
    private void runScanLoop() {

        while (!stopped) {

            Integer scanMode;

            try {
                // The one-second timeout lets the loop notice stopped within about a second even
                // when nothing is queued.
                scanMode = (Integer) requestQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException iex) {
                Thread.currentThread().interrupt();
                break;
            }

            // Stop requested while polling.
            if (stopped) {
                break;
            }

            // Was poll() time out?
            if(scanMode == null) {
                continue;
            }

            Log.d(TAG, "Scanner polled request with mode " + scanMode + ".");

            scanning = true;

            // Mode 3 scans all sources.
            boolean updateLastModifiedOnly = (scanMode != 3);

            // Each branch below saves its own start-time key in this preferences file.
            SharedPreferences preferences = getSharedPreferences("UniversalReacherService", MODE_PRIVATE);

            if(scanMode == 3 ||
                    scanMode == 5) {
                Set<String> fileUris = new HashSet<>();

                @SuppressWarnings("unchecked") Set<String> fileNames = StoragePaths.getAllScanPaths(this);
                for (String fileName : fileNames) {
                    File file = new File(fileName);
                    fileUris.add(Uri.fromFile(file).toString());
                }

                Set<String> excludeFileUris = new HashSet<>();

                @SuppressWarnings("unchecked") Set<String> excludeFileNames = StoragePaths.getExcludedPaths(this);
                for(String fileName : excludeFileNames) {
                    File file = new File(fileName);
                    excludeFileUris.add(Uri.fromFile(file).toString());
                }

                // Taken before the scan but saved only after scanUris returns, so the stored value
                // is the start of the last scan that completed.
                long lastFileScanStartTime = System.currentTimeMillis();

                // Each source gets a fresh composite listener. Observers always receive its
                // callbacks, and a notification listener with that source's fixed id is added only
                // when the subclass enables notifications.
                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676617,
                            getResources().getString(StringRes.fileScanLabel)));
                }

                scanner.scanUris(fileUris, excludeFileUris, lastFileScanStartTime,
                        updateLastModifiedOnly, "file", listener);

                // save current time stamp after scan finished
                preferences.edit().putLong("lastFileScanStartTime", lastFileScanStartTime).apply();

                // onStartCommand reads this to hold back file rescans for five minutes after this
                // point.
                lastFileScanEnd = System.currentTimeMillis();

            }

            if(scanMode == 3 ||
                    scanMode == 6) {
                Set<String> contentUris = new HashSet<>();

                // Only trees with a persisted URI permission are scanned, and no exclusions are
                // passed.
                List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
                for (UriPermission uriPermission : uriPermissions) {
                    contentUris.add(uriPermission.getUri().toString());
                }

                long lastContentScanStartTime = System.currentTimeMillis();

                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676616,
                            getResources().getString(StringRes.contentScanLabel)));
                }

                scanner.scanUris(contentUris, new HashSet<>(), lastContentScanStartTime,
                        updateLastModifiedOnly, "content", listener);

                // save timer for next run
                preferences.edit().putLong("lastContentScanStartTime", lastContentScanStartTime).apply();

                // onStartCommand reads this to hold back content rescans for six minutes after
                // this point.
                lastContentScanEnd = System.currentTimeMillis();
            }

            if(scanMode == 3 ||
                    scanMode == 7) {
                Set<String> smbUris = new HashSet<>();

                // get SMB URIs
                @SuppressWarnings("unchecked") Set<String> stringSet = NetworkDrivesStore.getDrives(this);
                for (String drive : stringSet) {
                    // Entries that SmbUris turns into null are dropped; the FTP, Dropbox and
                    // Google Drive branches below filter the same way.
                    Uri uri = SmbUris.jsonToUri(drive);
                    if (uri != null) {
                        smbUris.add(uri.toString());
                    }
                }

                long lastSmbScanStartTime = System.currentTimeMillis();

                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676615,
                            getResources().getString(StringRes.smbScanLabel)));
                }

                scanner.scanUris(smbUris, new HashSet<>(),
                        lastSmbScanStartTime, updateLastModifiedOnly,
                        "smb", listener);

                // save timer for next run
                preferences.edit().putLong("lastSmbScanStartTime", lastSmbScanStartTime).apply();
            }

            if(scanMode == 3 ||
                    scanMode == 11) {
                Set<String> ftpUris = new HashSet<>();

                // get FTP URIs
                @SuppressWarnings("unchecked") Set<String> stringSet = FtpServerStore.loadServers(this);
                for(String ftpServer: stringSet) {
                    Uri uri = FtpUriHelper.parseJsonUri(ftpServer);
                    if(uri != null) {
                        ftpUris.add(uri.toString());
                    }
                }

                long lastFTPScanStartTime = System.currentTimeMillis();

                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676614,
                            getResources().getString(StringRes.ftpScanLabel)));
                }

                scanner.scanUris(ftpUris, new HashSet<>(), lastFTPScanStartTime,
                        updateLastModifiedOnly, "ftp", listener);

                // save timer for next run
                preferences.edit().putLong("lastFTPScanStartTime", lastFTPScanStartTime).apply();
            }

            if(scanMode == 3 ||
                    scanMode == 8) {
                Set<String> dropboxUris = new HashSet<>();

                // get dropbox URIs
                @SuppressWarnings("unchecked") Set<String> stringSet = DropboxPrefs.load(this);

                for(String uriString : stringSet) {
                    Uri uri = DropboxUris.fromJsonString(uriString);
                    if(uri != null) {
                        dropboxUris.add(uri.toString());
                    }
                }

                long lastDropboxScanStartTime = System.currentTimeMillis();

                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676613,
                            "Dropbox"));
                }

                scanner.scanUris(dropboxUris, new HashSet<>(), lastDropboxScanStartTime,
                        updateLastModifiedOnly, "dbx", listener);

                preferences.edit().putLong("lastDropboxScanStartTime", lastDropboxScanStartTime).apply();

            }

            if(scanMode == 3 ||
                    scanMode == 9) {
                Set<String> gdriveUris = new HashSet<>();

                @SuppressWarnings("unchecked") Set<String> uriSet = DrivesStore.getDrives(this);
                for(String uriString : uriSet) {
                    Uri uri = GoogleDriveUris.fromJsonString(uriString);
                    if(uri != null) {
                        gdriveUris.add(uri.toString());
                    }
                }

                long lastScanStartTime = System.currentTimeMillis();

                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676612,
                            "Google Drive"));
                }

                // Google Drive goes through scanDriveFiles instead of scanUris and takes no
                // exclusion set.
                scanner.scanDriveFiles(gdriveUris, lastScanStartTime, updateLastModifiedOnly, listener);

                preferences.edit().putLong("lastGoogleDriveScanStartTime", lastScanStartTime).apply();

            }

            if(scanMode == 3 ||
                    scanMode == 10) {
                Set<String> uris = new HashSet<>();

                if(!OneDriveSource.getRoots(this).isEmpty()) {
                    uris.add("onedrv://");
                }

                long lastScanStartTime = System.currentTimeMillis();

                CompositeScanListener listener = new CompositeScanListener();
                listener.addListener(new ScanListenerDispatcher(listeners));

                if(isNotificationEnabled()) {
                    listener.addListener(new NotificationScanListener(this, -2023676611,
                            "Microsoft OneDrive"));
                }

                scanner.scanOneDriveFiles(uris, lastScanStartTime, updateLastModifiedOnly, listener);

                preferences.edit().putLong("lastOneDriveScanStartTime", lastScanStartTime).apply();
            }

            // Cleared before geocoding starts, so isScanning reports false while geocoding runs.
            scanning = false;

            // If a geocoding thread from an earlier request is still running, no second one
            // starts.
            if(!geocoding.getAndSet(true)) {

                // Start new thread for reverse geocoding.
                new Thread(new GeocodeFinishTask(), "Reverse Geocoding").start();

            }
        }

        Log.d(TAG, "Scanner shutdown. ");
    }

    /**
     * Runs reverseGeocode off the scan thread. It clears the flag before notifying observers, so a
     * scan requested from onGeocodingFinished can start a new geocoding pass.
     */
    private class GeocodeFinishTask implements Runnable {

        @Override
        public void run() {
            MediaScanService.this.reverseGeocode();

            geocoding.set(false);

            for(ScanObserver listener : (List<ScanObserver>) listeners) {
                listener.onGeocodingFinished();
            }
        }
    }

    @SuppressWarnings("Convert2Diamond")
    private void reverseGeocode() {

        // With no Geocoder backend nothing is queried, but GeocodeFinishTask still resets the flag
        // and notifies observers.
        if(!Geocoder.isPresent()) {
            return;
        }

        Geocoder geocoder = new Geocoder(this);

        Map<String, String> countryCodesMap = new HashMap<>();

        List<ObjectSpec> locationList = new ArrayList<>();

        ObjectDatabase db = ObjectDatabase.getInstance(this);

        MediaCursor mediaCursor = db.queryUnlocated(2500);

        int errors = 0;

        while(mediaCursor.moveToNext()) {

            try {
                // Waits 50 to 149 ms before each lookup, since nextInt(100) gives 0 to 99.
                Thread.sleep(50 + jitter.nextInt(100));
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                // An interrupt ends the loop, but the rows gathered so far are still written
                // below.
                break;
            }

            List<Address> addresses;

            try {
                addresses = geocoder.getFromLocation(mediaCursor.getLatitude(),
                        mediaCursor.getLongitude(), 1);
            } catch (IOException e) {
                // An I/O failure skips the row without storing anything for it. The first ten
                // failures are tolerated; the eleventh makes errors 11 and ends the pass.
                errors++;
                if(errors <= 10) {
                    continue;
                } else {
                    break;
                }
            } catch (IllegalArgumentException e) {
                // Coordinates the Geocoder rejects are treated like an empty result, so the row is
                // still stored, with empty locality and country.
                addresses = Collections.emptyList();
            }

            if(addresses == null) {
                addresses = Collections.emptyList();
            }

            String locality = null, countryName = null, countryCode = null;

            if(!addresses.isEmpty()) {
                locality = addresses.get(0).getLocality();
                countryName = addresses.get(0).getCountryName();
                countryCode = addresses.get(0).getCountryCode();
            }

            // Empty strings stand in for missing values, so a row with no address still gets a
            // place entry.
            if(locality == null) {
                locality = "";
            }

            if(countryName == null) {
                countryName = "";
            }

            // Keyed by country name, so a repeated country keeps one entry; a code without a name
            // is not kept.
            if(countryCode != null && !countryName.isEmpty()) {
                countryCodesMap.put(countryName, countryCode);
            }

            locationList.add(new ObjectSpec(mediaCursor.getNodeObjectKey(), locality,
                    countryName));

            // Flushing every 20 rows means partial results reach the database even if the pass
            // ends early.
            if(locationList.size() >= 20) {
                db.updatePlaces(locationList);
                locationList.clear();

                if(!countryCodesMap.isEmpty()) {
                    db.storeCountries(countryCodesMap);
                    countryCodesMap.clear();
                }
            }

        }

        // The cursor is closed first; the remaining rows (fewer than 20) and country codes are
        // written afterwards.
        mediaCursor.close();

        if(!locationList.isEmpty()) {
            db.updatePlaces(locationList);
        }

        if(!countryCodesMap.isEmpty()) {
            db.storeCountries(countryCodesMap);
        }

        // Pairs with the getInstance call at the top of this method.
        ObjectDatabase.release();
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public void removeListener(ScanObserver listener) {
        listeners.remove(listener);
    }

    @Override
    public void refreshFile(File file) throws IOException {
        scanner.scanLocalFile(file);

    }

    @Override
    public void addListener(ScanObserver listener) {
        listeners.add(listener);
    }

    @Override
    public ScanExecutor getExecutor() {
        return executor;
    }

    @Override
    public void refreshUri(String uri) throws IOException {
        // Parses the string and saves its record directly through the scanner with true, without
        // queueing.
        scanner.saveMediaRecord(Uri.parse(uri), true);
    }

    @Override
    public void requestScan(int mode) {

        if(stopped) {
            return;
        }

        if(scanner == null) {
            return;
        }

        // A pending full scan (mode 3) already covers every mode.
        if(requestQueue.contains(mode) || requestQueue.contains(3)) {
            return;
        }

        requestQueue.add(mode);

        // Checking and starting under the queue's monitor keeps two callers from both seeing no
        // live thread and starting two loops.
        synchronized (requestQueue) {
            if (scanThread == null || !scanThread.isAlive()) {
                scanThread = new Thread(createScanTask(), "Media Scanner");
                scanThread.start();
            }
        }

    }

    @Override
    public void scanImage(String uri) throws IOException {
        Uri uri2 = Uri.parse(uri);
        FolderItem item = scanner.createMediaItem(uri2);
        if(item != null) {
            scanner.saveItem(item);
            if("gdrive".equals(uri2.getScheme())) {
                scanner.saveDriveFolders(uri2);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {

        // The scan loop sees this within about one poll second; a scan already inside the scanner
        // is not interrupted here.
        stopped = true;

        if(executor != null) {
            executor.shutdown();
        }

        // Pairs with the getInstance call made on first start.
        ObjectDatabase.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(firstStart) {
            locationStore = ObjectDatabase.getInstance(this);

            // The executor must exist before the scanner, which takes its handle, and the scanner
            // before requestScan, which ignores requests while it is null.
            executor = createExecutor();

            scanner = new MediaScanner(this, executor.getHandle());

            // At service launch time we want to force scanning both content URIs and file URIs.
            // If another start service intent comes in, decide if only content URIs or both should
            // be scanned based on timestamps (start and end) of the last scan.
            Log.d(TAG, "Scan file and content uris for changes on first start.");
            // The content scan is queued before the file scan, so it runs first.
            requestScan(6);
            requestScan(5);

            firstStart = false;

        } else {

            // Rescan content URIs and file URIs only if their last scans are old enough.
            long currTime = System.currentTimeMillis();
            // While a timestamp is still Long.MIN_VALUE, currTime - Long.MIN_VALUE wraps to a
            // negative value. Math.abs turns that into a huge positive one, so the threshold test
            // passes.
            long deltaStart = Math.abs(currTime - lastContentScanStart);
            long deltaEnd = Math.abs(currTime - lastContentScanEnd);
            // A content rescan needs both the last request and the last finished scan to be more
            // than MIN_CONTENT_RESCAN_DELTA_MILLIS (360000 ms, six minutes) old. The first start never
            // sets lastContentScanStart, so later starts are held back only once a scan has
            // finished or a request has passed here.
            if(deltaStart > MIN_CONTENT_RESCAN_DELTA_MILLIS && deltaEnd > MIN_CONTENT_RESCAN_DELTA_MILLIS) {
                // Set at request time, before the scan runs, so another start within six minutes
                // is skipped even if the queued scan has not begun.
                lastContentScanStart = currTime;

                Log.d(TAG, "Scan content uris on another start.");
                requestScan(6);

            } else {
                Log.d(TAG, "Do not scan content uris on another start because last scan start is less than 10 minutes ago.");
            }

            deltaStart = Math.abs(currTime - lastFileScanStart);
            deltaEnd = Math.abs(currTime - lastFileScanEnd);
            // Same rule for file URIs with MIN_FILE_RESCAN_DELTA_MILLIS (300000 ms, five minutes). A
            // skipped file rescan is not logged.
            if(deltaStart > MIN_FILE_RESCAN_DELTA_MILLIS && deltaEnd > MIN_FILE_RESCAN_DELTA_MILLIS) {
                lastFileScanStart = currTime;

                requestScan(5);

            }
        }

        // START_STICKY asks Android to recreate the service after it is killed; the new instance
        // starts with firstStart true again.
        return Service.START_STICKY;
    }

    /**
     * Checked before each source scan, so its answer can change from one source to the next.
     */
    protected abstract boolean isNotificationEnabled();

    /**
     * Called once, on first start.
     */
    protected abstract ScanExecutor createExecutor();

    /**
     * Returns null before the first onStartCommand.
     */
    public ItemSet getLocationStore() {
        return locationStore;
    }

    protected boolean isGeocoding() {
        return geocoding.get();
    }

    /**
     * Counts only waiting requests; a mode already taken by the scan thread no longer shows here.
     */
    protected boolean isRequestQueueEmpty() {
        return requestQueue.isEmpty();
    }
}
