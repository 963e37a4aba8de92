/*
 * Plays one stream url from the launching Intent in an IjkVideoView, saves and offers to resume
 * watch positions, and steps to the next or previous item of the list picked by the "portal" and
 * "catIndex" extras. onCreate reads the extras, wires the controls and focus, and starts Handler
 * loops for the clock and progress bar that stop reposting once finishing is set. Remote keys
 * reach onKeyDown, where rewind, fastForward and their continue variants move a previewed target
 * that seekFinisher applies after one second without presses. Changing item never reuses this
 * instance: saveAndExit stores the position, a new IjkBoxPlayerActivity starts with fresh extras,
 * and this one finishes.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import iptv.common.core.ApiSession;
import app.settings.AppConfig;
import app.settings.CategoryLockStore;
import app.settings.LockableItem;
import app.settings.ProgressCalculator;
import app.locale.LocaleHelper;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import app.network.request.queue.RequestQueueFactory;
import iptv.common.core.StreamItem;
import app.settings.model.Channel2;
import app.settings.model.VodItem;
import iptv.common.core.storage.FavoritesManager;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import iptv.common.core.storage.StalkerFavoritesManager;
import app.settings.storage.WatchProgressStore;

import com.dalvaria.meplayerib4k.M3uVod.M3uMoviesActivity;
import com.dalvaria.meplayerib4k.M3uVod.M3uTvSeriesActivity;
import com.matrix.store4k.R;
import com.warkiz.widget.IndicatorSeekBar;
import com.android.volley.Request;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class IjkBoxPlayerActivity extends AppCompatActivity implements View.OnClickListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener {

    /**
     * Shared by every instance and created only by the first onCreate that finds it null. Keys are
     * the movieName extra; positions are milliseconds kept as strings, which onPrepared reads back
     * with Integer.parseInt.
     */
    public static WatchProgressStore resumeStore;
    /**
     * Display size read in onCreate, snapped to 1080 or 720 for height and 1920 or 1280 for width
     * when the reported value falls inside the ranges checked there; other values are kept as
     * reported.
     */
    public static int screenHeight, screenWidth;
    /**
     * The multipliers that playbackSpeed cycles through. They are compared with == as floats,
     * which is exact here because playbackSpeed is only assigned the literal 1f or one of these
     * fields.
     */
    public static float speedNormal = 1f, speed2x = 2f, speed4x = 4f,
            speed8x = 8f, speed16x = 16f, speed32x = 32f;

    public TextView resolutionLabel;
    public StalkerFavoritesManager stalkerFavorites;
    public IndicatorSeekBar progressBar;
    /**
     * True while a controlsHider loop is in charge of the visible controls. showControls reads it
     * to choose between starting a new loop and just pushing back the five-second deadline.
     */
    public boolean controlsShown;
    /**
     * Set by onError and cleared by playChannel; onCompletion clears the saved resume entry only
     * while this is false.
     */
    public boolean errorOccurred;
    public TextView durationLabel;
    public ProgressCalculator timeFormatter;
    public String movieName;
    public TextView speedLabel;
    public LinearLayout seekOverlay;
    public ImageView speedIcon;
    public TextView seekTimeLabel;
    public DisplayMetrics displayMetrics;
    /**
     * Seconds added by forward presses in the current seek session, counted on top of
     * seekBasePosition. seekFinisher turns it into milliseconds in place before seeking and then
     * resets it to 0.
     */
    public int seekSeconds;
    public boolean isTablet;
    /**
     * The rewind counterpart of seekSeconds. It only goes down from 0, so seekBasePosition +
     * rewindSeconds * 1000 lands before the base.
     */
    public int rewindSeconds;
    public UiModeManager uiModeManager;
    /**
     * Direction of the open seek session. seekFinisher applies the forward target when this is set
     * and the rewind target when rewindMode is; resetPlaybackState clears both, which makes
     * seekFinisher apply nothing.
     */
    public boolean forwardMode;
    public LinearLayout optionsLayout;
    public boolean rewindMode;
    /**
     * Limits the resume dialog and initial icon setup in onPrepared to the first prepare of this
     * instance; reloads from the track dialog or onResume prepare again without it.
     */
    public boolean firstPlay;
    /**
     * With seekToResume, set by the track dialog so the next onPrepared starts and seeks back to
     * where playback was before the stream was reloaded.
     */
    public int resumePosition;
    public boolean seekToResume;
    /**
     * A track index taken from trackIndexes for the language picked in the dialog; onInfo selects
     * it after the reload.
     */
    public int selectedTrack;
    public String streamUrl;
    public int episodePos;
    /**
     * uptimeMillis of the latest seek press. seekFinisher waits until more than 1000 ms pass since
     * it. lastSeekClock, used for the press-run window, is on the elapsedRealtime clock instead.
     */
    public long lastSeekTime;
    public TextView dayLabel, dateLabel, clockLabel;
    public String channelName;
    public ImageView playerLogo;
    /**
     * Set by saveAndExit and onDestroy. Once true, the clock and progress loops stop reposting and
     * onDownloadFinished ignores late results.
     */
    public boolean finishing;
    public TextView nameLabel, upperNameLabel;
    /**
     * Task started by dequeueDownload for the head of downloadQueue; starting a new one marks the
     * previous one cancelled.
     */
    public DownloadTask downloadTask;
    public TextView genreYearLabel;
    /**
     * Keeps dequeueDownload to one DownloadTask at a time; cleared only in onDownloadFinished.
     */
    public boolean downloadRunning;
    public String contentType;
    /**
     * uptimeMillis of the latest showControls call; controlsHider hides the controls once more
     * than 5000 ms pass after it.
     */
    public long lastControlTouch;
    public boolean isSeries;
    /**
     * Kept by the progress bar's focus listener. DPAD left and right start a seek when this is
     * true or when the controls are gone.
     */
    public boolean seekbarFocused;
    public TextView descLabel;
    /**
     * Position in milliseconds that the current seek session counts from. rewind, fastForward and
     * their continue variants pick it once per session, as the pending flags allow.
     */
    public int seekBasePosition;
    public ImageView livePoster;
    public LinearLayout tvLayout, vodLayout;
    /**
     * Cleared whenever a faster speed is shown. The delayed check in setPlaybackSpeed hides the
     * label at normal speed only while this is true.
     */
    public boolean speedLabelHidden;
    public ImageView playPauseIcon, nextIcon, prevIcon,
            forwardIcon, backwardIcon,
            backIcon, audioIcon, favouriteIcon, subtitleIcon, zoomIcon,
            settingsIcon;
    /**
     * Together with rewindPending this tells each direction whether to pick a new
     * seekBasePosition: fastForward sets this and rewind consumes it, and the other way round for
     * rewindPending. resetPlaybackState sets both again after 150 ms.
     */
    public boolean forwardPending;
    public IjkVideoView videoView;
    public String channelKey;
    public MediaController mediaController;
    public String yearText;
    public IjkMediaPlayer ijkPlayer;
    public String username;
    /**
     * Holds the add_fav or remove_fav string and doubles as the favourite state: the update
     * methods set it from a store, and the toggle methods compare it with add_fav to choose
     * between add and remove.
     */
    public String favoriteText;
    public String password;
    public StreamItem currentItem;
    /**
     * Form fields for fetchMovieInfo, filled by playNextMovie or playPreviousMovie just before the
     * request is built; getParams copies them when Volley asks.
     */
    public HashMap<String, String> requestParams;
    public FavoritesManager favoritesManager;
    public LockableItem currentSeries;
    public String streamId;
    public RelativeLayout upperLayout;
    /**
     * Position of the playing item in the list chosen by categoryIndex and the portal extra. The
     * next and previous methods move it by one before launching, and it is handed on as the mIndex
     * extra.
     */
    public int itemIndex;
    public HistoryStore m3uFavoritesStore;
    public LinearLayout controlsLayout;
    /**
     * Picks the source list in the next and previous methods: 0, and values above 2, use a main
     * list; 1 and 2 use favourite-style stores.
     */
    public int categoryIndex;
    public FavouritesStore m3uFavorites;
    public String videoResolution;
    /**
     * The link lookup in flight. Starting another lookup, or onDestroy, sets its cancelled flag so
     * its result is not posted.
     */
    public StreamLinkLoader streamLoader;
    public VodItem currentMovie;
    /**
     * Both are filled when onInfo receives code 3. The list feeds the dialog rows, and the map
     * turns a row's language back into a track index. Two tracks with the same language give two
     * rows but one map entry, holding the later index.
     */
    public ArrayList<String> trackLanguages = new ArrayList<>();
    public HashMap<String, Integer> trackIndexes = new HashMap<>();
    /**
     * Used only by startProgressUpdates and progressUpdater; the other loops post through fresh
     * Handler instances created on the main thread.
     */
    public Handler handler = new Handler();
    public String description = "";
    public String logoUrl = "";
    public String subtitleText = "";
    /**
     * lastSeekClock and seekWindowMs form the press-run window: a seek press less than 500 ms
     * after the previous one continues the run in seekCount, and a slower press restarts it at 0.
     */
    public long lastSeekClock;
    public long seekWindowMs;
    public int forwardStep, rewindStep, seekCount;
    public String currentTimeText, durationText;
    /**
     * Counts indicatorHider runs; reposting stops once it reaches 5.
     */
    public int indicatorHideCount;
    /**
     * Set when seekFinisher applies its seek, which stops its 100 ms polling; each new seek
     * session clears it.
     */
    public boolean seekHandled;
    /**
     * Pending chunk downloads in arrival order. Index 0 is the running one and is removed in
     * onDownloadFinished.
     */
    public List<DownloadItem> downloadQueue;
    /**
     * While true, the controlsHider loop stops reposting, so controls visible at that moment stay
     * until something else hides them. Pausing sets it to keep the controls on screen.
     */
    public boolean controlsHidden;
    /**
     * The previewed seek targets in milliseconds. Each is also where the opposite direction
     * rebases when the user switches direction mid-session.
     */
    public int forwardTargetMs, rewindTargetMs;
    /**
     * Keep forwardRepeater or rewindRepeater reposting every 100 ms. Plain DPAD seeks and
     * resetPlaybackState clear them, which ends a held media-key seek.
     */
    public boolean forwardHolding, rewindHolding;
    /**
     * When true, the next media fast-forward or rewind press first runs resetPlaybackState and
     * then clears the flag, so only the first press of a series starts fresh.
     */
    public boolean forwardStarted, rewindStarted;
    /**
     * The current multiplier from the speed fields. No player call uses it; continueFastForward
     * and continueRewind turn it into a step in seconds per tick.
     */
    public float playbackSpeed;
    public boolean rewindPending;
    /**
     * Rebuilt from a favourites store by playNextMovie and playPreviousMovie, so itemIndex points
     * into the filtered list.
     */
    public Vector<VodItem> playlist;
    /**
     * Saved by onPause when it stops playback, so onResume can reload the stream and seek back to
     * the same spot.
     */
    private int pausedPosition;
    private boolean stoppedOnPause;

    /**
     * Sets field defaults only; views and intent values arrive in onCreate.
     */
    public IjkBoxPlayerActivity() {
        new Vector<>();
        new Vector<>();
        lastSeekClock = 0;
        // A 500 ms window means a run of quick presses grows the jump from 10 s up to 120 s; see
        // rewind.
        seekWindowMs = 500;
        forwardStep = 10;
        rewindStep = 10;
        seekCount = 0;
        currentTimeText = "";
        durationText = "";
        indicatorHideCount = 0;
        seekHandled = false;
        downloadQueue = new ArrayList<DownloadItem>();
        controlsHidden = false;
        forwardTargetMs = 0;
        rewindTargetMs = 0;
        forwardHolding = false;
        rewindHolding = false;
        // Both true so the first media-key fast-forward or rewind press resets the seek state
        // before changing speed.
        forwardStarted = true;
        rewindStarted = true;
        playbackSpeed = 1f;
        // Starts true so the first fastForward picks its base from the current position.
        // forwardPending starts false and becomes true through fastForward or resetPlaybackState,
        // which onPrepared calls on the first play.
        rewindPending = true;
        m3uFavorites = null;
        playlist = new Vector<>();
        new Runnable() {
            @Override
            public void run() {
                playChannel(streamUrl, false);
            }
        };
    }

    /**
     * Builds the screen in a fixed order: layout and window flags, view lookups and focus links,
     * initState, stores, the video view, extras and labels, then playChannel and the update loops.
     * initState has to run before the extras are read because it blanks channelKey, yearText and
     * streamId, which the extras then fill.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("ExoNewMoviesPlayerAct", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // The TV and box layouts are expected to share the view ids looked up below, because every
        // findViewById call that follows is the same for both.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_ijk_tv_movies_player);
        } else {
            setContentView(R.layout.activity_ijk_box_movies_player);
        }

        // Both branches keep the screen on and go fullscreen; tablets also get the system UI
        // hidden and the action bar removed.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        timeFormatter = new ProgressCalculator();

        speedLabel = (TextView) findViewById(R.id.playback_speed);
        speedIcon = (ImageView) findViewById(R.id.playback_speed_img);
        // The speed indicator starts hidden and appears only when setPlaybackSpeed picks a speed
        // above normal.
        hideSpeedLabel();
        optionsLayout = (LinearLayout) findViewById(R.id.options_layout);
        // optionsLayout opens the same track list that the MENU key opens.
        optionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openEpisodeDialog(IjkBoxPlayerActivity.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        progressBar = (IndicatorSeekBar) findViewById(R.id.progressBar);
        final ImageView downArrow = (ImageView) findViewById(R.id.down_arrow);

        Handler handler = new Handler();
        // One second after creation the bar's layout params are set to match the parent's width
        // and wrap its height.
        handler.postDelayed(new Runnable() {
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                progressBar.setLayoutParams(params);

            }
        }, 1000);

        // The thumb is drawn only while the bar has focus, and seekbarFocused decides whether DPAD
        // left and right seek or just show the controls.
        progressBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d("ExoNewMoviesPlayerAct", "onFocusChange seekbar: true");
                    seekbarFocused = true;
                    progressBar.hideThumb(false);
                } else {
                    Log.d("ExoNewMoviesPlayerAct", "onFocusChange seekbar: false");
                    seekbarFocused = false;
                    progressBar.hideThumb(true);
                }
            }
        });

        upperLayout = (RelativeLayout) findViewById(R.id.player_upper_layout);
        controlsLayout = (LinearLayout) findViewById(R.id.player_controls_layout);
        durationLabel = (TextView) findViewById(R.id.durationLabel);
        seekOverlay = (LinearLayout) findViewById(R.id.forward_backward_layout);
        seekOverlay.setVisibility(View.GONE);
        seekTimeLabel = (TextView) findViewById(R.id.sec_forward);
        resolutionLabel = (TextView) findViewById(R.id.channel_resolution);
        TextView resolutionTvLabel = (TextView) findViewById(R.id.channel_tv_resolution);
        livePoster = (ImageView) findViewById(R.id.live_poster);
        tvLayout = (LinearLayout) findViewById(R.id.tv_layout);
        vodLayout = (LinearLayout) findViewById(R.id.vod_layout);
        descLabel = (TextView) findViewById(R.id.vod_desc);
        TextView qualityLabel = (TextView) findViewById(R.id.vod_quality_full);
        TextView quality1Label = (TextView) findViewById(R.id.vod_quality_hd);
        TextView quality2Label = (TextView) findViewById(R.id.vod_quality_4k);

        playPauseIcon = (ImageView) findViewById(R.id.play_pause_icon);
        nextIcon = (ImageView) findViewById(R.id.next_icon);
        prevIcon = (ImageView) findViewById(R.id.prev_icon);
        forwardIcon = (ImageView) findViewById(R.id.forward_icon);
        backwardIcon = (ImageView) findViewById(R.id.backward_icon);

        backIcon = (ImageView) findViewById(R.id.movie_back);
        audioIcon = (ImageView) findViewById(R.id.movie_audiotrack);
        favouriteIcon = (ImageView) findViewById(R.id.movie_favourite);
        subtitleIcon = (ImageView) findViewById(R.id.movie_subtitle);
        zoomIcon = (ImageView) findViewById(R.id.movie_zoom);
        settingsIcon = (ImageView) findViewById(R.id.movie_settings);

        // Set listeners
        playPauseIcon.setOnClickListener(this);
        nextIcon.setOnClickListener(this);
        prevIcon.setOnClickListener(this);
        forwardIcon.setOnClickListener(this);
        backwardIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        favouriteIcon.setOnClickListener(this);
        subtitleIcon.setOnClickListener(this);
        zoomIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);

        // Focus graph: up from every button goes to the bar, right on the bar stays on the bar,
        // and prev, next and optionsLayout wrap into each other left and right.
        progressBar.setNextFocusDownId(R.id.play_pause_icon);
        progressBar.setNextFocusRightId(R.id.progressBar);

        playPauseIcon.setNextFocusUpId(R.id.progressBar);
        nextIcon.setNextFocusUpId(R.id.progressBar);
        prevIcon.setNextFocusUpId(R.id.progressBar);
        forwardIcon.setNextFocusUpId(R.id.progressBar);
        backwardIcon.setNextFocusUpId(R.id.progressBar);
        backIcon.setNextFocusUpId(R.id.progressBar);
        audioIcon.setNextFocusUpId(R.id.progressBar);
        favouriteIcon.setNextFocusUpId(R.id.progressBar);
        subtitleIcon.setNextFocusUpId(R.id.progressBar);
        zoomIcon.setNextFocusUpId(R.id.progressBar);
        settingsIcon.setNextFocusUpId(R.id.progressBar);

        prevIcon.setNextFocusLeftId(R.id.options_layout);
        nextIcon.setNextFocusRightId(R.id.options_layout);
        optionsLayout.setNextFocusLeftId(R.id.next_icon);
        optionsLayout.setNextFocusRightId(R.id.prev_icon);
        optionsLayout.setNextFocusUpId(R.id.progressBar);

        // Returns false, so DPAD_DOWN still goes on to normal focus handling, now with the
        // redirected target. seekFinisher sets the target back to play_pause_icon when the seek
        // ends.
        progressBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // keep focus on the seekbar while the control buttons are not focusable
                        if (!playPauseIcon.isFocusable()) {
                            progressBar.setNextFocusDownId(R.id.progressBar);
                        }
                    }
                }
                return false;
            }
        });

        // fetchMovieInfo uses these two values as path segments of the movie url.
        username = AppConfig.iboDomain;
        password = AppConfig.macAddress;

        // Shows the play icon until onPrepared switches it to pause.
        playPauseIcon.setBackgroundResource(R.drawable.play_back);
        initState();


        // The item and series come from static fields of CategoryLockStore rather than the intent,
        // so the episode and favourite paths depend on them being set before launch.
        currentItem = CategoryLockStore.currentItem;
        currentSeries = CategoryLockStore.currentSeries;
        favoritesManager = new FavoritesManager(this);
        stalkerFavorites = new StalkerFavoritesManager(this);
        m3uFavorites = new FavouritesStore(this);
        m3uFavoritesStore = new HistoryStore(this);

        AppConfig.streamPort = 0;

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("ExoNewMoviesPlayerAct", "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("ExoNewMoviesPlayerAct", "Height: " + screenHeight);
        // Snapping example: a reported height of 1200 becomes 1080 and 700 becomes 720; 900 stays
        // 900. Width works the same way with 1920 and 1280.
        if ((screenHeight > 1000) && (screenHeight < 1400)) {
            screenHeight = 1080;
        } else if ((screenHeight > 650) && (screenHeight < 800)) {
            screenHeight = 720;
        }

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("ExoNewMoviesPlayerAct", "Width: " + screenWidth);
        if ((screenWidth > 1850) && (screenWidth < 2000)) {
            screenWidth = 1920;
        } else if ((screenWidth > 1200) && (screenWidth < 1350)) {
            screenWidth = 1280;
        }

        // No system media controller is attached, and this activity receives error, completion and
        // prepared events. The view is not focusable, so DPAD focus stays on the controls.
        videoView = (IjkVideoView) findViewById(R.id.movie);
        videoView.setMediaController(null);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setFocusable(false);

        try {
            dayLabel = (TextView) findViewById(R.id.vod_day);
            dateLabel = (TextView) findViewById(R.id.vod_date);
            clockLabel = (TextView) findViewById(R.id.vod_time);

            // Fills the day, date and clock labels once, then clockUpdater refreshes them every 20
            // seconds.
            Calendar ca = Calendar.getInstance();
            SimpleDateFormat dateAndDayFormat = new SimpleDateFormat("EEEE");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            dayLabel.setText(dateAndDayFormat.format(ca.getTime()));
            dateLabel.setText(dateFormat.format(ca.getTime()));
            clockLabel.setText(timeFormat.format(ca.getTime()));

            new Handler().postDelayed(clockUpdater, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created once and then reused by later instances through the static field.
        if (resumeStore == null) {
            resumeStore = new WatchProgressStore(this);
        }

        // Each group of extras sits in its own try block, so a missing extras bundle only skips
        // that group and the ones after it still run.
        try {
            if (getIntent().getExtras().containsKey("vivaCatId"))
                 getIntent().getExtras().getString("vivaCatId");

            if (getIntent().getExtras().containsKey("vivaChId"))
                 getIntent().getExtras().getInt("vivaChId");

            if (getIntent().getExtras().containsKey("cmd"))
                 getIntent().getExtras().getString("cmd");

            if (getIntent().getExtras().containsKey("epPos"))
                episodePos = getIntent().getExtras().getInt("epPos");

            if (getIntent().getExtras().containsKey("seasonNo"))
                 getIntent().getExtras().getInt("seasonNo");

            if (getIntent().getExtras().containsKey("seasonNameNumberIs"))
                 getIntent().getExtras().getString("seasonNameNumberIs");

        } catch (Exception e) {
            e.printStackTrace();
        }

        //m3u movies
        try {
            // mIndex and catIndex carry the list position across relaunches, which is how next and
            // previous keep moving through the same list.
            if (getIntent().getExtras().containsKey("mIndex")) {
                itemIndex = getIntent().getExtras().getInt("mIndex");
            }

            if (getIntent().getExtras().containsKey("catIndex")) {
                categoryIndex = getIntent().getExtras().getInt("catIndex");
            }

            Log.d("ExoNewMoviesPlayerAct", "onCreate: " + categoryIndex + " " + itemIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // streamId keys the m3u favourites and history entries; mGenre and mYear feed the
            // subtitle line for the m3uplay portal.
            if (getIntent().getExtras().containsKey("streamId")) {
                streamId = getIntent().getExtras().getString("streamId");
            }

            if (getIntent().getExtras().containsKey("mGenre")) {
                channelKey = getIntent().getExtras().getString("mGenre");
            }

            if (getIntent().getExtras().containsKey("mYear")) {
                yearText = getIntent().getExtras().getString("mYear");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        playerLogo = (ImageView) findViewById(R.id.player_vod_logo);
        nameLabel = (TextView) findViewById(R.id.player_vod_name);
        upperNameLabel = (TextView) findViewById(R.id.upper_movie_name);
        genreYearLabel = (TextView) findViewById(R.id.player_vod_year_genre);

        // The url handed to playChannel below, and reloaded by the track dialog and onResume.
        streamUrl = getIntent().getStringExtra("url");

        getIntent().getIntExtra("vId", 0);
        // An absent or empty description shows "N/A" while the field is set to the empty string.
        description = getIntent().getStringExtra("description");
        if ((description != null) && (!description.isEmpty())) {
            descLabel.setText(description);
        } else {
            descLabel.setText("N/A");
            description = "";
        }

        // movieName is the key under which saveAndExit and onPrepared store and look up the resume
        // position; an absent name gives the empty key.
        if (getIntent().getExtras().containsKey("name")) {
            movieName = getIntent().getStringExtra("name");
        } else {
            movieName = "";
        }

        if (getIntent().getExtras().containsKey("orgName")) {
            nameLabel.setText(getIntent().getStringExtra("orgName"));
            getIntent().getStringExtra("orgName");
            upperNameLabel.setText(getIntent().getStringExtra("orgName") + " - Summary and Details");
        } else {
            nameLabel.setText("");
            upperNameLabel.setText("");
        }

        // Defaults to "vod" when the extra is absent. rewind and fastForward compare it with
        // "series".
        if (getIntent().getExtras().containsKey("vodOrSeries")) {
            contentType = getIntent().getStringExtra("vodOrSeries");
        }
        else {
            contentType = "vod";
        }

        Log.d("ExoNewMoviesPlayerAct", "onCreate: " + episodePos);

        try {
            // The isTv extra selects the live layout with the logo in livePoster; otherwise the
            // VOD layout shows the logo, or a placeholder when no logo extra exists.
            if (getIntent().getExtras().containsKey("isTv")) {
                tvLayout.setVisibility(View.VISIBLE);
                vodLayout.setVisibility(View.GONE);
                logoUrl = getIntent().getExtras().getString("logo");
                ((RequestBuilder) Glide.with(this)
                        .load(logoUrl)
                        .placeholder(R.drawable.placefinal))
                        .into(livePoster);
            } else {
                tvLayout.setVisibility(View.GONE);
                vodLayout.setVisibility(View.VISIBLE);
                if (getIntent().getExtras().containsKey("logo") == true) {
                    logoUrl = getIntent().getExtras().getString("logo");
                    ((RequestBuilder) Glide.with(this)
                            .load(logoUrl)
                            .placeholder(R.drawable.placeholderblue1))
                            .into(playerLogo);
                } else {
                    Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placeholderblue1))
                            .into(playerLogo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // String.matches needs the whole value to match, so only exactly "m3uplay", "abnormal"
            // or "abnormal_series" take the m3u favourite store. Any other portal value uses the
            // portal store, and no portal extra leaves the icon untouched.
            if (getIntent().getExtras().containsKey("portal")) {
                if (getIntent().getExtras().getString("portal", "no").matches("m3uplay|abnormal|abnormal_series")) {
                    updateM3uFavoriteIcon();
                } else {
                    updateFavoriteIcon();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // For m3uplay the subtitle comes from the mYear and mGenre extras; other portals take year
        // and genre from currentItem, or show an empty line when it is null.
        try {
            if (getIntent().getExtras().containsKey("portal")) {
                if (getIntent().getExtras().getString("portal", "no").equals("m3uplay")) {
                    subtitleText = yearText + "   " + channelKey;
                    genreYearLabel.setText(subtitleText);
                } else {
                    if (currentItem != null) {
                        subtitleText = currentItem.year + "   " + currentItem.genre;
                        genreYearLabel.setText(subtitleText);
                    } else {
                        subtitleText = "";
                        genreYearLabel.setText(subtitleText);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // indicatorHider runs first at 100 ms and then every 50 ms. It reposts while the count is
        // below 5, so it runs six times in all, about 350 ms, hiding the seek bar's floating
        // indicator.
        indicatorHideCount = 0;
        new Handler().postDelayed(indicatorHider, 100);

        // The sample image is hidden one second after creation; BACK also hides it when it closes
        // the controls.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView sampleImg = (ImageView) findViewById(R.id.sample100_img);
                sampleImg.setVisibility(View.GONE);
            }
        }, 1000);

        // Only sets the source; starting, resuming and the resume dialog happen later in
        // onPrepared.
        playChannel(streamUrl, true);

        progressBar.setProgress(0);
        // The bar runs from 0 to 100, and positions are mapped onto it through
        // timeFormatter.calculate.
        progressBar.setMax(100);

        startProgressUpdates();

        // Every user move turns progress + 1 into a millisecond position through
        // progressToPosition and seeks at once, so dragging seeks continuously rather than on
        // release. The label is then refreshed from the player's reported position.
        progressBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (seekParams.fromUser) {
                    long duration = videoView.getDuration();
                    Log.d("ExoNewMoviesPlayerAct", "onProgressChanged: " + seekParams.progress);
                    int outTo=timeFormatter.progressToPosition(seekParams.progress+1,duration);
                    videoView.seekTo(outTo);
                    long updatedTime = videoView.getDuration();
                    long updatedPos = videoView.getCurrentPosition();
                    if (updatedPos > updatedTime)
                        durationLabel.setText("" + timeFormatter.formatTime(updatedTime) + "/-" + timeFormatter.formatTime(updatedTime - updatedPos));
                    else
                        durationLabel.setText("" + timeFormatter.formatTime(updatedPos) + "/-" + timeFormatter.formatTime(updatedTime - updatedPos));
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        // Whenever the fullscreen or hide-navigation flag is cleared, restoreSystemUi hides the
        // system UI again; that call does nothing on non-tablets.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            restoreSystemUi();
                        }
                    }
                });

        // sFocus is "nextmovie" or "previousmovie" after a relaunch from next or previous, which
        // puts focus back on the button that was pressed. Any other value focuses the bar and
        // returns before the thumb is hidden.
        try {
            String focusIs = getIntent().getExtras().getString("sFocus", "natural");
            if (focusIs.equals("nextmovie")) {
                nextIcon.requestFocus();
            } else if (focusIs.equals("previousmovie")) {
                prevIcon.requestFocus();
            }
            else {
                progressBar.requestFocus();
                return;
            }
            progressBar.hideThumb(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The static helpers that follow let inner Runnables and listeners reach the instance methods;
     * each just calls the same-named method on the given player.
     */
    public static void openEpisodeDialog(IjkBoxPlayerActivity player) {
        player.showEpisodeDialog();
    }

    public static void resetPlayback(IjkBoxPlayerActivity player) {
        player.resetPlaybackState();
    }

    public static void saveAndExitStatic(IjkBoxPlayerActivity player) {
        player.saveAndExit();
    }

    public static void continueFastForwardStatic(IjkBoxPlayerActivity player) {
        player.continueFastForward();
    }

    public static void continueRewindStatic(IjkBoxPlayerActivity player) {
        player.continueRewind();
    }

    /**
     * Undoes disableControlFocus. DPAD seeking makes the buttons unfocusable so focus stays on the
     * bar, and seekFinisher calls this when the seek is applied.
     */
    public final void enableControlFocus() {
        try {
            playPauseIcon.setFocusable(true);
            nextIcon.setFocusable(true);
            prevIcon.setFocusable(true);
            forwardIcon.setFocusable(true);
            backwardIcon.setFocusable(true);
            backIcon.setFocusable(true);
            audioIcon.setFocusable(true);
            favouriteIcon.setFocusable(true);
            subtitleIcon.setFocusable(true);
            zoomIcon.setFocusable(true);
            settingsIcon.setFocusable(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from onPrepared, onError, onCompletion and the system UI listener; only tablets get
     * the system UI hidden again.
     */
    public void restoreSystemUi() {
        if (isTablet) {
            HomeActivity.hideSystemUi(this);
        }
    }

    public final void hideSpeedLabel() {
        try {
            speedIcon.setVisibility(View.GONE);
            speedLabel.setVisibility(View.GONE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both currentItem and currentSeries. A series with lockState 1 refuses the change with
     * a toast. Otherwise favoriteText decides the direction, and the icon and favoriteText are
     * flipped together so the next press does the opposite.
     */
    public final void toggleFavoriteFromPortal() {
        try {
            if ((currentItem == null) || (currentSeries == null)) {
                return;
            }

            if (currentSeries.lockState == 1) {
                Toast.makeText(IjkBoxPlayerActivity.this, "Cannot add to favorites...", Toast.LENGTH_SHORT).show();
                return;
            }

            if (favoriteText.equals((String) getResources().getString(R.string.add_fav))) {
                if (favoritesManager != null) {
                    favoriteText = (String) getResources().getString(R.string.remove_fav);
                    favoritesManager.add(currentItem, AppConfig.contactEmail);
                    favouriteIcon.setBackgroundResource(R.drawable.favorite_red);
                    Toast.makeText(IjkBoxPlayerActivity.this, "Added To Favorites.", Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    if (favoritesManager != null) {
                        favoriteText = (String) getResources().getString(R.string.add_fav);
                        favoritesManager.remove(currentItem, AppConfig.contactEmail);
                        favouriteIcon.setBackgroundResource(R.drawable.favourite);

                        Toast.makeText(IjkBoxPlayerActivity.this, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same portal test as onCreate, so the toggle always acts on the store whose state
     * the icon shows. With no portal extra nothing happens.
     */
    public final void toggleFavoriteFromPortalOrM3u() {
        try {
            if (getIntent().getExtras().containsKey("portal")) {
                if (getIntent().getExtras().getString("portal", "no").matches("m3uplay|abnormal|abnormal_series")) {
                    toggleM3uFavorite();
                } else {
                    toggleFavoriteFromPortal();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is AppConfig.serverMessage joined directly to streamId, the same form that
     * updateM3uFavoriteIcon and the playlist rebuild in playNextMovie look for.
     */
    public final void toggleM3uFavorite()
    {
        try {
            if (favoriteText.equals((String) getResources().getString(R.string.add_fav))) {
                if (m3uFavorites != null) {
                    favoriteText = (String) getResources().getString(R.string.remove_fav);
                    m3uFavorites.add(AppConfig.serverMessage + streamId);
                    favouriteIcon.setBackgroundResource(R.drawable.favorite_red);
                    Toast.makeText(IjkBoxPlayerActivity.this, "Added To Favorites.", Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    if (m3uFavorites != null) {
                        favoriteText = (String) getResources().getString(R.string.add_fav);
                        m3uFavorites.remove(AppConfig.serverMessage + streamId);
                        favouriteIcon.setBackgroundResource(R.drawable.favourite);

                        Toast.makeText(IjkBoxPlayerActivity.this, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the video is playing. Setting controlsHidden stops the auto-hide loop,
     * so the controls stay up while paused.
     */
    public final void pausePlayback()
    {
        try {
            if (videoView == null || !videoView.isPlaying()) {
                return;
            }
            if (videoView != null) {
                videoView.pause();
                playPauseIcon.setBackgroundResource(R.drawable.play_back);
                controlsLayout.setVisibility(View.VISIBLE);
                controlsHidden = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resetPlaybackState runs first, so pressing play or pause also ends any held fast seek and
     * hides the speed label. Pausing keeps both control layers up by stopping the hider; resuming
     * clears controlsShown so showControls starts a fresh five-second hide loop.
     */
    public void togglePlayPause() {
        try {
            resetPlaybackState();

            if (videoView == null) {
                return;
            }

            if (videoView.isPlaying()) {
                if (videoView != null) {
                    videoView.pause();
                    playPauseIcon.setBackgroundResource(R.drawable.play_back);
                    upperLayout.setVisibility(View.VISIBLE);
                    controlsLayout.setVisibility(View.VISIBLE);
                    controlsHidden = true;
                }
            } else {
                if (videoView != null) {
                    videoView.start();
                    playPauseIcon.setBackgroundResource(R.drawable.pause_back);
                    upperLayout.setVisibility(View.INVISIBLE);
                    controlsShown = false;
                    showControls();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes by portal: the two m3u portals relaunch from the M3u lists, m3uplay fetches movie
     * info, and any other portal value, including "stalkerplay" set by playStalkerUrl, steps
     * through episodes unless a vivaVod extra is present. With no portal extra nothing happens.
     */
    public final void nextItem() {
        try {
            if (getIntent().getExtras().containsKey("portal")) {
                String category = getIntent().getExtras().getString("portal", "no");

                if (category.equals("abnormal_series")) {
                    playNextM3uSeries();
                }
                else if (category.equals("abnormal")) {
                    playNextM3uMovie();
                }
                //m3u movies
                else if (category.equals("m3uplay")) {
                    playNextMovie();
                }
                else if (!getIntent().getExtras().containsKey("vivaVod")) {
                    playNextEpisode();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as nextItem, moving one item back.
     */
    public final void previousItem() {
        try {
            if (getIntent().getExtras().containsKey("portal")) {
                String category = getIntent().getExtras().getString("portal", "no");

                if (category.equals("abnormal_series")) {
                    playPreviousM3uSeries();
                }
                else if (category.equals("abnormal")) {
                    playPreviousM3uMovie();
                }
                //m3u movies
                else if (category.equals("m3uplay")) {
                    playPreviousMovie();
                }
                else if (!getIntent().getExtras().containsKey("vivaVod")) {
                    playPreviousEpisode();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends any seek or speed state: both directions are cleared, the repeaters stop at their next
     * run, speed drops to normal and the label hides. The pending flags return to true only after
     * 150 ms, so a seek press inside that gap still sees the old flags.
     */
    public final void resetPlaybackState() {
        forwardMode = false;
        rewindMode = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                forwardPending = true;
                rewindPending = true;
                Log.d("ExoNewMoviesPlayerAct", "run: reseet please");
            }
        }, 150);

        playbackSpeed = speedNormal;
        forwardStarted = true;
        rewindStarted = true;
        forwardHolding = false;
        rewindHolding = false;
        hideSpeedLabel();
    }

    /**
     * Saves only when the duration is known (not negative). Example with a 5,400,000 ms film: at
     * 1,200,000 the position is added or updated; at 5,350,000, within the last 60,000 ms, the
     * entry is removed; at 45,000 nothing is written and an older entry stays. Stop and finish
     * happen even when saving throws.
     */
    public final void saveAndExit() {
        try {
            finishing = true;
            String saveUrl = movieName;
            long saveMediaPosition = videoView.getCurrentPosition();
            Log.d("ExoNewMoviesPlayerAct", "back: " + saveUrl + " " + saveMediaPosition + " " + videoView.getDuration());

            if (videoView.getDuration() >= 0) {
                if (((!(saveMediaPosition >= (videoView.getDuration() - 60000))) || (videoView.getDuration() == -1))) {
                    if (resumeStore.getKeys().contains(saveUrl) == true) {
                        Log.d("ExoNewMoviesPlayerAct", "onKeyDown: update timing " + saveMediaPosition);
                        if (saveMediaPosition > 60000) {
                            resumeStore.updatePosition(saveUrl, String.valueOf(saveMediaPosition));
                        }

                    } else {
                        if (saveMediaPosition > 60000) {
                            resumeStore.addPosition(saveUrl, String.valueOf(saveMediaPosition), String.valueOf(videoView.getDuration()));
                            Log.d("ExoNewMoviesPlayerAct", "onKeyDown: add timing " + String.valueOf(saveMediaPosition) + " " + String.valueOf(videoView.getDuration()));
                        }
                    }
                } else {
                    if (resumeStore.getKeys().contains(saveUrl) == true) {
                        resumeStore.remove(saveUrl);
                    }
                    Log.d("ExoNewMoviesPlayerAct", "onKeyDown: last minute...");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The stream id and list index are left in static fields of MoviesOneSingleActivity for
        // that class to read after this screen closes.
        MoviesOneSingleActivity.savedStreamId = streamId;
        MoviesOneSingleActivity.savedMovieIndex = itemIndex;
        finish();
    }

    /**
     * Resets the seek counters and flags to their starting state and blanks channelKey, yearText
     * and streamId before onCreate reads the extras.
     */
    public final void initState() {
        controlsShown = false;
        forwardStep = 10;
        rewindStep = 10;
        seekCount = 0;
        seekSeconds = 0;
        rewindSeconds = 0;
        forwardMode = false;
        rewindMode = false;
        firstPlay = true;
        isSeries = false;
        seekbarFocused = false;
        channelKey = "";
        yearText = "";
        streamId = "";
    }

    /**
     * Looks up AppConfig.serverMessage + streamId among the store's entries and sets the icon and
     * favoriteText to match; with no store nothing changes.
     */
    public final void updateM3uFavoriteIcon() {
        if (m3uFavorites != null) {
            Vector<String> playlist = m3uFavorites.getAll();
            if (playlist.contains(AppConfig.serverMessage + streamId)) {
                favoriteText = (String) getResources().getString(R.string.remove_fav);
                favouriteIcon.setBackgroundResource(R.drawable.favorite_red);
            } else {
                favoriteText = (String) getResources().getString(R.string.add_fav);
                favouriteIcon.setBackgroundResource(R.drawable.favourite);
            }
        }
    }

    /**
     * Only the field and the label change; no player call is made. At normal speed the label text
     * becomes " x 1" and, 1.5 s later, is hidden only if speedLabelHidden is set by then; any
     * faster speed clears that flag and shows the label.
     */
    public final void setPlaybackSpeed(float speed)
    {
        if (videoView == null) {
            return;
        }
        playbackSpeed = speed;
        if (playbackSpeed == speedNormal)
        {
            speedLabel.setText(" x 1");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (speedLabelHidden) {
                        hideSpeedLabel();
                        speedLabelHidden = true;
                    }
                }
            }, 1500);
        }
        else if (playbackSpeed == speed2x) {
            speedLabelHidden = false;
            speedLabel.setText(" x 2");
            showSpeedLabel();
        }
        else if (playbackSpeed == speed4x) {
            speedLabelHidden = false;
            speedLabel.setText(" x 4");
            showSpeedLabel();
        }
        else if (playbackSpeed == speed8x) {
            speedLabelHidden = false;
            speedLabel.setText(" x 8");
            showSpeedLabel();
        }
        else if (playbackSpeed == speed16x) {
            speedLabelHidden = false;
            speedLabel.setText(" x 16");
            showSpeedLabel();
        }
        else if (playbackSpeed == speed32x) {
            speedLabelHidden = false;
            speedLabel.setText(" x 32");
            showSpeedLabel();
        }
    }

    /**
     * One chunk request for a series; start and end are chunk numbers handed to DownloadTask.
     */
    public class DownloadItem {
        public LockableItem series;
        public int start;
        public int end;

        public DownloadItem(LockableItem series, int start, int end) {
            this.series = series;
            this.start = start;
            this.end = end;
        }

        /**
         * Equal when the series ids match, the titles match ignoring case, and start and end
         * match. Two items whose series are both null count as equal whatever their chunk numbers;
         * one null and one not are never equal.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof DownloadItem) {
                DownloadItem otherItem = (DownloadItem) other;
                if (otherItem.series == null && this.series == null) {
                    return true;
                } else if (otherItem.series != null && this.series != null) {
                    if (otherItem.series.id == this.series.id) {
                        if (otherItem.series.title.equalsIgnoreCase(this.series.title) && otherItem.start == this.start && otherItem.end == this.end) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            }
            return false;
        }
    }

    /**
     * Duplicates found by DownloadItem.equals are not queued again, so asking for the same chunk
     * twice downloads it once; either way dequeueDownload is tried so an idle queue starts right
     * away.
     */
    public void queueDownload(LockableItem itm, int start, int end) {
        DownloadItem ditm = new DownloadItem(itm, start, end);
        boolean found = false;
        for (int i = 0; i < downloadQueue.size(); i++) {
            DownloadItem item = downloadQueue.get(i);
            if (item.equals(ditm)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if (found == false) {
            downloadQueue.add(ditm);
        }
        dequeueDownload();
    }

    /**
     * Runs on the main thread from onPostExecute. Removing index 0 retires the finished chunk
     * before dequeueDownload starts the next. A finishing activity leaves the queue as it is.
     */
    public void onDownloadFinished() {
        if (finishing == true) {
            return;
        }
        try {
            Log.d("ExoNewMoviesPlayerAct", "onMovieListDownloaded: movies");

            downloadQueue.remove(0);
            downloadRunning = false;
            dequeueDownload();
            int status = ApiSession.statusCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the head item without removing it, so the queue keeps showing the running download
     * until onDownloadFinished removes it.
     */
    public void dequeueDownload() {
        if (downloadQueue.isEmpty() == true || downloadRunning == true) {
            return;
        }
        DownloadItem qitm = downloadQueue.get(0);
        downloadRunning = true;
        if (downloadTask != null) {
            downloadTask.cancelled = true;
        }
        Log.d("ExoNewMoviesPlayerAct", "dequeueDownload: ");
        downloadTask = new DownloadTask(this, qitm.series, qitm.start, qitm.end);
        downloadTask.execute(new String[0]);
    }

    /**
     * Moves itemIndex one forward in the chosen list and, only when a movie is found, asks
     * fetchMovieInfo for its details; at the end of the list, or when the list cannot be built,
     * nothing happens and itemIndex stays.
     */
    public final void playNextMovie() {
        try {
            if (MoviesOneActivity.movieList == null) {
                return;
            }

            currentMovie = null;

            if (categoryIndex == 0) {
                int listSize = MoviesOneActivity.movieList.size();
                if (itemIndex + 1 < listSize) {
                    itemIndex++;
                    currentMovie = MoviesOneActivity.movieList.get(itemIndex);
                }

            } else if (categoryIndex == 1) {
                // The favourites list is rebuilt on each press: entries that start with
                // AppConfig.serverMessage are cut to an id and looked up in VodItem.itemsById, and
                // ids with no VodItem are skipped, so itemIndex counts only known movies.
                playlist.clear();
                if (m3uFavorites != null) {
                    Vector<String> playlistIs = m3uFavorites.getAll();
                    for (String stream2 : playlistIs) {
                        try {
                            if (stream2.startsWith(AppConfig.serverMessage)) {
                                if (VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())) != null) {
                                    playlist.add(VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (playlist != null && !playlist.isEmpty() && itemIndex + 1 < playlist.size()) {
                        itemIndex++;
                        currentMovie = playlist.get(itemIndex);
                    }
                }
            } else if (categoryIndex == 2) {
                playlist.clear();
                if (m3uFavoritesStore != null) {
                    Vector<String> playlistIs = m3uFavoritesStore.getAll();
                    // Walks the history store backwards, so index 0 is the last stored entry;
                    // playPreviousMovie builds the list the same way so both directions agree.
                    for (int k = playlistIs.size() - 1; k >= 0; k-- ) {
                        String stream2 = playlistIs.get(k);
                        if (stream2.startsWith(AppConfig.serverMessage)) {
                            if (VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())) != null) {
                                playlist.add(VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())));
                            }
                        }
                    }
                    if (playlist != null && !playlist.isEmpty() && itemIndex + 1 < playlist.size()) {
                        itemIndex++;
                        currentMovie = playlist.get(itemIndex);
                    }
                }
            } else {
                int listSize = MoviesOneActivity.movieList.size();
                Log.d("ExoNewMoviesPlayerAct", "playNextMoviePlease: " + itemIndex + " " + listSize);
                if (itemIndex + 1 < listSize) {
                    itemIndex++;
                    currentMovie = MoviesOneActivity.movieList.get(itemIndex);
                }
            }

            // Form fields for the get_vod_info call. The credentials come from AppConfig again
            // rather than from the username and password fields, though onCreate set those from
            // the same values.
            if (currentMovie != null) {
                requestParams = new HashMap<>();
                requestParams.clear();
                requestParams.put("username", AppConfig.iboDomain);
                requestParams.put("password", AppConfig.macAddress);
                requestParams.put("action", "get_vod_info");
                requestParams.put("vod_id", currentMovie.vodId);

                fetchMovieInfo("nextmovie");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves one episode forward in the list chosen by categoryIndex. Items that need link
     * resolution go to a StreamLinkLoader thread and return at once; the loader later calls
     * playItem on the main thread. Others relaunch straight away through playStalkerUrl. At the
     * last item nothing happens.
     */
    public final void playNextEpisode() {
        try {
            String tempUrl = "", movieDesc = "", movieLogo = "", movName = "";

            if (categoryIndex == 0) {
                if ((currentSeries == null) || (currentItem == null)) {
                    return;
                }

                int listSize = CategoryLockStore.items.size();
                Log.d("ExoNewMoviesPlayerAct", ": " + itemIndex + " " + listSize + " " + currentSeries.totalCount);

                if (!(itemIndex >= listSize - 1)) {
                    itemIndex++;

                    // the last loaded episode is reached, fetch the next chunk
                    if (listSize < currentSeries.totalCount && (itemIndex + 1 == listSize)) {
                        // Example with chunkSize 20, 20 episodes loaded and totalCount 45: moving
                        // from index 18 to 19 makes 19 + 1 equal 20, so chunkIndex is 20 / 20 = 1
                        // and chunk 1 to 2 is queued while episode 19 starts.
                        int chunkIndex = (itemIndex + 1) / currentSeries.chunkSize;
                        queueDownload(currentSeries, chunkIndex, chunkIndex + 1);
                    }
                    StreamItem nextEpisode = CategoryLockStore.items.get(itemIndex);
                    CategoryLockStore.currentItem = nextEpisode;
                    Log.d("ExoNewMoviesPlayerAct", ": " + nextEpisode.url);
                    // Any earlier lookup is cancelled first, so only the newest request relaunches
                    // the player.
                    if (nextEpisode.needsLinkResolution()) {
                        if (streamLoader != null) {
                            streamLoader.cancelled = true;
                        }
                        streamLoader = new StreamLinkLoader(this, nextEpisode.url, nextEpisode, "nextmovie");
                        new Thread(streamLoader).start();
                        return;
                    }
                    tempUrl = nextEpisode.url;
                    movieDesc = nextEpisode.description;
                    movieLogo = nextEpisode.logo;
                    movName = nextEpisode.name;
                }
                else {
                    return;
                }
            } else if (categoryIndex == 1) {
                if (favoritesManager == null) {
                    return;
                }
                // The favourites are read fresh on each press and indexed in stored order.
                Vector<StreamItem> favoritedPlaylistIs = favoritesManager.getFavorites(AppConfig.contactEmail);
                if (favoritedPlaylistIs.isEmpty()) {
                    return;
                } else {
                    if (!(itemIndex >= favoritedPlaylistIs.size() - 1)) {
                        itemIndex++;

                        currentItem = favoritedPlaylistIs.get(itemIndex);
                        CategoryLockStore.currentItem = currentItem;
                        Log.d("ExoNewMoviesPlayerAct", ": " + currentItem.url);
                        if (currentItem.needsLinkResolution()) {
                            if (streamLoader != null) {
                                streamLoader.cancelled = true;
                            }
                            streamLoader = new StreamLinkLoader(this, currentItem.url, currentItem, "nextmovie");
                            new Thread(streamLoader).start();
                            return;
                        }
                        tempUrl = currentItem.url;
                        movieDesc = currentItem.description;
                        movieLogo = currentItem.logo;
                        movName = currentItem.name;
                    } else {
                        return;
                    }
                }
            } else if (categoryIndex == 2) {
                if (stalkerFavorites == null) {
                    return;
                }
                Vector<StreamItem> playlistIs = new Vector<StreamItem>();
                playlistIs.clear();
                Vector<StreamItem> favorites = stalkerFavorites.getFavorites(AppConfig.contactEmail);
                // Reversed copy of the stored order, matching the order playPreviousEpisode uses
                // for the same category.
                for (int k = favorites.size() - 1; k >= 0; k--) {
                    playlistIs.add(favorites.get(k));
                }
                if (playlistIs.isEmpty()) {
                    return;
                } else {
                    if (!(itemIndex >= playlistIs.size() - 1)) {
                        itemIndex++;

                        currentItem = playlistIs.get(itemIndex);
                        CategoryLockStore.currentItem = currentItem;
                        Log.d("ExoNewMoviesPlayerAct", ": " + currentItem.url);
                        if (currentItem.needsLinkResolution()) {
                            if (streamLoader != null) {
                                streamLoader.cancelled = true;
                            }
                            streamLoader = new StreamLinkLoader(this, currentItem.url, currentItem, "nextmovie");
                            new Thread(streamLoader).start();
                            return;
                        }
                        tempUrl = currentItem.url;
                        movieDesc = currentItem.description;
                        movieLogo = currentItem.logo;
                        movName = currentItem.name;
                    } else {
                        return;
                    }
                }
            } else {
                if ((currentSeries == null) || (currentItem == null)) {
                    return;
                }

                int listSize = currentSeries.items.size();

                Log.d("ExoNewMoviesPlayerAct", ": " + itemIndex + " " + listSize + " " + currentSeries.totalCount);

                if (!(itemIndex >= listSize - 1)) {
                    itemIndex++;

                    // Same chunk rule as category 0, but counted against the series' own items
                    // list.
                    if (listSize < currentSeries.totalCount && (itemIndex + 1 == listSize)) {
                        Log.d("ExoNewMoviesPlayerAct", ": load new chunk please....");
                        int chunkIndex = (itemIndex + 1) / currentSeries.chunkSize;
                        queueDownload(currentSeries, chunkIndex, chunkIndex + 1);
                    }
                    StreamItem nextEpisode = currentSeries.items.get(itemIndex);
                    CategoryLockStore.currentItem = nextEpisode;
                    Log.d("ExoNewMoviesPlayerAct", ": " + nextEpisode.url);
                    if (nextEpisode.needsLinkResolution()) {
                        if (streamLoader != null) {
                            streamLoader.cancelled = true;
                        }
                        streamLoader = new StreamLinkLoader(this, nextEpisode.url, nextEpisode, "nextmovie");
                        new Thread(streamLoader).start();
                        return;
                    }
                    tempUrl = nextEpisode.url;
                    movieDesc = nextEpisode.description;
                    movieLogo = nextEpisode.logo;
                    movName = nextEpisode.name;
                }
                else {
                    return;
                }
            }

            // The "nextmovie" tag becomes the sFocus extra of the new instance, which puts focus
            // back on the next button.
            playStalkerUrl(tempUrl, movieDesc, movieLogo, movName, "nextmovie");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Relaunches for the next entry of M3uMoviesActivity.movieList. saveAndExit runs first to
     * store the current position, then the next item's name, prefixed with
     * AppConfig.serverMessage, is added to the history store once. Name doubles as streamId, so
     * favourites for this portal are keyed by name.
     */
    public final void playNextM3uMovie() {
        try {
            if (M3uMoviesActivity.movieList == null) {
                return;
            }

            if (M3uMoviesActivity.movieList.isEmpty()) {
                return;
            }

            int listSize = M3uMoviesActivity.movieList.size();

            Log.d("ExoNewMoviesPlayerAct", "playNextNonStalkerM3uMoviePlease: " + itemIndex + " " + listSize);

            if (itemIndex + 1 < listSize) {
                itemIndex++;
                Channel2 ch2 = M3uMoviesActivity.movieList.get(itemIndex);

                if (ch2 != null) {
                    try {
                        saveAndExit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (m3uFavoritesStore != null) {
                        if (m3uFavoritesStore.getAll().contains(AppConfig.serverMessage + ch2.name) == false) {
                            m3uFavoritesStore.add(AppConfig.serverMessage + ch2.name);
                        }
                    }
                    Intent seasonIntent = new Intent(IjkBoxPlayerActivity.this, IjkBoxPlayerActivity.class);
                    seasonIntent.putExtra("url", ch2.url);
                    seasonIntent.putExtra("name", ch2.name);
                    seasonIntent.putExtra("description", "");
                    seasonIntent.putExtra("orgName", ch2.name);
                    seasonIntent.putExtra("logo", ch2.logo);
                    seasonIntent.putExtra("vodOrSeries", "vod");
                    seasonIntent.putExtra("mIndex", itemIndex);
                    seasonIntent.putExtra("catIndex", categoryIndex);
                    seasonIntent.putExtra("sFocus", "natural");
                    seasonIntent.putExtra("streamId", ch2.name);
                    seasonIntent.putExtra("mGenre", "");
                    seasonIntent.putExtra("mYear", "");
                    seasonIntent.putExtra("portal", "abnormal");
                    startActivity(seasonIntent);
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as playNextM3uMovie over M3uTvSeriesActivity.visibleStreams, relaunching with the
     * abnormal_series portal so the next press takes this path again.
     */
    public final void playNextM3uSeries() {
        try {
            if (M3uTvSeriesActivity.visibleStreams == null) {
                return;
            }

            if (M3uTvSeriesActivity.visibleStreams.isEmpty()) {
                return;
            }

            int listSize = M3uTvSeriesActivity.visibleStreams.size();

            Log.d("ExoNewMoviesPlayerAct", "playNextNonStalkerM3uSeriesPlease: " + itemIndex + " " + listSize);

            if (itemIndex + 1 < listSize) {
                itemIndex++;
                Channel2 ch2 = M3uTvSeriesActivity.visibleStreams.get(itemIndex);

                if (ch2 != null) {
                    try {
                        saveAndExit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (m3uFavoritesStore != null) {
                        if (m3uFavoritesStore.getAll().contains(AppConfig.serverMessage + ch2.name) == false) {
                            m3uFavoritesStore.add(AppConfig.serverMessage + ch2.name);
                        }
                    }
                    Intent seasonIntent = new Intent(IjkBoxPlayerActivity.this, IjkBoxPlayerActivity.class);
                    seasonIntent.putExtra("url", ch2.url);
                    seasonIntent.putExtra("name", ch2.name);
                    seasonIntent.putExtra("description", "");
                    seasonIntent.putExtra("orgName", ch2.name);
                    seasonIntent.putExtra("logo", ch2.logo);
                    seasonIntent.putExtra("vodOrSeries", "vod");
                    seasonIntent.putExtra("mIndex", itemIndex);
                    seasonIntent.putExtra("catIndex", categoryIndex);
                    seasonIntent.putExtra("sFocus", "natural");
                    seasonIntent.putExtra("streamId", ch2.name);
                    seasonIntent.putExtra("mGenre", "");
                    seasonIntent.putExtra("mYear", "");
                    seasonIntent.putExtra("portal", "abnormal_series");
                    startActivity(seasonIntent);
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextMovie, moving one back; at index 0 nothing happens. Category 2 rebuilds
     * the list in the same reversed order, so the same itemIndex names the same movie in both
     * directions.
     */
    public final void playPreviousMovie() {
        try {
            if (MoviesOneActivity.movieList == null) {
                return;
            }

            currentMovie = null;

            if (categoryIndex == 0) {
                Log.d("ExoNewMoviesPlayerAct", "playNextMoviePlease: " + itemIndex);
                if (itemIndex - 1 >= 0) {
                    itemIndex--;
                    currentMovie = MoviesOneActivity.movieList.get(itemIndex);
                }

            } else if (categoryIndex == 1) {
                if (m3uFavorites != null) {
                    playlist.clear();
                    Vector<String> playlistIs = m3uFavorites.getAll();
                    for (String stream2 : playlistIs) {
                        try {
                            if (stream2.startsWith(AppConfig.serverMessage)) {
                                if (VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())) != null) {
                                    playlist.add(VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (playlist != null && !playlist.isEmpty() && itemIndex - 1 >= 0) {
                        itemIndex--;
                        currentMovie = playlist.get(itemIndex);
                    }
                }
            } else if (categoryIndex == 2) {
                if (m3uFavoritesStore != null) {
                    playlist.clear();
                    Vector<String> playlistIs = m3uFavoritesStore.getAll();
                    for (int k = playlistIs.size() - 1; k >= 0; k-- ) {
                        String stream2 = playlistIs.get(k);
                        if (stream2.startsWith(AppConfig.serverMessage)) {
                            if (VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())) != null) {
                                playlist.add(VodItem.itemsById.get(stream2.substring(AppConfig.serverMessage.length())));
                            }
                        }
                    }
                    if (playlist != null && !playlist.isEmpty() && itemIndex - 1 >= 0) {
                        itemIndex--;
                        currentMovie = playlist.get(itemIndex);
                    }
                }
            } else {
                if (itemIndex - 1 >= 0) {
                    itemIndex--;
                    currentMovie = MoviesOneActivity.movieList.get(itemIndex);
                }
            }

            if (currentMovie != null) {
                requestParams = new HashMap<>();
                requestParams.clear();
                requestParams.put("username", AppConfig.iboDomain);
                requestParams.put("password", AppConfig.macAddress);
                requestParams.put("action", "get_vod_info");
                requestParams.put("vod_id", currentMovie.vodId);

                fetchMovieInfo("previousmovie");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextEpisode, moving one back. No chunk download is queued because earlier
     * episodes are already loaded; at index 0 nothing happens.
     */
    public final void playPreviousEpisode() {
        try {
            String tempUrl="", movieDesc="", movieLogo="", movName="";

            if (categoryIndex == 0) {
                if ((currentSeries==null)||(currentItem==null)) {
                    return;
                }

                if (itemIndex - 1 < 0) {
                    return;
                }

                itemIndex--;

                currentItem = CategoryLockStore.items.get(itemIndex);
                CategoryLockStore.currentItem = currentItem;
                Log.d("ExoNewMoviesPlayerAct", ": " + currentItem.url);
                if (currentItem.needsLinkResolution()) {
                    if (streamLoader != null) {
                        streamLoader.cancelled = true;
                    }
                    streamLoader = new StreamLinkLoader(this, currentItem.url, currentItem, "previousmovie");
                    new Thread(streamLoader).start();
                    return;
                }
                tempUrl = currentItem.url;
                movieDesc = currentItem.description;
                movieLogo = currentItem.logo;
                movName = currentItem.name;
            } else if (categoryIndex == 1) {
                if (favoritesManager == null) {
                    return;
                }
                Vector<StreamItem> favoritedPlaylistIs = favoritesManager.getFavorites(AppConfig.contactEmail);
                if (favoritedPlaylistIs.isEmpty()) {
                    return;
                } else {
                    if (itemIndex - 1 < 0) {
                        return;
                    }
                    itemIndex--;
                    currentItem = favoritedPlaylistIs.get(itemIndex);
                    CategoryLockStore.currentItem = currentItem;
                    Log.d("ExoNewMoviesPlayerAct", ": " + currentItem.url);
                    if (currentItem.needsLinkResolution()) {
                        if (streamLoader != null) {
                            streamLoader.cancelled = true;
                        }
                        streamLoader = new StreamLinkLoader(this, currentItem.url, currentItem, "previousmovie");
                        new Thread(streamLoader).start();
                        return;
                    }
                    tempUrl = currentItem.url;
                    movieDesc = currentItem.description;
                    movieLogo = currentItem.logo;
                    movName = currentItem.name;
                }
            } else if (categoryIndex == 2) {
                if (stalkerFavorites == null) {
                    return;
                }
                Vector<StreamItem> playlistIs = new Vector<StreamItem>();
                playlistIs.clear();
                Vector<StreamItem> favorites = stalkerFavorites.getFavorites(AppConfig.contactEmail);
                for (int k = favorites.size() - 1; k >= 0; k--) {
                    playlistIs.add(favorites.get(k));
                }
                if (playlistIs.isEmpty()) {
                    return;
                } else {
                    if (itemIndex - 1 < 0) {
                        return;
                    }
                    itemIndex--;
                    currentItem = playlistIs.get(itemIndex);
                    CategoryLockStore.currentItem = currentItem;
                    Log.d("ExoNewMoviesPlayerAct", ": " + currentItem.url);
                    if (currentItem.needsLinkResolution()) {
                        if (streamLoader != null) {
                            streamLoader.cancelled = true;
                        }
                        streamLoader = new StreamLinkLoader(this, currentItem.url, currentItem, "previousmovie");
                        new Thread(streamLoader).start();
                        return;
                    }
                    tempUrl = currentItem.url;
                    movieDesc = currentItem.description;
                    movieLogo = currentItem.logo;
                    movName = currentItem.name;
                }
            } else {
                if ((currentSeries==null)||(currentItem==null)) {
                    return;
                }

                if (itemIndex - 1 < 0) {
                    return;
                }

                itemIndex--;

                currentItem = currentSeries.items.get(itemIndex);
                CategoryLockStore.currentItem = currentItem;
                Log.d("ExoNewMoviesPlayerAct", ": " + currentItem.url);
                if (currentItem.needsLinkResolution()) {
                    if (streamLoader != null) {
                        streamLoader.cancelled = true;
                    }
                    streamLoader = new StreamLinkLoader(this, currentItem.url, currentItem, "previousmovie");
                    new Thread(streamLoader).start();
                    return;
                }
                tempUrl = currentItem.url;
                movieDesc = currentItem.description;
                movieLogo = currentItem.logo;
                movName = currentItem.name;
            }

            playStalkerUrl(tempUrl, movieDesc, movieLogo, movName, "previousmovie");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextM3uMovie over the same list, moving one back; at index 0 nothing happens.
     */
    public final void playPreviousM3uMovie() {
        try {
            if (M3uMoviesActivity.movieList == null) {
                return;
            }

            if (M3uMoviesActivity.movieList.isEmpty()) {
                return;
            }

            int listSize = M3uMoviesActivity.movieList.size();

            Log.d("ExoNewMoviesPlayerAct", "playPreviousNonStalkerM3uMoviePlease: " + itemIndex + " " + listSize);

            if (itemIndex - 1 >= 0) {
                itemIndex--;

                Channel2 ch2 = M3uMoviesActivity.movieList.get(itemIndex);
                if (ch2 != null) {
                    try {
                        saveAndExit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (m3uFavoritesStore != null) {
                        if (m3uFavoritesStore.getAll().contains(AppConfig.serverMessage + ch2.name) == false) {
                            m3uFavoritesStore.add(AppConfig.serverMessage + ch2.name);
                        }
                    }
                    Intent seasonIntent = new Intent(IjkBoxPlayerActivity.this, IjkBoxPlayerActivity.class);
                    seasonIntent.putExtra("url", ch2.url);
                    seasonIntent.putExtra("name", ch2.name);
                    seasonIntent.putExtra("description", "");
                    seasonIntent.putExtra("orgName", ch2.name);
                    seasonIntent.putExtra("logo", ch2.logo);
                    seasonIntent.putExtra("vodOrSeries", "vod");
                    seasonIntent.putExtra("mIndex", itemIndex);
                    seasonIntent.putExtra("catIndex", categoryIndex);
                    seasonIntent.putExtra("sFocus", "natural");
                    seasonIntent.putExtra("streamId", ch2.name);
                    seasonIntent.putExtra("mGenre", "");
                    seasonIntent.putExtra("mYear", "");
                    seasonIntent.putExtra("portal", "abnormal");
                    startActivity(seasonIntent);
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextM3uSeries, moving one back through visibleStreams.
     */
    public final void playPreviousM3uSeries() {
        try {
            if (M3uTvSeriesActivity.visibleStreams == null) {
                return;
            }

            if (M3uTvSeriesActivity.visibleStreams.isEmpty()) {
                return;
            }

            int listSize = M3uTvSeriesActivity.visibleStreams.size();

            Log.d("ExoNewMoviesPlayerAct", "playPreviousNonStalkerM3uSeriesPlease: " + itemIndex + " " + listSize);

            if (itemIndex - 1 >= 0) {
                itemIndex--;

                Channel2 ch2 = M3uTvSeriesActivity.visibleStreams.get(itemIndex);
                if (ch2 != null) {
                    try {
                        saveAndExit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (m3uFavoritesStore != null) {
                        if (m3uFavoritesStore.getAll().contains(AppConfig.serverMessage + ch2.name) == false) {
                            m3uFavoritesStore.add(AppConfig.serverMessage + ch2.name);
                        }
                    }
                    Intent seasonIntent = new Intent(IjkBoxPlayerActivity.this, IjkBoxPlayerActivity.class);
                    seasonIntent.putExtra("url", ch2.url);
                    seasonIntent.putExtra("name", ch2.name);
                    seasonIntent.putExtra("description", "");
                    seasonIntent.putExtra("orgName", ch2.name);
                    seasonIntent.putExtra("logo", ch2.logo);
                    seasonIntent.putExtra("vodOrSeries", "vod");
                    seasonIntent.putExtra("mIndex", itemIndex);
                    seasonIntent.putExtra("catIndex", categoryIndex);
                    seasonIntent.putExtra("sFocus", "natural");
                    seasonIntent.putExtra("streamId", ch2.name);
                    seasonIntent.putExtra("mGenre", "");
                    seasonIntent.putExtra("mYear", "");
                    seasonIntent.putExtra("portal", "abnormal_series");
                    startActivity(seasonIntent);
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Sets favoriteText and the icon from the portal favourites for currentItem's id; with no
     * manager or no item both stay as they were.
     */
    public final void updateFavoriteIcon() {
        if (favoritesManager == null || currentItem == null) {
            return;
        }
        if (favoritesManager.isFavorite(currentItem.id, AppConfig.contactEmail)) {
            favoriteText = (String) getResources().getString(R.string.remove_fav);
            favouriteIcon.setBackgroundResource(R.drawable.favorite_red);

        } else {
            favoriteText = (String) getResources().getString(R.string.add_fav);
            favouriteIcon.setBackgroundResource(R.drawable.favourite);
        }
    }

    /**
     * Drops the item while ApiSession.statusCode is nonzero. A null or empty link falls
     * back to the item's own url.
     */
    public void playItem(StreamItem clm, String clink, String contentTypeIs) {
        if (ApiSession.statusCode != 0) {
            return;
        }
        if ((clink == null) || clink.isEmpty()) {
            clink = clm.url;
        }

        // contentTypeIs ends up as the sFocus extra of the relaunched player, so after a lookup
        // focus returns to the next or previous button.
        playStalkerUrl(clink, clm.description, clm.logo, clm.name, contentTypeIs);
    }



    /**
     * Resolves a playable link for an item on a plain background thread and hands the result to
     * playItem on the main thread unless cancelled.
     */
    public class StreamLinkLoader implements Runnable {

        public Context context;
        public StreamItem clm;
        public String contentType;
        public boolean cancelled;
        public String result;

        public StreamLinkLoader(Context context, String url, StreamItem clm, String contentType) {
            this.context = context;
            this.clm = clm;
            this.contentType = contentType;
        }

        @Override
        public void run() {
            result = "";
            boolean retry = false;
            int count = 0;

            do {
                // log in again when there is no session or the last request was refused
                if (retry || ApiSession.token == null) {
                    ApiSession.token = ApiSession.authenticate(ApiSession.host, null);
                    int status = ApiSession.checkStatus(ApiSession.host, null, ApiSession.token, this.context);
                    // Status 2 ends the thread with no result posted. Any other nonzero status
                    // stops trying and posts the empty result.
                    if (status == 2) {
                        return;
                    }
                    if (status != 0) {
                        break;
                    }
                }

                String link = "/media/" + clm.mediaId + ".mpg";

                String extension = clm.extension;
                if (!clm.url.startsWith("http://") && !clm.url.startsWith("https://") && !clm.url.startsWith("rtmp://") && !clm.url.startsWith("rtsp://")) {
                    link = clm.url;
                }

                result = ApiSession.fetchLink(ApiSession.host, null, ApiSession.token, link, extension, "");

                // A 403 allows one fresh login and one more fetch. Trace: the first 403 makes
                // count 1, which is below 2, so retry; a second 403 makes count 2, so the loop
                // ends and the empty or refused result is posted.
                if (ApiSession.statusCode == 403 && ++count < 2) {
                    retry = true;
                } else {
                    retry = false;
                }
            } while (retry && !cancelled);

            // A cancelled loader posts nothing, so a newer loader, or a destroyed activity, is not
            // overridden by a late result.
            if (cancelled) {
                return;
            }

            // An empty result makes playItem fall back to clm.url, but only when
            // ApiSession.statusCode is 0.
            runOnUiThread(new Runnable() {

                public void run() {
                    getActivity().playItem(clm, result, contentType);
                }
            });
        }

        /**
         * Gives the inner runnable the enclosing activity so playItem runs on it.
         */
        IjkBoxPlayerActivity getActivity() {
            return IjkBoxPlayerActivity.this;
        }
    }

    /**
     * saveAndExit stores the current position and finishes this instance, then currentItem is
     * added to the stalker favourites once. A new player starts with the given url and the
     * "stalkerplay" portal, so its next and previous presses go through the episode methods.
     */
    public void playStalkerUrl(String movieUrl, String desc, String settloLogo, String settloName, String from) {
        try {
            saveAndExit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if ((stalkerFavorites != null) && (currentItem != null)) {
                if (!stalkerFavorites.isFavorite(currentItem.id, AppConfig.contactEmail)) {
                    stalkerFavorites.add(currentItem, AppConfig.contactEmail);
                }
            }
        } catch (Exception e1) {
            try {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        Intent playerIntent = new Intent(IjkBoxPlayerActivity.this, IjkBoxPlayerActivity.class);
        playerIntent.putExtra("url", movieUrl);
        playerIntent.putExtra("description", desc);
        playerIntent.putExtra("logo", settloLogo);
        playerIntent.putExtra("name", settloName);
        playerIntent.putExtra("orgName", settloName);
        playerIntent.putExtra("vodOrSeries", "vod");
        playerIntent.putExtra("mIndex", itemIndex);
        playerIntent.putExtra("catIndex", categoryIndex);
        playerIntent.putExtra("sFocus", from);
        playerIntent.putExtra("portal", "stalkerplay");
        startActivity(playerIntent);
        finish();
    }

    /**
     * Clears errorOccurred and sets the source with fixed User-Agent and X-User-Agent headers; the
     * same headers are sent by the track-dialog reload. Playback starts later in onPrepared.
     */
    public void playChannel(final String url, final boolean addToPlaylist) {
        try {
            Log.d("ExoNewMoviesPlayerAct", "playChannel: " + addToPlaylist);
            errorOccurred = false;

            final Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) " +
                    "AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
            if (mediaController == null) {
                // The controller's show() calls hide(), so it never appears.
                mediaController = new MediaController(IjkBoxPlayerActivity.this, true) {
                    @Override
                    public void show() {
                        super.hide();
                    }
                };
                mediaController.hide();
            }
            videoView.setVideoURI(Uri.parse(url), headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Media rewind key. Speeds go 2x, 4x, 8x, 16x, 32x on successive presses, then back to 2x.
     * rewindRepeater is scheduled only when leaving normal speed, 300 ms later; later presses
     * change the step it reads. Playback is paused for the whole fast seek.
     */
    public final void rewindPress() {
        try {
            if (rewindStarted) {
                resetPlaybackState();
                rewindStarted = false;
            }

            try {
                pausePlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }

            controlsHidden = true;
            speedIcon.setBackgroundResource(R.drawable.backward_color);

            if (playbackSpeed == speedNormal) {
                setPlaybackSpeed(speed2x);

                rewindHolding = true;
                new Handler().postDelayed(rewindRepeater, 300);
            } else if (playbackSpeed == speed2x) {
                setPlaybackSpeed(speed4x);
            } else if (playbackSpeed == speed4x) {
                setPlaybackSpeed(speed8x);
            } else if (playbackSpeed == speed8x) {
                setPlaybackSpeed(speed16x);
            } else if (playbackSpeed == speed16x) {
                setPlaybackSpeed(speed32x);
            } else if (playbackSpeed == speed32x) {
                setPlaybackSpeed(speed2x);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Media fast-forward key; same cycle as rewindPress, driving forwardRepeater. The first press
     * after any reset also stops a running rewind hold, because resetPlaybackState clears
     * rewindHolding.
     */
    public final void rewindPressForward() {
        try {
            if (forwardStarted) {
                resetPlaybackState();
                forwardStarted = false;
            }

            try {
                pausePlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }

            controlsHidden = true;
            speedIcon.setBackgroundResource(R.drawable.forward_color);

            if (playbackSpeed == speedNormal) {
                setPlaybackSpeed(speed2x);

                forwardHolding = true;
                new Handler().postDelayed(forwardRepeater, 300);
            } else if (playbackSpeed == speed2x) {
                setPlaybackSpeed(speed4x);
            } else if (playbackSpeed == speed4x) {
                setPlaybackSpeed(speed8x);
            } else if (playbackSpeed == speed8x) {
                setPlaybackSpeed(speed16x);
            } else if (playbackSpeed == speed16x) {
                setPlaybackSpeed(speed32x);
            } else if (playbackSpeed == speed32x) {
                setPlaybackSpeed(speed2x);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists trackLanguages, filled in onPrepared. Picking a row stops and reloads streamUrl with
     * the aspect ratio reset; the following onPrepared seeks back to resumePosition and onInfo
     * selects the chosen track.
     */
    public final void showEpisodeDialog() {

        try {
            final Dialog dialog = new Dialog(this);
            View dialogViewDesign;
            final ListView selListView;
            uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                dialogViewDesign = (View) getLayoutInflater().inflate(R.layout.series_tv_episode_listview, null);
            } else {
                dialogViewDesign = (View) getLayoutInflater().inflate(R.layout.series_episode_listview, null);
            }
            selListView = (ListView) dialogViewDesign.findViewById(R.id.series_ep_listview);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogViewDesign);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                selListView.setAdapter(new TvEpisodeAdapter(this,
                    R.layout.series_tv_episode_listitems, trackLanguages));
            } else {
                selListView.setAdapter(new EpisodeAdapter(this,
                    R.layout.series_episode_listitems, trackLanguages));
            }

            selListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The position is recorded before stopPlayback so the reload can return to it.
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        resumePosition = videoView.getCurrentPosition();
                        seekToResume = true;
                        selectedTrack = trackIndexes.get(trackLanguages.get(position)).intValue();
                        videoView.stopPlayback();
                        final Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) " +
                                "AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                        headers.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                        videoView.setAspectRatio(0);
                        videoView.setVideoURI(Uri.parse(streamUrl), headers);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.cancel();
                }
            });
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void showSpeedLabel() {
        try {
            speedIcon.setVisibility(View.VISIBLE);
            speedLabel.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes runs saveAndExit, which stores the position and closes the player; No only closes the
     * dialog.
     */
    public final void showExitDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            View dialogViewDesign;
            if (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)) {
                dialogViewDesign = (View) getLayoutInflater().inflate(R.layout.exit_player_dialog_tv, null);
            } else {
                dialogViewDesign = (View) getLayoutInflater().inflate(R.layout.exit_player_dialog, null);
            }

            Button yesButton = (Button) dialogViewDesign.findViewById(R.id.exit_ok_button);
            Button noButton = (Button) dialogViewDesign.findViewById(R.id.exit_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogViewDesign);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        saveAndExitStatic(IjkBoxPlayerActivity.this);

                    }
                    catch (Exception e) {
                            e.printStackTrace();
                        }
                }
                });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                });
            try {
                dialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handler for the clock updater task
    public Runnable clockUpdater = new Runnable() {
        // Refreshes the three labels every 20 seconds until finishing is set. An exception skips
        // the repost, which ends the loop.
        @Override
        public void run() {
            try {
                Calendar ca = Calendar.getInstance();
                SimpleDateFormat dateAndDayFormat = new SimpleDateFormat("EEEE");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

                if (dayLabel != null && dateLabel != null && clockLabel != null) {
                    dayLabel.setText(dateAndDayFormat.format(ca.getTime()));
                    dateLabel.setText(dateFormat.format(ca.getTime()));
                    clockLabel.setText(timeFormat.format(ca.getTime()));
                }

                if (finishing == false) {
                    new Handler().postDelayed(clockUpdater, 20000);
                }
            } catch (Exception e) {
                Log.d("Devon", "Exception in setTime");
            }

        }
    };

    /**
     * While the controls are up and owned by a running hide loop, this only pushes back the
     * deadline. Otherwise it starts a new controlsHider loop and shows the controls; upperLayout
     * is left as it is.
     */
    public void showControls() {
        if ((controlsLayout.getVisibility() == View.VISIBLE) && (controlsShown)) {
            lastControlTouch = SystemClock.uptimeMillis();
        } else {
            controlsHidden = false;
            controlsShown = true;
            new Handler().postDelayed(controlsHider, 200);
            lastControlTouch = SystemClock.uptimeMillis();
            controlsLayout.setVisibility(View.VISIBLE);
        }
    }

    //update progressbar
    public void startProgressUpdates() {
        // Started once from onCreate; progressUpdater then reposts itself on the same handler.
        Log.d("ExoNewMoviesPlayerAct", "updateProgressBar: called...");
        handler.postDelayed(progressUpdater, 500);
    }

    /**
     * Every 500 ms it copies the player's position and duration into the label and the 0–100 bar,
     * and pauses updates while seekOverlay is visible so the previewed target is not overwritten.
     * A negative duration shows as zero. Once finishing is true the loop stops.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (seekOverlay.getVisibility() != View.VISIBLE) {
                    if (videoView != null) {
                        long mediaTimeTotal = videoView.getDuration();
                        long mediaTimePartial = videoView.getCurrentPosition();

                        if (videoView.getDuration() < 0) {
                            mediaTimeTotal = 0;
                        }

                        currentTimeText = timeFormatter.formatTime(mediaTimePartial);
                        durationText = timeFormatter.formatTime(mediaTimeTotal);

                        if (mediaTimePartial > mediaTimeTotal) {
                            durationLabel.setText("" + durationText + "/-" + timeFormatter.formatTime(mediaTimeTotal - mediaTimePartial));
                        } else {
                            durationLabel.setText("" + currentTimeText + "/-" + timeFormatter.formatTime(mediaTimeTotal - mediaTimePartial));
                        }

                        int presentTime = timeFormatter.calculate(mediaTimePartial, mediaTimeTotal);
                        progressBar.setProgress(presentTime);
                        progressBar.setIndicatorTextFormat("${PROGRESS}" + currentTimeText);
                    }
                }
                if (finishing == false) {
                    handler.postDelayed(this, 500);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hides the seek bar's floating indicator several times in a row right after creation; see
     * onCreate for the run count.
     */
    public Runnable indicatorHider = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.getIndicator().getContentView().setVisibility(View.INVISIBLE);
            }
            if (indicatorHideCount < 5) {
                new Handler().postDelayed(indicatorHider, 50);
            }
            indicatorHideCount++;
        }
    };

    /**
     * Polls every 100 ms and applies the previewed seek once more than 1000 ms pass without a
     * press. It then resets seek state, gives focus back to the buttons and hides the overlay.
     * Held media seeks keep it waiting, because every repeater tick refreshes lastSeekTime.
     */
    public Runnable seekFinisher = new Runnable() {
        @Override
        public void run() {
            try {
                long now = SystemClock.uptimeMillis();
                if (now - lastSeekTime > 1000) {
                    // no key pressed for 1 sec, finish seek operation
                    seekHandled = true;
                    if (seekTimeLabel == null) {
                        return;
                    }
                    Log.d("ExoNewMoviesPlayerAct", "run: " + timeFormatter.formatTime(seekBasePosition));
                    if (forwardMode) {
                        Log.d("ExoNewMoviesPlayerAct", "run: " + timeFormatter.formatTime(forwardTargetMs));
                        if (videoView != null) {
                            // Example: base 600,000 ms and three 10-second forward presses give
                            // seekSeconds 30, so the seek goes to 630,000; a target past the
                            // duration seeks to the duration instead.
                            if (seekBasePosition + seekSeconds * 1000 <= videoView.getDuration()) {
                                seekSeconds = seekSeconds * 1000;
                                videoView.seekTo(seekBasePosition + seekSeconds);
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }
                    }
                    if (rewindMode) {
                        Log.d("ExoNewMoviesPlayerAct", "run: " + timeFormatter.formatTime(rewindTargetMs));
                        if (videoView != null) {
                            if (seekBasePosition + rewindSeconds * 1000 <= videoView.getDuration()) {
                                rewindSeconds = rewindSeconds * 1000;
                                // rewindSeconds is negative, so the sum lies before the base, and
                                // Math.max keeps it at 0 or later.
                                videoView.seekTo(Math.max(0, seekBasePosition + rewindSeconds));
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }
                    }
                    resetPlayback(IjkBoxPlayerActivity.this);
                    progressBar.setNextFocusDownId(R.id.play_pause_icon);
                    enableControlFocus();
                    seekSeconds = 0;
                    rewindSeconds = 0;
                    forwardMode = false;
                    rewindMode = false;
                    seekOverlay.setVisibility(View.GONE);
                    if (progressBar != null) {
                        progressBar.getIndicator().getContentView().setVisibility(View.INVISIBLE);
                    }
                    showControls();
                } else {
                    if (!seekHandled) {
                        new Handler().postDelayed(seekFinisher, 100);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Polls every 200 ms and hides both control layers once more than 5000 ms pass after
     * lastControlTouch. The loop ends when it hides them or when controlsHidden was set elsewhere.
     */
    public Runnable controlsHider = new Runnable() {

        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastControlTouch > 5000) {
                    controlsHidden = true;
                    upperLayout.setVisibility(View.INVISIBLE);
                    controlsLayout.setVisibility(View.GONE);
                    controlsShown = false;
                } else {
                    if (!controlsHidden) {
                        new Handler().postDelayed(controlsHider, 200);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Fetches one series chunk on the AsyncTask background thread and stores it in
     * CategoryLockStore. onPostExecute always calls onDownloadFinished, so the chunk leaves the
     * queue even when login failed or nothing was fetched.
     */
    public class DownloadTask extends AsyncTask<String, String, String> {
        public boolean cancelled;
        public IjkBoxPlayerActivity activity;
        public int cstart;
        public int cend;
        public LockableItem sobj;

        public DownloadTask(IjkBoxPlayerActivity activity, LockableItem so, int start, int end) {
            this.activity = activity;
            this.cstart = start;
            this.cend = end;
            this.sobj = so;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            activity.onDownloadFinished();
        }

        @Override
        protected String doInBackground(String... urls) {
            activity.downloadRunning = true;
            Log.d("ExoNewMoviesPlayerAct", "doInBackground: called movies");
            // A login is tried only when there is no token; an existing token is reused without
            // checking it.
            if (ApiSession.token == null) {
                ApiSession.token = ApiSession.authenticate(ApiSession.host, null);
                int status = ApiSession.checkStatus(ApiSession.host, null, ApiSession.token, activity);
                // Any nonzero status returns with nothing stored.
                if (status != 0) {
                    return null;
                }
            }
            try {
                if (sobj != null) {
                    CategoryLockStore.storeItems(ApiSession.fetchChunk(ApiSession.host, null, ApiSession.token, sobj, cstart, cend));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Draws one text row per string in the given list, here the track languages. Recycled rows
     * reuse the EpisodeViewHolder kept in their tag, so the row layout is inflated only for new
     * rows.
     */
    public class EpisodeAdapter extends ArrayAdapter<String> {

        public LayoutInflater inflater;
        public List<String> results;

        public EpisodeAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            results = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpisodeViewHolder holder;
            View listItem = convertView;
            if (convertView == null) {
                holder = new EpisodeViewHolder();
                listItem = inflater.inflate(R.layout.series_episode_listitems, null);
                holder.titleView = (TextView) listItem.findViewById(R.id.tvtext_item);
                listItem.setTag(holder);
            } else {
                holder = (EpisodeViewHolder) convertView.getTag();
            }

            holder.titleView.setText((String) results.get(position).toString());
            return listItem;
        }
    }

    /**
     * Same as EpisodeAdapter, with the TV row layout.
     */
    public class TvEpisodeAdapter extends ArrayAdapter<String> {

        public LayoutInflater inflater;
        public List<String> results;

        public TvEpisodeAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            results = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpisodeViewHolder holder;
            View listItem = convertView;
            if (convertView == null) {
                holder = new EpisodeViewHolder();
                listItem = inflater.inflate(R.layout.series_tv_episode_listitems, null);
                holder.titleView = (TextView) listItem.findViewById(R.id.tvtext_item);
                listItem.setTag(holder);
            } else {
                holder = (EpisodeViewHolder) convertView.getTag();
            }

            holder.titleView.setText((String) results.get(position).toString());
            return listItem;
        }
    }

    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    public class EpisodeViewHolder {
        public TextView titleView;
    }


    /**
     * One DPAD rewind press. The base is picked only when forwardPending is set, so repeated
     * presses share it. Switching from forward rebases on forwardTargetMs: base 600,000 plus two
     * 10 s forward presses gives 620,000, and one rewind press then previews 610,000. Plain
     * presses end any held media seek.
     */
    public final void rewind() {
        try {
            if (isSeries) {
                if (contentType.equals("series")) {
                    return;
                }
            }

            rewindPending = true;
            seekSeconds = 0;
            if (forwardPending) {
                if (forwardMode) {
                    seekBasePosition = forwardTargetMs;
                    Log.d("ExoNewMoviesPlayerAct", "backwardThePlaybackSpeedPlease: in if " + timeFormatter.formatTime(seekBasePosition));
                } else {
                    Log.d("ExoNewMoviesPlayerAct", "backwardThePlaybackSpeedPlease: in else");
                    seekBasePosition = videoView.getCurrentPosition();
                }
                forwardPending = false;
            }

            forwardMode = false;
            rewindMode = true;
            forwardHolding = false;
            rewindHolding = false;
            showControls();

            if (progressBar != null) {
                progressBar.getIndicator().getContentView().setVisibility(View.VISIBLE);
            }
            // quick repeated presses jump further back
            long now = SystemClock.elapsedRealtime();
            // Step by press run, with seekCount counted before the increment: 0 to 5 gives 10 s, 6
            // to 10 gives 30 s, 11 to 20 gives 60 s, and higher counts 120 s. A gap of 500 ms or
            // more restarts at 10 s. The run is shared with fastForward, so alternating quick
            // presses keep growing.
            if ((now - lastSeekClock) < seekWindowMs) {
                if (seekCount >= 0 && seekCount <= 5) {
                    rewindStep = 10;
                } else if (seekCount >= 5 && seekCount <= 10) {
                    rewindStep = 30;
                } else if (seekCount >= 11 && seekCount <= 20) {
                    rewindStep = 60;
                } else {
                    rewindStep = 120;
                }
            } else {
                rewindStep = 10;
                seekCount = 0;
            }
            seekCount++;
            lastSeekClock = SystemClock.elapsedRealtime();

            // Both branches compute the same preview. The first press of a session also starts
            // seekFinisher polling and shows the overlay. A target at or below 0 shows 0:00 and an
            // empty bar.
            if (seekOverlay.getVisibility() == View.VISIBLE) {
                // seek mode active
                lastSeekTime = SystemClock.uptimeMillis();

                rewindSeconds -= rewindStep;
                rewindTargetMs = seekBasePosition + (rewindSeconds * 1000);

                if (rewindTargetMs > 0) {
                    seekTimeLabel.setText(timeFormatter.formatTime(rewindTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(rewindTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(rewindTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(rewindTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - rewindTargetMs));
                } else {
                    seekTimeLabel.setText("0:00 / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(0);
                    progressBar.setIndicatorTextFormat("${PROGRESS}0:00");
                    durationLabel.setText("0:00");
                }
            } else {
                // show seek label
                seekHandled = false;
                new Handler().postDelayed(seekFinisher, 100);
                lastSeekTime = SystemClock.uptimeMillis();
                seekOverlay.setVisibility(View.VISIBLE);

                rewindSeconds -= rewindStep;
                rewindTargetMs = seekBasePosition + (rewindSeconds * 1000);

                if (rewindTargetMs > 0) {
                    seekTimeLabel.setText(timeFormatter.formatTime(rewindTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(rewindTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(rewindTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(rewindTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - rewindTargetMs));
                } else {
                    seekTimeLabel.setText("0:00 / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(0);
                    progressBar.setIndicatorTextFormat("${PROGRESS}0:00");
                    durationLabel.setText("0:00");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One repeater tick of a held media rewind. The step in seconds equals the speed, so 4x moves
     * the preview 4 s per 100 ms tick, 40 s per second; at normal speed the step is 0. The
     * controls are not shown from here.
     */
    public final void continueRewind() {
        try {
            if (videoView == null) {
                return;
            }
            rewindPending = true;
            seekSeconds = 0;
            if (forwardPending) {
                if (forwardMode) {
                    seekBasePosition = forwardTargetMs;
                    Log.d("ExoNewMoviesPlayerAct", "backwardThePlaybackSpeedPlease: in if " + timeFormatter.formatTime(seekBasePosition));
                } else {
                    Log.d("ExoNewMoviesPlayerAct", "backwardThePlaybackSpeedPlease: in else");
                    seekBasePosition = videoView.getCurrentPosition();
                }
                forwardPending = false;
            }
            forwardMode = false;
            rewindMode = true;
            if (progressBar != null) {
                progressBar.getIndicator().getContentView().setVisibility(View.VISIBLE);
            }
            if (playbackSpeed == speedNormal)
                rewindStep = 0;
            else if (playbackSpeed == speed2x)
                rewindStep = 2;
            else if (playbackSpeed == speed4x)
                rewindStep = 4;
            else if (playbackSpeed == speed8x)
                rewindStep = 8;
            else if (playbackSpeed == speed16x)
                rewindStep = 16;
            else if (playbackSpeed == speed32x)
                rewindStep = 32;

            if (seekOverlay.getVisibility() == View.VISIBLE) {
                // seek mode active
                lastSeekTime = SystemClock.uptimeMillis();

                rewindSeconds -= rewindStep;
                rewindTargetMs = seekBasePosition + (rewindSeconds * 1000);

                if (rewindTargetMs > 0) {
                    seekTimeLabel.setText(timeFormatter.formatTime(rewindTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(rewindTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(rewindTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(rewindTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - rewindTargetMs));
                } else {
                    seekTimeLabel.setText("0:00 / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(0);
                    progressBar.setIndicatorTextFormat("${PROGRESS}00:00");

                    durationLabel.setText("0:00");
                }
            } else {
                // show seek label
                seekHandled = false;
                new Handler().postDelayed(seekFinisher, 100);
                lastSeekTime = SystemClock.uptimeMillis();
                seekOverlay.setVisibility(View.VISIBLE);

                rewindSeconds -= rewindStep;
                rewindTargetMs = seekBasePosition + (rewindSeconds * 1000);

                if (rewindTargetMs > 0) {
                    seekTimeLabel.setText(timeFormatter.formatTime(rewindTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(rewindTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(rewindTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(rewindTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - rewindTargetMs));
                } else {
                    seekTimeLabel.setText("0:00 / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(0);
                    progressBar.setIndicatorTextFormat("${PROGRESS}0:00");

                    durationLabel.setText("0:00");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One DPAD fast-forward press, the mirror of rewind. The base is picked only when
     * rewindPending is set, so switching from rewind rebases on rewindTargetMs and clears
     * rewindSeconds. A target past the duration shows the duration and a full bar.
     */
    public final void fastForward() {
        try {
            if (isSeries) {
                if (contentType.equals("series")) {
                    return;
                }
            }

            forwardPending = true;
            rewindSeconds = 0;
            if (rewindPending) {
                if (rewindMode) {
                    seekBasePosition = rewindTargetMs;
                    Log.d("ExoNewMoviesPlayerAct", "forwardThePlaybackSpeedPlease: if");
                } else {
                    seekBasePosition = videoView.getCurrentPosition();
                    Log.d("ExoNewMoviesPlayerAct", "forwardThePlaybackSpeedPlease: else");
                }
                rewindPending = false;
            }

            forwardMode = true;
            rewindMode = false;
            forwardHolding = false;
            rewindHolding = false;

            showControls();

            if (progressBar != null) {
                progressBar.getIndicator().getContentView().setVisibility(View.VISIBLE);
            }

            // quick repeated presses jump further ahead
            long now = SystemClock.elapsedRealtime();
            // Same step table as rewind, fed by the same seekCount and lastSeekClock.
            if ((now - lastSeekClock) < seekWindowMs) {
                if (seekCount >= 0 && seekCount <= 5) {
                    forwardStep = 10;
                } else if (seekCount >= 5 && seekCount <= 10) {
                    forwardStep = 30;
                } else if (seekCount >= 11 && seekCount <= 20) {
                    forwardStep = 60;
                } else {
                    forwardStep = 120;
                }
            } else {
                forwardStep = 10;
                seekCount = 0;
            }

            seekCount++;
            lastSeekClock = SystemClock.elapsedRealtime();

            if (seekOverlay.getVisibility() == View.VISIBLE) {
                // seek mode active
                lastSeekTime = SystemClock.uptimeMillis();

                seekSeconds += forwardStep;
                forwardTargetMs = seekBasePosition + (seekSeconds * 1000);

                if (forwardTargetMs <= videoView.getDuration()) {
                    seekTimeLabel.setText(timeFormatter.formatTime(forwardTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(forwardTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(forwardTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(forwardTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - forwardTargetMs));
                } else {
                    seekTimeLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(100);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(videoView.getDuration()));
                    durationLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + "/-00:00:00");
                }
            } else {
                // show seek label
                seekHandled = false;
                new Handler().postDelayed(seekFinisher, 100);
                lastSeekTime = SystemClock.uptimeMillis();
                seekOverlay.setVisibility(View.VISIBLE);

                seekSeconds += forwardStep;
                forwardTargetMs = seekBasePosition + (seekSeconds * 1000);

                if (forwardTargetMs <= videoView.getDuration()) {
                    seekTimeLabel.setText(timeFormatter.formatTime(forwardTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(forwardTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(forwardTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(forwardTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - forwardTargetMs));
                } else {
                    seekTimeLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(100);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(videoView.getDuration()));
                    durationLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + "/-00:00:00");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One repeater tick of a held media fast-forward; steps follow the speed as in continueRewind,
     * and a preview past the duration is shown as the duration.
     */
    public final void continueFastForward() {
        try {
            if (videoView == null) {
                return;
            }
            forwardPending = true;
            rewindSeconds = 0;
            if (rewindPending) {
                if (rewindMode) {
                    seekBasePosition = rewindTargetMs;
                    Log.d("ExoNewMoviesPlayerAct", "forwardThePlaybackSpeedPlease: if");
                } else {
                    seekBasePosition = videoView.getCurrentPosition();
                    Log.d("ExoNewMoviesPlayerAct", "forwardThePlaybackSpeedPlease: else");
                }
                rewindPending = false;
            }
            forwardMode = true;
            rewindMode = false;

            if (progressBar != null) {
                progressBar.getIndicator().getContentView().setVisibility(View.VISIBLE);
            }

            if (playbackSpeed == speedNormal)
                forwardStep = 0;
            else if (playbackSpeed == speed2x)
                forwardStep = 2;
            else if (playbackSpeed == speed4x)
                forwardStep = 4;
            else if (playbackSpeed == speed8x)
                forwardStep = 8;
            else if (playbackSpeed == speed16x)
                forwardStep = 16;
            else if (playbackSpeed == speed32x)
                forwardStep = 32;

            if (seekOverlay.getVisibility() == View.VISIBLE) {
                // seek mode active
                lastSeekTime = SystemClock.uptimeMillis();

                seekSeconds += forwardStep;
                forwardTargetMs = seekBasePosition + (seekSeconds * 1000);

                if (forwardTargetMs <= videoView.getDuration()) {
                    seekTimeLabel.setText(timeFormatter.formatTime(forwardTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(forwardTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(forwardTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(forwardTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - forwardTargetMs));
                } else {
                    seekTimeLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(100);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(videoView.getDuration()));
                    durationLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + "/-00:00:00");
                }
            } else {
                // show seek label
                seekHandled = false;
                new Handler().postDelayed(seekFinisher, 100);
                lastSeekTime = SystemClock.uptimeMillis();
                seekOverlay.setVisibility(View.VISIBLE);

                seekSeconds += forwardStep;
                forwardTargetMs = seekBasePosition + (seekSeconds * 1000);

                if (forwardTargetMs <= videoView.getDuration()) {
                    seekTimeLabel.setText(timeFormatter.formatTime(forwardTargetMs) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    int thePer=timeFormatter.calculate(forwardTargetMs,videoView.getDuration());
                    progressBar.setProgress(thePer);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(forwardTargetMs));
                    durationLabel.setText(timeFormatter.formatTime(forwardTargetMs) + "/-" + timeFormatter.formatTime(videoView.getDuration() - forwardTargetMs));
                } else {
                    seekTimeLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                    progressBar.setProgress(100);
                    progressBar.setIndicatorTextFormat("${PROGRESS}" + timeFormatter.formatTime(videoView.getDuration()));
                    durationLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + "/-00:00:00");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls continueFastForward before checking forwardHolding, so after a hold ends one last tick
     * still runs before the loop stops.
     */
    public Runnable forwardRepeater = new Runnable() {
        @Override
        public void run() {
            try {
                continueFastForwardStatic(IjkBoxPlayerActivity.this);
                if (forwardHolding)
                    new Handler().postDelayed(forwardRepeater, 100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same pattern as forwardRepeater for rewinding.
     */
    public Runnable rewindRepeater = new Runnable() {
        @Override
        public void run() {
            try {
                continueRewindStatic(IjkBoxPlayerActivity.this);
                if (rewindHolding)
                    new Handler().postDelayed(rewindRepeater, 100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * saveAndExit stores the current position and finishes this instance, and the current streamId
     * goes into the history store. A new player then starts with the fetched movie details and the
     * "m3uplay" portal.
     */
    public void playM3uUrl(String movieUrl, String desc, String settloLogo, String settloName, String from, String streamIdIs, String movieGenre, String movieYear) {
        try {
                saveAndExit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            addToFavoriteList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent playerIntent = new Intent(IjkBoxPlayerActivity.this, IjkBoxPlayerActivity.class);
        playerIntent.putExtra("url", movieUrl);
        playerIntent.putExtra("name", settloName);
        playerIntent.putExtra("description", desc);
        playerIntent.putExtra("orgName", settloName);
        playerIntent.putExtra("logo", settloLogo);
        playerIntent.putExtra("vodOrSeries", "vod");
        playerIntent.putExtra("mIndex", itemIndex);
        playerIntent.putExtra("catIndex", categoryIndex);
        playerIntent.putExtra("sFocus", from);
        playerIntent.putExtra("streamId", streamIdIs);
        playerIntent.putExtra("mGenre", movieGenre);
        playerIntent.putExtra("mYear", movieYear);
        playerIntent.putExtra("portal", "m3uplay");
        startActivity(playerIntent);
        finish();
    }

    /**
     * Adds AppConfig.serverMessage + streamId to the history store unless that exact entry is
     * already there.
     */
    public final void addToFavoriteList() {
        try {
            if (m3uFavoritesStore != null) {
                if (!m3uFavoritesStore.getAll().contains(AppConfig.serverMessage + streamId)) {
                    m3uFavoritesStore.add(AppConfig.serverMessage + streamId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resources for this activity are resolved through the context returned by LocaleHelper.wrap.
     */
    @Override
    public void attachBaseContext(Context inContext) {
        super.attachBaseContext(LocaleHelper.wrap(inContext));
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Reloads only when onPause stopped playback and the activity is not finishing. seekTo is
     * called right after the new source is set, with the position captured in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("ExoNewMoviesPlayerAct", "onResume: exomovies player");
        if (stoppedOnPause && videoView != null && !finishing) {
            stoppedOnPause = false;
            playChannel(streamUrl, false);
            videoView.seekTo(pausedPosition);
        }
    }


    /**
     * Ends any fast seek, then records the position and stops playback, so a return through
     * onResume reloads rather than resumes the old player.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            resetPlaybackState();
            if (videoView != null) {
                pausedPosition = videoView.getCurrentPosition();
                videoView.stopPlayback();
                stoppedOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting finishing first lets the clock and progress loops end at their next run; a pending
     * link lookup is cancelled so it cannot relaunch the player.
     */
    @Override
    public void onDestroy() {
        finishing = true;
        if (streamLoader != null) {
            streamLoader.cancelled = true;
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * The flag keeps onCompletion, which may follow an error, from deleting the saved resume
     * position.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.d("ExoNewMoviesPlayerAct", "onError: " + videoView.getCurrentPosition());
        errorOccurred = true;
        restoreSystemUi();
        return false;
    }

    /**
     * After a clean finish the resume entry for movieName is dropped so the next play starts from
     * the beginning; after an error the entry is kept.
     */
    @Override
    public void onCompletion(IMediaPlayer mp) {
        restoreSystemUi();
        try {
            if (errorOccurred == false) {
                String saveUrl = movieName;
                if (resumeStore.getKeys().contains(saveUrl) == true) {
                    resumeStore.remove(saveUrl);
                }
                errorOccurred = false;
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keys not consumed with return true fall through to the default handling at the end,
     * including DPAD moves after they showed controls or started a seek.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A visible speed icon means a media-key seek is running. togglePlayPause resets the
            // seek modes and resumes, so seekFinisher applies nothing and playback continues from
            // the current position.
            if (speedIcon.getVisibility() == View.VISIBLE) {
                togglePlayPause();
                return true;
            }
            if (controlsLayout.getVisibility() == View.VISIBLE) {
                ImageView sampleImg = (ImageView) findViewById(R.id.sample100_img);
                sampleImg.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.GONE);
                upperLayout.setVisibility(View.INVISIBLE);
                controlsShown = false;
                controlsHidden = true;
                return true;
            }
            showExitDialog();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                showEpisodeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.d("ExoNewMoviesPlayerAct", "up/down button is pressed");
            showControls();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // When a control button has focus the key is consumed here without toggling, leaving
            // the button's own click handling to act.
            if (playPauseIcon.isFocused()
                    || nextIcon.isFocused()
                    || prevIcon.isFocused()
                    || forwardIcon.isFocused()
                    || backwardIcon.isFocused()
                    || favouriteIcon.isFocused()
                    || audioIcon.isFocused()
                    || subtitleIcon.isFocused()
                    || zoomIcon.isFocused()
                    || settingsIcon.isFocused()
                    || backIcon.isFocused())
            {
                return true;
            }

            togglePlayPause();

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // With the controls hidden, or the bar focused, the buttons lose focusability so focus
            // stays on the bar during the seek, then rewind runs; otherwise the press just shows
            // the controls.
            if ((controlsLayout.getVisibility() == View.GONE) || seekbarFocused) {
                disableControlFocus();
                rewind();
            } else {
                Log.d("ExoNewMoviesPlayerAct", "onKeyDown: Left comes in seekbar else");
                showControls();
            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            // Same rule as DPAD_LEFT, split into three branches: hidden controls or a focused bar
            // seek forward, and a focused button only refreshes the controls.
            if (controlsLayout.getVisibility() == View.GONE) {
                Log.d("ExoNewMoviesPlayerAct", "onKeyDown: GONE");
                disableControlFocus();
                fastForward();
            } else if (!seekbarFocused) {
                Log.d("ExoNewMoviesPlayerAct", "onKeyDown: Right comes in seekbar else");
                showControls();
            } else {
                Log.d("ExoNewMoviesPlayerAct", "onKeyDown: is seekbar");
                disableControlFocus();
                fastForward();
            }
        } else if (keyCode == AppConfig.keyCodeMediaPlayPause || keyCode == AppConfig.keyCodeMediaPause) {
            // these keys are left to the default key handling
        } else if (keyCode == AppConfig.keyCodeMediaStop) {
            try {
                if (videoView != null) {
                    showExitDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConfig.keyCodeCapsLock) {
            try {
                if ((upperLayout.getVisibility()==View.VISIBLE)&&(controlsLayout.getVisibility()==View.VISIBLE)) {
                    upperLayout.setVisibility(View.INVISIBLE);
                    controlsLayout.setVisibility(View.GONE);
                    controlsHidden = true;
                } else {
                    upperLayout.setVisibility(View.VISIBLE);
                    controlsLayout.setVisibility(View.VISIBLE);
                    controlsHidden = true;
                }
                controlsShown = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConfig.httpRedirectCode) {
            try {
                toggleFavoriteFromPortalOrM3u();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConfig.keyCodeMediaNext) {
            try {
                nextItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConfig.keyCodeMediaPrevious) {
            try {
                previousItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConfig.keyCodeMediaFastForward) {
            try {
                rewindPressForward();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConfig.keyCodeMediaRewind) {
            try {
                rewindPress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Center key releases are consumed, so a release does not trigger a second action after
        // onKeyDown handled the press.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            Log.d("ExoNewMoviesPlayerAct", "center button is pressed");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Makes every control button unfocusable, so DPAD focus stays on the progress bar during a
     * seek; enableControlFocus undoes it.
     */
    public final void disableControlFocus() {
        try {
            playPauseIcon.setFocusable(false);
            nextIcon.setFocusable(false);
            prevIcon.setFocusable(false);
            forwardIcon.setFocusable(false);
            backwardIcon.setFocusable(false);
            backIcon.setFocusable(false);
            audioIcon.setFocusable(false);
            favouriteIcon.setFocusable(false);
            subtitleIcon.setFocusable(false);
            zoomIcon.setFocusable(false);
            settingsIcon.setFocusable(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every prepare: the first play, track reloads and onResume reloads. Only the
     * firstPlay block is limited to the first prepare.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {
        restoreSystemUi();
        try {
            if (resolutionLabel != null) {
                videoResolution = mp.getVideoWidth() + " x " + mp.getVideoHeight();
                resolutionLabel.setText(videoResolution);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // On info code 3 the audio track list is rebuilt. When seekToResume is set, the current
        // selection of type 2 is swapped for selectedTrack. Returning true marks every info event
        // as handled.
        mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                if (i == 3) {

                    ijkPlayer = (IjkMediaPlayer) iMediaPlayer;
                    IjkTrackInfo[] trackInfo = ijkPlayer.getTrackInfo();
                    trackLanguages.clear();
                    trackIndexes.clear();
                    Log.d("ExoNewMoviesPlayerAct", "onInfoooo: " + trackInfo.length);

                    // collect the audio tracks
                    for (int i2 = 0; i2 < trackInfo.length; i2++) {
                        Log.d("ExoNewMoviesPlayerAct", "onInfo inside: "+trackInfo[i2].getLanguage() + " "+trackInfo[i2].getTrackType()+" "+trackInfo[i2].getInfoInline());
                        if (trackInfo[i2].getTrackType() == 2) {
                            trackLanguages.add(trackInfo[i2].getLanguage());
                            trackIndexes.put(trackInfo[i2].getLanguage(), i2);
                        }
                    }
                    if (seekToResume) {
                        Log.d("ExoNewMoviesPlayerAct", "onPrepared: on info" + selectedTrack + " " + ijkPlayer.getSelectedTrack(2));
                        ijkPlayer.deselectTrack(ijkPlayer.getSelectedTrack(2));
                        ijkPlayer.selectTrack(selectedTrack);

                    }

                }

                return true;
            }
        });

        Log.d("ExoNewMoviesPlayerAct", "onPrepared: " + resumePosition + " " + videoView.getDuration());
        // After a track reload seekToResume is true, so playback restarts and jumps back to the
        // recorded position when it lies within the duration.
        if (resumePosition <= videoView.getDuration() && seekToResume) {
            videoView.start();
            videoView.seekTo(resumePosition);
        } else {
            videoView.start();
        }


        if (firstPlay) {
            resetPlaybackState();

            try {
                playPauseIcon.setBackgroundResource(R.drawable.pause_back);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            channelName = movieName;
            // A saved position no greater than the duration pauses playback and asks whether to
            // resume. A larger saved value shows no dialog; playback goes on from the start and
            // the entry is kept. Cancelling the dialog leaves playback paused with the controls
            // up.
            if (resumeStore.getKeys().contains(channelName) == true) {
                final int savedPosition = Integer.parseInt(resumeStore.getPosition(channelName));
                Log.d("Devon", "channelTime: " + savedPosition + " " + videoView.getDuration());

                if (savedPosition <= videoView.getDuration()) {
                    videoView.pause();
                    controlsHidden = true;
                    playPauseIcon.setBackgroundResource(R.drawable.play_back);
                    final Dialog dialog = new Dialog(this);
                    View dialogViewDesign;
                    if (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)) {
                        dialogViewDesign = (View) getLayoutInflater().inflate(R.layout.app_player_dialog_tv, null);
                    } else {
                        dialogViewDesign = (View) getLayoutInflater().inflate(R.layout.app_player_dialog, null);
                    }

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogViewDesign);

                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final Button resumeButton = (Button) dialogViewDesign.findViewById(R.id.dialog_resume);
                    final Button beginButton = (Button) dialogViewDesign.findViewById(R.id.dialog_start);
                    dialog.setCancelable(true);
                    // Resume seeks to the saved position and leaves the entry for saveAndExit to
                    // update later.
                    resumeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                resetPlayback(IjkBoxPlayerActivity.this);
                                videoView.start();
                                upperLayout.setVisibility(View.INVISIBLE);
                                controlsLayout.setVisibility(View.GONE);
                                playPauseIcon.setBackgroundResource(R.drawable.pause_back);
                                showControls();
                                videoView.seekTo(savedPosition);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Start over deletes the saved entry and plays from where it is, the start of
                    // the stream.
                    beginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                resumeStore.remove(channelName);
                                videoView.start();
                                upperLayout.setVisibility(View.INVISIBLE);
                                controlsLayout.setVisibility(View.GONE);
                                playPauseIcon.setBackgroundResource(R.drawable.pause_back);
                                showControls();
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    });
                    try {
                        dialog.show();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                playPauseIcon.setBackgroundResource(R.drawable.pause_back);
                showControls();
            }
            firstPlay = false;
        }

    }

    /**
     * Sends requestParams to serverMessage + liveApiPath. On success it builds the stream url and
     * relaunches through playM3uUrl. A failure is logged, the current item keeps playing, and
     * itemIndex is moved back.
     */
    public final void fetchMovieInfo(final String from) {
        // Volley delivers both listeners on the main thread, so they can change views and
        // itemIndex directly.
        Response.Listener<String> mListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String mResponse = (String) response;
                String moviePlot="", movieGenre="", movieLogo="", movieYear="";

                try {
                    JSONObject jObject = new JSONObject(mResponse);

                    try {
                        // A missing "info" object leaves the four detail strings empty rather than
                        // "n/a", and parsing goes on.
                        JSONObject jInfo = jObject.getJSONObject("info");

                        if (jInfo.has("movie_image")) {
                            movieLogo = jInfo.getString("movie_image");
                        } else {
                            movieLogo = "n/a";
                        }

                        if (jInfo.has("genre")) {
                            movieGenre = jInfo.getString("genre");
                        } else {
                            movieGenre = "n/a";
                        }

                        if (jInfo.has("plot")) {
                            moviePlot = jInfo.getString("plot");
                        } else {
                            moviePlot = "n/a";
                        }

                        if (jInfo.has("releasedate")) {
                            movieYear = jInfo.getString("releasedate");
                        } else {
                            movieYear = "n/a";
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // A missing movie_data object or field aborts in the outer catch: nothing
                    // launches, the current item keeps playing, and itemIndex keeps the value the
                    // caller moved it to.
                    JSONObject jData = jObject.getJSONObject("movie_data");

                    String movieId = jData.getString("stream_id");
                    String movieName = jData.getString("name");

                    String movieExtension = jData.getString("container_extension");
                    // Example: stream_id "123" and extension "mkv" give serverMessage + "/movie/" +
                    // username + "/" + password + "/123.mkv". username and password hold
                    // AppConfig.iboDomain and AppConfig.macAddress, set in onCreate.
                    String movieUrl = AppConfig.serverMessage + "/movie/" + username + "/" + password + "/" + movieId + "." + movieExtension;
                    playM3uUrl(movieUrl, moviePlot, movieLogo, movieName, from, movieId, movieGenre, movieYear);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener eListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ExoNewMoviesPlayerAct", "Volley error : " + error);
                // Example: playNextMovie moved itemIndex from 4 to 5 before the request, so a
                // failure brings it back to 4 and the next press asks for 5 again.
                if (from.equals("nextmovie")) {
                    itemIndex--;
                } else if (from.equals("previousmovie")) {
                    itemIndex++;
                }
            }
        };

        // POSTs the form to AppConfig.serverMessage + liveApiPath with a form-urlencoded
        // Content-Type header.
        StringRequest mRequest = new StringRequest(Request.Method.POST, AppConfig.serverMessage + AppConfig.liveApiPath, mListener, eListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // A null map makes Volley send no form body; otherwise the fields are copied at
                // send time, so changes made to requestParams before then are sent.
                if (requestParams == null)
                    return null;

                Map<String, String> mParams = new HashMap<>();
                for (String key : requestParams.keySet())
                    mParams.put(key, requestParams.get(key));

                return mParams;
            }
        };


        RequestQueueFactory.newRequestQueue(this).add(mRequest);
    }

    /**
     * The play, prev, next, forward and backward buttons share the key paths: forward and backward
     * act like the media fast-forward and rewind keys, not the DPAD seek.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.backward_icon:
                    rewindPress();
                    break;
                case R.id.forward_icon:
                    rewindPressForward();
                    break;
                case R.id.movie_back:
                    showExitDialog();
                    break;
                case R.id.movie_favourite:
                    try {
                        toggleFavoriteFromPortalOrM3u();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.next_icon:
                    nextItem();
                    break;
                case R.id.play_pause_icon:
                    togglePlayPause();
                    break;
                case R.id.prev_icon:
                    previousItem();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        return super.onTouchEvent(event);
    }

}
