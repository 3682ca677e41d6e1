/*
 * Checks that the app's receiver answers the start-music broadcast by launching the player's
 * playback viewer in a new task, with the activities above it cleared.
 */
package com.htc.musicenhancer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnhancerReceiverTest {

    @Test
    public void startMusicActivityOpensThePlayerInANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("action_start_music_activity"));
        // sendBroadcast only queues delivery on the main looper. Idling it runs the receiver
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("com.htc.music.PLAYBACK_VIEWER", player.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, player.getFlags());
    }
}
