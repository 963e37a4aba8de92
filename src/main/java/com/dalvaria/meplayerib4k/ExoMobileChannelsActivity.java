/*
 * Live-TV screen that lists channel categories and their channels, plays the chosen channel in one
 * SurfaceView through a single ExoPlayer, and shows a short programme guide (EPG) with a progress
 * bar for the running programme. Clicks, touches and key presses all end up in playChannel, which
 * builds the stream URL, passes it to playUrl, adds the channel to recents and schedules
 * epgLoader. epgLoader then calls loadShortEpg, whose response fills epgEntries, the programme
 * texts and the channel's currentProgram. progressUpdater reads epgEntries every 8 seconds to move
 * the bar, and it asks for the EPG again when the first programme ends. Fullscreen only resizes
 * the same SurfaceView, through enterFullscreen and exitFullscreen, while delayed Runnables hide
 * the info panel and the overlay buttons. onPause and onDestroy release the player, and
 * playbackAllowed decides whether playUrl actually starts playback.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.listener.PlayerEventListener;
import app.settings.listener.PlayerVideoListener;
import app.settings.ProgressCalculator;
import app.settings.TrackItem;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.ChannelListAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.model.Channel;
import app.settings.model.CategoryInfo;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.util.StringUtils;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.matrix.store4k.R;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.Player;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are public and mutable. They are the shared state between the anonymous listeners and
 * Runnables below and the PlayerEventListener and PlayerVideoListener that playUrl gives this
 * activity to.
 */
