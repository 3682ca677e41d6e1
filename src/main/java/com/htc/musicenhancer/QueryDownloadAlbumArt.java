/*
 * Finds albums in the device media store whose cover art is missing or smaller than 450 by 450
 * pixels and that have no usable record in the app's download store, and hands them to a
 * registered listener together with cursors over their tracks. A scan runs on one background
 * thread. start launches it; the runnable reads every album, filters candidates into a shared list
 * and attaches a track cursor to each; completeQuery then delivers the list as an array along with
 * a count of albums skipped for earlier failures. queryAlbumId is a separate synchronous path that
 * builds a single entry for one album and reports it on the caller's thread. The listener must be
 * registered before either path runs, or results are dropped.
 */
package com.htc.musicenhancer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.util.EnhancerUtils;
import com.htc.musicenhancer.util.Log;

import java.util.ArrayList;

/**
 * Query if there are any album arts downloaded before. Update mDownloadAlbumInfo if there is new album art we want to download.
 */
public class QueryDownloadAlbumArt {

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Private Members ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private final static String TAG = "[QueryDownloadAlbumArt]";
    
    /**
     * Art is treated as too small when either side is below its minimum, so 500 by 300 qualifies
     * for download while exactly 450 by 450 does not.
     */
    private final static int MINIMUM_ALBUMART_HEIGHT = 450;
    private final static int MINIMUM_ALBUMART_WIDTH = 450;
    /**
     * Threshold compared against the stored dl_is_failed value; any value of 1 or more counts as
     * an earlier failed download.
     */
    private final static int FAIL_COUNT = 1;
    
    /**
     * Filled by the scan thread and cleared by start; entries hold open track cursors until the
     * listener or completeQuery takes care of them.
     */
    private ArrayList<DownloadAlbumInfo> mDownloadAlbumInfo = new ArrayList<DownloadAlbumInfo>();
    private OnCompletedListener mOnCompletedListener;
    private Thread mQueryThread = null;
    private Context mContext = null;
    /**
     * Checked only in completeQuery, so a cancelled scan still runs every query to the end and
     * only skips delivery.
     */
    boolean mStop = false;
    
    /**
     * Counts albums skipped because an earlier download failed while auto update is on; reset at
     * the start of each scan.
     */
    private int mFailCount = 0;
    
    /**
     * The single-item callback runs on the thread that called queryAlbumId, while the array
     * callback runs on the scan thread; either way the receiver gets the open track cursors.
     */
    interface OnCompletedListener {
        void onCompleted(DownloadAlbumInfo downloadAlbumInfo);
        void onCompleted(DownloadAlbumInfo[] downloadAlbumInfo, int failCount);
    }
    
    /**
     * The context supplies the content resolver for every query and the auto-update setting used
     * in checkIfDownloadedBefore.
     */
    QueryDownloadAlbumArt (Context context) {
        mContext = context;
    }

    public void start() {
        // mQueryThread is cleared only by completeQuery at the end of a scan, so calling start
        // while a scan is running is ignored rather than starting a second one.
        if (null == mQueryThread) {
            mStop = false;
            mDownloadAlbumInfo.clear();
            mQueryThread = new Thread(new QueryDownloadAlbumRunnable());
            mQueryThread.start();
        }
    }
    
    /**
     * Runs on the caller's thread. It reads the album's key, opens a cursor over that album's
     * tracks and passes both to the listener, which then owns the track cursor; the album cursor
     * is closed here. It returns -1 on every path, and on a missing album or any exception it only
     * logs.
     */
    public int queryAlbumId(int albumId, int searchingAudioId) {
        String selection = BaseColumns._ID + " = " + albumId;
        Cursor cursor = doQueryDownloadAlbumArt(selection);
        try {
            if (null != cursor && cursor.moveToFirst()) {
                String albumPath = cursor.getString(cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM_ART));
                String albumKey = cursor.getString(cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM_KEY));
                
                selection = AudioColumns.ALBUM_ID + " = " + albumId;
                final String[] album_cols = new String[] {
                        AudioColumns.DATA,                   // 0
                        AudioColumns.ALBUM,                  // 1
                        AudioColumns.ARTIST,                 // 2 
                        AudioColumns.TITLE,                  // 3
                        BaseColumns._ID                      // 4
                };
                
                Cursor trackCursor = query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, album_cols, selection,
                        null, null);
                DownloadAlbumInfo downloadAlbumInfo = new DownloadAlbumInfo();
                downloadAlbumInfo.setAlbumId(albumId);
                downloadAlbumInfo.setAlbumKey(albumKey);
                downloadAlbumInfo.setTrackCursor(trackCursor);
                downloadAlbumInfo.setSearchingAudioId(searchingAudioId);
                
