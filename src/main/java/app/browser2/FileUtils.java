/*
 * Builds and navigates the browser's folder lists and date-period items. listDirectory turns a
 * flat list of folder items, whose filters are URI strings, into one level of a tree made of ".."
 * parents, direct children and synthetic type 19 subfolders. When there is nothing to show it
 * falls back to root entries, whose roots are the remote ids plus the common prefix of each
 * scheme:authority group. listPath lists the storage roots or the parents and children of a path
 * through FileHandle, and reports IO errors as toasts on the UI thread. The remaining helpers read
 * and shift the day, week, month, year and range filters of period items.
 */
package app.browser2;

import app.scan.DrivesStore;
import app.scan.DropboxPrefs;
import app.scan.NetworkDrivesStore;
import app.scan.OneDriveSource;
import app.scan.StoragePaths;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import app.database.FolderFilterComparator;
import app.database.MonthFolderCreator;
import app.database.ParentFolderUtils;
import app.database.ParentStore;
import app.database.WeekFolderCreator;
import app.database.YearFolderCreator;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import app.storage.DocumentUriFile;
import androidx.documentfile.provider.DocumentFile;
import app.storage.FileOps;

import app.filelist.ItemComparator;
import app.filelist.PhotoFolder;

import cloud.DropboxUris;
import cloud.GoogleDriveUris;

import ftp.FtpServerStore;

import app.util.FtpUriHelper;
import app.util.PathUtils;
import app.util.SmbUris;

import app.storage.FileHandle;
import app.storage.GoogleDriveFile;

import items.ListItem;
import time.DateRange;
import app.period.DateRangeFilter;
import keys.ByteKey;
import app.util.Charsets;
import app.date.DateCodec;
import app.date.DateFilter;
import app.relative.RelativeTimeFormat;
import app.time.TimeFormats;
import res.StringRes;

/**
 * Only static helpers; because the class is abstract it cannot be instantiated directly.
 */
