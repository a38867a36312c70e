/*
 * Keeps a SQLite catalogue of media objects. Each object is a row keyed by node id and object id,
 * holding location, place, country, a serialized description and a source URI, with side tables
 * for country codes, per-day time zones, folder trees and optional groups. Scanners feed it
 * through the upsert and parent-folder methods; inserts and content changes call notifyChanged,
 * which bumps a pending counter and empties listCache, the cache the load methods fill with
 * grouped PhotoFolder lists. Query methods turn list item types and filters into WHERE clauses,
 * sometimes filtering rows in Java first and then requerying the matches by key. Previews are JPEG
 * files in the app files directory, shared through bitmapCache, guarded by two LockSets and
 * rendered on demand by renderPreview through PreviewLoader, while one shared instance is handed
 * out by reference count through getInstance and release.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.browser2.PlaceName;
import app.date.DateCodec;
import app.date.DateFilter;
import keys.ByteKey;
import codec.HexCodec;
import app.common.LruMap;
import app.crypto.Digest;
import app.database.cursor.FolderCursor;
import app.database.cursor.MediaCursor;
import androidx.documentfile.provider.DocumentFile;
import app.entry.PhotoDescription;
import app.entry.VideoDescription;
import app.filelist.PhotoFolder;
import streams.StreamBytes;
import app.files.JpgFilter;
import app.filter.AreaFilter;
import app.filter.ContentFilter;
import app.filter.FileFilter;
import app.filter.ObjectFilter;
import app.filter.PeriodFilter;
import app.filter.TimeFilter;
import geo.CircleSpec;
import geo.GeoPoint;
import geo.GeoPoint2;
import app.geo.LatLngKey;
import app.image.BitmapUtils;
import exif.MediaMetadataReader;
import app.util.Charsets;
import app.list.GroupComparator;
import items.ListItem;
import app.filelist.ItemComparator;
import items.ItemSet;
import loading.LoadCallback;
import app.list.NamedEntry;
import app.lock.LockSet;
import app.media.RemoteMediaSource;
import app.node.NodeId;
import app.cache.CacheEntry;
import cluster.ClusterItem;
import model.ObjectId;
import model.ObjectRecord;
import time.DateRange;
import app.period.DateRangeFilter;
import res.StringRes;
import app.scan.FolderIndex;
import app.storage.FileHandle;
import app.storage.FileOps;
import app.storage.MediaUtils;
import app.storage.PercentEncoder;
import app.text.StringUtil;
import app.util.PathUtils;

import com.dropbox.core.v2.files.ThumbnailSize;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Serves both ItemSet and ParentStore from one helper. getInstance always constructs it with
 * hasGroups false and hasFolders true, and those two flags decide whether onCreate and onUpgrade
 * add the group, friends and folders tables that the group and folder queries read.
 */
public class ObjectDatabase extends SQLiteOpenHelper implements ItemSet, ParentStore {

    /**
     * Each increment needs a matching guarded step at the end of onUpgrade and the same schema
     * change in onCreate, because fresh installs run only onCreate and existing databases run only
     * the upgrade chain.
     */
    private static final int DATABASE_VERSION = 17;

    /**
     * Default projection for list queries. Cursors built with it cannot read data or
     * parent_folders.
     */
    private static final String[] OBJECT_COLUMNS = {"node_id", "object_id",
            "latitude", "longitude", "description_type", "description", "modified_time", "refresh_time"};

    /**
     * Shared instance and its user count; both change only inside the synchronized static
     * getInstance and release, so the class lock guards them.
     */
    private static ObjectDatabase instance = null;
    private static int openCount = 0;

    /**
     * The application context from getInstance; used for preferences, string resources, content
     * resolver access and the files directory.
     */
    private final Context context;
    /**
     * Started in the constructor and cancelled in closeStore; getPreview, requestCover and
     * loadPreviewAsync queue ClusterItem or ListItem requests on it.
     */
    private final PreviewLoader photoFiles;
    /**
     * Bounds passed to scaleBitmap in storeBitmap and to the decode and thumbnail calls in
     * renderPreview; for EXIF orientations 5 to 8 the two are passed swapped, which with equal
     * values gives the same bounds.
     */
    private final int previewWidth = 640;
    private final int previewHeight = 640;
    /**
     * Number of notifyChanged calls since the last resetCounter, read by getPendingCount; atomic
     * so increments from any thread are not lost.
     */
    private final AtomicInteger counter = new AtomicInteger(0);
    /**
     * In-memory previews keyed by ClusterItem, built on an LruMap given the argument 20. The
     * synchronized wrapper lets storeBitmap, loadCachedBitmap, removeObject and the preview
     * getters use it from different threads.
     */
    private final Map bitmapCache = Collections.synchronizedMap(new LruMap(20));
    /**
     * Holds the lists the load methods build, keyed by list type and location flag, plus zone for
     * date groups; notifyChanged and storeTimezone clear it.
     */
    private final MonthListCache listCache = new MonthListCache();
    /**
     * Per-ClusterItem locks over the object preview files: storeBitmap holds the write lock while
     * it rewrites a file, and renderPreview and loadCachedBitmap take the read lock and give up
     * when it is refused.
     */
    private final LockSet writeLocks = new LockSet();
    /**
     * Per-File locks over the cover images named by fileFor: storePreview writes under the write
     * lock and loadCoverBitmap decodes under the read lock.
     */
    private final LockSet readLocks = new LockSet();
    /**
     * Compiled on the first insertObject and reused afterwards; insertObject rebinds all fifteen
     * parameters on every call, so no value carries over from the previous insert.
     */
    private SQLiteStatement insertStatement = null;
    /**
     * The app files directory; object previews, cover images and restored cover backups all live
     * directly in it.
     */
    private final File storageDir;
    private final boolean hasGroups;
    private final boolean hasFolders;

    /**
     * Per-host gate for remote sources, built with the argument 60·10⁹. renderPreview asks
     * canRetry before touching a host, records an attempt when the access throws and clears it
     * after a success, so a failing host is skipped until the throttle allows another try.
     */
    private final RetryThrottle throttle = new RetryThrottle(60L * 1000L * 1000L * 1000L);

    /**
     * Database file "ObjectStore" at DATABASE_VERSION. No table is touched here; the helper
     * creates or upgrades the database on the first getReadableDatabase or getWritableDatabase
     * call, while the preview loader starts at once.
     */
    private ObjectDatabase(Context context, boolean hasGroups, boolean hasFolders) {
        super(context, "ObjectStore", null, DATABASE_VERSION);
        this.context = context;
        this.hasGroups = hasGroups;
        this.hasFolders = hasFolders;
        this.storageDir = context.getFilesDir();
        photoFiles = new PreviewLoader(context);
        photoFiles.startLoader();
    }

    /**
     * Every call counts as a user, even when the instance already exists, so each call has to be
     * paired with exactly one release.
     */
    public static synchronized ObjectDatabase getInstance(Context context) {
        openCount++;
        if (instance == null) {
            instance = new ObjectDatabase(context.getApplicationContext(), false, true);
        }
        return instance;
    }

    /**
     * When the last user releases, the store is closed and the field cleared, so the next
     * getInstance builds a fresh instance.
     */
    public static synchronized void release() {
        if (--openCount == 0) {
            instance.closeStore();
            instance = null;
        }
    }

    /**
     * Called after inserts and content updates so the cached lists are rebuilt on their next load
     * and the pending count reflects the change.
     */
    private void notifyChanged() {
        counter.incrementAndGet();
        listCache.clear();
    }

    /**
     * Maps a cover list item to its JPEG in storageDir: a three-letter prefix per type, then
     * either a digest of the filter string in hex (types 2 and 3) or epoch millis in hex (types 14
     * to 17, start then end for type 20). For example a type 16 item whose Date has time
     * 1700000000000 gives mon18bcfe56800.jpg. Other types, an unavailable digest or a day filter
     * without a date give null, and both callers then skip the cover.
     */
    private File fileFor(ListItem item) {
        switch (item.getType()) {
            case 2:
                String thePlace = (String) item.getFilter();
                try {
                    return new File(storageDir, "pla" + HexCodec.encode(Digest.digest(thePlace.getBytes())) + ".jpg");
                } catch (NoSuchAlgorithmException e) {
                    return null;
                }
            case 3:
                String thePlace2 = (String) item.getFilter();
                try {
                    return new File(storageDir, "cou" + HexCodec.encode(Digest.digest(thePlace2.getBytes())) + ".jpg");
                } catch (NoSuchAlgorithmException e) {
                    return null;
                }
            case 14:
                Date day = DateCodec.toDate((DateFilter) item.getFilter());
                if (day == null) {
                    return null;
                } else {
                    return new File(storageDir, "day" + Long.toHexString(day.getTime()) + ".jpg");
                }
            case 15:
                return new File(storageDir, "wee" + Long.toHexString(((Date) item.getFilter()).getTime()) + ".jpg");
            case 16:
                return new File(storageDir, "mon" + Long.toHexString(((Date) item.getFilter()).getTime()) + ".jpg");
            case 17:
                return new File(storageDir, "yea" + Long.toHexString(((Date) item.getFilter()).getTime()) + ".jpg");
            case 20:
                DateRange dateRange = ((DateRangeFilter) item.getFilter()).getRange();
                return new File(storageDir, "per" + Long.toHexString(dateRange.getStart()) + Long.toHexString(dateRange.getEnd()) + ".jpg");
        }
        return null;
    }

    /**
     * Names an object preview file: the node id hex followed by the object id hex when the node id
     * is at most 64 bytes, otherwise the hex digest of both ids' bytes joined in that order. Only
     * the node id length picks the branch. An unavailable digest algorithm gives null.
     */
    private File photoFile(NodeId nodeKey, ObjectId objectKey) {
        if (nodeKey.getBytes().length <= 64) {
            return new File(storageDir, nodeKey.toHex() + objectKey.toHex() + ".jpg");
        }
        // long keys are hashed to keep the file name short
        byte[] bytes = new byte[nodeKey.getBytes().length + objectKey.getBytes().length];
        System.arraycopy(nodeKey.getBytes(), 0, bytes, 0, nodeKey.getBytes().length);
        System.arraycopy(objectKey.getBytes(), 0, bytes, nodeKey.getBytes().length, objectKey.getBytes().length);
        try {
            return new File(storageDir, HexCodec.encode(Digest.digest(bytes)) + ".jpg");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Two-letter codes stored in description_type; 3 and 5 are the photo and video codes the
     * upgrade steps and upserts test for. Any other value gives null, which insertObject stores as
     * NULL and string concatenation in the type queries turns into the text null.
     */
    private static String descriptionTypeCode(short descriptionType) {
        switch (descriptionType) {
            case 1:
                return "co";
            case 2:
                return "ev";
            case 3:
                return "ph";
            case 4:
                return "pl";
            case 5:
                return "vi";
            default:
                return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE objects (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "node_id BLOB NOT NULL, "
                + "object_id BLOB NOT NULL, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "place TEXT, "
                + "country TEXT, "
                + "description_type TEXT, "
                + "description BLOB, "
                + "refresh_time INTEGER, "
                + "data BLOB, "
                + "modified_time INTEGER, "
                + "position_time INTEGER, "
                + "accuracy REAL, "
                + "lapv INTEGER NOT NULL DEFAULT 0, "
                + "lopv INTEGER NOT NULL DEFAULT 0, "
                + "parent_folders BLOB, "
                + "UNIQUE (node_id,object_id) );");

        // Index on the URI column that upsertPhoto, upsertVideo and setParents match against.
        db.execSQL("CREATE INDEX objects_idx ON objects(data)");
        // Seeds the id counter with a new ObjectId; nextObjectId increments and rewrites this
        // value for every new row.
        SharedPreferences preferences = context.getSharedPreferences("ReacherStoreSQLite", Context.MODE_PRIVATE);
        preferences.edit().putString(
                "objectIDCounter",
                new ObjectId().toHex()).apply();
        // Countries are filled right away so getCountryCode works on a fresh database; the folder
        // and group tables follow the constructor flags.
        createCountriesTable(db);
        populateCountries(db);
        createTimezonesTable(db);
        if (hasFolders) {
            createFoldersTable(db);
        }
        if (hasGroups) {
            createGroupTables(db);
            createFriendsTable(db);
        }
    }

    /**
     * One row per country name; insertCountry replaces on a repeated name, so the last code stored
     * for a name wins.
     */
    private void createCountriesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "country TEXT NOT NULL, " +
                "country_code TEXT NOT NULL, " +
                "UNIQUE (country) );");
    }

    /**
     * getDisplayCountry with no argument names each ISO country in the default display locale, so
     * the stored names follow the device language at creation time. The extra "USA" row maps that
     * common name to lowercase "us", while the codes from getISOCountries are uppercase.
     */
    private void populateCountries(SQLiteDatabase db) {
        String language = Locale.getDefault().getISO3Language();
        for (String code: Locale.getISOCountries()) {
            Locale locale = new Locale(language, code);
            insertCountry(db, locale.getDisplayCountry(), code);
        }
        insertCountry(db, "USA", "us");
    }

    /**
     * One zone string per day key; storeTimezone overwrites or deletes a day's row and
     * loadTimezones reads the whole table.
     */
    private void createTimezonesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE timezones (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "day TEXT NOT NULL, " +
                "timezone TEXT NOT NULL, " +
                "UNIQUE (day) );");
    }

