package com.dalvaria.meplayerib4k;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.matrix.store4k.R;

import app.locale.LocaleHelper;
import app.settings.storage.WatchProgressStore;

/**
 * Plays one movie or episode with ExoPlayer on a SurfaceView, with the platform MediaController for
 * play/pause and seeking. Like IjkBoxPlayerActivity it offers to resume from the position saved under
 * the "name" extra, saves it again on exit and tells MoviesOneSingleActivity which stream it left.
 */
public class ExoMoviesMobilePlayerActivity extends AppCompatActivity implements Player.Listener {
    public ExoPlayer player;
    public SurfaceView surfaceView;
    public MediaController mediaController;
    public WatchProgressStore resumeStore;
    public String streamUrl, movieName, streamId;
    public int itemIndex;
    public boolean firstReady = true;
    public DisplayMetrics displayMetrics;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exo_movies_mobile_player);
        displayMetrics = getResources().getDisplayMetrics();
        streamUrl = getIntent().getStringExtra("url");
        movieName = getIntent().getStringExtra("name");
        streamId = getIntent().getStringExtra("streamId");
        itemIndex = getIntent().getIntExtra("mIndex", 0);
        ((TextView) findViewById(R.id.player_title)).setText(getIntent().getStringExtra("orgName"));
        resumeStore = new WatchProgressStore(this);

        surfaceView = findViewById(R.id.surface);
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(this);
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(new Control());
        mediaController.setAnchorView(surfaceView);

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Store4K Player").setAllowCrossProtocolRedirects(true);
        player.setMediaSource(new DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl))));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.hideSystemUi(this);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY && firstReady) {
            firstReady = false;
            offerResume();
        } else if (state == Player.STATE_ENDED) {
            // A movie watched to the end starts from the beginning next time.
            resumeStore.remove(movieName);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d("ExoMoviesMobilePlayerA", "onPlayerError: " + error);
        Toast.makeText(this, R.string.stream_error, Toast.LENGTH_LONG).show();
    }

    /** When a position is saved for this name (and lies within the stream), asks whether to resume there. */
    public void offerResume() {
        if (!resumeStore.getKeys().contains(movieName)) {
            return;
        }
        final long savedPosition = Long.parseLong(resumeStore.getPosition(movieName));
        if (savedPosition > player.getDuration()) {
            return;
        }
        player.pause();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean tv = HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi);
        dialog.setContentView(tv ? R.layout.app_player_dialog_tv : R.layout.app_player_dialog);
        dialog.setCancelable(true);
        ((Button) dialog.findViewById(R.id.dialog_resume)).setOnClickListener(v -> {
            player.seekTo(savedPosition);
            player.play();
            dialog.dismiss();
        });
        ((Button) dialog.findViewById(R.id.dialog_start)).setOnClickListener(v -> {
            resumeStore.remove(movieName);
            player.play();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * IjkBoxPlayerActivity's rules: more than 60 s in and not in the last 60 s, the position is
     * stored (with the duration when new); in the last 60 s the entry is dropped; an unknown
     * duration stores nothing. Saving again (Back, then onStop) stores the same.
     */
    public void saveProgress() {
        if (player == null) {
            return;
        }
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (duration >= 0) {
            if (position < duration - 60000) {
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
        if (player != null) {
            player.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** The MediaController's view of the player. */
    public class Control implements MediaController.MediaPlayerControl {
        public void start() {
            player.play();
        }

        public void pause() {
            player.pause();
        }

        public int getDuration() {
            return player.getDuration() < 0 ? 0 : (int) player.getDuration();
        }

        public int getCurrentPosition() {
            return (int) player.getCurrentPosition();
        }

        public void seekTo(int ms) {
            player.seekTo(ms);
        }

        public boolean isPlaying() {
            return player.isPlaying();
        }

        public int getBufferPercentage() {
            return player.getBufferedPercentage();
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return player.isCurrentMediaItemSeekable();
        }

        public boolean canSeekForward() {
            return player.isCurrentMediaItemSeekable();
        }

        public int getAudioSessionId() {
            return 0;
        }
    }
}
