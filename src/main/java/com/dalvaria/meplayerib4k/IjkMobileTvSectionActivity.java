/*
 * Plays live TV channels in a small preview that can be expanded to full screen, next to a
 * category list and a channel list, and shows the current and next programme guide entries with a
 * progress bar. onCreate wires the views and listeners, shows the first category and plays its
 * first channel; playChannel starts each new stream and also arms a debounced guide request,
 * records the channel in recents and updates the info overlay. loadEpg fetches short guide data
 * over Volley into epgEntries, which epgRefreshRunnable re-reads every 8 seconds to move the
 * progress bar and to reload when the current programme ends. Several Handler runnables share
 * timestamps and flags (epgPollStart, lastInteractionTime, errorOccurred, isFullscreen) to
 * debounce requests, auto-hide overlays and restart stalled playback. Favourites and recents are
 * stored as the server prefix joined with a channel name and resolved back through
 * Channel.channelsByName.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import com.matrix.store4k.R;
import app.settings.ResolutionFormatter;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.ChannelListAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.model.Channel;
import app.settings.model.CategoryInfo;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;

import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class IjkMobileTvSectionActivity extends Activity {
    /**
     * Screen size in pixels read in onCreate and snapped to 1080/720 height and 1920/1280 width
     * when close; the fields are static, so every reader sees the values of the last created
     * instance.
     */
    public static int displayHeight;
    public static int displayWidth;
    /**
     * Created by the first onCreate that finds it null and then shared by later instances because
     * it is static; its entries are the server prefix joined with a channel name.
     */
    public static FavouritesStore favouritesStore;
    /**
     * Patterns for the guide date and time formatters; the time pattern is 24-hour, so formatted
     * times such as 21:45 can be compared as plain strings with guide end times.
     */
    public static String dateFormatPattern;
    public static String timeFormatPattern;

    static {
        new LinkedList<>();
        dateFormatPattern = "yyyy-MM-dd";
        timeFormatPattern = "HH:mm";
    }

    public IjkVideoView videoView;
    /**
     * Zones handed to EpgItem.parse together with the formatters; serverZone comes from
     * AppConfig.timeZone and localZone from the device default, and both are set only on API 26
     * and later.
     */
    public ZoneId serverZone;
    public ZoneId localZone;
    public SeekBar progressBar;
    public ProgressCalculator progressCalculator;
    public ListView epgList;
    public EpgAdapter epgAdapter;
    public ImageView playingSampleImg;
    public TextView currentProgramTitle, currentProgramTime;
    public TextView nextProgramTitle, nextProgramTime;
    public TextView viewingChannelText;
    public View channelInfoLayout;
    public ImageView channelLogo;
    public TextView channelName;
    public ListView categoryList;
    public ListView channelList;
    /**
     * Width x height text of the last prepared stream, for example 1920 x 1080, shown in
     * resolutionView.
     */
    public String resolutionText;

    /**
     * isTablet comes from a boolean resource; when true, entering and leaving fullscreen re-hide
     * the system UI through openHomeIfTablet.
     */
    public boolean isTablet;
    public boolean isFullscreen; // 全屏状态标志
    /**
     * Read by the next playChannel call, which enters fullscreen when it is set and clears it on
     * every call, even for a null channel.
     */
    public boolean fullscreenRequested;

    /**
     * Built only on API 26 and later in onCreate; loadEpg formats with dateFormat and timeFormat,
     * which is why both of its callers run only behind the same API check.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public DateTimeFormatter timeFormatter;
    public DateTimeFormatter dateFormatter;
    public ImageButton searchButton;
    public TextView resolutionView;

    /**
     * isDestroyed ends the 8-second epgRefreshRunnable loop. epgPollStart is the uptime of the
     * latest channel start and is used to debounce the guide request, and epgRequestDone stops the
     * 100 ms re-posting once that request has been sent.
     */
    public boolean isDestroyed;
    public long epgPollStart;
    public boolean epgRequestDone;

    /**
     * Created lazily by the first loadEpg call and reused for every later guide request.
     */
    public RequestQueue requestQueue;
    public ChannelListAdapter channelAdapter;

    public RelativeLayout topLayout;

    /**
     * Copied from AppConfig in onCreate and used as path segments of the stream URL in
     * playChannel.
     */
    public String iboDomain;
    public String macAddress;

    /**
     * Scratch state shared by loadEpg and the progress code: the calendars and today's date text
     * are passed to EpgItem.parse, and the start, now and end texts hold the HH:mm strings being
     * compared.
     */
    public Calendar calendar;
    public Calendar nowCalendar;
    public String currentDateText;
    public String epgStartText;
    public String nowText;
    public String epgEndText;

    /**
     * Current and next guide titles and their start - end texts; loadEpg clears them when it sends
     * a request and sets them from the reply.
     */
    public String currentEpgTitle;
    public String currentEpgTime;

    public String nextEpgTitle;
    public String nextEpgTime;
    public String nowPlayingTitle;
    /**
     * Length in milliseconds of the current programme as last computed by epgRefreshRunnable,
     * including the across-midnight case.
     */
    public long epgDuration;

    /**
     * Set by the error listener and cleared by playChannel, so the completion listener does not
     * queue a second replay for a stream that has already failed.
     */
    public boolean errorOccurred;

    {
        new ArrayList<>();
        new HashMap<>();
    }

    /**
     * Rows shown by channelAdapter; category choice, search and favourite or recent removal all
     * refill this same Vector in place (clear, then add), so the adapter never needs a new list.
     */
    public Vector<Channel> channels = new Vector<>();

    /**
     * selectedChannel and focusedChannel follow D-pad selection and the first row after a category
     * change; currentChannel is the channel actually playing, and the guide, replay and
     * next/previous code read it.
     */
    public Channel selectedChannel;
    public Channel focusedChannel;

    public Channel currentChannel;
    /**
     * Carries the replay timers so that playChannel, onPause and onDestroy can cancel them with
     * removeCallbacks.
     */
    public Handler uiHandler = new Handler();

    /**
     * Debounced guide request: playChannel posts it 100 ms after a channel starts and moves
     * epgPollStart on each further start, so it keeps re-posting every 100 ms until 700 ms pass
     * without a new start. Example: starts at t=0 and t=400 ms send a single request at about
     * t=1100 ms, for the second channel only.
     */
    public Runnable epgPollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - epgPollStart > 700) {
                    epgRequestDone = true;
                    // Hiding the sample image tells playChannel that the next start must post a
                    // fresh poll rather than only move epgPollStart.
                    playingSampleImg.setVisibility(View.GONE);
                    // try to call EPG
                    try {
                        // Short guide query for the playing channel, limited to 50 listings;
                        // loadEpg reads the reply and keeps the first two.
                        String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                        loadEpg(url, currentChannel);
                    } catch (Exception excep) {
                        excep.printStackTrace();
                    }
                } else if (!epgRequestDone) {
                    // Re-posts this same runnable on the main thread; once epgRequestDone is set
                    // the re-posting stops.
                    new Handler().postDelayed(epgPollRunnable,100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public boolean categorySelected;

    /**
     * Restarts the playing channel; it is queued 20 s after buffering starts, 4 s after an error
     * and 200 ms after completion, and removed when playback resumes, a new channel starts, or the
     * activity pauses or is destroyed.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    /**
     * When true, the next exitFullscreen keeps the current list selection instead of reselecting
     * the playing row; exitFullscreen resets it either way.
     */
    public boolean skipSelectionRestore = false;
    public int channelIndex = -1; // 当前播放频道在列表中的索引
    /**
     * True while a favourite or recent dialog is open; the item click listener ignores clicks
     * until one of the dialog buttons clears it.
     */
    public boolean longPressActive = false;
    /**
     * List mode: favourites (category row 0), recents (row 1) or neither; the long-press dialog
     * offers add or remove depending on these two flags.
     */
    public boolean showingFavourites = false;
    public boolean showingRecents = false; // Recently viewed
    public HistoryStore recentsStore;
    /**
     * Name of the long-pressed channel, read later by the dialog buttons to build the store key.
     */
    public String longPressChannelName = "";

    /**
     * controlsHidden and lastInteractionTime drive hideInfoRunnable, which hides the info overlay
     * once more than 5 s pass since the last interaction.
     */
    public boolean controlsHidden = false;
    public long lastInteractionTime;
    /**
     * Checks once a second. Example: entering fullscreen at t=0 posts it for t=1 s; it re-posts at
     * 1 to 5 s because 5000 ms are not yet exceeded and hides the overlay at about t=6 s. A new
     * interaction only moves lastInteractionTime, and once controlsHidden is set it stops
     * re-posting.
     */
    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastInteractionTime > 5000) {
                    controlsHidden = true;
                    if (channelInfoLayout != null) channelInfoLayout.setVisibility(View.GONE);
                } else {
                    if (!controlsHidden) new Handler().postDelayed(hideInfoRunnable, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void attachBaseContext(Context base) {
        Context newContext = LocaleHelper.wrap(base);
        super.attachBaseContext(newContext);
    }

    /**
     * Fullscreen overlay controls: next and previous buttons and the back arrow, shown on touch
     * and faded out by hideControlsRunnable.
     */
    public ImageView nextButton;
    public ImageView prevButton;
    public LinearLayout backArrowLayout;
    public ImageView backArrowIv;
    public TextClock textClock;

    public Animation fadeOutAnim = null;
    public Animation fadeInAnim = null;

    /**
     * Created in onCreate; the touch and next/previous handlers re-post hideControlsRunnable on it
     * so the controls stay up for 5 s after the last use.
     */
    public Handler hideHandler = null;
    /**
     * Acts only in fullscreen, so a timer left over after exitFullscreen does nothing;
     * exitFullscreen hides these controls itself.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("ROSS", "here");
            if (isFullscreen) {
                nextButton.startAnimation(fadeOutAnim);
                prevButton.startAnimation(fadeOutAnim);
                backArrowLayout.startAnimation(fadeOutAnim);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                backArrowLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Holds at most two guide entries (current and next), filled by loadEpg and shown through
     * epgAdapter; epgRefreshRunnable reads entry 0.
     */
    public Vector<EpgItem> epgEntries = new Vector<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijk_mobile_tv_section);
        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // Loads the screen background through Glide into a custom target; a failed or cleared
            // load falls back to the setting background colour.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.time_format_background))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(IjkMobileTvSectionActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(IjkMobileTvSectionActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            topLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {

                        }
                    });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Tablets also hide the action bar and the system UI; every device keeps the screen on and
        // uses the fullscreen window flag.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            openHomeIfTablet();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressCalculator = new ProgressCalculator();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("IjkMobileTvSectionAct", "metrics density: "+metrics.density);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //得到高度
        displayHeight = windowManager.getDefaultDisplay().getHeight();
        Log.d("IjkMobileTvSectionAct", "Height: "+displayHeight);
        // Snaps heights that are near a standard size: 1200 becomes 1080 and 700 becomes 720,
        // while values outside both open ranges are kept as read.
        if ((displayHeight > 1000) && (displayHeight < 1400)) {
            displayHeight = 1080;
        } else if ((displayHeight > 650) && (displayHeight < 800)) {
            displayHeight = 720;
        }

        //得到宽度
        displayWidth = windowManager.getDefaultDisplay().getWidth();
        Log.d("IjkMobileTvSectionAct", "Width: "+displayWidth);
        // Same snapping for width: 1900 becomes 1920 and 1340 becomes 1280.
        if ((displayWidth > 1850) && (displayWidth < 2000)) {
            displayWidth = 1920;
        } else if ((displayWidth > 1200) && (displayWidth < 1350)) {
            displayWidth = 1280;
        }

        epgList = findViewById(R.id.short_epg);
        // epgAdapter reads epgEntries directly, so loadEpg only calls notifyDataSetChanged after
        // editing the Vector.
        epgAdapter = new EpgAdapter(epgEntries, this);
        epgList.setAdapter(epgAdapter);

        playingSampleImg = findViewById(R.id.playing_sample_img);
        progressBar = findViewById(R.id.progressBar2);
        // The progress bar runs from 0 to 100; the values come from ProgressCalculator in the
        // guide code.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        currentProgramTitle = findViewById(R.id.channel_full_program);
        currentProgramTime = findViewById(R.id.current_program_date_time);

        nextProgramTitle = findViewById(R.id.channel_next_full_program);
        nextProgramTime = findViewById(R.id.next_program_date_time);

        viewingChannelText = findViewById(R.id.viewing_channel_text);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = findViewById(R.id.channel_full_logo);
        channelName = findViewById(R.id.channel_full_name);

        // Date and time objects exist only on API 26 and later; the guide poll and the refresh
        // runnable check the same API level before using them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateFormat = new SimpleDateFormat(dateFormatPattern);
            timeFormat = new SimpleDateFormat(timeFormatPattern);
            serverZone = ZoneId.of(AppConfig.timeZone);
            localZone = ZoneId.of(TimeZone.getDefault().getID());

            timeFormatter = DateTimeFormatter.ofPattern(timeFormatPattern);
            dateFormatter = DateTimeFormatter.ofPattern(dateFormatPattern);
            Log.d("IjkMobileTvSectionAct", "onCreate: "+AppConfig.timeZone+" "+serverZone+" "+localZone);
        }

        try {
            skipSelectionRestore = false;
            iboDomain = AppConfig.iboDomain;
            macAddress = AppConfig.macAddress;

            showingFavourites = false;

            // Only the first instance creates the favourites store; later instances reuse the
            // static one, while recentsStore is created per instance.
            if(favouritesStore==null) {
                favouritesStore = new FavouritesStore(this);
            }
            recentsStore = new HistoryStore(this);
            videoView = findViewById(R.id.video_window);
            // The preview is not focusable while windowed, so D-pad focus stays on the lists;
            // enterFullscreen makes it focusable and exitFullscreen undoes that.
            videoView.clearFocus();
            videoView.setFocusable(false);
            // On prepare, shows the stream resolution and installs an info listener that arms and
            // cancels the stall-replay timer.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    try {
                        if (resolutionView != null) {
                            resolutionText = iMediaPlayer.getVideoWidth() + " x " + iMediaPlayer.getVideoHeight();
                            resolutionView.setText(resolutionText);
                        }

                        try {
                            String resolution = ResolutionFormatter.format(iMediaPlayer.getVideoWidth());
                            if (currentChannel.name.contains("HEVC")) {
                                resolution += "  HEVC";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                            // Rendering start or buffering end means playback is running, so a
                            // pending replay is dropped; buffering start arms a replay 20 s later
                            // that restarts the channel if buffering has not ended by then. Both
                            // handler changes are made on the UI thread through runOnUiThread.
                            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                                    || what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START
                                    || what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                // Playback is running -> cancel pending replay
                                runOnUiThread(new Runnable() { public void run() {
                                    uiHandler.removeCallbacks(replayRunnable);
                                }});
                            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                // Buffering start -> replay if it takes too long
                                runOnUiThread(new Runnable() { public void run() {
                                    uiHandler.postDelayed(replayRunnable, 20000);
                                }});
                            }
                            Log.d("CHANNEL", "\n" + "\n" + "========= onInfo what=" + what + " extra=" + extra);
                            return false;
                        }
                    });
                }
            });

            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                    // On a playback error: flag it so completion does not queue another replay,
                    // queue a replay in 4 s, flash the info overlay for 2 s if it was hidden, and
                    // re-hide the system UI after 3 s.
                    errorOccurred = true;
                    uiHandler.postDelayed(replayRunnable, 4000);

                    // Only when the overlay is hidden, so an overlay that is already up is not
                    // hidden early by the 2 s timer.
                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        // Using Handler to delay interface switching
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                    Log.d("CHANNEL", "\n" + "\n" + "========= onError what=" + i + " extra=" + i1);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Three seconds after the error the system UI is hidden again through
                            // HomeActivity.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(IjkMobileTvSectionActivity.this);
                                }
                            }, 3000);
                        }
                    });

                    return false;
                }
            });

            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    Log.d("CHANNEL", "\n" + "\n" + "========= onCompletion " + errorOccurred);
                    // Completion queues a restart after 200 ms unless an error already queued one
                    // for this stream.
                    if (!errorOccurred){
                        uiHandler.postDelayed(replayRunnable, 200);
                    }
                }
            });

            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click toggles between the windowed preview and fullscreen.
                    if (!isFullscreen) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });

            categoryList = findViewById(R.id.cat_list);
            channelList = findViewById(R.id.chan_list);
            resolutionView = findViewById(R.id.channel_resolution);
            // The click listener maps row 0 to favourites, row 1 to recents and row i to
            // AppData.categories.get(i - 2), so selecting row 2 matches the first category loaded
            // just below.
            categoryList.setAdapter(new CategoryAdapter(this, AppData.categoryNames()));
            categoryList.setSelection(2);
            channels.clear();

            // Starts with the first category's channels and, when it has any, plays its first one
            // with channelIndex 0.
            CategoryInfo category = AppData.categories.get(0);
            channels.addAll(category.channels);
            channelAdapter = new ChannelListAdapter(this, R.layout.text_item49, channels);
            channelAdapter.notifyDataSetChanged();

            channelList.setAdapter(channelAdapter);
            channelList.requestFocus();
            channelList.setSelection(0);

            if(category.channels != null && !category.channels.isEmpty()){
                channelIndex = 0;
                Channel channel = category.channels.get(0); // Display first channel
                playChannel(channel);
            }

            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Category clicks are ignored while in fullscreen.
                        if (isFullscreen) return;

                        categorySelected = true;

                        // Cleared before the branch; for a locked category the list stays empty
                        // until showLockDialog accepts the PIN.
                        channels.clear();
                        if (i == 0) {
                            showingFavourites = true;
                            showingRecents = false;

                            // Stored favourites are the server prefix plus a channel name; only
                            // those for the current server whose name is still in
                            // Channel.channelsByName are listed, in stored order.
                            Vector<String> favourites = favouritesStore.getAll();

                            for (String favourite : favourites) {
                                try{
                                    if(favourite.startsWith(AppConfig.serverMessage)
                                        && (Channel.channelsByName.get(favourite.substring(AppConfig.serverMessage.length())) != null)){
                                        channels.add(Channel.channelsByName.get(favourite.substring(AppConfig.serverMessage.length())));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if(i == 1){
                            // Recently viewed, newest first
                            showingFavourites = false;
                            showingRecents = true;
                            Vector<String> recents = recentsStore.getAll();
                            // Walks the stored recents backwards so the most recently added
                            // channel comes first; addToRecents skips names already stored, so the
                            // order follows each channel's first viewing.
                            for(int n = recents.size() - 1; n >= 0; n -= 1) {
                                String recent = recents.get(n);
                                if(recent.startsWith(AppConfig.serverMessage)
                                    && (Channel.channelsByName.get(recent.substring(AppConfig.serverMessage.length())) != null)){
                                    channels.add(
                                        Channel.channelsByName.get(
                                            recent.substring(AppConfig.serverMessage.length()
                                    )));
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            showingFavourites = false;
                            showingRecents = false;
                            // Adjusted Index because of Favourites + Recent being added
                            // on top
                            CategoryInfo category = AppData.categories.get(i - 2);

                            // Category names containing "adult" (which also covers "adults")
                            // require the parental PIN before their channels are listed.
                            if (category.name.toLowerCase().contains("adults")
                                    || category.name.toLowerCase().contains("adult")) {
                                showLockDialog(category);
                            } else {
                                channels.addAll(category.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        try {
                            // After any branch the first row becomes the selected channel; an
                            // empty list keeps the previous selection.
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
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // In fullscreen a row click only leaves fullscreen and does not change
                        // channel.
                        if (isFullscreen) {
                            exitFullscreen();
                            return;
                        }
                        // onItemLongClick returns false, so a click can follow a long press; this
                        // flag keeps that click from starting the long-pressed channel.
                        if (longPressActive) return;

                        Channel channel = channels.get(i);
                        channelIndex = i; // Store list index

                        // Same channel as the one playing: go fullscreen or resume instead of restarting
                        if (channel != null && currentChannel != null
                                && ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) || currentChannel.name.equalsIgnoreCase(channel.name))) {
                            // Counts as the same channel when the numbers match and the playing
                            // name contains the clicked name, or when the names match, all
                            // ignoring case; for example playing 5 "Sports HD" and clicking 5
                            // "Sports". A playing stream then goes fullscreen and a stopped one is
                            // resumed without loading a new URL.
                            if(videoView.isPlaying()) {
                                enterFullscreen();
                            } else {
                              videoView.start();
                            }
                            return;
                        }
                        Log.d("Dana", "ijkVideoView Starts ");
                        // Plays the clicked row; channelIndex has already been set to i above.
                        Channel selectedChannel = channels.get(i);
                        playChannel(selectedChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        Log.d("IjkMobileTvSectionAct", "onItemSelected: called...");
                        // D-pad selection only updates selectedChannel, focusedChannel and the
                        // viewing label; it does not start playback.
                        focusedChannel = channels.get(i);
                        selectedChannel = focusedChannel;

                        viewingChannelText.setText(focusedChannel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.d("Dana", "long click pressed");
                    // Set before the dialog opens so the click that may follow this long press is
                    // ignored; each dialog button clears it.
                    longPressActive = true;
                    Channel channel = channels.get(i);

                    if (channel != null) {
                        longPressChannelName = channel.name;
                        // One dialog layout serves three modes chosen by the list mode: remove
                        // from recents, remove from favourites, or add to favourites. It is not
                        // cancelable, so one of its buttons must close it and clear
                        // longPressActive.
                        final Dialog successDialog = new Dialog(IjkMobileTvSectionActivity.this);

                        View root = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        successDialog.setContentView(root);
                        try {
                            successDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        TextView textView = root.findViewById(R.id.fav_text);
                        Button ok = root.findViewById(R.id.dialog_okay);
                        Button cancel = root.findViewById(R.id.dialog_cancel);
                        // Adjust fav/recent dialog text
                        if (showingRecents) {
                            ok.setText(getResources().getString(R.string.remove));
                            textView.setText(getResources().getString(R.string.do_you_want_to_remove_channels)
                                            + longPressChannelName
                                    + getResources().getString(R.string.from_recents));
                            successDialog.setCancelable(false);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Removes the key, then rebuilds the recents list newest
                                        // first in the same way as the category click.
                                        recentsStore.remove(AppConfig.serverMessage+longPressChannelName);
                                        channels.clear();

                                        Vector<String> recents = recentsStore.getAll();
                                        for(int n = recents.size() - 1; n >= 0; n -= 1) {
                                            String recent = recents.get(n);
                                            if(recent.startsWith(AppConfig.serverMessage)&& (Channel.channelsByName.get(recent.substring(AppConfig.serverMessage.length())) != null)){
                                                channels.add(Channel.channelsByName.get(recent.substring(AppConfig.serverMessage.length())));
                                            }
                                        }

                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        channelList.setSelection(0);
                                        longPressActive = false;
                                        if (successDialog.isShowing()) {
                                            successDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        longPressActive = false;
                                        if (successDialog.isShowing()) {
                                            successDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else if (showingFavourites) {
                            ok.setText(getResources().getString(R.string.remove));
                            textView.setText(
                                    getResources().getString(R.string.do_you_want_to_remove_channels)
                                            + longPressChannelName
                                            + getResources().getString(R.string.from_favourites));
                            successDialog.setCancelable(false);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Removes the favourite and rebuilds the list from the
                                        // store in stored order, then confirms with a toast.
                                        favouritesStore.remove(AppConfig.serverMessage+longPressChannelName);
                                        channels.clear();

                                        Vector<String> favourites = favouritesStore.getAll();
                                        for(String favourite : favourites) {
                                            if(favourite.startsWith(AppConfig.serverMessage) && (Channel.channelsByName.get(favourite.substring(AppConfig.serverMessage.length())) != null)){
                                                channels.add(Channel.channelsByName.get(favourite.substring(AppConfig.serverMessage.length())));
                                            }
                                            Log.d("IjkMobileTvSectionAct", "onClick:1 " + favourite);
                                        }
                                        Log.d("IjkMobileTvSectionAct", "onClick: "+channels.size());

                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        categoryList.clearFocus();

                                        Toast.makeText(getBaseContext(),
                                                getResources().getString(R.string.removed_from_favourites),
                                                Toast.LENGTH_LONG
                                        ).show();

                                        longPressActive = false;
                                        if (successDialog.isShowing()) {
                                            successDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        longPressActive = false;
                                        if (successDialog.isShowing()) {
                                            successDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            ok.setText(getResources().getString(R.string.add));
                            textView.setText(getResources().getString(R.string.do_you_want_to_add_channel) + longPressChannelName + getResources().getString(R.string.to_favourite));

                            successDialog.setCancelable(false);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Adds the server prefix plus name only when that key is
                                        // not stored yet, so a channel appears once in favourites;
                                        // a duplicate only shows a toast.
                                        Vector<String> favouritess = favouritesStore.getAll();
                                        if (favouritess.contains(AppConfig.serverMessage+longPressChannelName)) {
                                            Toast.makeText(getBaseContext(),
                                                    getResources().getString(R.string.channel_already_added),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                            Log.d("Dana", "exists");
                                        } else {
                                            Log.d("Dana", "channel is added to Db "+ AppConfig.serverMessage.length()+" "+AppConfig.serverMessage+longPressChannelName);
                                            favouritesStore.add(AppConfig.serverMessage+longPressChannelName);
                                            Toast.makeText(getBaseContext(),
                                                    getResources().getString(R.string.added_to_favourites),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                        longPressActive = false;
                                        if (successDialog.isShowing()) {
                                            successDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        longPressActive = false;
                                        if (successDialog.isShowing()) {
                                            successDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }

                        successDialog.show();
                    }

                    // Returning false lets the normal click handling run as well; longPressActive
                    // keeps that click from playing the channel.
                    return false;
                }
            });

            // Start the EPG refresh Runnable
            new Handler().postDelayed(epgRefreshRunnable, 3000);

            // Fullscreen controls are looked up after the first playChannel call, which does not
            // use them.
            nextButton = findViewById(R.id.next);
            prevButton = findViewById(R.id.prev);
            backArrowLayout = findViewById(R.id.back_arrow_layout);
            backArrowIv = findViewById(R.id.back_arrow_iv);
            textClock = findViewById(R.id.text_clock);

            // The fade animations are shared by all three overlay controls.
            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

            hideHandler = new Handler();

            backArrowIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(isFullscreen) exitFullscreen();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each next or previous press restarts the 5 s hide timer before switching
                    // channel, so the controls stay up while the user keeps pressing.
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, 5000);
                    playNextChannel();
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, 5000);
                    playPreviousChannel();
                }
            });

            long currentTime = System.currentTimeMillis();
            // Runs for every motion event of a gesture. Windowed, the event enters fullscreen; in
            // fullscreen, an event either restarts the 5 s hide timer when the controls are shown
            // or fades them in and arms the timer. So one tap in windowed mode enters fullscreen
            // on the down event and shows the controls on the up event. Returning true consumes
            // the event, so the view's own touch handling does not run.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isFullscreen) {
                        enterFullscreen();
                    } else {
                        if (nextButton.isShown()) { // Controls already shown: restart the hide timer
                            Log.d("ROSS", "it is visible");
                            hideHandler.removeCallbacks(hideControlsRunnable);
                            hideHandler.postDelayed(hideControlsRunnable, 5000);
                        } else {
                            nextButton.startAnimation(fadeInAnim);
                            prevButton.startAnimation(fadeInAnim);
                            backArrowLayout.startAnimation(fadeInAnim);
                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            backArrowLayout.setVisibility(View.VISIBLE);
                            hideHandler.postDelayed(hideControlsRunnable, 5000);
                        }
                    }
                    return true;
                }
            });

            // Layout adjustments for specific screen densities
            DisplayMetrics metrics1 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics1);
            // Hand-tuned layouts for exactly 480 and 560 dpi; dp sizes are multiplied by density,
            // so at 480 dpi (density 3.0) 200 dp becomes 600 px. exitFullscreen repeats these
            // values to restore the windowed layout, and other densities keep the XML layout.
            int dpi1 = metrics1.densityDpi;

            if(dpi1 == 480) {
                ViewGroup.LayoutParams channelListParams = channelList.getLayoutParams();
                channelListParams.width = (int) (200 * metrics1.density);
                channelList.setLayoutParams(channelListParams);

                RelativeLayout.LayoutParams textClockParams = (RelativeLayout.LayoutParams)
                        textClock.getLayoutParams();
                textClockParams.width = (int) (200 * metrics1.density);
                textClockParams.leftMargin = (int) (395 * metrics1.density);
                textClock.setLayoutParams(textClockParams);

                RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams)
                        videoView.getLayoutParams();
                videoViewParams.width = (int) (200 * metrics1.density);
                videoViewParams.height = (int) (106 * metrics1.density);
                videoViewParams.leftMargin = (int) (395 * metrics1.density);
                videoView.setLayoutParams(videoViewParams);

                RelativeLayout.LayoutParams viewingChannelTextParams = (RelativeLayout.LayoutParams)
                        viewingChannelText.getLayoutParams();
                viewingChannelTextParams.width = (int) (200 * metrics1.density);
                viewingChannelTextParams.leftMargin = (int) (395 * metrics1.density);
                viewingChannelText.setLayoutParams(viewingChannelTextParams);
            }
            // At 560 dpi (density 3.5) the preview becomes 945 x 476 px with a 1750 px left
            // margin.
            if(dpi1 == 560) {
                ViewGroup.LayoutParams categoryListParams = categoryList.getLayoutParams();
                categoryListParams.width = (int) (190 * metrics1.density);
                categoryList.setLayoutParams(categoryListParams);

                RelativeLayout.LayoutParams textClockParams = (RelativeLayout.LayoutParams)
                        textClock.getLayoutParams();
                textClockParams.width = (int) (270 * metrics1.density);
                textClockParams.leftMargin = (int) (500 * metrics1.density);
                textClock.setLayoutParams(textClockParams);

                RelativeLayout.LayoutParams channelListParams = (RelativeLayout.LayoutParams)
                        channelList.getLayoutParams();
                channelListParams.width = (int) (275 * metrics1.density);
                channelListParams.leftMargin = (int) (215 * metrics1.density);
                channelList.setLayoutParams(channelListParams);

                RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams)
                        videoView.getLayoutParams();
                videoViewParams.width = (int) (270 * metrics1.density);
                videoViewParams.height = (int) (136 * metrics1.density);
                videoViewParams.leftMargin = (int) (500 * metrics1.density);
                videoView.setLayoutParams(videoViewParams);

                RelativeLayout.LayoutParams viewingChannelTextParams = (RelativeLayout.LayoutParams)
                        viewingChannelText.getLayoutParams();
                viewingChannelTextParams.width = (int) (270 * metrics1.density);
                viewingChannelTextParams.leftMargin = (int) (500 * metrics1.density);
                viewingChannelTextParams.topMargin = (int) (190 * metrics1.density);
                viewingChannelText.setLayoutParams(viewingChannelTextParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opens the dialog that filters all channels by name.
        searchButton = findViewById(R.id.live_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });
    }

    /**
     * Starts a channel: resets progress and error state, cancels pending replays, builds the
     * stream URL and plays it with a fixed User-Agent header. It then makes the channel current,
     * arms the debounced guide request, records it in recents, updates the overlay name and logo,
     * and enters fullscreen if that was requested. A null channel only clears fullscreenRequested.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            if (progressBar != null) progressBar.setProgress(0);

            errorOccurred = false;
            // Cancelling here keeps a replay queued for the previous stream from restarting this
            // one right after it starts.
            uiHandler.removeCallbacks(replayRunnable);
            String streamId = channel.streamId;

            // URL shape: serverMessage + "/" + iboDomain + "/" + macAddress + "/" + streamId, so
            // stream id 42 ends the path with "/42".
            String videoStreamUrl = AppConfig.serverMessage
                    + "/"
                    + iboDomain + "/" + macAddress + "/" + streamId;

            try {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }

                Map<String, String> headers1 = new HashMap<>();
                headers1.put("User-Agent", "cardimumtea");
                videoView.setVideoURI(Uri.parse(videoStreamUrl), headers1);
                videoView.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d("Dana", "ijkVideoView Actually Starts ");
            // currentChannel is set only after the new stream is started; the guide poll, the
            // replay and next/previous all read it.
            currentChannel = channel;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The sample image doubles as the poll-running flag: visible means
                    // epgPollRunnable is still waiting, so only its timer is moved; otherwise a
                    // new poll is posted. Both paths run only on API 26 and later.
                    if (playingSampleImg.getVisibility() == View.VISIBLE) {
                        // poll already running, just restart its timer
                        epgPollStart = SystemClock.uptimeMillis();
                    } else {
                        // first iteration
                        epgRequestDone = false;
                        new Handler().postDelayed(epgPollRunnable, 100);
                        epgPollStart = SystemClock.uptimeMillis();
                        playingSampleImg.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Recents are keyed by channel name with the server prefix.
                addToRecents(channel.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Overlay title in the form number, dot, name, for example "5. Sports HD".
            channelName.setText(channel.number + ". " + channel.name);

            try{
                RequestBuilder<Drawable> out = null;
                // An empty logo URL shows the placeholder drawable; otherwise the URL loads with
                // that same drawable as placeholder and error image.
                if(channel.logoUrl.isEmpty()) {
                    out = Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placefinal2));
                } else {
                    out = Glide.with(this)
                        .load(channel.logoUrl)
                        .placeholder(R.drawable.placefinal2)
                        .error(R.drawable.placefinal2);
                }
                out.into(channelLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Read once here and cleared below whether or not a channel was given.
            if (fullscreenRequested) {
                enterFullscreen();
            }
        }
        fullscreenRequested = false;
    }

    /**
     * Sets the progress bar for one guide entry from its HH:mm start and end texts and the current
     * time, all parsed with epgTimeFormat, so all three land on the same calendar day and only the
     * time of day matters. Example: start 21:00, end 22:30 and now 21:45 give 2,700,000 ms elapsed
     * of a 5,400,000 ms programme, which go to ProgressCalculator. loadEpg calls it for the first
     * entry, and epgRefreshRunnable repeats the same arithmetic every 8 s.
     */
    public final void updateEpgProgress(EpgItem entry) {
        if (entry != null) {
            try {
                Calendar miCal = Calendar.getInstance();
                epgStartText = String.valueOf(entry.startTime);
                nowText = epgTimeFormat.format(miCal.getTime());
                epgEndText = String.valueOf(entry.endTime);
                Date d1 = epgTimeFormat.parse(epgStartText);
                Date d2 = epgTimeFormat.parse(nowText);
                Date d3 = epgTimeFormat.parse(epgEndText);
                int progress;
                if (!(((epgStartText.contains("PM") || epgStartText.contains("pm")) &&
                        (nowText.contains("AM") || nowText.contains("am"))))) {
                    long diff = d2.getTime() - d1.getTime();
                    // Now before the start while the end lies before the start means the programme
                    // crossed midnight and now is past it, so a day is added. Example: start
                    // 23:30, end 00:30, now 00:10 gives -84,000,000 ms, and adding 86,400,000
                    // leaves 2,400,000 ms (40 minutes).
                    if (diff < 0 && d3.before(d1)) {
                        diff += TimeUnit.DAYS.toMillis(1);
                    }
                    // The value is split into hours, minutes and seconds and summed back into
                    // seconds, so elapsed is diff truncated to whole seconds.
                    int diffHours = (int) (diff / (60 * 60 * 1000));
                    int diffMinutes = (int) (diff / (60 * 1000)) % 60;
                    int diffSeconds = (int) (diff / 1000) % 60;
                    String time = diffHours + ":" + diffMinutes + ":" + diffSeconds;

                    long elapsed = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds;

                    // Programme length computed the same way; it is negative when the end time of
                    // day is before the start.
                    long diff1 = d3.getTime() - d1.getTime();
                    int diffHours1 = (int) (diff1 / (60 * 60 * 1000));
                    int diffMinutes1 = (int) (diff1 / (60 * 1000)) % 60;
                    int diffSeconds1 = (int) (diff1 / 1000) % 60;
                    long duration = (TimeUnit.HOURS.toSeconds(diffHours1) + TimeUnit.MINUTES.toSeconds(diffMinutes1) + diffSeconds1) * 1000;
                    long elapsedMillis = elapsed * 1000;
                    // A negative length means the end is past midnight. With lenient parsing
                    // "24:00" becomes the next day's 00:00, so the length is the part before
                    // midnight plus the part after it; 23:30 to 00:30 gives 30 min + 30 min =
                    // 3,600,000 ms.
                    if (duration < 0) {
                        // programme ends after midnight
                        Date midnight = epgTimeFormat.parse("24:00");
                        Date dayStart = epgTimeFormat.parse("00:00");
                        long beforeMidnight = midnight.getTime() - d1.getTime();
                        long overnightDuration = d3.getTime() - dayStart.getTime() + beforeMidnight;
                        progress = progressCalculator.calculate(elapsedMillis, overnightDuration);
                    } else {
                        progress = progressCalculator.calculate(elapsedMillis, duration);
                    }
                } else {
                    // program from yesterday till today
                    long diff = d1.getTime() - d2.getTime();
                    int diffHours = (int) (diff / (60 * 60 * 1000));
                    int diffMinutes = (int) (diff / (60 * 1000)) % 60;
                    int diffSeconds = (int) (diff / 1000) % 60;
                    String time = diffHours + ":" + diffMinutes + ":" + diffSeconds;

                    long elapsed = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds + 24*60*60;

                    long diff1 = d3.getTime() - d1.getTime();
                    int diffHours1 = (int) (diff1 / (60 * 60 * 1000));
                    int diffMinutes1 = (int) (diff1 / (60 * 1000)) % 60;
                    int diffSeconds1 = (int) (diff1 / 1000) % 60;
                    long duration = (TimeUnit.HOURS.toSeconds(diffHours1) + TimeUnit.MINUTES.toSeconds(diffMinutes1) + diffSeconds1 + 24*60*60) * 1000;
                    progress = progressCalculator.calculate(elapsed * 1000, duration);
                }

                progressBar.setProgress(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Requests short guide data for forChannel; when the reply arrives while that channel is still
     * current it fills epgEntries with the first two listings, shows them as current and next,
     * updates the progress bar and writes the current title onto the channel for the list. The
     * current and next fields are cleared at request time, before any reply. It needs dateFormat
     * and timeFormat, which exist only on API 26 and later, and is synchronized on the activity.
     */
    public final synchronized void loadEpg(String url, Channel forChannel) {
        try {
            calendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();

            // Today's date text, passed to EpgItem.parse together with the calendar and the
            // formatters.
            currentDateText = dateFormat.format(nowCalendar.getTime());
            String nowText = timeFormat.format(nowCalendar.getTime());

            if(requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }

            currentEpgTitle = null;
            currentEpgTime = null;
            nextEpgTitle = null;
            nextEpgTime = null;
            nowPlayingTitle = "";

            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response1) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The comparison is by reference: any later playChannel call makes
                            // this reply stale.
                            if (forChannel != currentChannel) return;
                            JSONObject jObj = new JSONObject(response1);
                            JSONArray slots = jObj.getJSONArray("epg_listings");

                            // Cleared only once a reply for the current channel arrives, so the
                            // old entries stay on screen while the request is running.
                            epgEntries.clear();

                            for (int n = 0; n < slots.length(); n++) {
                                JSONObject slot = slots.getJSONObject(n);

                                // EpgItem.parse receives both zones and the formatters and may
                                // return null, which skips the slot. Positions follow the JSON
                                // index n: slot 0 is current and slot 1 next, and the first
                                // non-null slot past index 1 ends the loop. If slot 0 parses to
                                // null, slot 1 becomes entry 0 of epgEntries but is still shown as
                                // next.
                                EpgItem entry = EpgItem.parse(slot, serverZone, localZone, calendar, timeFormatter, currentDateText, dateFormatter);

                                if (entry != null) {
                                    if (n > 1) break; // 2 entries are enough!
                                    epgEntries.add(entry);

                                    if (n == 0) {
                                        currentEpgTitle = entry.title;
                                        currentEpgTime = entry.startTime + " - " + entry.endTime;
                                        updateEpgProgress(entry);
                                    }
                                    if (n == 1) {
                                        nextEpgTitle = entry.title;
                                        nextEpgTime = entry.startTime + " - " + entry.endTime;
                                    }
                                }
                            }

                            epgAdapter.notifyDataSetChanged();

                            epgList.invalidate();

                            // Missing current data blanks the current labels and resets the
                            // progress bar to 0.
                            if (currentProgramTitle != null && currentProgramTime != null
                                    && currentEpgTitle != null && currentEpgTime != null) {
                                currentProgramTitle.setText(currentEpgTitle);
                                currentProgramTime.setText(currentEpgTime);
                                nowPlayingTitle = currentEpgTitle;
                            } else {
                                nowPlayingTitle = currentEpgTitle;
                                currentProgramTitle.setText("");
                                currentProgramTime.setText("");
                                if (progressBar != null) progressBar.setProgress(0);
                            }

                            // The next programme labels are filled or blanked in the same way.
                            if (nextProgramTitle != null && nextProgramTime != null
                                    && nextEpgTitle != null && nextEpgTime != null) {
                                nextProgramTitle.setText(nextEpgTitle);
                                nextProgramTime.setText(nextEpgTime);
                            } else {
                                nextProgramTitle.setText("");
                                nextProgramTime.setText("");
                            }

                            try {
                                // forChannel is the channel the request was made for. Responses
                                // for a channel that is no longer playing are dropped above.
                                if (forChannel != null && channelAdapter != null) {
                                    forChannel.currentProgram = nowPlayingTitle;
                                    channelAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });

            // 4 s timeout, no retries and no cache, so a failed or slow request is dropped until
            // the next poll or refresh sends another.
            strReq.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0f));
            strReq.setShouldCache(false);
            requestQueue.add(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared HH:mm formatter and parser for guide start, end and current times; created with the
     * instance, not in onCreate.
     */
    public SimpleDateFormat epgTimeFormat = new SimpleDateFormat(timeFormatPattern);
    /**
     * Runs 3 s after onCreate and then every 8 s until isDestroyed is set. On API 26 and later,
     * with a playing channel and guide data, it reloads the guide when entry 0's end time equals
     * the current HH:mm, then recomputes the progress bar and epgDuration with the same arithmetic
     * as updateEpgProgress. Without data it only re-posts.
     */
    public Runnable epgRefreshRunnable=new Runnable(){
        public void run(){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (currentChannel == null || epgEntries == null || epgEntries.isEmpty()) {
                        // nothing to update yet, checked again on the next run
                    } else {
                        Log.d("IjkMobileTvSectionAct", "run: called...1");
                        Calendar miCal = Calendar.getInstance();
                        // Plain string comparison of HH:mm texts; an end of "22:30" triggers a
                        // reload on any run that falls within the minute 22:30.
                        if(epgEntries.get(0).endTime.equalsIgnoreCase(epgTimeFormat.format(miCal.getTime()))) {
                            Log.d("IjkMobileTvSectionAct", "run: update please...");
                            //try to call EPG
                            String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                            loadEpg(url, currentChannel);
                        }

                        try {
                            if (!epgEntries.isEmpty()) {
                                Log.d("IjkMobileTvSectionAct", "run: run 222...");

                                epgStartText = String.valueOf(epgEntries.get(0).startTime);

                                nowText = epgTimeFormat.format(miCal.getTime());

                                epgEndText = String.valueOf(epgEntries.get(0).endTime);

                                Date d1 = epgTimeFormat.parse(epgStartText);
                                Date d2 = epgTimeFormat.parse(nowText);
                                Date d3 = epgTimeFormat.parse(epgEndText);
                                int progress;
                                if (!(((epgStartText.contains("PM") || epgStartText.contains("pm")) &&
                                        (nowText.contains("AM") || nowText.contains("am"))))) {
                                    long diff = d2.getTime() - d1.getTime();
                                    if (diff < 0 && d3.before(d1)) {
                                        diff += TimeUnit.DAYS.toMillis(1);
                                    }
                                    int diffHours = (int) (diff / (60 * 60 * 1000));
                                    int diffMinutes = (int) (diff / (60 * 1000)) % 60;
                                    int diffSeconds = (int) (diff / 1000) % 60;
                                    String time = diffHours + ":" + diffMinutes + ":" + diffSeconds;

                                    long elapsed = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds;

                                    long diff1 = d3.getTime() - d1.getTime();
                                    int diffHours1 = (int) (diff1 / (60 * 60 * 1000));
                                    int diffMinutes1 = (int) (diff1 / (60 * 1000)) % 60;
                                    int diffSeconds1 = (int) (diff1 / 1000) % 60;
                                    long duration = (TimeUnit.HOURS.toSeconds(diffHours1) + TimeUnit.MINUTES.toSeconds(diffMinutes1) + diffSeconds1) * 1000;
                                    long elapsedMillis = elapsed * 1000;
                                    if (duration < 0) {
                                        // programme ends after midnight
                                        Date midnight = epgTimeFormat.parse("24:00");
                                        Date dayStart = epgTimeFormat.parse("00:00");
                                        long beforeMidnight = midnight.getTime() - d1.getTime();
                                        long overnightDuration = d3.getTime() - dayStart.getTime() + beforeMidnight;
                                        epgDuration = overnightDuration;
                                        progress = progressCalculator.calculate(elapsedMillis, overnightDuration);
                                    } else {
                                        epgDuration = duration;
                                        progress = progressCalculator.calculate(elapsedMillis, duration);
                                    }
                                } else {
                                    // program from yesterday till today
                                    long diff = d1.getTime() - d2.getTime();
                                    int diffHours = (int) (diff / (60 * 60 * 1000));
                                    int diffMinutes = (int) (diff / (60 * 1000)) % 60;
                                    int diffSeconds = (int) (diff / 1000) % 60;
                                    String time = diffHours + ":" + diffMinutes + ":" + diffSeconds;

                                    long elapsed = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds + 24*60*60;

                                    long diff1 = d3.getTime() - d1.getTime();
                                    int diffHours1 = (int) (diff1 / (60 * 60 * 1000));
                                    int diffMinutes1 = (int) (diff1 / (60 * 1000)) % 60;
                                    int diffSeconds1 = (int) (diff1 / 1000) % 60;
                                    long duration = (TimeUnit.HOURS.toSeconds(diffHours1) + TimeUnit.MINUTES.toSeconds(diffMinutes1) + diffSeconds1 + 24*60*60) * 1000;
                                    epgDuration = duration;
                                    progress = progressCalculator.calculate(elapsed * 1000, duration);
                                }
                                progressBar.setProgress(progress);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }}catch(Exception e){
                    e.printStackTrace();
                }
            // Re-posted after every run, including one that threw, until onDestroy sets
            // isDestroyed.
            if(!isDestroyed) new Handler().postDelayed(epgRefreshRunnable, 8000);
        }
    };

    /**
     * Static bridge used by the search dialog; it forwards to filterChannels.
     */
    public static void searchChannels(IjkMobileTvSectionActivity activity, String inputText) {
        activity.filterChannels(inputText);
    }

    /**
     * Replaces the visible rows with every channel in AppData.allChannels whose name contains the
     * text, ignoring case, so "news" matches "World NEWS HD". Empty text leaves the list
     * unchanged.
     */
    public final void filterChannels(String inputText) {
        try {
            if (inputText.length() != 0) {
                channels.clear();
                for (Channel allchannel : AppData.allChannels) {
                    if (allchannel.name.toLowerCase().contains(inputText.toLowerCase())) {
                        channels.add(allchannel);
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the video view fill its parent with zero margins, moves focus to it and makes both
     * lists unfocusable, so D-pad keys no longer move through the lists. It shows the info overlay
     * and starts the 5 s auto-hide when the overlay was hidden; if it was visible only the
     * interaction time is refreshed. Tablets also re-hide the system UI.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Expand the player to occupy the entire screen
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        videoView.setFocusable(true);

        videoView.requestFocus();

        categoryList.setFocusable(false);
        channelList.setFocusable(false);

        isFullscreen = true;
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {

            lastInteractionTime = SystemClock.uptimeMillis();
        } else {
            controlsHidden = false;
            new Handler().postDelayed(hideInfoRunnable, 1000);
            lastInteractionTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE); // Make sure it is shown initially
        }
        openHomeIfTablet();
    }

    /**
     * Shows a PIN dialog for a locked category. Blank input shows a toast; input equal to
     * AppConfig.parentPassword appends the category's channels to the list and closes the dialog;
     * anything else shows an incorrect-PIN toast and keeps the dialog open. Cancel closes it and
     * leaves the list empty.
     */
    public void showLockDialog(CategoryInfo category) {

        try {
            final Dialog successDialog = new Dialog(IjkMobileTvSectionActivity.this);
            View root = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText pinInput = root.findViewById(R.id.lock_et);
            Button lock_ok = root.findViewById(R.id.lock_ok_button);
            Button cancel = root.findViewById(R.id.lock_cancel_button);

            successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            successDialog.setContentView(root);
            try {
                successDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            } catch (Exception e) {
                e.printStackTrace();
            }
            lock_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pinInput.getText().toString().equals("") || pinInput.getText().toString().trim().isEmpty()) {
                        Toast.makeText(
                                IjkMobileTvSectionActivity.this,
                                getResources()
                                        .getString(R.string.field_cannot_empty),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else if (pinInput.getText().toString().equals(AppConfig.parentPassword)) {
                        // The list is appended to, not replaced, because the category click
                        // cleared channels before opening this dialog.
                        channels.addAll(category.channels);
                        channelAdapter.notifyDataSetChanged();
                        channelList.invalidate();
                        channelList.setSelection(0);
                        if (successDialog.isShowing()) {
                            successDialog.dismiss();
                        }
                    } else {
                        Toast.makeText(
                                IjkMobileTvSectionActivity.this,
                                getResources().getString(R.string.incorrect_pin),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (successDialog.isShowing()) {
                        successDialog.dismiss();
                    }
                }
            });

            successDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playNextChannel() {
        try {
            Channel nextChannel;
            // At the end of the list the current channel is replayed instead of wrapping, which
            // restarts its stream. channelIndex is the current channel's row, or -1 when the list
            // shown does not hold it, so "next" then goes to row 0.
            channelIndex = channels.indexOf(currentChannel);
            if (channelIndex + 1 < channels.size()) {
                channelIndex++;
                nextChannel = channels.get(channelIndex);
            } else {
                nextChannel = currentChannel;
            }
            playChannel(nextChannel);

            // In fullscreen, switching channel shows the info overlay for the new channel and
            // restarts its 5 s auto-hide; windowed, the overlay is left as it is.
            if (isFullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    // Layout is already visible, just update the last interaction time
                    lastInteractionTime=SystemClock.uptimeMillis();
                } else {
                    // Layout is not visible, make it visible and start the hideInfoRunnable
                    controlsHidden = false;
                    new Handler().postDelayed(hideInfoRunnable,1000);
                    lastInteractionTime= SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE); // Make sure it is shown initially
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of playNextChannel without wrapping: at row 0, or when the playing channel is not in
     * the current list (index -1, so -2 < 0), the current channel is replayed. Example: playing
     * row 3 moves to row 2.
     */
    public void playPreviousChannel() {
        try {
            Channel nextChannel;
            channelIndex = channels.indexOf(currentChannel);
            if (channelIndex - 1 >= 0) {
                channelIndex--;
                nextChannel = channels.get(channelIndex);
            } else {
                nextChannel = currentChannel;
            }
            playChannel(nextChannel);

            // Same overlay handling as playNextChannel: shown with a fresh 5 s auto-hide in
            // fullscreen, untouched when windowed.
            if (isFullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    // Layout is already visible, just update the last interaction time
                    lastInteractionTime=SystemClock.uptimeMillis();
                } else {
                    // Layout is not visible, make it visible and start the hideInfoRunnable
                    controlsHidden = false;
                    new Handler().postDelayed(hideInfoRunnable,1000);
                    lastInteractionTime= SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE); // Make sure it is shown initially
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a dialog whose search button rejects blank text with a toast and otherwise closes the
     * dialog and filters the channel list through searchChannels; cancel only closes it.
     */
    public void showSearchDialog() {
        try {
            final Dialog searchDialog = new Dialog(IjkMobileTvSectionActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.live_mobile_search_dialog, null);

            final EditText searchInput = dialogView.findViewById(R.id.search_et);
            Button searchButton = dialogView.findViewById(R.id.search_ok_button);
            Button cancelButton = dialogView.findViewById(R.id.search_cancel_button);

            searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            searchDialog.setContentView(dialogView);
            try {
                searchDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchInput != null && searchInput.getText().toString().trim().isEmpty()) {
                        Toast.makeText(
                                IjkMobileTvSectionActivity.this,
                                getResources().getString(R.string.no_text_found_to_search),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        if (searchDialog.isShowing()) {
                            searchDialog.dismiss();
                        }
                        searchChannels(IjkMobileTvSectionActivity.this,searchInput.getText().toString());
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchDialog.isShowing()) {
                        searchDialog.dismiss();
                    }
                }
            });

            searchDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the server prefix plus the given value to the recents store unless it is already
     * there, so re-watching a channel does not move it to the front; playChannel passes the
     * channel name. Does nothing while recentsStore is null.
     */
    public final void addToRecents(String streamId) {
        try {
            if(recentsStore == null) return;
            Vector<String> recents = recentsStore.getAll();
            if (recents.contains(AppConfig.serverMessage+streamId)) {
                return;
            }
            recentsStore.add(AppConfig.serverMessage+streamId);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the windowed layout: reselects the playing row unless skipSelectionRestore was set,
     * resizes the preview (and the lists at 480 and 560 dpi) to the same dp values as onCreate,
     * gives focus back to the channel list and hides the fullscreen controls. Other densities get
     * a 230 x 116 dp preview and also hide the info overlay.
     */
    public void exitFullscreen() {
        // Restore the player to its original size and position
        if (!skipSelectionRestore) {
            // Restore the highlight to the same position as when entering fullscreen
            try {
                // channelIndex may have moved with next and previous, so the restored highlight
                // follows the channel now playing.
                if (channelIndex < channels.size()) {
                    channelList.setSelection(channelIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        skipSelectionRestore = false;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int dpi = metrics.densityDpi;
        if(dpi == 480) {
            ViewGroup.LayoutParams channelListParams = channelList.getLayoutParams();
            channelListParams.width = (int) (200 * metrics.density);
            channelList.setLayoutParams(channelListParams);

            params.width = (int) (200 * metrics.density);
            params.height = (int) (106 * metrics.density);
            params.leftMargin = (int) (395 * metrics.density);
            // The top margin is set back here because enterFullscreen zeroed it; 50 dp is used at
            // every density.
            params.topMargin = (int) (50 * metrics.density);
            videoView.setLayoutParams(params);

            RelativeLayout.LayoutParams viewingChannelTextParams = (RelativeLayout.LayoutParams)
                    viewingChannelText.getLayoutParams();
            viewingChannelTextParams.width = (int) (200 * metrics.density);
            viewingChannelTextParams.leftMargin = (int) (395 * metrics.density);
            viewingChannelText.setLayoutParams(viewingChannelTextParams);
        } else if (dpi == 560) {
            ViewGroup.LayoutParams categoryListParams = categoryList.getLayoutParams();
            categoryListParams.width = (int) (190 * metrics.density);
            categoryList.setLayoutParams(categoryListParams);

            RelativeLayout.LayoutParams channelListParams = (RelativeLayout.LayoutParams)
                    channelList.getLayoutParams();
            channelListParams.width = (int) (275 * metrics.density);
            channelListParams.leftMargin = (int) (215 * metrics.density);
            channelList.setLayoutParams(channelListParams);

            params.width = (int) (270 * metrics.density);
            params.height = (int) (136 * metrics.density);
            params.leftMargin = (int) (500 * metrics.density);
            params.topMargin = (int) (50 * metrics.density);
            videoView.setLayoutParams(params);

            RelativeLayout.LayoutParams viewingChannelTextParams = (RelativeLayout.LayoutParams)
                    viewingChannelText.getLayoutParams();
            viewingChannelTextParams.width = (int) (270 * metrics.density);
            viewingChannelTextParams.leftMargin = (int) (500 * metrics.density);
            viewingChannelTextParams.topMargin = (int) (190 * metrics.density);
            viewingChannelText.setLayoutParams(viewingChannelTextParams);
        } else {
            params.width = (int) (230 * metrics.density);
            params.height = (int) (116 * metrics.density);
            params.leftMargin = (int) (430 * metrics.density);
            params.topMargin = (int) (50 * metrics.density);
            channelInfoLayout.setVisibility(View.GONE);
            videoView.setLayoutParams(params);
        }

        // Back to the windowed focus rules: the preview gives up focus and D-pad navigation moves
        // between the lists again.
        videoView.clearFocus();
        videoView.setFocusable(false);

        categoryList.setFocusable(true);
        channelList.setFocusable(true);

        isFullscreen = false;

        channelList.requestFocus();

        if (nextButton != null && prevButton != null && backArrowLayout != null) { // If it is not null
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }
        openHomeIfTablet();
    }

    /**
     * Only tablets re-hide the system UI through HomeActivity; on other devices this returns
     * without change.
     */
    public void openHomeIfTablet() {
        if(!isTablet) return;
        HomeActivity.hideSystemUi(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IjkMobileTvSectionAct", "onActivityResult req="+requestCode+", res="+resultCode);
        // For this request code the current channel is restarted; other results are ignored.
        if (requestCode == 12219){
            playChannel(currentChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Setting isDestroyed stops the refresh loop, and the pending replay is cancelled before
        // playback is released.
        isDestroyed = true;
        uiHandler.removeCallbacks(replayRunnable);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, D-pad up plays the next row and down the previous one; the key is still
        // passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
            playPreviousChannel();
        }

        // In fullscreen, back first hides a visible info overlay and leaves fullscreen on the next
        // press, and it is consumed either way; windowed, it finishes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(isFullscreen)
            {
                if(channelInfoLayout.getVisibility() == View.VISIBLE)
                {
                    channelInfoLayout.setVisibility(View.GONE);
                }else
                {
                    exitFullscreen();
                }
                return true;
            }
            else
            {
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set when onPause stopped playback, so onResume knows it has to restart the current channel.
     */
    private boolean playbackStoppedOnPause;

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop comes back through onResume and restarts playback here; after a
        // stop, onRestart runs first, clears the flag and restarts, so the channel is started
        // once.
        if (playbackStoppedOnPause && currentChannel != null) {
            playbackStoppedOnPause = false;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the stall replay so it cannot restart the stream while the activity is paused.
        uiHandler.removeCallbacks(replayRunnable);
        try{
            if (videoView != null) {
                videoView.stopPlayback();
                playbackStoppedOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        playbackStoppedOnPause = false;
        if (currentChannel != null) {
            playChannel(currentChannel);
        }
    }

}
