/*
 * Finds image and video files under storage roots of several kinds (document-tree content URIs,
 * local files, Dropbox, FTP, SMB, Google Drive and OneDrive) and brings the object database rows
 * of one storage node in line with them. Each public scan first walks its roots into a ScanResult
 * of pending items. It then reads every image and video row of the storage and deletes rows of the
 * scanned scheme that were not found, unless the result reports them as ignored. Next it writes
 * new and changed items, batching image rows by 40, and last records folder structure: for content
 * URIs from a FolderIndex filled during the walk, for Google Drive by querying parents. Content
 * roots are walked on a shared thread pool joined by a CountDownLatch, other schemes on the
 * caller's thread, and each method that calls ObjectDatabase.getInstance calls
 * ObjectDatabase.release before returning normally.
 */
package app.scan;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.drew.metadata.Metadata;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequest;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import jcifs.smb.SmbFile;

import cloud.ClientCache;
import cloud.DriveServices;

import app.database.cursor.MediaCursor;

import app.database.FolderItem;
import app.database.ObjectDatabase;
import app.database.ParentStore;

import exif.MediaMetadataReader;

import filters.Excludes;

import ftp.FtpConnections;

import geo.GeoPoint2;

import app.node.NodeId;

import cluster.ClusterItem;
import model.ObjectId;

import onedrive.OneDriveClient;

import androidx.documentfile.provider.DocumentFile;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import app.storage.DocumentUriFile;
import app.storage.DropboxFile;
import app.storage.FileEntry;
import app.storage.FileHandle;
import app.storage.FileInfo;
import app.storage.FileOps;
import app.storage.GoogleDriveFile;
import app.storage.MimeTypes;
import app.storage.OneDriveFile;
import app.storage.PercentEncoder;
import app.storage.UriEncoder;

import app.concurrent.NamedThreadFactory;

import app.util.MetadataLoader;
import app.util.PathUtils;
import app.util.SmbUris;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scans storages for media and stores entries in the database.
 */
public class MediaScanner {

    /**
     * Shared by every MediaScanner: a fixed pool of 10 threads named through the "ContentScan"
     * factory, with an unbounded queue, so surplus content roots wait in the queue rather than
     * being rejected.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            10, 10, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            new NamedThreadFactory("ContentScan")
    );
    static {
        // Lets the core threads end too after 30 idle seconds, so the pool holds no threads
        // between scans.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * This is the zone passed to MediaMetadataReader.decodeDate, and one instance is shared by all scans.
     */
    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Used for content resolvers, DocumentFile lookups, cloud clients and every
     * ObjectDatabase.getInstance call.
     */
    private final Context context;
    /**
     * Storage node that all rows read, written and removed by this scanner belong to;
     * queryObjectDetails, every FolderItem and every upsertVideo call are keyed by it.
     */
    private final NodeId storage;

    public MediaScanner(Context context, NodeId storage) {
        this.context = context;
        this.storage = storage;
    }

    private final boolean scanImages = true;
    private final boolean scanVideos = true;
    private final boolean useCache = true;

    /**
     * Static entry that hands one content root to an instance; it takes the same arguments that
     * scanUris passes to ScanRunnable on the shared executor.
     */
    public static void runScanTask(MediaScanner ms, ScanResult result, String uri, Set excludes, ScanListener listener, FolderIndex folderIndex, CountDownLatch countDownLatch) {
        ms.scanAndCountDown(result, uri, excludes, listener, folderIndex, countDownLatch);
    }

