/*
 * Exercises a download content provider from a debug screen: each options-menu item posts a
 * message to a Handler on the main thread, and the handler calls one test method. That method
 * inserts, queries, updates or deletes album-art rows or the auto-download setting through the
 * ContentResolver. Most test methods time the resolver call with System.currentTimeMillis and
 * report to the single TextView and to the log. The insert test fills the album-art table from the
 * MediaStore album table, giving the other album-art tests rows to read, change or remove. The
 * TextView is bound in onCreate, before any menu item can post work.
 */
package com.htc.musicenhancer.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.htc.musicenhancer.R;

public class ProviderTestActivity extends Activity {

    private static final String TAG = "[ProviderTestActivity]";

    /**
     * Message codes read by the handler's switch; the menu ids below have the same numbers, but
     * onOptionsItemSelected maps each id to its code case by case, so the two sets could be
     * renumbered apart.
     */
    private static final int MSG_WHAT_TEST_INSERT = 0;
    private static final int MSG_WHAT_TEST_QUERY = 1;
    private static final int MSG_WHAT_TEST_UPDATE = 2;
    private static final int MSG_WHAT_TEST_DELETE = 3;
    private static final int MSG_WHAT_TEST_QUERY_ID = 4;
    private static final int MSG_WHAT_TEST_UPDATE_ID = 5;
    private static final int MSG_WHAT_TEST_DELETE_ID = 6;
    private static final int MSG_WHAT_TEST_INSERT_SETTING = 7;
    private static final int MSG_WHAT_TEST_QUERY_SETTING = 8;
    private static final int MSG_WHAT_TEST_UPDATE_SETTING = 9;
    private static final int MSG_WHAT_TEST_DELETE_SETTING = 10;

    /**
     * Item ids given to menu.add in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_TEST_INSERT = 0;
    private static final int MENU_ITEM_TEST_QUERY = 1;
    private static final int MENU_ITEM_TEST_UPDATE = 2;
    private static final int MENU_ITEM_TEST_DELETE = 3;
    private static final int MENU_ITEM_TEST_QUERY_ID = 4;
    private static final int MENU_ITEM_TEST_UPDATE_ID = 5;
    private static final int MENU_ITEM_TEST_DELETE_ID = 6;
    private static final int MENU_ITEM_TEST_INSERT_SETTING = 7;
    private static final int MENU_ITEM_TEST_QUERY_SETTING = 8;
    private static final int MENU_ITEM_TEST_UPDATE_SETTING = 9;
    private static final int MENU_ITEM_TEST_DELETE_SETTING = 10;

    /**
     * Projection for the album-art table; testQuery reads results by position, so index 0 and 4
     * are read as ints and 1 to 3 as strings, and reordering this array breaks those reads.
     */
    private final String mCursorColumns[] = {
            "dl_album_id",
            "dl_album_key",
            "dl_data",
            "dl_data_backup",
            "dl_is_failed",
    };