public class ExoMobileChannelsActivity extends Activity {
    /**
     * Display size in pixels, read in onCreate and snapped to 1080/720 and 1920/1280 when close to
     * those values. The fields are static, so every reader sees the values of the instance that
     * ran onCreate last.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Static, and created in onCreate only while still null, so later instances reuse the same
     * store. Every key is AppConfig.serverMessage followed by a channel name.
     */
    public static FavouritesStore favourites;
    public static String datePattern;
    public static String timePattern;
    /**
     * Title and "start - end" text of the second EPG listing. Both are reset to null at the start
     * of each loadShortEpg and set again only if the response holds a second listing.
     */
    public String nextTitle;
    /**
     * One-shot request. When it is true, the next playChannel with a non-null channel enters
     * fullscreen, and every playChannel call sets it back to false.
     */
    public boolean openFullscreen;
    public String nextTimeRange;
    /**
     * Channel whose stream was last handed to playUrl. loadShortEpg drops any response for another
     * channel, and playNext and playPrevious find their position by looking this channel up in
     * channels.
     */
    public Channel currentChannel;
    /**
     * Set to the first row after a category click and to the row the list selection moves to. What
     * is playing is tracked separately in currentChannel.
     */
    public Channel selectedChannel;
    /**
     * HH:mm text of the first EPG entry's start, of the current time and of the entry's end.
     * updateProgress and progressUpdater write these before parsing them with clockFormat.
     */
    public String programmeStart;
    public String nowTime;
    public String username;
    public String password;
    /**
     * Length in milliseconds of the running programme, with the midnight wrap already applied, as
     * progressUpdater last computed it.
     */
    public long programmeDuration;
    /**
     * History of played channels, created new for each activity. Its keys use the same
     * server-prefix-plus-name form as favourites.
     */
    public HistoryStore recents;
    public String programmeEnd;
    public String shownProgramme;
    public RelativeLayout topLayout;
    /**
     * Read from a boolean resource. Only on tablets is the action bar hidden and is hideSystemBars
     * allowed to hide the system UI.
     */
    public boolean isTablet;
    public String label;
    public TextView resolutionText;
    /**
     * Set in onDestroy. progressUpdater checks it before posting itself again, which ends its
     * 8-second loop.
     */
    public boolean destroyed;
    /**
     * Uptime in milliseconds when the channel info panel was last shown or shown again. infoHider
     * hides the panel once 5 seconds have passed since this time.
     */
    public long infoShownAt;
    /**
     * False from onPause until onResume or onActivityResult. While it is false, playUrl still
     * builds a media source but never sets it on the player, so nothing plays.
     */
    public boolean playbackAllowed;
    public int mode;
    public ExoPlayer player;
    public SurfaceView surfaceView;
    /**
     * Created together with the player and passed to its builder. A released player is rebuilt
     * with a new selector.
     */
    public DefaultTrackSelector trackSelector;
    /**
     * All three lists are rebuilt on every loadTracks call. Each TrackItem holds a group index,
     * the group array, a renderer index and a text label.
     */
    public ArrayList<TrackItem> audioTracks;
    public ArrayList<TrackItem> subtitleTracks;
    public ArrayList<TrackItem> videoTracks;
    public ImageView backArrow;
    public ImageButton searchButton;
    public ImageView nextButton;
    public ImageView playingSampleImage;
    public ImageView prevButton;
    /**
     * Uptime in milliseconds when the sample image was shown, or when a channel was switched while
     * it was already showing. epgLoader waits until 700 ms have passed since this time.
     */
    public long sampleShownAt;
    public LinearLayout backArrowLayout;
    /**
     * Set to true once epgLoader has hidden the sample image, which stops its polling. playChannel
     * clears it when it shows the image again.
     */
    public boolean sampleHidden;
    public ListView categoryList;
    public ListView channelList;
    public TextClock textClock;
    public SeekBar progressBar;
    public TextView programmeText;
    /**
     * Takes elapsed and total milliseconds. Its result goes straight into progressBar, whose
     * maximum is 100.
     */
    public ProgressCalculator progressCalculator;
    public TextView programmeTimeText;
    public ListView shortEpgList;
    public TextView nextProgrammeText;
    public EpgAdapter epgAdapter;
    public TextView nextProgrammeTimeText;
    public ChannelListAdapter channelAdapter;
    /**
     * Created on the first loadShortEpg call and reused for every later request.
     */
    public RequestQueue requestQueue;
    /**
     * Server and device time zones, passed to EpgItem.parse with the formatters. onCreate sets
     * them only on API 26 and above.
     */
    public ZoneId serverZone;
    public TextView viewingChannelText;
    public ZoneId localZone;
    public ImageView channelLogo;
    public DateTimeFormatter timeFormatter;
    public TextView channelNameText;
    public DateTimeFormatter dateFormatter;
    public View channelInfoLayout;
    /**
     * Device-local date, as yyyy-MM-dd, at the moment of the last EPG request. It is passed to
     * EpgItem.parse.
     */
    public String today;
    /**
     * Row most recently reached by moving the list selection. Its name is shown in
     * viewingChannelText.
     */
    public Channel highlightedChannel;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    /**
     * Both are set to the current time at each loadShortEpg call, and epgCalendar is handed to
     * EpgItem.parse.
     */
    public Calendar requestTime;
    public Calendar epgCalendar;
    /**
     * Set to true on a category click. This class never sets it back to false.
     */
    public boolean categoryChosen;
    public String currentTitle;
    /**
     * True while the SurfaceView fills the screen. Many handlers branch on it: category clicks are
     * ignored, a channel click exits fullscreen instead of playing, and the up and down keys
     * switch channels.
     */
    public boolean fullscreen;
    public String currentTimeRange;
    // Hides the sample image after a short delay and then loads the short EPG of the current channel
    public Runnable epgLoader = new Runnable() {
        @Override
        public void run() {
            try {
                // The check runs every 100 ms. Because playChannel moves sampleShownAt forward
                // when the image is already showing, quick channel changes keep delaying the EPG
                // request until 700 ms after the last change. For example, switches at 0, 400 and
                // 900 ms load the EPG shortly after 1600 ms, and only for the last channel.
                if ((SystemClock.uptimeMillis() - sampleShownAt) > 700L) {
                    sampleHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        // The username and password query parameters carry AppConfig.iboDomain and
                        // AppConfig.macAddress, the same values onCreate copies into the username
                        // and password fields. limit=50 is sent, although the response handler
                        // keeps at most the first two listings.
                        loadShortEpg(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain
                                + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id="
                                + currentChannel.streamId + "&limit=50", currentChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The chain posts itself again only while sampleHidden is false. It ends
                    // either by loading the EPG or because something else has already set
                    // sampleHidden.
                    if (!sampleHidden) {
                        // try again until the delay has passed
                        new Handler().postDelayed(epgLoader, 100L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Vector<Channel> channels = new Vector<>();
    public Handler handler = new Handler();
    /**
     * Plays currentChannel again. playChannel removes any pending copy from handler before
     * switching, so a channel change cancels a scheduled replay.
     */
    public Runnable replayChannel = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    /**
     * When false, exitFullscreen scrolls the channel list back to currentIndex. exitFullscreen
     * always resets it to false, so setting it to true skips only the next restore.
     */
    public boolean keepSelection = false;
    /**
     * Row of the playing channel in channels, or -1 before anything has played. playNext and
     * playPrevious recompute it from currentChannel rather than relying on it.
     */
    public int currentIndex = -1;
    /**
     * True while the long-press favourites/recents dialog is open, and channel clicks are ignored
     * during that time. The dialog cannot be cancelled, so only its two buttons set this back to
     * false.
     */
    public boolean dialogOpen = false;
    /**
     * Record which special list the last category click showed. The long-press dialog uses them to
     * choose between removing from recents, removing from favourites and adding to favourites,
     * checking recents first.
     */
    public boolean showingFavourites = false;
    public boolean showingRecents = false;
    /**
     * Name of the channel the open long-press dialog acts on. It is joined with the server prefix
     * to form the key in the favourites or recents store.
     */
    public String dialogChannelName = "";
    public boolean infoHidden = false;
    public Runnable infoHider = new Runnable() {
        @Override
        public void run() {
            try {
                // Works like epgLoader but polls once a second, and hides the panel only after 5
                // seconds in which infoShownAt was not refreshed. Each channel change in
                // fullscreen refreshes it, so the panel stays up while the user keeps switching
                // channels.
                if ((SystemClock.uptimeMillis() - infoShownAt) > 5000L) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (!infoHidden) {
                        new Handler().postDelayed(infoHider, 1000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Animation fadeOut = null;
    public Animation fadeIn = null;
    public Handler controlsHandler = null;
    public Runnable controlsHider = new Runnable() {
        @Override
        public void run() {
            Log.d("OverlayDebug", "here");
            // Posted on controlsHandler 5 seconds after the last overlay touch or arrow press, and
            // callers remove any pending copy first so only the latest one runs. Outside
            // fullscreen it does nothing, because exitFullscreen has already hidden the buttons.
            if (fullscreen) {
                nextButton.startAnimation(fadeOut);
                prevButton.startAnimation(fadeOut);
                backArrowLayout.startAnimation(fadeOut);

                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                backArrowLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Backing list of epgAdapter, holding at most the current and the next programme.
     * progressUpdater treats index 0 as the programme now running.
     */
    public Vector<EpgItem> epgEntries = new Vector<>();
    /**
     * HH:mm format, created in the constructor and used both to format the current time and to
     * parse EPG start and end times. All three values therefore parse to times on the same day and
     * can be subtracted.
     */
    public SimpleDateFormat clockFormat;
    public Runnable progressUpdater;

    static {
        new LinkedList<>();
        // These two patterns feed every date and time formatter built in this class, including
        // clockFormat in the constructor.
        datePattern = "yyyy-MM-dd";
        timePattern = "HH:mm";
    }

    /**
     * Rebuilds the audio, video and subtitle lists, with one TrackItem for each format across
     * every renderer and track group. The lists are replaced before the null check, so a null
     * trackInfo leaves all three empty instead of keeping old tracks. player must exist, because
     * the renderer type is read from it.
     */
    public final void loadTracks(MappingTrackSelector.MappedTrackInfo trackInfo) {
        subtitleTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();
        if (trackInfo == null) {
            return;
        }
        for (int renderer = 0; renderer < trackInfo.getRendererCount(); renderer++) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(renderer);
            for (int group = 0; group < trackGroups.length; group++) {
                TrackGroup trackGroup = trackGroups.get(group);
                for (int track = 0; track < trackGroup.length; track++) {
                    Format format = trackGroup.getFormat(track);
                    // renderer types: 1 audio, 2 video, 3 text
                    int rendererType = player.getRendererType(renderer);
                    if (rendererType == 1) {
                        audioTracks.add(new TrackItem(group, trackGroups, renderer, format.language));
                    } else if (rendererType == 2) {
                        // Video tracks are labelled with their bitrate as text, which is "-1" when
                        // the format has no bitrate (Format.NO_VALUE).
                        videoTracks.add(new TrackItem(group, trackGroups, renderer, String.valueOf(format.bitrate)));
                    } else if (rendererType == 3 && !format.sampleMimeType.equals("application/cea-608")) {
                        subtitleTracks.add(new TrackItem(group, trackGroups, renderer, format.language));
                    }
                }
            }
        }
        if (subtitleTracks.size() > 0) {
            // When at least one subtitle exists, an extra item with group -1, renderer -1 and no
            // track groups is put first, so real subtitles start at index 1. For example, two
            // subtitle formats give a list of three, with the real ones at 1 and 2.
            subtitleTracks.add(0, new TrackItem(-1, null, -1, "dddddd"));
        }
    }

    /**
     * Plays url on the shared player and creates the player on first use. The source type comes
     * from the URL's last path segment: "m3u8" or "m3u" (all lower or all upper case) means HLS,
     * "mpd" or "MPD" means DASH, and anything else is read as a progressive stream. URLs from
     * playChannel end in the stream id, as in server/user/pass/1234, so their last segment "1234"
     * takes the progressive branch.
     */
    public final void playUrl(String url) {
        if (player == null) {
            // Adaptive selection lets the default selector switch between video tracks of one
            // group while playing.
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            // Extension renderer mode 2 is DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER,
            // which places extension decoders ahead of the platform decoders when they are
            // present.
            player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // The player draws into this one SurfaceView for its whole life. Fullscreen only
            // changes the view's layout.
            player.setVideoSurfaceView(surfaceView);
            ExoPlayer newPlayer = player;
            // Both listeners are added once, when the player is created. Because releasePlayer
            // sets player to null, the next call builds a new player with new listeners.
            PlayerEventListener eventListener = new PlayerEventListener(this);
            newPlayer.addListener(eventListener);
            player.addListener(new PlayerVideoListener(this));
        }

        // Stopping first ends the old stream before the new source is built, even when
        // playbackAllowed is false and the new source is never set.
        player.stop();

        // A new bandwidth meter and data source factory are built on every call, and the meter is
        // attached as the transfer listener of this source only.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent("cardimumtea")).setTransferListener(bandwidthMeter);
        new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        String lastPathSegment = Uri.parse(url).getLastPathSegment();
        MediaSource mediaSource;
        // The "m3u" test already covers "m3u8". Mixed case such as "M3u8" fails all four tests and
        // falls through to the progressive source.
        if (lastPathSegment.contains("m3u8") || lastPathSegment.contains("m3u") || lastPathSegment.contains("M3U8")
                || lastPathSegment.contains("M3U")) {
            DefaultHlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory();
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(extractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));
        } else if (lastPathSegment.contains("mpd") || lastPathSegment.contains("MPD")) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));
        } else {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
            // The progressive source checks whether to keep loading after every 1,048,576 bytes (1
            // MiB), and uses the default handling for load errors.
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(loadErrorPolicy)
                    .setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(MediaItem.fromUri(url));
        }
        // When playback is blocked, the player stays stopped. The stream starts only on a later
        // call made while playbackAllowed is true, such as the replay in onActivityResult.
        if (playbackAllowed) {
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Replaces the visible list with every channel in AppData.allChannels whose name contains str,
     * ignoring case; for example "news" keeps "World NEWS HD". An empty str returns at once and
     * leaves the list as it was. showingFavourites and showingRecents keep their values, so the
     * long-press dialog still acts as it did for the list shown before the search.
     */
    public final void filterChannels(String str) {
        try {
            if (str.length() != 0) {
                channels.clear();

                // Keep every channel whose name contains the search text
                for (Channel channel : AppData.allChannels) {
                    if (channel.name.toLowerCase().contains(str.toLowerCase())) {
                        channels.add(channel);
                    }
                }

                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists, so a second call has no effect. Setting player to null
     * makes the next playUrl build a new player.
     */
    public void releasePlayer() {
        ExoPlayer current = player;
        if (current != null) {
            current.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_exo_mobile_channels);
        try {
            // Glide loads the drawable resource asynchronously and sets it as the top layout's
            // background. If the load fails or is cleared, a plain settings background colour is
            // used instead.
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            Glide.with(this).load(Integer.valueOf(R.drawable.time_format_background)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    ExoMobileChannelsActivity.this.topLayout.setBackground(resource);
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                    ExoMobileChannelsActivity.this.topLayout.setBackgroundColor(
                            ContextCompat.getColor(ExoMobileChannelsActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    ExoMobileChannelsActivity.this.topLayout.setBackgroundColor(
                            ContextCompat.getColor(ExoMobileChannelsActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // Both branches set these two flags; tablets also hide the action bar and system bars.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideSystemBars();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressCalculator = new ProgressCalculator();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("ExoMobileChannelsAct", "metrics density: " + metrics.density);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        Log.d("ExoMobileChannelsAct", "Height: " + screenHeight);
        // Heights from 1001 to 1399 become 1080 and heights from 651 to 799 become 720; for
        // example, a 1344-pixel height is stored as 1080. Values outside both ranges are kept as
        // read.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        Log.d("ExoMobileChannelsAct", "Width: " + screenWidth);
        // Widths from 1851 to 1999 become 1920 and widths from 1201 to 1349 become 1280. Any other
        // width is kept.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        // The adapter and loadShortEpg share epgEntries, so a new EPG only needs the vector
        // refilled and the adapter notified.
        epgAdapter = new EpgAdapter(epgEntries, this);
        shortEpgList.setAdapter(epgAdapter);
        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        progressBar = (SeekBar) findViewById(R.id.progressBar2);
        // The bar runs from 0 to 100 and starts empty. playChannel resets it to 0 on every channel
        // change.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        programmeText = (TextView) findViewById(R.id.channel_full_program);
        programmeTimeText = (TextView) findViewById(R.id.current_program_date_time);
        nextProgrammeText = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgrammeTimeText = (TextView) findViewById(R.id.next_program_date_time);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelNameText = (TextView) findViewById(R.id.channel_full_name);
        // The date formats, formatters and zones exist only on API 26 and above. epgLoader is
        // posted, and progressUpdater does any work, only on those versions, so the EPG code never
        // runs without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateFormat = new SimpleDateFormat(datePattern);
            timeFormat = new SimpleDateFormat(timePattern);
            // ZoneId.of throws DateTimeException for an id it cannot resolve, and this step sits
            // outside any try block.
            serverZone = ZoneId.of(AppConfig.timeZone);
            localZone = ZoneId.of(TimeZone.getDefault().getID());
            timeFormatter = DateTimeFormatter.ofPattern(timePattern);
            dateFormatter = DateTimeFormatter.ofPattern(datePattern);
            Log.d("ExoMobileChannelsAct",
                    "onCreate: " + AppConfig.timeZone + " " + serverZone + " " + localZone);
        }
        try {
            keepSelection = false;
            // The configured credential values are copied once here, and playChannel builds every
            // stream URL from these two fields.
            username = AppConfig.iboDomain;
            password = AppConfig.macAddress;
            showingFavourites = false;
            playbackAllowed = true;
            if (favourites == null) {
                favourites = new FavouritesStore(this);
            }
            recents = new HistoryStore(this);
            surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
            Log.d("ExoMobileChannelsAct", "onCreate: " + screenWidth * 9 / 16);
            surfaceView.clearFocus();
            // The preview stays out of D-pad focus until enterFullscreen makes it focusable.
            surfaceView.setFocusable(false);
            surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fullscreen) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });
            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            // The click handler below treats rows 0 and 1 as favourites and recents, so real
            // category i sits at row i+2. Selecting row 2 therefore marks the first real category,
            // which matches the channels loaded from categories.get(0) just below.
            categoryList.setAdapter(new CategoryAdapter(this, AppData.categoryNames()));
            categoryList.setSelection(2);
            channels.clear();
            // categories.get(0) throws when no category exists. Like any failure in this try
            // block, that skips the rest of the block, including the list listeners and the first
            // post of progressUpdater.
            CategoryInfo firstCategory = AppData.categories.get(0);
            channels.addAll(firstCategory.channels);
            // The adapter holds the channels vector itself, so later code changes the list by
            // clearing and refilling that vector and then calling notifyDataSetChanged.
            channelAdapter = new ChannelListAdapter(this, R.layout.text_item49, channels);
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            channelList.requestFocus();
            channelList.setSelection(0);
            // Playback starts only when the first category has channels; it begins at row 0, and
            // playChannel also starts the first EPG load.
            Vector<Channel> firstChannels = firstCategory.channels;
            if (firstChannels != null && !firstChannels.isEmpty()) {
                currentIndex = 0;
                playChannel(firstCategory.channels.get(0));
            }
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // Category clicks are ignored in fullscreen, where enterFullscreen has
                        // made both lists non-focusable.
                        if (fullscreen) {
                            return;
                        }
                        categoryChosen = true;
                        channels.clear();
                        // channels is cleared before any branch runs, so choosing an adult
                        // category shows an empty list until the PIN dialog succeeds.
                        if (position == 0) {
                            showingFavourites = true;
                            showingRecents = false;
                            // Favourite keys are the server URL plus the channel name. Only keys
                            // for the current server whose name still maps to a channel in
                            // Channel.channelsByName are shown.
                            for (String key : favourites.getAll()) {
                                try {
                                    if (key.startsWith(AppConfig.serverMessage)
                                            && Channel.channelsByName.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                        channels.add(Channel.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (position == 1) {
                            showingFavourites = false;
                            showingRecents = true;
                            Vector<String> recentKeys = recents.getAll();
                            // Recent keys are read from the last entry to the first, so the list
                            // shows them in the reverse of the store's order. Keys from another
                            // server, and names with no channel in channelsByName, are skipped.
                            for (int index = recentKeys.size() - 1; index >= 0; index--) {
                                String key = recentKeys.get(index);
                                if (key.startsWith(AppConfig.serverMessage)
                                        && Channel.channelsByName.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                    channels.add(Channel.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            showingFavourites = false;
                            showingRecents = false;
                            CategoryInfo channelCategory = AppData.categories.get(position - 2);
                            // Any category whose lower-cased name contains "adult" requires the
                            // parental PIN. The "adults" test is already covered by this.
                            if (channelCategory.name.toLowerCase().contains("adults")
                                    || channelCategory.name.toLowerCase().contains("adult")) {
                                showPinDialog(channelCategory);
                            } else {
                                channels.addAll(channelCategory.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                        // For an adult category channels is still empty at this point, so
                        // selectedChannel keeps its previous value.
                        try {
                            if (!channels.isEmpty()) {
                                selectedChannel = channels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        if (fullscreen) {
                            // In fullscreen, tapping a row only returns to the list layout and
                            // does not change the channel.
                            exitFullscreen();
                            return;
                        }
                        if (dialogOpen) {
                            return;
                        }
                        Channel channel = channels.get(position);
                        // currentIndex is updated even when the click then turns out to be on the
                        // channel already playing.
                        currentIndex = position;
                        // Clicking the channel already playing does not restart it. The row counts
                        // as the same channel when the numbers match ignoring case and the current
                        // name contains the clicked name, or when the two names are equal ignoring
                        // case. For example, current "5"/"Sport HD" and clicked "5"/"sport" match.
                        // Fullscreen then opens only if the player is ready; otherwise the click
                        // does nothing.
                        if (player != null && channel != null && currentChannel != null
                                && (currentChannel.number != null
                                && currentChannel.number.equalsIgnoreCase(channel.number)
                                && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())
                                || currentChannel.name.equalsIgnoreCase(channel.name))) {
                            if (player.getPlaybackState() == Player.STATE_READY) {
                                enterFullscreen();
                            }
                            return;
                        }
                        Log.d("ChannelDebug", "ijkVideoView Starts ");
                        playChannel(channels.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        Log.d("ExoMobileChannelsAct", "onItemSelected: called...");
                        // Runs when the D-pad or scrolling moves the selection. The name goes to
                        // viewingChannelText, and the playing channel does not change.
                        highlightedChannel = channels.get(pos);
                        selectedChannel = highlightedChannel;
                        viewingChannelText.setText(highlightedChannel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d("ChannelDebug", "long click pressed");
                    // Set before the dialog is built; every dialog button sets it back to false
                    // when closing the dialog.
                    dialogOpen = true;
                    Channel channel = channels.get(position);
                    if (channel != null) {
                        dialogChannelName = channel.name;
                        final Dialog dialog = new Dialog(ExoMobileChannelsActivity.this);
                        View custom = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                        // Feature 1 is Window.FEATURE_NO_TITLE.
                        dialog.requestWindowFeature(1);
                        dialog.setContentView(custom);
                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        TextView textView = (TextView) custom.findViewById(R.id.fav_text);
                        Button okButton = (Button) custom.findViewById(R.id.dialog_okay);
                        Button cancelButton = (Button) custom.findViewById(R.id.dialog_cancel);
                        View.OnClickListener cancelListener;
                        // The dialog's action follows the list on screen: in recents or favourites
                        // it offers removal, and anywhere else it offers adding to favourites.
                        if (showingRecents) {
                            okButton.setText(getResources().getString(R.string.remove));
                            textView.setText(getResources().getString(R.string.do_you_want_to_remove_channels)
                                    + dialogChannelName + getResources().getString(R.string.from_recents));
                            // Not cancelable, so the back key and taps outside cannot close it and
                            // leave dialogOpen set; only the two buttons close it.
                            dialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // The key removed is the current server prefix plus the
                                        // name. The list is then rebuilt from the store in the
                                        // same reversed order the recents category uses, and
                                        // scrolled to the top.
                                        recents.remove(AppConfig.serverMessage + dialogChannelName);
                                        channels.clear();
                                        Vector<String> recentKeys = recents.getAll();
                                        for (int index = recentKeys.size() - 1; index >= 0; index--) {
                                            String key = recentKeys.get(index);
                                            if (key.startsWith(AppConfig.serverMessage) && Channel.channelsByName
                                                    .get(key.substring(AppConfig.serverMessage.length())) != null) {
                                                channels.add(Channel.channelsByName
                                                        .get(key.substring(AppConfig.serverMessage.length())));
                                            }
                                        }
                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        channelList.setSelection(0);
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        } else if (showingFavourites) {
                            okButton.setText(getResources().getString(R.string.remove));
                            textView.setText(getResources().getString(R.string.do_you_want_to_remove_channels)
                                    + dialogChannelName + getResources().getString(R.string.from_favourites));
                            dialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // After removal, the favourites list is rebuilt from the
                                        // store with the same server-prefix filter. Unlike the
                                        // recents case, it is not scrolled back to row 0.
                                        favourites.remove(AppConfig.serverMessage + dialogChannelName);
                                        channels.clear();
                                        for (String key : favourites.getAll()) {
                                            if (key.startsWith(AppConfig.serverMessage) && Channel.channelsByName
                                                    .get(key.substring(AppConfig.serverMessage.length())) != null) {
                                                channels.add(Channel.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                            }
                                            Log.d("ExoMobileChannelsAct", "onClick:1 " + key);
                                        }
                                        Log.d("ExoMobileChannelsAct", "onClick: " + channels.size());
                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        // Focus is taken off the category list, and a toast
                                        // confirms the removal.
                                        categoryList.clearFocus();
                                        Toast.makeText(getBaseContext(),
                                                getResources().getString(R.string.removed_from_favourites),
                                                Toast.LENGTH_LONG).show();
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        } else {
                            okButton.setText(getResources().getString(R.string.add));
                            textView.setText(getResources().getString(R.string.do_you_want_to_add_channel)
                                    + dialogChannelName + getResources().getString(R.string.to_favourite));
                            dialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Before adding, the whole favourites set is checked for
                                        // the key, so adding the same channel a second time only
                                        // shows a toast.
                                        if (favourites.getAll().contains(AppConfig.serverMessage + dialogChannelName)) {
                                            Toast.makeText(getBaseContext(),
                                                    getResources().getString(R.string.channel_already_added),
                                                    Toast.LENGTH_LONG).show();
                                            Log.d("ChannelDebug", "exists");
                                        } else {
                                            Log.d("ChannelDebug", "channel is added to Db " + AppConfig.serverMessage.length()
                                                    + " " + AppConfig.serverMessage + dialogChannelName);
                                            favourites.add(AppConfig.serverMessage + dialogChannelName);
                                            Toast.makeText(getBaseContext(),
                                                    getResources().getString(R.string.added_to_favourites),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        }
                        // Each of the three modes creates its own cancel listener. Every one of
                        // them only clears dialogOpen and closes the dialog.
                        cancelButton.setOnClickListener(cancelListener);
                        dialog.show();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            // The first progress update runs 3 seconds after creation. progressUpdater then posts
            // itself again every 8 seconds.
            new Handler().postDelayed(progressUpdater, 3000L);
            nextButton = (ImageView) findViewById(R.id.next);
            prevButton = (ImageView) findViewById(R.id.prev);
            backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_layout);
            backArrow = (ImageView) findViewById(R.id.back_arrow_iv);
            textClock = (TextClock) findViewById(R.id.text_clock);
            // The fade animations are shared by all three overlay controls, and controlsHandler
            // carries the 5-second hide timer.
            fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            controlsHandler = new Handler();
            backArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (fullscreen) {
                            exitFullscreen();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each arrow press restarts the 5-second hide timer, so the overlay stays
                    // visible while the user keeps switching channels.
                    controlsHandler.removeCallbacks(controlsHider);
                    controlsHandler.postDelayed(controlsHider, 5000L);
                    playNext();
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlsHandler.removeCallbacks(controlsHider);
                    controlsHandler.postDelayed(controlsHider, 5000L);
                    playPrevious();
                }
            });
            System.currentTimeMillis();
            surfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every motion event counts and each one is consumed. The down event of a
                    // single tap enters fullscreen, and its up event, now in fullscreen, already
                    // fades the overlay in.
                    if (!fullscreen) {
                        enterFullscreen();
                    } else {
                        if (nextButton.isShown()) {
                            Log.d("OverlayDebug", "it is visible");
                            controlsHandler.removeCallbacks(controlsHider);
                        } else {
                            nextButton.startAnimation(fadeIn);
                            prevButton.startAnimation(fadeIn);
                            backArrowLayout.startAnimation(fadeIn);
                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            backArrowLayout.setVisibility(View.VISIBLE);
                        }
                        // Whether the overlay was just shown or was already visible, a new hide is
                        // posted 5 seconds after this touch. An earlier pending hide is removed
                        // only when the overlay was already visible.
                        controlsHandler.postDelayed(controlsHider, 5000L);
                    }
                    return true;
                }
            });

            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // At 480 dpi (density 3.0) a fixed layout is applied in dp multiplied by
            // metrics.density, so for example 200 dp becomes 600 px. exitFullscreen applies the
            // same values again.
            if (metrics.densityDpi == 480) {
                ViewGroup.LayoutParams temp = channelList.getLayoutParams();
                temp.width = (int) (metrics.density * 200.0F);
                channelList.setLayoutParams(temp);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textClock.getLayoutParams();
                params.width = (int) (metrics.density * 200.0F);
                params.leftMargin = (int) (metrics.density * 395.0F);
                textClock.setLayoutParams(params);

                RelativeLayout.LayoutParams params22 = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                params22.width = (int) (metrics.density * 200.0F);
                params22.height = (int) (metrics.density * 106.0F);
                params22.leftMargin = (int) (metrics.density * 395.0F);
                surfaceView.setLayoutParams(params22);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
                params2.width = (int) (metrics.density * 200.0F);
                params2.leftMargin = (int) (metrics.density * 395.0F);
                viewingChannelText.setLayoutParams(params2);
            }
            // At 560 dpi the density is 3.5, so the 270 x 136 dp preview measures 945 x 476 px.
            // Other densities keep the sizes from the layout file until exitFullscreen first runs.
            if (metrics.densityDpi == 560) {
                ViewGroup.LayoutParams temp = categoryList.getLayoutParams();
                temp.width = (int) (metrics.density * 190.0F);
                categoryList.setLayoutParams(temp);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textClock.getLayoutParams();
                params.width = (int) (metrics.density * 270.0F);
                params.leftMargin = (int) (metrics.density * 500.0F);
                textClock.setLayoutParams(params);

                RelativeLayout.LayoutParams params12 = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
                params12.width = (int) (metrics.density * 275.0F);
                params12.leftMargin = (int) (metrics.density * 215.0F);
                channelList.setLayoutParams(params12);

                RelativeLayout.LayoutParams params22 = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                params22.width = (int) (metrics.density * 270.0F);
                params22.height = (int) (metrics.density * 136.0F);
                params22.leftMargin = (int) (metrics.density * 500.0F);
                surfaceView.setLayoutParams(params22);

                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
                params3.width = (int) (metrics.density * 270.0F);
                params3.leftMargin = (int) (metrics.density * 500.0F);
                params3.topMargin = (int) (metrics.density * 190.0F);
                viewingChannelText.setLayoutParams(params3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Search is set up outside the try block above, so it works even if that block stopped
        // part way.
        searchButton = (ImageButton) findViewById(R.id.live_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
    }

    /**
     * Requests the short EPG for channel and, on success, shows its current and next programme.
     * The synchronized lock covers only the setup here; Volley calls the response on the main
     * thread later. The title fields are reset at once, but epgEntries and the visible texts keep
     * their old values until a response replaces them.
     */
    public final synchronized void loadShortEpg(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            requestTime = Calendar.getInstance();
            // today is the device-local date when the request is made.
            today = dateFormat.format(requestTime.getTime());
            timeFormat.format(requestTime.getTime());

            if (requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }

            currentTitle = null;
            currentTimeRange = null;
            nextTitle = null;
            nextTimeRange = null;
            shownProgramme = "";
            Request<?> request = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String obj) {
                            String res = (String) obj;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The response is dropped when currentChannel now refers to a
                                    // different object, so a slow reply cannot overwrite the EPG
                                    // of a newer channel.
                                    if (channel != currentChannel) return;
                                    // A response without an epg_listings array throws before the
                                    // clear, so the error is only logged and the old epgEntries
                                    // stay in place.
                                    JSONArray listings = new JSONObject(res).getJSONArray("epg_listings");

                                    epgEntries.clear();
                                    for (int index = 0; index < listings.length(); index++) {
                                        EpgItem epgEntry = EpgItem.parse(listings.getJSONObject(index), serverZone,
                                                localZone, epgCalendar, timeFormatter, today, dateFormatter);
                                        if (epgEntry != null) {
                                            // The cut-off checks the listing index, not how many
                                            // entries were kept, so only listings 0 and 1 can be
                                            // stored. If listing 0 cannot be parsed, listing 1
                                            // becomes the only entry: it fills the next-programme
                                            // fields and leaves the current ones empty, and
                                            // progressUpdater then treats it as the running
                                            // programme.
                                            if (index > 1) {
                                                break;
                                            }
                                            epgEntries.add(epgEntry);

                                            if (index == 0) {
                                                currentTitle = epgEntry.title;
                                                currentTimeRange = epgEntry.startTime + " - " + epgEntry.endTime;

                                                // Only the first listing moves the bar right away;
                                                // progressUpdater handles later moves.
                                                updateProgress(epgEntry);
                                            }
                                            if (index == 1) {
                                                nextTitle = epgEntry.title;
                                                nextTimeRange = epgEntry.startTime + " - " + epgEntry.endTime;
                                            }
                                        }
                                    }
                                    epgAdapter.notifyDataSetChanged();
                                    shortEpgList.invalidate();

                                    if (programmeText != null && programmeTimeText != null && currentTitle != null
                                            && currentTimeRange != null) {
                                        programmeText.setText(currentTitle);
                                        programmeTimeText.setText(currentTimeRange);

                                        shownProgramme = currentTitle;

                                    } else {
                                        // In this branch shownProgramme takes currentTitle as it
                                        // is, which is null when no current listing was parsed.
                                        shownProgramme = currentTitle;
                                        programmeText.setText("");
                                        programmeTimeText.setText("");
                                        if (progressBar != null) {
                                            progressBar.setProgress(0);
                                        }
                                    }

                                    if (nextProgrammeText != null && nextProgrammeTimeText != null && nextTitle != null
                                            && nextTimeRange != null) {
                                        nextProgrammeText.setText(nextTitle);
                                        nextProgrammeTimeText.setText(nextTimeRange);
                                    } else {
                                        // Without a second listing, the next-programme texts are
                                        // cleared.
                                        nextProgrammeText.setText("");
                                        nextProgrammeTimeText.setText("");
                                    }

                                    try {
                                        if (channel != null && channelAdapter != null) {
                                            // The programme title is stored on the channel object,
                                            // not on a list row, so it follows the channel into
                                            // any list that shows it.
                                            channel.currentProgram = shownProgramme;
                                            channelAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            );
            // 4-second timeout, no retries, and a backoff factor of 1. A failed or timed-out
            // request is only logged, and the previous EPG stays visible.
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            // Caching is off, so each request goes to the server and a later call cannot get an
            // older cached reply.
            request.setShouldCache(false);

            requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches playback to channel and updates everything tied to it: the bar, the stream, the EPG
     * timing, recents, the channel name and the logo. The stream URL is AppConfig.serverMessage
     * followed by /username/password/streamId. A null channel does nothing except clear
     * openFullscreen.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            // Removing a pending replayChannel first means a replay scheduled for the old channel
            // cannot follow this switch.
            handler.removeCallbacks(replayChannel);
            playUrl(AppConfig.serverMessage + "/" + username + "/" + password + "/" + channel.streamId);
            Log.d("ChannelDebug", "ijkVideoView Actually Starts ");
            // currentChannel is set after playUrl but before any EPG request is posted, so the
            // response check in loadShortEpg compares against this channel.
            currentChannel = channel;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // If the sample image is already showing, an epgLoader chain is still polling,
                    // so only its deadline moves. Otherwise a new chain starts and the image is
                    // shown.
                    if (playingSampleImage.getVisibility() == View.VISIBLE) {
                        sampleShownAt = SystemClock.uptimeMillis();
                    } else {
                        sampleHidden = false;
                        new Handler().postDelayed(epgLoader, 100L);
                        sampleShownAt = SystemClock.uptimeMillis();
                        playingSampleImage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Adding to recents happens on every switch, and addToRecents skips names already
                // stored for this server.
                addToRecents(channel.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The caption is the channel number, a dot and the name, for example "5. Sport HD".
            channelNameText.setText(channel.number + ". " + channel.name);

            // An empty logoUrl loads the placeholder resource directly. Otherwise the URL is
            // loaded, with the same drawable used as placeholder and as error image. Any exception
            // here only skips the logo update.
            try {
                (channel.logoUrl.isEmpty()
                        ? Glide.with(this).load(Integer.valueOf(R.drawable.placefinal2))
                        : (RequestBuilder<Drawable>) ((RequestBuilder<Drawable>) Glide.with(this).load(channel.logoUrl).placeholder(R.drawable.placefinal2))
                        .error(R.drawable.placefinal2)).into(channelLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (openFullscreen) {
                enterFullscreen();
            }
        }
        // Cleared on every call, including a null channel, so a fullscreen request never carries
        // over to a later switch.
        openFullscreen = false;
    }

    /**
     * Sets progressBar from entry's HH:mm start and end and the current time, all parsed with
     * clockFormat. It does the same calculation progressUpdater repeats every 8 seconds, but does
     * not store programmeDuration.
     */
    public final void updateProgress(EpgItem entry) {
        if (entry != null) {
            try {
                Calendar instance = Calendar.getInstance();
                programmeStart = String.valueOf(entry.startTime);
                nowTime = clockFormat.format(instance.getTime());
                programmeEnd = String.valueOf(entry.endTime);
                Date startDate = clockFormat.parse(programmeStart);
                Date nowDate = clockFormat.parse(nowTime);
                Date endDate = clockFormat.parse(programmeEnd);
                int progress;
                // Programme started in the evening and it is now past midnight
                if ((programmeStart.contains("PM") || programmeStart.contains("pm"))
                        && (nowTime.contains("AM") || nowTime.contains("am"))) {
                    // Elapsed time here starts as start minus now. It is split into hours, minutes
                    // and seconds, turned into seconds, and passed with 86400, the seconds in a
                    // day, to StringUtils.daySpan. The length goes the same way through
                    // daySpanMillis, with 1000 for milliseconds.
                    long untilStart = startDate.getTime() - nowDate.getTime();
                    int hours = (int) (untilStart / 3600000L);
                    int minutes = (int) (untilStart / 60000L) % 60;
                    long seconds = (int) (untilStart / 1000L) % 60;
                    String elapsedText = hours + ":" + minutes + ":" + seconds;
                    long elapsed = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes),
                            seconds, 86400L);
                    long length = endDate.getTime() - startDate.getTime();
                    int lengthHours = (int) (length / 3600000L);
                    int lengthMinutes = (int) (length / 60000L) % 60;
                    long lengthSeconds = (int) (length / 1000L) % 60;
                    long duration = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(lengthHours),
                            TimeUnit.MINUTES.toSeconds(lengthMinutes), lengthSeconds, 86400L, 1000L);
                    progress = progressCalculator.calculate(elapsed * 1000L, duration);
                } else {
                    long sinceStart = nowDate.getTime() - startDate.getTime();
                    // Example: start 23:30, end 00:30, now 00:10. Now minus start is -23 h 20 min,
                    // and end comes before start, so one day is added and 40 minutes have elapsed.
                    if (sinceStart < 0L && endDate.getTime() < startDate.getTime()) {
                        // Programme crosses midnight and it is now past midnight
                        sinceStart += 86400000L;
                    }
                    int hours = (int) (sinceStart / 3600000L);
                    int minutes = (int) (sinceStart / 60000L) % 60;
                    long seconds = (int) (sinceStart / 1000L) % 60;
                    String elapsedText = hours + ":" + minutes + ":" + seconds;
                    // Splitting into hours, minutes and seconds and adding them back gives whole
                    // seconds, which is multiplied by 1000 when passed to the calculator.
                    long elapsed = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                    long length = endDate.getTime() - startDate.getTime();
                    int lengthHours = (int) (length / 3600000L);
                    int lengthMinutes = (int) (length / 60000L) % 60;
                    long lengthSeconds = (int) (length / 1000L) % 60;
                    long duration = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(lengthHours),
                            TimeUnit.MINUTES.toSeconds(lengthMinutes), lengthSeconds, 1000L);
                    // A negative duration means the end comes before the start on the clock. The
                    // length is then the time before midnight plus the time after it. For 23:30 to
                    // 00:30, lenient parsing reads "24:00" as the next day's 00:00, so 30 min plus
                    // 30 min gives 60 min.
                    if (duration < 0L) {
                        // Programme ends after midnight
                        Date midnight = clockFormat.parse("24:00");
                        Date dayStart = clockFormat.parse("00:00");
                        long beforeMidnight = midnight.getTime() - startDate.getTime();
                        long wrappedDuration = endDate.getTime() - dayStart.getTime() + beforeMidnight;
                        progress = progressCalculator.calculate(elapsed * 1000L, wrappedDuration);
                    } else {
                        progress = progressCalculator.calculate(elapsed * 1000L, duration);
                    }
                }
                // The result goes onto a bar with a maximum of 100. Any parse failure is logged
                // and leaves the bar unchanged.
                progressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs before onCreate, so clockFormat and progressUpdater already exist when onCreate posts
     * the updater.
     */
    public ExoMobileChannelsActivity() {
        clockFormat = new SimpleDateFormat(timePattern);
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    // The updater does nothing below API 26, or until a channel is playing and its
                    // EPG has at least one entry. The loop itself keeps running either way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentChannel != null && epgEntries != null
                            && !epgEntries.isEmpty()) {

                        Log.d("ExoMobileChannelsAct", "run: called...1");

                        Calendar instance = Calendar.getInstance();
                        // When the current HH:mm equals the first programme's end time, the EPG is
                        // requested again to move on to the next programme. Each 8-second tick in
                        // that minute repeats the check, so seven or eight requests can go out
                        // before the minute ends. The old entries stay until a response replaces
                        // them.
                        if (epgEntries.get(0).endTime.equalsIgnoreCase(clockFormat.format(instance.getTime()))) {
                            Log.d("ExoMobileChannelsAct", "run: update please...");
                            loadShortEpg(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain
                                    + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id="
                                    + currentChannel.streamId + "&limit=50", currentChannel);
                        }

                        if (!epgEntries.isEmpty()) {
                            Log.d("ExoMobileChannelsAct", "run: run 222...");
                            programmeStart = String.valueOf(epgEntries.get(0).startTime);
                            nowTime = clockFormat.format(instance.getTime());
                            programmeEnd = String.valueOf(epgEntries.get(0).endTime);
                            Date startDate = clockFormat.parse(programmeStart);
                            Date nowDate = clockFormat.parse(nowTime);
                            Date endDate = clockFormat.parse(programmeEnd);
                            int progress;
                            // Programme started in the evening and it is now past midnight
                            if ((programmeStart.contains("PM") || programmeStart.contains("pm"))
                                    && (nowTime.contains("AM") || nowTime.contains("am"))) {
                                long untilStart = startDate.getTime() - nowDate.getTime();
                                int hours = (int) (untilStart / 3600000L);
                                int minutes = (int) (untilStart / 60000L) % 60;
                                long seconds = (int) (untilStart / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsed = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(hours),
                                        TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);
                                long length = endDate.getTime() - startDate.getTime();
                                int lengthHours = (int) (length / 3600000L);
                                int lengthMinutes = (int) (length / 60000L) % 60;
                                long lengthSeconds = (int) (length / 1000L) % 60;
                                long duration = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(lengthHours),
                                        TimeUnit.MINUTES.toSeconds(lengthMinutes), lengthSeconds, 86400L, 1000L);
                                // programmeDuration keeps the length, in milliseconds, used for
                                // the latest bar update.
                                programmeDuration = duration;
                                progress = progressCalculator.calculate(elapsed * 1000L, duration);
                            } else {
                                long sinceStart = nowDate.getTime() - startDate.getTime();
                                if (sinceStart < 0L && endDate.getTime() < startDate.getTime()) {
                                    // Programme crosses midnight and it is now past midnight
                                    sinceStart += 86400000L;
                                }
                                int hours = (int) (sinceStart / 3600000L);
                                int minutes = (int) (sinceStart / 60000L) % 60;
                                long seconds = (int) (sinceStart / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsed = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes)
                                        + seconds;
                                long length = endDate.getTime() - startDate.getTime();
                                int lengthHours = (int) (length / 3600000L);
                                int lengthMinutes = (int) (length / 60000L) % 60;
                                long lengthSeconds = (int) (length / 1000L) % 60;
                                long duration = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(lengthHours),
                                        TimeUnit.MINUTES.toSeconds(lengthMinutes), lengthSeconds, 1000L);
                                if (duration < 0L) {
                                    // Programme ends after midnight
                                    Date midnight = clockFormat.parse("24:00");
                                    Date dayStart = clockFormat.parse("00:00");
                                    long beforeMidnight = midnight.getTime() - startDate.getTime();
                                    long wrappedDuration = endDate.getTime() - dayStart.getTime() + beforeMidnight;
                                    programmeDuration = wrappedDuration;
                                    progress = progressCalculator.calculate(elapsed * 1000L, wrappedDuration);
                                } else {
                                    programmeDuration = duration;
                                    progress = progressCalculator.calculate(elapsed * 1000L, duration);
                                }
                            }
                            progressBar.setProgress(progress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posts itself again on a new main-thread Handler every 8 seconds, even after an
                // exception. It stops only once onDestroy has set destroyed.
                if (!destroyed) {
                    new Handler().postDelayed(progressUpdater, 8000L);
                }
            }
        };
    }

    /**
     * Static entry point used by the search dialog. It only forwards to filterChannels on the
     * given activity.
     */
    public static void searchChannels(ExoMobileChannelsActivity activity, String query) {
        activity.filterChannels(query);
    }

    /**
     * Makes the preview fill its parent (-1 is MATCH_PARENT) with zero left, top and right
     * margins. It moves focus to the preview and takes it from both lists, so D-pad keys reach the
     * fullscreen branches of onKeyDown. The info panel is then shown for at least 5 seconds: if it
     * is already visible only its timer restarts, and otherwise a new infoHider chain starts.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = -1;
        layoutParams.height = -1;
        layoutParams.alignWithParent = true;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullscreen = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            infoShownAt = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(infoHider, 1000L);
            infoShownAt = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        // Tablets hide the system UI again after the layout change; on other devices this does
        // nothing.
        hideSystemBars();
    }

    /**
     * Asks for the parental PIN before showing category's channels. The category click has already
     * cleared the list, so a wrong PIN or Cancel leaves it empty. Empty input and a wrong PIN only
     * show a toast and keep the dialog open; a matching PIN appends the category's channels and
     * closes the dialog.
     */
    public void showPinDialog(final CategoryInfo category) {
        try {
            final Dialog dialog = new Dialog(this);
            View custom = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText editText = (EditText) custom.findViewById(R.id.lock_et);
            Button button = (Button) custom.findViewById(R.id.lock_ok_button);
            Button button2 = (Button) custom.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(custom);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.textEquals(editText, "") || StringUtils.isEmpty(editText)) {
                        Toast.makeText(ExoMobileChannelsActivity.this,
                                getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else if (StringUtils.textMatches(editText, AppConfig.parentPassword)) {
                        channels.addAll(category.channels);
                        channelAdapter.notifyDataSetChanged();
                        channelList.invalidate();
                        channelList.setSelection(0);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        Toast.makeText(ExoMobileChannelsActivity.this,
                                getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores AppConfig.serverMessage plus str in recents, unless that exact key is already there,
     * so a channel watched again is not added a second time.
     */
    public final void addToRecents(String str) {
        try {
            if (recents != null && !recents.getAll().contains(AppConfig.serverMessage + str)) {
                recents.add(AppConfig.serverMessage + str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.wrap(context));
    }

    /**
     * Restores the list-and-preview layout for the display density and gives focus back to the
     * channel list. The preview sizes match what onCreate applies, plus a 50 dp top margin. At
     * densities other than 480 and 560 dpi the preview becomes 230 x 116 dp, 430 dp from the left,
     * and the info panel is hidden too.
     */
    public void exitFullscreen() {
        if (!keepSelection) {
            try {
                // Scrolls back to the playing row unless keepSelection asked to keep the current
                // position. An index past the end of a shorter list is skipped.
                if (currentIndex < channels.size()) {
                    channelList.setSelection(currentIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        keepSelection = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int densityDpi = metrics.densityDpi;
        if (densityDpi == 480) {
            ViewGroup.LayoutParams temp = channelList.getLayoutParams();
            temp.width = (int) (200 * metrics.density);
            channelList.setLayoutParams(temp);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params2.width = (int) (200 * metrics.density);
            params2.height = (int) (106 * metrics.density);
            params2.leftMargin = (int) (395 * metrics.density);
            params2.topMargin = (int) (50 * metrics.density);
            surfaceView.setLayoutParams(params2);

            RelativeLayout.LayoutParams params22 = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
            params22.width = (int) (200 * metrics.density);
            params22.leftMargin = (int) (395 * metrics.density);
            viewingChannelText.setLayoutParams(params22);

        } else if (densityDpi == 560) {
            ViewGroup.LayoutParams temp = categoryList.getLayoutParams();
            temp.width = (int) (190 * metrics.density);
            categoryList.setLayoutParams(temp);

            RelativeLayout.LayoutParams params12 = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
            params12.width = (int) (275 * metrics.density);
            params12.leftMargin = (int) (215 * metrics.density);
            channelList.setLayoutParams(params12);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params2.width = (int) (270 * metrics.density);
            params2.height = (int) (136 * metrics.density);
            params2.leftMargin = (int) (500 * metrics.density);
            params2.topMargin = (int) (50 * metrics.density);
            surfaceView.setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
            params3.width = (int) (270 * metrics.density);
            params3.leftMargin = (int) (500 * metrics.density);
            params3.topMargin = (int) (190 * metrics.density);
            viewingChannelText.setLayoutParams(params3);

        } else {
            // Layout for all other densities
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params2.width = (int) (230 * metrics.density);
            params2.height = (int) (116 * metrics.density);
            params2.leftMargin = (int) (430 * metrics.density);
            params2.topMargin = (int) (50 * metrics.density);
            // Only this default branch hides the info panel. At 480 and 560 dpi the panel stays
            // until infoHider or the back key hides it.
            channelInfoLayout.setVisibility(View.GONE);
            surfaceView.setLayoutParams(params2);
        }
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        // Both lists become focusable again and the preview loses focus, which sends D-pad keys
        // back to list navigation.
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        fullscreen = false;
        channelList.requestFocus();
        // The overlay buttons are hidden at once. A hide still pending then finds fullscreen false
        // and does nothing.
        if (nextButton != null && prevButton != null && backArrowLayout != null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }
        hideSystemBars();
    }

    /**
     * Only tablets hide the system UI, through HomeActivity.hideSystemUi. It is called again after
     * each fullscreen change.
     */
    public void hideSystemBars() {
        if (isTablet) {
            HomeActivity.hideSystemUi(this);
        }
    }

    /**
     * Moves one channel down the visible list. At the end it replays the current channel instead
     * of wrapping, which restarts its stream. currentIndex is taken from the current channel's row
     * in the list now shown, or -1 when a category change left it out, so next goes to row 0.
     */
    public void playNext() {
        try {
            Channel next;
            currentIndex = channels.indexOf(currentChannel);
            if (currentIndex + 1 < channels.size()) {
                currentIndex++;
                next = channels.get(currentIndex);
            } else {
                next = currentChannel;
            }
            playChannel(next);
            // In fullscreen the info panel is shown, or kept for another 5 seconds, so the new
            // channel's name and logo are visible.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShownAt = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHider, 1000L);
                    infoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like playNext but moves one row up. On the first row, or when currentChannel is not in
     * the list (index -1, since -2 fails the check), it plays the current channel again, which
     * restarts its stream.
     */
    public void playPrevious() {
        try {
            Channel previous;
            currentIndex = channels.indexOf(currentChannel);
            if (currentIndex - 1 >= 0) {
                currentIndex--;
                previous = channels.get(currentIndex);
            } else {
                previous = currentChannel;
            }
            playChannel(previous);
            // As in playNext, the info panel is shown again or kept for 5 more seconds in
            // fullscreen.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShownAt = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHider, 1000L);
                    infoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a text prompt. OK with non-empty text closes it and filters the channel list through
     * searchChannels; empty text shows a toast and keeps the dialog open, and Cancel only closes
     * it.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            View custom = getLayoutInflater().inflate(R.layout.live_mobile_search_dialog, null);
            final EditText editText = (EditText) custom.findViewById(R.id.search_et);
            Button button = (Button) custom.findViewById(R.id.search_ok_button);
            Button button2 = (Button) custom.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(custom);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText != null && StringUtils.isEmpty(editText)) {
                        Toast.makeText(ExoMobileChannelsActivity.this,
                                getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is closed before filtering, so the filtered list is what
                        // appears once the dialog is gone.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        searchChannels(ExoMobileChannelsActivity.this, editText.getText().toString());
                    }
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ExoMobileChannelsAct", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 12219) {
            playbackAllowed = true;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onDestroy() {
        // destroyed is set before the release, so the next progressUpdater tick does not post
        // itself again.
        destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == 19 && fullscreen) {
            playNext();
        } else if (keyCode == 20 && fullscreen) {
            playPrevious();
        } else {
            boolean wasFullscreen = fullscreen;
        }

        // Back (4) in fullscreen hides the info panel first, and a second press exits fullscreen;
        // both presses are consumed. Outside fullscreen it finishes the activity.
        if (keyCode == 4) {
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullscreen();
                }
                return true;
            }
            // After finish, the same back key still reaches super.onKeyDown.
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            playbackAllowed = false;
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only allows playback again and does not restart the stream. That needs a later
        // playChannel, for example from onActivityResult or a channel click.
        playbackAllowed = true;
    }
}
