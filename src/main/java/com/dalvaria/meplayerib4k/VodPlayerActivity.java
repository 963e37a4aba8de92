package com.dalvaria.meplayerib4k;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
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

import app.locale.LocaleHelper;
import app.settings.storage.WatchProgressStore;

/**
 * Plays one movie or episode on a SurfaceView, with the platform MediaController for play/pause and
 * seeking. Like IjkBoxPlayerActivity it offers to resume from the position saved under the "name"
 * extra, saves it again on exit and tells MoviesOneSingleActivity which stream it left. The engine
 * is the subclass's.
 */
public abstract class VodPlayerActivity extends AppCompatActivity implements MediaController.MediaPlayerControl {
    public SurfaceView surfaceView;
    public MediaController mediaController;
    public WatchProgressStore resumeStore;
    public String streamUrl, movieName, streamId;
    public int itemIndex;
    public boolean firstStart = true;
    public DisplayMetrics displayMetrics;

    /** Opens streamUrl on surfaceView and starts playing. */
    public abstract void openStream();

    /** Stops the engine and frees it. */
    public abstract void releasePlayer();

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_vod_player);
        displayMetrics = getResources().getDisplayMetrics();
        streamUrl = getIntent().getStringExtra("url");
        movieName = getIntent().getStringExtra("name");
        streamId = getIntent().getStringExtra("streamId");
        itemIndex = getIntent().getIntExtra("mIndex", 0);
        ((TextView) findViewById(R.id.player_title)).setText(getIntent().getStringExtra("orgName"));
        resumeStore = new WatchProgressStore(this);

        surfaceView = findViewById(R.id.surface);
        openStream();
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(surfaceView);
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.hideSystemUi(this);
    }

    /** The engine plays: the first time, offers to resume. */
    public void onPlaying() {
        if (firstStart) {
            firstStart = false;
            offerResume();
        }
    }

    /** A movie watched to the end starts from the beginning next time. */
    public void onEnded() {
        resumeStore.remove(movieName);
    }

    public void onStreamError() {
        Toast.makeText(this, R.string.stream_error, Toast.LENGTH_LONG).show();
    }

    /** When a position is saved for this name (and lies within the stream), asks whether to resume there. */
    public void offerResume() {
        if (!resumeStore.getKeys().contains(movieName)) {
            return;
        }
        final int savedPosition = Integer.parseInt(resumeStore.getPosition(movieName));
        if (savedPosition > getDuration()) {
            return;
        }
        pause();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean tv = HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi);
        dialog.setContentView(tv ? R.layout.app_player_dialog_tv : R.layout.app_player_dialog);
        dialog.setCancelable(true);
        ((Button) dialog.findViewById(R.id.dialog_resume)).setOnClickListener(v -> {
            seekTo(savedPosition);
            start();
            dialog.dismiss();
        });
        ((Button) dialog.findViewById(R.id.dialog_start)).setOnClickListener(v -> {
            resumeStore.remove(movieName);
            start();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * IjkBoxPlayerActivity's rules: more than 60 s in and not in the last 60 s, the position is
     * stored (with the duration when new); in the last 60 s the entry is dropped; a stream without
     * a length (not opened, or live) stores nothing. Saving again (Back, then onStop) stores the same.
     */
    public void saveProgress() {
        long position = getCurrentPosition();
        long duration = getDuration();
        if (duration > 0) {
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
        pause();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return getDuration() > 0;
    }

    @Override
    public boolean canSeekForward() {
        return getDuration() > 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