                if (null != mOnCompletedListener) {
                    mOnCompletedListener.onCompleted(downloadAlbumInfo);
                }
            } else {
                Log.w(TAG, "Cursor error in queryAlbumId");
            }
        } catch (Exception ex) {
            Log.w(TAG, "Caught exception in queryAlbumId. Ex = " + ex.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // The value does not depend on whether the album was found or delivered.
        return -1;
    }
    
    
    /**
     * The same query as queryAlbumId with no particular track to search.
     */
    public void startQueryCurrentAlbum(int albumId) {
        // -1 stands for no particular track, so the listener receives the album with no searched
        // audio id.
        queryAlbumId(albumId, -1);
    }
    
    public void cancel() {
        // Does nothing when no scan thread exists or it has already finished, so a later start is
        // not affected by a stale flag.
        if (null != mQueryThread && mQueryThread.isAlive() ) {
            mStop = true;
        }
    }
    
    public void registerOnCompletedListener(OnCompletedListener listener) {
        mOnCompletedListener = listener;
    }
    
    /**
     * Returns null when the resolver is missing or the query throws one of the three caught
     * exceptions; for UnsupportedOperationException c was never assigned, so it stays null as
     * well. Callers therefore test for null rather than catching.
     */
    private Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        try {

            ContentResolver r = context.getContentResolver();
            if (r == null) {
                return null;
            }
            c = r.query(uri, projection, selection, selectionArgs, sortOrder);

        } catch (UnsupportedOperationException ex) {
        }catch (IllegalStateException ex) {
            Log.e(TAG, "error IllegalStateException", ex);
            c = null;
        } catch (SQLiteException ex) {
            Log.e(TAG, "error SQLiteException",ex);
            c = null;
        }
        return c;
    }
    
    private Cursor doQueryDownloadAlbumArt(String selection) {
        Cursor cursor = null;
        if (null == mDownloadAlbumInfo) {
            Log.d("[EnhancerService]", "mDownloadAlbumInfo == null ");
        } else {
            try {
                
                final String[] cols = new String[] {
                        BaseColumns._ID,                  // 0 album id
                        AlbumColumns.ALBUM_ART,           // 1 path for album art
                        AlbumColumns.ALBUM_KEY            // 2 album key
                };
                String sortOrder = AlbumColumns.ALBUM_KEY;
                // A null selection reads every album; rows come back ordered by album key with id,
                // art path and key columns, matching the names extractAlbumInfoFromCursor looks
                // up.
                cursor = query(mContext, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols, selection, null, sortOrder);
            } catch (Exception ex) {
                Log.w("[EnhancerService]", "Caught exception in doQueryDownloadAlbumArt = " + ex.getMessage());
            }
        }
        return cursor;
    }
    
    /**
     * For each album row it decides whether to download: it does when no art path is stored, or
     * when the decoded bounds are under the minimum. It then asks checkIfDownloadedBefore and
     * queues the album only if no earlier download record applies. An exception on any row stops
     * the loop, but entries already queued are kept.
     */
    private void extractAlbumInfoFromCursor(Cursor cursor) {

        try {
            if (null != cursor) {
                boolean needToDownloadAlbumArt = false;
                int albumId = -1;
                String albumPath = null;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        needToDownloadAlbumArt = false;
                        albumId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                        albumPath = cursor.getString(cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM_ART));
                        String albumKey = cursor.getString(cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM_KEY));
                        
                        // Album art not exists
                        if (null == albumPath) {
                            needToDownloadAlbumArt = true;
                        } else {
                            
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            // Only the header is read, so outWidth and outHeight are filled
                            // without allocating pixels; on a decode error they are -1, which is
                            // below the minimum, so an unreadable file also triggers a download.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(albumPath, options);
                            assert (null == options);
                            
                            // Album art is smaller than 450 * 450
                            if (null != options 
                                    && (options.outHeight < MINIMUM_ALBUMART_HEIGHT 
                                    || options.outWidth < MINIMUM_ALBUMART_WIDTH)) {
                                needToDownloadAlbumArt = true;
                            }
                        }
                        
                        if (needToDownloadAlbumArt) {
                            boolean downloaded = checkIfDownloadedBefore(albumId, albumKey);
                            if (!downloaded) {
                                addDownloadAlbumArtInfo(albumId, albumKey);
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "caught extractAlbumInfoFromCursor ex = " + ex.getMessage());
        }
    }
    
    /**
     * Do we download album info before? This is for preventing downloading dead links 
     */
    private boolean checkIfDownloadedBefore(int albumId, String albumKey) {
        ContentResolver resolver = mContext.getContentResolver();
        
        if (resolver == null) {
            Log.e(TAG, "resolver == null in checkIfDownloadedBefore");
            return false;
        } else {
            final String[] cols = new String[] {
                    "dl_data",              // 0 album art path
                    "dl_data_backup",       // 1 album art backup path
                    "dl_is_failed",         // 2 download failed? 
                    "dl_album_key"          // 3 album key
            };     
            Cursor cursor = null;
            boolean downloaded = false;
            try {
                String selection = "dl_album_id" + " = " + albumId;
                cursor = resolver.query(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, cols, selection, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    String queryAlbumKey = cursor.getString(cursor.getColumnIndexOrThrow("dl_album_key"));
                    if (null == queryAlbumKey || !queryAlbumKey.equals(albumKey)) 
                        downloaded = false;
                    
                    int isFail = cursor.getInt(cursor.getColumnIndexOrThrow("dl_is_failed"));
                    
                    // Download failed before
                    if (isFail >= FAIL_COUNT) {
                        if (EnhancerUtils.isAutoUpdateEnabled(mContext)) {
                            downloaded = true;
                            mFailCount++;
                        }
                    } else {
                        String albumPath = cursor.getString(cursor.getColumnIndexOrThrow("dl_data"));
                        
                        // Album art path is not empty
                        if (null != albumPath && albumPath.length() > 0) {
                            downloaded = true;
                        } else {
                            String albumPathBackup = cursor.getString(cursor.getColumnIndexOrThrow("dl_data_backup"));
                            if (null != albumPathBackup && albumPathBackup.length() > 0) {
                                downloaded = true;
                            }
                        } 
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "caught exception in checkIfDownloadedBefore. EX = " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return downloaded;
        }
    }
    
    /**
     * Attaches a track cursor for each queued album, matched by album id; a null cursor is stored
     * when the query fails. An exception stops the loop, leaving later entries without a cursor.
     */
    private void doQueryDownloadAlbumArtTrack() {
        if (null != mDownloadAlbumInfo) {
            try {
                if (mDownloadAlbumInfo.size() > 0) {
                    StringBuilder selection = new StringBuilder();
                    final String[] album_cols = new String[] {
                            AudioColumns.DATA,                   // 0
                            AudioColumns.ALBUM_ID,               // 1 
                            AudioColumns.ALBUM_KEY,              // 2 
                            AudioColumns.ALBUM,                  // 3
                            AudioColumns.ARTIST,                 // 4
                            AudioColumns.TITLE                   // 5
                    };
                
                    // Get audio track info by Album ID      
                    for (int i = 0; i < mDownloadAlbumInfo.size(); i++) {

                        // The builder is reused, so it is emptied before each album's selection is
                        // written.
                        selection.delete(0, selection.length());
                        selection.append(AudioColumns.ALBUM_ID + " = "
                                + mDownloadAlbumInfo.get(i).getAlbumId());
                        Cursor trackCursor = query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, album_cols,
                                selection.toString(), null, null);
                        mDownloadAlbumInfo.get(i).setTrackCursor(trackCursor);
                    }
                }
            } catch (Exception ex) { 
                Log.w("[EnhancerService]", "Caught exception in doQueryDownloadAlbumArt = " + ex.getMessage());
            }
        }
    }
    
    /**
     * Entries get only id and key here; track cursors are added later by
     * doQueryDownloadAlbumArtTrack.
     */
    private void addDownloadAlbumArtInfo(int albumId, String albumKey) {
        DownloadAlbumInfo downloadAlbumInfo = new DownloadAlbumInfo();
        downloadAlbumInfo.setAlbumId(albumId);
        downloadAlbumInfo.setAlbumKey(albumKey);
        mDownloadAlbumInfo.add(downloadAlbumInfo);
    }
    
    private void completeQuery()
    {
        // A cancelled scan delivers nothing and closes the track cursors it opened, but
        // mQueryThread is still cleared so a new scan can start.
        if (null != mOnCompletedListener && !mStop) {
            mOnCompletedListener.onCompleted(mDownloadAlbumInfo.toArray(new DownloadAlbumInfo[mDownloadAlbumInfo.size()]), mFailCount);
        } else {
            // The same path is taken when no listener is registered, so open track cursors are
            // never left behind.
            for (DownloadAlbumInfo info : mDownloadAlbumInfo) {
                info.closeTrackCursor();
            }
        }
        mQueryThread = null;
    }
    
    class QueryDownloadAlbumRunnable implements Runnable {

        @Override
        public void run() {
            // Fail counts are per scan; without this reset they would build up across repeated
            // starts.
            mFailCount = 0;
            Cursor cursor = doQueryDownloadAlbumArt(null);
            // If the album query fails, the list stays empty from start, and completeQuery still
            // runs so the listener gets an empty array and the thread slot is freed.
            if (null != cursor) {
                extractAlbumInfoFromCursor(cursor);
                doQueryDownloadAlbumArtTrack();
                // The album cursor is closed only after both passes, since
                // extractAlbumInfoFromCursor reads through it and the track pass depends on the
                // list it builds.
                cursor.close();
            }
            completeQuery();
        }
    }
    
}
