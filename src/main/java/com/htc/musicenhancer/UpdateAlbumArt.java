/*
 * Stores downloaded album art for one album. The image bytes are scaled to a square JPEG file
 * under external storage, and a row keyed by the album id in the DownloadStore album-art table
 * records the file path and a failure counter. start drives each call: it makes sure the folder
 * exists, calls writeFile when the download completed, then queries for an existing row and calls
 * update or insert. One ContentValues object passes through writeFile and then update or insert,
 * so the dl_data path that writeFile adds travels with the counter that those methods add.
 */
package com.htc.musicenhancer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.util.EnhancerUtils;
import com.htc.musicenhancer.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdateAlbumArt
{
    private static final String TAG = "[UpdateAlbumArt]";
    /**
     * Relative folder with a leading slash. start joins it to the external storage root as a File
     * child, while writeFile concatenates it as a string and appends a millisecond timestamp as
     * the file name.
     */
    final private String filePath = "/.htcmusthumbs/com.htc.music.providers.albumarts/albumarts/";
    /**
     * Set true only after mkdirs succeeds. When the folder already exists it stays false, so start
     * repeats the existence check on each call.
     */
    private boolean isFolderExist = false;
    private Context mContext = null;

    public UpdateAlbumArt(Context context)
    {
        mContext = context;
    }

    /**
     * Records the outcome for one album. A null info, a folder that cannot be created or made, or
     * a missing resolver ends the call with no file and no database change.
     */
    public void start(DownloadAlbumInfo downloadAlbumInfo)
    {
        Log.d(TAG, "start updateAlbumArt");

        if (downloadAlbumInfo == null)
        {
            Log.e(TAG, "downloadAlbumArtInfo == null in updateAlbumArt");
            return;
        }

        if (false == isFolderExist)
        {
            try
            {
                File DestDir = new File(Environment.getExternalStorageDirectory(), filePath);

                if (DestDir.exists() == false)
                {
                    if (DestDir.mkdirs() == true)
                    {
                        Log.d(TAG, "Make directory success");
                        isFolderExist = true;
                    }
                    else
                    {
                        Log.e(TAG, "Make directory fail");
                        isFolderExist = false;
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Caught exception in Updatealbumart start. Ex = " + e.getMessage());
                return;
            }
        }

        Log.d(TAG, "update albumart to database albumid = " + downloadAlbumInfo.getAlbumId());
        String whereClause = "";
        ContentValues cv = new ContentValues();
        String album_key = downloadAlbumInfo.getAlbumKey();
        ContentResolver resolver = mContext.getContentResolver();

        if (resolver == null)
        {
            Log.e(TAG, "resolver == null in updateAlbumArt");
            return;
        }

        // The album id goes straight into the selection, and the same clause both finds the
        // existing row and targets it for update.
        whereClause = "dl_album_id = " + downloadAlbumInfo.getAlbumId();
        Cursor existCursor = null;

        try
        {
            // dl_is_failed counts failures since the last success. A failed write, or a download
            // that did not complete, raises the stored value by one, and a saved file resets it to
            // 0. For example, a row holding 2 becomes 3 after another failure. A new row starts at
            // 1 or 0.
            if (downloadAlbumInfo.currentStatus() == DownloadAlbumInfo.STATUS_COMPLETED)
            {
                // writeFile returns null for missing, undecodable or unwritable data; otherwise it
                // returns the path and also puts it into cv.
                String dataPath = writeFile(downloadAlbumInfo.getAlbumArt(), cv);
                downloadAlbumInfo.setAlbumArtPath(dataPath);

                existCursor = queryAlbumCursor(resolver, whereClause);

                if (existCursor != null && existCursor.getCount() > 0)
                {
                    existCursor.moveToFirst();
                    int is_failed = existCursor.getInt(existCursor.getColumnIndexOrThrow("dl_is_failed"));

                    if (dataPath == null)
                    {
                        ++is_failed;
                        update(resolver, cv, whereClause, is_failed);
                    }
                    else
                    {
                        update(resolver, cv, whereClause, 0);
                    }
                }
                else
                {
                    if (dataPath == null)
                    {
                        insert(resolver, cv, downloadAlbumInfo, 1);
                    }
                    else
                    {
                        insert(resolver, cv, downloadAlbumInfo, 0);
                    }
                }
            }
            else
            {
                existCursor = queryAlbumCursor(resolver, whereClause);

                if (existCursor != null && existCursor.getCount() > 0)
                {
                    existCursor.moveToFirst();
                    int is_failed = existCursor.getInt(existCursor.getColumnIndexOrThrow("dl_is_failed"));

                    ++is_failed;
                    update(resolver, cv, whereClause, is_failed);
                }
                else
                {
                    insert(resolver, cv, downloadAlbumInfo, 1);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Caught Exception in UpdateAlbumArt start. Ex = " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // The cursor is closed on every path, including when update or insert throws.
            if (existCursor != null)
            {
                existCursor.close();
            }
        }
    }

    /**
     * Turns raw image bytes into a file and returns its path, or null on failure. The image is
     * decoded as RGB_565 and scaled so its longer side equals EnhancerUtils.getAlbumMaxSize(). It
     * is padded onto a square canvas of that size when needed and saved as JPEG at quality 100. If
     * compression reports failure, the original bytes are written instead. Exceptions from closing
     * streams reach the outer catches and also yield null.
     */
    String writeFile(byte[] bData, ContentValues cv)
    {
        String albumArtPath = null;
        try
        {
            if (bData == null)
            {
                return albumArtPath;
            }

            Log.d(TAG, "write File");
            long timestamp = System.currentTimeMillis();
            albumArtPath = Environment.getExternalStorageDirectory() + filePath + Long.toString(timestamp);

            Bitmap bitmap = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;

            bitmap = BitmapFactory.decodeByteArray(bData, 0, bData.length, opts);
            if (bitmap == null)
            {
                Log.e(TAG, "decodeByteArray error in writeFile");
                return null;
            }

            int maxAlbumSize = EnhancerUtils.getAlbumMaxSize();
            float scale = 0;
            // Scaling fits the longer side to the maximum and can enlarge as well as shrink. If
            // the maximum were 300, a 600x400 image gives scale 0.5 and 300x200, while a 100x150
            // image gives scale 2 and 200x300.
            if (opts.outWidth > opts.outHeight)
            {
                scale = (float) maxAlbumSize / (float) opts.outWidth;
            }
            else
            {
                scale = (float) maxAlbumSize / (float) opts.outHeight;
            }

            int scaleWidth = (int) (opts.outWidth * scale);
            int scaleHeight = (int) (opts.outHeight * scale);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
            // Recycling the full-size decode right away frees its pixel memory before a possible
            // second bitmap is allocated; at a scale of 1 the scaled bitmap is the decode itself.
            if (scaledBitmap != bitmap)
            {
                bitmap.recycle();
            }
            bitmap = scaledBitmap;

            if (scaledBitmap == null)
            {
                Log.e(TAG, "create scaledBitmap error in writeFile");
                return null;
            }

            // center non-square or undersized art on a square canvas
            if (scaleWidth != scaleHeight || scaleWidth < maxAlbumSize)
            {
                Bitmap dstBitmap = Bitmap.createBitmap(maxAlbumSize, maxAlbumSize, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(dstBitmap);
                canvas.drawColor(Color.TRANSPARENT);
                // With a 300 maximum and a 300x200 image, left is 0 and top is 50, leaving equal
                // 50-pixel bands above and below. Truncating the scaled sizes to int can leave a
                // side one pixel short of the maximum, which also sends square art through this
                // padding.
                int left = (maxAlbumSize - scaleWidth) / 2;
                int top = (maxAlbumSize - scaleHeight) / 2;
                canvas.drawBitmap(bitmap, left, top, null);
                // The scaled bitmap is not needed once it is drawn into dstBitmap, so its memory
                // is released before the JPEG is encoded.
                bitmap.recycle();
                bitmap = dstBitmap;
            }

            boolean bCompressed = false;
            BufferedOutputStream bitmapStream = null;

            try
            {
                bitmapStream = new BufferedOutputStream(new FileOutputStream(albumArtPath, true));
                bCompressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
                bitmapStream.flush();
            }
            catch (FileNotFoundException e)
            {
                Log.w(TAG, "FileNotFoundException in bitmapStream. Ex = " + e.getMessage());
            }
            catch (IOException e)
            {
                Log.w(TAG, "IO exception in new bitmapStream. Ex = " + e.getMessage());
            }
            finally
            {
                if (bitmapStream != null)
                {
                    bitmapStream.close();
                }
            }

            if (bCompressed == true)
            {
                Log.d(TAG, "compressed success");
            }
            else
            {
                // The downloaded bytes are stored unchanged here, so the file then holds the
                // original encoding and size rather than the scaled square.
                Log.d(TAG, "compressed fail. write the data directly");
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(albumArtPath, true);
                    fos.write(bData);
                    fos.flush();
                }
                catch (FileNotFoundException e)
                {
                    Log.w(TAG, "FileNotFoundException in new File. Ex = " + e.getMessage());
                    e.printStackTrace();
                    albumArtPath = null;
                }
                catch (IOException e)
                {
                    Log.w(TAG, "IO exception in new FileOutputStream. Ex = " + e.getMessage());
                    e.printStackTrace();
                    albumArtPath = null;
                }
                finally
                {
                    if (fos != null)
                    {
                        fos.close();
                    }
                }
            }

            // Reached even when the fallback write failed, in which case dl_data is put as null.
            // On the early returns above, cv gets no dl_data at all, so a later update leaves the
            // stored path untouched.
            cv.put("dl_data", albumArtPath);
            Log.d(TAG, "write File complete");
        }
        catch (IOException e)
        {
            albumArtPath = null;
            Log.d(TAG, "Caught IOException in writeFile. Ex = " + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e)
        {
            albumArtPath = null;
            Log.d(TAG, "Caught Other Exception in writeFile. Ex = " + e.getMessage());
            e.printStackTrace();
        }

        return albumArtPath;
    }

    /**
     * Returns the matching rows with their id, stored path and failure count. The caller owns the
     * cursor and must close it, which start does in its finally block.
     */
    Cursor queryAlbumCursor(ContentResolver resolver, String whereClause)
    {
        String[] cols = new String[]
        {
            "_id", "dl_data",
                "dl_is_failed", };

        Cursor cursor = resolver.query(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, cols, whereClause, null, null);

        return cursor;
    }

    /**
     * Adds the failure count to values, which may already carry dl_data from writeFile, and
     * applies them to every row matching whereClause.
     */
    void update(ContentResolver resolver, ContentValues values, String whereClause, int isFailed)
    {
        Log.i(TAG, "UpdateAlbumArt update");

        values.put("dl_is_failed", isFailed);
        resolver.update(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, values, whereClause, null);
    }

    /**
     * Builds a new row from values plus the count, album key, album id and the album name read
     * from the track cursor's current row, so that cursor must already be positioned on a row. Any
     * exception while reading the name or inserting is logged, and no row is added.
     */
    void insert(ContentResolver resolver, ContentValues values, DownloadAlbumInfo info, int isFailed)
    {
        Log.i(TAG, "UpdateAlbumArt insert");

        values.put("dl_is_failed", isFailed);
        values.put("dl_album_key", info.getAlbumKey());
        values.put("dl_album_id", info.getAlbumId());
        try
        {
            Cursor trackCursor = info.getTrackCursor();
            String album = trackCursor.getString(trackCursor.getColumnIndex("album"));
            values.put("dl_album", album);
            resolver.insert(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, values);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Caught an exception in insert. Ex = " + e.getMessage());
            e.printStackTrace();
        }
    }
}
