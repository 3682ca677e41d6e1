/*
 * Exercises the download provider through a ContentResolver on two URIs: the album-art table,
 * addressed as a whole or by row, and the auto-download setting. It also checks that the external
 * album-art database is tied to external storage, absent while storage is not mounted, and
 * attached or detached by the media-mounted and media-eject broadcasts. The helpers read one
 * column from a cursor that must hold exactly one row, or count rows, and always close the cursor.
 */
package com.htc.musicenhancer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private static final Uri ALBUMART = DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI;
    private static final Uri SETTING = DownloadStore.DownloadSetting.CONTENT_URI;

    // Album-art rows by the table and by id, and the auto-download setting.
    @Test
    public void albumArtRowsAndAutoDownloadSettingThroughDownloadStoreUris() {
        // Mounted before the provider's first use, so its external database exists from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The insert returns a per-row URI, which is used below to read, update and delete row 7
        // by itself.
        Uri seven = resolver.insert(ALBUMART, row(7));
        resolver.insert(ALBUMART, row(8));
        assertEquals("key7", string(resolver.query(seven, null, null, null, null), "dl_album_key"));
        assertEquals("key8", string(resolver.query(ALBUMART, null, "dl_album_id = 8", null, null), "dl_album_key"));

        ContentValues art = new ContentValues();
        art.put("dl_data", "/art/new");
        assertEquals(1, resolver.update(seven, art, null, null));
        assertEquals("/art/new", string(resolver.query(ALBUMART, null, "dl_album_id = 7", null, null), "dl_data"));
        art.put("dl_is_failed", 2);
        // An update on the table URI takes a selection with arguments. Row 8 now holds both the
        // new path and a failure count of 2.
        assertEquals(1, resolver.update(ALBUMART, art, "dl_album_id = ?", new String[] { "8" }));
        assertEquals("2", string(resolver.query(ALBUMART, null, "dl_album_id = 8", null, null), "dl_is_failed"));

        assertEquals(1, resolver.delete(seven, null, null));
        assertEquals(1, resolver.delete(ALBUMART, "dl_album_id = 8", null));
        // After both deletes the table is empty.
        assertEquals(0, count(resolver.query(ALBUMART, null, null, null, null)));

        // With no setting ever written, auto download reads as 0.
        assertEquals("0", string(resolver.query(SETTING, null, null, null, null), "auto_download"));
        resolver.insert(SETTING, setting(1));
        assertEquals("1", string(resolver.query(SETTING, null, null, null, null), "auto_download"));
        resolver.update(SETTING, setting(0), null, null);
        assertEquals("0", string(resolver.query(SETTING, null, null, null, null), "auto_download"));
        resolver.insert(SETTING, setting(1));
        // Deleting the setting brings it back to 0, not to the 1 just inserted.
        resolver.delete(SETTING, null, null);
        assertEquals("0", string(resolver.query(SETTING, null, null, null, null), "auto_download"));
    }

    // No external database while storage is away at create; attached on media-mounted,
    // detached on media-eject, and its rows are back on the next mount.
    @Test
    public void externalVolumeFollowsMountAndEject() {
        // Storage is not mounted at create, so there is no external database and the query returns
        // no cursor.
        assertNull(resolver.query(ALBUMART, null, null, null, null));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        resolver.insert(ALBUMART, row(7));
        assertEquals(1, count(resolver.query(ALBUMART, null, null, null, null)));

        broadcast(Intent.ACTION_MEDIA_EJECT);
        // After an eject the external database is detached, and queries return null again.
        assertNull(resolver.query(ALBUMART, null, null, null, null));

        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        // On remount row 7 is back, so the rows outlive the detach.
        assertEquals(1, count(resolver.query(ALBUMART, null, null, null, null)));
    }

    /**
     * Media broadcasts carry the external storage directory as a file URI. Idling delivers them to
     * the provider's receiver before the test continues.
     */
    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ContentValues row(int albumId) {
        ContentValues values = new ContentValues();
        values.put("dl_album_id", albumId);
        values.put("dl_album_key", "key" + albumId);
        values.put("dl_data", "/art/" + albumId);
        values.put("dl_is_failed", 0);
        return values;
    }

    private static ContentValues setting(int autoDownload) {
        ContentValues values = new ContentValues();
        values.put("auto_download", autoDownload);
        return values;
    }

    private static String string(Cursor c, String column) {
        try {
            // Asserts exactly one row, so a selection that matches several rows fails here instead
            // of reading the first.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        } finally {
            c.close();
        }
    }

    private static int count(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