    /**
     * Walks one root and merges what it found into the result shared by all roots; the latch is
     * counted down in finally, so scanUris, which awaits one count per root, is released even when
     * the walk throws.
     */
    private void scanAndCountDown(ScanResult scanResult, String uri, Set<String> excludes, ScanListener listener, FolderIndex folderIndex, CountDownLatch countDownLatch) {
        try {
            ScanResult r = scanContentUri(uri, excludes, listener, folderIndex);
            scanResult.addAll(r);
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Recursive walk of one document-tree folder through a single provider client. Each child
     * folder is recorded in the FolderIndex with its parent as a tag before it is descended into,
     * and each media file is listed under its parent folder; propagateFolderTree later climbs
     * these links from files up to the root.
     */
    private ScanResult scanProviderDirectory(ContentProviderClient provClient, DocumentFile parent, ScanListener listener, FolderIndex folderIndex) {
        ScanResult scanResult = new ScanResult();
        UriEncoder uriFile = DocumentUriFile.queryChildren(provClient, parent.getUri());
        List<FileInfo> fileInfoList = uriFile.getResults();
        for (FileInfo fileInfo : fileInfoList) {
            String mimeType = fileInfo.getMimeType();
            // Entries without a MIME type cannot be classified and are skipped.
            if (mimeType == null) {
                continue;
            }
            // The document-provider directory MIME type marks folders; everything else is treated
            // as a file.
            if (mimeType.equals("vnd.android.document/directory")) {
                // is this a directory?
                DocumentFile child = DocumentFile.fromSingleUri(context, fileInfo.getUri());
                // Tags the child with its parent's URI, so getTags on this child later returns
                // that parent.
                folderIndex.putWithTag(child.getUri().toString(), fileInfo.getName(), parent.getUri().toString());
                ScanResult r = scanProviderDirectory(provClient, child, listener, folderIndex);
                scanResult.addAll(r);
            } else if (mimeType.contains("image")) {
                if (listener != null)
                    listener.onObjectFound();
                scanResult.add(new PendingItem((short) 3, fileInfo.getUri(), fileInfo.getLastModified()));
                // Records the file under its folder, so the database side can map files back to
                // folders.
                folderIndex.addToList(fileInfo.getUri().toString(), parent.getUri().toString());
            } else if (mimeType.contains("video")) {
                if (listener != null)
                    listener.onObjectFound();
                scanResult.add(new PendingItem((short) 5, fileInfo.getUri(), fileInfo.getLastModified()));
                folderIndex.addToList(fileInfo.getUri().toString(), parent.getUri().toString());
            }
        }
        return scanResult;
    }

    /**
     * Get all image/video files in the given directory and its subdirectories.
     */
    private ScanResult scanContentUri(String rootUri, Set<String> excludes, ScanListener listener, FolderIndex folderIndex) {
        // Returns an empty result, with no failure marked, when the root is excluded, is not a
        // content URI, or permission is denied.
        ScanResult scanResult = new ScanResult();
        if (excludes.contains(rootUri))
            return scanResult;
        Uri uri = Uri.parse(rootUri);
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return scanResult;
        }
        // The root is registered in the FolderIndex before the provider is acquired, so its name
        // is known even if the walk finds nothing.
        DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
        ContentProviderClient provClient = null;
        folderIndex.put(tree.getUri().toString(), tree.getName());
        try {
            // acquireContentProviderClient can return null, in which case nothing below the root
            // is scanned.
            provClient = context.getContentResolver().acquireContentProviderClient(uri);
        } catch (SecurityException e) {
            if (listener != null)
                listener.onProblem(uri, e.getLocalizedMessage());
            return scanResult;
        }
        if (provClient != null) {
            try {
                scanResult.addAll(scanProviderDirectory(provClient, tree, listener, folderIndex));
            } finally {
                // Closed only after the whole recursive walk, since every level of the walk shares
                // this one client.
                provClient.close();
            }
        }
        return scanResult;
    }

    /**
     * Discover changes in folder tree. Should be done after all files are scanned.
     * @param updatedFolders folders that were updated. The updates will be propagated up parents.
     */
    private void propagateFolderTree(Set<String> updatedFolders, FolderIndex folderIndex, ScanListener listener) {
        // Climbs from the given files to every ancestor folder and rewrites each folder's name and
        // parent list. collectContentFiles supplies the starting folder URIs; the breadth-first
        // loop then adds each folder's tagged parents. Example: a file in folder B under A under
        // root R gives the start set {B}; B adds A, A adds R, R has no tags, so A, B and R are all
        // written.
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        Set<String> collectedFolders = db.collectContentFiles(updatedFolders, folderIndex);
        // Keeps a folder from being queued again when several children share a parent or tags form
        // a loop.
        Set<String> processed = new HashSet<>();
        ArrayDeque<String> folders = new ArrayDeque<>(collectedFolders);
        while (!folders.isEmpty()) {
            String uri = folders.poll();
            Set<String> parentFolders = folderIndex.getTags(uri);
            processed.add(uri);
            if (parentFolders == null) {
                continue;
            }
            // Ancestors join the output set as they are found; that set is only iterated after the
            // loop ends, while the deque was copied from it at the start.
            collectedFolders.addAll(parentFolders);
            for (String p : parentFolders) {
                if (p != null && !processed.contains(p)) {
                    folders.offer(p);
                }
            }
        }
        for (String uri : collectedFolders) {
            Set<String> parentFolders = folderIndex.getTags(uri);
            String folderName = folderIndex.get(uri);
            // A folder with no recorded parent, such as a scan root, is stored with an empty
            // parent set.
            if (parentFolders == null) {
                parentFolders = Collections.emptySet();
            }
            db.putParentFolders(uri, folderName, parentFolders);
        }
        ObjectDatabase.release();
    }

    /**
     * Scan for media files and other changes to library.
     * @param time           Time in milliseconds since last scan. 0 for all.
     * @param checkModified  Compare file modification time to the last scan time. Will only
     *                       update files that have been modified since the last scan.
     */
    public void scanDriveFiles(Set<String> fileUris, long time, boolean checkModified, ScanListener listener) {
        // Runs in four phases: list media across each account, reconcile database rows of the
        // gdrive scheme against the listing, write new and changed items, then refresh parent
        // folders of every listed item that was written or kept.
        if (listener != null)
            listener.onScanStarted();
        ScanResult scanResult = new ScanResult();
        // Maps each item URI to its Drive File, so later phases build rows and parents from
        // listing data without fetching each file again.
        Map<String, File> gFileMap = new HashMap<>();
        for (String uri : fileUris) {
            Uri parsedUri = Uri.parse(uri);
            // null asks for the first page; each response's nextPageToken drives the next request
            // until none is returned.
            String pageToken = null;
            do {
                FileList result = null;
                try {
                    // The query is not limited to a folder: it matches every untrashed image or
                    // video the account can see, and only the authority of each root URI is used
                    // to pick the Drive client. The fields mask asks only for what the item rows
                    // and parent lookups read.
                    result = DriveServices.getDrive(context, parsedUri.getAuthority())
                            .files().list()
                            .setFields("files(id,mimeType,modifiedTime,parents,createdTime,name,imageMediaMetadata/time,imageMediaMetadata(location(latitude,longitude))),nextPageToken")
                            .setPageToken(pageToken)
                            .setQ("trashed=false and (mimeType contains 'image/' or mimeType contains 'video/')")
                            .execute();
                } catch (UserRecoverableAuthIOException e) {
                    // Posts the recoverable-auth intent as a notification, marks this root failed
                    // and abandons the rest of its pages; the next root is still tried.
                    DriveServices.showNotification(context, e.getIntent());
                    if (listener != null)
                        listener.onProblem(parsedUri, "Authentication required.");
                    scanResult.markFailed(uri);
                    break;
                } catch (Exception e) {
                    if (listener != null)
                        listener.onProblem(parsedUri, "Problem listing files. " + e.getLocalizedMessage());
                    scanResult.markFailed(uri);
                    break;
                }
                List<File> files = result.getFiles();
                if (files != null) {
                    for (File f : files) {
                        if (listener != null) {
                            listener.onObjectFound();
                        }
                        String itemUri = "gdrive://" + parsedUri.getEncodedAuthority() + "/" + f.getId();
                        String mimeType = f.getMimeType();
                        // A missing modification time leaves 0 for the change check.
                        long modified = 0;
                        DateTime modifiedTime = f.getModifiedTime();
                        if (modifiedTime != null)
                            modified = modifiedTime.getValue();
                        if (mimeType.contains("image")) {
                            scanResult.add(new PendingItem((short) 3, Uri.parse(itemUri), modified));
                            gFileMap.put(itemUri, f);
                        } else if (mimeType.contains("video")) {
                            scanResult.add(new PendingItem((short) 5, Uri.parse(itemUri), modified));
                            gFileMap.put(itemUri, f);
                        }
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        }
        // appliedItems gathers existing rows to refresh, toRemove collects object ids to delete
        // once the cursor is closed, and allItemUris feeds the parent update.
        List<PendingItem> appliedItems = new ArrayList<>();
        List<ObjectId> toRemove = new ArrayList<>();
        Set<String> allItemUris = new HashSet<>();
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        // Reads every row of this storage; the filters below keep only Drive images and videos.
        MediaCursor itemCursor = db.queryObjectDetails(storage);
        while (itemCursor.moveToNext()) {
            short itemType;
            Short type = itemCursor.getDescriptionType();
            if (type != null)
                itemType = type.shortValue();
            else
                continue;
            // only images (3) and videos (5)
            if (itemType != 3 && itemType != 5)
                continue;
            byte[] databaseUri = itemCursor.getData();
            // A row with no stored URI can never match a listing, so it is queued for deletion.
            if (databaseUri == null) {
                Log.d("MediaScanner", "Empty object data! Shouldn't happen. Deleting object.");
                toRemove.add(itemCursor.getObjectId());
                continue;
            }
            // Decodes the stored URI bytes with the platform default charset.
            String uriStr = new String(databaseUri);
            String scheme = Uri.parse(uriStr).getScheme();
            if (!"gdrive".equals(scheme))
                continue;
            // A row missing from the listing is kept if the result reports its URI as ignored or
            // under an ignored prefix; otherwise its object is queued for deletion.
            PendingItem item = scanResult.find(uriStr);
            if (item == null) {
                if (scanResult.isIgnored(uriStr)) {
                    continue;
                }
                boolean skipRemove = false;
                for (String i : scanResult.getIgnoredPrefixes()) {
                    if (uriStr.startsWith(i)) {
                        skipRemove = true;
                        break;
                    }
                }
                if (skipRemove) {
                    continue;
                }
                toRemove.add(itemCursor.getObjectId());
                continue;
            }
            // Added before the change check, so parents are refreshed even for items that are
            // skipped as unchanged.
            allItemUris.add(uriStr);
            // Skips items refreshed before the previous scan and after their last change. Example
            // with time 1000: refresh 900 and modified 800 skips the item; modified 950, or
            // refresh 1200, reapplies it.
            if (checkModified) {
                long refTime = itemCursor.getRefreshTime();
                if (refTime < time && refTime > item.getModified()) {
                    if (listener != null)
                        listener.onObjectNotModified();
                    continue;
                }
            }
            appliedItems.add(item);
        }
        // Deletions run only after the cursor is closed, so the table is not changed while it is
        // being read.
        itemCursor.close();
        for (ObjectId id : toRemove) {
            db.removeObject(new ClusterItem(storage, id));
            if (listener != null) {
                listener.onObjectRemoved();
            }
        }
        toRemove.clear();
        ObjectDatabase.release();

        // Items from getPending are written as new, and their URIs join the parent update.
        List<String> folderItems = applyDriveItems(scanResult.getPending(), gFileMap, listener);
        if (!folderItems.isEmpty()) {
            allItemUris.addAll(folderItems);
            if (listener != null)
                listener.onNewObjectsScanned();
        }

        // Rows that passed the change check are rebuilt from listing data and reported through
        // onObjectScanned(false).
        if (!appliedItems.isEmpty()) {
            applyDriveUpdates(appliedItems, gFileMap, listener);
            if (listener != null)
                listener.onExistingObjectsScanned();
            appliedItems.clear();
        }

        // Parents are written last, after every listed item has its row.
        if (!allItemUris.isEmpty()) {
            updateDriveParents(allItemUris, gFileMap, listener);
            if (listener != null)
                listener.onStructureScanned();
        }

        if (listener != null)
            listener.onScanFinished();
    }

    /**
     * Get file parents of the given files, and then recursively their parents.
     * @param fileUris Files whose parents to get.
     * @param listener Listener for errors, or null.
     */
    private Set<String> collectParentIds(Set<String> fileUris, ScanListener listener) {
        // Fetches name and parents of each given file, turns parent ids into gdrive URIs on the
        // same authority and recurses on them, so the result holds every ancestor up to folders
        // that report no parents. Failures are reported per file and that branch is skipped.
        // Example: given {F} where F lies in root Rt, the result is {Rt}.
        Set<String> allItems = new HashSet<>();
        for (String fileUri : fileUris) {
            Uri parsedUri = Uri.parse(fileUri);
            File file = null;
            try {
                file = DriveServices.getDrive(context, parsedUri.getAuthority())
                        .files().get(parsedUri.getLastPathSegment())
                        .setFields("name,parents").execute();
            } catch (UserRecoverableAuthIOException e) {
                DriveServices.showNotification(context, e.getIntent());
                if (listener != null) {
                    listener.onProblem(parsedUri, "Authentication required.");
                }
                continue;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onProblem(parsedUri, "Problem getting folder details. " + e.getLocalizedMessage());
                }
                continue;
            }
            List<String> parents = file.getParents();
            // A file without parents, such as a drive root, ends its branch.
            if (parents == null) {
                continue;
            }
            Set<String> fileParents = new HashSet<>();
            for (String p : parents) {
                String u = "gdrive://" + parsedUri.getEncodedAuthority() + "/" + p;
                fileParents.add(u);
            }
            allItems.addAll(fileParents);
            Set<String> parentUris = collectParentIds(fileParents, listener);
            allItems.addAll(parentUris);
        }
        return allItems;
    }

    /**
     * Update parents of files identified by the given URIs.
     * @param fileUris URIs of the files whose parents to update.
     * @param listener Listener for errors to show to the user, or null.
     */
    private void updateDriveParents(Set<String> fileUris, Map<String, File> gFileMap, ScanListener listener) {
        // Works in three steps: replace each file's parent ids from the cached listing without
        // network calls; gather all ancestors of those parents with collectParentIds; then fetch
        // each folder's name and parents once more and store them with putParentFolders.
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        Set<String> allItems = new HashSet<>();
        for (String fileUri : fileUris) {
            // Every URI passed in came from the listing of this scan, so the map holds its File.
            File item = gFileMap.get(fileUri);
            List<String> parents = item.getParents();
            Set<String> fileParents = new HashSet<>();
            if (parents != null) {
                Uri parsedUri = Uri.parse(fileUri);
                for (String p : parents) {
                    String u = "gdrive://" + parsedUri.getEncodedAuthority() + "/" + p;
                    fileParents.add(u);
                }
                allItems.addAll(fileParents);
            }
            // Called even when the file lists no parents, which stores an empty set.
            db.replaceParentIds(fileUri, fileParents);
        }
        // Direct parents stay in allItems, so they are written below along with their ancestors.
        Set<String> parentsToProcess = collectParentIds(allItems, listener);
        allItems.addAll(parentsToProcess);
        for (String fileUri : allItems) {
            Uri parsedUri = Uri.parse(fileUri);
            File file = null;
            try {
                file = DriveServices.getDrive(context, parsedUri.getAuthority())
                        .files().get(parsedUri.getLastPathSegment())
                        .setFields("name,parents").execute();
            } catch (UserRecoverableAuthIOException e) {
                DriveServices.showNotification(context, e.getIntent());
                if (listener != null) {
                    listener.onProblem(parsedUri, "Authentication required.");
                }
                continue;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onProblem(parsedUri, "Problem scanning folder details. " + e.getLocalizedMessage());
                }
                continue;
            }
            List<String> parents = file.getParents();
            Set<String> fileParents = new HashSet<>();
            if (parents != null) {
                for (String p : parents) {
                    String u = "gdrive://" + parsedUri.getEncodedAuthority() + "/" + p;
                    fileParents.add(u);
                }
            }
            db.putParentFolders(fileUri, file.getName(), fileParents);
        }
        ObjectDatabase.release();
    }

    /**
     * Recursive walk up from the given folders, storing each folder's name and parent URIs before
     * climbing to those parents. An IOException skips that folder and everything above it without
     * any report. One Drive client serves the whole walk.
     */
    private static void updateDriveFolderTree(ParentStore store, Drive drive, Set<String> parents) {
        for (String uri : parents) {
            Uri parsedUri = Uri.parse(uri);
            File file = null;
            try {
                file = drive.files().get(parsedUri.getLastPathSegment())
                        .setFields("name,parents").execute();
            } catch (IOException e) {
                continue;
            }
            List<String> fileParents = file.getParents();
            Set<String> parentsSet = new HashSet<>();
            if (fileParents != null) {
                for (String p : fileParents) {
                    String u = "gdrive://" + parsedUri.getEncodedAuthority() + "/" + p;
                    parentsSet.add(u);
                }
            }
            store.putParentFolders(uri, file.getName(), parentsSet);
            updateDriveFolderTree(store, drive, parentsSet);
        }
    }

    /**
     * Records the file's direct parents as gdrive URIs on the same authority, then writes every
     * ancestor folder through updateDriveFolderTree with a client for that authority.
     */
    private void saveFolderHierarchy(ParentStore store, Uri folderUri, GoogleDriveFile gDriveFile) throws IOException {
        List<String> parents = gDriveFile.getParents();
        Set<String> parentsSet = new HashSet<>();
        if (parents != null) {
            for (String parent : parents) {
                String parentStr = "gdrive://" + folderUri.getEncodedAuthority() + "/" + parent;
                parentsSet.add(parentStr);
            }
        }
        store.replaceParentIds(folderUri.toString(), parentsSet);
        Drive drive = DriveServices.getDrive(context, folderUri.getAuthority());
        updateDriveFolderTree(store, drive, parentsSet);
    }

    /**
     * Builds an image row from listing data alone. When the entry derived from the Drive file
     * already carries a last-modified date, the row gets useCache; otherwise Drive's modifiedTime,
     * or 0 when absent, is substituted and flagged as inferred.
     */
    private FolderItem buildDriveMediaItem(Uri uri, File gFile) {
        FileEntry drInfo = GoogleDriveFile.fromDriveFile(gFile);
        boolean useCache = false;
        boolean inferLastModified = false;
        if (drInfo.getLastModified() != null) {
            useCache = true;
        } else {
            DateTime modifiedTime = gFile.getModifiedTime();
            long lastModified = modifiedTime != null ? modifiedTime.getValue() : 0;
            drInfo.setLastModified(new Date(lastModified));
            inferLastModified = true;
        }
        return new FolderItem(this.storage,
                uri,
                drInfo.getName(),
                drInfo.getLastModified(),
                useCache,
                inferLastModified,
                drInfo.getLocation());
    }

    /**
     * Writes a video row directly. The creation date is Drive's createdTime; without it,
     * modifiedTime or else 0 is used and flagged inferCreated. A missing name becomes the empty
     * string, and no location is stored.
     */
    private void saveDriveFileRecord(Uri uri, File gFile) {
        boolean inferCreated = false;
        Date created = null;
        DateTime createdTime = gFile.getCreatedTime();
        if (createdTime != null)
            created = new Date(createdTime.getValue());
        String name = gFile.getName();
        if (name == null)
            name = "";
        if (created == null) {
            DateTime modifiedTime = gFile.getModifiedTime();
            long lastModified = modifiedTime != null ? modifiedTime.getValue() : 0;
            created = new Date(lastModified);
            inferCreated = true;
        }
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        db.upsertVideo(this.storage, uri.toString(), name, created, false, inferCreated, null);
        ObjectDatabase.release();
    }

    /**
     * Apply database updates.
     * @param items Items to apply. Must be image or video.
     */
    private void applyDriveUpdates(List<PendingItem> items, Map<String, File> gFileMap, ScanListener listener) {
        // Images are collected and written in batches of 40 through upsertObjects; videos are
        // written one at a time. Example: 95 images are flushed at 40 and 80, and the last 15
        // after the loop.
        int pageSize = 40;
        List<FolderItem> dbReadyList = new ArrayList<>(pageSize);
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        for (PendingItem item : items) {
            Uri uri = item.getUri();
            // Types other than 3 and 5 fall through the switch but are still reported as scanned.
            switch (item.getType()) {
                case 3: // image
                    // The File comes from the listing map, keyed by the item URI string.
                    FolderItem imageItem = buildDriveMediaItem(uri, gFileMap.get(uri.toString()));
                    dbReadyList.add(imageItem);
                    break;
                case 5: // video
                    saveDriveFileRecord(uri, gFileMap.get(uri.toString()));
                    break;
            }
            if (listener != null)
                listener.onObjectScanned(false);

            if (dbReadyList.size() >= pageSize) {
                db.upsertObjects(dbReadyList);
                dbReadyList.clear();
            }
        }
        if (!dbReadyList.isEmpty()) {
            db.upsertObjects(dbReadyList);
        }
        ObjectDatabase.release();
    }

    /**
     * Same batching as applyDriveUpdates, but items are reported as new through
     * onObjectScanned(true), and every item URI is returned so the caller can refresh its parents.
     */
    private List<String> applyDriveItems(Collection<PendingItem> items, Map<String, File> gFileMap, ScanListener listener) {
        List<String> allItems = new ArrayList<>();
        int pageSize = 40;
        List<FolderItem> dbReadyList = new ArrayList<>(pageSize);
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        for (PendingItem item : items) {
            Uri uri = item.getUri();
            switch (item.getType()) {
                case 3: // image
                    FolderItem imageItem = buildDriveMediaItem(uri, gFileMap.get(uri.toString()));
                    dbReadyList.add(imageItem);
                    break;
                case 5: // video
                    saveDriveFileRecord(uri, gFileMap.get(uri.toString()));
                    break;
            }
            if (listener != null)
                listener.onObjectScanned(true);
            allItems.add(uri.toString());
            if (dbReadyList.size() >= pageSize) {
                db.upsertObjects(dbReadyList);
                dbReadyList.clear();
            }
        }
        if (!dbReadyList.isEmpty()) {
            db.upsertObjects(dbReadyList);
        }
        ObjectDatabase.release();
        return allItems;
    }

    /**
     * OneDrive counterpart of buildDriveMediaItem: without a last-modified date in the derived
     * entry, the item's lastModifiedDateTime, converted to epoch milliseconds, is used and flagged
     * as inferred.
     */
    private FolderItem buildOneDriveMediaItem(Uri uri, DriveItem driveItem) {
        FileEntry drInfo = OneDriveFile.fromOneDriveItem(driveItem);
        boolean useCache = false;
        boolean inferLastModified = false;
        if (drInfo.getLastModified() != null) {
            useCache = true;
        } else {
            drInfo.setLastModified(new Date(driveItem.lastModifiedDateTime.toInstant().toEpochMilli()));
            inferLastModified = true;
        }
        return new FolderItem(this.storage,
                uri,
                drInfo.getName(),
                drInfo.getLastModified(),
                useCache,
                inferLastModified,
                drInfo.getLocation());
    }

    /**
     * Writes a video row; the creation date falls back to lastModifiedDateTime with inferCreated
     * set, and a missing name becomes the empty string.
     */
    private void saveOneDriveRecord(Uri uri, DriveItem driveItem) {
        boolean inferCreated = false;
        Date created = null;
        OffsetDateTime createdTime = driveItem.createdDateTime;
        if (createdTime != null)
            created = new Date(createdTime.toInstant().toEpochMilli());
        String name = driveItem.name;
        if (name == null)
            name = "";
        if (created == null) {
            created = new Date(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
            inferCreated = true;
        }
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        db.upsertVideo(this.storage, uri.toString(), name, created, false, inferCreated, null);
        ObjectDatabase.release();
    }

    /**
     * Batches image rows by 40 and writes videos one by one; the returned URIs only decide whether
     * onNewObjectsScanned is sent.
     */
    private List<String> applyOneDriveItems(Collection<PendingItem> items, Map<String, DriveItem> oFileMap, ScanListener listener) {
        List<String> allItems = new ArrayList<>();
        int pageSize = 40;
        List<FolderItem> dbReadyList = new ArrayList<>(pageSize);
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        for (PendingItem item : items) {
            Uri uri = item.getUri();
            switch (item.getType()) {
                case 3: // image
                    FolderItem imageItem = buildOneDriveMediaItem(uri, oFileMap.get(uri.toString()));
                    dbReadyList.add(imageItem);
                    break;
                case 5: // video
                    saveOneDriveRecord(uri, oFileMap.get(uri.toString()));
                    break;
            }
            if (listener != null)
                listener.onObjectScanned(true);
            allItems.add(uri.toString());
            if (dbReadyList.size() >= pageSize) {
                db.upsertObjects(dbReadyList);
                dbReadyList.clear();
            }
        }
        if (!dbReadyList.isEmpty()) {
            db.upsertObjects(dbReadyList);
        }
        ObjectDatabase.release();
        return allItems;
    }

    /**
     * Same as applyOneDriveItems for rows that already exist, reported through
     * onObjectScanned(false).
     */
    private void applyOneDriveUpdates(List<PendingItem> items, Map<String, DriveItem> oFileMap, ScanListener listener) {
        int pageSize = 40;
        List<FolderItem> dbReadyList = new ArrayList<>(pageSize);
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        for (PendingItem item : items) {
            Uri uri = item.getUri();
            switch (item.getType()) {
                case 3: // image
                    FolderItem imageItem = buildOneDriveMediaItem(uri, oFileMap.get(uri.toString()));
                    dbReadyList.add(imageItem);
                    break;
                case 5: // video
                    saveOneDriveRecord(uri, oFileMap.get(uri.toString()));
                    break;
            }
            if (listener != null)
                listener.onObjectScanned(false);

            if (dbReadyList.size() >= pageSize) {
                db.upsertObjects(dbReadyList);
                dbReadyList.clear();
            }
        }
        if (!dbReadyList.isEmpty()) {
            db.upsertObjects(dbReadyList);
        }
        ObjectDatabase.release();
    }

    /**
     * Scan for media files and other changes to library.
     * @param time           Time in milliseconds since last scan. 0 for all.
     * @param checkModified  Compare file modification time to the last scan time. Will only
     *                       update files that have been modified since the last scan.
     */
    public void scanOneDriveFiles(Set<String> fileUris, long time, boolean checkModified, ScanListener listener) {
        // Same reconcile-and-apply flow as scanDriveFiles, but folders are walked by path and rows
        // are matched on the onedrv scheme; no folder-structure phase follows.
        if (listener != null)
            listener.onScanStarted();
        ScanResult scanResult = new ScanResult();
        // Shared by every recursive folder call; holds each listed file's DriveItem keyed by its
        // URI.
        HashMap<String, DriveItem> oFileMap = new HashMap<>();
        for (String uri : fileUris) {
            ScanResult fromThisFolder = scanOneDriveFolder(uri, listener, oFileMap);
            scanResult.addAll(fromThisFolder);
        }
        List<PendingItem> appliedItems = new ArrayList<>();
        List<ObjectId> toRemove = new ArrayList<>();
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        MediaCursor itemCursor = db.queryObjectDetails(storage);
        while (itemCursor.moveToNext()) {
            short itemType;
            Short type = itemCursor.getDescriptionType();
            if (type != null)
                itemType = type.shortValue();
            else
                continue;
            // only images (3) and videos (5)
            if (itemType != 3 && itemType != 5)
                continue;
            byte[] databaseUri = itemCursor.getData();
            if (databaseUri == null) {
                Log.d("MediaScanner", "Empty object data! Shouldn't happen. Deleting object.");
                toRemove.add(itemCursor.getObjectId());
                continue;
            }
            String uriStr = new String(databaseUri);
            String scheme = Uri.parse(uriStr).getScheme();
            // Rows of other schemes are left untouched.
            if (!"onedrv".equals(scheme))
                continue;
            PendingItem item = scanResult.find(uriStr);
            if (item == null) {
                if (scanResult.isIgnored(uriStr)) {
                    continue;
                }
                boolean skipRemove = false;
                for (String i : scanResult.getIgnoredPrefixes()) {
                    if (uriStr.startsWith(i)) {
                        skipRemove = true;
                        break;
                    }
                }
                if (skipRemove) {
                    continue;
                }
                toRemove.add(itemCursor.getObjectId());
                continue;
            }
            // Same skip rule as the Drive scan: refreshed before the previous scan and after the
            // last change means unchanged.
            if (checkModified) {
                long refTime = itemCursor.getRefreshTime();
                if (refTime < time && refTime > item.getModified()) {
                    if (listener != null)
                        listener.onObjectNotModified();
                    continue;
                }
            }
            appliedItems.add(item);
        }
        itemCursor.close();
        for (ObjectId id : toRemove) {
            db.removeObject(new ClusterItem(storage, id));
            if (listener != null) {
                listener.onObjectRemoved();
            }
        }
        toRemove.clear();
        ObjectDatabase.release();

        List<String> folderItems = applyOneDriveItems(scanResult.getPending(), oFileMap, listener);
        if (!folderItems.isEmpty()) {
            if (listener != null)
                listener.onNewObjectsScanned();
        }

        if (!appliedItems.isEmpty()) {
            applyOneDriveUpdates(appliedItems, oFileMap, listener);
            if (listener != null)
                listener.onExistingObjectsScanned();
            appliedItems.clear();
        }

        if (listener != null)
            listener.onScanFinished();
    }

    /**
     * Lists one folder through Microsoft Graph and recurses into subfolders. Item URIs are the
     * folder URI plus "/" and the item name, so the URI path mirrors the drive path: a.jpg inside
     * the folder whose URI path is /Photos gets the path /Photos/a.jpg.
     */
    private ScanResult scanOneDriveFolder(String folderUri, ScanListener listener, Map<String, DriveItem> oFileMap) {
        ScanResult scanResult = new ScanResult();
        Uri parsedUri = Uri.parse(folderUri);
        GraphServiceClient client = OneDriveClient.getClient();
        // Without a Graph client the folder is marked failed and nothing is listed.
        if (client == null) {
            if (listener != null)
                listener.onProblem(parsedUri, "No Microsoft OneDrive client.");
            scanResult.markFailed(folderUri);
            return scanResult;
        }

        List<QueryOption> queryOptions = new ArrayList<>();
        // Server-side filter returns folders and files that carry an image or video facet; select
        // limits the fields to those read below.
        queryOptions.add(new QueryOption("filter", "folder ne null or (file ne null and (image ne null or video ne null))"));
        queryOptions.add(new QueryOption("select", "name,folder,file,createdDateTime,lastModifiedDateTime,location,photo"));

        DriveItemRequestBuilder itemRequest;
        DriveItemCollectionPage page;
        DriveItemCollectionRequestBuilder nextPage;

        DriveItemRequestBuilder root = client.drive().root();
        // An empty path means the drive root itself; otherwise the path is resolved relative to
        // the root.
        if (!parsedUri.getPath().isEmpty())
            itemRequest = root.itemWithPath(parsedUri.getPath());
        else
            itemRequest = root;
        try {
            page = itemRequest.children().buildRequest(queryOptions).get();
        } catch (Exception e) {
            if (listener != null) {
                listener.onProblem(parsedUri, "Problem listing files. " + e.getLocalizedMessage());
            }
            scanResult.markFailed(folderUri);
            return scanResult;
        }

        // Follows next-page links until there are none; a failing page request is reported and
        // ends paging with what was collected so far.
        while (true) {
            List<DriveItem> items = page.getCurrentPage();
            for (DriveItem item : items) {
                if (item.folder != null) {
                    // Child folders are addressed by appending the name to this folder's URI,
                    // keeping URI and drive path in step.
                    ScanResult subItemResult = scanOneDriveFolder(folderUri + "/" + item.name, listener, oFileMap);
                    scanResult.addAll(subItemResult);
                } else if (item.file != null) {
                    if (listener != null) {
                        listener.onObjectFound();
                    }
                    String itemUri = folderUri + "/" + item.name;
                    String mimeType = item.file.mimeType;
                    // Only MIME types containing image or video become pending items; the
                    // modification time becomes epoch milliseconds for the change check.
                    if (mimeType.contains("image")) {
                        scanResult.add(new PendingItem((short) 3, Uri.parse(itemUri), item.lastModifiedDateTime.toInstant().toEpochMilli()));
                    } else if (mimeType.contains("video")) {
                        scanResult.add(new PendingItem((short) 5, Uri.parse(itemUri), item.lastModifiedDateTime.toInstant().toEpochMilli()));
                    }
                    // Stored for every file entry, so the apply methods can look it up by URI.
                    oFileMap.put(itemUri, item);
                }
            }
            nextPage = page.getNextPage();
            if (nextPage == null)
                break;
            try {
                DriveItemCollectionRequest request = nextPage.buildRequest();
                page = request.get();
            } catch (Exception e) {
                if (listener != null) {
                    listener.onProblem(parsedUri, "Can't get next page. " + e.getLocalizedMessage());
                }
                break;
            }
        }
        return scanResult;
    }

    /**
     * Scans roots of one scheme, given by filter, and reconciles only rows whose URI starts with
     * that scheme. Roots are normalized, each is walked with the other roots excluded, the walks
     * are joined, rows are reconciled, and new and changed items are applied; for content URIs the
     * folder tree is propagated last.
     */
    public void scanUris(Set<String> uris, Set<String> excludes, long time, boolean checkModified, String filter, ScanListener listener) {
        Log.d("MediaScanner", "Scan uris: " + uris);
        long start = Instant.now().toEpochMilli();
        if (listener != null)
            listener.onScanStarted();

        // Roots of other schemes are dropped; file roots are canonicalized, since scanUriByScheme
        // also builds item URIs from canonical files and compares excludes by string.
        Set<String> cleanUris = new HashSet<>();
        for (String uri : uris) {
            Uri parsedUri = Uri.parse(uri);
            if (!filter.equals(parsedUri.getScheme())) {
                continue;
            }
            if (ContentResolver.SCHEME_FILE.equals(filter)) {
                java.io.File root;
                try {
                    root = new java.io.File(parsedUri.getPath()).getCanonicalFile();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    continue;
                }
                String cleanUri = Uri.fromFile(root).toString();
                cleanUris.add(cleanUri);
            } else {
                cleanUris.add(uri);
            }
        }

        // Excludes get the same normalization, so string comparison against walked URIs works.
        Set<String> cleanExcludes = new HashSet<>();
        for (String uri : excludes) {
            Uri parsedUri = Uri.parse(uri);
            if (!filter.equals(parsedUri.getScheme())) {
                continue;
            }
            if (ContentResolver.SCHEME_FILE.equals(filter)) {
                java.io.File root;
                try {
                    root = new java.io.File(parsedUri.getPath()).getCanonicalFile();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    continue;
                }
                String cleanUri = Uri.fromFile(root).toString();
                cleanExcludes.add(cleanUri);
            } else {
                cleanExcludes.add(uri);
            }
        }

        start = Instant.now().toEpochMilli();

        ScanResult scanResult = new ScanResult();
        FolderIndex folderIndex = new FolderIndex();
        // One count per root; each branch below counts down exactly once, whether the walk runs,
        // fails to start or throws.
        CountDownLatch countDownLatch = new CountDownLatch(cleanUris.size());
        for (String uri : cleanUris) {
            // Each root's walk excludes every other root; scanUriByScheme checks excludes on every
            // folder it enters, so a root nested in another is walked only as its own root.
            // Example: with roots /a and /a/b, the /a walk skips /a/b, which is walked separately.
            Set<String> scanExclude;
            if (cleanExcludes.size() <= 0) {
                scanExclude = new HashSet<>();
            } else {
                scanExclude = new HashSet<>(cleanExcludes);
            }
            for (String itr : cleanUris) {
                // Both loops iterate the same set, so the root's own String instance is found by
                // identity and left out of its own excludes.
                if (itr == uri)
                    continue;
                scanExclude.add(itr);
            }
            // Content roots run on the shared pool; other schemes run synchronously here, before
            // the next root is considered.
            if (uri.startsWith(ContentResolver.SCHEME_CONTENT)) {
                try {
                    executor.execute(new ScanRunnable(this, scanResult, uri, scanExclude, listener, folderIndex, countDownLatch));
                } catch (Exception e) {
                    countDownLatch.countDown();
                }
            } else {
                try {
                    ScanResult result = scanUriByScheme(uri, scanExclude, listener, folderIndex);
                    scanResult.addAll(result);
                } finally {
                    countDownLatch.countDown();
                }
            }
        }
        try {
            // Waits for all content walks; on interrupt the flag is restored and the scan ends
            // without touching the database or calling onScanFinished.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        List<PendingItem> appliedItems = new ArrayList<>();
        List<ObjectId> toRemove = new ArrayList<>();
        Set<String> allItemUris = new HashSet<>();
        start = Instant.now().toEpochMilli();
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        MediaCursor itemCursor = db.queryObjectDetails(storage);
        while (itemCursor.moveToNext()) {
            short itemType;
            Short type = itemCursor.getDescriptionType();
            if (type != null)
                itemType = type.shortValue();
            else
                continue;
            // only images (3) and videos (5)
            if (itemType != 3 && itemType != 5)
                continue;
            byte[] databaseUri = itemCursor.getData();
            if (databaseUri == null) {
                Log.d("MediaScanner", "Empty object data! Shouldn't happen. Deleting object.");
                toRemove.add(itemCursor.getObjectId());
                continue;
            }
            String uriStr = new String(databaseUri);
            // Only rows of the scanned scheme are reconciled, so a file scan leaves content, cloud
            // and network rows alone.
            if (!uriStr.startsWith(filter + ":"))
                continue;
            PendingItem item = scanResult.find(uriStr);
            if (item == null) {
                if (scanResult.isIgnored(uriStr)) {
                    continue;
                }
                boolean skipRemove = false;
                for (String i : scanResult.getIgnoredPrefixes()) {
                    if (uriStr.startsWith(i)) {
                        skipRemove = true;
                        break;
                    }
                }
                if (skipRemove) {
                    continue;
                }
                toRemove.add(itemCursor.getObjectId());
                continue;
            }
            // Only content URIs feed propagateFolderTree, since only the content walk fills the
            // FolderIndex.
            if (ContentResolver.SCHEME_CONTENT.equals(filter)) {
                allItemUris.add(uriStr);
            }
            // Same skip rule as the cloud scans, comparing the row's refresh time with the scan
            // time and the file's modification time.
            if (checkModified) {
                long refTime = itemCursor.getRefreshTime();
                if (refTime < time && refTime > item.getModified()) {
                    if (listener != null)
                        listener.onObjectNotModified();
                    continue;
                }
            }
            appliedItems.add(item);
        }
        itemCursor.close();
        for (ObjectId id : toRemove) {
            db.removeObject(new ClusterItem(storage, id));
            if (listener != null) {
                listener.onObjectRemoved();
            }
        }
        toRemove.clear();
        ObjectDatabase.release();
        // applyLocalItems returns only content URIs, so for other schemes allItemUris stays empty
        // and no structure phase runs.
        List<String> folderItems = applyLocalItems(scanResult.getPending(), listener);
        if (!folderItems.isEmpty()) {
            allItemUris.addAll(folderItems);
            if (listener != null)
                listener.onNewObjectsScanned();
        }
        if (!appliedItems.isEmpty()) {
            applyFileUpdates(appliedItems, listener);
            if (listener != null)
                listener.onExistingObjectsScanned();
            appliedItems.clear();
        }
        if (!allItemUris.isEmpty()) {
            propagateFolderTree(allItemUris, folderIndex, listener);
            if (listener != null)
                listener.onStructureScanned();
        }

        if (listener != null)
            listener.onScanFinished();
    }

    /**
     * Recursive walker for dbx, ftp, smb and file URIs; each subfolder is another call with the
     * same excludes, so an excluded folder is skipped at any depth. Other schemes yield an empty
     * result. Errors go to the listener, and most listing errors mark the folder failed.
     */
    private ScanResult scanUriByScheme(String uri, Set<String> excludes, ScanListener listener, FolderIndex folderIndex) {
        ScanResult scanResult = new ScanResult();
        if (excludes.contains(uri))
            return scanResult;
        Uri parsedUri = Uri.parse(uri);
        String scheme = parsedUri.getScheme();
        switch (scheme) {
            case "dbx": {
                // The Dropbox client is picked from the cache by the URI's authority.
                DbxClientV2 client = ClientCache.getClient(parsedUri.getAuthority());
                ListFolderResult result = null;
                // page through the folder listing while more entries are available
                while (result == null || result.getHasMore()) {
                    try {
                        if (result == null) {
                            String path = parsedUri.getPath();
                            // The Dropbox API addresses its root as the empty string, so "/" is
                            // mapped to "".
                            if (path.equals("/"))
                                result = client.files().listFolder("");
                            else
                                result = client.files().listFolder(path);
                        } else {
                            result = client.files().listFolderContinue(result.getCursor());
                        }
                    } catch (Exception e) {
                        if (listener != null)
                            listener.onProblem(parsedUri, e.getLocalizedMessage());
                        scanResult.markFailed(uri);
                        return scanResult;
                    }
                    // Folder entries recurse with the name appended unencoded; file entries are
                    // kept only when their extension maps to an image or video MIME type.
                    for (com.dropbox.core.v2.files.Metadata entry : result.getEntries()) {
                        if (entry instanceof FolderMetadata) {
                            ScanResult s = scanUriByScheme(uri + "/" + entry.getName(), excludes, listener, folderIndex);
                            scanResult.addAll(s);
                        } else if (entry instanceof FileMetadata) {
                            FileMetadata file = (FileMetadata) entry;
                            String extension = PathUtils.getExtension(uri + "/" + entry.getName());
                            String mimeType = MimeTypes.getMimeType(extension);
                            if (mimeType == null)
                                continue;
                            boolean isImage = mimeType.contains("image");
                            boolean isVideo = mimeType.contains("video");
                            if (!isImage && !isVideo)
                                continue;
                            if (listener != null)
                                listener.onObjectFound();
                            String uriStr = uri + "/" + entry.getName();
                            // The client-side modification time becomes the change-check time.
                            if (isImage)
                                scanResult.add(new PendingItem((short) 3, Uri.parse(uriStr), file.getClientModified().getTime()));
                            else if (isVideo)
                                scanResult.add(new PendingItem((short) 5, Uri.parse(uriStr), file.getClientModified().getTime()));
                        }
                    }
                }
                break;
            }
            case "ftp": {
                FTPClient client;
                try {
                    // A connection that cannot be opened marks the folder failed.
                    client = FtpConnections.open(context, parsedUri);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    scanResult.markFailed(uri);
                    return scanResult;
                }
                FTPFile[] files = null;
                try {
                    // Changes into the folder before listing; FtpConnections.release runs in
                    // finally on every path, including failure.
                    boolean success = client.changeWorkingDirectory(parsedUri.getPath());
                    // A folder that cannot be entered counts as failed, so its rows are kept.
                    if (!success)
                        throw new IOException("Can't open folder. " + client.getReplyString());
                    files = client.listFiles();
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    scanResult.markFailed(uri);
                    return scanResult;
                } finally {
                    FtpConnections.release(parsedUri);
                }
                // A null listing ends this folder without marking it failed.
                if (files == null) {
                    break;
                }
                for (FTPFile item : files) {
                    // Null entries in the listing are skipped.
                    if (item == null) {
                        continue;
                    }
                    // Names are percent-encoded before being appended, so child URIs stay
                    // parseable; this encoded form is what recursion, stored rows and later
                    // matching use.
                    String itemUri = uri + "/" + PercentEncoder.encode(item.getName());
                    if (item.isDirectory()) {
                        ScanResult result = scanUriByScheme(itemUri, excludes, listener, folderIndex);
                        scanResult.addAll(result);
                    } else if (item.isFile()) {
                        String mimeType = MimeTypes.getMimeType(PathUtils.getExtension(itemUri));
                        if (mimeType == null) {
                            continue;
                        }
                        boolean isImage = mimeType.contains("image");
                        boolean isVideo = mimeType.contains("video");
                        if (!isImage && !isVideo) {
                            continue;
                        }
                        if (listener != null) {
                            listener.onObjectFound();
                        }
                        Uri u = Uri.parse(itemUri);
                        if (isImage) {
                            // getTimestamp gives the server-reported time as a Calendar, converted
                            // here to epoch milliseconds.
                            scanResult.add(new PendingItem((short) 3, u, item.getTimestamp().getTimeInMillis()));
                        } else if (isVideo) {
                            scanResult.add(new PendingItem((short) 5, u, item.getTimestamp().getTimeInMillis()));
                        }
                    }
                }
                break;
            }
            case "smb": {
                SmbFile smbFile;
                try {
                    // Builds the SMB handle with a session for this URI; failure marks the folder
                    // failed.
                    smbFile = new SmbFile(uri, SmbUris.openSession(context, parsedUri));
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    // The folder is marked failed, like the later errors in this case.
                    scanResult.markFailed(uri);
                    return scanResult;
                }
                try {
                    // A hidden folder returns an empty result without marking failure.
                    if (smbFile.isHidden())
                        return scanResult;
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    scanResult.markFailed(uri);
                    return scanResult;
                }
                SmbFile nomediaFile;
                try {
                    // A .nomedia file in the folder hides all of its contents, the same rule the
                    // file scheme applies.
                    nomediaFile = new SmbFile(smbFile, ".nomedia");
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    return scanResult;
                }
                try {
                    if (nomediaFile.exists()) {
                        return scanResult;
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    scanResult.markFailed(uri);
                    return scanResult;
                }
                SmbFile[] items;
                try {
                    items = smbFile.listFiles();
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    scanResult.markFailed(uri);
                    return scanResult;
                }
                // A null listing ends this folder without marking it failed.
                if (items == null) {
                    break;
                }
                // A directory check that throws marks the whole folder failed, but the loop goes
                // on with the other entries.
                for (SmbFile item : items) {
                    boolean isFolder;
                    try {
                        isFolder = item.isDirectory();
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onProblem(parsedUri, e.getLocalizedMessage());
                        }
                        scanResult.markFailed(uri);
                        continue;
                    }
                    // No separator is added: jcifs reports directory names with a trailing slash,
                    // so folder URIs keep the trailing slash SmbFile expects for directories.
                    String itemUri = uri + item.getName();
                    if (isFolder) {
                        ScanResult result = scanUriByScheme(itemUri, excludes, listener, folderIndex);
                        scanResult.addAll(result);
                    } else {
                        String mimeType = MimeTypes.getMimeType(PathUtils.getExtension(itemUri));
                        if (mimeType == null) {
                            continue;
                        }
                        boolean isImage = mimeType.contains("image");
                        boolean isVideo = mimeType.contains("video");
                        if (!isImage && !isVideo) {
                            continue;
                        }
                        boolean isHidden;
                        try {
                            isHidden = item.isHidden();
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onProblem(parsedUri, e.getLocalizedMessage());
                            }
                            // Only this file is marked, through markFileFailed, rather than its
                            // folder.
                            scanResult.markFileFailed(itemUri);
                            continue;
                        }
                        if (isHidden) {
                            continue;
                        }
                        if (listener != null) {
                            listener.onObjectFound();
                        }
                        Uri u = Uri.parse(itemUri);
                        if (isImage) {
                            // The SMB last-modified time becomes the change-check time.
                            scanResult.add(new PendingItem((short) 3, u, item.getLastModified()));
                        } else if (isVideo) {
                            scanResult.add(new PendingItem((short) 5, u, item.getLastModified()));
                        }
                    }
                }
                break;
            }
            case ContentResolver.SCHEME_FILE: {
                // File roots: .nomedia folders, hidden folders and those matched by Excludes
                // return empty results without marking failure.
                java.io.File root = new java.io.File(parsedUri.getPath());
                java.io.File nomedia = new java.io.File(root, ".nomedia");
                if (nomedia.exists()) {
                    return scanResult;
                }
                if (root.isHidden()) {
                    return scanResult;
                }
                boolean isExcluded;
                try {
                    // An exception from Excludes is reported and the folder skipped.
                    isExcluded = Excludes.isExcluded(root);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    return scanResult;
                }
                if (isExcluded) {
                    return scanResult;
                }
                java.io.File[] files;
                try {
                    files = root.listFiles();
                } catch (OutOfMemoryError e) {
                    if (listener != null) {
                        listener.onProblem(parsedUri, e.getLocalizedMessage());
                    }
                    return scanResult;
                }
                // listFiles returns null when the path is not a readable directory or an I/O error
                // occurs.
                if (files == null) {
                    return scanResult;
                }
                for (java.io.File file : files) {
                    // Subfolders are checked against Excludes before recursion, and the recursive
                    // call checks again at its top.
                    if (file.isDirectory()) {
                        boolean isExcludedFile;
                        try {
                            isExcludedFile = Excludes.isExcluded(file);
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onProblem(parsedUri, e.getLocalizedMessage());
                            }
                            continue;
                        }
                        if (isExcludedFile) {
                            continue;
                        }
                        ScanResult s = scanUriByScheme(Uri.fromFile(file).toString(), excludes, listener, folderIndex);
                        scanResult.addAll(s);
                        continue;
                    }
                    // The MIME type comes from the extension of the file's URI.
                    String extension = PathUtils.getExtension(Uri.fromFile(file).toString());
                    String mimeType = MimeTypes.getMimeType(extension);
                    if (mimeType == null)
                        continue;
                    boolean isImage = mimeType.contains("image");
                    boolean isVideo = mimeType.contains("video");
                    if (!isImage && !isVideo)
                        continue;

                    // Hidden media files are skipped.
                    if (file.isHidden())
                        continue;

                    // Media files pass the same Excludes filter as folders.
                    boolean isExcludedFile;
                    try {
                        isExcludedFile = Excludes.isExcluded(file);
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onProblem(parsedUri, e.getLocalizedMessage());
                        }
                        continue;
                    }
                    if (isExcludedFile) {
                        continue;
                    }

                    java.io.File fileCan;

                    try {
                        // Canonical paths resolve symlinks and dot segments, so one file reached
                        // through different paths gets a single URI.
                        fileCan = file.getCanonicalFile();
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onProblem(parsedUri, e.getLocalizedMessage());
                        }
                        continue;
                    }

                    // The canonical file's modification time becomes the change-check time.
                    if (isImage)
                        scanResult.add(new PendingItem((short) 3, Uri.fromFile(fileCan), fileCan.lastModified()));
                    else if (isVideo)
                        scanResult.add(new PendingItem((short) 5, Uri.fromFile(fileCan), fileCan.lastModified()));

                    if (listener != null)
                        listener.onObjectFound();
                }
                break;
            }
        }
        return scanResult;
    }

