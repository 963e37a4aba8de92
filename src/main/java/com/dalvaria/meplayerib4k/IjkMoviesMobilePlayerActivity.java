/*
 * Full-screen video player activity built on IjkVideoView. onCreate sizes the video view and reads
 * the stream URL, titles, content type and poster logo from the intent. It then starts playback
 * through playChannel and launches self-rescheduling runnables: a clock every 20 s, a progress
 * refresh every 500 ms, and a 5 s hide of the controls. onPrepared starts the stream, collects
 * audio tracks once rendering begins, and once per activity offers to resume from a position kept
 * in WatchProgressStore under the title. D-pad left/right add up 10-second steps in a preview,
 * which seekApplier commits after a second with no presses. The back key saves the position, and
 * picking an audio language reloads the same URL and reselects that track. Most runnables stop
 * rescheduling once isDestroyed is set.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.AppConfig;
import app.settings.ProgressCalculator;
import app.settings.storage.WatchProgressStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import com.matrix.store4k.R;
import com.warkiz.widget.IndicatorSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * The activity registers itself with the video view in onCreate as its error, completion and
 * prepared listener, so these three callbacks drive the playback state kept in the fields below.
 */
public class IjkMoviesMobilePlayerActivity extends Activity implements IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener {
    /**
     * Audio track languages in player track order, rebuilt each time rendering starts. A row's
     * position in the language dialog indexes this list, and the language is then looked up in
     * trackIndexes.
     */
    public ArrayList<String> trackLanguages = new ArrayList<>();

    /**
     * Maps a language to its index in the player's full track array, which includes non-audio
     * tracks. Say the tracks are [video, audio "eng", audio "eng"]: the list holds both "eng"
     * entries, but the map keeps only eng→2, because the later put overwrites the earlier one.
     */
    public HashMap<String, Integer> trackIndexes = new HashMap<>();
    /**
     * Playback position in ms, captured just before the stream is reloaded for a track change.
     * onPrepared seeks back to it.
     */
    public int savedPosition;
    /**
     * Set to true when a language is picked and never cleared in this class. Once set, every later
     * prepare seeks to savedPosition, and every later rendering start reapplies
     * selectedTrackIndex.
     */
    public boolean trackSelectPending;
    /**
     * Index into the player's track array, not into trackLanguages, as taken from trackIndexes.
     */
    public int selectedTrackIndex;
    /**
     * Main-thread handler that owns progressUpdater and hideControlsTask. cancelHide only removes
     * callbacks posted through this handler, so hide tasks must be posted here.
     */
    public Handler handler = new Handler();
    /**
     * Assigned only when the info listener sees rendering start. Until then it is null.
     */
    public IjkMediaPlayer mediaPlayer;
    // set when playback fails; checked in onCompletion
    public boolean hasError;
    /**
     * Set in onDestroy and on the exiting back press. timeUpdater and progressUpdater read it
     * before reposting themselves.
     */
    public boolean isDestroyed;
    /**
     * True until the first onPrepared. This limits the resume prompt to one per activity, even
     * though a track change prepares the stream again.
     */
    public boolean resumeCheck;
    public String title;
    /**
     * Static, so every instance of this activity shares one store. It is created lazily in
     * onCreate with the first instance's context.
     */
    public static WatchProgressStore resumeStore;
    /**
     * Copy of title taken in onPrepared. The start-over button removes the entry under this key.
     */
    public String resumeKey;
    public boolean isTablet;
    public boolean isSeries;
    public String streamUrl;
    public int episodePosition;
    public LinearLayout vodLayout;
    public ImageView livePoster;
    public String resolution;
    public TextView resolutionLabel;
    public TextView dateTimeLabel;
    public ImageView logoView, playButton;
    public TextView nameLabel;
    public static int screenWidth;
    public static int screenHeight;
    public IjkVideoView videoView;
    /**
     * Last non-zero position recorded by progressUpdater, in ms.
     */
    public long lastPosition;
    public TextView currentTimeLabel, totalTimeLabel;
    public IndicatorSeekBar progressBar;
    public ImageView playPauseImage;
    public LinearLayout controlsLayout;
    public LinearLayout seekLayout;
    public TextView seekLabel;
    public MediaController mediaController;
    public RelativeLayout upperLayout;
    public ProgressCalculator progressCalculator;
    /**
     * Direction of the seek waiting in the preview. Left and right set exactly one of the two
     * flags, and seekApplier clears both.
     */
    public boolean isForward;
    public boolean isBackward;
    /**
     * SystemClock.uptimeMillis() of the latest left/right press. seekApplier waits until 1000 ms
     * have passed since this time.
     */
    public long lastSeekTime;
    public String contentType;
    /**
     * Seek steps added up in seconds while the preview is visible: forward counts up by 10 and
     * backward counts down by 10. seekApplier turns them into ms, seeks, and sets both back to 0.
     */
    public int forwardSeconds, backwardSeconds;

