/*
 * Stand-in for LibVLC 3.x's org.videolan.libvlc.MediaPlayer (not the real library, whose engine is
 * native; written from this app's calls). It decodes and draws nothing. What it does for real: play()
 * opens the media's URL on a background thread with the LibVLC's HTTP user agent (redirects followed)
 * and waits for the first bytes; a dead or missing stream (refused, HTTP >= 400, no bytes) gives the
 * event EncounteredError, one that answers Playing. Events arrive on the main thread. The time runs
 * with SystemClock.uptimeMillis while playing; the length is the reply's X-Content-Duration header
 * (seconds), else 0 (live: it never ends). EndReached comes when the time reaches the length. A
 * released player has no native instance left: play() and isPlaying() then throw
 * IllegalStateException.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private final LibVLC libVLC;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener eventListener;
    private Media media;
    private int session;
    private boolean opening, opened, playing, released;
    private long length, time, startedAt;
    private final Runnable endCheck = this::checkEnd;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** e.g. "16:9"; nothing is drawn, so it shapes nothing. */
    public void setAspectRatio(String aspect) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void play() {
        checkInstance();
        if (media == null || playing || opening) {
            return;
        }
        if (opened) {
            resume();
            return;
        }
        opening = true;
        final int s = session;
        final String address = media.uri.toString();
        final String userAgent = libVLC.httpUserAgent;
        new Thread(() -> {
            final long result = probe(address, userAgent);
            main.post(() -> {
                if (s != session) {
                    return;
                }
                opening = false;
                if (result < 0) {
                    event(Event.EncounteredError);
                } else {
                    opened = true;
                    length = result;
                    time = 0;
                    resume();
                }
            });
        }, "VLC MediaPlayer").start();
    }

    public void pause() {
        if (playing) {
            time = getTime();
            playing = false;
            main.removeCallbacks(endCheck);
        }
    }

    public void stop() {
        session++;
        opening = false;
        opened = false;
        playing = false;
        time = 0;
        main.removeCallbacks(endCheck);
    }

    public void release() {
        stop();
        eventListener = null;
        released = true;
    }

    public boolean isPlaying() {
        checkInstance();
        return playing;
    }

    private void checkInstance() {
        if (released) {
            throw new IllegalStateException("can't get VLCObject instance");
        }
    }

    public long getTime() {
        long t = playing ? time + SystemClock.uptimeMillis() - startedAt : time;
        return length > 0 ? Math.min(t, length) : t;
    }

    public void setTime(long ms) {
        time = Math.max(0, length > 0 ? Math.min(ms, length) : ms);
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public long getLength() {
        return length;
    }

    /** Nothing is decoded, so there is no video track to describe. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    private void resume() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        event(Event.Playing);
    }

    private void event(final int type) {
        final int s = session;
        main.post(() -> {
            if (s == session && eventListener != null) {
                eventListener.onEvent(new Event(type));
            }
        });
    }

    private void scheduleEnd() {
        main.removeCallbacks(endCheck);
        if (playing && length > 0) {
            main.postDelayed(endCheck, length - getTime());
        }
    }

    private void checkEnd() {
        if (!playing) {
            return;
        }
        if (getTime() < length) {
            scheduleEnd();
            return;
        }
        time = length;
        playing = false;
        opened = false;
        event(Event.EndReached);
    }

    /** Length in ms (0 if the reply gives none), or -1 when the stream cannot be read. */
    private static long probe(String address, String userAgent) {
        URLConnection c = null;
        InputStream in = null;
        try {
            URL target = new URL(address);
            for (int hop = 0; ; hop++) {
                c = target.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                if (userAgent != null) {
                    c.setRequestProperty("User-Agent", userAgent);
                }
                if (!(c instanceof HttpURLConnection)) {
                    break;
                }
                HttpURLConnection http = (HttpURLConnection) c;
                http.setInstanceFollowRedirects(false);
                int code = http.getResponseCode();
                String location = http.getHeaderField("Location");
                if (code < 300 || code >= 400 || location == null || hop == 5) {
                    if (code >= 400) {
                        return -1;
                    }
                    break;
                }
                http.disconnect();
                target = new URL(target, location);
            }
            in = c.getInputStream();
            if (in.read() < 0) {
                return -1;
            }
            String seconds = c.getHeaderField("X-Content-Duration");
            try {
                return seconds == null ? 0 : Math.max(0, Math.round(Double.parseDouble(seconds.trim()) * 1000));
            } catch (NumberFormatException e) {
                return 0;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            } else if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 260;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    /** The video output: it draws nothing, and tells its callbacks when views are attached or detached. */
    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }
    }
}
