package com.dalvaria.meplayerib4k;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.matrix.store4k.R;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

import app.locale.LocaleHelper;
import app.settings.storage.WatchProgressStore;

/**
 * Plays one movie or episode with LibVLC on a SurfaceView, with the platform MediaController for
 * play/pause and seeking. Resume and save work as in ExoMoviesMobilePlayerActivity (the rules of
 * IjkBoxPlayerActivity), keyed by the "name" extra.
 */
public class VlcM3uMoviesActivity extends AppCompatActivity implements MediaPlayer.EventListener {
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer;
    public SurfaceView surfaceView;
    public MediaController mediaController;
    public WatchProgressStore resumeStore;
    public String streamUrl, movieName, streamId;
    public int itemIndex;
    public boolean firstPlaying = true;
    public DisplayMetrics displayMetrics;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_vlc_m3u_movies);
        displayMetrics = getResources().getDisplayMetrics();
        streamUrl = getIntent().getStringExtra("url");
        movieName = getIntent().getStringExtra("name");
        streamId = getIntent().getStringExtra("streamId");
        itemIndex = getIntent().getIntExtra("mIndex", 0);
        ((TextView) findViewById(R.id.player_title)).setText(getIntent().getStringExtra("orgName"));
        resumeStore = new WatchProgressStore(this);

        surfaceView = findViewById(R.id.surface);
        ArrayList<String> options = new ArrayList<>();
        options.add("--http-reconnect");
        libVlc = new LibVLC(this, options);
        libVlc.setUserAgent("Store4K Player", "Store4K Player");
        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(this);
        mediaPlayer.getVLCVout().setVideoView(surfaceView);
        mediaPlayer.getVLCVout().attachViews(null);
        Media media = new Media(libVlc, Uri.parse(streamUrl));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(new Control());
        mediaController.setAnchorView(surfaceView);
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.hideSystemUi(this);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.Playing && firstPlaying) {
            firstPlaying = false;
            offerResume();
        } else if (event.type == MediaPlayer.Event.EndReached) {
            // A movie watched to the end starts from the beginning next time.
            resumeStore.remove(movieName);
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            Toast.makeText(this, R.string.stream_error, Toast.LENGTH_LONG).show();
        }
    }

    /** When a position is saved for this name (and lies within the stream), asks whether to resume there. */
    public void offerResume() {
        if (!resumeStore.getKeys().contains(movieName)) {
            return;
        }
        final long savedPosition = Long.parseLong(resumeStore.getPosition(movieName));
        if (savedPosition > mediaPlayer.getLength()) {
            return;
        }
        mediaPlayer.pause();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean tv = HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi);
        dialog.setContentView(tv ? R.layout.app_player_dialog_tv : R.layout.app_player_dialog);
        dialog.setCancelable(true);
        ((Button) dialog.findViewById(R.id.dialog_resume)).setOnClickListener(v -> {
            mediaPlayer.play();
            mediaPlayer.setTime(savedPosition);
            dialog.dismiss();
        });
        ((Button) dialog.findViewById(R.id.dialog_start)).setOnClickListener(v -> {
            resumeStore.remove(movieName);
            mediaPlayer.play();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * IjkBoxPlayerActivity's rules: more than 60 s in and not in the last 60 s, the position is
     * stored (with the duration when new); in the last 60 s the entry is dropped; a stream without
     * a length (not opened, or live) stores nothing.
     */
    public void saveProgress() {
        if (mediaPlayer == null) {
            return;
        }
        long position = mediaPlayer.getTime();
        long duration = mediaPlayer.getLength();
        if (duration <= 0) {
            // nothing to keep
        } else if (position < duration - 60000) {
            if (position > 60000) {
                if (resumeStore.getKeys().contains(movieName)) {
                    resumeStore.updatePosition(movieName, String.valueOf(position));
                } else {
                    resumeStore.addPosition(movieName, String.valueOf(position), String.valueOf(duration));
                }
            }
        } else {
            resumeStore.remove(movieName);
        }
        MoviesOneSingleActivity.savedStreamId = streamId;
        MoviesOneSingleActivity.savedMovieIndex = itemIndex;
    }

    @Override
    public void onBackPressed() {
        saveProgress();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mediaController.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mediaController.show();
        }
        return true;
    }

    @Override
    public void onStop() {
        saveProgress();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        libVlc.release();
        super.onDestroy();
    }

    /** The MediaController's view of the player. */
    public class Control implements MediaController.MediaPlayerControl {
        public void start() {
            mediaPlayer.play();
        }

        public void pause() {
            mediaPlayer.pause();
        }

        public int getDuration() {
            return (int) mediaPlayer.getLength();
        }

        public int getCurrentPosition() {
            return (int) mediaPlayer.getTime();
        }

        public void seekTo(int ms) {
            mediaPlayer.setTime(ms);
        }

        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        public int getBufferPercentage() {
            return 0;
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return mediaPlayer.getLength() > 0;
        }

        public boolean canSeekForward() {
            return mediaPlayer.getLength() > 0;
        }

        public int getAudioSessionId() {
            return 0;
        }
    }
}
