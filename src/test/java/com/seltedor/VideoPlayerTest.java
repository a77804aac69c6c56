/*
 * Drives VideoPlayer from end to end under Robolectric. Each test launches the activity with an
 * Intent carrying a JSON "data" extra and takes the ExoPlayer that the activity set on its
 * PlayerView. It then clicks views or picks spinner items while advancing the paused main looper
 * by hand. waitUntil polls a condition so the player's asynchronous work can catch up, and the
 * asserts check drawables, visibilities, toasts, subtitle style and the selected audio track.
 */
package com.seltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Runs VideoPlayer with its real PlayerManager on a clip of two audio tracks (fa, en) and default subtitles. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * These fields are replaced on every start, so a test that starts twice tears down its first
     * controller before starting again.
     */
    private ActivityController<VideoPlayer> controller;
    private VideoPlayer activity;
    private ExoPlayer player;

    /**
     * A null data puts no extra on the Intent at all, which the bad-data test maps to the
     * file-not-found toast. setup runs create, start and resume.
     */
    private void start(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class);
        if (data != null) intent.putExtra("data", data);
        controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        activity = controller.get();
        // The cast lets tests call ExoPlayer-only methods such as isReleased, and it holds because
        // PlayerManager builds an ExoPlayer.
        player = (ExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private void play(String clip) {
        // The resource name is resolved against the working directory, so "clip.mkv" becomes a
        // file URI ending in src/test/resources/clip.mkv.
        start("{\"url\": \"" + new File("src/test/resources/" + clip).getAbsoluteFile().toURI() + "\"}");
    }

    /**
     * The condition is checked first, so one that is already true returns without idling. Each
     * later pass runs 50 ms of main-looper work and sleeps 5 ms of real time, and the test fails
     * after 10 seconds of wall time.
     */
    private void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, so asserts can
     * compare it with R.drawable ids.
     */
    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void pick(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        // The idle lets the selection callback reach the activity before the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the language of the first selected audio group. It is null before tracks are known
     * or when no audio group is selected.
     */
    private String playingAudioLanguage() {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) return group.getTrackFormat(0).language;
        }
        return null;
    }

    @Test
    public void playsTheClipAndShowsItsStateOnThePlayButton() {
        play("clip.mkv");
        waitUntil(player::isPlaying);
        // While the clip plays, the button shows the paused drawable. After playback ends, it goes
        // back to the play drawable.
        assertEquals(R.drawable.motion_paused_34, image(R.id.custom_play_pause));
        waitUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(R.drawable.motion_play_34, image(R.id.custom_play_pause));
    }

    @Test
    public void badDataShowsAToastAndFinishes() {
        // The cases are a missing extra, unparsable text, and JSON without "url", which
        // PlayerManager's getString rejects. The last two share one toast, and every case must
        // finish the activity.
        String[][] cases = {{null, "فایلی برای پخش یافت نشد!"}, {"not json", "خطا در پردازش داده\u200cها!"},
                {"{\"title\": \"no url\"}", "خطا در پردازش داده\u200cها!"}};
        for (String[] c : cases) {
            start(c[0]);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // Each case gets its own activity, torn down before the next start reassigns the
            // fields.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playPauseButtonPausesAndPlays() {
        play("clip.mkv");
        waitUntil(player::isPlaying);
        view(R.id.custom_play_pause).performClick();
        // A pause is seen at once, so no wait is needed here. Resuming passes through buffering,
        // so it is awaited.
        assertFalse(player.isPlaying());
        view(R.id.custom_play_pause).performClick();
        waitUntil(player::isPlaying);
    }

    @Test
    public void subtitleButtonShowsAndHidesSubtitles() {
        play("clip.mkv");
        View subtitles = view(R.id.exo_subtitles);
        // The layer is INVISIBLE at first because PlayerManager hides it. The second click uses
        // GONE rather than INVISIBLE.
        assertEquals(View.INVISIBLE, subtitles.getVisibility());
        view(R.id.subtitle_show_hide).performClick();
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        assertEquals(R.drawable.baseline_closed_caption_24, image(R.id.subtitle_show_hide));
        view(R.id.subtitle_show_hide).performClick();
        assertEquals(View.GONE, subtitles.getVisibility());
        assertEquals(R.drawable.baseline_closed_caption_disabled_24, image(R.id.subtitle_show_hide));
    }

    @Test
    public void settingsButtonShowsAndHidesThePanel() {
        play("clip.mkv");
        view(R.id.settingsButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.settingsWrapper).getVisibility());
        view(R.id.settingsButton).performClick();
        assertEquals(View.GONE, view(R.id.settingsWrapper).getVisibility());
    }

    @Test
    public void pickedSubtitleStyleReachesTheSubtitlesAndStays() {
        play("clip.mkv");
        waitUntil(player::isPlaying);
        player.pause();
        view(R.id.settingsButton).performClick();
        pick(R.id.subtitle_color_spinner, 1); // زرد
        pick(R.id.subtitle_bg_color_spinner, 3); // آبی
        pick(R.id.subtitle_size_spinner, 4); // 10
        // A one-element array lets the anonymous listener count non-empty cue groups, because
        // captured locals must be effectively final.
        int[] cues = {0};
        player.addListener(new Player.Listener() {
            @Override
            public void onCues(CueGroup cueGroup) {
                if (!cueGroup.cues.isEmpty()) cues[0]++;
            }
        });
        // The seek is expected to reach a cue in the clip's default subtitles, so that the applied
        // style can be read back.
        player.seekTo(4000);
        waitUntil(() -> cues[0] > 0);
        View subtitles = view(R.id.exo_subtitles);
        // These asserts read private fields of the subtitle view, so they depend on media3's
        // internal field names. Size 10 must become the fractional text size 0.10.
        CaptionStyleCompat style = ReflectionHelpers.getField(subtitles, "style");
        assertEquals(Color.YELLOW, style.foregroundColor);
        assertEquals(Color.BLUE, style.backgroundColor);
        assertEquals(0.10f, (float) ReflectionHelpers.getField(subtitles, "defaultTextSize"), 1e-6f);
    }

    @Test
    public void audioSpinnerListsTracksAndSwitchesOnlyWhenPicked() {
        play("clip.mkv");
        waitUntil(() -> playingAudioLanguage() != null);
        player.pause();
        String playing = playingAudioLanguage();
        view(R.id.settingsButton).performClick();
        // Only opening the panel happens here. The asserts below check that this alone fills the
        // spinner without adding a track-selection override.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Spinner spinner = view(R.id.audio_select_spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("fa - Farsi", spinner.getItemAtPosition(0));
        assertEquals("en - English", spinner.getItemAtPosition(1));
        assertEquals(playing, playingAudioLanguage());
        assertTrue(player.getTrackSelectionParameters().overrides.isEmpty());
        // If en is playing, other is 0 and the spinner must show 1. If fa is playing, other is 1
        // and the spinner must show 0.
        int other = playing.equals("en") ? 0 : 1;
        assertEquals(1 - other, spinner.getSelectedItemPosition());
        pick(R.id.audio_select_spinner, other);
        waitUntil(() -> !playing.equals(playingAudioLanguage()));

        // The first activity is destroyed before a clip without audio is started in a fresh
        // activity.
        controller.pause().stop().destroy();
        play("silent.mkv");
        waitUntil(() -> ((Spinner) view(R.id.audio_select_spinner)).getAdapter() != null);
        Spinner none = view(R.id.audio_select_spinner);
        // With no audio tracks, the spinner holds one placeholder item.
        assertEquals(1, none.getCount());
        assertEquals("ترک صوتی یافت نشد", none.getItemAtPosition(0));
    }

    @Test
    public void stopPausesThePlayerAndDestroyReleasesIt() {
        play("clip.mkv");
        waitUntil(player::isPlaying);
        // Stopping the activity pauses the player but does not release it, so a restart followed
        // by a play click resumes the same player. Only destroy releases it.
        controller.pause().stop();
        assertFalse(player.isPlaying());
        controller.restart().resume();
        view(R.id.custom_play_pause).performClick();
        waitUntil(player::isPlaying);
        controller.pause().stop().destroy();
        assertTrue(player.isReleased());
    }
}