    /**
     * Apply database updates.
     * @param items Items to apply. Must be of image or video type.
     */
    private List<String> applyLocalItems(Collection<PendingItem> items, ScanListener listener) {
        // Builds image rows with createMediaItem and batches them by 40; videos go through
        // saveMediaRecord. An IOException on one item is reported and that item is skipped without
        // being counted as scanned. Returns only content-scheme URIs, the ones propagateFolderTree
        // can place.
        List<String> allItems = new ArrayList<>();
        int pageSize = 40;
        List<FolderItem> dbReadyList = new ArrayList<>(pageSize);
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        for (PendingItem item : items) {
            Uri uri = item.getUri();
            try {
                if (item.getType() == 3) {
                    FolderItem imageItem = createMediaItem(uri);
                    // createMediaItem as written never returns null, so this check only guards the
                    // list.
                    if (imageItem != null)
                        dbReadyList.add(imageItem);
                } else if (item.getType() == 5) {
                    saveMediaRecord(uri, false);
                }
            } catch (IOException e) {
                if (listener != null)
                    listener.onProblem(uri, e.getLocalizedMessage());
                continue;
            }
            if (listener != null)
                listener.onObjectScanned(true);
            // Non-content URIs are left out because only content walks record folders in the
            // FolderIndex.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                allItems.add(uri.toString());
            }
            // Flushes each full batch of 40 image rows, so at most 39 remain for the final write.
            if (dbReadyList.size() >= pageSize) {
                db.upsertObjects(dbReadyList);
                dbReadyList.clear();
            }
        }
        if (!dbReadyList.isEmpty()) {
            db.upsertObjects(dbReadyList);
        }
        ObjectDatabase.release();
        return allItems;
    }

    /**
     * Same as applyLocalItems for rows that already exist: reported through
     * onObjectScanned(false), nothing returned.
     */
    private void applyFileUpdates(List<PendingItem> items, ScanListener listener) {
        int pageSize = 40;
        List<FolderItem> dbReadyList = new ArrayList<>(pageSize);
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        for (PendingItem item : items) {
            Uri uri = item.getUri();
            try {
                if (item.getType() == 3) {
                    FolderItem imageItem = createMediaItem(uri);
                    if (imageItem != null)
                        dbReadyList.add(imageItem);
                } else if (item.getType() == 5) {
                    saveMediaRecord(uri, false);
                }
            } catch (IOException e) {
                if (listener != null)
                    listener.onProblem(uri, e.getLocalizedMessage());
                continue;
            }
            if (listener != null)
                listener.onObjectScanned(false);

            if (dbReadyList.size() >= pageSize) {
                db.upsertObjects(dbReadyList);
                dbReadyList.clear();
            }
        }
        if (!dbReadyList.isEmpty()) {
            db.upsertObjects(dbReadyList);
        }
        ObjectDatabase.release();
    }

    /**
     * Create a database item of a file.
     * @param uri the file to get the item of.
     * @return The item of the file.
     */
    public FolderItem createMediaItem(Uri uri) throws IOException {
        // Opens the URI with FileOps and reads its FileEntry; any exception from getInfo is
        // rethrown as IOException. If the entry has no last-modified date, the handle's
        // modification time is used and flagged inferLastModified; otherwise useCache is set.
        FileHandle fileHandle = FileOps.openFile(context, uri);
        FileEntry fileEntry;
        try {
            fileEntry = fileHandle.getInfo();
        } catch (Exception e) {
            throw new IOException(e);
        }
        boolean useCache = false;
        boolean inferLastModified = false;
        if (fileEntry.getLastModified() != null) {
            useCache = true;
        } else {
            fileEntry.setLastModified(new Date(fileHandle.getLastModified()));
            inferLastModified = true;
        }
        return new FolderItem(this.storage,
                uri,
                fileEntry.getName(),
                fileEntry.getLastModified(),
                useCache,
                inferLastModified,
                fileEntry.getLocation());
    }

    /**
     * Picks the creation date by handle type: Drive and OneDrive creation times, the Dropbox
     * modification time, otherwise date and location decoded from media metadata in UTC. Without a
     * date, the handle's modification time is used.
     */
    public void saveMediaRecord(Uri uri, boolean saveFolderHierarchy) throws IOException {
        FileHandle handle = FileOps.openFile(context, uri);
        Date created = null;
        boolean gpsInferred = false;
        boolean inferCreated = false;
        GeoPoint2 location = null;
        if (handle instanceof GoogleDriveFile) {
            DateTime createdTime = ((GoogleDriveFile)handle).getCreatedTime();
            if (createdTime != null)
                created = new Date(createdTime.getValue());
        } else if (handle instanceof DropboxFile) {
            created = ((DropboxFile)handle).getModified();
            // Dropbox sets gpsInferred, which is cleared again below if no date was found.
            gpsInferred = true;
        } else if (handle instanceof OneDriveFile) {
            OffsetDateTime createdTime = ((OneDriveFile)handle).getCreatedTime();
            if (createdTime != null)
                created = new Date(createdTime.toInstant().toEpochMilli());
        } else {
            Metadata metadata = null;
            try {
                // Metadata is read only for handles other than the three cloud types.
                metadata = MetadataLoader.readMetadata(handle);
            } catch (IOException e) {
                // files without readable metadata fall back to the modification time
            }
            if (metadata != null) {
                created = MediaMetadataReader.decodeDate(metadata, MediaScanner.utcZone);
                location = MediaMetadataReader.decodeLocation(metadata);
                // Coordinates of exactly 0,0 are treated as no location.
                if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0) {
                    location = null;
                }
            }
        }
        String name = handle.getName();
        if (name == null)
            name = "";
        // Fallback to the modification time sets inferCreated and clears gpsInferred.
        if (created == null) {
            created = new Date(handle.getLastModified());
            inferCreated = true;
            gpsInferred = false;
        }
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        try {
            db.upsertVideo(this.storage, uri.toString(), name, created, gpsInferred, inferCreated, location);
            // Only Google Drive handles store a folder hierarchy, and only on request; the apply
            // methods in this class pass false.
            if (saveFolderHierarchy && handle instanceof GoogleDriveFile) {
                GoogleDriveFile gDriveFile = (GoogleDriveFile) handle;
                saveFolderHierarchy(db, uri, gDriveFile);
            }
        } finally {
            // Released in finally, even when the upsert or the hierarchy fetch throws.
            ObjectDatabase.release();
        }
    }

    /**
     * Save the parent folders of the given Google Drive file.
     */
    public void saveDriveFolders(Uri uri) throws IOException {
        // Opens a Drive handle for the URI and stores its direct parents and every ancestor
        // folder.
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        try {
            saveFolderHierarchy(db, uri, new GoogleDriveFile(context, uri));
        } finally {
            ObjectDatabase.release();
        }
    }

    /**
     * Indexes one local file at once: hidden files are skipped, and the path is canonicalized so
     * its URI matches those written by scans.
     */
    public void scanLocalFile(java.io.File sourceFolder) throws IOException {
        if (sourceFolder.isHidden())
            return;
        // getCanonicalFile can throw IOException, which propagates to the caller.
        java.io.File fileCan = sourceFolder.getCanonicalFile();
        Uri uri = Uri.fromFile(fileCan);
        FolderItem newObject = createMediaItem(uri);
        if (newObject != null)
            saveItem(newObject);
    }

    /**
     * Save the given item to the database.
     */
    public void saveItem(FolderItem obj) {
        // A single upsert bracketed by its own getInstance and release.
        ObjectDatabase db = ObjectDatabase.getInstance(context);
        db.upsertObject(obj);
        ObjectDatabase.release();
    }

}
