/*
 * Builds one ExoPlayer, attaches it to the given PlayerView, hides that view's subtitle layer, and
 * starts playing the "url" string from the JSON. Callers reach the player through getPlayer.
 * stopPlayer only pauses it, so it can be resumed later. releasePlayer frees it, and after that
 * the same object must not be used again.
 */
package com.seltedor;

import android.content.Context;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the ExoPlayer of VideoPlayer: plays the address in the JSON key "url" in the given PlayerView.
 */
public class PlayerManager {

    private final ExoPlayer player;

    public PlayerManager(Context context, PlayerView playerView, JSONObject videoObj) throws JSONException {
        // Read first, so that JSON without "url" throws before any player exists.
        String url = videoObj.getString("url");
        player = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
        // Subtitles start hidden; VideoPlayer's subtitle button shows them.
        playerView.findViewById(R.id.exo_subtitles).setVisibility(View.INVISIBLE);
        player.setMediaItem(MediaItem.fromUri(url));
        // prepare loads the media, and play only sets play-when-ready, so playback starts on its
        // own once loading completes.
        player.prepare();
        player.play();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /** Pauses, so that the same prepared player can be resumed by the play button. */
    public void stopPlayer() {
        player.pause();
    }

    public void releasePlayer() {
        player.release();
    }
}
