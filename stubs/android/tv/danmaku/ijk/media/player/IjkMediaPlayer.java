/*
 * Stand-in for IjkPlayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (not the real library, whose
 * engine is native FFmpeg code; written from this app's calls). It decodes and draws nothing.
 * What it does for real: it opens the stream URL on a background thread with the given headers
 * (redirects followed) and waits for the first bytes. A dead or missing stream (refused, HTTP >= 400,
 * no bytes) reaches onError, one that answers onPrepared, both on the main thread. Once started the
 * position runs with SystemClock.uptimeMillis; the duration is the reply's X-Content-Duration header
 * (seconds), else 0 (live: it never completes). A seek reopens the stream between infos 701 and 702.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Keeps the player's state on the main thread: prepareAsync and a prepared seekTo probe the stream
 * on a worker thread, and the result is applied only if the session number has not changed, so
 * replies that arrive after release are dropped.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IjkTrackInfo[] tracks = new IjkTrackInfo[0];
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private String url;
    private Map<String, String> headers;
    private int session;
    private boolean prepared, playing, rendering;
    private long duration, position, startedAt;
    private int selectedAudio = -1;
    private final Runnable endCheck = this::checkEnd;

    /**
     * Only stores the URL and headers for the next probe and declares no exceptions, unlike
     * IjkPlayer, whose setDataSource declares IOException and others.
     */
    public void setDataSource(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void prepareAsync() {
        open(false);
    }

    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (duration > 0 && position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        if (!rendering) {
            rendering = true;
            post(() -> info(MEDIA_INFO_VIDEO_RENDERING_START));
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            main.removeCallbacks(endCheck);
        }
    }

    /** Before prepare this is the start position; after it the stream is reopened (rebuffering). */
    public void seekTo(long ms) {
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        startedAt = SystemClock.uptimeMillis();
        if (prepared) {
            scheduleEnd();
            post(() -> info(MEDIA_INFO_BUFFERING_START));
            open(true);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        long p = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Only bumps the session and stops the clock: listeners stay set and a later prepareAsync
     * would probe again, unlike IjkPlayer, whose release frees its native player.
     */
    public void release() {
        session++;
        prepared = false;
        playing = false;
        main.removeCallbacks(endCheck);
    }

    @Override
    public int getVideoWidth() {
        return 0; // nothing is decoded
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    /**
     * Always an empty array, so selectTrack never changes selectedAudio; IjkPlayer reports the
     * streams it has demuxed.
     */
    public IjkTrackInfo[] getTrackInfo() {
        return tracks.clone();
    }

    /**
     * Any non-audio type gives -1 here, whereas IjkPlayer also reports the selected video and
     * subtitle streams.
     */
    public int getSelectedTrack(int trackType) {
        return trackType == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO ? selectedAudio : -1;
    }

    public void selectTrack(int index) {
        if (index >= 0 && index < tracks.length && tracks[index].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            selectedAudio = index;
        }
    }

    public void deselectTrack(int index) {
        if (index == selectedAudio) {
            selectedAudio = -1;
        }
    }

    private void open(final boolean seek) {
        final int s = session;
        final String address = url;
        final Map<String, String> requestHeaders = headers;
        new Thread(() -> {
            final long result = probe(address, requestHeaders);
            main.post(() -> {
                if (s != session) {
                    return;
                }
                if (result < 0) {
                    playing = false;
                    main.removeCallbacks(endCheck);
                    if (onErrorListener != null) {
                        onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                    }
                } else if (seek) {
                    info(MEDIA_INFO_BUFFERING_END);
                } else {
                    prepared = true;
                    duration = result;
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(this);
                    }
                }
            });
        }, "IjkMediaPlayer").start();
    }

    /** Duration in ms (0 if the reply gives none), or -1 when the stream cannot be read. */
    private static long probe(String address, Map<String, String> headers) {
        URLConnection c = null;
        InputStream in = null;
        try {
            URL target = new URL(address);
            for (int hop = 0; ; hop++) {
                c = target.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        c.setRequestProperty(h.getKey(), h.getValue());
                    }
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

    private void post(final Runnable r) {
        final int s = session;
        main.post(() -> {
            if (s == session) {
                r.run();
            }
        });
    }

    private void info(int what) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(this, what, 0);
        }
    }

    private void scheduleEnd() {
        main.removeCallbacks(endCheck);
        if (playing && duration > 0) {
            main.postDelayed(endCheck, duration - getCurrentPosition());
        }
    }

    private void checkEnd() {
        if (!playing) {
            return;
        }
        if (getCurrentPosition() < duration) {
            scheduleEnd();
            return;
        }
        position = duration;
        playing = false;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }
}
