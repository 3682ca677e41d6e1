/*
 * Serves album-art rows from a per-SD-card SQLite database, plus a single auto-download flag,
 * through a content provider. Album-art URIs carry a volume name as their first path segment.
 * getDatabaseForUri maps that name to a DatabaseHelper in mDatabases, which attachVolume fills and
 * detachVolume empties as the mount receiver sees the primary external storage come and go. The
 * auto-download flag never touches SQLite: it is cached in mAutoDownload and persisted to shared
 * preferences by updateDownloadSetting, and query, insert, update and delete each test for that
 * path first. Opening an external database also prunes old database files of the whole
 * application.
 */
package com.htc.musicenhancer.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.htc.musicenhancer.util.Log;

import java.io.File;
import java.util.HashMap;

public class DownloadProvider extends ContentProvider {
    private static final String TAG = "[DownloadProvider]";
    private static final String INTERNAL_VOLUME = "internal";
    private static final String EXTERNAL_VOLUME = "external";

    /**
     * The codes returned here drive every switch below. A URI that matches no pattern yields
     * NO_MATCH and ends in a default branch that throws, except that query first returns null when
     * the volume has no attached database.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ALBUMART = 101;
    private static final int ALBUMART_ID = 102;
    private static final int DOWNLOADSETTING = 501;

    private static final int DATABASE_VERSION = 1;

    public enum STORAGE {
        INTERNAL, EXTERNAL, PHONE,
    }
    /**
     * After files older than the age limit are removed, onOpen keeps deleting the least recently
     * modified database until no more than this many remain.
     */
    private static final int MAX_EXTERNAL_DATABASES = 10;
    /**
     * Sixty days in milliseconds. 60*24*3600 = 5,184,000 fits in an int, and the 1000L factor
     * makes the final product the long 5,184,000,000, which would overflow an int.
     */
    private static final long OBSOLETE_DATABASE_DB = 60 * 24 * 3600 * 1000L;

    /**
     * Attached databases keyed by volume name; attachVolume only ever adds "external". Every
     * access is synchronized on this map, because the mount receiver and provider calls can reach
     * it from different threads.
     */
    private HashMap<String, DatabaseHelper> mDatabases;
    private SharedPreferences mSetting = null;
    /**
     * In-memory copy of the "autodownload" preference, default 0; query answers the setting from
     * this value without rereading preferences.
     */
    private int mAutoDownload = 0;