    /**
     * MediaStore projection for testInsert, read by position: 0 becomes dl_album_id, 1
     * dl_album_key and 2 dl_data.
     */
    private final String mMediaColumns[] = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM_KEY,
            MediaStore.Audio.Albums.ALBUM_ART,
    };

    /**
     * Single-column projection; testQuerySetting reads it as index 0.
     */
    private final String mSettingColumns[] = {
        "auto_download",
    };

    private TextView mTextView = null;

    /**
     * Built with the no-argument constructor during construction of the activity, so it binds to
     * the main thread's Looper and every test runs on the UI thread, where touching mTextView is
     * allowed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any what value without a case here throws, so a new message code needs its own case.
            switch (msg.what) {
            case MSG_WHAT_TEST_INSERT:
                testInsert();
                break;
            case MSG_WHAT_TEST_QUERY:
                testQuery();
                break;
            case MSG_WHAT_TEST_UPDATE:
                testUpdate();
                break;
            case MSG_WHAT_TEST_DELETE:
                testDelete();
                break;
            case MSG_WHAT_TEST_QUERY_ID:
                // The row id travels in arg1; this local is declared in this case and reused by
                // the two cases below, since a switch shares one scope.
                int rowId = msg.arg1;
                testQuery(rowId);
                break;
            case MSG_WHAT_TEST_UPDATE_ID:
                rowId = msg.arg1;
                testUpdate(rowId);
                break;
            case MSG_WHAT_TEST_DELETE_ID:
                rowId = msg.arg1;
                testDelete(rowId);
                break;
            case MSG_WHAT_TEST_QUERY_SETTING:
                testQuerySetting();
                break;
            case MSG_WHAT_TEST_UPDATE_SETTING:
                testUpdateSetting();
                break;
            default:
                throw new IllegalArgumentException("Unsupported msg.what");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Every test writes to this view, so it must be set before the handler runs.
        mTextView = findViewById(R.id.text);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_TEST_INSERT, Menu.NONE, "Test Insert");
        menu.add(Menu.NONE, MENU_ITEM_TEST_QUERY, Menu.NONE, "Test Query");
        menu.add(Menu.NONE, MENU_ITEM_TEST_UPDATE, Menu.NONE, "Test Update");
        menu.add(Menu.NONE, MENU_ITEM_TEST_DELETE, Menu.NONE, "Test Delete");
        menu.add(Menu.NONE, MENU_ITEM_TEST_QUERY_ID, Menu.NONE, "Test Query ID");
        menu.add(Menu.NONE, MENU_ITEM_TEST_UPDATE_ID, Menu.NONE, "Test Update ID");
        menu.add(Menu.NONE, MENU_ITEM_TEST_DELETE_ID, Menu.NONE, "Test Delete ID");
        menu.add(Menu.NONE, MENU_ITEM_TEST_QUERY_SETTING, Menu.NONE, "Test Query Setting");
        menu.add(Menu.NONE, MENU_ITEM_TEST_UPDATE_SETTING, Menu.NONE, "Test Update Setting");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Message msg;
        // Work is posted to the handler instead of run here, so it runs after this menu callback
        // returns; an item id with no case throws.
        switch (item.getItemId()) {
        case MENU_ITEM_TEST_INSERT:
            mHandler.sendEmptyMessage(MSG_WHAT_TEST_INSERT);
            break;
        case MENU_ITEM_TEST_QUERY:
            mHandler.sendEmptyMessage(MSG_WHAT_TEST_QUERY);
            break;
        case MENU_ITEM_TEST_UPDATE:
            mHandler.sendEmptyMessage(MSG_WHAT_TEST_UPDATE);
            break;
        case MENU_ITEM_TEST_DELETE:
            mHandler.sendEmptyMessage(MSG_WHAT_TEST_DELETE);
            break;
        case MENU_ITEM_TEST_QUERY_ID:
            msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_TEST_QUERY_ID;
            msg.arg1 = 30; // for testing
            mHandler.sendMessage(msg);
            break;
        case MENU_ITEM_TEST_UPDATE_ID:
            msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_TEST_UPDATE_ID;
            msg.arg1 = 30; // for testing
            mHandler.sendMessage(msg);
            break;
        case MENU_ITEM_TEST_DELETE_ID:
            msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_TEST_DELETE_ID;
            msg.arg1 = 30; // for testing
            mHandler.sendMessage(msg);
            break;
        case MENU_ITEM_TEST_QUERY_SETTING:
            mHandler.sendEmptyMessage(MSG_WHAT_TEST_QUERY_SETTING);
            break;
        case MENU_ITEM_TEST_UPDATE_SETTING:
            mHandler.sendEmptyMessage(MSG_WHAT_TEST_UPDATE_SETTING);
            break;
        default:
            throw new IllegalArgumentException("Unsupported item id");
        }// end of switch

        return super.onOptionsItemSelected(item);
    }

    private boolean testInsert() {
        ContentResolver resolver = getContentResolver();
        // Albums are read sorted by album key, so inserts happen in that order.
        Cursor cursor = resolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                mMediaColumns, // columns
                null, // selection
                null, // selection args
                MediaStore.Audio.Albums.ALBUM_KEY); // sortOrder

        int count = 0;

        // A null cursor returns false before the view is cleared, so the previous output stays.
        if (cursor == null) {
            return false;
        }

        mTextView.setText("");

        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                // Each MediaStore album row becomes one album-art row; dl_data_backup and
                // dl_is_failed are not set here.
                values.put("dl_album_id", cursor.getInt(0));
                values.put("dl_album_key", cursor.getString(1));
                values.put("dl_data", cursor.getString(2));

                // Timing covers only this single insert, and one log line is written per row.
                long beginTime = System.currentTimeMillis();
                Uri uri = resolver.insert(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, values);
                long endTime = System.currentTimeMillis();
                String debugMsg = "It takes " + (endTime - beginTime)
                        + " ms to insert " + uri;
                Log.d(TAG, debugMsg);
                // Counts attempts, including any insert that returned a null Uri, so the total
                // shown can exceed the rows stored.
                count++;
            } while (cursor.moveToNext());

            cursor.close();
            String debugMsg = "Total insert + " + count + " rows";
            mTextView.append(debugMsg);
            Log.d(TAG, debugMsg);
        } else {
            cursor.close();
            return false;
        }

        return true;
    }

    private boolean testInsertSetting(int downloadSetting) {
        // Only 0 and 1 are accepted; for example 2 throws before the resolver is touched.
        if (downloadSetting != 0 && downloadSetting != 1) {
            throw new IllegalArgumentException("Unsupported download setting");
        }

        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        values.put("auto_download", downloadSetting);

        long beginTime = System.currentTimeMillis();
        Uri uri = resolver.insert(DownloadStore.DownloadSetting.CONTENT_URI, values);
        long endTime = System.currentTimeMillis();

        // On a null Uri the view is left as it was and false is returned.
        if (uri != null) {
            String debugMsg = "It takes " + (endTime - beginTime)
                    + " ms to insert " + uri.toString();
            mTextView.setText(debugMsg);
        } else {
            return false;
        }

        return true;
    }

    private boolean testQuery() {
        ContentResolver resolver = getContentResolver();

        // The interval covers the query call only, not the row loop below, and the view is
        // overwritten with it before rows are appended.
        long beginTime = System.currentTimeMillis();
        Cursor cursor = resolver.query(
                DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI,
                mCursorColumns, // columns
                null, // selection
                null, // selection args
                "dl_album_key"); // sortOrder
        long endTime = System.currentTimeMillis();

        String debugMsg = "It takes " + (endTime - beginTime) + " ms to query all";
        mTextView.setText(debugMsg + "\n");
        Log.d(TAG, debugMsg);

        // A null cursor still leaves the timing line in the view.
        if (cursor == null) {
            return false;
        }

        if (cursor.moveToFirst()) {
            do {
                StringBuilder builder = new StringBuilder();
                // Each row prints as five comma-separated values in projection order, for example
                // an id, key, data path, backup path and failure flag.
                builder.append(cursor.getInt(0)).append(", ");
                builder.append(cursor.getString(1)).append(", ");
                builder.append(cursor.getString(2)).append(", ");
                builder.append(cursor.getString(3)).append(", ");
                builder.append(cursor.getInt(4));
                mTextView.append(builder.toString() + "\n");
                Log.d(TAG, builder.toString());
            } while (cursor.moveToNext());

            cursor.close();
        } else {
            cursor.close();
            return false;
        }

        return true;
    }

    private boolean testQuery(int rowId) {
        // Zero and negative ids throw; the handler always passes 30 from the menu.
        if (rowId <= 0) {
            throw new IllegalArgumentException("row id < 0");
        }

        ContentResolver resolver = getContentResolver();

        long beginTime = System.currentTimeMillis();
        // The row URI is formed by appending a slash and the id to the table URI, e.g. id 30 gives
        // the table URI followed by /30; no selection or sort is passed, so the row is picked by
        // the URI alone.
        Cursor cursor = resolver.query(Uri.parse(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI.toString() + "/" + rowId),
                mCursorColumns, null, null, null);
        long endTime = System.currentTimeMillis();

        String debugMsg = "It takes " + (endTime - beginTime) + " ms to query one row";
        Log.d(TAG, debugMsg);

        if (cursor == null) {
            return false;
        }

        // Unlike testQuery, the timing is only logged, and the view is cleared before the row is
        // shown.
        mTextView.setText("");

        // Only the first row is read, with wider separators than testQuery.
        if (cursor.moveToFirst()) {
            StringBuilder builder = new StringBuilder();
            builder.append(cursor.getInt(0)).append(",     ");
            builder.append(cursor.getString(1)).append(",     ");
            builder.append(cursor.getString(2)).append(",     ");
            builder.append(cursor.getString(3)).append(",     ");
            builder.append(cursor.getInt(4));
            mTextView.append(builder.toString() + "\n");
            Log.d(TAG, builder.toString());
        } else {
            cursor.close();
            return false;
        }

        cursor.close();

        return true;
    }

    private boolean testQuerySetting() {
        ContentResolver resolver = getContentResolver();

        Cursor cursor = resolver.query(
                DownloadStore.DownloadSetting.CONTENT_URI,
                mSettingColumns, // columns
                null, // selection
                null, // selection args
                null); // sortOrder

        // An empty result shows the value as 0 rather than leaving the view unchanged.
        if (cursor.moveToFirst()) {
            int downloadSetting = cursor.getInt(0);

            mTextView.setText("Auto Download: " + downloadSetting);
            cursor.close();
        } else {
            cursor.close();
            mTextView.setText("Auto Download: 0");
        }

        return true;
    }

    private boolean testDelete() {
        ContentResolver resolver = getContentResolver();

        long beginTime = System.currentTimeMillis();
        // No selection or args are passed, so what gets deleted is left to the provider's handling
        // of the table URI.
        int count = resolver.delete(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, null, null);
        long endTime = System.currentTimeMillis();

        String debugMsg = "It takes " + (endTime - beginTime)
                + " ms to delete " + count + " rows";
        mTextView.setText(debugMsg + "\n");
        Log.d(TAG, debugMsg);

        // Returns true only when at least one row was reported deleted.
        return (count > 0) ? true: false;
    }

    private boolean testDelete(int rowId) {
        ContentResolver resolver = getContentResolver();

        long beginTime = System.currentTimeMillis();
        // Uses the same id-suffixed row URI as testQuery(int), with no selection.
        int count = resolver.delete(Uri.parse(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI.toString()
                + "/" + rowId), null, null);
        long endTime = System.currentTimeMillis();

        // The message says one row regardless of count, so a zero result shows the same text.
        String debugMsg = "It takes " + (endTime - beginTime) + " ms to delete one row";
        mTextView.setText(debugMsg);
        Log.d(TAG, debugMsg);

        return (count > 0) ? true : false;
    }

    private boolean testDeleteSetting() {
        ContentResolver resolver = getContentResolver();

        long beginTime = System.currentTimeMillis();
        // Deletes through the setting URI with no selection; nothing is logged here, only shown in
        // the view.
        int count = resolver.delete(DownloadStore.DownloadSetting.CONTENT_URI, null, null);
        long endTime = System.currentTimeMillis();

        String debugMsg = "It takes " + (endTime - beginTime) + " ms to delete setting";
        mTextView.setText(debugMsg);

        return (count > 0) ? true : false;
    }

    private boolean testUpdate() {
        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        // Fixed test path written into dl_data of matching rows.
        values.put("dl_data",
                "/.htcmusthumbs/com.htc.music.providers.albumarts/albumarts/test");

        // Only rows whose dl_data is null are updated, so rows that already have a path, including
        // those set by an earlier run of this test, keep it.
        StringBuilder where = new StringBuilder();
        where.append("dl_data").append(" is null");

        long beginTime = System.currentTimeMillis();
        int count = resolver.update(
                DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI,
                values,
                where.toString(), // where
                null); // selectionArgs
        long endTime = System.currentTimeMillis();

        String debugMsg = "It takes " + (endTime - beginTime)
                + " ms to update " + count + " rows";
        mTextView.setText(debugMsg);
        Log.d(TAG, debugMsg);

        return (count > 0) ? true : false;
    }

    private boolean testUpdate(int rowId) {
        // Only negative ids throw here, so 0 reaches the resolver.
        if (rowId < 0) {
            throw new IllegalArgumentException("Unsupported row id");
        }

        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        // Writes a fixed backup path into the single row chosen by the id-suffixed URI.
        values.put("dl_data_backup",
                "/.htcmusthumbs/com.htc.music.providers.albumarts/albumarts/test_backup");

        long beginTime = System.currentTimeMillis();
        int count = resolver.update(
                Uri.parse(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI.toString() + "/" + rowId),
                values,
                null, // where
                null); // selectionArgs
        long endTime = System.currentTimeMillis();

        String debugMsg = "It takes " + (endTime - beginTime) + " ms to update one row";
        mTextView.setText(debugMsg);
        Log.d(TAG, debugMsg);

        return (count > 0) ? true : false;
    }

    private boolean testUpdateSetting() {
        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        // Sets auto_download to 1 on the setting URI with no selection; unlike the other tests it
        // neither times the call nor updates the view.
        values.put("auto_download",
                1);

        int count = resolver.update(DownloadStore.DownloadSetting.CONTENT_URI, values, null, null);

        // True only when the provider reports at least one updated row.
        return (count > 0) ? true : false;
    }
}
