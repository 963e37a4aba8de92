/*
 * Supplies the ExoPlayer engine for the VodPlayerActivity base. openStream builds the player on
 * the base's surfaceView and streamUrl, and the player's ready, ended and error callbacks are
 * passed to the base as onPlaying, onEnded and onStreamError. The remaining overrides map the
 * base's playback controls onto the player, so they depend on openStream having run first.
 */
package com.dalvaria.meplayerib4k;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Plays one movie or episode with ExoPlayer (see VodPlayerActivity).
 */
public class ExoMoviesMobilePlayerActivity extends VodPlayerActivity implements Player.Listener {
    public ExoPlayer player;

    @Override
    public void openStream() {
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(this);
        // HTTP requests send a fixed user agent and may follow redirects between http and https,
        // which the default factory refuses.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("cardimumtea").setAllowCrossProtocolRedirects(true);
        player.setMediaSource(new DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl))));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
            onPlaying();
        } else if (state == Player.STATE_ENDED) {
            onEnded();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        onStreamError();
    }

    @Override
    public void releasePlayer() {
        player.release();
    }

    @Override
    public void start() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        // ExoPlayer reports an unknown duration as a negative constant, which is passed to the
        // base as 0.
        return player.getDuration() < 0 ? 0 : (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }
}
