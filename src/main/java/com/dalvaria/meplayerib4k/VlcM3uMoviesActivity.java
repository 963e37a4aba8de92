/*
 * Plays the stream through LibVLC for the base player screen: openStream builds a LibVLC instance
 * with HTTP reconnect enabled, binds its video output to surfaceView and starts playing streamUrl.
 * Player events are passed to the base class's onPlaying, onEnded and onStreamError, and the
 * MediaController calls map directly onto MediaPlayer. Every method after openStream uses
 * mediaPlayer, so openStream must run first.
 */
package com.dalvaria.meplayerib4k;

import android.net.Uri;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/**
 * Plays one movie or episode with LibVLC (see VodPlayerActivity).
 */
public class VlcM3uMoviesActivity extends VodPlayerActivity implements MediaPlayer.EventListener {
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;

    @Override
    public void openStream() {
        ArrayList<String> options = new ArrayList<>();
        options.add("--http-reconnect");
        libVlc = new LibVLC(this, options);
        libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
        libVlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(this);
        // The video output needs its view set before attachViews connects it.
        mediaPlayer.getVLCVout().setVideoView(surfaceView);
        mediaPlayer.getVLCVout().attachViews(null);
        Media media = new Media(libVlc, Uri.parse(streamUrl));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.Playing) {
            onPlaying();
        } else if (event.type == MediaPlayer.Event.EndReached) {
            onEnded();
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            onStreamError();
        }
    }

    @Override
    public void releasePlayer() {
        // Teardown runs in reverse order of creation: stop, detach the output, then free the
        // player before the LibVLC instance it was built from.
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.release();
        libVlc.release();
    }

    @Override
    public void start() {
        mediaPlayer.play();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Times are in milliseconds. The base class treats a duration of 0 or less as unseekable
        // and as having no progress to save.
        return (int) mediaPlayer.getLength();
    }

    @Override
    public int getCurrentPosition() {
        return (int) mediaPlayer.getTime();
    }

    @Override
    public void seekTo(int ms) {
        mediaPlayer.setTime(ms);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }
}
