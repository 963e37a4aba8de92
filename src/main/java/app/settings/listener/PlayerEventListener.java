/*
 * Maps three ExoPlayer callbacks onto three host actions captured by each constructor: the ready
 * state hides the host's loading view, the ended state or an error schedules the host's own replay
 * task, and a track change passes the selector's current mapped track info to the host's
 * track-list builder. The phone constructors give an empty hide action. Each replay runnable
 * removes the pending task before posting it again.
 */
package app.settings.listener;

import android.view.View;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.ExoMobileChannelsActivity;
import com.dalvaria.meplayerib4k.M3uTv.M3uClassicExoMobileActivity;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;

/**
 * Playback events of a live screen's ExoPlayer: once the stream is ready the loading overlay goes;
 * a failed or ended stream is played again after 4 s; new tracks rebuild the host's track lists.
 */
public class PlayerEventListener implements Player.Listener {
    /** Each constructor sets these from its host. */
    public Runnable hideLoading;
    public Runnable scheduleReplay;
    public Runnable rebuildTracks;

    // M3U box screens (LiveTv)
    public PlayerEventListener(M3uTvBoxExoNormalTvPlayerActivity host) {
        hideLoading = () -> host.videoViewLayout.setVisibility(View.GONE);
        scheduleReplay = () -> {
            // Removing before posting leaves exactly one pending replay: three errors within a
            // second still give a single replay, 4000 ms after the last one.
            host.playHandler.removeCallbacks(host.playChannelTask);
            host.playHandler.postDelayed(host.playChannelTask, 4000L);
        };
        // getCurrentMappedTrackInfo is read when the event fires and can be null before any tracks
        // are mapped; whatever it returns goes to the host unchanged.
        rebuildTracks = () -> host.buildTrackLists(host.trackSelector.getCurrentMappedTrackInfo());
    }

    public PlayerEventListener(M3uTvBoxExoTvPlayerActivity host) {
        hideLoading = () -> host.videoViewLayout.setVisibility(View.GONE);
        scheduleReplay = () -> {
            host.handler.removeCallbacks(host.startPlaybackRunnable);
            host.handler.postDelayed(host.startPlaybackRunnable, 4000L);
        };
        rebuildTracks = () -> host.updateTrackLists(host.trackSelector.getCurrentMappedTrackInfo());
    }

    // Phone live screens (Xtream, M3U): no loading overlay
    public PlayerEventListener(ExoMobileChannelsActivity host) {
        hideLoading = () -> { };
        scheduleReplay = () -> {
            host.handler.removeCallbacks(host.replayChannel);
            host.handler.postDelayed(host.replayChannel, 4000L);
        };
        rebuildTracks = () -> host.loadTracks(host.trackSelector.getCurrentMappedTrackInfo());
    }

    public PlayerEventListener(M3uClassicExoMobileActivity host) {
        hideLoading = () -> { };
        scheduleReplay = () -> {
            host.handler.removeCallbacks(host.reloadRunnable);
            host.handler.postDelayed(host.reloadRunnable, 4000L);
        };
        rebuildTracks = () -> host.loadTracks(host.trackSelector.getCurrentMappedTrackInfo());
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Other states, such as buffering and idle, change nothing here, and this listener never
        // shows the loading view again.
        if (state == Player.STATE_READY) {
            hideLoading.run();
        } else if (state == Player.STATE_ENDED) {
            scheduleReplay.run();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Every playback error leads to the same delayed replay; the exception itself is not
        // inspected.
        scheduleReplay.run();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        rebuildTracks.run();
    }
}