public abstract class FileUtils {
    /**
     * Joins the locale's medium date with the short weekday name, both in timeZone. The same
     * instant can therefore read as different days in different zones.
     */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        dateFormat.setTimeZone(timeZone);
        // Built without a locale, so the weekday name follows the default locale.
        DateFormat weekdayFormat = new SimpleDateFormat("EE");
        weekdayFormat.setTimeZone(timeZone);
        return dateFormat.format(date) + " " + weekdayFormat.format(date);
    }

    /**
     * Builds the top-level listing. It makes one type 19 entry per root from collectRoots, then
     * adds every folder item whose filter string is itself a root, so such an item appears next to
     * its root entry.
     */
    private static Collection buildEntries(ParentStore folderHierarchy, List folders) {
        List allItems = new ArrayList();

        Set rootFolders = collectRoots(folderHierarchy, folders);

        for (String rootFolder : (Set<String>) rootFolders) {
            Uri folderUri = Uri.parse(rootFolder);

            String title;
            String scheme = folderUri.getScheme();
            // Remote roots are named through the folder hierarchy. Local roots show their path
            // with one trailing slash dropped, so "/a/b/" becomes "/a/b".
            if (ParentFolderUtils.isRemoteScheme(scheme)) {
                title = ParentFolderUtils.queryName(folderHierarchy, rootFolder);
            } else {
                title = folderUri.getPath();
                if (title != null && title.endsWith("/")) {
                    title = title.substring(0, title.length() - 1);
                }
            }

            // A null title becomes "" so the entry always has text.
            allItems.add(new PhotoFolder(19, folderUri.toString(),
                    title == null ? "" : title, 0, 0, null));
        }

        for (ListItem folder : (List<ListItem>) folders) {
            if (rootFolders.contains(folder.getFilter())) {
                allItems.add(folder);
            }
        }

        return allItems;
    }

    /**
     * Returns the period item moved by diff units of its own period, or null for other types or
     * for a day that cannot be parsed. For type 14 the day string is parsed, moved by diff days
     * and formatted again. The new day's zone id is looked up in map, falling back to timeZone,
     * while the title is formatted in the original filter's zone. Types 15, 16 and 17 move their
     * Date by weeks, months or years and rebuild the folder through the matching creator.
     */
    public static PhotoFolder getPeriodItem(ListItem listItem, Context context,
                                            TimeZone timeZone, int diff, Map map) {
        switch (listItem.getType()) {
            case 14:
                DateFilter dateFilter = (DateFilter) listItem.getFilter();
                DateFormat dateFormat = DateCodec.dayFormat(dateFilter.getTimeZone());
                Date date;
                try {
                    date = dateFormat.parse(dateFilter.getDay());
                } catch (ParseException ex) {
                    return null;
                }
                Calendar calendar = Calendar.getInstance(dateFilter.getTimeZone());
                calendar.setTime(date);
                // Calendar.add rolls over month and year boundaries, so diff 1 from the last day
                // of a month gives the first day of the next month.
                calendar.add(Calendar.DATE, diff);
                String picked = dateFormat.format(calendar.getTime());
                // Keys in map are day strings in the dayFormat form, and the values are passed to
                // TimeZone.getTimeZone as zone ids.
                String tzString = (String) map.get(picked);
                TimeZone tz;
                if (tzString != null) {
                    tz = TimeZone.getTimeZone(tzString);
                } else {
                    tz = timeZone;
                }
                return new PhotoFolder(14, new DateFilter(tz, picked),
                        formatDate(context, calendar.getTime(), dateFilter.getTimeZone()), 0, 0, null);
            case 15:
                Date week = (Date) listItem.getFilter();
                Calendar calendarWeek = Calendar.getInstance();
                calendarWeek.setTime(week);
                calendarWeek.add(Calendar.WEEK_OF_YEAR, diff);
                return (PhotoFolder) new WeekFolderCreator(context, timeZone).createWeekFolder(calendarWeek.getTime());
            case 16:
                Date month = (Date) listItem.getFilter();
                Calendar calendarMonth = Calendar.getInstance();
                calendarMonth.setTime(month);
                calendarMonth.add(Calendar.MONTH, diff);
                return (PhotoFolder) new MonthFolderCreator(timeZone).createMonthFolder(calendarMonth.getTime());
            case 17:
                Date year = (Date) listItem.getFilter();
                Calendar calendarYear = Calendar.getInstance();
                calendarYear.setTime(year);
                calendarYear.add(Calendar.YEAR, diff);
                return (PhotoFolder) new YearFolderCreator(timeZone).createYearFolder(calendarYear.getTime());
        }
        return null;
    }

    private static Map buildRootMap(List folders) {
        Map rootMap = new HashMap();

        List folderUris = parseUris(folders);
        Map groupedUris = groupUrisByAuthority(folderUris);
        for (Map.Entry entry : ((Set<Map.Entry>) groupedUris.entrySet())) {
            String filesystemName = (String) entry.getKey();
            if (filesystemName.startsWith("content")) {
                continue;
            }
            if (filesystemName.startsWith("gdrive")) {
                continue;
            }
            Collection uris = (Collection) entry.getValue();
            String rootPrefix = PathUtils.commonPrefixOfUris(uris);
            rootMap.put(filesystemName, rootPrefix);
        }

        return rootMap;
    }

    private static Map groupUrisByAuthority(List uriList) {
        Map trees = new HashMap();

        for (Object o : uriList) {
            Uri uri = (Uri) o;
            // The key joins scheme and authority, so URIs of the same scheme on different servers
            // stay in separate groups. Each group is a set, so equal URIs count once.
            String treeName = uri.getScheme() + ":" + uri.getAuthority();
            Set uriSet = (Set) trees.get(treeName);
            if (uriSet == null) {
                uriSet = new HashSet();
                trees.put(treeName, uriSet);
            }
            uriSet.add(uri);
        }

        return trees;
    }

    private static String getDisplayName(ParentStore folderHierarchy,
                                         String rootFolder) {
        String displayName;

        if (rootFolder.startsWith("content") || rootFolder.startsWith("gdrive")) {
            displayName = ParentFolderUtils.queryName(folderHierarchy, rootFolder);
        } else {
            Uri rootUri = Uri.parse(rootFolder);
            displayName = rootUri.getLastPathSegment();
        }
        return displayName;
    }

    /**
     * Combines the remote ids that ParentFolderUtils derives from the folder URIs with the local
     * common prefixes from buildRootMap; the set drops duplicates.
     */
    private static Set collectRoots(ParentStore folderHierarchy, List folders) {
        List folderUris = parseUris(folders);
        Set roots = new HashSet(ParentFolderUtils.collectRemoteIds(folderHierarchy, folderUris));

        Map rootParents = buildRootMap(folders);
        roots.addAll(rootParents.values());
        return roots;
    }

    /**
     * Picks the day folders that share today's day of month in timeZone. A folder matches if it is
     * in the same month of a different year, or in a different month after the moment one year
     * ago. With today on day 15, day 15 of this month in an earlier year matches, and so does day
     * 15 of another month within the last year. Today's own folder does not match, and neither
     * does any other day of the month. Matching items get a relative-time label and are sorted
     * with FolderFilterComparator.
     */
    public static List getOnThisDay(TimeZone timeZone, List folders) {
        List<ListItem> photosInPeriod = new ArrayList();

        Calendar today = Calendar.getInstance(timeZone);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDay = today.get(Calendar.DATE);
        int todayYear = today.get(Calendar.YEAR);
        Calendar yearAgo = Calendar.getInstance(timeZone);
        yearAgo.add(Calendar.YEAR, -1);

        Calendar folderDate = Calendar.getInstance(timeZone);
        RelativeTimeFormat dateIndexer = TimeFormats.getRelativeFormat();

        DateFormat dateFormat = DateCodec.dayFormat(timeZone);
        for (Object o : folders) {
            ListItem item = (ListItem) o;
            // Every item must carry a DateFilter; days that fail to parse are skipped.
            DateFilter dateFilter = (DateFilter) item.getFilter();
            Date date;
            try {
                date = dateFormat.parse(dateFilter.getDay());
            } catch (ParseException ex) {
                continue;
            }
            // One Calendar is reused for all folders, and only its time is reset on each pass.
            folderDate.setTime(date);
            if (folderDate.get(Calendar.DATE) == todayDay && ((folderDate.get(Calendar.MONTH) == todayMonth
                    && folderDate.get(Calendar.YEAR) != todayYear)
                    || (folderDate.get(Calendar.MONTH) != todayMonth && folderDate.after(yearAgo)))) {
                // The label is set on the caller's own item, which is the same object the returned
                // list holds.
                item.setLabel(dateIndexer.format(date));
                photosInPeriod.add(item);
            }
        }

        Collections.sort(photosInPeriod, new FolderFilterComparator());

        return photosInPeriod;
    }

    /**
     * Every folder filter must be a URI string; the result keeps the input order.
     */
    private static List parseUris(List folders) {
        List folderUris = new ArrayList(folders.size());
        for (Object o : folders) {
            ListItem item = (ListItem) o;
            folderUris.add(Uri.parse((String) item.getFilter()));
        }
        return folderUris;
    }

    /**
     * Lists one level under currentFolder. An empty currentFolder goes straight to the root
     * entries. Otherwise at least one ".." parent entry is always added, so the root fallback at
     * the end only applies in the empty case. Results are collected in a set and sorted with
     * ItemComparator(false).
     */
    public static List listDirectory(ParentStore folderHierarchy, List folders,
                                     String currentFolder) {
        Set allItems = new HashSet();
        if (!currentFolder.isEmpty()) {
            Uri curUri = Uri.parse(currentFolder);
            String scheme = curUri.getScheme();

            // Add parent item
            Set parentFolders = new HashSet();
            if (ParentFolderUtils.isRemoteScheme(scheme)) {
                // Remote parents come from the hierarchy as byte keys decoded with
                // Charsets.CHARSET. A folder can have several parents, and each one gets its own
                // ".." entry.
                List parentFolderIds = ParentFolderUtils.queryParentList(folderHierarchy, currentFolder);
                if (parentFolderIds != null) {
                    for (Object o : parentFolderIds) {
                        ByteKey folderId = (ByteKey) o;
                        String id = new String(folderId.getBytes(), Charsets.CHARSET);
                        parentFolders.add(id);
                    }
                }
            } else {
                // A local parent is offered only while it stays under the common prefix of its
                // scheme:authority group, so navigation cannot go above the topmost known folder.
                String curFolderParent = PathUtils.getParentFolder(currentFolder);
                if (curFolderParent != null) {
                    Map rootParents = buildRootMap(folders);
                    String rootPrefix = (String) rootParents.get(scheme + ":" + curUri.getAuthority());
                    if (rootPrefix != null && curFolderParent.startsWith(rootPrefix)) {
                        parentFolders.add(curFolderParent);
                    }
                }
            }
            // When no parent is found, the "" entry leads back to the top-level listing, because
            // an empty folder is treated as the root.
            if (parentFolders.isEmpty()) {
                parentFolders.add("");
            }
            for (String parentFolder : (Set<String>) parentFolders) {
                String displayName = getDisplayName(folderHierarchy, parentFolder);
                // A null display name leaves just "..", otherwise the label is ".. " followed by
                // the name.
                allItems.add(new PhotoFolder(19, parentFolder,
                        displayName == null ? ".." : ".. " + displayName, 0, 0, null));
            }

            // Add child items
            Set subfolders = new HashSet(); // Cache to avoid duplicates
            // Remote folder items are matched by scheme and authority. Then each folder id of the
            // item is searched for the current folder's path as a single segment.
            if (ParentFolderUtils.isRemoteScheme(scheme)) {
                for (Object o : folders) {
                    ListItem item = (ListItem) o;
                    String folder = (String) item.getFilter();
                    if (!folder.startsWith(scheme)) {
                        // Can't be parent
                        continue;
                    }
                    Uri folderUri = Uri.parse(folder);
                    if (!folderUri.getAuthority().equals(curUri.getAuthority())) {
                        // Out of tree
                        continue;
                    }
                    Set folderIds = folderHierarchy.getFolderIds(folderUri);
                    for (Object o1 : folderIds) {
                        Uri folderId = (Uri) o1;

                        List pathSegments = folderId.getPathSegments();
                        int index = pathSegments.indexOf(curUri.getEncodedPath().substring(1)); // Remove leading slash
                        if (index == -1) {
                            // Out of tree
                            continue;
                        }
                        if (index < pathSegments.size() - 2) {
                            subfolders.add(scheme + "://" + folderId.getEncodedAuthority() + "/" + pathSegments.get(index + 1));
                            continue;
                        } else if (index == pathSegments.size() - 2) {
                            allItems.add(item);
                            continue;
                        }
                    }
                }
            } else {
                for (Object o : folders) {
                    ListItem item = (ListItem) o;
                    String folder = (String) item.getFilter();
                    // Local matching is a plain string-prefix test against currentFolder.
                    if (!folder.startsWith(currentFolder)) {
                        continue;
                    }
                    if (currentFolder.equals(PathUtils.getParentFolder(folder))) {
                        allItems.add(item);
                        continue;
                    }
                    String subfolder = folder.substring(currentFolder.length());
                    int index = subfolder.indexOf('/');
                    if (index != -1) {
                        subfolders.add(currentFolder + subfolder.substring(0, index + 1));
                    }
                }
            }
            for (String subfolder : (Set<String>) subfolders) {
                String displayName = getDisplayName(folderHierarchy, subfolder);

                // Subfolder entries have zero counts and use "" when no display name is found.
                allItems.add(new PhotoFolder(19, subfolder,
                        displayName == null ? "" : displayName, 0, 0, null));
            }
        }

        if (allItems.isEmpty()) {
            allItems.addAll(buildEntries(folderHierarchy, folders));
        }

        // Copying the set into a list lets it be sorted for display.
        ArrayList ret = new ArrayList(allItems);

        Collections.sort(ret, new ItemComparator(false));
        return ret;
    }

    /**
     * An empty curPath lists every configured storage root. Otherwise the list holds a "..." entry
     * back to the roots, the parents of curPath as ".." entries, and its children. IO errors are
     * shown as toasts through runOnUiThread, and whatever failed is simply left out of the list.
     */
    public static List listPath(final Activity activity, String curPath) {
        List dirList = new ArrayList();

        if (curPath.isEmpty()) {

            Set externalFileDirectories = StoragePaths.getAllScanPaths(activity);
            for (Object externalFileDirectory : externalFileDirectories) {
                String path = (String) externalFileDirectory;
                File dir = new File(path);
                Uri uri = Uri.fromFile(dir);
                // Local roots end with "/", the same directory form that child URIs of these
                // schemes get below.
                String dirUri = uri.toString() + "/";
                PhotoFolder f = new PhotoFolder(19, dirUri, path, 0, 0, null);
                dirList.add(f);
            }

            // Document trees the user granted with persisted permissions; each one is named by its
            // DocumentFile.
            List grantedUris = activity.getContentResolver().getPersistedUriPermissions();
            for (Object grantedUri : grantedUris) {
                UriPermission uriPermission = (UriPermission) grantedUri;
                Uri documentUri = uriPermission.getUri();
                String documentUriStr = documentUri.toString();
                PhotoFolder folder = new PhotoFolder(19, documentUriStr,
                        DocumentFile.fromTreeUri(activity, documentUri).getName(), 0, 0, null);
                dirList.add(folder);
            }

            Set smbUris = NetworkDrivesStore.getDrives(activity);
            for (Object o : smbUris) {
                String drive = (String) o;
                Uri uri = SmbUris.jsonToUri(drive);
                // Drives that do not decode to a URI are skipped. The shown title is the path with
                // one trailing slash dropped.
                if (uri == null) {
                    continue;
                }
                String path = uri.getPath();
                if (path.charAt(path.length() - 1) == '/') {
                    path = path.substring(0, path.length() - 1);
                }
                PhotoFolder folder = new PhotoFolder(19, uri.toString(), path, 0, 0, null);
                dirList.add(folder);
            }

            Set ftpUris = FtpServerStore.loadServers(activity);
            for (Object o : ftpUris) {
                String server = (String) o;
                Uri uri = FtpUriHelper.parseJsonUri(server);
                dirList.add(new PhotoFolder(19, uri.toString() + "/", uri.getPath(), 0, 0, null));
            }

            Set dropboxStores = DropboxPrefs.load(activity);
            for (Object store : dropboxStores) {
                String drive = (String) store;
                Uri uri = DropboxUris.fromJsonString(drive);
                dirList.add(new PhotoFolder(19, uri.toString() + "/", uri.getPath(), 0, 0, null));
            }

            Set drives = DrivesStore.getDrives(activity);
            for (Object o : drives) {
                String drive = (String) o;
                // Google Drive entries point at "/root" under the drive's URI. If the name lookup
                // fails, the title is left empty instead of dropping the entry.
                String uriStr = GoogleDriveUris.fromJsonString(drive).toString() + "/root";
                GoogleDriveFile documentFile = new GoogleDriveFile(activity, Uri.parse(uriStr));
                String name;
                try {
                    name = documentFile.getName();
                } catch (IOException ex) {
                    name = "";
                }
                PhotoFolder folder = new PhotoFolder(19, uriStr, name, 0, 0, null);
                dirList.add(folder);
            }
            Set oneDriveUsers = OneDriveSource.getRoots(activity);
            if (!oneDriveUsers.isEmpty()) {
                Uri onedrvRoot = Uri.parse("onedrv:///");
                dirList.add(new PhotoFolder(19, onedrvRoot.toString(),
                        onedrvRoot.getPath(), 0, 0, null));
            }
        } else {
            // The "" entry labeled "..." returns to the root listing, and it is added even if
            // opening curPath fails.
            dirList.add(new PhotoFolder(19, "", "...", 0, 0, null));
            Uri rootUri = Uri.parse(curPath);

            FileHandle currentHandle = null;
            try {
                currentHandle = FileOps.openFile(activity, rootUri);
            } catch (final IOException ex) {
                // runOnUiThread posts the toast to the UI thread, where Toast must be shown, while
                // listing carries on with what was gathered.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showListError(activity, ex);
                    }
                });
            }
            List entries = null;
            // Without a handle nothing more is listed, so a failed open leaves only the "..."
            // entry.
            if (currentHandle != null) {
                try {
                    entries = currentHandle.getParentFiles();
                } catch (final IOException ex) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showChildError(activity, ex);
                        }
                    });
                }
                if (entries != null) {
                    for (Object entry : entries) {
                        FileHandle handle = (FileHandle) entry;
                        String uri = handle.getUri().toString();
                        // These schemes get a trailing "/" so that parent and child URIs keep the
                        // same directory form as the roots. Content and gdrive URIs are left as
                        // they are.
                        if (uri.startsWith("file:")
                                || uri.startsWith("dbx:")
                                || uri.startsWith("onedrv:")
                                || uri.startsWith("ftp:"))
                        {
                            uri += '/';
                        }
                        dirList.add(new PhotoFolder(19, uri, "..", 0, 0, null));
                    }
                }

                String scheme = rootUri.getScheme();
                // Content URIs go through DocumentFile. A document URI is opened as a single
                // document and anything else as a tree, and only child directories are listed.
                if (scheme.equals("content")) {
                    boolean isDocumentUri = DocumentsContract.isDocumentUri(activity, rootUri);
                    DocumentFile docFile = isDocumentUri
                            ? DocumentFile.fromSingleUri(activity, rootUri)
                            : DocumentFile.fromTreeUri(activity, rootUri);
                    List<Uri> children = DocumentUriFile.listChildDirectories(activity, docFile.getUri());
                    if (children != null) {
                        for (Uri childUri : children) {
                            DocumentFile childDocFile = DocumentFile.fromSingleUri(activity, childUri);
                            PhotoFolder folder = new PhotoFolder(19, childUri.toString(),
                                    childDocFile.getName(), 0, 0, null);
                            dirList.add(folder);
                        }
                    }
                } else {
                    List children = null;
                    try {
                        // currentHandle is known to be non-null here because of the check above.
                        children = currentHandle.listFiles();
                    } catch (final IOException ex) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showRootError(activity, ex);
                            }
                        });
                    }
                    if (children != null) {
                        for (Object child: children) {
                            FileHandle handle = (FileHandle) child;
                            String name;
                            try {
                                name = handle.getName();
                            } catch (final IOException ex) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        showNameError(activity, ex);
                                    }
                                });
                                // A child whose name cannot be read is still listed, under the
                                // StringRes.name_unavailable text.
                                name = activity.getResources().getString(StringRes.name_unavailable);
                            }
                            String uri = handle.getUri().toString();
                            if (uri.startsWith("file:")
                                    || uri.startsWith("dbx:")
                                    || uri.startsWith("onedrv:")
                                    || uri.startsWith("ftp:"))
                            {
                                uri += '/';
                            }
                            PhotoFolder f = new PhotoFolder(19, uri, name, 0, 0, null);
                            dirList.add(f);
                        }
                    }
                }
            }
        }

        // Both branches are sorted with ItemComparator(false) before returning.
        Collections.sort(dirList, new ItemComparator(false));
        return dirList;
    }

    /**
     * Converts a period item into a DateRange of epoch milliseconds, or returns null for types
     * without one. Types 14 and 20 delegate to their filters. Type 7 holds a millisecond span as a
     * string, so the filter "3600000" gives the hour that ends now. Types 15, 16 and 17 start at
     * their Date and end 1 ms before the same point one week, month or year later. The end is
     * therefore inclusive, and consecutive periods never overlap.
     */
    public static DateRange getTimeRange(ListItem item, TimeZone timeZone) {
        int itemType = item.getType();
        long beginDate;
        long endDate;
        switch (itemType) {
            case 7:
                endDate = System.currentTimeMillis();
                // Long.parseLong throws NumberFormatException on a filter that is not a number.
                long msAgo = Long.parseLong((String) item.getFilter());
                beginDate = endDate - msAgo;
                break;
            case 14:
                DateFilter dateFilter = (DateFilter) item.getFilter();
                return DateCodec.toRange(dateFilter);
            case 15:
                Date beginWeek = (Date) item.getFilter();
                beginDate = beginWeek.getTime();
                Calendar weekCalendar = Calendar.getInstance(timeZone);
                weekCalendar.setTime(beginWeek);
                weekCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                // The Calendar is stepped in timeZone, so the period follows that zone's calendar;
                // a week across a daylight-saving change is an hour shorter or longer.
                endDate = weekCalendar.getTimeInMillis() - 1;
                break;
            case 16:
                Date beginMonth = (Date) item.getFilter();
                beginDate = beginMonth.getTime();
                Calendar monthCalendar = Calendar.getInstance(timeZone);
                monthCalendar.setTime(beginMonth);
                monthCalendar.add(Calendar.MONTH, 1);
                endDate = monthCalendar.getTimeInMillis() - 1;
                break;
            case 17:
                Date beginYear = (Date) item.getFilter();
                beginDate = beginYear.getTime();
                Calendar yearCalendar = Calendar.getInstance(timeZone);
                yearCalendar.setTime(beginYear);
                yearCalendar.add(Calendar.YEAR, 1);
                endDate = yearCalendar.getTimeInMillis() - 1;
                break;
            case 20:
                DateRangeFilter dateFilterRange = (DateRangeFilter) item.getFilter();
                return dateFilterRange.getRange();
            default:
                return null;
        }
        return new DateRange(beginDate, endDate);
    }

    /**
     * Only type 14 and type 20 items carry their own zone; null means the item has none.
     */
    public static TimeZone getItemTimeZone(ListItem item) {
        if (item.getType() == 14) {
            DateFilter dateFilter = (DateFilter) item.getFilter();
            return dateFilter.getTimeZone();
        } else if (item.getType() == 20) {
            DateRangeFilter dateFilterRange = (DateRangeFilter) item.getFilter();
            return dateFilterRange.getTimeZone();
        }
        return null;
    }

    /**
     * Shows the exception's localized message as a long toast; every caller posts it through
     * runOnUiThread. This one is used when curPath cannot be opened.
     */
    private static void showListError(final Activity activity, IOException ex) {
        final String msg = ex.getLocalizedMessage();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Used when the parent list of the opened path cannot be read.
     */
    private static void showChildError(final Activity activity, IOException ex) {
        final String msg = ex.getLocalizedMessage();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Used when the children of the opened path cannot be listed.
     */
    private static void showRootError(final Activity activity, IOException ex) {
        final String msg = ex.getLocalizedMessage();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Used for each child whose name cannot be read, so one listing can queue several toasts.
     */
    private static void showNameError(final Activity activity, IOException ex) {
        final String msg = ex.getLocalizedMessage();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
