/*
 * Drives EnhancerService through each of its start actions on the demo library scanned into
 * MediaProviderStandIn, while WebServiceStandIn answers the SDK's search and art requests from the
 * library's catalog. Each test builds the service with an action intent, points the SDK config at
 * the web service, and then idles the main looper until the service stops itself. Results are read
 * back from the shadow application's broadcast, activity and service lists and from the download
 * store's rows. SDK state is reset before and after every test so that no config carries over.
 * Dialog answers are made by building DialogActivity from the intent that was started and clicking
 * one of its buttons.
 */
package com.htc.musicenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.provider.MScannerReceiver;
import com.htc.musicenhancer.standin.DemoLibrary;
import com.htc.musicenhancer.standin.MediaProviderStandIn;
import com.htc.musicenhancer.util.EnhancerUtils;
import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.SdkTestSupport;
import com.ixdavan.mmid.MobileSDK.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * The service's runs and log as the music player, Android and the user drive them, on the demo library:
 * album 1 (Album A) is known by fingerprint, album 2 (Album B) only by text, album 3 not at all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnhancerServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private MediaProviderStandIn media;
    private File music;
    /**
     * Started on the catalog for every test and stopped in tearDown; one test stops it early so
     * that every search fails.
     */
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The download store holds no external database while storage is away
        // (DownloadProviderTest shows this), so storage is mounted before anything touches it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The returned catalog is what the web service serves; the music folder under the same
        // root is what the media provider scans.
        File catalog = DemoLibrary.write(tmp.getRoot());
        music = new File(tmp.getRoot(), DemoLibrary.MUSIC);
        media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        // The scan gives the albums the ids 1 to 3 that the tests use.
        media.scan(music);
        web = WebServiceStandIn.start(catalog);
    }

    @After
    public void tearDown() {
        web.stop();
        SdkTestSupport.reset();
    }

    // Update all, and the skip rule: stored albums, and failed ones while auto download is on.
    @Test
    public void updateAllDownloadsIdentifiedAlbumsThenSkipsStoredAndFailedOnes() throws Exception {
        // a cover already 512 on its long side is scaled by 1, which hands back the decoded bitmap
        DemoLibrary.png(new File(tmp.getRoot(), "covers/album-a.png"), 512, 512, Color.RED);
        // Auto download starts at 0 (its default in DownloadProviderTest), so this first run tries
        // every album.
        run(service(DownloadStore.ACTION_UPDATE_ALL_ALBUM));

        List<Intent> done = broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD);
        // Albums 1 and 2 are identified and album 3 is not, so there are two completions, in album
        // order.
        assertEquals(2, done.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i + 1, done.get(i).getIntExtra(DownloadStore.KEY_ALBUM_ID, -1));
            assertFalse(done.get(i).getBooleanExtra(DownloadStore.IS_UPDATE_CURRENT, true));
            File art = new File(done.get(i).getStringExtra(DownloadStore.KEY_ALBUMART_PATH));
            ImageReader reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(art)).next();
            BufferedImage image = ImageIO.read(art);
            // The stored art is written as JPEG. Album A's 512x512 cover keeps its size, and the
            // assertion shows album B's art also ends at 512x512.
            assertEquals("JPEG 512x512", reader.getFormatName() + " " + image.getWidth() + "x" + image.getHeight());
        }
        assertEquals(DownloadStore.ACTION_DOWNLOAD_FINISH, lastBroadcast().getAction());
        Map<Integer, ContentValues> rows = rows();
        // The row keeps the same path that the completion broadcast reported.
        assertEquals(done.get(0).getStringExtra(DownloadStore.KEY_ALBUMART_PATH), rows.get(1).getAsString("dl_data"));
        // Only album 3's row records a failure, with a count of 1.
        assertEquals("0 0 1", rows.get(1).getAsInteger("dl_is_failed") + " " + rows.get(2).getAsInteger("dl_is_failed")
                + " " + rows.get(3).getAsInteger("dl_is_failed"));

        setAutoDownload(1);
        // Clearing the broadcasts leaves only the second run's broadcasts to be counted.
        shadowOf(app).clearBroadcastIntents();
        run(service(DownloadStore.ACTION_UPDATE_ALL_ALBUM));
        // Albums 1 and 2 already have stored art. Album 3 has a failure while auto download is on,
        // so it is skipped and nothing completes.
        assertEquals(0, broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD).size());
        assertEquals(DownloadStore.ACTION_DOWNLOAD_FINISH, lastBroadcast().getAction());
        // A skipped album is not tried again, so its failure count stays at 1.
        assertEquals(1, (int) rows().get(3).getAsInteger("dl_is_failed"));
    }

    // Auto update through the data-fee dialog; Yes runs the update, No turns auto download off and cancels.
    @Test
    public void autoUpdateAsksThroughTheDataFeeDialog() throws Exception {
        setAutoDownload(1);
        // Auto update does not download at once; it first asks through the data-fee dialog, so no
        // row is written yet.
        run(service(DownloadStore.ACTION_AUTO_UPDATE_ALBUM));
        assertTrue(rows().isEmpty());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.ACTION_SHOW_DATA_FEE_WARNING, dialog.getAction());

        // Yes starts the service again. That started intent is taken and run below.
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        run(service(shadowOf(app).getNextStartedService()));
        assertEquals(2, broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD).size());
        assertEquals(DownloadStore.ACTION_DOWNLOAD_FINISH, lastBroadcast().getAction());

        // The same dialog intent is reused, now answered No.
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(EnhancerUtils.isAutoUpdateEnabled(app));
        assertEquals(DownloadStore.ACTION_CANCEL_DOWNLOAD, lastBroadcast().getAction());
    }

    // Player start: nothing while auto download is off; first time the consent goes through
    // EnhancerReceiver and the dialog, whose Yes starts the download.
    @Test
    public void activityOnStartAsksFirstConsentThenDownloads() throws Exception {
        // With auto download off, the player start does nothing at all, not even a broadcast.
        run(service(DownloadStore.ACTION_ACTIVITY_ONSTART));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        setAutoDownload(1);
        run(service(DownloadStore.ACTION_ACTIVITY_ONSTART));
        // The first consent goes out as a broadcast to EnhancerReceiver, and nothing is downloaded
        // yet.
        assertEquals("com.htc.musicenhancer.action_first_download", lastBroadcast().getAction());
        assertTrue(rows().isEmpty());
        // Idling delivers that broadcast, so the receiver starts the dialog.
        idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        // The dialog carries the original action, so its Yes restarts the service with
        // ACTION_ACTIVITY_ONSTART.
        assertEquals(DownloadStore.ACTION_ACTIVITY_ONSTART, dialog.getStringExtra(DialogActivity.DOWNLOAD_ACTION));

        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        run(service(shadowOf(app).getNextStartedService()));
        assertEquals(2, broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD).size());
    }

    // The current album is downloaded though its art is large enough, by the given track
    // or, without one, by the album's first track.
    @Test
    public void updateCurrentAlbumDownloadsEvenOverLargeArt() throws Exception {
        // A 500x500 folder image is over the 450 size under which QueryDownloadAlbumArtTest queues
        // an album, so only an update of the current album would still download album A.
        DemoLibrary.png(new File(music, "Artist A/Album A/folder.png"), 500, 500, Color.GREEN);
        // The library is rescanned so the provider sees the new art.
        media.scan(music);
        Intent intent = new Intent(DownloadStore.ACTION_UPDATE_CURRENT_ALBUM);
        // Album 1 is identified from track 2. Album 2 gets no audio id below, so its first track
        // is used.
        intent.putExtra(DownloadStore.KEY_ALBUM_ID, 1).putExtra(DownloadStore.KEY_AUDIO_ID, 2);
        run(service(intent));
        intent = new Intent(DownloadStore.ACTION_UPDATE_CURRENT_ALBUM).putExtra(DownloadStore.KEY_ALBUM_ID, 2);
        run(service(intent));

        List<Intent> done = broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD);
        assertEquals(2, done.size());
        assertEquals(1, done.get(0).getIntExtra(DownloadStore.KEY_ALBUM_ID, -1));
        assertEquals(2, done.get(1).getIntExtra(DownloadStore.KEY_ALBUM_ID, -1));
        assertTrue(done.get(0).getBooleanExtra(DownloadStore.IS_UPDATE_CURRENT, false));
        assertTrue(done.get(1).getBooleanExtra(DownloadStore.IS_UPDATE_CURRENT, false));
        // Each run ends with its own finish broadcast.
        assertEquals(2, broadcasts(DownloadStore.ACTION_DOWNLOAD_FINISH).size());
    }

    // Update current on tracks without an album tag: nothing contradicts the fingerprint match, which is kept.
    @Test
    public void updateCurrentAlbumWithoutAnAlbumTagKeepsTheFingerprintMatch() throws Exception {
        // The provider's private database is reached by reflection so that every track's album tag
        // can be blanked.
        Field db = MediaProviderStandIn.class.getDeclaredField("mDb");
        db.setAccessible(true);
        ((SQLiteDatabase) db.get(media)).execSQL("UPDATE audio SET album = NULL");
        run(service(new Intent(DownloadStore.ACTION_UPDATE_CURRENT_ALBUM).putExtra(DownloadStore.KEY_ALBUM_ID, 1)));

        List<Intent> done = broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD);
        assertEquals(1, done.size());
        assertEquals(0, (int) rows().get(1).getAsInteger("dl_is_failed"));
    }

    // A cancel after the first album stops the run; no other album is processed.
    @Test
    public void cancelStopsTheRunAfterTheCurrentAlbum() throws Exception {
        // Every completion is answered at once with a cancel broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent(DownloadStore.ACTION_CANCEL_DOWNLOAD));
            }
        }, new IntentFilter(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD));
        ServiceController<EnhancerService> service = service(DownloadStore.ACTION_UPDATE_ALL_ALBUM);
        run(service);
        // The service has already stopped. These extra idles, each with a 10 ms sleep, give any
        // further album a chance to show up if the cancel were ignored.
        for (int i = 0; i < 100; i++) {
            idle();
        }
        assertEquals(1, broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD).size());
        assertEquals(0, broadcasts(DownloadStore.ACTION_DOWNLOAD_FINISH).size());
        // One completion, no finish and one row show that only album 1 was processed.
        assertEquals(1, rows().size());
    }

    // After a media scan each row takes its album's new id; a vanished album's row goes.
    @Test
    public void mediaScanSyncsStoreIdsAndDeletesVanishedAlbums() throws Exception {
        // Rows for albums 1 to 3 carry the keys "album a" to "album c" and the art paths /art/1 to
        // /art/3.
        for (int id = 1; id <= 3; id++) {
            ContentValues row = new ContentValues();
            row.put("dl_album_id", id);
            row.put("dl_album_key", "album " + (char) ('a' + id - 1));
            row.put("dl_data", "/art/" + id);
            app.getContentResolver().insert(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, row);
        }
        // Emptying album A's folder drops that album on rescan. The assertions show album B then
        // has id 1 and album C has id 2.
        for (File f : new File(music, "Artist A/Album A").listFiles()) {
            f.delete();
        }
        media.scan(music);

        // Robolectric registers manifest receivers by their actions only, so an intent with data
        // (as this one must have) is handed to the receiver directly.
        new MScannerReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        // The receiver started the service for the sync, and that service is run here.
        run(service(shadowOf(app).getNextStartedService()));

        Map<Integer, ContentValues> rows = rows();
        // Album A's row is gone. Album B's row moved to id 1, and album C's row moved to id 2 with
        // its /art/3 path kept.
        assertEquals(2, rows.size());
        assertEquals("album b", rows.get(1).getAsString("dl_album_key"));
        assertEquals("/art/3", rows.get(2).getAsString("dl_data"));
    }

    // Search errors (here the service is unreachable) are retried twice, then the album fails.
    @Test
    public void searchErrorsAreRetriedTwiceThenTheAlbumFails() throws Exception {
        // With the web service down, every search ends in an error.
        web.stop();
        run(service(new Intent(DownloadStore.ACTION_UPDATE_CURRENT_ALBUM).putExtra(DownloadStore.KEY_ALBUM_ID, 1)));

        int byFingerprint = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[RecognizeMusic]")) {
            byFingerprint += item.msg.equals("startByfingerprint") ? 1 : 0;
        }
        // Three fingerprint searches are the first try plus two retries.
        assertEquals(3, byFingerprint);
        assertEquals(0, broadcasts(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD).size());
        assertEquals(1, (int) rows().get(1).getAsInteger("dl_is_failed"));
    }

    // UpdateAlbumArt counts failures in a row while auto download is off, and a success resets it.
    @Test
    public void failuresAreCountedAndASuccessResetsTheCount() throws Exception {
        // Failure counts of 2 are set on albums 1 and 3. With auto download off, failed albums are
        // still tried.
        for (int id : new int[] { 1, 3 }) {
            ContentValues row = new ContentValues();
            row.put("dl_album_id", id);
            row.put("dl_album_key", id == 1 ? "album a" : "album c");
            row.put("dl_is_failed", 2);
            app.getContentResolver().insert(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, row);
        }
        run(service(DownloadStore.ACTION_UPDATE_ALL_ALBUM));

        Map<Integer, ContentValues> rows = rows();
        // Album 1 succeeds, so its count returns to 0 and its art path is stored.
        assertEquals(0, (int) rows.get(1).getAsInteger("dl_is_failed"));
        assertNotNull(rows.get(1).getAsString("dl_data"));
        // Album 3 fails again, so its count rises from 2 to 3.
        assertEquals(3, (int) rows.get(3).getAsInteger("dl_is_failed"));
    }

    // Lines written while the service runs reach the log file, stamped; none after.
    @Test
    public void writeLogReachesTheLogFileWhileTheServiceRuns() throws Exception {
        // The log is written under the store's album-art folder on external storage.
        File log = new File(Environment.getExternalStorageDirectory(), DownloadStore.ALBUM_ART_FOLDER + "/MusicEnhancer_Log.txt");
        // The folder is created here so the log file can be written into it.
        log.getParentFile().mkdirs();
        // The service is only created, never started, so only its lifetime matters here.
        ServiceController<EnhancerService> service = Robolectric.buildService(EnhancerService.class).create();
        EnhancerService.writeLog("first line");
        service.destroy();
        // This line is written after destroy and must never reach the file.
        EnhancerService.writeLog("after the service");

        String text = "";
        // The file is read after each idle, up to 200 times, until the first line turns up in it.
        for (int i = 0; i < 200 && !text.contains("first line"); i++) {
            idle();
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        // matches requires the whole text, so the file must hold exactly one line: a stamp of the
        // form dd-dd dd:dd:dd.ddd, then the message, then a newline. The later line must be
        // absent.
        assertTrue(text, text.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d first line\n"));
    }

    private ServiceController<EnhancerService> service(String action) {
        return service(new Intent(action));
    }

    /**
     * The config is pointed at the web service after create and before startCommand, so the run
     * that the command starts uses it.
     */
    private ServiceController<EnhancerService> service(Intent intent) {
        ServiceController<EnhancerService> service = Robolectric.buildService(EnhancerService.class, intent).create();
        web.pointAt(GNConfig.init(EnhancerService.CLIENT_ID, app));
        // This sends the intent as start id 1 with no flags.
        return service.startCommand(0, 1);
    }

    /** Idles the main looper until the service stops itself. */
    private void run(ServiceController<EnhancerService> service) throws InterruptedException {
        // Up to 1000 rounds of idling and a 10 ms sleep, about ten seconds, before the assertion
        // below fails.
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            idle();
        }
        assertTrue("service did not stop", shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service lets the next call to service() build a fresh instance.
        service.destroy();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives the service's background work time to progress between idles.
        Thread.sleep(10);
    }

    private void answer(Intent dialogIntent, int button) {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        // Robolectric's showDialog asks onCreateDialog(int) only; the activity overrides (int, Bundle).
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
        dialog.show();
        // The shown dialog's buttons exist after show(), so the click runs the button's real
        // listener.
        dialog.getButton(button).performClick();
        // Idling delivers whatever the click posted or broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setAutoDownload(int on) {
        ContentValues values = new ContentValues();
        values.put(DownloadStore.DownloadSetting.AUTO_DOWNLOAD, on);
        // The setting is written through an update with no selection on the setting URI.
        app.getContentResolver().update(DownloadStore.DownloadSetting.CONTENT_URI, values, null, null);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<Intent>();
        // Broadcasts are kept in send order, so the order of the result matches the order of the
        // sends.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                result.add(i);
            }
        }
        return result;
    }

    private Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // This assumes at least one broadcast was sent; an empty list throws.
        return all.get(all.size() - 1);
    }

    /** The download store's rows by album id. */
    private Map<Integer, ContentValues> rows() {
        // A TreeMap keeps the rows in album-id order; a second row with the same id would replace
        // the first.
        Map<Integer, ContentValues> rows = new TreeMap<Integer, ContentValues>();
        Cursor c = app.getContentResolver().query(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, row);
            rows.put(row.getAsInteger("dl_album_id"), row);
        }
        c.close();
        return rows;
    }
}