    /**
     * Wires the layout, window flags and video view, reads the intent extras, then starts playback
     * and the periodic tasks. The calculator must exist before playChannel and
     * startProgressUpdates, because progressUpdater formats times with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijk_movies_mobile_player);
        // isTablet comes from a boolean resource. Only tablets also hide the action bar and the
        // system UI. Both branches keep the screen on and request fullscreen.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if(isTablet){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if(actionBar != null){
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        }
        else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        progressBar = (IndicatorSeekBar) findViewById(R.id.progressBar);
        playPauseImage = (ImageView) findViewById(R.id.play_pause_img);
        playPauseImage.setImageResource(R.drawable.pauseplay);
        upperLayout = (RelativeLayout) findViewById(R.id.player_upper_layout);
        controlsLayout = (LinearLayout) findViewById(R.id.player_controls_layout);
        playButton = (ImageView) findViewById(R.id.btnply);
        currentTimeLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        totalTimeLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        seekLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        // The seek preview starts hidden. progressUpdater only writes the labels and bar while it
        // is hidden, so an open preview is not overwritten every 500 ms.
        seekLayout.setVisibility(View.GONE);
        seekLabel = (TextView) findViewById(R.id.sec_forward);
        resolutionLabel = (TextView) findViewById(R.id.channel_resolution);
        vodLayout = (LinearLayout) findViewById(R.id.vod_layout);
        livePoster = findViewById(R.id.live_poster);
        forwardSeconds = 0;
        backwardSeconds = 0;
        isForward = false;
        isBackward = false;

        // Arms the one-time resume check in onPrepared.
        resumeCheck = true;
        isSeries = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        Log.d("ExoMoviesMobilePlayerA", "metrics density: " + density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("ExoMoviesMobilePlayerA", "Height: " + screenHeight);
        // Snaps near-standard heights: 1001–1399 becomes 1080 and 651–799 becomes 720. For
        // example, a height of 1200 is stored as 1080, while 800 is left unchanged.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("ExoMoviesMobilePlayerA", "Width: " + screenWidth);
        // Same snapping for width: 1851–1999 becomes 1920 and 1201–1349 becomes 1280.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }
        AppConfig.maxRetries = 0;
        AppConfig.retryCount = 0;
            videoView = (IjkVideoView) findViewById(R.id.movie);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            // Converts HomeActivity's dp sizes to pixels; for example, 360 dp at density 2.0 gives
            // 720 px. The int cast truncates fractions. Margins are zeroed so the view sits at the
            // top-left of its RelativeLayout.
            lp.width = (int) (HomeActivity.playerWidthDp * dm.density);
            lp.height = (int) (HomeActivity.playerHeightDp * dm.density);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            videoView.setLayoutParams(lp);
            // No stock controller is attached; the activity's own layouts and key handling act as
            // the controls.
            videoView.setMediaController(null);
            videoView.setOnErrorListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            videoView.requestFocus();

        // date and time in VOD
        try {
            dateTimeLabel = findViewById(R.id.vod_date_time);
            Calendar cal = Calendar.getInstance();
            // Both formats use the default locale, giving text like "14:05 | Monday, 03. March
            // 2025". timeUpdater refreshes it first after 20 s and then keeps reposting itself.
            SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
            SimpleDateFormat format2 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            String formatted = format1.format(cal.getTime()) + " | " + format2.format(cal.getTime());
            dateTimeLabel.setText(formatted);
            new Handler().postDelayed(timeUpdater,20000);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Only the first activity instance creates the static store; later instances reuse it.
        if (resumeStore == null) {
            resumeStore = new WatchProgressStore(this);
        }

        GridView epGrid = findViewById(R.id.series_episodes_gridview);

        // Any failure here, such as an intent with no extras, is caught, and the reads after the
        // failing one are skipped. Of these values only epPos is kept, in episodePosition.
        try {
            if(getIntent().getExtras().containsKey("vivaCatId")){
                getIntent().getExtras().getString("vivaCatId");
            }
            if(getIntent().getExtras().containsKey("vivaChId")){
                getIntent().getExtras().getInt("vivaChId");
            }
            if (getIntent().getExtras().containsKey("cmd")){
                getIntent().getExtras().getString("cmd");
            }
            if(getIntent().getExtras().containsKey("epPos")){
                episodePosition = getIntent().getExtras().getInt("epPos");
            }
            if(getIntent().getExtras().containsKey("seasonNo")){
                getIntent().getExtras().getInt("seasonNo");
            }
            if(getIntent().getExtras().containsKey("seasonNameNumberIs")){
                getIntent().getExtras().getString("seasonNameNumberIs");
            }
            getIntent().getExtras().containsKey("series");

            if(getIntent().getExtras().containsKey("isM3uSeries")){
                getIntent().getExtras().getBoolean("isM3uSeries");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        logoView = (ImageView) findViewById(R.id.player_vod_logo);
        nameLabel = (TextView) findViewById(R.id.player_vod_name);
        // streamUrl is played here and reused unchanged when an audio track is switched.
        streamUrl = getIntent().getStringExtra("url");
        getIntent().getIntExtra("vId",0);
        getIntent().getStringExtra("description");
        // title is also the key for resume entries in onPrepared, onCompletion and the back-key
        // handler.
        if(getIntent().getExtras().containsKey("name")){
            title = getIntent().getStringExtra("name");
        }else{
            title = "";
        }
        if(getIntent().getExtras().containsKey("orgName")){
            nameLabel.setText(getIntent().getStringExtra("orgName"));
            getIntent().getStringExtra("orgName");
        }else{
            nameLabel.setText("");
        }

        // Defaults to "vod". onKeyDown ignores left/right seeking only when this is "series" and
        // isSeries is also true.
        if(getIntent().getExtras().containsKey("vodOrSeries")){
            contentType = getIntent().getStringExtra("vodOrSeries");
        }
        else{
            contentType = "vod";
        }

        Log.d("ExoMoviesMobilePlayerA", "onCreate: "+episodePosition);

        try {
            ImageView logoPosterView = logoView;
            RequestBuilder<Drawable> imageRequestBuilder = null;
            // The presence of the isTv key alone, not its value, selects the live layout. It shows
            // the live poster, hides the VOD block and loads the logo with the placefinal
            // placeholder. Otherwise the VOD block shows either the logo or, with no logo key,
            // just the placeholder drawable. Any failure leaves the image unset.
            if (getIntent().getExtras().containsKey("isTv")) {
                livePoster.setVisibility(View.VISIBLE);
                vodLayout.setVisibility(View.GONE);
                logoPosterView = livePoster;
                String logo = getIntent().getExtras().getString("logo");
                imageRequestBuilder = (RequestBuilder<Drawable>) Glide.with(this).load(logo).placeholder(R.drawable.placefinal);
            } else {
                livePoster.setVisibility(View.GONE);
                vodLayout.setVisibility(View.VISIBLE);
                if (getIntent().getExtras().containsKey("logo")) {
                    String logo = getIntent().getExtras().getString("logo");
                    imageRequestBuilder = (RequestBuilder<Drawable>) Glide.with(this).load(logo).placeholder(R.drawable.placeholderblue1);
                } else {
                    imageRequestBuilder = Glide.with(this).load(Integer.valueOf(R.drawable.placeholderblue1));
                }
            }
            imageRequestBuilder.into(logoPosterView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hideIndicatorTask first runs after 100 ms and reposts itself every 50 ms while the count
        // is below 5. With the count going 0 through 5, the seek bar indicator is hidden 6 times
        // in total.
        hideIndicatorCount = 0;
        new Handler().postDelayed(hideIndicatorTask, 100);

        // Hides the sample100_img view one second after creation. Back with the controls visible
        // hides it as well.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = findViewById(R.id.sample100_img);
                imageView.setVisibility(View.GONE);
            }
        }, 1000);
        progressCalculator = new ProgressCalculator();
        playChannel(streamUrl, true);
        // The bar runs from 0 to 100, so ProgressCalculator's calculate output is treated as a
        // percentage.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        startProgressUpdates();
        scheduleHide();
        // Only drags by the user seek. Each change converts the bar value plus one, together with
        // the duration, into a position in ms through ProgressCalculator and seeks there at once.
        // The labels are then refreshed, with the current time capped at the total.
        progressBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (seekParams.fromUser) {
                    long duration = videoView.getDuration();
                    Log.d("ExoMoviesMobilePlayerA", "onProgressChanged: " + seekParams.progress);
                    int seekTime = progressCalculator.progressToPosition(seekParams.progress + 1, duration);
                    videoView.seekTo(seekTime);
                    long totalTime = videoView.getDuration();
                    long currentTime = videoView.getCurrentPosition();
                    String totalDuration = progressCalculator.formatTime(totalTime);
                    totalTimeLabel.setText("" + totalDuration);
                    if (currentTime > totalTime) {
                        String currentDuration = progressCalculator.formatTime(totalTime);
                        currentTimeLabel.setText("" + currentDuration);
                    } else {
                        String currentDuration = progressCalculator.formatTime(currentTime);
                        currentTimeLabel.setText("" + currentDuration);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(final IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final IndicatorSeekBar seekBar) {

            }
        });
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int fullscreenFlag = visibility & View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        });
        // Keeps the seek bar from taking key focus, so d-pad presses reach onKeyDown's seek logic.
        progressBar.setFocusable(false);
    }

    public IjkMoviesMobilePlayerActivity() {
        new ArrayList<>();
        // created but never scheduled
        new Runnable() {
            @Override
            public void run() {
                playChannel(streamUrl, false);
            }
        };
    }

    /**
     * Reapplies HomeActivity's system UI hiding on tablets. It is called from the prepared,
     * completion and error callbacks.
     */
    public void refreshLayout() {
        if (isTablet) {
            HomeActivity.hideSystemUi(this);
        }
    }

