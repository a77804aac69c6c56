/*
 * Starts VideoPlayer under Robolectric, copying the system property "data" into the Intent extra
 * "data" when that property is set. It then advances the main looper until the player leaves the
 * buffering and ready states or 20 seconds pass. Logs and the latest toast go to standard output,
 * and the activity is then taken through its whole lifecycle.
 */
package com.seltedor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as Android: does what `am start` does on a device, giving
 * VideoPlayer the system property "data" as its extra "data". Runs only when named:
 * mvn -q test -Dtest=Launch -Ddata='{"url":"file:///path/clip.mkv"}'
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class);
        if (System.getProperty("data") != null) intent.putExtra("data", System.getProperty("data"));
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        // This is the player the activity attached to its view. When it is null, the loop below
        // does not run at all.
        Player player = ((PlayerView) controller.get().findViewById(R.id.playerView)).getPlayer();
        // Plays until the video ends or fails, for 20 seconds at most.
        for (long end = System.currentTimeMillis() + 20_000; player != null && System.currentTimeMillis() < end
                && (player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY); ) {
            // The paused main looper runs queued player work only when idled, and the short real
            // sleep gives ExoPlayer's own playback thread time to post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Walking the activity to destroy lets VideoPlayer release its player, so no playback
        // thread outlives the run.
        controller.pause().stop().destroy();
    }
}
