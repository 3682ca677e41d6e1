/*
 * Static helpers for the enhancer service: a fixed album size limit, a read of the auto_download
 * setting from the download settings provider, and a check of the active network through
 * ConnectivityManager.
 */
package com.htc.musicenhancer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.musicenhancer.provider.DownloadStore;

public class EnhancerUtils {
    public static int getAlbumMaxSize() {
        return 512;
    }
    /**
     * Reads auto_download from the first row, and any positive value counts as enabled; a null
     * cursor, an empty result or any exception leaves value at 0, so a stored 1 returns true while
     * 0 or -1 returns false.
     */
    public static boolean isAutoUpdateEnabled(Context context) {
        boolean enabled = false;
        ContentResolver resolver = context.getContentResolver();
        String[] columns = new String[] {
                "auto_download"
        };
        int value = 0;

        try {
            Cursor cursor = resolver.query(DownloadStore.DownloadSetting.CONTENT_URI, columns,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getInt(0);
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Log.e("[EnhancerService]", "isAutoUpdateEnabled ex = " + ex.getMessage());
        }

        enabled = (value > 0);

        return enabled;
    }

    /**
     * Returns true unless there is an active network that reports connected; a missing
     * ConnectivityManager, no active network or a disconnected one all return true.
     */
    public static boolean isConnectionFail(Context context) {
        boolean connectionFail = true;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connectionFail = false;
            } else {
                connectionFail = true;
                Log.w("[EnhancerService]", "Network is not connected : activeNetworkInfo = "
                        + activeNetworkInfo);
            }

        } else {
            Log.e("[EnhancerService]", "Can't get connectivitManager");
        }

        return connectionFail;
    }
}