    /**
     * Starts a stream on the video view. hasError is cleared first so a later completion of this
     * stream can clear its resume entry. setConfig is only logged. The MediaController is built
     * once and its show() calls hide(), so it never appears. Any exception is swallowed.
     */
    public void playChannel(String streamUrl, boolean setConfig) {
        try {
            Log.d("ExoMoviesMobilePlayerA", "playChannel: " + setConfig);
            hasError = false;
            Map<String, String> headers = new HashMap<String, String>();
            // Fixed User-Agent and X-User-Agent headers are sent with the stream request. The
            // track-switch click handler sends the same pair, so changes must be made in both
            // places.
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
            if (mediaController == null) {
                mediaController = new MediaController(this, true) {
                    @Override
                    public void show() {
                        super.hide();
                    }
                };
                mediaController.hide();
            }
            videoView.setVideoURI(Uri.parse(streamUrl), headers);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the base context through LocaleHelper.wrap before attaching, so this activity's
     * resources come from the wrapped context.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(app.locale.LocaleHelper.wrap(newBase));
    }

    /**
     * Flips between playing and paused and swaps both play/pause images to match. Pausing shows
     * the upper and control layouts; resuming hides them. The center key, bigPlayButton and
     * playPause all call this.
     */
    public void togglePlayPause() {
        if (videoView.isPlaying()) {
            if (videoView == null) return;
            videoView.pause();
            playPauseImage.setImageResource(R.drawable.startplay);
            playButton.setBackgroundResource(R.drawable.startplay);
            upperLayout.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            if (videoView == null) return;
            videoView.start();
            playPauseImage.setImageResource(R.drawable.pauseplay);
            playButton.setBackgroundResource(R.drawable.pauseplay);
            upperLayout.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the clock label and reposts itself every 20 s on a new main-thread Handler until
     * isDestroyed is set, so the shown minute can lag by up to 20 s. An exception stops the chain,
     * because the repost happens inside the try.
     */
    public Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
                SimpleDateFormat format2 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if(dateTimeLabel!=null){
                    dateTimeLabel.setText(format1.format(cal.getTime()) + " | " + format2.format(cal.getTime()));
                }
                if(!isDestroyed){
                    new Handler().postDelayed(timeUpdater,20000);
                }
            }catch (Exception e){
                Log.d("PlayerDebug","Exception in setTime");

            }

        }
    };

