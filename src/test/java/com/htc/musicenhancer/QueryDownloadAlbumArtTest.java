/*
 * Runs QueryDownloadAlbumArt over six one-track albums and checks which album ids it hands to the
 * completion listener and the failure count it reports. A download-store row, the size of the
 * cover art and the auto-download setting decide whether an album is queued. The query is run
 * twice, with auto download off and then on, to show that a recorded failure blocks an album only
 * in the second case.
 */
package com.htc.musicenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.standin.DemoLibrary;
import com.htc.musicenhancer.standin.MediaProviderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.io.File;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QueryDownloadAlbumArtTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A sorted set, so the assertion string lists ids in order no matter how the query orders
     * them.
     */
    private final TreeSet<Integer> queued = new TreeSet<Integer>();
    private int failCount;

    // An album is queued when its art is missing or under 450 on a side, unless the store holds
    // art for it or, while auto download is on, a failure.
    @Test
    public void queuesAlbumsLackingArtUnlessStoredOrFailedWhileAutoDownloadIsOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = tmp.newFolder("music");
        String[] albums = { "Failed", "Large Art", "No Art", "Short Art", "Small Art", "Stored" }; // ids 1-6
        for (String album : albums) {
            DemoLibrary.wav(new File(music, "Artist/" + album + "/Track.wav"), 1);
        }
        // At 500x500 no side is under 450, so Large Art (id 2) is not queued.
        DemoLibrary.png(new File(music, "Artist/Large Art/cover.png"), 500, 500, Color.RED);
        // Only 400 on one side is enough to queue Short Art (id 4).
        DemoLibrary.png(new File(music, "Artist/Short Art/cover.png"), 500, 400, Color.RED);
        DemoLibrary.png(new File(music, "Artist/Small Art/cover.png"), 100, 100, Color.RED);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").scan(music);
        // Failed (id 1) has a failure and no art path. Stored (id 6) has an art path and no
        // failure.
        storeRow(1, "failed", null, 1);
        storeRow(6, "stored", "/art/6", 0);

        query();
        // Auto download is off: Failed is still queued, Stored and Large Art are not, and nothing
        // counts as failed.
        assertEquals("[1, 3, 4, 5] 0", queued + " " + failCount);

        ContentValues on = new ContentValues();
        on.put(DownloadStore.DownloadSetting.AUTO_DOWNLOAD, 1);
        app.getContentResolver().update(DownloadStore.DownloadSetting.CONTENT_URI, on, null, null);
        query();
        // Auto download is on: Failed is now skipped and counted in the failure count.
        assertEquals("[3, 4, 5] 1", queued + " " + failCount);
    }

    private void storeRow(int albumId, String key, String data, int failed) {
        ContentValues row = new ContentValues();
        row.put("dl_album_id", albumId);
        row.put("dl_album_key", key);
        row.put("dl_data", data);
        row.put("dl_is_failed", failed);
        app.getContentResolver().insert(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Starts a new query and blocks until its batch callback fires, filling queued and failCount.
     */
    private void query() throws InterruptedException {
        // The query reports back through the listener rather than on the test's thread, so a latch
        // makes the test wait.
        final CountDownLatch done = new CountDownLatch(1);
        queued.clear();
        QueryDownloadAlbumArt query = new QueryDownloadAlbumArt(app);
        query.registerOnCompletedListener(new QueryDownloadAlbumArt.OnCompletedListener() {
            @Override
            public void onCompleted(DownloadAlbumInfo downloadAlbumInfo) {
            }

            @Override
            public void onCompleted(DownloadAlbumInfo[] infos, int fails) {
                for (DownloadAlbumInfo info : infos) {
                    queued.add(info.getAlbumId());
                    // Each info holds a cursor of its album's tracks, which is closed once its id
                    // is read.
                    info.closeTrackCursor();
                }
                failCount = fails;
                done.countDown();
            }
        });
        query.start();
        // The test fails if the batch callback does not come within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