    /**
     * Membership rows link an object to a group id. The two seeded groups use fixed ids 1 and 0,
     * and CONFLICT_IGNORE keeps any row already present. Group 1 is the one queryGroupObjects and
     * queryPhotos types 8 and 10 read.
     */
    private void createGroupTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE group_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "node_id BLOB NOT NULL, "
                + "object_id BLOB NOT NULL, "
                + "group_id INTEGER, "
                + "UNIQUE (node_id,object_id,group_id) );");
        db.execSQL("CREATE TABLE groups (" +
                "group_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT );");

        ContentValues values = new ContentValues();
        values.put("group_id", 1);
        values.put("name", "Friends");
        db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        values = new ContentValues();
        values.put("group_id", 0);
        values.put("name", "Self");
        db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Links an object to a further node id; queryFriendsOfFriends joins it on node_id and
     * object_id only.
     */
    private void createFriendsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE friends_of_friends (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "node_id BLOB NOT NULL, "
                + "object_id BLOB NOT NULL, "
                + "node_id_friend BLOB NOT NULL, "
                + "UNIQUE (node_id,object_id,node_id_friend) );");
    }

    /**
     * folder_uri holds the URI bytes in Charsets.CHARSET, and the three list columns hold
     * ListSerializer output.
     */
    private void createFoldersTable(SQLiteDatabase db) {
        // UNIQUE folder_uri means queryParentFolders finds at most one row per URI; the three list
        // columns are edited by read, change and rewrite in setParents, removeFromFolders,
        // removeSubFolder and putParentFolders.
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "folder_uri BLOB NOT NULL, "
                + "folder_name TEXT, "
                + "parent_folders BLOB, "
                + "sub_folders BLOB, "
                + "files BLOB, "
                + "UNIQUE (folder_uri) );");
    }

    /**
     * Steps run in ascending order and each is guarded by the old version, so a database at
     * version 5 runs every step from 5→6 through 16→17 in one call. SQLiteOpenHelper wraps the
     * call in a transaction, so an exception rolls back all steps and the stored version stays as
     * it was. Several steps parse the format the previous step wrote, so their order must not
     * change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The column set changes by building objects_new, copying rows positionally with INSERT
        // ... SELECT, dropping objects and renaming; the SELECT list must match the new column
        // order. Here modified_time is new and starts as NULL for every row.
        if (oldVersion <= 1 && newVersion >= 2) {
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "node_id BLOB NOT NULL, "
                    + "object_id BLOB NOT NULL, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "place TEXT, "
                    + "country TEXT, "
                    + "description_type TEXT, "
                    + "description BLOB, "
                    + "rating REAL, "
                    + "refresh_time INTEGER, "
                    + "data BLOB, "
                    + "modified_time INTEGER, "
                    + "UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, "
                    + "node_id, "
                    + "object_id, "
                    + "latitude, "
                    + "longitude, "
                    + "place, "
                    + "country, "
                    + "description_type, "
                    + "description, "
                    + "rating, "
                    + "refresh_time, "
                    + "data, "
                    + " NULL "
                    + " FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }
        // Adds publication_time, position_time and accuracy as NULL and leaves rating out of the
        // copy, so rating disappears.
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "node_id BLOB NOT NULL, "
                    + "object_id BLOB NOT NULL, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "place TEXT, "
                    + "country TEXT, "
                    + "description_type TEXT, "
                    + "description BLOB, "
                    + "refresh_time INTEGER, "
                    + "data BLOB, "
                    + "modified_time INTEGER, "
                    + "publication_time INTEGER, "
                    + "position_time INTEGER, "
                    + "accuracy REAL, "
                    + "UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, "
                    + "node_id, "
                    + "object_id, "
                    + "latitude, "
                    + "longitude, "
                    + "place, "
                    + "country, "
                    + "description_type, "
                    + "description, "
                    + "refresh_time, "
                    + "data, "
                    + "modified_time, "
                    + " NULL, "
                    + " NULL, "
                    + " NULL "
                    + " FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }
        // Deletes the JPEG files in the files directory that JpgFilter accepts, clearing stored
        // previews and covers; afterwards getPreview finds no file and queues a new render.
        if (oldVersion <= 3 && newVersion >= 4) {
            File files[] = context.getFilesDir().listFiles(new JpgFilter(".jpg"));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        // SQLite adds a NOT NULL column only with a default, so existing rows get 0 for both
        // versions, and storeBitmap writes for them as soon as a positive preview version arrives.
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execSQL("ALTER TABLE objects ADD COLUMN lapv INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE objects ADD COLUMN lopv INTEGER NOT NULL DEFAULT 0");
        }
        // Clears the stored JPEG files again, with the same effect as the earlier clearing step.
        if (oldVersion <= 5 && newVersion >= 6) {
            File files[] = context.getFilesDir().listFiles(new JpgFilter(".jpg"));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        // Rewrites photo and then video descriptions from the readTimed format to the key-first
        // format. Rows that fail to parse are skipped and keep their old bytes; the finally closes
        // each stream before the continue takes effect.
        if (oldVersion <= 6 && newVersion >= 7) {
            MediaCursor photoCursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "description"},
                    "description_type='ph'",
                    null, null, null, null));
            int descriptionColumn = photoCursor.getColumnIndex("description");
            int idColumn = photoCursor.getColumnIndex("_id");
            while (photoCursor.moveToNext()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        photoCursor.getBlob(descriptionColumn)));
                PhotoDescription description;
                try {
                    description = PhotoDescription.readTimed(in);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", description.toBytesKeyFirst());
                db.update("objects", values, "_id=" + photoCursor.getLong(idColumn), null);
            }
            photoCursor.close();
            MediaCursor videoCursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "description"},
                    "description_type='vi'",
                    null, null, null, null));
            descriptionColumn = videoCursor.getColumnIndex("description");
            idColumn = videoCursor.getColumnIndex("_id");
            while (videoCursor.moveToNext()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        videoCursor.getBlob(descriptionColumn)));
                VideoDescription description;
                try {
                    description = VideoDescription.readTimed(in);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", description.toBytesKeyFirst());
                db.update("objects", values, "_id=" + videoCursor.getLong(idColumn), null);
            }
            videoCursor.close();
        }
        // Moves the id counter from the old one-row table into SharedPreferences, where
        // nextObjectId reads it; the old table has to hold its row here, as moveToFirst's result
        // goes unchecked.
        if (oldVersion <= 7 && newVersion >= 8) {
            Cursor cursor = db.rawQuery("SELECT object_id_counter FROM object_id_counter", null);
            cursor.moveToFirst();
            ObjectId objectId = new ObjectId(cursor.getBlob(0));
            cursor.close();
            SharedPreferences preferences = context.getSharedPreferences("ReacherStoreSQLite", Context.MODE_PRIVATE);
            preferences.edit().putString("objectIDCounter", objectId.toHex()).apply();
            db.execSQL("DROP TABLE IF EXISTS object_id_counter");
        }
        if (oldVersion <= 8 && newVersion >= 9) {
            MediaCursor cursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "data"},
                    "data IS NOT NULL",
                    null, null, null, null));
            int idColumn = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("data",
                        Uri.fromFile(new File(new String(cursor.getData()))).toString().getBytes());
                db.update("objects", values, "_id=" + cursor.getLong(idColumn), null);
            }
            cursor.close();
        }
        // parent_folders starts NULL for every existing row; the folders table is created only
        // when hasFolders is set.
        if (oldVersion <= 9 && newVersion >= 10) {
            db.execSQL("ALTER TABLE objects ADD COLUMN parent_folders BLOB");
            if (hasFolders) {
                createFoldersTable(db);
            }
        }
        // Rebuild that drops publication_time; every other column, row ids included, is copied
        // unchanged, giving the same objects layout as onCreate.
        if (oldVersion <= 10 && newVersion >= 11) {
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "node_id BLOB NOT NULL, "
                    + "object_id BLOB NOT NULL, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "place TEXT, "
                    + "country TEXT, "
                    + "description_type TEXT, "
                    + "description BLOB, "
                    + "refresh_time INTEGER, "
                    + "data BLOB, "
                    + "modified_time INTEGER, "
                    + "position_time INTEGER, "
                    + "accuracy REAL, "
                    + "lapv INTEGER NOT NULL DEFAULT 0, "
                    + "lopv INTEGER NOT NULL DEFAULT 0, "
                    + "parent_folders BLOB, "
                    + "UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, "
                    + "node_id, "
                    + "object_id, "
                    + "latitude, "
                    + "longitude, "
                    + "place, "
                    + "country, "
                    + "description_type, "
                    + "description, "
                    + "refresh_time, "
                    + "data, "
                    + "modified_time, "
                    + "position_time, "
                    + "accuracy, "
                    + "lapv, "
                    + "lopv, "
                    + "parent_folders "
                    + "FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }
        // Creates and fills the countries table for databases made before it existed.
        if (oldVersion <= 11 && newVersion >= 12) {
            createCountriesTable(db);
            populateCountries(db);
        }
        // Rewrites parent_folders of objects, and the three folder list columns, with
        // ListSerializer.writeStringList from the sets the cursors parse out of the old encoding.
        // Folder rows where all three are NULL are left alone, because an empty update is skipped.
        if (oldVersion <= 12 && newVersion >= 13) {
            MediaCursor cursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "parent_folders"},
                    "parent_folders IS NOT NULL",
                    null, null, null, null));
            int idColumn = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("parent_folders",
                        ListSerializer.writeStringList(cursor.getParentFolderSet()));
                db.update("objects", values, "_id=" + cursor.getLong(idColumn), null);
            }
            cursor.close();
            if (hasFolders) {
                FolderCursor folderCursor = new FolderCursor(db.query("folders",
                        new String[]{"_id", "parent_folders", "sub_folders", "files"},
                        null, null, null, null, null));
                idColumn = folderCursor.getColumnIndex("_id");
                while (folderCursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    Set parentFolders = folderCursor.getParentFolderSet();
                    if (parentFolders != null) {
                        values.put("parent_folders", ListSerializer.writeStringList(parentFolders));
                    }
                    Set subFolders = folderCursor.getSubFolderSet();
                    if (subFolders != null) {
                        values.put("sub_folders", ListSerializer.writeStringList(subFolders));
                    }
                    Set files = folderCursor.getFileSet();
                    if (files != null) {
                        values.put("files", ListSerializer.writeStringList(files));
                    }
                    if (values.size() == 0) {
                        continue;
                    }
                    db.update("folders", values, "_id=" + folderCursor.getLong(idColumn), null);
                }
                folderCursor.close();
            }
        }
        // Adds the per-day zone table used by storeTimezone and loadTimezones.
        if (oldVersion <= 13 && newVersion >= 14) {
            createTimezonesTable(db);
        }
        // Photo and video descriptions go from the flagged format to the key-last format; the next
        // two steps then parse key-last and write the current toBytes format, photos first and
        // videos after.
        if (oldVersion <= 14 && newVersion >= 15) {
            MediaCursor photoCursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "description"},
                    "description_type='ph'",
                    null, null, null, null));
            int descriptionColumn = photoCursor.getColumnIndex("description");
            int idColumn = photoCursor.getColumnIndex("_id");
            while (photoCursor.moveToNext()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        photoCursor.getBlob(descriptionColumn)));
                PhotoDescription description;
                try {
                    description = PhotoDescription.readFlagged(in);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", description.toBytesKeyLast());
                db.update("objects", values, "_id=" + photoCursor.getLong(idColumn), null);
            }
            photoCursor.close();
            MediaCursor videoCursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "description"},
                    "description_type='vi'",
                    null, null, null, null));
            descriptionColumn = videoCursor.getColumnIndex("description");
            idColumn = videoCursor.getColumnIndex("_id");
            while (videoCursor.moveToNext()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        videoCursor.getBlob(descriptionColumn)));
                VideoDescription description;
                try {
                    description = VideoDescription.readFlagged(in);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", description.toBytesKeyLast());
                db.update("objects", values, "_id=" + videoCursor.getLong(idColumn), null);
            }
            videoCursor.close();
        }
        // Converts photo descriptions from key-last to the current toBytes layout; videos follow
        // in the next step.
        if (oldVersion <= 15 && newVersion >= 16) {
            MediaCursor photoCursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "description"},
                    "description_type='ph'",
                    null, null, null, null));
            int descriptionColumn = photoCursor.getColumnIndex("description");
            int idColumn = photoCursor.getColumnIndex("_id");
            while (photoCursor.moveToNext()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        photoCursor.getBlob(descriptionColumn)));
                PhotoDescription description;
                try {
                    description = PhotoDescription.readFlaggedKeyLast(in);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", description.toBytes());
                db.update("objects", values, "_id=" + photoCursor.getLong(idColumn), null);
            }
            photoCursor.close();
        }
        // Same conversion for video descriptions, completing the move to the format insertObject
        // writes.
        if (oldVersion <= 16 && newVersion >= 17) {
            MediaCursor videoCursor = new MediaCursor(db.query("objects",
                    new String[]{"_id", "description"},
                    "description_type='vi'",
                    null, null, null, null));
            int descriptionColumn = videoCursor.getColumnIndex("description");
            int idColumn = videoCursor.getColumnIndex("_id");
            while (videoCursor.moveToNext()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        videoCursor.getBlob(descriptionColumn)));
                VideoDescription description;
                try {
                    description = VideoDescription.readFlaggedKeyLast(in);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                ContentValues values = new ContentValues();
                values.put("description", description.toBytes());
                db.update("objects", values, "_id=" + videoCursor.getLong(idColumn), null);
            }
            videoCursor.close();
        }
    }

    /**
     * CONFLICT_REPLACE deletes the row with the same country name and inserts the new one, so this
     * also updates the code of an existing name.
     */
    private void insertCountry(SQLiteDatabase db, String country, String countryCode) {
        ContentValues values = new ContentValues();
        values.put("country", country);
        values.put("country_code", countryCode);
        db.insertWithOnConflict("countries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the PMGN backup: tag, version char 1, entry count, then per distinct location its
     * GeoPoint2 bytes, country and place. Rows are deduplicated through the map keyed by
     * GeoPoint2, so when several rows share a location the last one read supplies the names.
     * readCountryPlaces reads the same layout back.
     */
    public void writeCountries(DataOutputStream out) throws IOException {
        out.writeUTF("PMGN");
        out.writeChar(1);
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query("objects",
                new String[]{"latitude", "longitude", "country", "place"},
                "place IS NOT NULL AND country IS NOT NULL AND latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null));
        Map<GeoPoint2, PlaceName> map = new HashMap<>();
        while (cursor.moveToNext()) {
            GeoPoint2 location = cursor.getLatLng();
            PlaceName placeName = new PlaceName(cursor.getCountry(), cursor.getPlace());
            map.put(location, placeName);
        }
        cursor.close();
        // The count is written once the map is complete, so it equals the number of entries that
        // follow.
        out.writeInt(map.size());
        for (Map.Entry<GeoPoint2, PlaceName> entry : map.entrySet()) {
            GeoPoint2 location = entry.getKey();
            location.write(out);
            out.writeUTF(entry.getValue().getCountry());
            out.writeUTF(entry.getValue().getPlace());
        }
    }

    /**
     * Every writer begins with its tag, so one reader dispatches all three backup kinds; an
     * unknown tag fails with IOException before anything is changed.
     */
    public void readBackup(DataInputStream in) throws IOException {
        String fileId = in.readUTF();
        switch (fileId) {
            case "PMGN":
                readCountryPlaces(in);
                break;
            case "PMCV":
                readCoverPhotos(in);
                break;
            case "PMTZ":
                readTimezones(in);
                break;
            default:
                throw new IOException("Wrong file format.");
        }
    }

    /**
     * Loads all entries into a map keyed by LatLngKey, then overwrites country and place on every
     * located row whose key matches; rows without a match keep their values. No transaction is
     * opened, so each update commits on its own.
     */
    private void readCountryPlaces(DataInputStream in) throws IOException {
        char fileVersion = in.readChar();
        if (fileVersion != 1) {
            throw new IOException("Unsupported file format version. Please update the app.");
        }
        int n = in.readInt();
        Map<LatLngKey, PlaceName> map = new HashMap<>(n);
        for (int i = 0; i < n; ++i) {
            GeoPoint2 location = new GeoPoint2(in);
            PlaceName placeName = new PlaceName(in.readUTF(), in.readUTF());
            map.put(new LatLngKey(location), placeName);
        }
        SQLiteDatabase db = getWritableDatabase();
        MediaCursor cursor = new MediaCursor(db.query("objects",
                new String[]{"_id", "latitude", "longitude"},
                "latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null));

        int id = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            PlaceName placeName = map.get(new LatLngKey(cursor.getLatLng()));
            if (placeName == null) continue;

            ContentValues values = new ContentValues();
            values.put("country", placeName.getCountry());
            values.put("place", placeName.getPlace());
            db.update("objects", values, "_id=" + cursor.getInt(id), null);
        }
        cursor.close();
    }

    /**
     * Writes the PMCV backup: tag, version, then name, length and bytes for each cover JPEG, with
     * no count, since the reader stops at end of stream. Only the seven prefixes fileFor produces
     * are included, so object previews stay out. An unreadable directory gives a backup holding
     * only the header, which reads back as empty.
     */
    public void writeCoverPhotos(DataOutputStream out) throws IOException {
        out.writeUTF("PMCV");
        out.writeChar(1);
        File files[] = storageDir.listFiles();
        if (files == null) return;

        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".jpg")) continue;
            if (!name.startsWith("day") &&
                    !name.startsWith("wee") &&
                    !name.startsWith("mon") &&
                    !name.startsWith("yea") &&
                    !name.startsWith("per") &&
                    !name.startsWith("cou") &&
                    !name.startsWith("pla")) {
                continue;
            }
            out.writeUTF(name);
            byte contents[] = StreamBytes.readBytes(file);
            out.writeInt(contents.length);
            out.write(contents);
        }
    }

    /**
     * Reads name, length and bytes until a name read hits EOF. Each entry must end in .jpg,
     * resolve inside storageDir and be at most 8·1024·1024 = 8388608 bytes, otherwise the restore
     * stops with IOException and files already written stay in place.
     */
    private void readCoverPhotos(DataInputStream in) throws IOException {
        char fileVersion = in.readChar();
        if (fileVersion != 1) {
            throw new IOException("Unsupported file format version. Please update the app.");
        }
        for(;;) {
            String fileName;
            try {
                fileName = in.readUTF();
            } catch (EOFException e) {
                break;
            }
            if (!fileName.endsWith(".jpg")) {
                throw new IOException("Unsupported cover photo file format.");
            }
            File file = new File(storageDir, fileName);
            if (!isInStorageDir(file)) {
                throw new IOException("Unsupported cover photo file format.");
            }
            int length = in.readInt();
            if (length > 8 * 1024 * 1024) {
                throw new IOException("Cover photo has a weird file size. File seems to be corrupt.");
            }
            byte contents[] = new byte[length];
            in.readFully(contents);
            StreamBytes.write(file, contents);
        }
    }

    /**
     * The separator appended to the base keeps a sibling such as files2 from passing a prefix test
     * for files; canonical paths resolve .. first, so a name like ../x.jpg lands outside the
     * directory and fails.
     */
    private boolean isInStorageDir(File file) throws IOException {
        String base = storageDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes the PMTZ backup: tag, version, count, then day and zone string pairs taken from
     * loadTimezones.
     */
    public void writeTimezones(DataOutputStream out) throws IOException {
        out.writeUTF("PMTZ");
        out.writeChar(1);
        Map<String, String> map = loadTimezones();
        out.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    /**
     * Stores each pair through storeTimezone, which replaces that day's zone and clears listCache
     * once per pair.
     */
    private void readTimezones(DataInputStream in) throws IOException {
        char fileVersion = in.readChar();
        if (fileVersion != 1) {
            throw new IOException("Unsupported file format version. Please update the app.");
        }
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            String day = in.readUTF();
            String timeZone = in.readUTF();
            storeTimezone(day, timeZone);
        }
    }

    /**
     * The loader is cancelled before the helper's close; release calls this when the last user
     * leaves.
     */
    public void closeStore() {
        photoFiles.cancel();
        close();
    }

    /**
     * Count of notifyChanged calls since the last resetCounter.
     */
    public int getPendingCount() {
        return counter.get();
    }

    /**
     * Starts counting changes afresh; listCache is not affected.
     */
    public void resetCounter() {
        counter.set(0);
    }

    // update photo metadata in db
    private boolean upsertPhoto(NodeId nodeKey, String data,
                                String fileName, Date timestamp, boolean hasSeconds, boolean hasTz,
                                GeoPoint2 location) {
        // Updates or inserts the photo row for one source URI on one node. Existing rows are found
        // by the URI bytes and node id as hex blob literals; for each photo row the name, date
        // fields and location are compared and the changed columns collected. Returns true when a
        // row was inserted or at least one row changed, while a refresh-only visit returns false.
        // SQL errors are logged and the return reflects what was done before them. Both callers
        // run it inside a transaction.
        SQLiteDatabase db = getWritableDatabase();
        MediaCursor mediaCursor = null;
        ObjectRecord record = null;
        List<ObjectId> updatedKeys = null;
        try {
            String whereClause = "data=X'" + HexCodec.encode(data.getBytes()) + "'" +
                    " AND " +
                    "node_id=X'" + nodeKey.toHex() + "'";

            mediaCursor = new MediaCursor(db.query("objects", null,
                    whereClause, null, null, null, null));
            if (mediaCursor.moveToFirst()) {
                updatedKeys = new ArrayList<>(1);
                while (!mediaCursor.isAfterLast()) {
                    ObjectRecord existing = mediaCursor.getRecord();
                    CacheEntry description = existing.getDescription();
                    // Rows for the same URI with another description type are left untouched and
                    // not counted.
                    if (description.getType() == 3) {
                        ContentValues values = new ContentValues();
                        PhotoDescription photoDescription = (PhotoDescription) description;
                        boolean changed = false;
                        if (!photoDescription.getKey().equals(fileName)) {
                            photoDescription.setKey(fileName);
                            changed = true;
                        }
                        if (!photoDescription.getStoredDate().equals(timestamp)
                                || photoDescription.isZoned() != hasSeconds
                                || photoDescription.isEnabled() != hasTz) {
                            photoDescription.setFields(timestamp, hasSeconds, hasTz);
                            changed = true;
                        }
                        if (changed) {
                            values.put("description", photoDescription.toBytes());
                        }
                        // A changed location also nulls position_time, accuracy, country and
                        // place; when the new location is non-null, queryUnlocated then lists the
                        // row again so its names are recomputed for the new point.
                        GeoPoint geoPoint = existing.getPosition();
                        // A null stored point counts as changed only when a new location is given;
                        // a stored point compares its location with equals, so a null new location
                        // also counts as a change and clears the coordinates.
                        if (geoPoint == null ? location != null : !geoPoint.getLocation().equals(location)) {
                            if (location == null) {
                                values.putNull("latitude");
                                values.putNull("longitude");
                            } else {
                                values.put("latitude", location.getLatitude());
                                values.put("longitude", location.getLongitude());
                            }
                            values.putNull("position_time");
                            values.putNull("accuracy");
                            values.putNull("country");
                            values.putNull("place");
                        }
                        // Nothing changed: only refresh_time moves, with no notifyChanged and no
                        // key recorded, so cached lists survive. Otherwise refresh_time and
                        // modified_time get the same clock value and the caches are cleared.
                        long refreshTime = System.currentTimeMillis();
                        if (values.size() == 0) {
                            values.put("refresh_time", refreshTime);
                            db.update("objects", values,
                                    "_id=" + mediaCursor.getLong(mediaCursor.getColumnIndex("_id")), null);
                        } else if (values.size() > 0) {
                            values.put("refresh_time", refreshTime);
                            values.put("modified_time", refreshTime);
                            db.update("objects", values,
                                    "_id=" + mediaCursor.getLong(mediaCursor.getColumnIndex("_id")), null);
                            notifyChanged();
                            updatedKeys.add(existing.getObjectId());
                        }
                    }
                    mediaCursor.moveToNext();
                }
            } else {
                // No row yet: a new id comes from nextObjectId and the row is inserted with the
                // URI bytes as data and preview version 0.
                long refreshTime = System.currentTimeMillis();
                ObjectId objectKey = nextObjectId();
                GeoPoint geoPoint = (location == null) ? null : new GeoPoint(location);
                PhotoDescription photoDescription = new PhotoDescription(fileName, timestamp,
                        hasSeconds, hasTz);
                record = new ObjectRecord(objectKey, geoPoint,
                        photoDescription, 0, refreshTime);

                insertObject(nodeKey, record, refreshTime, data.getBytes(), 0);
            }
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            if (mediaCursor != null) mediaCursor.close();
        }
        return record != null || (updatedKeys != null && !updatedKeys.isEmpty());
    }

    /**
     * Runs upsertPhoto in its own transaction. upsertPhoto catches SQLException itself, so rows
     * written before a failure logged there are still committed here.
     */
    public boolean upsertPhotoSafe(NodeId nodeKey, String data,
                             String fileName, Date timestamp, boolean hasSeconds, boolean hasTz,
                             GeoPoint2 location) {
        boolean success = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            success = upsertPhoto(nodeKey, data, fileName, timestamp, hasSeconds, hasTz, location);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Video counterpart of upsertPhoto with its own transaction: the same URI and node lookup, the
     * same change detection for type 5 rows, the same insert when no row exists and the same
     * return rule.
     */
    public boolean upsertVideo(NodeId nodeKey, String data,
                               String fileName, Date timestamp, boolean hasSeconds, boolean hasTz,
                               GeoPoint2 location) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        MediaCursor mediaCursor = null;
        ObjectRecord record = null;
        List<ObjectId> updatedKeys = null;
        try {
            String whereClause = "data=X'" + HexCodec.encode(data.getBytes()) + "'" +
                    " AND " +
                    "node_id=X'" + nodeKey.toHex() + "'";

            mediaCursor = new MediaCursor(db.query("objects", null,
                    whereClause, null, null, null, null));
            if (mediaCursor.moveToFirst()) {
                updatedKeys = new ArrayList<>();
                while (!mediaCursor.isAfterLast()) {
                    ObjectRecord existing = mediaCursor.getRecord();
                    CacheEntry description = existing.getDescription();
                    if (description.getType() == 5) {
                        ContentValues values = new ContentValues();
                        VideoDescription videoDescription = (VideoDescription) description;
                        boolean changed = false;
                        if (!videoDescription.getKey().equals(fileName)) {
                            videoDescription.setKey(fileName);
                            changed = true;
                        }
                        if (!videoDescription.getStoredDate().equals(timestamp)
                                || videoDescription.isZoned() != hasSeconds
                                || videoDescription.isEnabled() != hasTz) {
                            videoDescription.setFields(timestamp, hasSeconds, hasTz);
                            changed = true;
                        }
                        if (changed) {
                            values.put("description", videoDescription.toBytes());
                        }
                        GeoPoint geoPoint = existing.getPosition();
                        if (geoPoint == null ? location != null : !geoPoint.getLocation().equals(location)) {
                            if (location == null) {
                                values.putNull("latitude");
                                values.putNull("longitude");
                            } else {
                                values.put("latitude", location.getLatitude());
                                values.put("longitude", location.getLongitude());
                            }
                            values.putNull("position_time");
                            values.putNull("accuracy");
                            values.putNull("country");
                            values.putNull("place");
                        }
                        long refreshTime = System.currentTimeMillis();
                        if (values.size() == 0) {
                            values.put("refresh_time", refreshTime);
                            db.update("objects", values,
                                    "_id=" + mediaCursor.getLong(mediaCursor.getColumnIndex("_id")), null);
                        } else if (values.size() > 0) {
                            values.put("refresh_time", refreshTime);
                            values.put("modified_time", refreshTime);
                            db.update("objects", values,
                                    "_id=" + mediaCursor.getLong(mediaCursor.getColumnIndex("_id")), null);
                            notifyChanged();
                            updatedKeys.add(existing.getObjectId());
                        }
                    }
                    mediaCursor.moveToNext();
                }
            } else {
                long refreshTime = System.currentTimeMillis();
                ObjectId objectKey = nextObjectId();
                GeoPoint geoPoint = (location == null) ? null : new GeoPoint(location);
                VideoDescription videoDescription = new VideoDescription(fileName, timestamp,
                        hasSeconds, hasTz);
                record = new ObjectRecord(objectKey, geoPoint,
                        videoDescription, 0, refreshTime);

                insertObject(nodeKey, record, refreshTime, data.getBytes(), 0);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            db.endTransaction();
            if (mediaCursor != null) mediaCursor.close();
        }
        return record != null || (updatedKeys != null && !updatedKeys.isEmpty());
    }

    /**
     * Parameters follow the column list, not the table order: 12 is position_time, 13 accuracy, 14
     * lopv and 15 lapv, so the lopv argument fills lopv and the record's preview version fills
     * lapv. place and country always start NULL, which puts every located new row into
     * queryUnlocated.
     */
    private void insertObject(NodeId nodeKey, ObjectRecord objectRecord, long refreshTime,
                              byte[] data, int lopv)
    {
        if (insertStatement == null) {
            insertStatement = getWritableDatabase().compileStatement(
                    "INSERT INTO objects (node_id,object_id,latitude,longitude,place," +
                            "country,description_type,description,refresh_time,data, modified_time, " +
                            "position_time, accuracy, lopv, lapv)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        }

        // Node and object ids are stored as raw blobs, which is what the X'..' hex literals in the
        // lookups compare against.
        insertStatement.bindBlob(1, nodeKey.getBytes());
        insertStatement.bindBlob(2, objectRecord.getObjectId().getBytes());

        // location
        GeoPoint geoPoint = objectRecord.getPosition();
        // Position time and accuracy are bound only when the point carries them; a missing point
        // leaves all four location columns NULL.
        if (geoPoint != null) {
            insertStatement.bindDouble(3, geoPoint.getLocation().getLatitude());
            insertStatement.bindDouble(4, geoPoint.getLocation().getLongitude());
            if (geoPoint.getAccuracy() == null) {
                insertStatement.bindNull(13);
            } else {
                insertStatement.bindDouble(13, geoPoint.getAccuracy());
            }
            if (geoPoint.getTime() == null) {
                insertStatement.bindNull(12);
            } else {
                insertStatement.bindDouble(12, geoPoint.getTime());
            }
        } else {
            insertStatement.bindNull(3);
            insertStatement.bindNull(4);
            insertStatement.bindNull(12);
            insertStatement.bindNull(13);
        }

        insertStatement.bindNull(5);
        insertStatement.bindNull(6);

        // The two-letter code is what the type queries and upgrade steps filter on; an unknown
        // description type stores NULL.
        String mediaType = descriptionTypeCode(objectRecord.getDescription().getType());
        if (mediaType != null) {
            insertStatement.bindString(7, mediaType);
        } else {
            insertStatement.bindNull(7);
        }
        // The description is stored in its current toBytes format, the format the last upgrade
        // steps convert older rows into.
        insertStatement.bindBlob(8, objectRecord.getDescription().toBytes());
        insertStatement.bindLong(9, refreshTime);
        if (data == null) {
            insertStatement.bindNull(10);
        } else {
            insertStatement.bindBlob(10, data);
        }
        // The record's own modified time is kept, so a later updateObject call can tell whether an
        // incoming record is newer.
        insertStatement.bindLong(11, objectRecord.getModifiedTime());
        insertStatement.bindLong(14, lopv);
        insertStatement.bindLong(15, objectRecord.getPreviewVersion());

        // Only a returned row id other than -1 triggers notifyChanged.
        if (insertStatement.executeInsert() != -1) {
            notifyChanged();
        }
    }

    /**
     * All items share one transaction; a failure inside upsertPhoto is logged there and the loop
     * moves on to the next item.
     */
    public void upsertObjects(List<FolderItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FolderItem item : items) {
                upsertPhoto(item.nodeId, item.uri.toString(), item.name,
                        item.modified, item.isHidden, item.isFavorite, item.location);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Synchronized on the instance so two callers cannot read the same counter value. A missing
     * preference or an undecodable string falls back to a fresh ObjectId; the bytes are
     * incremented in place, saved and returned, so the returned id is the one now stored. apply
     * writes the file in the background but updates the in-memory preferences at once, so the next
     * call sees the new value.
     */
    public ObjectId nextObjectId() {
        synchronized (this) {
            SharedPreferences preferences = context.getSharedPreferences("ReacherStoreSQLite", Context.MODE_PRIVATE);
            String objectIDStr = preferences.getString("objectIDCounter", new ObjectId().toHex());
            byte objectIdRaw[] = HexCodec.decode(objectIDStr);
            ObjectId objectId;
            if (objectIdRaw == null) {
                objectId = new ObjectId();
            } else {
                objectId = new ObjectId(objectIdRaw);
            }
            // The increment works on the id's own byte array, which is why the same object is both
            // stored and returned.
            HexCodec.increment(objectId.getBytes());

            preferences.edit().putString("objectIDCounter", objectId.toHex()).apply();
            return objectId;
        }
    }

    /**
     * Exact match on the stored name; UNIQUE(country) allows at most one row, and no match gives
     * null.
     */
    public String getCountryCode(String country) {
        Cursor cursor = getReadableDatabase().query("countries",
                new String[]{"country_code"}, "country=?",
                new String[]{country}, null, null, null);
        String code = null;
        if (cursor.moveToFirst()) {
            code = cursor.getString(cursor.getColumnIndex("country_code"));
        }
        cursor.close();
        return code;
    }

    /**
     * The zone string stored for a day key, or null when that day has none.
     */
    @Override
    public String loadTimezone(String day) {
        Cursor cursor = getReadableDatabase().query("timezones", null, "day=?",
                new String[]{day}, null, null, null);
        String timeZone = null;
        if (cursor.moveToFirst()) {
            timeZone = cursor.getString(cursor.getColumnIndex("timezone"));
        }
        cursor.close();
        return timeZone;
    }

    /**
     * EXCEPT compares whole rows, so this returns every country-type row that has no group_members
     * entry with the same node and object; the group tables must exist.
     */
    public MediaCursor queryCountriesNotInGroups() {
        return new MediaCursor(getReadableDatabase().rawQuery(
                "SELECT objects.* FROM objects WHERE description_type='co' EXCEPT SELECT objects.* FROM objects " +
                        "INNER JOIN group_members ON objects.node_id=group_members.node_id " +
                        "AND objects.object_id=group_members.object_id",
                null));
    }

    /**
     * The same set with five columns; ORDER BY applies to the whole EXCEPT result, giving rows by
     * ascending longitude.
     */
    private MediaCursor queryCountriesOutsideGroups() {
        return new MediaCursor(getReadableDatabase().rawQuery(
                "SELECT _id,node_id,object_id,latitude,longitude FROM objects WHERE description_type='co' " +
                        "EXCEPT SELECT objects._id,objects.node_id,objects.object_id," +
                        "objects.latitude,objects.longitude FROM objects INNER JOIN group_members " +
                        "ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id " +
                        "ORDER BY longitude",
                null));
    }

    /**
     * Objects with a membership in group 1, by ascending longitude.
     */
    private MediaCursor queryGroupObjects() {
        return new MediaCursor(getReadableDatabase().rawQuery(
                "SELECT objects._id,objects.node_id,objects.object_id," +
                        "objects.latitude,objects.longitude FROM objects INNER JOIN group_members " +
                        "ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id " +
                        "AND group_members.group_id=1 ORDER BY longitude",
                null));
    }

    /**
     * Every row of one node with the columns that show its type, source URI and refresh time.
     */
    public MediaCursor queryObjectDetails(NodeId nodeKey) {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                new String[] {"node_id", "object_id", "description_type", "data", "refresh_time"},
                "node_id=X'" + nodeKey.toHex() + "'",
                null,
                null,
                null,
                null));
    }

    /**
     * Every column of the row for one key; UNIQUE(node_id,object_id) allows at most one row.
     */
    public MediaCursor queryObject(NodeId nodeKey, ObjectId objectKey) {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                null,
                "node_id=X'" + nodeKey.toHex() + "'" +
                        " AND " +
                        "object_id=X'" + objectKey.toHex() + "'",
                null,
                null,
                null,
                null));
    }

    /**
     * Every row, unsorted, with the list projection, so data and parent_folders are not readable
     * from the cursor.
     */
    public MediaCursor queryAllObjects() {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                OBJECT_COLUMNS,
                null,
                null,
                null,
                null,
                null));
    }

    /**
     * Coordinates of every located row, in no fixed order.
     */
    public MediaCursor queryCoordinates() {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                new String[]{"latitude", "longitude"},
                "latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null));
    }

    /**
     * queryNumEntries returns a long, narrowed here to int.
     */
    public int countObjects() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "objects");
    }

    /**
     * Located rows still missing a place or a country, at most limit of them and in no fixed
     * order. insertObject leaves both NULL and a location change clears them, which is what brings
     * rows here.
     */
    public MediaCursor queryUnlocated(int limit) {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                new String[]{"node_id", "object_id", "latitude", "longitude"},
                "(place IS NULL OR country IS NULL) AND latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null,
                Integer.toString(limit)));
    }

    /**
     * Key lookup with the columns needed to show an object together with its source URI.
     */
    public MediaCursor queryByKeysDetailed(Collection clusterItems) {
        return queryByObjectKeys(clusterItems,
                new String[] {"node_id", "object_id", "latitude", "longitude",
                        "description_type", "description", "data"});
    }

    /**
     * Key lookup returning coordinates only.
     */
    public MediaCursor queryCoordinatesByKeys(Collection clusterItems) {
        return queryByObjectKeys(
                clusterItems, new String[]{"latitude", "longitude"});
    }

    /**
     * Positions of the objects with the given row ids, in no particular order.
     */
    public MediaCursor queryMedia(List<Long> rowIds) {
        // Each id is bound as a string argument: ids 5 and 9 give _id IN (?,?) with arguments "5"
        // and "9". An empty list gives _id IN (), which matches no row.
        StringBuilder where = new StringBuilder("_id IN (");
        String[] args = new String[rowIds.size()];
        for (int i = 0; i < args.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = Long.toString(rowIds.get(i));
        }
        return new MediaCursor(getReadableDatabase().query("objects",
                new String[]{"_id", "latitude", "longitude"}, where.append(')').toString(), args,
                null, null, null));
    }

    /**
     * One node's located rows with the list projection.
     */
    public MediaCursor queryLocatedObjects(NodeId nodeKey) {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                OBJECT_COLUMNS,
                "node_id=X'" + nodeKey.toHex() + "'" +
                        " AND latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null));
    }

    /**
     * Saves the cover image of a list item. fileFor names the file, then the preview of key is
     * loaded and compressed to JPEG quality 80 under the cover write lock; a refused lock skips
     * the write and IO errors are dropped. Because loadPreviewAsync answers at once from
     * bitmapCache and also queues a low-priority load, the callback can run twice and rewrite the
     * file.
     */
    public void storePreview(ListItem listItem, ClusterItem key) {
        File file = fileFor(listItem);
        if (file == null) return;
        loadPreviewAsync(key, new LoadCallback() {
            @Override
            public void onLoaded(Object param, Object result, boolean isHidden) {
                if (!readLocks.lockWrite(file)) return;
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                    ((Bitmap) result).compress(Bitmap.CompressFormat.JPEG, 80, os);
                } catch (IOException ignore) {
                } finally {
                    readLocks.unlockWrite(file);
                }
            }

            @Override
            public boolean isNeeded(Object param) {
                // Always needed, so the loader keeps this request.
                return true;
            }
        });
    }

    /**
     * Stores a rendered preview only when the row exists and its stored lopv is lower than the
     * given one. Example: stored 2 and lopv 3 writes the file and sets lopv to 3, and a second
     * call with 3 returns at the version check. The write lock is taken before the transaction
     * ends and released after the file is written or deleted. A non-Bitmap preview deletes the
     * file and cache entry and leaves lopv unchanged.
     */
    public void storeBitmap(NodeId key, ObjectId objectKey,
                            Object preview, int lopv) throws IOException {
        ClusterItem clusterItem = new ClusterItem(key, objectKey);
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        long rowId;
        try {
            try (MediaCursor cursor = queryObjectByKey(clusterItem)) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                // Equal or newer stored version: nothing to do, and no lock is held on this path.
                if (cursor.getLopv() >= lopv) {
                    return;
                }
                // A refused write lock aborts with IOException; the finally below still ends the
                // transaction.
                if (!writeLocks.lockWrite(clusterItem)) throw new IOException("Write lock request failed.");
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                db.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            throw new IOException("Preview not stored.", e);
        } finally {
            db.endTransaction();
        }

        // Scaled to fit the 640 by 640 preview bounds.
        Bitmap bitmap = (preview instanceof Bitmap) ?
                BitmapUtils.scaleBitmap((Bitmap) preview, previewWidth, previewHeight) : null;

        File file = photoFile(key, objectKey);
        if (bitmap == null) {
            file.delete();
            bitmapCache.remove(clusterItem);
            writeLocks.unlockWrite(clusterItem);
        } else {
            // The cache gets the bitmap before the file write, so cache readers already see it
            // while the file is rewritten.
            bitmapCache.put(clusterItem, bitmap);
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            } finally {
                writeLocks.unlockWrite(clusterItem);
            }
            // lopv is updated only after the file write; an IOException from the stream escapes
            // before this point, leaving the old version so a later render can try again.
            ContentValues values = new ContentValues();
            values.put("lopv", lopv);
            getWritableDatabase().update("objects", values, "_id=" + rowId, null);
        }
    }

    /**
     * Single-item form of upsertObjects, running in its own transaction.
     */
    public void upsertObject(FolderItem item) {
        upsertPhotoSafe(item.nodeId, item.uri.toString(), item.name,
                item.modified, item.isHidden, item.isFavorite, item.location);
    }

    /**
     * Long.MIN_VALUE lies below any refresh time, so updateObject's newer-refresh test passes for
     * every row on its next save.
     */
    public void resetRefreshTimes() {
        ContentValues values = new ContentValues();
        values.put("refresh_time", Long.MIN_VALUE);
        getWritableDatabase().update("objects", values, null, null);
    }

    /**
     * Writes place and country for each item in one transaction, passing the item's path as the
     * place and its mimeType as the country; each call also clears listCache through
     * notifyChanged.
     */
    public void updatePlaces(List<ObjectSpec> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ObjectSpec item : items) {
                updatePlaceCountry(item.item.getNodeId(), item.item.getObjectId(), item.path, item.mimeType);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem storing place and country.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both columns are set, a null argument storing NULL, on the row with that key.
     */
    public void updatePlaceCountry(NodeId key, ObjectId objectKey, String placeName, String countryName) {
        ContentValues values = new ContentValues();
        values.put("place", placeName);
        values.put("country", countryName);
        getWritableDatabase().update("objects", values,
                "node_id=X'" + key.toHex() + "' AND object_id=X'" + objectKey.toHex() + "'", null);
        notifyChanged();
    }

    public void storeCountry(String country, String countryCode) {
        insertCountry(getWritableDatabase(), country, countryCode);
    }

    /**
     * All pairs in one transaction; insertCountry replaces the code of any name already present.
     */
    public void storeCountries(Map<String, String> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : items.entrySet()) {
                storeCountry(entry.getKey(), entry.getValue());
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem storing country name and country code.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null zone deletes the day's row. listCache is cleared because day groups use these zones,
     * while the pending counter is left as it is.
     */
    public void storeTimezone(String day, String timeZone) {
        if (timeZone == null) {
            getWritableDatabase().delete("timezones", "day=?", new String[]{day});
        } else {
            ContentValues values = new ContentValues();
            values.put("day", day);
            values.put("timezone", timeZone);
            getWritableDatabase().insertWithOnConflict("timezones", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        listCache.clear();
    }

    /**
     * Day key to zone string for every stored row; an empty table gives an empty map.
     */
    @Override
    public Map<String, String> loadTimezones() {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = getReadableDatabase().query("timezones",
                null,
                null,
                null,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            map.put(cursor.getString(cursor.getColumnIndex("day")),
                    cursor.getString(cursor.getColumnIndex("timezone")));
        }
        cursor.close();
        return map;
    }

    /**
     * Detaches one object URI from the listed folders in one transaction. Each folder drops the
     * URI from files; the folder is kept (rewritten, with NULL when files became empty) if files
     * remain or it has subfolders, otherwise its row is deleted and every folder in its
     * parent_folders loses it through removeSubFolder, which can delete further ancestors.
     * Example: folder F with files [u], no subfolders and parent P loses u, is deleted, and P
     * drops F from sub_folders.
     */
    private void removeFromFolders(String folderUri, List<String> refFolderUris) {
        byte[] folderUriBytes = folderUri.getBytes(Charsets.CHARSET);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String refFolderUri : refFolderUris) {
                byte[] refFolderUriBytes = refFolderUri.getBytes(Charsets.CHARSET);
                FolderCursor folderCursor = queryParentFolders(refFolderUriBytes,
                        new String[]{"files", "sub_folders", "parent_folders"});
                if (folderCursor.moveToFirst()) {
                    List<ByteKey> files = folderCursor.getFileEntries();
                    if (files != null) {
                        files.remove(new ByteKey(folderUriBytes));
                    }
                    // A folder whose files column was NULL but that still has subfolders is kept
                    // unchanged, since there is nothing to rewrite.
                    if ((files != null && !files.isEmpty()) || folderCursor.hasSubFolders()) {
                        if (files != null) {
                            ContentValues values = new ContentValues();
                            if (files.isEmpty()) {
                                values.putNull("files");
                            } else {
                                values.put("files", ListSerializer.writeBlobList(files));
                            }
                            updateFolder(refFolderUriBytes, values);
                        }
                    } else {
                        db.delete("folders",
                                "folder_uri=X'" + HexCodec.encode(refFolderUriBytes) + "'", null);
                        List<ByteKey> subFolders = folderCursor.getParentFolderEntries();
                        if (subFolders != null) {
                            for (ByteKey subFolderKey : subFolders) {
                                removeSubFolder(subFolderKey.getBytes(), refFolderUriBytes);
                            }
                        }
                    }
                }
                folderCursor.close();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem removing object from folders.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves the object row whose data equals the given URI's bytes from its old parent folders to
     * the given set, keeping the folders' files lists in step. Example: old [A,B] and new [B,C]: A
     * loses the URI and is pruned as in removeFromFolders, C gains it and is created if absent, B
     * is untouched, and parent_folders becomes [B,C]. Without a matching row nothing changes, and
     * parent_folders is rewritten only if some folder changed.
     */
    private void setParents(SQLiteDatabase db, String folderUri, Set<String> parentFolders) {
        MediaCursor cursor = new MediaCursor(db.query("objects",
                new String[]{"parent_folders"},
                "data=X'" + HexCodec.encode(folderUri.getBytes()) + "'",
                null,
                null,
                null,
                null));
        if (cursor.moveToFirst()) {
            byte[] folderUriBytes = folderUri.getBytes(Charsets.CHARSET);
            Set<ByteKey> newFolderKeys = new HashSet<>();
            for (String parentFolderId : parentFolders) {
                newFolderKeys.add(new ByteKey(parentFolderId.getBytes(Charsets.CHARSET)));
            }
            List<ByteKey> oldFolderKeys = cursor.getParentFolderList();
            boolean folderUpdate = false;
            if (oldFolderKeys != null && !oldFolderKeys.isEmpty()) {
                // remove from old folders
                for (ByteKey byteKey : oldFolderKeys) {
                    if (newFolderKeys.contains(byteKey)) continue;
                    FolderCursor folderCursor = queryParentFolders(byteKey.getBytes(),
                            new String[]{"files", "sub_folders", "parent_folders"});
                    if (folderCursor.moveToFirst()) {
                        List<ByteKey> files = folderCursor.getFileEntries();
                        if (files != null) {
                            files.remove(new ByteKey(folderUriBytes));
                        }
                        if ((files != null && !files.isEmpty()) || folderCursor.hasSubFolders()) {
                            if (files != null) {
                                ContentValues values = new ContentValues();
                                if (files.isEmpty()) {
                                    values.putNull("files");
                                } else {
                                    values.put("files", ListSerializer.writeBlobList(files));
                                }
                                updateFolder(byteKey.getBytes(), values);
                            }
                        } else {
                            db.delete("folders",
                                    "folder_uri=X'" + HexCodec.encode(byteKey.getBytes()) + "'", null);
                            List<ByteKey> subFolders = folderCursor.getParentFolderEntries();
                            if (subFolders != null) {
                                for (ByteKey subFolderKey : subFolders) {
                                    removeSubFolder(subFolderKey.getBytes(), byteKey.getBytes());
                                }
                            }
                        }
                    }
                    folderCursor.close();
                    folderUpdate = true;
                }
            }
            // add to new folders
            for (ByteKey byteKey : newFolderKeys) {
                // Folders the object already had are skipped, which keeps the URI from being
                // appended to them a second time.
                if (oldFolderKeys != null && oldFolderKeys.contains(byteKey)) continue;
                FolderCursor folderCursor = queryParentFolders(byteKey.getBytes(), new String[]{"files"});
                ContentValues folderValues = new ContentValues();
                // An unknown folder gets a new row whose files list holds just this URI.
                if (!folderCursor.moveToFirst()) {
                    folderValues.put("folder_uri", byteKey.getBytes());
                    List<ByteKey> files = new ArrayList<>(1);
                    files.add(new ByteKey(folderUriBytes));
                    folderValues.put("files", ListSerializer.writeBlobList(files));
                    db.insert("folders", null, folderValues);
                } else {
                    List<ByteKey> files = folderCursor.getFileEntries();
                    if (files == null) {
                        files = new ArrayList<>(1);
                    }
                    files.add(new ByteKey(folderUriBytes));
                    folderValues.put("files", ListSerializer.writeBlobList(files));
                    updateFolder(byteKey.getBytes(), folderValues);
                }
                folderCursor.close();
                folderUpdate = true;
            }

            // A new set that is empty after removals is written as an empty list rather than NULL.
            if (folderUpdate) {
                ContentValues values = new ContentValues();
                values.put("parent_folders", ListSerializer.writeBlobList(newFolderKeys));
                db.update("objects", values,
                        "data=X'" + HexCodec.encode(folderUri.getBytes()) + "'", null);
            }
        }
        cursor.close();
    }

    /**
     * One transaction per batch; an SQLException stops the loop and, with no success mark, rolls
     * the whole batch back.
     */
    private void setParentsBatch(Map<String, Set<String>> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Set<String>> entry : items.entrySet()) {
                setParents(db, entry.getKey(), entry.getValue());
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem setting parents of object.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single-object form of setParentsBatch, with the same rollback on an SQL error.
     */
    @Override
    public void replaceParentIds(final String fileUri, final Set<String> folderIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            setParents(db, fileUri, folderIds);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem setting parents of object.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike updatePlaceCountry this does not call notifyChanged, so cached place lists keep the
     * old name until something else clears listCache.
     */
    @Override
    public void setPlace(ClusterItem item, String place) {
        ContentValues values = new ContentValues();
        if (place == null) {
            values.putNull("place");
        } else {
            values.put("place", place);
        }
        getWritableDatabase().update("objects", values,
                "node_id=X'" + item.getNodeId().toHex() + "' AND object_id=X'" + item.getObjectId().toHex() + "'",
                null);
    }

    /**
     * Same as setPlace for the country column, and likewise leaves listCache as it is.
     */
    @Override
    public void setCountry(ClusterItem item, String country) {
        ContentValues values = new ContentValues();
        if (country == null) {
            values.putNull("country");
        } else {
            values.put("country", country);
        }
        getWritableDatabase().update("objects", values,
                "node_id=X'" + item.getNodeId().toHex() + "' AND object_id=X'" + item.getObjectId().toHex() + "'",
                null);
    }

    /**
     * The folder row for a URI string, all columns, encoded with Charsets.CHARSET as the folders
     * table stores it.
     */
    @Override
    public FolderCursor queryFolder(String folder) {
        return queryParentFolders(folder.getBytes(Charsets.CHARSET), null);
    }

    /**
     * Updates the parent links of an existing folder row; a folder without a row is left
     * unchanged. Dropped parents lose this folder from their sub_folders through removeSubFolder,
     * new parents gain it (created if absent, never added twice), and the row's name and parent
     * list are rewritten only if they changed. Example: old [P,Q] and new [Q,R]: P loses the
     * folder and may be deleted if left empty, R gains it, Q is untouched and parent_folders
     * becomes [Q,R].
     */
    @Override
    public void putParentFolders(String folderUri, String folderName,
                                 Set<String> parentFolders) {
        byte[] folderUriBytes = folderUri.getBytes(Charsets.CHARSET);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            FolderCursor folderCursor = queryParentFolders(folderUriBytes,
                    new String[]{"parent_folders", "sub_folders", "folder_name"});
            if (folderCursor.moveToFirst()) {
                boolean parentFoldersModified = false;
                List<String> parentFolderUris = folderCursor.getParentFolders();
                if (parentFolderUris != null) {
                    Set<String> removeUris = new HashSet<>(parentFolderUris);
                    // Old parents minus new ones: the parents this folder is leaving.
                    removeUris.removeAll(parentFolders);
                    for (String removeUri : removeUris) {
                        removeSubFolder(removeUri.getBytes(Charsets.CHARSET), folderUriBytes);
                        parentFoldersModified = true;
                    }
                }
                // New parents minus old ones: the parents this folder is joining.
                Set<String> addUris = new HashSet<>(parentFolders);
                if (parentFolderUris != null) {
                    parentFolderUris.forEach(new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            addUris.remove(s);
                        }
                    });
                }
                for (String addUri : addUris) {
                    byte[] addUriBytes = addUri.getBytes(Charsets.CHARSET);
                    FolderCursor refFolderCursor = queryParentFolders(addUriBytes,
                            new String[]{"sub_folders"});
                    if (!refFolderCursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("folder_uri", addUriBytes);
                        List<ByteKey> subFolders = new ArrayList<>(1);
                        subFolders.add(new ByteKey(folderUriBytes));
                        values.put("sub_folders", ListSerializer.writeBlobList(subFolders));
                        db.insert("folders", null, values);
                    } else {
                        ContentValues values = new ContentValues();
                        List<ByteKey> subFolders = refFolderCursor.getSubFolderEntries();
                        if (subFolders == null) {
                            subFolders = new ArrayList<>(1);
                        }
                        if (!subFolders.contains(new ByteKey(folderUriBytes))) {
                            subFolders.add(new ByteKey(folderUriBytes));
                        }
                        values.put("sub_folders", ListSerializer.writeBlobList(subFolders));
                        updateFolder(addUriBytes, values);
                    }
                    refFolderCursor.close();
                    parentFoldersModified = true;
                }

                // An unchanged name with an unchanged parent set leaves the row untouched.
                boolean updateFolderName = !StringUtil.isEqual(folderName, folderCursor.getFolderName());
                if (updateFolderName || parentFoldersModified) {
                    ContentValues values = new ContentValues();
                    if (updateFolderName) {
                        values.put("folder_name", folderName);
                    }
                    if (parentFoldersModified) {
                        values.put("parent_folders", ListSerializer.writeStringList(parentFolders));
                    }
                    updateFolder(folderUriBytes, values);
                }
            }
            folderCursor.close();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem updating folder info.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches folder_uri with a hex blob literal of the given bytes; null columns selects every
     * column.
     */
    @Override
    public FolderCursor queryParentFolders(byte[] hash, String[] columns) {
        return new FolderCursor(getReadableDatabase().query(
                "folders",
                columns,
                "folder_uri=X'" + HexCodec.encode(hash) + "'",
                null,
                null,
                null,
                null));
    }

    /**
     * Removes folderUri from the sub_folders list of the row subFolderUri. The row is kept if
     * subfolders or files remain; otherwise it is deleted and the same removal repeats for each
     * folder in its own parent_folders, so an emptied chain is deleted upward until a row still
     * holds content or has no parents.
     */
    private void removeSubFolder(byte[] subFolderUri, byte[] folderUri) {
        FolderCursor folderCursor = queryParentFolders(subFolderUri,
                new String[]{"sub_folders", "files", "parent_folders"});
        if (folderCursor.moveToFirst()) {
            List<ByteKey> subFolders = folderCursor.getSubFolderEntries();
            if (subFolders != null) {
                subFolders.remove(new ByteKey(folderUri));
            }
            if ((subFolders != null && !subFolders.isEmpty()) ||
                    folderCursor.hasFiles()) {
                if (subFolders != null) {
                    ContentValues values = new ContentValues();
                    if (subFolders.isEmpty()) {
                        values.putNull("sub_folders");
                    } else {
                        values.put("sub_folders", ListSerializer.writeBlobList(subFolders));
                    }
                    updateFolder(subFolderUri, values);
                }
            } else {
                getReadableDatabase().delete("folders",
                        "folder_uri=X'" + HexCodec.encode(subFolderUri) + "'",
                        null);
                List<ByteKey> pFolders = folderCursor.getParentFolderEntries();
                if (pFolders != null) {
                    for (ByteKey pFolderKey : pFolders) {
                        removeSubFolder(pFolderKey.getBytes(), subFolderUri);
                    }
                }
            }
        }
        folderCursor.close();
    }

    /**
     * Writes the given columns to the folder row whose folder_uri matches the bytes.
     */
    private void updateFolder(byte[] hash, ContentValues values) {
        getWritableDatabase().update("folders", values,
                "folder_uri=X'" + HexCodec.encode(hash) + "'", null);
    }

    /**
     * Picks the query for a list item's type and casts its filter accordingly. Types 2 and 3 use
     * the filter string itself as the WHERE clause, i.e. the fragments built by loadPlaces and
     * loadCountries; date types turn their ranges into PeriodFilter bounds with an exclusive end;
     * unknown types return every object.
     */
    @Override
    public MediaCursor queryPhotos(ListItem listItem, TimeZone timeZone) {
        switch (listItem.getType()) {
            case 1: {
                String pathUntilNow = (String) listItem.getFilter();
                String scheme = Uri.parse(pathUntilNow).getScheme();
                // gdrive and content URIs go through ContentFilter, which receives this store;
                // every other scheme is matched with FileFilter.
                if (!scheme.equals("gdrive") && !scheme.equals("content")) {
                    return queryByFilter(new FileFilter(pathUntilNow));
                }
                return queryByFilter(new ContentFilter(this, pathUntilNow));
            }
            case 2:
            case 3:
                return new MediaCursor(getReadableDatabase().query("objects",
                        OBJECT_COLUMNS,
                        (String) listItem.getFilter(),
                        null,
                        null,
                        null,
                        null));
            case 5:
                return queryByObjectKeys(listItem.getItems(), OBJECT_COLUMNS);
            case 6: {
                boolean isFirst = true;
                // One node's listed object ids as hex literals; an empty id list closes as IN (),
                // which matches no row.
                String where = "node_id=X'" + listItem.getNodeId().toHex() + "' AND object_id IN (";
                for (ObjectId objectId : listItem.getObjectIds()) {
                    if (!isFirst) {
                        where += ",";
                    }
                    where += "X'" + objectId.toHex() + "'";
                    isFirst = false;
                }
                if (where.isEmpty()) {
                    where = "object_id IN ()";
                } else {
                    where += ")";
                }
                return new MediaCursor(getReadableDatabase().query("objects",
                        OBJECT_COLUMNS,
                        where,
                        null,
                        null,
                        null,
                        null));
            }
            case 7:
                // TimeFilter from a start in epoch millis, parsed from the filter string, up to
                // the current time.
                return queryByFilter(new TimeFilter(Long.parseLong((String) listItem.getFilter()),
                        System.currentTimeMillis(), timeZone));
            case 8:
                return queryGroupMembers(1);
            case 9:
                return queryCountriesNotInGroups();
            case 10:
                return queryGroupByType(1, (short) 3);
            case 11:
                return queryByType(Short.parseShort((String) listItem.getFilter()));
            case 12:
                return queryFriendsOfFriends();
            case 13:
                return queryByTypeForKey(new NodeId((String) listItem.getFilter()), (short) 3);
            case 14: {
                DateFilter dateFilter = (DateFilter) listItem.getFilter();
                // Day ranges include their end, so one millisecond is added to make the
                // PeriodFilter end exclusive.
                DateRange dateRange = DateCodec.toRange(dateFilter);
                return queryByFilter(new PeriodFilter(
                        dateRange.getStart(), dateRange.getEnd() + 1L, dateFilter.getTimeZone()));
            }
            case 15:
            case 16:
            case 17: {
                // The period ends one week, month or year after the start as GregorianCalendar
                // counts it in the default zone, while the filter itself compares in the given
                // zone.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime((Date) listItem.getFilter());
                switch (listItem.getType()) {
                    case 15:
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        break;
                    case 16:
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    case 17:
                        calendar.add(Calendar.YEAR, 1);
                        break;
                }
                return queryByFilter(new PeriodFilter(
                        ((Date) listItem.getFilter()).getTime(), calendar.getTimeInMillis(), timeZone));
            }
            case 18:
                // Area items see only located rows, because queryFiltered selects rows with
                // coordinates.
                return queryFiltered(new AreaFilter((CircleSpec) listItem.getFilter()), false);
            case 20: {
                DateRangeFilter dateRangeFilter = (DateRangeFilter) listItem.getFilter();
                DateRange dateRange = dateRangeFilter.getRange();
                return queryByFilter(new PeriodFilter(
                        dateRange.getStart(), dateRange.getEnd() + 1L, dateRangeFilter.getTimeZone()));
            }
            default:
                return queryAllObjects();
        }
    }

    /**
     * Location filtering switches to queryFilteredObjects without sorting; otherwise every
     * matching row is returned.
     */
    public MediaCursor queryListItem(ListItem item, boolean isLocationFiltered, TimeZone timeZone) {
        if (isLocationFiltered) {
            return queryFilteredObjects(item, false, timeZone);
        }
        return queryPhotos(item, timeZone);
    }

    /**
     * Objects linked in friends_of_friends; that table exists only when group tables were created.
     */
    public MediaCursor queryFriendsOfFriends() {
        return new MediaCursor(getReadableDatabase().rawQuery(
                "SELECT objects.* FROM objects INNER JOIN friends_of_friends " +
                        "ON objects.node_id=friends_of_friends.node_id " +
                        "AND objects.object_id=friends_of_friends.object_id",
                null));
    }

    /**
     * An unknown type yields description_type='null', which matches no row written by
     * insertObject.
     */
    public MediaCursor queryByTypeForKey(NodeId nodeId, short descriptionType) {
        String mediaType = descriptionTypeCode(descriptionType);

        MediaCursor mediaCursor = new MediaCursor(getReadableDatabase().query("objects",
                null,
                "node_id=X'" + nodeId.toHex() + "' AND description_type='" + mediaType + "'",
                null,
                null,
                null,
                null));
        return mediaCursor;
    }

    /**
     * Every row of one description type, all columns.
     */
    public MediaCursor queryByType(short descriptionType) {
        String mediaType = descriptionTypeCode(descriptionType);
        return new MediaCursor(getReadableDatabase().query("objects",
                null,
                "description_type='" + mediaType + "'",
                null,
                null,
                null,
                null));
    }

    /**
     * Inserts or updates the row for one node and record id inside a transaction. An existing row
     * goes through updateObject, which ignores older records; a new row gets no data URI and lopv
     * 0.
     */
    public void saveObject(NodeId nodeKey, ObjectRecord record, long lastRefresh) {
        MediaCursor cursor = null;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "node_id=X'" + nodeKey.toHex() + "' AND " +
                    "object_id=X'" + record.getObjectId().toHex() + "'";
            cursor = new MediaCursor(db.query("objects",
                    null,
                    whereClause,
                    null,
                    null,
                    null,
                    null));

            if (cursor.moveToFirst()) {
                updateObject(cursor, record, lastRefresh);
            } else {
                insertObject(nodeKey, record, lastRefresh, null, 0);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Problem adding/updating object.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Applies a record only if its modified time is not older. Equal times only advance
     * refresh_time, and only when the given one is newer; newer times also overwrite
     * modified_time, lapv, description and, if the point differs, the location fields, clearing
     * place and country. Example: stored modified 100 and refresh 50, with a record at 100 and
     * refresh 80, writes only refresh_time 80; a record at 120 also writes the description.
     * Returns whether any column was written.
     */
    private boolean updateObject(MediaCursor mediaCursor, ObjectRecord record, long refreshTime) {
        GeoPoint geoPoint;
        long oldTime = mediaCursor.getModifiedTime();
        long newTime = record.getModifiedTime();
        if (newTime < oldTime)
            return false;

        ContentValues values = new ContentValues();
        if (refreshTime > mediaCursor.getRefreshTime())
            values.put("refresh_time", refreshTime);

        if (newTime > oldTime) {
            values.put("modified_time", record.getModifiedTime());
            values.put("lapv", record.getPreviewVersion());
            values.put("description", record.getDescription().toBytes());
            geoPoint = record.getPosition();
            GeoPoint oldGeo = mediaCursor.getLocation();
            // Counts as changed when exactly one side is null or when the two points differ by
            // equals.
            if (geoPoint == null && oldGeo != null || (geoPoint != null && !geoPoint.equals(oldGeo))) {
                if (geoPoint == null) {
                    values.putNull("latitude");
                    values.putNull("longitude");
                } else {
                    values.put("latitude", geoPoint.getLocation().getLatitude());
                    values.put("longitude", geoPoint.getLocation().getLongitude());
                }

                if (geoPoint == null || geoPoint.getAccuracy() == null) {
                    values.putNull("accuracy");
                } else {
                    values.put("accuracy", geoPoint.getAccuracy());
                }

                if (geoPoint == null || geoPoint.getTime() == null) {
                    values.putNull("position_time");
                } else {
                    values.put("position_time", geoPoint.getTime());
                }

                values.putNull("country");
                values.putNull("place");
            }
        }

        if (values.size() > 0) {
            getWritableDatabase().update("objects", values,
                    "_id=" + mediaCursor.getLong(mediaCursor.getColumnIndex("_id")),
                    null);
            notifyChanged();
            return true;
        }
        return false;
    }

    /**
     * Joins on node_id and group only, so an object of a node in the group comes back once per
     * matching membership row of that node, filtered to the description type.
     */
    public MediaCursor queryGroupByType(int groupID, short descriptionType) {
        MediaCursor mediaCursor = new MediaCursor(getReadableDatabase().rawQuery(
                "SELECT objects._id,objects.node_id,objects.object_id FROM objects " +
                        "INNER JOIN group_members ON objects.node_id=group_members.node_id " +
                        "AND group_members.group_id=" + groupID +
                        " WHERE objects.description_type='" + descriptionTypeCode(descriptionType) + "'",
                null));
        return mediaCursor;
    }

    /**
     * Object rows that have a membership row in the given group.
     */
    public MediaCursor queryGroupMembers(int groupId) {
        return new MediaCursor(getReadableDatabase().rawQuery(
                "SELECT objects.* FROM objects INNER JOIN group_members " +
                        "ON objects.node_id=group_members.node_id " +
                        "AND objects.object_id=group_members.object_id " +
                        "AND group_members.group_id=" + groupId,
                null));
    }

    /**
     * Collects file URIs across the folder tree. If the folder row for root plus path has no
     * parents, the current URI is a result. Otherwise, for each parent folder URI, a file URI is
     * built under root from the parent's path (percent-encoded after its leading slash) followed
     * by the current URI's path segments, and the search continues from the parent's path, so each
     * chain of parents yields one result.
     */
    private void collectFileUris(String rootUri, Uri uri,
                                  String path, Set<Uri> uris) {
        FolderCursor folderCursor = queryFolder(rootUri + path);
        List<String> parentIds = null;
        // A folder without a row counts as having no parents and ends the chain.
        if (folderCursor.moveToFirst()) {
            parentIds = folderCursor.getParentFolders();
        }
        folderCursor.close();
        if (parentIds == null || parentIds.isEmpty()) {
            uris.add(uri);
            return;
        }

        for (String folderId : parentIds) {
            Uri parentUri = Uri.parse(folderId);
            String pathPart = parentUri.getEncodedPath();
            // The parent's path is re-encoded after dropping its leading slash, and the child's
            // segments are encoded one at a time, so slashes inside segment names stay escaped.
            String newFolderId = rootUri + '/' + PercentEncoder.encode(pathPart.substring(1));
            StringBuilder builder = new StringBuilder(newFolderId);
            for (String part : uri.getPathSegments()) {
                builder.append('/').append(PercentEncoder.encode(part));
            }
            Uri fileUri = Uri.parse(builder.toString());
            collectFileUris(rootUri, fileUri, pathPart, uris);
        }
    }

    @Override
    public Set<Uri> getFolderIds(final Uri dataUri) {
        // Splits the URI into scheme plus authority and the encoded path; the path after its
        // leading slash is percent-encoded to form the starting file URI.
        final String rootUri = dataUri.getScheme() + "://" +
                dataUri.getEncodedAuthority();
        final String pathStart = dataUri.getEncodedPath();
        Set<Uri> fileUris = new HashSet<>();
        collectFileUris(rootUri, Uri.parse(rootUri +
                '/' + PercentEncoder.encode(pathStart.substring(1))), pathStart, fileUris);
        return fileUris;
    }

    /**
     * Records parent folders for content URIs only, writing them through setParentsBatch in
     * batches of 20: 45 URIs write 20, 20 and then 5. Returns every parent id seen.
     */
    public Set<String> collectContentFiles(Set<String> fileUris,
                                           FolderIndex folders) {
        Set<String> documentUris = new HashSet<>();
        Map<String, Set<String>> tmp = new HashMap<>();
        for (String uriStr : fileUris) {
            // Any string not starting with content is skipped and gets no parent update.
            if (!uriStr.startsWith("content")) continue;
            Set<String> parentIds = folders.getList(uriStr);
            documentUris.addAll(parentIds);
            tmp.put(uriStr, parentIds);
            // store in batches of 20 objects
            if (tmp.size() == 20) {
                // Flushing at 20 keeps each transaction short; the batch map is emptied after each
                // write.
                setParentsBatch(tmp);
                tmp.clear();
            }
        }
        if (!tmp.isEmpty()) {
            setParentsBatch(tmp);
        }
        return documentUris;
    }

    /**
     * Sorts by longitude when asked, otherwise the order is left to SQLite.
     */
    private MediaCursor queryObjects(String[] columns, String whereClause, boolean sorted) {
        return new MediaCursor(getReadableDatabase().query(
                "objects", columns, whereClause, null,
                null, null, (sorted ? "longitude" : null)));
    }

    /**
     * Selects located rows in two passes. The first reads only the columns the filter type needs
     * and runs filter.matches in Java; the second requeries the matches by key with the list
     * projection, sorted by longitude when asked. The WHERE groups consecutive matches of one
     * node, e.g. node_id=X'n1' AND object_id IN (X'a',X'b') OR node_id=X'n2' AND object_id IN
     * (X'c'). No match gives object_id IN (), which returns nothing.
     */
    public MediaCursor queryFiltered(ObjectFilter filter, boolean sorted) {
        String[] columns;
        if (filter instanceof PeriodFilter || filter instanceof TimeFilter) {
            columns = new String[] {"node_id", "object_id", "description_type", "description"};
        } else if (filter instanceof AreaFilter) {
            columns = new String[] {"node_id", "object_id", "latitude", "longitude"};
        } else if (filter instanceof FileFilter || filter instanceof ContentFilter) {
            columns = new String[] {"node_id", "object_id", "data"};
        } else {
            columns = OBJECT_COLUMNS;
        }
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query("objects",
                columns, "latitude IS NOT NULL AND longitude IS NOT NULL", null, null, null, null));
        String where = "";
        NodeId lastKey = null;
        while (cursor.moveToNext()) {
            // Rows the filter rejects contribute nothing to the key clause.
            if (!filter.matches(cursor))
                continue;

            NodeId key = cursor.getNodeId();
            ObjectId objectKey = cursor.getObjectId();

            if (lastKey == null) {
                where = "node_id=X'" + key.toHex() + "' AND object_id IN (";
                lastKey = key;
            } else if (lastKey.equals(key)) {
                where += ",";
            } else {
                where += ") OR node_id=X'" + key.toHex() + "' AND object_id IN (";
                // A node seen again after another node opens a new group, which the OR still
                // covers.
                lastKey = key;
            }
            where += "X'" + objectKey.toHex() + "'";
        }
        cursor.close();

        if (where.isEmpty()) {
            where = "object_id IN ()";
        } else {
            where += ") AND latitude IS NOT NULL AND longitude IS NOT NULL";
        }

        return queryObjects(OBJECT_COLUMNS, where, sorted);
    }

    /**
     * Location-filtered form of queryPhotos: every branch keeps only rows with coordinates, and
     * isLocationFiltered is passed on as the sort flag, so results come by longitude when it is
     * set. Types 8 and 9 use the group queries, which always sort by longitude.
     */
    public MediaCursor queryFilteredObjects(ListItem item, boolean isLocationFiltered, TimeZone timeZone) {
        String emptyWhere = "object_id IN ()";
        String whereClause;
        switch (item.getType()) {
            case 1: {
                String data = (String) item.getFilter();
                String scheme = Uri.parse(data).getScheme();
                if (!scheme.equals("gdrive") && !scheme.equals("content")) {
                    return queryFiltered(new FileFilter(data), isLocationFiltered);
                }
                return queryFiltered(new ContentFilter(this, data), isLocationFiltered);
            }

            case 2: {
                // The fragment from loadPlaces may already contain the coordinate test; repeating
                // it does not change the result.
                whereClause = "latitude IS NOT NULL AND longitude IS NOT NULL AND " + item.getFilter();
                return queryObjects(OBJECT_COLUMNS, whereClause, isLocationFiltered);
            }

            case 3: {
                whereClause = "latitude IS NOT NULL AND longitude IS NOT NULL AND " + item.getFilter();
                return queryObjects(OBJECT_COLUMNS, whereClause, isLocationFiltered);
            }

            case 5: {
                String where = "";
                NodeId lastKey = null;
                // Same node grouping as queryByObjectKeys, prefixed with AND and wrapped in
                // parentheses; no keys gives AND object_id IN (), matching nothing.
                for (ClusterItem key : item.getItems()) {
                    if (lastKey == null) {
                        where = " AND (node_id=X'" + key.getNodeId().toHex() + "' AND object_id IN (";
                        lastKey = key.getNodeId();
                    } else if (!lastKey.equals(key.getNodeId())) {
                        where += ") OR node_id=X'" + key.getNodeId().toHex() + "' AND object_id IN (";
                        lastKey = key.getNodeId();
                    } else {
                        where += ",";
                    }

                    where += "X'" + key.getObjectId().toHex() + "'";
                }
                where = !where.isEmpty() ? where + "))" : " AND " + emptyWhere;
                return queryObjects(OBJECT_COLUMNS,
                        "latitude IS NOT NULL AND longitude IS NOT NULL" + where,
                        isLocationFiltered);
            }

            case 6: {
                whereClause = "latitude IS NOT NULL AND longitude IS NOT NULL AND node_id=X'" +
                        item.getNodeId().toHex() + "' AND object_id IN (";
                String objectIds = "";
                boolean isFirst = true;
                for (ObjectId objectId : item.getObjectIds()) {
                    if (!isFirst) {
                        objectIds += ",";
                    }
                    objectIds += "X'" + objectId.toHex() + "'";
                    isFirst = false;
                }
                // An empty id list closes as IN (), which matches no row.
                objectIds = !objectIds.isEmpty() ? objectIds + ")" : ")";
                return queryObjects(OBJECT_COLUMNS, whereClause + objectIds, isLocationFiltered);
            }

            case 7: {
                return queryFiltered(new TimeFilter(Long.parseLong((String) item.getFilter()),
                        System.currentTimeMillis(), timeZone), isLocationFiltered);
            }

            case 8:
                return queryGroupObjects();
            case 9:
                return queryCountriesOutsideGroups();
            case 14: {
                DateFilter dateFilter = (DateFilter) item.getFilter();
                DateRange dateRange = DateCodec.toRange(dateFilter);
                return queryFiltered(new PeriodFilter(
                                dateRange.getStart(), 1L + dateRange.getEnd(), dateFilter.getTimeZone()),
                        isLocationFiltered);
            }
            case 15: {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime((Date) item.getFilter());
                // Adding one WEEK_OF_MONTH moves the date by seven days, as adding WEEK_OF_YEAR
                // does in queryPhotos.
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
                return queryFiltered(new PeriodFilter(
                                ((Date) item.getFilter()).getTime(), calendar.getTimeInMillis(), timeZone),
                        isLocationFiltered);
            }
            case 16: {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime((Date) item.getFilter());
                calendar.add(Calendar.MONTH, 1);
                return queryFiltered(new PeriodFilter(
                                ((Date) item.getFilter()).getTime(), calendar.getTimeInMillis(), timeZone),
                        isLocationFiltered);
            }
            case 17: {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime((Date) item.getFilter());
                calendar.add(Calendar.YEAR, 1);
                return queryFiltered(new PeriodFilter(
                                ((Date) item.getFilter()).getTime(), calendar.getTimeInMillis(), timeZone),
                        isLocationFiltered);
            }
            case 18: {
                return queryFiltered(new AreaFilter((CircleSpec) item.getFilter()), isLocationFiltered);
            }
            case 20: {
                DateRangeFilter rangeFilter = (DateRangeFilter) item.getFilter();
                DateRange dateRange = rangeFilter.getRange();
                return queryFiltered(new PeriodFilter(
                                dateRange.getStart(), 1L + dateRange.getEnd(), rangeFilter.getTimeZone()),
                        isLocationFiltered);
            }

            default: {
                return queryObjects(OBJECT_COLUMNS,
                        "latitude IS NOT NULL AND longitude IS NOT NULL",
                        isLocationFiltered);
            }
        }
    }

    /**
     * The data column, the source URI bytes, of one key.
     */
    public MediaCursor queryData(ClusterItem clusterItem) {
        return new MediaCursor(getReadableDatabase().query(
                "objects",
                new String[]{"data"},
                "node_id=X'" + clusterItem.getNodeId().toHex() + "' AND object_id=X'" +
                        clusterItem.getObjectId().toHex() + "'",
                null,
                null,
                null,
                null));
    }

    /**
     * Memory cache first, then the file on disk; if neither has a preview, a render is queued
     * without a callback and null is returned now.
     */
    public Bitmap getPreview(ClusterItem clusterItem) {
        Bitmap preview = (Bitmap) bitmapCache.get(clusterItem);
        if (preview == null) {
            preview = loadCachedBitmap(clusterItem);
        }
        if (preview == null) {
            photoFiles.enqueue(clusterItem, null);
        }
        return preview;
    }

    /**
     * Null when the row or its data is missing; the stored bytes are the source URI string.
     */
    Bitmap createPreview(ClusterItem clusterItem) {
        MediaCursor cursor = queryData(clusterItem);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        byte[] data = cursor.getData();
        cursor.close();
        if (data == null) {
            return null;
        }
        return renderPreview(clusterItem, new String(data));
    }

    /**
     * Renders and stores a preview when the stored file is not newer than the source. The read
     * lock is held only for the age check, and a refused lock returns null. A missing preview file
     * has lastModified 0, so any source time of 0 or more counts as newer and triggers a render.
     * Remote sources go through the per-host throttle, and a failed check counts as up to date. On
     * success the preview is stored with version plus one and the record saved with that version
     * and a new modified time.
     */
    Bitmap renderPreview(ClusterItem clusterItem, String data) {
        if (!writeLocks.lockRead(clusterItem)) {
            return null;
        }
        File file = photoFile(clusterItem.getNodeId(), clusterItem.getObjectId());
        Uri uri = Uri.parse(data);
        DocumentFile document = null;
        FileHandle handle = null;
        // Remote schemes open a FileHandle, local files and content URIs become DocumentFiles, and
        // any other scheme gets neither and is treated as up to date.
        switch (uri.getScheme()) {
            case "gdrive":
            case "onedrv":
            case "dbx":
            case "ftp":
            case "smb":
                try {
                    handle = FileOps.openFile(context, uri);
                } catch (IOException e) {
                    handle = null;
                }
                break;
            case "file":
                document = DocumentFile.fromFile(new File(uri.getPath()));
                break;
            case "content":
                document = DocumentFile.fromSingleUri(context, uri);
                break;
            default:
                break;
        }
        // the stored preview is rendered again when the source is newer
        boolean outdated;
        if (document != null) {
            // Equal times count as outdated, so both sides reporting 0 still leads to a render.
            outdated = file.lastModified() <= document.lastModified();
        } else if (handle != null) {
            String host = handle.getUri().getHost();
            // A refused retry skips the remote check and treats the preview as current.
            if (throttle.canRetry(host)) {
                try {
                    outdated = file.lastModified() <= handle.getLastModified();
                    if (host != null) {
                        throttle.clearAttempt(host);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    if (host != null) {
                        throttle.recordAttempt(host);
                    }
                    outdated = false;
                }
            } else {
                outdated = false;
            }
        } else {
            outdated = false;
        }
        writeLocks.unlockRead(clusterItem);
        // Past this point an ftp or smb source always has a non-null handle, since a failed
        // openFile left the preview current and returned here.
        if (!outdated) {
            return null;
        }

        // The record supplies the description type and the preview version for the store below.
        MediaCursor cursor = queryObjectByKey(clusterItem);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        ObjectRecord record = cursor.getRecord();
        cursor.close();
        if (record == null || record.getDescription() == null) {
            return null;
        }
        short type = record.getDescription().getType();
        Bitmap bitmap = null;
        if (type == 3) {
            String scheme = uri.getScheme();
            Integer orientation;
            // Orientation comes from the source's EXIF for local, content, smb and ftp photos;
            // cloud thumbnails are taken as upright with orientation 1.
            if (!scheme.equals("dbx") && !scheme.equals("gdrive") && !scheme.equals("onedrv")) {
                InputStream stream;
                if (!scheme.equals("smb") && !scheme.equals("ftp")) {
                    try {
                        stream = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
                    } catch (FileNotFoundException | IllegalArgumentException | IllegalStateException | SecurityException e) {
                        return null;
                    }
                } else {
                    // smb and ftp streams go through the handle and the throttle, recording a
                    // failed open and clearing the host after a successful one.
                    String host = handle.getUri().getHost();
                    if (!throttle.canRetry(host)) {
                        return null;
                    }
                    try {
                        stream = new BufferedInputStream(handle.openInputStream());
                    } catch (IOException e) {
                        if (host != null) {
                            throttle.recordAttempt(host);
                        }
                        return null;
                    }
                    if (host != null) {
                        throttle.clearAttempt(host);
                    }
                }
                try {
                    orientation = MediaMetadataReader.readOrientation(stream);
                    // Values outside the EXIF range 1 to 8 fall back to 1, i.e. no rotation.
                    if (orientation == null || orientation < 1 || orientation > 8) {
                        orientation = 1;
                    }
                } catch (IOException e) {
                    orientation = 1;
                }
                try {
                    stream.close();
                } catch (IOException e) {
                }
            } else {
                orientation = 1;
            }
            switch (scheme) {
                case "gdrive":
                    // Cloud photos use the provider's thumbnail instead of decoding the full file.
                    bitmap = ObjectPreviewHelper.loadDriveThumbnail(context, uri);
                    break;
                case "onedrv":
                    bitmap = ObjectPreviewHelper.loadGraphThumbnail(uri, "large");
                    break;
                case "dbx":
                    bitmap = ObjectPreviewHelper.loadFromProvider(uri, ThumbnailSize.W640H480);
                    break;
                case "ftp":
                case "smb":
                    // rotated images are decoded with swapped bounds
                    if (orientation >= 5) {
                        // EXIF orientations 5 to 8 include a quarter turn, so the stored image's
                        // width maps to the preview's height.
                        bitmap = BitmapUtils.decodeSampledStream(handle, previewHeight, previewWidth);
                        break;
                    }
                    bitmap = BitmapUtils.decodeSampledStream(handle, previewWidth, previewHeight);
                    break;
                default: {
                    ParcelFileDescriptor descriptor;
                    try {
                        // An unopenable descriptor leaves bitmap null; an OutOfMemoryError while
                        // decoding is swallowed the same way, giving no preview.
                        descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                    } catch (FileNotFoundException | SecurityException e) {
                        break;
                    }
                    try {
                        bitmap = orientation >= 5
                                ? BitmapUtils.decodeSampledFileDescriptor(descriptor.getFileDescriptor(), previewHeight, previewWidth)
                                : BitmapUtils.decodeSampledFileDescriptor(descriptor.getFileDescriptor(), previewWidth, previewHeight);
                    } catch (OutOfMemoryError e) {
                    }
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                    }
                    break;
                }
            }
            if (bitmap != null) {
                // Rotation or mirroring is applied after decoding so the stored preview is
                // upright.
                bitmap = BitmapUtils.applyOrientation(bitmap, orientation);
            }
        } else if (type == 5) {
            switch (uri.getScheme()) {
                case "gdrive":
                    bitmap = ObjectPreviewHelper.loadDriveThumbnail(context, uri);
                    break;
                case "onedrv":
                    bitmap = ObjectPreviewHelper.loadGraphThumbnail(uri, "large");
                    break;
                case "dbx":
                    bitmap = ObjectPreviewHelper.loadFromProvider(uri, ThumbnailSize.W640H480);
                    break;
                case "ftp":
                case "smb":
                    try {
                        // The retriever is released on both paths; a failure while releasing after
                        // another failure is attached as suppressed before rethrowing.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(new RemoteMediaSource(context, uri, 1048576, null));
                            bitmap = retriever.getFrameAtTime();
                        } catch (Throwable e) {
                            try {
                                retriever.release();
                            } catch (Throwable e2) {
                                e.addSuppressed(e2);
                            }
                            throw e;
                        }
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        Log.d("ReacherStoreSQLite", e.getLocalizedMessage(), e);
                    }
                    break;
                case "file":
                    // Local video files get their thumbnail from MediaUtils at the preview bounds.
                    bitmap = MediaUtils.getVideoThumbnail(context, new File(uri.getPath()),
                            previewWidth, previewHeight);
                    break;
                case "content":
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(context, uri);
                            bitmap = retriever.getFrameAtTime();
                        } catch (Throwable e) {
                            try {
                                retriever.release();
                            } catch (Throwable e2) {
                                e.addSuppressed(e2);
                            }
                            throw e;
                        }
                        retriever.release();
                    } catch (RuntimeException | IOException e) {
                        // unreadable videos get no preview
                    }
                    break;
                default:
                    break;
            }
        }
        // A stored preview raises the version in both places: storeBitmap writes lopv, and
        // saveObject, through updateObject and the fresh modified time, writes lapv and the
        // description. A failed file store is logged and the record is saved anyway.
        if (bitmap != null) {
            try {
                storeBitmap(clusterItem.getNodeId(), clusterItem.getObjectId(), bitmap,
                        record.getPreviewVersion() + 1);
            } catch (IOException e) {
                Log.d("ReacherStoreSQLite", "Error storing object preview.", e);
            }
            record.setPreviewVersion(record.getPreviewVersion() + 1);
            record.setModifiedTime(System.currentTimeMillis());
            saveObject(clusterItem.getNodeId(), record, System.currentTimeMillis());
        }
        return bitmap;
    }

    /**
     * Totals for the all-items folder. With includeHidden true, both counts and the cover consider
     * located rows only; otherwise counted is every row and located the rows with coordinates. The
     * cover is whichever row SQLite returns first under LIMIT 1, since no ordering is given.
     */
    public PhotoFolder buildSummary(boolean includeHidden) {
        SQLiteDatabase db = getReadableDatabase();
        int counted, located;
        ClusterItem firstKey = null;
        String whereClause = null;
        if (includeHidden) {
            // With every counted row located, the two totals are the same number.
            counted = (int) DatabaseUtils.queryNumEntries(db, "objects",
                    "latitude IS NOT NULL AND longitude IS NOT NULL");
            located = counted;
            whereClause = "latitude IS NOT NULL AND longitude IS NOT NULL";
        } else {
            counted = (int) DatabaseUtils.queryNumEntries(db, "objects");
            located = (int) DatabaseUtils.queryNumEntries(db, "objects",
                    "latitude IS NOT NULL AND longitude IS NOT NULL");
        }
        MediaCursor cursor = new MediaCursor(db.query(
                "objects",
                new String[] {"node_id", "object_id"},
                whereClause,
                null,
                null,
                null,
                null,
                "1"));
        if (cursor.moveToFirst()) {
            firstKey = cursor.getNodeObjectKey();
        }
        cursor.close();
        return new PhotoFolder(0, null, context.getResources().getString(
                StringRes.all_items), counted, located, firstKey);
    }

    /**
     * Video folder holding every video key in cursor order; locatedPermanent counts those with a
     * latitude.
     */
    public ListItem buildVideoSummary() {
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query("objects",
                new String[] {"node_id", "object_id", "latitude"},
                "description_type='" + descriptionTypeCode((short) 5) + "'",
                null,
                null,
                null,
                null));
        // The cursor count sizes the key list, which ends up with one entry per video row.
        int allCounted = cursor.getCount();
        List<ClusterItem> clusterItems = new ArrayList<>(allCounted);
        int locatedPermanent = 0;
        while (cursor.moveToNext()) {
            clusterItems.add(cursor.getNodeObjectKey());
            if (cursor.getLatitude() != null) {
                ++locatedPermanent;
            }
        }
        cursor.close();
        return new PhotoFolder(context.getResources().getString(StringRes.videos),
                clusterItems, locatedPermanent);
    }

    /**
     * Builds the key WHERE clause shared by several queries. Example: keys (N1,a), (N1,b), (N2,c)
     * give node_id=X'N1' AND object_id IN (X'a',X'b') OR node_id=X'N2' AND object_id IN (X'c').
     * Keys of one node separated by another node start a new group, which the OR still covers.
     * Empty input gives object_id IN (), matching nothing. Every element must be a ClusterItem.
     */
    private MediaCursor queryByObjectKeys(Collection keys, String[] profile) {
        String where = "";
        NodeId lastKey = null;
        for (ClusterItem key : (Collection<ClusterItem>) keys) {
            if (lastKey == null) {
                where = "node_id=X'" + key.getNodeId().toHex() + "' AND object_id IN (";
                lastKey = key.getNodeId();
            } else if (!lastKey.equals(key.getNodeId())) {
                where += ") OR node_id=X'" + key.getNodeId().toHex() + "' AND object_id IN (";
                lastKey = key.getNodeId();
            } else {
                where += ",";
            }

            where += "X'" + key.getObjectId().toHex() + "'";
        }
        if (where.isEmpty()) {
            where = "object_id IN ()";
        } else {
            where += ")";
        }

        return new MediaCursor(getReadableDatabase().query("objects",
                profile,
                where,
                null,
                null,
                null,
                null));
    }

    /**
     * Same two passes as queryFiltered, but over all rows, located or not, and without sorting.
     */
    public MediaCursor queryByFilter(ObjectFilter filter) {
        String[] columns;
        if (filter instanceof PeriodFilter || filter instanceof TimeFilter) {
            columns = new String[] {"node_id", "object_id", "description_type", "description"};
        } else if (filter instanceof AreaFilter) {
            columns = new String[] {"node_id", "object_id", "latitude", "longitude"};
        } else if (filter instanceof FileFilter || filter instanceof ContentFilter) {
            columns = new String[] {"node_id", "object_id", "data"};
        } else {
            columns = OBJECT_COLUMNS;
        }
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query("objects",
                columns, null, null, null, null, null));
        String where = "";
        NodeId lastKey = null;
        while (cursor.moveToNext()) {
            if (!filter.matches(cursor))
                continue;

            NodeId key = cursor.getNodeId();

            if (lastKey == null) {
                where = "node_id=X'" + key.toHex() + "' AND object_id IN (";
                lastKey = key;
            } else if (lastKey.equals(key)) {
                where += ",";
            } else {
                where += ") OR node_id=X'" + key.toHex() + "' AND object_id IN (";
                lastKey = key;
            }

            where += "X'" + cursor.getObjectId().toHex() + "'";
        }
        cursor.close();

        if (where.isEmpty()) {
            where = "object_id IN ()";
        } else {
            where += ")";
        }

        return new MediaCursor(getReadableDatabase().query("objects",
                OBJECT_COLUMNS, where, null, null, null, null));
    }

    /**
     * Full row for one key, delegating to queryObject.
     */
    @Override
    public MediaCursor queryObjectByKey(ClusterItem clusterItem) {
        return queryObject(clusterItem.getNodeId(), clusterItem.getObjectId());
    }

    /**
     * Cached per type, location flag and zone, and returned as a copy so callers may change the
     * list. Type 14 groups by day using the stored per-day zones, 17 by year, 16 by month, and any
     * other type uses WeekFolderCreator. Rows without a date are skipped.
     */
    @Override
    public List loadDateGroups(int type, boolean isLocationFiltered, TimeZone timeZone) {
        // Cached lists are copied both on the way out and on the way in, so callers can change
        // what they get without changing the cache.
        List cached = listCache.getCachedForZone(type, isLocationFiltered, timeZone);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        String[] projection;
        String selection;
        // Under location filtering every selected row has coordinates, so the located flags below
        // skip reading latitude, which is projected only in the other branch.
        if (isLocationFiltered) {
            projection = new String[]{"node_id", "object_id", "description_type", "description"};
            selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
        } else {
            projection = new String[]{"node_id", "object_id", "description_type", "description", "latitude"};
            selection = null;
        }
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query("objects",
                projection, selection, null, null, null, null));
        List groups;
        if (type == 14) {
            // Day grouping reads the raw stored date and its zone flag, since DayFolderCreator
            // applies the per-day zones from loadTimezones itself; descriptions of other kinds are
            // skipped. Each grouper is driven as start, queue items, signal the end, then collect.
            DayFolderCreator grouper = new DayFolderCreator(context, loadTimezones(), timeZone);
            grouper.start();
            while (cursor.moveToNext()) {
                CacheEntry description = cursor.getDescription();
                boolean zoned;
                Date date;
                if (description instanceof PhotoDescription) {
                    PhotoDescription photoDescription = (PhotoDescription) description;
                    zoned = photoDescription.isZoned();
                    date = photoDescription.getStoredDate();
                } else if (description instanceof VideoDescription) {
                    VideoDescription videoDescription = (VideoDescription) description;
                    zoned = videoDescription.isZoned();
                    date = videoDescription.getStoredDate();
                } else {
                    continue;
                }
                // The located flag is true for every row under location filtering, else only for
                // rows with a latitude.
                grouper.enqueue(cursor.getNodeObjectKey(), date, zoned,
                        isLocationFiltered || cursor.getLatitude() != null);
            }
            cursor.close();
            grouper.enqueueEnd();
            groups = grouper.buildFolders();
        } else if (type == 17) {
            // Year, month and week groupers take the date already converted to the given zone and
            // skip rows without one.
            YearFolderCreator grouper = new YearFolderCreator(timeZone);
            grouper.start();
            while (cursor.moveToNext()) {
                Date date = cursor.getDate(timeZone);
                if (date == null) continue;
                grouper.enqueue(cursor.getNodeObjectKey(), date, isLocationFiltered || cursor.getLatitude() != null);
            }
            cursor.close();
            grouper.signalEnd();
            groups = grouper.collectFolders();
        } else if (type == 16) {
            MonthFolderCreator grouper = new MonthFolderCreator(timeZone);
            grouper.start();
            while (cursor.moveToNext()) {
                Date date = cursor.getDate(timeZone);
                if (date == null) continue;
                grouper.enqueue(cursor.getNodeObjectKey(), date, isLocationFiltered || cursor.getLatitude() != null);
            }
            cursor.close();
            grouper.stop();
            groups = grouper.collectFolders();
        } else {
            WeekFolderCreator grouper = new WeekFolderCreator(context, timeZone);
            grouper.begin();
            while (cursor.moveToNext()) {
                Date date = cursor.getDate(timeZone);
                if (date == null) continue;
                grouper.add(cursor.getNodeObjectKey(), date, isLocationFiltered || cursor.getLatitude() != null);
            }
            cursor.close();
            grouper.finish();
            groups = grouper.getGroups();
        }
        // The cache stores its own copy, so later changes to the returned list do not reach it.
        listCache.putCachedForZone(type, isLocationFiltered, timeZone, new ArrayList<>(groups));
        return groups;
    }

    /**
     * Groups objects by country, cached under type 3. Each folder's path is a WHERE fragment later
     * passed to queryPhotos and queryFilteredObjects; an empty country is named "-", and rows
     * without a country go to one folder placed first. Items are sorted with
     * WeekFolderCreator.BY_TIME before being added.
     */
    public List loadCountries(boolean isLocationFiltered,
                              TimeZone timeZone) {
        List cached = listCache.getCached(3, isLocationFiltered);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        String filterString = "";

        String[] projection;
        String whereClause;
        if (isLocationFiltered) {
            projection = new String[] {"node_id", "object_id", "country", "description_type", "description"};
            whereClause = "latitude IS NOT NULL AND longitude IS NOT NULL";
        } else {
            projection = new String[] {"node_id", "object_id", "country", "latitude",
                    "description_type", "description"};
            whereClause = null;
        }
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query(
                "objects",
                projection, whereClause, null, null, null, null));
        if (isLocationFiltered) {
            filterString = "latitude IS NOT NULL AND longitude IS NOT NULL AND ";
        }
        Map<String, PhotoFolder> folders = new HashMap<>();
        Map<String, List<PendingItem>> keyLists = new HashMap<>();
        PhotoFolder otherFolder = null;
        List<PendingItem> otherList = null;
        while(cursor.moveToNext()) {
            String country = cursor.getCountry();
            // Under location filtering every row counts as located; otherwise a stored latitude
            // decides.
            boolean located = (isLocationFiltered || cursor.getLatitude() != null);
            if (country == null) {
                if (otherFolder == null) {
                    otherFolder = new PhotoFolder(3, filterString + "country IS NULL",
                            context.getResources().getString(StringRes.no_location),
                            0, 0, null);
                    otherList = new ArrayList<>();
                }
                otherFolder.markLocated(located);
                otherList.add(new PendingItem(cursor.getNodeObjectKey(),
                        cursor.getDate(timeZone), located));
                continue;
            }
            String name = country.isEmpty() ? "-" : country;
            PhotoFolder folder = folders.get(name);
            if (folder == null) {
                // Single quotes are doubled for the SQL literal: a country written O'Land becomes
                // country='O''Land'.
                String path = filterString +
                        "country='" + new String(country).replaceAll("'", "''") + "'";
                folder = new PhotoFolder(3, path, name, 0, 0, null);
                folders.put(name, folder);
                keyLists.put(name, new ArrayList<>());
            }
            folder.markLocated(located);
            keyLists.get(name).add(new PendingItem(cursor.getNodeObjectKey(),
                    cursor.getDate(timeZone), located));
        }
        cursor.close();
        for (Map.Entry<String, List<PendingItem>> entry : keyLists.entrySet()) {
            // Each folder's items are added in time order once all rows have been read.
            entry.getValue().sort(WeekFolderCreator.BY_TIME);
            PhotoFolder folder = folders.get(entry.getKey());
            for (PendingItem pendingItem : entry.getValue()) {
                folder.addItem(pendingItem.item);
            }
        }
        List<PhotoFolder> items = new ArrayList<>(folders.values());
        // Named folders are ordered by ItemComparator before the no-location folder is put in
        // front.
        items.sort(new ItemComparator(true));
        if (otherFolder != null) {
            items.add(0, otherFolder);
            otherList.sort(WeekFolderCreator.BY_TIME);
            for (PendingItem pendingItem : otherList) {
                otherFolder.addItem(pendingItem.item);
            }
        }
        listCache.putCached(3, isLocationFiltered, new ArrayList<>(items));
        return items;
    }

    /**
     * Descending by range end: an item ending at 200 sorts before one ending at 100.
     */
    private static int compare(ListItem item1, ListItem item2) {
        return Long.compare(((DateRangeFilter) item2.getFilter()).getRange().getEnd(),
                ((DateRangeFilter) item1.getFilter()).getRange().getEnd());
    }

    /**
     * Ignores its argument and gives computeIfAbsent a fresh list per band.
     */
    private static List newList(Integer k) {
        return new ArrayList();
    }

    /**
     * Adds each object that lies within the folder's circle. Two checks against twice the radius
     * come first and reject points before the exact distance is compared with the radius itself;
     * each accepted object also marks the folder as located.
     */
    private void matchNearby(List<ObjectArea> objectAreas, PhotoFolder folder) {
        for (ObjectArea objectArea : objectAreas) {
            CircleSpec area = (CircleSpec) folder.getFilter();
            if (GeoPoint2.distanceBound(area.center, objectArea.location) > area.radius * 2.0F) continue;
            if (GeoPoint2.distanceEstimate(area.center, objectArea.location) > area.radius * 2.0F) continue;
            if (GeoPoint2.distance(area.center, objectArea.location) > area.radius) continue;

            folder.addItem(objectArea.key);
            folder.markLocated(true);
        }
    }

    /**
     * Builds one folder per named date range and fills it with photos and videos whose date, in
     * the range's own zone, falls inside the range. Folders are scanned in descending end order,
     * which lets the scan stop early for each object.
     */
    public List buildPhotoGroups(List<NamedEntry> photoGroups, boolean hasLocation) {
        if (photoGroups.isEmpty()) {
            return Collections.emptyList();
        }

        List<ListItem> folders = new ArrayList<>(photoGroups.size());
        Map<DateRange, List<PendingItem>> photoMap = new HashMap<>();
        for (NamedEntry entry : photoGroups) {
            folders.add(PhotoFolder.create(new DateRangeFilter(entry.getTimeZone(), entry.getRange()),
                    entry.getName(), 0, 0, null));

            photoMap.put(entry.getRange(), new ArrayList<>());
        }
        // The early break below relies on this order: once a time lies past a folder's end, every
        // later folder ends earlier still.
        folders.sort(
                (ListItem folder1, ListItem folder2) -> compare(folder1, folder2));

        String[] projection;
        String selection;
        if (hasLocation) {
            projection = new String[]{"node_id", "object_id", "description_type", "description"};
            selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
        } else {
            projection = new String[]{"node_id", "object_id", "description_type", "description", "latitude"};
            selection = null;
        }
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query(
                "objects",
                projection,
                selection,
                null,
                null,
                null,
                null));
        // 24·60·60·1000 milliseconds; the stored time is compared with a day of margin on each
        // side before the zone-specific date is worked out.
        long MILLISECONDS_PER_DAY = 86_400_000L;
        Map<String,Date> timeZoneMap = new HashMap<>();
        while(cursor.moveToNext()) {
            Date timestamp = null;
            CacheEntry description = cursor.getDescription();
            switch (description.getType()) {
                case 3:
                    timestamp = ((PhotoDescription) description).getStoredDate();
                    break;
                case 5:
                    timestamp = ((VideoDescription) description).getStoredDate();
                    break;
            }
            if (timestamp == null) continue;

            long time = timestamp.getTime();
            for (ListItem folder : folders) {
                DateRangeFilter rangeFilter = (DateRangeFilter) folder.getFilter();
                DateRange range = rangeFilter.getRange();
                // For a range [S, E], a stored time of E plus three hours passes this margin and
                // is added only if its zoned date is at most E.
                if (time < range.getStart() - MILLISECONDS_PER_DAY) continue;
                if (time > range.getEnd() + MILLISECONDS_PER_DAY) break;

                TimeZone timeZone = rangeFilter.getTimeZone();
                // The zoned date is computed once per zone ID for the current object; the map is
                // cleared before the next object.
                Date zonedTime = timeZoneMap.get(timeZone.getID());
                if (zonedTime == null) {
                    switch (description.getType()) {
                        case 3:
                            zonedTime = ((PhotoDescription) description).getDate(timeZone);
                            break;
                        case 5:
                            zonedTime = ((VideoDescription) description).getDate(timeZone);
                            break;
                    }
                    if (zonedTime == null) continue;

                    timeZoneMap.put(timeZone.getID(), zonedTime);
                }
                long zonedTimeEstimate = zonedTime.getTime();
                // A zoned date past this folder's end is also past every later folder's end, so
                // the scan stops.
                if (zonedTimeEstimate > range.getEnd()) {
                    break;
                }
                // Only dates from the start onward are added; earlier ones fall through to later
                // folders with earlier ranges.
                if (zonedTimeEstimate >= range.getStart()) {
                    photoMap.get(range).add(new PendingItem(cursor.getNodeObjectKey(), zonedTime,
                            hasLocation || cursor.getLatitude() != null));
                }
            }
            timeZoneMap.clear();
        }
        cursor.close();

        // Items are added in BY_TIME order and each marks its located flag; GroupComparator sets
        // the final folder order.
        for (ListItem folder : folders) {
            List<PendingItem> pendingItems = photoMap.get(((DateRangeFilter) folder.getFilter()).getRange());
            if (pendingItems == null) continue;

            PhotoFolder photoFolder = (PhotoFolder) folder;
            pendingItems.sort(WeekFolderCreator.BY_TIME);
            for (PendingItem pendingItem : pendingItems) {
                photoFolder.addItem(pendingItem.item);
                photoFolder.markLocated(pendingItem.located);
            }
        }
        folders.sort(new GroupComparator());
        return folders;
    }

    /**
     * Object key and coordinates kept per latitude band for matchNearby.
     */
    static class ObjectArea {
        final ClusterItem key;
        final GeoPoint2 location;

        ObjectArea(ClusterItem key, GeoPoint2 location) {
            this.key = key;
            this.location = location;
        }
    }

    /**
     * Gathers the objects within distance of each point, one circle folder per point. Objects are
     * bucketed by (int)(latitude·500), bands 1/500 degree high, and each point checks its own band
     * and the two adjacent ones, so objects beyond those bands are never tested.
     */
    public Map<GeoPoint2, PhotoFolder> nearbyPreviews(List<GeoPoint2> nearby, double distance) {
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query("objects",
                new String[]{"node_id", "object_id", "latitude", "longitude"},
                "latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null));

        // objects bucketed by latitude band
        Map<Integer, List<ObjectArea>> areasMap = new HashMap<>();
        while (cursor.moveToNext()) {
            GeoPoint2 location = cursor.getLatLng();
            ClusterItem clusterItem = cursor.getNodeObjectKey();
            // Example: latitude 48.1234 gives band 24061. Truncation toward zero puts both -0.0019
            // and 0.0019 into band 0, which is therefore twice as high as the others.
            areasMap.computeIfAbsent((int)(location.getLatitude() * 500.0), k -> newList(k)).
                    add(new ObjectArea(clusterItem, location));
        }
        cursor.close();

        Map<GeoPoint2, PhotoFolder> previewsMap = new HashMap<>();
        for (GeoPoint2 location : nearby) {
            PhotoFolder folder = new PhotoFolder(18,
                    new CircleSpec(location, (float)distance), "", 0, 0, null);
            previewsMap.put(location, folder);

            // The point's band is computed the same way, so the three lookups cover about three
            // band heights of latitude.
            int lat = (int)(location.getLatitude() * 500.0);
            if (areasMap.containsKey(lat - 1))
                matchNearby(areasMap.get(lat - 1), folder);
            if (areasMap.containsKey(lat))
                matchNearby(areasMap.get(lat), folder);
            if (areasMap.containsKey(lat + 1))
                matchNearby(areasMap.get(lat + 1), folder);
        }
        return previewsMap;
    }

    /**
     * For each radius in levels, a circle folder around the location; an object counts for every
     * level whose radius is at least its distance, and the farthest such object becomes that
     * level's cover. Empty levels are left out, and a level is dropped when its count equals that
     * of the last kept one: counts 3, 3 and 7 keep the first and third. A null location gives an
     * empty list.
     */
    public List<PhotoFolder> nearestPhotos(GeoPoint2 location, double[] levels) {
        if (location == null) return new ArrayList<>();

        PhotoFolder folders[] = new PhotoFolder[levels.length];
        ListItem previous = null;
        Arrays.fill(folders, null);

        MediaCursor cursor = new MediaCursor(getReadableDatabase().query(
                "objects",
                new String[] {"node_id", "object_id", "latitude", "longitude"},
                "latitude IS NOT NULL AND longitude IS NOT NULL",
                null,
                null,
                null,
                null));
        double[] farthest = new double[levels.length];
        Arrays.fill(farthest, 0.0);
        while (cursor.moveToNext()) {
            // Distance from the given location, compared directly with each level's radius.
            double distance = GeoPoint2.distance(location, cursor.getLatLng());
            for (int i = levels.length - 1; i >= 0; --i) {
                if (distance > levels[i]) continue;

                PhotoFolder folder = folders[i];
                if (folder == null) {
                    // The label joins the radius with " m", so 100.0 gives "100.0 m"; the first
                    // object found becomes the cover.
                    folders[i] = new PhotoFolder(18,
                            new CircleSpec(location, (float)levels[i]), levels[i] + " m",
                            0, 0, cursor.getNodeObjectKey());
                    farthest[i] = distance;
                } else if (distance > farthest[i]) {
                    // A farther object inside the same level replaces the cover.
                    farthest[i] = distance;
                    folder.setCover(cursor.getNodeObjectKey());
                }
                folders[i].markLocated(true);
            }
        }
        cursor.close();

        List<PhotoFolder> photoFolders = new ArrayList<>();
        for (int i = 0; i < levels.length; ++i) {
            PhotoFolder folder = folders[i];
            if (folder == null) continue;
            photoFolders.add(folder);
        }
        // drop levels that hold no more objects than the previous one
        for (Iterator<PhotoFolder> it = photoFolders.iterator(); it.hasNext();) {
            ListItem current = it.next();
            // The comparison is with the last kept level, so a run of equal counts keeps only its
            // first level.
            if (previous == null || current.getCount() != previous.getCount()) {
                previous = current;
            } else {
                it.remove();
            }
        }
        return photoFolders;
    }

    /**
     * Groups objects by place within country, cached under type 2. Folder names are "country,
     * place" with "-" for a missing part, and the path fragment uses IS NULL for a null column and
     * a quoted literal otherwise. Example: place null and country X give the name "X, -" and the
     * path place IS NULL AND country='X'. Rows missing both go to one no-location folder placed
     * first.
     */
    public List loadPlaces(boolean isLocationFiltered,
                           TimeZone timeZone) {
        List cached = listCache.getCached(2, isLocationFiltered);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        PhotoFolder otherFolder = null;

        String[] projection;
        String selection;
        if (isLocationFiltered) {
            projection = new String[]{"node_id", "object_id", "place", "country",
                    "description_type", "description"};
            selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
        } else {
            projection = new String[]{"node_id", "object_id", "place", "country", "latitude",
                    "description_type", "description"};
            selection = null;
        }
        MediaCursor cursor = new MediaCursor(getReadableDatabase().query(
                "objects",
                projection,
                selection,
                null, null, null, null));
        String filterString = "";
        if (isLocationFiltered) {
            filterString = "latitude IS NOT NULL AND longitude IS NOT NULL AND ";
        }
        Map<String, PhotoFolder> folders = new HashMap<>();
        Map<String, List<PendingItem>> keyLists = new HashMap<>();
        List<PendingItem> otherList = null;
        while(cursor.moveToNext()) {
            String country = cursor.getCountry();
            String place = cursor.getPlace();
            // Under location filtering every row counts as located; otherwise a stored latitude
            // decides.
            boolean located = (isLocationFiltered || cursor.getLatitude() != null);
            if (place == null && country == null) {
                if (otherFolder == null) {
                    otherFolder = new PhotoFolder(2, filterString +
                            "place IS NULL AND country IS NULL",
                            context.getResources().getString(StringRes.no_location),
                            0, 0, null);
                    otherList = new ArrayList<>();
                }
                otherFolder.markLocated(located);
                otherList.add(new PendingItem(cursor.getNodeObjectKey(),
                        cursor.getDate(timeZone), located));
            } else {
                // An empty country string shows as "-", like a missing one.
                String countryName = (country != null && !country.isEmpty()) ? country : "-";
                String name;
                if (place != null && !place.isEmpty()) {
                    name = countryName + ", " + place;
                } else {
                    name = countryName + ", -";
                }
                PhotoFolder folder = folders.get(name);
                if (folder == null) {
                    String path;
                    // The path tests for NULL when the column is null, so the folder selects
                    // exactly the rows grouped under its name.
                    if (place == null) {
                        path = filterString + "place IS NULL";
                    } else {
                        path = filterString + "place='" + new String(place).replaceAll("'", "''") + "'";
                    }
                    if (country == null) {
                        path += " AND country IS NULL";
                    } else {
                        path += " AND country='" + new String(country).replaceAll("'", "''") + "'";
                    }
                    folder = new PhotoFolder(2, path, name, 0, 0, null);
                    folders.put(name, folder);
                    keyLists.put(name, new ArrayList<>());
                }
                folder.markLocated(located);
                keyLists.get(name).add(new PendingItem(cursor.getNodeObjectKey(),
                        cursor.getDate(timeZone), located));
            }
        }
        cursor.close();
        for (Map.Entry<String, List<PendingItem>> entry : keyLists.entrySet()) {
            entry.getValue().sort(WeekFolderCreator.BY_TIME);
            PhotoFolder folder = folders.get(entry.getKey());
            for (PendingItem pendingItem : entry.getValue()) {
                folder.addItem(pendingItem.item);
            }
        }
        List<PhotoFolder> items = new ArrayList<>(folders.values());
        items.sort(new ItemComparator(true));
        if (otherFolder != null) {
            items.add(0, otherFolder);
            otherList.sort(WeekFolderCreator.BY_TIME);
            for (PendingItem pendingItem : otherList) {
                otherFolder.addItem(pendingItem.item);
            }
        }
        listCache.putCached(2, isLocationFiltered, new ArrayList<>(items));
        return items;
    }

    /**
     * Groups objects into folders by source location, cached under type 1. gdrive and content
     * objects join every folder listed in their parent_folders, named from the folders table or
     * "-"; path-based schemes use the URI up to the last slash as the folder, named by its last
     * segment.
     */
    public List loadFolderSummaries(boolean isLocationFiltered, TimeZone timeZone) {
        List cached = listCache.getCached(1, isLocationFiltered);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        Map<Object, PhotoFolder> folders = new HashMap<>();
        Map<Object, List<PendingItem>> keyLists = new HashMap<>();
        String whereClause = "data IS NOT NULL";

        String[] projection;
        if (isLocationFiltered) {
            whereClause = whereClause + " AND latitude IS NOT NULL AND longitude IS NOT NULL";
            projection = new String[] {"node_id", "object_id", "data", "parent_folders",
                    "description_type", "description"};
        } else {
            projection = new String[] {"node_id", "object_id", "data", "parent_folders",
                    "description_type", "description", "latitude"};
        }

        MediaCursor cursor = new MediaCursor(getReadableDatabase().query(
                "objects",
                projection,
                whereClause,
                null,
                null,
                null,
                null));
        while(cursor.moveToNext()) {
            byte data[] = cursor.getData();
            if (data == null) continue;
            String filePath = new String(data);

            String scheme = PathUtils.getScheme(filePath);
            if (scheme == null) continue;

            boolean located = (isLocationFiltered || cursor.getLatitude() != null);
            switch(scheme) {
                case "gdrive":
                case "content": {
                    // Objects with no parent folders are left out of the folder list.
                    List<ByteKey> parentFolderIds = cursor.getParentFolderList();
                    if (parentFolderIds == null || parentFolderIds.isEmpty()) break;
                    ClusterItem clusterItem = cursor.getNodeObjectKey();
                    Date timestamp = cursor.getDate(timeZone);
                    for (ByteKey parentFolderId : parentFolderIds) {
                        List<PendingItem> keys = keyLists.get(parentFolderId);
                        if (keys == null) {
                            FolderCursor folderCursor = queryParentFolders(parentFolderId.getBytes(),
                                    new String[]{"folder_name"});
                            String folderName;
                            // A folder without a row, or one with no stored name, is shown as "-".
                            if (!folderCursor.moveToFirst() || (folderName = folderCursor.getFolderName()) == null) {
                                folderName = "-";
                            }
                            folderCursor.close();
                            String folderUri = new String(parentFolderId.getBytes(), Charsets.CHARSET);
                            folders.put(parentFolderId, new PhotoFolder(1,
                                    folderUri, folderName, 0, 0, null));
                            keys = new ArrayList<>();
                            keyLists.put(parentFolderId, keys);
                        }
                        keys.add(new PendingItem(clusterItem, timestamp, located));
                    }
                    break;
                }
                case "onedrv":
                case "dbx":
                case "ftp":
                case "smb":
                case "file": {
                    String prefix = filePath.substring(0, filePath.lastIndexOf('/') + 1);
                    List<PendingItem> keys = keyLists.get(prefix);
                    if (keys == null) {
                        String folderName = "";
                        int i = prefix.indexOf("//", 4);
                        if (i != -1) {
                            i = prefix.indexOf('/', i + 2);
                            if (i != -1) {
                                String p = prefix.substring(i, prefix.length() - 1);
                                folderName = Uri.decode(p.substring(p.lastIndexOf('/') + 1));
                            }
                        }
                        folders.put(prefix, new PhotoFolder(1, prefix, folderName, 0, 0, null));
                        keys = new ArrayList<>();
                        keyLists.put(prefix, keys);
                    }
                    keys.add(new PendingItem(cursor.getNodeObjectKey(), cursor.getDate(timeZone), located));
                    break;
                }
                default:
                    break;
            }
        }
        cursor.close();
        // Map keys are ByteKey folder ids or string prefixes, so both kinds of folder share these
        // maps.
        for (Map.Entry<Object, List<PendingItem>> entry : keyLists.entrySet()) {
            entry.getValue().sort(WeekFolderCreator.BY_TIME);
            PhotoFolder folder = folders.get(entry.getKey());
            for (PendingItem pendingItem : entry.getValue()) {
                folder.addItem(pendingItem.item);
                folder.markLocated(pendingItem.located);
            }
        }
        List<PhotoFolder> items = new ArrayList<>(folders.values());
        items.sort(new ItemComparator(true));
        listCache.putCached(1, isLocationFiltered, new ArrayList<>(items));
        return items;
    }

    /**
     * Queues a cover request for the item; the callback receives the result.
     */
    @Override
    public void requestCover(ListItem item, LoadCallback callback) {
        photoFiles.enqueue(item, callback);
    }

    /**
     * Decodes the cover file under the cover read lock; no file, a refused lock or a decode
     * failure gives null.
     */
    Bitmap loadCoverBitmap(ListItem item) {
        File file = fileFor(item);
        Bitmap bitmap = null;
        if (file != null && file.exists() && readLocks.lockRead(file)) {
            try {
                bitmap = BitmapUtils.decodeFile(file);
            } catch (Exception e) {
            } finally {
                readLocks.unlockRead(file);
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Decodes the preview file under its read lock and keeps bitmapCache in step: a decoded bitmap
     * is cached and a failure drops any cached entry. A refused lock returns null and leaves the
     * cache alone.
     */
    Bitmap loadCachedBitmap(ClusterItem clusterItem) {
        boolean locked = writeLocks.lockRead(clusterItem);
        Bitmap bitmap = null;
        if (locked) {
            File file = photoFile(clusterItem.getNodeId(), clusterItem.getObjectId());
            try {
                bitmap = BitmapUtils.decodeFile(file);
            } catch (Exception e) {
            } finally {
                writeLocks.unlockRead(clusterItem);
            }
            // A missing or undecodable file removes any stale cache entry for the key.
            if (bitmap == null) {
                bitmapCache.remove(clusterItem);
            } else {
                bitmapCache.put(clusterItem, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Deletes the preview file and cache entry, detaches the object from its folders and deletes
     * its row, all inside one transaction.
     */
    public void removeObject(ClusterItem clusterItem) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The file deletion is not part of the transaction and stays done if the row removal
            // later rolls back.
            photoFile(clusterItem.getNodeId(), clusterItem.getObjectId()).delete();
            bitmapCache.remove(clusterItem);
            MediaCursor cursor = queryObjectByKey(clusterItem);
            if (cursor.moveToFirst()) {
                List<String> parentFolders = cursor.getParentFolders();
                if (parentFolders != null) {
                    byte[] data = cursor.getData();
                    if (data != null) {
                        // Folder detachment needs the object's data URI, so objects without one
                        // keep their folder entries.
                        removeFromFolders(new String(data), parentFolders);
                    }
                }
            }
            cursor.close();
            db.delete("objects", "node_id=X'" + clusterItem.getNodeId().toHex() + "' AND object_id=X'" +
                    clusterItem.getObjectId().toHex() + "'", null);
            notifyChanged();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("ReacherStoreSQLite", "Remove object problem.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A cached bitmap is delivered at once and a low-priority request is still queued for the same
     * key; without one, a normal request is queued.
     */
    @Override
    public void loadPreviewAsync(ClusterItem clusterItem, LoadCallback callback) {
        Bitmap bitmap = (Bitmap) bitmapCache.get(clusterItem);
        if (bitmap != null) {
            callback.onLoaded(clusterItem, bitmap, false);
            photoFiles.enqueueLowPriority(clusterItem, callback);
        } else {
            photoFiles.enqueue(clusterItem, callback);
        }
    }
}
