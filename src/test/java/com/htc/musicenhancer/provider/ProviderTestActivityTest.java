/*
 * Drives each item of ProviderTestActivity's options menu against the download store and checks
 * both the text it shows and the rows it leaves. Storage is mounted and announced first so the
 * store has its external database. Two empty track files give the media provider two albums to
 * copy from. Menu items are clicked by index, and the main looper is idled after each step whose
 * result is read.
 */
package com.htc.musicenhancer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.htc.musicenhancer.R;
import com.htc.musicenhancer.standin.MediaProviderStandIn;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTestActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads one column of one row through its id URI. String.valueOf turns a null column into
     * "null", and a missing row gives "no row".
     */
    private String row(ContentResolver resolver, int id, String column) {
        try (Cursor c = resolver.query(Uri.parse(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI + "/" + id),
                new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "no row";
        }
    }

    @Test
    public void eachMenuItemDoesWhatItsMethodSays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mount broadcast is what attaches the store's external database, so it must come
        // before any store access.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        // Empty files are enough for the scan, which gives the two albums "album one" and "album
        // two".
        for (String track : new String[] {"Artist A/Album One/One.wav", "Artist B/Album Two/Two.wav"}) {
            File f = new File(tmp.getRoot(), track);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").scan(tmp.getRoot());
        ContentResolver resolver = app.getContentResolver();

        ProviderTestActivity activity = Robolectric.buildActivity(ProviderTestActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.text);
        ShadowActivity menu = shadowOf(activity);

        menu.clickMenuItem(0); // insert: one store row per media album
        shadowOf(Looper.getMainLooper()).idle();
        // There are two media albums, so two rows are inserted.
        assertEquals("Total insert + 2 rows", text.getText().toString());

        menu.clickMenuItem(2); // update: dl_data where it is null
        menu.clickMenuItem(1); // query all
        shadowOf(Looper.getMainLooper()).idle();
        String all = text.getText().toString();
        // The row shows album id, key, data path, backup path and failure count; the backup path
        // is still null and the count is 0.
        assertTrue(all, all.contains("1, album one, /.htcmusthumbs/com.htc.music.providers.albumarts/albumarts/test, null, 0"));
        assertTrue(all, all.contains("2, album two, "));

        ContentValues values = new ContentValues();
        // An explicit _id of 30 is the row that menu items 4 to 6 act on; its dl_data is left
        // empty.
        values.put("_id", 30);
        values.put("dl_album_id", 99);
        values.put("dl_album_key", "key thirty");
        values.put("dl_data_backup", "/backup");
        values.put("dl_is_failed", 2);
        resolver.insert(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, values);
        menu.clickMenuItem(4); // query row 30
        shadowOf(Looper.getMainLooper()).idle();
        // Columns are joined by a comma and four spaces, with a trailing newline; the empty
        // dl_data shows as null.
        assertEquals("99,     key thirty,     null,     /backup,     2\n", text.getText().toString());
        menu.clickMenuItem(5); // update row 30's backup path
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/.htcmusthumbs/com.htc.music.providers.albumarts/albumarts/test_backup",
                row(resolver, 30, "dl_data_backup"));
        menu.clickMenuItem(6); // delete row 30
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no row", row(resolver, 30, "dl_data"));

        menu.clickMenuItem(9); // auto download on
        menu.clickMenuItem(8); // query setting
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Auto Download: 1", text.getText().toString());

        menu.clickMenuItem(3); // delete all
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting all reports the two remaining rows, so row 30 is already gone.
        assertTrue(text.getText().toString().contains("to delete 2 rows"));
        menu.clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh query shows no album key, so the table is empty.
        assertFalse(text.getText().toString().contains("album"));
    }
}