    static {
        URI_MATCHER.addURI("music", "*/albumart", ALBUMART);
        URI_MATCHER.addURI("music", "*/albumart/#", ALBUMART_ID);
        URI_MATCHER.addURI("music", "*/downloadsetting", DOWNLOADSETTING);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate +");

        // Media broadcasts carry the mount point as a file: URI, so without the data scheme this
        // filter would match none of them.
        IntentFilter iFilter = new IntentFilter(android.content.Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(android.content.Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        getContext().registerReceiver(mUnmountReceiver, iFilter);

        mDatabases = new HashMap<String, DatabaseHelper>();
        mSetting = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The persisted flag is read once here; later changes go through updateDownloadSetting,
        // which keeps this cache and the preference in step.
        mAutoDownload = mSetting.getInt("autodownload", 0);

        String state = Environment.getExternalStorageState();
        // Read-only media is attached too, so album art stays readable from a write-protected
        // card.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            attachVolume(EXTERNAL_VOLUME);
        }

        Log.d(TAG, "onCreate -");
        return true;
    }

    /**
     * Acts only when the broadcast path equals the primary external storage directory; mounts and
     * ejects of any other path are ignored.
     */
    private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.content.Intent.ACTION_MEDIA_EJECT)) {
                Log.d(TAG, "ACTION_MEDIA_EJECT");
                if (intent.getData() != null) {
                    String path = intent.getData().getPath();
                    String sdcardPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    if (path != null && TextUtils.equals(path, sdcardPath)) {
                        // detachVolume reads only the first path segment ("external"), so the
                        // authority part selects nothing; this URI is also the one observers are
                        // notified on.
                        Uri uploadUri = Uri.parse("content://music.downloadalbumart/" + EXTERNAL_VOLUME);
                        detachVolume(uploadUri);
                    }
                }
            } else if (action.equals(android.content.Intent.ACTION_MEDIA_MOUNTED)) {
                Log.d(TAG, "ACTION_MEDIA_MOUNTED");
                if (intent.getData() != null) {
                    String path = intent.getData().getPath();
                    String sdcardPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    if (path != null && TextUtils.equals(path, sdcardPath)) {
                        attachVolume(EXTERNAL_VOLUME);
                    }
                }
            }
        }
    };

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int table = URI_MATCHER.match(uri);
        Log.d(TAG, "query: uri = " + uri + ", selection = " + selection + ", table = " + table);

        Cursor c = null;
        // The setting comes back as a one-row, one-column cursor built from the cache, so this
        // branch works even when no volume is attached.
        if (table == DOWNLOADSETTING) {
            MatrixCursor mc = new MatrixCursor(new String[] {
                DownloadStore.DownloadSetting.AUTO_DOWNLOAD,
            });
            mc.addRow(new Integer[] {
                mAutoDownload,
            });
            c = mc;
            Log.d(TAG, "query: mAutoDownload = " + mAutoDownload);
        } else {
            DatabaseHelper dbTemp = getDatabaseForUri(uri);
            // A volume that is not attached, or a URI with fewer than two path segments, yields a
            // null cursor rather than an exception.
            if (dbTemp == null) {
                Log.e(TAG, "query: null");
            } else {
                SQLiteDatabase db = dbTemp.getReadableDatabase();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                String groupBy = null;
                // An optional ?limit= parameter is passed through as the SQL LIMIT, e.g.
                // .../albumart?limit=20 returns at most 20 rows.
                String limit = uri.getQueryParameter("limit");

                switch (table) {
                case ALBUMART:
                    qb.setTables("albumart");
                    break;
                case ALBUMART_ID:
                    qb.setTables("albumart");
                    // SQLiteQueryBuilder ANDs this id clause with the caller's selection, so the
                    // result is restricted to that one row.
                    qb.appendWhere("_id = " + uri.getPathSegments().get(2));
                    break;
                default:
                    throw new IllegalStateException("Unknown URI: " + uri.toString());
                }

                c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
                if (c != null) {
                    // Cursors watch the request URI, which insert, update and delete notify after
                    // changing rows.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                    Log.d(TAG, "query: " + c.toString());
                } else {
                    Log.d(TAG, "query: null");
                }
            }
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {

        // Only the two album-art URI shapes have a MIME type; the setting URI and anything else
        // throw IllegalStateException.
        if (uri == null) {
            throw new NullPointerException();
        }

        String type = null;
        switch (URI_MATCHER.match(uri)) {
        case ALBUMART:
            type = DownloadStore.AlbumArt.CONTENT_TYPE;
            break;
        case ALBUMART_ID:
            type = DownloadStore.AlbumArt.ENTRY_CONTENT_TYPE;
            break;
        default:
            throw new IllegalStateException("Unknown URI: " + uri.toString());
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri = null;
        Log.d(TAG, "insert + : uri = " + uri);
        int table = URI_MATCHER.match(uri);

        if (table == DOWNLOADSETTING) {
            Integer value = values.getAsInteger(DownloadStore.DownloadSetting.AUTO_DOWNLOAD);
            // The preference is written only if the value differs from the cache. The returned URI
            // is the fixed setting URI, not one with an id.
            updateDownloadSetting(value);

            Log.d(TAG, "insert - : auto download = " + mAutoDownload);
            returnUri = DownloadStore.DownloadSetting.CONTENT_URI;
        } else {
            SQLiteDatabase db;
            DatabaseHelper dbTemp = getDatabaseForUri(uri);
            if (dbTemp == null) {
                Log.d(TAG, "insert -");
                throw new UnsupportedOperationException("Unknown URI: " + uri);
            } else {
                db = dbTemp.getWritableDatabase();
            }

            // Empty values are still sent to SQLite. Because dl_album_id and dl_album_key are NOT
            // NULL, such a row is rejected, insert returns -1 and this method returns null.
            if (values == null) {
                values = new ContentValues();
            }

            switch (table) {
            case ALBUMART:
                // A duplicate dl_album_id or dl_album_key violates the UNIQUE constraints;
                // SQLiteDatabase.insert then returns -1 instead of throwing, which leaves
                // returnUri null.
                long rowID = db.insert("albumart", "", values);
                if (rowID > 0) {
                    returnUri = DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI;
                    returnUri = ContentUris.withAppendedId(returnUri, rowID);
                }

                // Observers are notified only when a row was actually written.
                if (returnUri != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                Log.d(TAG, "insert -");
                break;
            default:
                Log.d(TAG, "insert -");
                throw new UnsupportedOperationException("Invalid URI " + uri.toString());
            }
        }

        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete + : uri = " + uri + " selection = " + selection);
        int rowsDeleted = 0;
        int table = URI_MATCHER.match(uri);
        if (table == DOWNLOADSETTING) {
            // Deleting the setting resets it to 0 and always reports one row, even when the value
            // was already 0.
            updateDownloadSetting(0);
            rowsDeleted = 1;
            Log.d(TAG, "delete - : auto download = " + mAutoDownload);
        } else {
            SQLiteDatabase db;
            DatabaseHelper dbTemp = getDatabaseForUri(uri);
            if (dbTemp == null) {
                Log.d(TAG, "delete -");
                throw new UnsupportedOperationException("Unknown URI: " + uri);
            } else {
                db = dbTemp.getWritableDatabase();
            }

            switch (table) {
            case ALBUMART:
                rowsDeleted = db.delete("albumart", selection, selectionArgs);
                break;
            case ALBUMART_ID:
                String objectID = uri.getPathSegments().get(2);
                // The caller's selection is wrapped in parentheses so that an OR inside it cannot
                // widen the match beyond this _id. For example, "a=1 OR b=2" on id 7 becomes "_id
                // = 7 AND (a=1 OR b=2)".
                String finalWhere = "_id = " + objectID;
                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                rowsDeleted = db.delete("albumart", finalWhere, selectionArgs);
                break;
            default:
                Log.d(TAG, "delete -");
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
            }

            // Notifies even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);

            Log.d(TAG, "delete -");
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update + : uri = " + uri + " selection = " + selection);
        int table = URI_MATCHER.match(uri);
        int count = 0;

        if (table == DOWNLOADSETTING) {
            Integer value = values.getAsInteger(DownloadStore.DownloadSetting.AUTO_DOWNLOAD);
            updateDownloadSetting(value);
            // Reports one row whether or not the stored value actually changed.
            count = 1;
            Log.d(TAG, "update + : autodownload = " + mAutoDownload);
        } else {
            SQLiteDatabase db;
            DatabaseHelper dbTemp = getDatabaseForUri(uri);
            if (dbTemp == null) {
                Log.d(TAG, "update -");
                throw new UnsupportedOperationException("Unknown URI: " + uri.toString());
            } else {
                db = dbTemp.getWritableDatabase();
            }

            switch (table) {
            case ALBUMART:
                count = db.update("albumart", values, selection, selectionArgs);
                break;
            case ALBUMART_ID:
                String objectID = uri.getPathSegments().get(2);
                // Uses the same composition as delete: the _id clause, then the caller's selection
                // in parentheses.
                count = db.update("albumart", values, "_id = " + objectID + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                Log.d(TAG, "update -");
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // Unlike delete, a zero count sends no notification, and neither does an update made
            // inside an open transaction.
            if (count > 0) {
                if (!db.inTransaction()) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }

            Log.d(TAG, "update -");
        }

        return count;
    }

    /**
     * Accepts only target version 1 and throws IllegalArgumentException for any other target or
     * for a downgrade. Both a fresh create (fromVersion 0) and an upgrade drop and recreate
     * albumart, so an upgrade discards all existing rows.
     */
    private static void updateDatabase(SQLiteDatabase db, STORAGE internalOrExternal, int fromVersion, int toVersion) {
        Log.d(TAG, "updateDatabase -");

        if (toVersion != 1) {
            Log.e(TAG, "Illegal update request. Got " + toVersion + ", expected 1");
            throw new IllegalArgumentException();
        }

        if (fromVersion > toVersion) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + fromVersion + " to " + toVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        db.execSQL("DROP TABLE IF EXISTS albumart");
        // dl_album_id and dl_album_key are each UNIQUE and NOT NULL, so each album has one row,
        // and writes that repeat either value fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS albumart (" +
                   "_id INTEGER PRIMARY KEY," +
                   "dl_album_id INTEGER UNIQUE NOT NULL," +
                   "dl_album TEXT," +
                   "dl_album_key TEXT UNIQUE NOT NULL," +
                   "dl_data TEXT," +
                   "dl_data_backup TEXT," +
                   "dl_is_failed INTEGER" +
                   ");");

        Log.d(TAG, "updateDatabase +");
    }

    /**
     * Wraps one database file per volume. SQLiteOpenHelper opens or creates the file lazily on the
     * first getReadableDatabase or getWritableDatabase call, and that is when onCreate, onUpgrade
     * and onOpen run.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;
        private final STORAGE mStorage;

        public DatabaseHelper(Context context, String name, STORAGE storage) {
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
            mStorage = storage;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            updateDatabase(db, mStorage, 0, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            updateDatabase(db, mStorage, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Internal-storage helpers skip the file pruning below.
            if (mStorage == STORAGE.INTERNAL) {
                return;
            }

            File dbFile = new File(db.getPath());
            long now = System.currentTimeMillis();
            // Touching the open file first makes it the most recent by modification time when the
            // pruning below compares files.
            dbFile.setLastModified(now);

            // databaseList covers every database of the application context, not only this
            // provider's, and all of them are subject to pruning.
            String[] oldDBs = mContext.databaseList();
            int count = oldDBs.length;
            // For example, with now = 10,000,000,000 ms, every file last modified before
            // 4,816,000,000 ms is deleted.
            long twoMonthsAgo = now - OBSOLETE_DATABASE_DB;
            for (int i = 0; i < oldDBs.length; i++) {
                File file = mContext.getDatabasePath(oldDBs[i]);
                long time = file.lastModified();
                if (time < twoMonthsAgo) {
                    Log.v(TAG, "Deleting old database " + oldDBs[i]);
                    mContext.deleteDatabase(oldDBs[i]);
                    // Deleted entries are nulled so the count-based pass below skips them, and
                    // count keeps the number still present.
                    oldDBs[i] = null;
                    count--;

                }
            }

            // Each round scans the survivors for the smallest lastModified and deletes that file;
            // 13 remaining files take three rounds to get down to 10.
            while (count > MAX_EXTERNAL_DATABASES) {
                int lruIndex = -1;
                long lruTime = 0;

                for (int i = 0; i < oldDBs.length; i++) {
                    if (oldDBs[i] != null) {
                        long time = mContext.
                                getDatabasePath(oldDBs[i]).
                                lastModified();

                        // lruTime 0 means nothing has been picked yet in this round.
                        if (lruTime == 0 || time < lruTime) {
                            lruIndex = i;
                            lruTime = time;
                        }
                    }
                }

                if (lruIndex != -1) {
                    Log.v(TAG, "Deleting old database " + oldDBs[lruIndex]);
                    mContext.deleteDatabase(oldDBs[lruIndex]);
                    oldDBs[lruIndex] = null;
                    count--;
                }
            }
        }
    }

    private Uri attachVolume(String volume) {
        Log.d(TAG, "attachVolume +");
        // Attaching is allowed only when the caller's pid equals this process's pid; a binder call
        // from another process gets SecurityException.
        if (Process.supportsProcesses() && Binder.getCallingPid() != Process.myPid()) {
            throw new SecurityException("Opening and closing databases not allowed.");
        }

        Context context = getContext();
        synchronized (mDatabases) {
            // An already attached volume keeps its existing helper, which is not recreated.
            if (mDatabases.get(volume) != null) {
                return Uri.parse("content://media/" + volume);
            }

            DatabaseHelper db = null;

            if (INTERNAL_VOLUME.equals(volume)) {
                throw new IllegalArgumentException("We don't support internal volume now");
            } else if (EXTERNAL_VOLUME.equals(volume)) {
                String path = Environment.getExternalStorageDirectory().getPath();
                StorageVolume sv = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(new File(path));
                // The volume UUID, without dashes, is parsed as hex and narrowed to an int, and -1
                // is used when there is no volume or UUID (giving music-external-ffffffff.db). For
                // example, UUID 1234-ABCD gives music-external-1234abcd.db, so each card keeps its
                // own database file.
                int volumeID = (sv == null || sv.getUuid() == null) ? -1 : (int) Long.parseLong(sv.getUuid().replace("-", ""), 16);
                Log.v(TAG, path + " volume ID: " + volumeID);
                String dbName = "music-external" + "-" + Integer.toHexString(volumeID) + ".db";

                // Constructing the helper does not open the file; onCreate and the onOpen pruning
                // wait for the first database access.
                db = new DatabaseHelper(context, dbName, STORAGE.EXTERNAL);
            } else {
                throw new IllegalArgumentException("There is no volume named " + volume);
            }

            mDatabases.put(volume, db);
        }

        Log.v(TAG, "Attached volume - : " + volume);
        return Uri.parse("content://music/" + volume);
    }

    private void detachVolume(Uri uri) {
        if (Process.supportsProcesses() && Binder.getCallingPid() != Process.myPid()) {
            throw new SecurityException("Opening and closing databases not allowed.");
        }

        String volume = uri.getPathSegments().get(0);
        if (INTERNAL_VOLUME.equals(volume)) {
            throw new UnsupportedOperationException("Deleting the internal volume is not allowed");
        } else if (!EXTERNAL_VOLUME.equals(volume)) {
            throw new IllegalArgumentException("There is no volume named " + volume);
        }

        synchronized (mDatabases) {
            DatabaseHelper database = mDatabases.get(volume);
            // Detaching a volume that was never attached does nothing and sends no notification.
            if (database == null) {
                return;
            }

            try {
                // Touching the file stops a recently used card's database from counting as old in
                // later onOpen pruning; getReadableDatabase opens the file if it was not already
                // open.
                File f = new File(database.getReadableDatabase().getPath());
                f.setLastModified(System.currentTimeMillis());
            } catch (Exception e) {
                Log.e(TAG, "Can't touch database file", e);
            }

            try {
                // The map entry is removed before closing, so later requests for this volume find
                // no helper: query returns null and writes throw.
                mDatabases.remove(volume);
                database.close();
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            }
        }

        // Tells observers of the volume URI that its data is gone.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.v(TAG, "Detached volume: " + volume);
    }

    private DatabaseHelper getDatabaseForUri(Uri uri) {
        synchronized (mDatabases) {
            // A URI needs at least two path segments, volume then table, e.g. [external,
            // albumart]. The first selects the helper; an unattached volume gives null, just like
            // a short path.
            if (uri.getPathSegments().size() > 1) {
                return mDatabases.get(uri.getPathSegments().get(0));
            }

            return null;
        }
    }

    private void updateDownloadSetting(int autoDownload) {
        // Locking the preferences object keeps concurrent callers from interleaving the compare,
        // the write and the cache update.
        synchronized (mSetting) {
            // Writes only on change. apply persists asynchronously, while the cache is updated at
            // once, so the next query already sees the new value.
            if (mAutoDownload != autoDownload) {
                SharedPreferences.Editor editor = mSetting.edit();
                editor.putInt("autodownload", autoDownload);
                editor.apply();
                mAutoDownload = autoDownload;
            }
        }
    }
}