    /**
     * Takes a View so it can be used as a click callback, and forwards to togglePlayPause.
     */
    public void bigPlayButton(View v) {
        try {
            togglePlayPause();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Last formatted current and total times, reused for the seek bar's indicator text.
     */
    public String currentTimeText = "", totalTimeText = "";
    /**
     * Runs every 500 ms on handler. While the seek preview is hidden, it sets the time labels and
     * the bar from the player. A negative duration, for an unknown length, is shown as 0, and a
     * current time past the total is shown as the total. It reposts itself even while skipping,
     * until isDestroyed. Reposting happens inside the try, so an exception ends the loop.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (seekLayout.getVisibility() != View.VISIBLE) {
                    long totalTime = videoView.getDuration();
                    long currentTime = videoView.getCurrentPosition();
                    if (videoView.getDuration() < 0) {
                        totalTime = 0;
                    }
                    currentTimeText = progressCalculator.formatTime(currentTime);
                    totalTimeText = progressCalculator.formatTime(totalTime);
                    totalTimeLabel.setText("" + totalTimeText);
                    if (currentTime > totalTime) {
                        currentTimeLabel.setText("" + totalTimeText);
                    } else {
                        currentTimeLabel.setText("" + currentTimeText);
                    }

                    try {
                        // A position of 0, as reported after playback stops or before start, does
                        // not overwrite the last real position.
                        if(videoView.getCurrentPosition()!=0){
                            lastPosition = videoView.getCurrentPosition();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    int progress = progressCalculator.calculate(currentTime, totalTime);
                    progressBar.setProgress(progress);
                    // The indicator text is the library's ${PROGRESS} token followed by the
                    // current time.
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + currentTimeText);
                }
                if (!isDestroyed){
                handler.postDelayed(this, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public int hideIndicatorCount = 0;
    /**
     * Hides the indicator bubble that IndicatorSeekBar can show, repeating for a short burst after
     * creation; see the count in onCreate.
     */
    public Runnable hideIndicatorTask = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.getIndicator().getContentView().setVisibility(View.INVISIBLE);
            }
            if (hideIndicatorCount < 5) {
                new Handler().postDelayed(hideIndicatorTask, 50);
            }
            hideIndicatorCount++;
        }
    };

    /**
     * seekApplied stops seekApplier from reposting once it has committed a seek, and the
     * left/right handlers clear it when a new preview opens.
     */
    public boolean seekApplied = false;
    /**
     * Debounces d-pad seeking. It is posted 100 ms after the first press and repeats every 100 ms
     * until 1000 ms pass without a press, since each press moves lastSeekTime forward. It then
     * seeks by the summed steps. For example, at 120,000 ms, three right presses give
     * forwardSeconds 30, which becomes 30,000 ms, so the seek goes to 150,000. Two left presses
     * give -20, so the seek goes to 100,000.
     */
    public Runnable seekApplier = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastSeekTime > 1000) {
                    seekApplied = true;
                    if (seekLabel != null) {
                        if (isForward && videoView != null) {
                            int currentDuration = videoView.getCurrentPosition();
                            // A target past the duration seeks to the duration itself.
                            if (currentDuration + forwardSeconds * 1000 <= videoView.getDuration()) {
                                // The field is scaled to ms in place. It is set back to 0 a few
                                // lines later, so the ms value never reaches the key handlers.
                                forwardSeconds = forwardSeconds * 1000;
                                videoView.seekTo(currentDuration + forwardSeconds);
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }
                        if (isBackward && videoView != null) {
                            int currentDuration = videoView.getCurrentPosition();
                            // backwardSeconds is zero or negative, so adding it moves the position
                            // back. A result below 0 seeks to the start instead.
                            if (currentDuration + backwardSeconds * 1000 >= 0) {
                                backwardSeconds = backwardSeconds * 1000;
                                videoView.seekTo(currentDuration + backwardSeconds);
                            } else {
                                videoView.seekTo(0);
                            }
                        }
                        // Clears both step counts and directions, then closes the preview. Closing
                        // it lets progressUpdater resume writing the labels and bar, and the
                        // controls reappear with a fresh 5 s hide.
                        forwardSeconds = 0;
                        backwardSeconds = 0;
                        isForward = false;
                        isBackward = false;
                        seekLayout.setVisibility(View.GONE);
                        if (progressBar != null) {
                            progressBar.getIndicator().getContentView().setVisibility(View.INVISIBLE);
                        }
                        showControls();
                        scheduleHide();
                    }
                } else {
                    if (!seekApplied) {
                        new Handler().postDelayed(seekApplier, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Only acts when the controls are GONE, so repeated calls do not request focus again.
     */
    public void showControls() {
        if (controlsLayout.getVisibility() == View.GONE) {
            controlsLayout.setVisibility(View.VISIBLE);
            progressBar.requestFocus();
        }
    }

    public Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            controlsLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Posts a hide 5 s from now without removing earlier posts, so several hides can be pending at
     * once. cancelHide drops all of them.
     */
    public void scheduleHide() {
        handler.postDelayed(hideControlsTask, 5000);
    }

    public void cancelHide() {
        handler.removeCallbacks(hideControlsTask);
    }

    /**
     * Called once, from onCreate. Each call would start another self-reposting progressUpdater
     * loop on handler.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 500);
    }

    /**
     * Caches a row's label so a recycled row skips findViewById.
     */
    public class ViewHolder {
        public TextView label;
    }

    /**
     * The adapter used by showEpisodeDialog to list plain strings, here the trackLanguages
     * entries.
     */
    public class EpisodeAdapter extends ArrayAdapter<String> {
        public List<String> items;
        public LayoutInflater inflater;

        public EpisodeAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            ViewHolder vHolder = null;
            if (v == null) {
                vHolder = new ViewHolder();
                v = inflater.inflate(R.layout.series_episode_listitems, null);
                vHolder.label = (TextView) v.findViewById(R.id.tvtext_item);
                v.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) v.getTag();
            }

            vHolder.label.setText(items.get(position).toString());

            return v;
        }

    }
    /**
     * Takes a View so it can be used as a click callback, and opens the language dialog.
     */
    public void languageOptions(View view) {
        try {
            showEpisodeDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a title-less, transparent dialog listing trackLanguages, which stays empty until
     * rendering has started once. A click records the position, marks a track change as pending,
     * stops playback and reloads the same URL. onPrepared then seeks back, and the info listener
     * switches to the chosen audio track when rendering starts. The dialog closes after every
     * click, whether or not the reload succeeded.
     */
    public final void showEpisodeDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            View alertView = getLayoutInflater().inflate(R.layout.series_episode_listview, null);
            final ListView listView = (ListView) alertView.findViewById(R.id.series_ep_listview);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(alertView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            EpisodeAdapter episodeAdapter = new EpisodeAdapter(this, R.layout.series_episode_listitems, trackLanguages);
            listView.setAdapter(episodeAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        savedPosition = videoView.getCurrentPosition();
                        trackSelectPending = true;
                        // trackIndexes.get returns an Integer that is unboxed here. A language
                        // without an entry throws, the catch skips the reload, and
                        // trackSelectPending stays set.
                        selectedTrackIndex = trackIndexes.get(trackLanguages.get(position));

                        videoView.stopPlayback();
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                        headers.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                        // Aspect ratio mode 0 is passed to the view before the reload.
                        videoView.setAspectRatio(0);
                        videoView.setVideoURI(Uri.parse(streamUrl), headers);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    dialog.cancel();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isDestroyed is set before stopping playback, so the clock and progress loops stop reposting.
     */
    @Override
    public void onDestroy() {
        isDestroyed =  true;
        if(videoView!=null){
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * After a normal end of stream, removes the title's resume entry, so the item starts from the
     * beginning next time, and stops playback. When hasError is set, the entry is left as it is.
     */
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        refreshLayout();
        try {
            if (!hasError) {
                String lastPlayed = title;
                if (resumeStore.getKeys().contains(lastPlayed)) {
                    resumeStore.remove(lastPlayed);
                }
                hasError = false;
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sets hasError so a later onCompletion keeps the resume entry, re-hides the system UI and
     * shows a short toast. It returns false.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
        hasError = true;
        refreshLayout();
        try {
            Toast.makeText(this, "This stream is currently offline. It will be back soon", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    // handling key events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(controlsLayout.getVisibility() == View.VISIBLE){
                ImageView imageView = findViewById(R.id.sample100_img);
                imageView.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.GONE);
                return true;
            }
            else{
                try {
                    // Set before saving so the progress and clock loops stop as the activity
                    // exits.
                    isDestroyed =  true;
                    String lastPlayed = title;
                    long position = videoView.getCurrentPosition();
                    Log.d("ExoMoviesMobilePlayerA", "back: " + lastPlayed + " " +position + " " + videoView.getDuration());
                    // A negative duration, meaning the length is unknown, skips saving altogether.
                    if(videoView.getDuration() >= 0 ){
                        // In the last 60 s the entry is removed. For example, with a duration of
                        // 5,400,000 ms, any position from 5,340,000 counts as finished.
                        if(position >= videoView.getDuration() - 60000 && videoView.getDuration() != -1) {
                            if (resumeStore.getKeys().contains(lastPlayed)) {
                                resumeStore.remove(lastPlayed);
                            }
                            Log.d("ExoMoviesMobilePlayerA", "onKeyDown: last minute...");
                        }
                        else{
                            if (resumeStore.getKeys().contains(lastPlayed)) {
                                Log.d("ExoMoviesMobilePlayerA", "onKeyDown: update timing " + position);
                                // Positions of 60 s or less are not written. At 45,000 ms an
                                // existing entry keeps its older value, and no new entry is added.
                                if (position > 60000) {
                                    resumeStore.updatePosition(lastPlayed, String.valueOf(position));
                                }
                            }
                            else {
                                Log.d("ExoMoviesMobilePlayerA", "onKeyDown: add timing " + position);
                                if (position > 60000) {
                                    // New entries store the position and the duration as strings
                                    // under the title.
                                    resumeStore.addPosition(lastPlayed, String.valueOf(position), String.valueOf(videoView.getDuration()));
                                }
                            }
                        }
                    }}catch (Exception e){
                    e.printStackTrace();
                }
                return super.onKeyDown(keyCode, event);
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP){
            Log.d("ExoMoviesMobilePlayerA","up/down button is pressed");

            // make controls visible
            this.showControls();
            // controls hide after 5 sec.
            this.scheduleHide();
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
            if(isSeries && contentType.equals("series")){
                return true;
            }
            forwardSeconds = 0;
            isForward = false;
            isBackward = true;
            showControls();
            if(progressBar!=null){
                progressBar.getIndicator().getContentView().setVisibility(View.VISIBLE);
            }
            if(seekLayout.getVisibility() == View.VISIBLE){
                lastSeekTime = SystemClock.uptimeMillis();
                backwardSeconds -= 10;
                // Preview target = position + steps × 1000. For example, at 25,000 ms two presses
                // give 5,000, shown as formatTime(5000). A third press gives -5,000, so the
                // preview shows 0:00 and the bar goes to 0.
                long seekOperation = (long) videoView.getCurrentPosition() + (backwardSeconds * 1000);
                if(seekOperation > 0){
                    seekLabel.setText("" + progressCalculator.formatTime(seekOperation) + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    int progress = progressCalculator.calculate(seekOperation, videoView.getDuration());
                    progressBar.setProgress(progress);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + progressCalculator.formatTime(seekOperation));
                    currentTimeLabel.setText("" + progressCalculator.formatTime(seekOperation));
                }
                else{
                    seekLabel.setText("0:00" + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    progressBar.setProgress(0);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + "0:00");
                    currentTimeLabel.setText("" + "0:00");
                }
            }
            else {
                seekApplied = false;
                new Handler().postDelayed(seekApplier, 100);
                lastSeekTime = SystemClock.uptimeMillis();
                seekLayout.setVisibility(View.VISIBLE);
                backwardSeconds -= 10;
                long seekOperation = (long) videoView.getCurrentPosition() + (backwardSeconds * 1000);
                if (seekOperation > 0) {
                    seekLabel.setText("" + progressCalculator.formatTime(seekOperation) + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    int progress = progressCalculator.calculate(seekOperation, videoView.getDuration());
                    progressBar.setProgress(progress);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + progressCalculator.formatTime(seekOperation));
                    currentTimeLabel.setText("" + progressCalculator.formatTime(seekOperation));
                } else {
                    seekLabel.setText("0:00" + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    progressBar.setProgress(0);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + "0:00");
                    currentTimeLabel.setText("" + "0:00");
                }
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            if(isSeries && contentType.equals("series")){
                return true;
            }
            backwardSeconds = 0;
            isForward = true;
            isBackward = false;
            showControls();
            if(progressBar!=null){
                progressBar.getIndicator().getContentView().setVisibility(View.VISIBLE);
            }
            if(seekLayout.getVisibility() == View.VISIBLE){
                lastSeekTime = SystemClock.uptimeMillis();
                forwardSeconds += 10;
                // For example, at 120,000 ms with a 130,000 ms duration, one press previews
                // 130,000. A second press gives 140,000, which is past the end, so the end is
                // shown; seekApplier then seeks exactly to the duration.
                long seekOperation = (long) videoView.getCurrentPosition() + (forwardSeconds * 1000);
                if(seekOperation > videoView.getDuration()){
                    seekLabel.setText("" + progressCalculator.formatTime(videoView.getDuration()) + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    progressBar.setProgress(100);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + progressCalculator.formatTime(videoView.getDuration()));
                    currentTimeLabel.setText("" + progressCalculator.formatTime(videoView.getDuration()));
                }
                else{
                    seekLabel.setText("" + progressCalculator.formatTime(seekOperation) + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    int progress = progressCalculator.calculate(seekOperation, videoView.getDuration());
                    progressBar.setProgress(progress);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + progressCalculator.formatTime(seekOperation));
                    currentTimeLabel.setText("" + progressCalculator.formatTime(seekOperation));
                }
            }
            else {
                seekApplied = false;
                new Handler().postDelayed(seekApplier, 100);
                lastSeekTime = SystemClock.uptimeMillis();
                seekLayout.setVisibility(View.VISIBLE);
                forwardSeconds += 10;
                long seekOperation = (long) videoView.getCurrentPosition() + (forwardSeconds * 1000);
                if (seekOperation > videoView.getDuration()) {
                    seekLabel.setText("" + progressCalculator.formatTime(videoView.getDuration()) + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    progressBar.setProgress(100);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + progressCalculator.formatTime(videoView.getDuration()));
                    currentTimeLabel.setText("" + progressCalculator.formatTime(videoView.getDuration()));
                } else {
                    seekLabel.setText("" + progressCalculator.formatTime(seekOperation) + " / " + progressCalculator.formatTime(videoView.getDuration()));
                    int progress = progressCalculator.calculate(seekOperation, videoView.getDuration());
                    progressBar.setProgress(progress);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + progressCalculator.formatTime(seekOperation));
                    currentTimeLabel.setText("" + progressCalculator.formatTime(seekOperation));
                }
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
            togglePlayPause();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Consumes the center key's release, which onKeyDown has already used to toggle playback.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            Log.d("ExoMoviesMobilePlayerA","center button is pressed");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A touch-down shows the controls and posts a 5 s hide; other touch actions only reach super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                showControls();
                scheduleHide();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs before each key or touch is dispatched. It drops pending hides and posts a new one, so
     * the controls stay up for 5 s after the last interaction.
     */
    @Override
    public void onUserInteraction (){
        super.onUserInteraction();
        cancelHide();
        scheduleHide();
    }

    /**
     * Stops playback instead of pausing it, so leaving the foreground releases the stream.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            Log.d("ExoMoviesMobilePlayerA", "onPause: called");
            if (videoView != null) {
                videoView.stopPlayback();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on every prepare, including the reload after a track change. It shows the video size as
     * "W * H" and installs the info listener that gathers audio tracks. It then starts playback,
     * posts a controls hide, and runs the one-time resume prompt.
     */
    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {

        refreshLayout();

        try {
            if (resolutionLabel != null) {
                resolution = iMediaPlayer.getVideoWidth()+" * "+iMediaPlayer.getVideoHeight();
                resolutionLabel.setText(resolution);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                switch (what) {
                    // When rendering starts, the language list and map are rebuilt from the
                    // player's tracks, keeping audio tracks only, with their indexes in the full
                    // array.
                    case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        mediaPlayer = (IjkMediaPlayer) mp;
                        IjkTrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
                        trackLanguages.clear();
                        trackIndexes.clear();
                        Log.d("ExoMoviesMobilePlayerA", "onInfoooo: "+trackInfo.length);
                        for (int i = 0; i < trackInfo.length; i++) {
                            Log.d("ExoMoviesMobilePlayerA", "onInfo inside: " + trackInfo[i].getLanguage() + " " + trackInfo[i].getTrackType() + " " + trackInfo[i].getInfoInline());
                            if (trackInfo[i].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                trackLanguages.add(trackInfo[i].getLanguage());
                                trackIndexes.put(trackInfo[i].getLanguage(), i);
                            }
                        }
                        // The currently selected audio track is deselected first, then the chosen
                        // index is selected. Because the pending flag is never cleared, this
                        // repeats on every later rendering start.
                        if (trackSelectPending) {
                            Log.d("ExoMoviesMobilePlayerA", "onPrepared: on info" + selectedTrackIndex + " " + mediaPlayer.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                            mediaPlayer.deselectTrack(mediaPlayer.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                            mediaPlayer.selectTrack(selectedTrackIndex);
                        }
                        break;
                }
                return true;
            }
        });
        Log.d("ExoMoviesMobilePlayerA", "onPrepared: " + savedPosition + " " + videoView.getDuration());
        // Plain start unless a track change is pending. In that case it also seeks back, unless
        // the saved position is past the duration. For example, saved 600,000 with a duration of
        // 3,600,000 seeks to 600,000. With a duration of -1, a saved position of 0 or more is past
        // it, so there is no seek.
        if (savedPosition > videoView.getDuration() || !trackSelectPending) {
            videoView.start();
        } else {
            videoView.start();
            videoView.seekTo(savedPosition);
        }

        scheduleHide();

        if (resumeCheck) {
            resumeKey = title;
            if (resumeStore.getKeys().contains(resumeKey)) {
                // The stored position is kept as a string and parsed here. The prompt appears only
                // if the position is within the duration; playback is then paused behind the
                // dialog.
                int channelTime = Integer.parseInt(resumeStore.getPosition(resumeKey));
                Log.d("PlayerDebug", "channelTime: " + channelTime + " " + videoView.getDuration());
                if (channelTime <= videoView.getDuration()) {
                    showControls();
                    videoView.pause();
                    playPauseImage.setImageResource(R.drawable.startplay);
                    final Dialog dialog = new Dialog(this);
                    View alertView = getLayoutInflater().inflate(R.layout.app_player_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(alertView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final Button resumeButton = (Button) alertView.findViewById(R.id.dialog_resume);
                    final Button startButton = (Button) alertView.findViewById(R.id.dialog_start);
                    final int resumeAt = channelTime;
                    // Dismissing the dialog with back leaves the video paused, with neither
                    // button's action run.
                    dialog.setCancelable(true);
                    // Resume restarts playback, hides the overlays, briefly shows the controls and
                    // seeks to the stored position.
                    resumeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                videoView.start();
                                upperLayout.setVisibility(View.GONE);
                                controlsLayout.setVisibility(View.GONE);
                                playPauseImage.setImageResource(R.drawable.pauseplay);
                                showControls();
                                scheduleHide();
                                videoView.seekTo(resumeAt);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // Start over deletes the stored entry and plays from the current position,
                    // which is the start on a first prepare.
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                resumeStore.remove(resumeKey);
                                videoView.start();
                                upperLayout.setVisibility(View.GONE);
                                controlsLayout.setVisibility(View.GONE);
                                playPauseImage.setImageResource(R.drawable.pauseplay);
                                showControls();
                                scheduleHide();
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }
            }
            // Cleared after the first prepare whatever the outcome, so reloads for a track change
            // never prompt again.
            resumeCheck = false;
        }
    }

    /**
     * Takes a View so it can be used as a click callback, and forwards to togglePlayPause like
     * bigPlayButton.
     */
    public void playPause(View v) {
        try {
            togglePlayPause();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
