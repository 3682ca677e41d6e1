// The start command (README): runs the app under Robolectric as a phone would host it, with the
// stand-ins. The media stand-in is filled from a music folder, the web-service stand-in from a
// catalog, external storage is mounted and the network connected; then EnhancerService is started
// with an action and extras, the main looper is idled until the service stops (bounded in time),
// and the broadcasts sent, activities started, download-store rows and files written are printed.
// Not a test: surefire picks it only when named, e.g.
//   mvn -B test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false \
//       -Drun.music=DIR -Drun.catalog=FILE -Drun.action=ACTION [-Drun.extras=k=v,...] [-Drun.auto=1]
// -Drun.demo=DIR first writes a generated music folder and catalog there (DemoLibrary) and, when
// no run.music is given, runs action_update_all_album on them.
package com.htc.musicenhancer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.standin.DemoLibrary;
import com.htc.musicenhancer.standin.MediaProviderStandIn;
import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.SdkTestSupport;
import com.ixdavan.mmid.MobileSDK.WebServiceStandIn;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

    @Test
    public void run() throws Exception {
        String music = System.getProperty("run.music");
        String catalog = System.getProperty("run.catalog");
        String action = System.getProperty("run.action");
        String demo = System.getProperty("run.demo");
        if (demo != null) {
            File written = DemoLibrary.write(new File(demo).getAbsoluteFile());
            System.out.println("demo written: music folder " + new File(written.getParentFile(), DemoLibrary.MUSIC)
                    + ", catalog " + written);
            if (music == null) {
                music = new File(written.getParentFile(), DemoLibrary.MUSIC).getPath();
                catalog = written.getPath();
            }
        }
        Assume.assumeTrue("run.music not set", music != null);
        if (action == null) {
            action = DownloadStore.ACTION_UPDATE_ALL_ALBUM;
        }
        long timeoutMs = Long.getLong("run.timeout", 60) * 1000;

        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.reset();
        // The network is Robolectric's default one: a connected mobile network.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        media.scan(new File(music).getAbsoluteFile());
        if ("1".equals(System.getProperty("run.auto"))) {
            ContentValues values = new ContentValues();
            values.put(DownloadStore.DownloadSetting.AUTO_DOWNLOAD, 1);
            app.getContentResolver().update(DownloadStore.DownloadSetting.CONTENT_URI, values, null, null);
        }
        WebServiceStandIn web = catalog == null ? null : WebServiceStandIn.start(new File(catalog).getAbsoluteFile());

        Intent intent = new Intent(action);
        intent.setClassName(app, EnhancerService.class.getName());
        putExtras(intent, System.getProperty("run.extras"));
        System.out.println("start EnhancerService: " + intent + " " + intent.getExtras());

        ServiceController<EnhancerService> controller = Robolectric.buildService(EnhancerService.class, intent);
        controller.create();
        if (web != null) {
            web.pointAt(GNConfig.init(EnhancerService.CLIENT_ID, app));
        }
        controller.startCommand(0, 1);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(shadowOf(controller.get()).isStoppedBySelf() ? "service stopped itself"
                : "service still running after " + timeoutMs + " ms");
        controller.destroy();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (web != null) {
            web.stop();
        }

        System.out.println("broadcasts sent:");
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("  " + i.getAction() + " " + extrasOf(i));
        }
        System.out.println("activities started:");
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  " + started.getAction() + " " + extrasOf(started));
        }
        System.out.println("download store rows:");
        Cursor c = app.getContentResolver().query(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, null, null, null,
                DownloadStore.AlbumArt._ID);
        if (c != null) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("  ");
                for (int col = 0; col < c.getColumnCount(); col++) {
                    row.append(c.getColumnName(col)).append('=').append(c.getString(col)).append(' ');
                }
                System.out.println(row);
            }
            c.close();
        }
        System.out.println("files written:");
        List<File> files = new ArrayList<File>();
        listFiles(Environment.getExternalStorageDirectory(), files);
        for (File f : files) {
            BufferedImage image = null;
            try {
                image = ImageIO.read(f);
            } catch (Exception ignored) {
                // not an image
            }
            System.out.println("  " + f + " (" + f.length() + " bytes"
                    + (image == null ? "" : ", image " + image.getWidth() + "x" + image.getHeight()) + ")");
        }
        SdkTestSupport.reset();
    }

    private static void putExtras(Intent intent, String extras) {
        if (extras == null || extras.isEmpty()) {
            return;
        }
        for (String pair : extras.split(",")) {
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private static String extrasOf(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) {
            return "";
        }
        List<String> keys = new ArrayList<String>(b.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append('=').append(b.get(key)).append(' ');
        }
        return sb.toString().trim();
    }

    private static void listFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, out);
            } else {
                out.add(f);
            }
        }
    }
}
