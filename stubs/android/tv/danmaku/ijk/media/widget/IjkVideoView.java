/*
 * Stand-in for the IjkVideoView widget of IjkPlayer's example app (tv.danmaku.ijk.media.widget, in no
 * published library; not the real code, written from this app's calls). It draws nothing: it is an
 * empty FrameLayout that runs the stand-in IjkMediaPlayer, one per setVideoURI. As in a VideoView,
 * start() before the stream is prepared plays it once prepared, and getDuration() is -1 until then.
 * onPrepared is handed the bare IjkMediaPlayer, so an OnInfoListener set there gets its infos. As in a
 * VideoView, an error the OnErrorListener leaves (returns false) shows a dialog, here with the app's
 * stream_error, whose OK calls the OnCompletionListener.
 */
package tv.danmaku.ijk.media.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.matrix.store4k.R;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {
    private IjkMediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        stopPlayback();
        final IjkMediaPlayer p = new IjkMediaPlayer();
        player = p;
        p.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (startWhenPrepared) {
                p.start();
            }
        });
        p.setOnErrorListener((mp, what, extra) -> {
            startWhenPrepared = false;
            if (onErrorListener != null && onErrorListener.onError(mp, what, extra)) {
                return true;
            }
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.stream_error)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (onCompletionListener != null) {
                            onCompletionListener.onCompletion(mp);
                        }
                    })
                    .setCancelable(false)
                    .show();
            return true;
        });
        p.setOnCompletionListener(mp -> {
            startWhenPrepared = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        });
        p.setDataSource(uri.toString(), headers);
        p.prepareAsync();
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    /** 0 fits the video in the view; nothing is drawn here, so there is nothing to fit. */
    public void setAspectRatio(int aspectRatio) {
    }

    /** The app always passes null (it draws its own controls). */
    public void setMediaController(MediaController controller) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void start() {
        startWhenPrepared = true;
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (player != null) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(int ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    public int getDuration() {
        return prepared ? (int) player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }
}
