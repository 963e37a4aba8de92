/*
 * Runs a full-screen live TV screen for phones and tablets. A category list picks which channels
 * fill the channel list, and picking a channel plays its URL in an IjkVideoView with a fixed
 * User-Agent header. visibleChannels is what the channel list adapter shows, and allChannels is
 * the unfiltered copy that search filters from; loading a category, favourites or recents rebuilds
 * both together. controlsVisible switches between a small preview window sized by screen density
 * (hideControls) and full-screen playback with next and previous buttons (showControls), and the
 * touch, click and key handlers route through these two methods. Playback errors, stalls longer
 * than 20 seconds and stream completion replay currentChannel through retryPlayRunnable, and the
 * lifecycle methods stop playback on pause and restart it on resume or restart.
 */
package com.dalvaria.meplayerib4k.M3uTv;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.locale.LocaleHelper;
import app.settings.adapter.EpgAdapter;
import app.settings.adapters.ChannelAdapter;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.ResolutionFormatter;
import app.settings.ProgressCalculator;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.adapters.CategoryAdapter;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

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

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class M3uClassicIjkMobileActivity extends Activity {
    /**
     * Static, so it is shared by every instance of this activity: onCreate creates it only while
     * it is still null, and later instances reuse that store.
     */
    public static FavouritesStore favoritesStore;
    public ZoneId localZone;
    public TextView channelNameText, resolutionView;
    public ListView categoryList, epgList;
    public EpgAdapter epgAdapter;
    /**
     * Backs epgAdapter. progressUpdater treats element 0 as the programme now on air and reads
     * only its startTime and endTime.
     */
    public Vector<EpgItem> programs = new Vector<>();
    public ListView channelList;
    public View infoLayout;
    public SeekBar progressBar;
    /**
     * The row the channel list's selection listener last reported. D-pad focus moves it without
     * playing anything, so it can differ from currentChannel.
     */
    public Channel2 focusedChannel;
    public ChannelAdapter channelAdapter;
    /**
     * The pattern is 24-hour "HH:mm". timeFormatPattern is static, so it is already set when this
     * instance initializer runs even though it is declared further down.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatPattern);
    /**
     * Sets progressBar to how far the current programme has run, using its start and end from
     * programs.get(0) and the device clock. onCreate posts the first run after 3 s. Every run,
     * including one that throws, posts itself again 8 s later until destroyed is true.
     * programLength receives the programme length in ms that the run computed.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // Below API 26, with nothing playing or with an empty EPG vector, the bar keeps
                // its value, but the loop still reschedules itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (currentChannel != null) {
                        if (programs != null) {
                            if (!programs.isEmpty()) {

                                Log.d("IjkMobileTvSectionAct", "run: called...1");


                                Calendar calendarNow = Calendar.getInstance();

                                // This only logs when the first programme's end minute equals the
                                // current minute; no state changes here.
                                if (programs.get(0).endTime.equalsIgnoreCase(timeFormat.format(calendarNow.getTime()))) {
                                    Log.d("IjkMobileTvSectionAct", "run: update please...");
                                }

                                if (!programs.isEmpty()) {
                                    Log.d("IjkMobileTvSectionAct", "run: run 222...");

                                    // All three times go through the same HH:mm format and back,
                                    // so each Date lands on the same reference day. The
                                    // subtractions below therefore give plain time-of-day
                                    // differences in ms.
                                    programStart = String.valueOf(programs.get(0).startTime);
                                    nowTime = timeFormat.format(calendarNow.getTime());
                                    programEnd = String.valueOf(programs.get(0).endTime);

                                    Date startDate = timeFormat.parse(programStart);
                                    Date nowDate = timeFormat.parse(nowTime);
                                    Date endDate = timeFormat.parse(programEnd);

                                    // Chosen when the start string carries a PM marker and the
                                    // current time an AM marker, so the programme is taken to have
                                    // started the evening before.
                                    if ((programStart.contains("PM") || programStart.contains("pm")) && (nowTime.contains("AM") || nowTime.contains("am"))) {

                                        // Here diff is start minus now. For example, a start that
                                        // parses to 23:00 and a now of 01:00 give 22 h = 79,200 s,
                                        // and 86,400 − 79,200 = 7,200 s, which is two hours
                                        // elapsed.
                                        long diff = startDate.getTime() - nowDate.getTime();

                                        int nowHour = (int) (diff / (60 * 60 * 1000));
                                        int nowMin = (int) (diff / (60 * 1000)) % 60;
                                        int nowSec = (int) (diff / 1000) % 60;
                                        String nowTimeDiff = nowHour + ":" + nowMin + ":" + nowSec;

                                        // program started before midnight, so count the elapsed part across the day boundary
                                        long nowLongTimeDiff = 86400L - (TimeUnit.HOURS.toSeconds(nowHour) + TimeUnit
                                                .MINUTES.toSeconds(nowMin) + nowSec);

                                        // For a show crossing midnight, end minus start is
                                        // negative, and a day is added below. For example, a start
                                        // of 23:00 and an end of 02:00 give −21 h; then −75,600 s
                                        // + 86,400 s = 10,800 s, so programMillis is 10,800,000.
                                        long programDiff = endDate.getTime() - startDate.getTime();

                                        int progHour = (int) (programDiff / (60 * 60 * 1000));
                                        int progMin = (int) (programDiff / (60 * 1000)) % 60;
                                        int progSec = (int) (programDiff / 1000) % 60;

                                        long programMillis = (TimeUnit.HOURS.toSeconds(progHour) + TimeUnit
                                                .MINUTES.toSeconds(progMin) + progSec + 86400L) * 1000L;

                                        // This branch always adds a full day to the length,
                                        // whatever the sign of programDiff.
                                        programLength = programMillis;

                                        // Elapsed and total are both passed in ms. The int result
                                        // goes straight to the bar, whose max is set to 100 in
                                        // onCreate.
                                        int progress = progressCalculator.calculate(nowLongTimeDiff * 1000L, programMillis);
                                        progressBar.setProgress(progress);
                                    } else {

                                        // Elapsed time is now minus start. When that is negative
                                        // and the end lies before the start on the clock, the show
                                        // crossed midnight and now is past it, so a day is added.
                                        // For example, start 23:30, end 00:30 and now 00:10 give
                                        // −23 h 20 min + 24 h = 40 min.
                                        long diff = nowDate.getTime() - startDate.getTime();
                                        if (diff < 0 && endDate.before(startDate)) {
                                            diff += TimeUnit.DAYS.toMillis(1);
                                        }

                                        // Splitting into hours, minutes and seconds and summing
                                        // them again gives diff / 1000 truncated to whole seconds.
                                        // This holds for negatives too, because Java's / and %
                                        // both truncate toward zero.
                                        int nowHour = (int) (diff / (60 * 60 * 1000));
                                        int nowMin = (int) (diff / (60 * 1000)) % 60;
                                        int nowSec = (int) (diff / 1000) % 60;
                                        String nowTimeDiff = nowHour + ":" + nowMin + ":" + nowSec;


                                        long nowLongTimeDiff = TimeUnit.HOURS.toSeconds(nowHour) + TimeUnit
                                                .MINUTES.toSeconds(nowMin) + nowSec;

                                        // This is the programme length on the clock, truncated to
                                        // whole seconds. It is negative when the end time is
                                        // earlier than the start time.
                                        long programDiff = endDate.getTime() - startDate.getTime();

                                        int progHour = (int) (programDiff / (60 * 60 * 1000));
                                        int progMin = (int) (programDiff / (60 * 1000)) % 60;
                                        int progSec = (int) (programDiff / 1000) % 60;

                                        long programMillis = (TimeUnit.HOURS.toSeconds(progHour) + TimeUnit
                                                .MINUTES.toSeconds(progMin) + progSec) * 1000L;

                                        // A negative length means the programme wraps past
                                        // midnight, so its length is measured in two parts
                                        // instead.
                                        if (programMillis < 0) {

                                            // program runs past midnight
                                            Date midnightEnd = timeFormat.parse("24:00");
                                            Date midnightStart = timeFormat.parse("00:00");

                                            // With SimpleDateFormat's default lenient parsing,
                                            // "24:00" rolls over to the next midnight, so diff1 is
                                            // start-to-midnight. For example, start 23:30 and end
                                            // 00:30 give 30 min + 30 min = 3,600,000 ms in added.
                                            long diff1 = midnightEnd.getTime() - startDate.getTime();
                                            long added = endDate.getTime() - midnightStart.getTime() + diff1;
                                            programLength = added;

                                            int progress = progressCalculator.calculate(nowLongTimeDiff * 1000L, added);
                                            progressBar.setProgress(progress);
                                        } else {
                                            // For example, start 20:00, end 21:00 and now 20:15
                                            // pass 900,000 ms elapsed out of 3,600,000 ms.
                                            programLength = programMillis;
                                            int progress = progressCalculator.calculate(nowLongTimeDiff * 1000L, programMillis);
                                            progressBar.setProgress(progress);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception r) {
                r.printStackTrace();
            }
            // onDestroy sets destroyed, which ends the loop at the next run. new Handler() binds
            // to the running thread's looper, so reposts stay on the thread that ran the first
            // post.
            if (!destroyed) {
                new Handler().postDelayed(this, 8000L);
            }
        }
    };

    public IjkVideoView videoView;
    public TextView channelTitleView;
    public ImageView channelLogoView;
    /**
     * onCreate writes the display size here, snapped to 1080 or 720 in height and to 1920 or 1280
     * in width. Being static, the values from the latest onCreate are the ones every instance
     * sees.
     */
    public static int screenHeight;
    public static int screenWidth;
    public ZoneId sourceZone;

    static {
        new LinkedList<>();
    }

    public static String dateFormatPattern = "yyyy-MM-dd";
    public static String timeFormatPattern = "HH:mm";
    /**
     * Scratch strings that each progressUpdater run overwrites; only the latest run's values
     * remain.
     */
    public String programStart, nowTime;
    public String programEnd;
    /**
     * The programme length in ms from the latest progress run, including the extra day or the
     * split across midnight when one was applied.
     */
    public long programLength;
    /**
     * Set in onDestroy; progressUpdater checks it before posting itself again.
     */
    public boolean destroyed;
    /**
     * Created in onCreate before progressUpdater's first delayed run, which calls it.
     */
    public ProgressCalculator progressCalculator;

    public M3uClassicIjkMobileActivity() {
        new ArrayList<>();
        new HashMap<>();
    }

    /**
     * A static entry point that runs filterChannels on the given instance; the search dialog's OK
     * button calls it.
     */
    public static void searchChannels(M3uClassicIjkMobileActivity o, String searchStr) {
        o.filterChannels(searchStr);
    }

    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper.
     * Every retry post and removal goes through this one handler, which lets removeCallbacks
     * cancel any pending retry.
     */
    public Handler uiHandler = new Handler();
    /**
     * Replays currentChannel from scratch. It is posted after an error (4 s), on buffering start
     * (20 s) and on completion (200 ms). It is cancelled by rendering or buffering-end info, at
     * the start of playChannel, and in onPause.
     */
    public Runnable retryPlayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    /**
     * Holds the last prepared stream's size as "width x height", for example "1920 x 1080".
     */
    public String resolutionText;
    public LinearLayout backArrowLayout;
    public ImageView backArrowView, nextButton, prevButton;
    public TextClock clockView;
    public ImageButton searchButton;
    public RelativeLayout topLayout;
    public ImageView playingSampleImage;
    /**
     * logoShownTime is the uptime when playChannel last showed playingSampleImage. logoHidden
     * stops hideLogoRunnable from rescheduling once the image is gone.
     */
    public long logoShownTime;
    public boolean logoHidden;
    /**
     * Polls every 100 ms after playChannel shows the sample image, and hides the image once it has
     * been shown for more than 500 ms. A newer playChannel refreshes logoShownTime, which extends
     * the wait.
     */
    public Runnable hideLogoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // For example, a channel started at uptime 10,000 ms is polled at about 10,100,
                // 10,200 and so on, and is hidden at the first poll past 10,500.
                if (SystemClock.uptimeMillis() - logoShownTime > 500) {
                    logoHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                } else {
                    if (!logoHidden) {
                        new Handler().postDelayed(this, 100);
                    }
                }
            } catch (Exception w) {
                w.printStackTrace();
            }
        }
    };
    /**
     * When true, the next hideControls skips moving the list selection back to selectedIndex.
     * hideControls resets it to false each time.
     */
    public boolean suppressHide = false;

    /**
     * Read from a boolean resource, so the value follows the device's resource qualifiers.
     */
    public boolean isTablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.activity_m3u_classic_ijk_mobile);
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // Glide loads the background resource asynchronously into a CustomTarget because the
            // target is a RelativeLayout, not an ImageView. A failed or cleared load falls back to
            // a solid colour.
            Glide.with(M3uClassicIjkMobileActivity.this).load(Integer.valueOf(R.drawable.time_format_background)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    topLayout.setBackground(resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat
                            .getColor(M3uClassicIjkMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat
                            .getColor(M3uClassicIjkMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat
                    .getColor(M3uClassicIjkMobileActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);


        // Both branches keep the screen on and full screen; tablets also hide the action bar and
        // set the decor view's system UI flags.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            updateSystemUi();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // This must exist before progressUpdater's first run, which is posted further down with a
        // 3 s delay.
        progressCalculator = new ProgressCalculator();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // These metrics are only logged here. The same object is filled again later for the
        // density-specific layout.
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Log the current density
        Log.d("IjkMobileTvSectionAct", "metrics density: " + displayMetrics.density);


        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenHeight = w.getDefaultDisplay().getHeight();
        Log.d("IjkMobileTvSectionAct", "Height: " + screenHeight);

        // Heights from 1001 to 1399 snap to 1080, and 651 to 799 snap to 720; others stay as read.
        // For example, 1200 becomes 1080.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }


        screenWidth = w.getDefaultDisplay().getWidth();
        Log.d("IjkMobileTvSectionAct", "Width: " + screenWidth);
        // Widths from 1851 to 1999 snap to 1920, and 1201 to 1349 snap to 1280; others stay as
        // read.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        epgList = findViewById(R.id.short_epg);
        // The adapter holds the same programs Vector that progressUpdater reads, so both see the
        // same EPG entries.
        epgAdapter = new EpgAdapter(programs, M3uClassicIjkMobileActivity.this);
        epgList.setAdapter(epgAdapter);
        playingSampleImage = findViewById(R.id.playing_sample_img);


        // The bar runs 0 to 100; playChannel resets it to 0 on each channel change.
        progressBar = findViewById(R.id.progressBar2);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        TextView channel_full_program = findViewById(R.id.channel_full_program);
        TextView current_program_date_time = findViewById(R.id.current_program_date_time);

        TextView channel_next_full_program = findViewById(R.id.channel_next_full_program);
        TextView next_program_date_time = findViewById(R.id.next_program_date_time);

        channelNameText = findViewById(R.id.viewing_channel_text);
        // The channel info panel. showControls shows it, infoHideRunnable hides it after 5 s
        // without touches, and the error listener flashes it for 2 s.
        infoLayout = findViewById(R.id.channel_info_layout);
        channelLogoView = (ImageView) findViewById(R.id.channel_full_logo);
        channelTitleView = (TextView) findViewById(R.id.channel_full_name);


        // On API 26 and up, sourceZone comes from AppConfig.timeZone and localZone from the device
        // default zone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new SimpleDateFormat(dateFormatPattern);
            new SimpleDateFormat(timeFormatPattern);

            sourceZone = ZoneId.of(AppConfig.timeZone);
            localZone = ZoneId.of(TimeZone.getDefault().getID());

            DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern(timeFormatPattern);
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormatPattern);

            Log.d("IjkMobileTvSectionAct", "onCreate: " + AppConfig.timeZone + " " + sourceZone + " " + localZone);
        }
        try {

            // Reset so the first hideControls restores the list selection.
            suppressHide = false;

            String user = AppConfig.iboDomain;
            String pas = AppConfig.macAddress;

            showingFavourites = false;


            // Only the first instance creates the static store; later ones keep using it.
            if (favoritesStore == null) {
                favoritesStore = new FavouritesStore(this);
            }

            // A fresh HistoryStore on each onCreate; addToRecents skips all work while this is
            // still null.
            recents = new HistoryStore(this);

            videoView = (IjkVideoView) findViewById(R.id.video_window);
            // In preview mode the video view takes no focus, so the D-pad moves through the lists.
            // showControls makes it focusable again.
            videoView.clearFocus();
            videoView.setFocusable(false);

            // Runs when a stream is prepared: it shows the decoded size and registers an info
            // listener on the new player.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {


                    try {
                        // The null check covers a prepare that arrives before resolutionView is
                        // looked up further down in onCreate.
                        if (resolutionView != null) {
                            resolutionText = iMediaPlayer.getVideoWidth() + " x " + iMediaPlayer
                                    .getVideoHeight();
                            resolutionView.setText(resolutionText);
                        }

                        try {
                            String size = ResolutionFormatter.format(iMediaPlayer
                                    .getVideoWidth());
                            if (currentChannel.name.contains("HEVC")) {
                                size = size + "  HEVC";
                            }

                        } catch (Exception u) {
                            u.printStackTrace();
                        }


                    } catch (Exception he) {
                        he.printStackTrace();
                    }

                    // A new info listener is attached on every prepare. It manages the stall timer
                    // for whichever player was just prepared.
                    iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                            switch (what) {


                                // Rendering start, code 10002 and buffering end all mean data is
                                // flowing again, so any pending retry is cancelled.
                                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                case 10002:
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            uiHandler.removeCallbacks(retryPlayRunnable);
                                        }
                                    });
                                    break;
                                }
                                // A buffering start arms a retry in 20 s. If playback recovers
                                // first, one of the cases above removes it.
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            uiHandler.postDelayed(retryPlayRunnable, 20000);
                                        }
                                    });

                                    break;
                                }
                                default: {
                                    break;
                                }

                            }
                            Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                            // Returning false leaves the info event unconsumed.
                            return false;
                        }
                    });


                }
            });
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {


                    // This is set before anything else, so a completion callback that follows this
                    // error does not schedule a second retry; playChannel clears the flag.
                    errorOccurred = true;

                    // An error replays currentChannel after 4 s.
                    uiHandler.postDelayed(retryPlayRunnable, 4000);

                    // The info panel is flashed for 2 s only when it is hidden, so a panel already
                    // shown by showControls is left alone.
                    if (infoLayout.getVisibility() == View.GONE) {

                        infoLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                infoLayout.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                    Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);

                    // HomeActivity.hideSystemUi runs 3 s after the error, from a Handler made on
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(M3uClassicIjkMobileActivity.this);
                                }
                            }, 3000);
                        }
                    });

                    return false;
                }
            });
            // A stream that ends without an error is replayed after 200 ms. After an error, the 4
            // s retry already covers it.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    Log.d("CHANNEL", "\n\n========= onCompletion " + errorOccurred);
                    if (errorOccurred == false) {
                        uiHandler.postDelayed(retryPlayRunnable, 200);
                    }
                }
            });


            // A click toggles between the preview and full-screen playback.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!controlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
            });
            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);
            resolutionView = (TextView) findViewById(R.id.channel_resolution);


            // Positions 0 and 1 of this list are favourites and recents, and AppData.channelGroups
            // starts at position 2, as the click handler's i - 2 shows.
            categoryList.setAdapter(new CategoryAdapter(this, AppData.getCategoryNames()));

            // Position 2 is channel group 0, which is the group loaded just below.
            categoryList.setSelection(2);

            // Both lists are cleared and filled together, so search starts from the same set the
            // list shows.
            visibleChannels.clear();
            allChannels.clear();

            // An empty channelGroups throws here. The outer catch then skips the rest of this try
            // block, including every list listener set below.
            ChannelGroup group = AppData.channelGroups.get(0);


            visibleChannels.addAll(group.channels);
            allChannels.addAll(group.channels);


            // The adapter wraps visibleChannels itself, so each change to that Vector needs
            // notifyDataSetChanged before the list shows it.
            channelAdapter = new ChannelAdapter(M3uClassicIjkMobileActivity.this, R.layout.text_item49,
                    visibleChannels);
            channelAdapter.notifyDataSetChanged();

            channelList.setAdapter(channelAdapter);
            // Focus starts on the channel list, matching the preview mode that hideControls sets
            // up.
            channelList.requestFocus();

            channelList.setSelection(0);

            // The first channel of the first group plays at start-up. selectedIndex 0 makes next
            // and previous step from that row.
            if (group.channels != null && !group.channels.isEmpty()) {

                selectedIndex = 0;
                Channel2 firstChannel = group.channels.get(0);
                playChannel(firstChannel);

            }

            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    try {
                        // While playback is full screen, category taps are ignored.
                        if (controlsVisible) {

                            return;

                        }


                        categorySelected = true;
                        visibleChannels.clear();
                        allChannels.clear();

                        // Favourites are stored as AppConfig.serverMessage followed by the channel
                        // name. Only entries with that prefix are resolved, by looking the
                        // stripped name up in currentChannel.channelsByName.
                        if (i == 0) {
                            //favourites

                            showingFavourites = true;
                            showingRecents = false;

                            // Entries whose name is not found are dropped. Each entry has its own
                            // try, so one failing lookup skips only that entry.
                            Vector<String> f = favoritesStore.getAll();
                            for (String name : f) {
                                try {
                                    if (name.startsWith(AppConfig.serverMessage)) {
                                        if (currentChannel.channelsByName.get(name.substring(AppConfig
                                                .serverMessage.length())) != null) {

                                            visibleChannels.add(currentChannel.channelsByName.get
                                                    (name.substring(AppConfig
                                                    .serverMessage.length())));
                                            allChannels.add(currentChannel.channelsByName.get(name
                                                    .substring(AppConfig
                                                    .serverMessage.length())));

                                        }
                                    }
                                } catch (Exception r) {
                                    r.printStackTrace();
                                }
                            }


                            // setSelection(0) returns the list to the top for the new contents.
                            channelAdapter.notifyDataSetChanged();

                            channelList.invalidate();

                            channelList.setSelection(0);


                        } else if (i == 1) {
                            showingFavourites = false;
                            showingRecents = true;


                            // The loop walks getAll() from the end, so the last stored entry is
                            // listed first. The same prefix and channelsByName lookup as
                            // favourites applies.
                            Vector<String> recntsList = recents.getAll();

                            for (int it = recntsList.size() - 1; it >= 0; it--) {

                                String name = recntsList.get(it);


                                if (name.startsWith(AppConfig.serverMessage)) {

                                    if (currentChannel.channelsByName.get(name.substring(AppConfig
                                            .serverMessage.length())) != null) {

                                        visibleChannels.add(currentChannel.channelsByName.get
                                                (name.substring(AppConfig
                                                .serverMessage.length())));
                                        allChannels.add(currentChannel.channelsByName.get(name
                                                .substring(AppConfig
                                                .serverMessage.length())));

                                    }
                                }
                            }


                            channelAdapter.notifyDataSetChanged();

                            channelList.invalidate();

                            channelList.setSelection(0);


                        } else {
                            showingFavourites = false;
                            showingRecents = false;

                            // The list position maps to a group index: position 2 is group 0,
                            // position 3 is group 1, and so on.
                            ChannelGroup group = AppData.channelGroups.get(i - 2);


                            // A group whose lower-cased name contains "adult" is shown only after
                            // the PIN dialog accepts; until then both lists stay empty.
                            if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase
                                    ().contains("adult")) {
                                showPinDialog(group);

                            } else {

                                visibleChannels.addAll(group.channels);
                                allChannels.addAll(group.channels);


                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        // selectedChannel becomes the first row of the new list. For a PIN-locked
                        // group the list is still empty here, so selectedChannel keeps its old
                        // value.
                        try {
                            if (!visibleChannels.isEmpty()) {
                                selectedChannel = visibleChannels.get(0);


                            }
                        } catch (Exception r) {

                            r.printStackTrace();
                        }


                    } catch (Exception g) {
                        g.printStackTrace();
                    }
                }
            });
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                    try {
                        // In full screen a tap on the list only returns to the preview and plays
                        // nothing.
                        if (controlsVisible) {
                            hideControls();
                            return;
                        }

                        // dialogOpen is set by a long press and cleared by the dialog buttons, so
                        // a click that arrives while the dialog is up is dropped.
                        if (dialogOpen) {
                            return;
                        }


                        // Choosing the channel that is already playing does not restart it
                        Channel2 c = visibleChannels.get(position);

                        // selectedIndex is updated before the same-channel check, so next and
                        // previous step from the tapped row even when playback is not restarted.
                        selectedIndex = position;


                        // A tap counts as the playing channel when its name, ignoring case, equals
                        // the current channel's name. Playback is then not restarted: the controls
                        // are shown, or a stopped player is started.
                        if (c != null && currentChannel != null && currentChannel.name
                                .equalsIgnoreCase(c
                                        .name)) {
                            // If the player is stopped, start() resumes the URI that is already
                            // set instead of loading it again.
                            if (videoView.isPlaying()) {
                                showControls();
                            } else {
                                videoView.start();
                            }
                            return;
                        }

                        Log.d("Tarin", "ijkVideoView Starts ");


                        // A different channel always goes through playChannel, which replaces the
                        // stream and updates currentChannel.
                        Channel2 actChannel = visibleChannels.get(position);
                        playChannel(actChannel);
                    } catch (Exception t) {
                        t.printStackTrace();
                    }
                }
            });

            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    try {
                        Log.d("IjkMobileTvSectionAct", "onItemSelected: called...");
                        // D-pad focus only updates the channel name label and selectedChannel;
                        // playback does not change.
                        focusedChannel = visibleChannels.get(i);
                        selectedChannel = focusedChannel;
                        channelNameText.setText(focusedChannel.name);
                    } catch (Exception r) {
                        r.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long
                        l) {
                    Log.d("Tarin", "long click pressed");

                    // Set before the dialog opens, so the click handler above ignores taps until a
                    // dialog button clears it.
                    dialogOpen = true;

                    Channel2 channel = visibleChannels.get(i);

                    if (channel != null) {
                        // Kept in a field because the dialog's button listeners read the name
                        // later, when they are pressed.
                        longPressedName = channel.name;
                        final Dialog dialog = new Dialog(M3uClassicIjkMobileActivity.this);

                        LayoutInflater inflater = (LayoutInflater) M3uClassicIjkMobileActivity
                                .this.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.app_fav_dialog, null);
                        dialog.requestWindowFeature(1);


                        dialog.setContentView(dialogView);


                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color
                                    .transparent);
                        } catch (Exception y) {
                            y.printStackTrace();
                        }


                        TextView favText = (TextView) dialogView.findViewById(R.id.fav_text);

                        final Button okButton = (Button) dialogView.findViewById(R.id.dialog_okay);
                        final Button exitButton = (Button) dialogView.findViewById(R.id
                                .dialog_cancel);

                        // The dialog has three modes chosen by the current category: remove from
                        // recents, remove from favourites, or add to favourites for any channel
                        // group.
                        if (showingRecents) {
                            okButton.setText(getResources().getString(R.string.remove));
                            favText.setText(getResources().getString(R.string.do_you_want_to_remove_channels) +
                                    longPressedName + getResources().getString(R.string
                                    .from_recents));

                            // The dialog cannot be cancelled, so only its buttons close it, and
                            // those buttons reset dialogOpen.
                            dialog.setCancelable(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {

                                        // The stored key is the prefix plus the name, matching
                                        // what addToRecents wrote. After removal the recents list
                                        // is rebuilt newest-first, as in the category handler.
                                        recents.remove(AppConfig.serverMessage + longPressedName);

                                        visibleChannels.clear();
                                        allChannels.clear();

                                        Vector<String> recntsList = recents.getAll();

                                        for (int it = recntsList.size() - 1; it >= 0; it--) {

                                            String name = recntsList.get(it);
                                            if (name.startsWith(AppConfig.serverMessage)) {
                                                if (currentChannel.channelsByName.get(name
                                                        .substring(AppConfig
                                                                .serverMessage.length())) != null) {

                                                    visibleChannels.add(currentChannel
                                                            .channelsByName.get(name
                                                            .substring(AppConfig
                                                                    .serverMessage.length())));
                                                    allChannels.add(currentChannel.channelsByName
                                                            .get(name.substring(AppConfig
                                                                    .serverMessage.length())));
                                                }
                                            }
                                        }


                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        channelList.setSelection(0);


                                        // dialogOpen is cleared before dismissing, so list taps
                                        // work again as soon as the dialog closes.
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            exitButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        dialogOpen = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception es) {
                                        es.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            if (showingFavourites) {
                                okButton.setText(getResources().getString(R.string.remove));
                                favText.setText(getResources().getString(R.string.do_you_want_to_remove_channels) +
                                        longPressedName + getResources().getString(R.string
                                        .from_favourites));
                                dialog.setCancelable(false);

                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            // The favourite is removed by the same prefixed key it
                                            // was stored under, and the favourites list is then
                                            // rebuilt from the store.
                                            favoritesStore.remove(AppConfig.serverMessage +
                                                    longPressedName);

                                            visibleChannels.clear();
                                            allChannels.clear();

                                            Vector<String> f = favoritesStore.getAll();
                                            for (String name : f) {
                                                // An entry is skipped when it lacks the current
                                                // prefix or its name has no match in
                                                // currentChannel.channelsByName.
                                                if (!name.startsWith(AppConfig.serverMessage) || currentChannel.channelsByName.get(name.substring(AppConfig.serverMessage.length())) == null) {
                                                    continue;
                                                }

                                                visibleChannels.add(currentChannel.channelsByName.get
                                                        (name.substring(AppConfig.serverMessage.length
                                                                ())));
                                                allChannels.add(currentChannel.channelsByName.get
                                                        (name.substring(AppConfig.serverMessage.length
                                                                ())));
                                                Log.d("IjkMobileTvSectionAct", "onClick:1 " + name);

                                            }
                                            Log.d("IjkMobileTvSectionAct", "onClick: " + visibleChannels.size());


                                            channelAdapter.notifyDataSetChanged();
                                            channelList.invalidate();

                                            // Category focus is cleared so the rebuilt channel
                                            // list stays in front.
                                            categoryList.clearFocus();
                                            Toast.makeText(getBaseContext(), getResources()
                                                            .getString(R.string.removed_from_favourites), Toast.LENGTH_LONG)
                                                    .show();
                                            dialogOpen = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception w) {
                                            w.printStackTrace();
                                        }
                                    }
                                });

                                exitButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            dialogOpen = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception es) {
                                            es.printStackTrace();
                                        }
                                    }
                                });

                            } else {
                                okButton.setText(getResources().getString(R.string.add));
                                favText.setText(getResources().getString(R.string.do_you_want_to_add_channel) +
                                        longPressedName + getResources().getString(R.string
                                        .to_favourite));
                                dialog.setCancelable(false);

                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            // The prefixed key is checked first, so adding a
                                            // channel twice only shows the already-added toast.
                                            if (favoritesStore.getAll().contains(AppConfig
                                                    .serverMessage +
                                                    longPressedName)) {
                                                Toast.makeText(getBaseContext(),
                                                        getResources().getString(R.string.channel_already_added),
                                                        Toast.LENGTH_LONG).show();
                                                Log.d("Tarin", "exists");
                                            } else {
                                                Log.d("Tarin", "channel is added to Db " +
                                                        AppConfig.serverMessage.length() + " " +
                                                        AppConfig.serverMessage + longPressedName);
                                                favoritesStore.add(AppConfig.serverMessage +
                                                        longPressedName);

                                                Toast.makeText(getBaseContext(), getResources()
                                                                .getString(R.string.added_to_favourites), Toast.LENGTH_LONG)
                                                        .show();

                                            }

                                            // Whether or not the channel was added, the dialog
                                            // closes and taps are re-enabled.
                                            dialogOpen = false;
                                            // Close dialog
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception we) {
                                            we.printStackTrace();
                                        }
                                    }
                                });

                                exitButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            dialogOpen = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception es) {
                                            es.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        // The dialog opens only when the pressed row holds a channel; otherwise
                        // dialogOpen stays set.
                        dialog.show();
                    }
                    // Returning false reports the long press as not handled.
                    return false;
                }
            });


            // The first progress update runs 3 s after start-up; after that it reposts itself
            // every 8 s.
            new Handler().postDelayed(progressUpdater, 3000);
            nextButton = (ImageView) findViewById(R.id.next);
            prevButton = (ImageView) findViewById(R.id.prev);
            backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_layout);
            backArrowView = (ImageView) findViewById(R.id.back_arrow_iv);
            clockView = (TextClock) findViewById(R.id.text_clock);


            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            // hideControlsRunnable is posted and removed only on this handler. It must exist
            // before the next, previous and touch handlers below run.
            hideHandler = new Handler();


            // The back arrow only acts in full screen, where it returns to the preview.
            backArrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (controlsVisible) {
                            hideControls();
                        }
                    } catch (Exception g) {
                        g.printStackTrace();
                    }
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pressing next removes the pending auto-hide and restarts the 5 s timer, so
                    // the buttons stay up while the user keeps stepping.
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, 5000);

                    playNext();
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This restarts the same 5 s auto-hide timer as next.
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, 5000);

                    playPrevious();
                }
            });


            long currentTime = System.currentTimeMillis();


            // This runs for every MotionEvent of a touch, not once per tap. The first event of a
            // tap in preview calls showControls, which does not show the buttons; a later event of
            // the same tap then finds them hidden and fades them in.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {


                    if (!controlsVisible) {
                        showControls();
                    } else {

                        // When the buttons are already up, a touch only restarts the 5 s auto-hide
                        // timer.
                        if (nextButton.isShown()) {
                            Log.d("Moss", "it is visible");

                            hideHandler.removeCallbacks(hideControlsRunnable);
                            hideHandler.postDelayed(hideControlsRunnable, 5000);
                        } else {
                            // The buttons fade in and are made visible, and the auto-hide is armed
                            // for 5 s.
                            nextButton.startAnimation(fadeInAnim);
                            prevButton.startAnimation(fadeInAnim);
                            backArrowLayout.startAnimation(fadeInAnim);

                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            backArrowLayout.setVisibility(View.VISIBLE);

                            hideHandler.postDelayed(hideControlsRunnable, 5000);
                        }

                    }

                    // Returning true marks each touch event as handled here.
                    return true;


                }
            });


            // Only 480 and 560 dpi get code-set preview sizes here; other densities keep the
            // layout file's values. Sizes are dp multiplied by density.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // At 480 dpi the density is 3.0, so 200 dp becomes 600 px and the 395 dp margin
            // becomes 1185 px.
            if (displayMetrics.densityDpi == 480) {

                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) channelList
                        .getLayoutParams();
                params.width = (int) (200 * displayMetrics.density);
                channelList.setLayoutParams(params);


                RelativeLayout.LayoutParams android = (RelativeLayout.LayoutParams) clockView
                        .getLayoutParams();
                android.width = (int) (200 * displayMetrics.density);
                android.leftMargin = (int) (395 * displayMetrics.density);
                clockView.setLayoutParams(android);


                RelativeLayout.LayoutParams nextLayoutParams = (RelativeLayout.LayoutParams)
                        videoView.getLayoutParams();
                nextLayoutParams.width = (int) (200 * displayMetrics.density);
                nextLayoutParams.height = (int) (106 * displayMetrics.density);
                nextLayoutParams.leftMargin = (int) (395 * displayMetrics.density);
                videoView.setLayoutParams(nextLayoutParams);


                RelativeLayout.LayoutParams apple = (RelativeLayout.LayoutParams) channelNameText
                        .getLayoutParams();
                apple.width = (int) (200 * displayMetrics.density);
                apple.leftMargin = (int) (395 * displayMetrics.density);
                channelNameText.setLayoutParams(apple);


            }

            // At 560 dpi the density is 3.5, so the 270 dp video width becomes 945 px and the 500
            // dp margin becomes 1750 px.
            if (displayMetrics.densityDpi == 560) {

                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) categoryList
                        .getLayoutParams();
                params.width = (int) (190 * displayMetrics.density);
                categoryList.setLayoutParams(params);


                RelativeLayout.LayoutParams android = (RelativeLayout.LayoutParams) clockView
                        .getLayoutParams();
                android.width = (int) (270 * displayMetrics.density);
                android.leftMargin = (int) (500 * displayMetrics.density);
                clockView.setLayoutParams(android);

                RelativeLayout.LayoutParams another = (RelativeLayout.LayoutParams) channelList
                        .getLayoutParams();
                another.width = (int) (275 * displayMetrics.density);
                another.leftMargin = (int) (215 * displayMetrics.density);
                channelList.setLayoutParams(another);


                RelativeLayout.LayoutParams nextLayoutParams = (RelativeLayout.LayoutParams)
                        videoView.getLayoutParams();
                nextLayoutParams.width = (int) (270 * displayMetrics.density);
                nextLayoutParams.height = (int) (136 * displayMetrics.density);
                nextLayoutParams.leftMargin = (int) (500 * displayMetrics.density);
                videoView.setLayoutParams(nextLayoutParams);


                RelativeLayout.LayoutParams apple = (RelativeLayout.LayoutParams) channelNameText
                        .getLayoutParams();
                apple.width = (int) (270 * displayMetrics.density);
                apple.leftMargin = (int) (500 * displayMetrics.density);
                apple.topMargin = (int) (190 * displayMetrics.density);
                channelNameText.setLayoutParams(apple);


            }


        } catch (Exception io) {
            io.printStackTrace();
        }


        // This is outside the try above, so the search button is wired even when the setup before
        // it threw.
        searchButton = (ImageButton) findViewById(R.id.live_search_button);


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

    }

    /**
     * Asks for a PIN before filling the lists with a locked group. The category click has already
     * cleared both lists, so cancelling or a wrong PIN leaves them empty.
     */
    public void showPinDialog(ChannelGroup group) {
        try {
            // Create custom dialog object
            final Dialog dialog = new Dialog(M3uClassicIjkMobileActivity.this);
            LayoutInflater inflater = (LayoutInflater) M3uClassicIjkMobileActivity.this
                    .getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.lock_dialog, null);

            final EditText editText = (EditText) dialogView.findViewById(R.id.lock_et);
            final Button okButton = (Button) dialogView.findViewById(R.id.lock_ok_button);
            final Button cancelButton = (Button) dialogView.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(1);

            dialog.setContentView(dialogView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Empty input shows a toast and keeps the dialog open without comparing
                    // anything.
                    if (editText.getText().toString().equals("") || editText.getText().toString().isEmpty()) {
                        Toast.makeText(M3uClassicIjkMobileActivity.this, getResources().getString(R.string
                                .field_cannot_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The input is trimmed and then compared exactly with
                    // AppConfig.parentPassword.
                    boolean isPinCorrect = editText.getText().toString().trim().equals(AppConfig
                            .parentPassword);

                    if (isPinCorrect) {

                        // Both lists receive only this group, because the category click cleared
                        // them before opening the dialog.
                        visibleChannels.addAll(group.channels);
                        allChannels.addAll(group.channels);


                        channelAdapter.notifyDataSetChanged();
                        channelList.invalidate();
                        channelList.setSelection(0);

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                    } else {

                        // A wrong PIN keeps the dialog open so the user can try again.
                        Toast.makeText(M3uClassicIjkMobileActivity.this, getResources().getString(R.string
                                .incorrect_pin), Toast.LENGTH_SHORT).show();

                    }
                }
            });

            // Cancel closes the dialog and leaves the channel list empty.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        } catch (Exception s) {
            s.printStackTrace();
        }
    }


    /**
     * Rebuilds visibleChannels from allChannels, keeping names that contain searchVal while
     * ignoring case. For example, "news" keeps "Sports News".
     */
    public final void filterChannels(String searchVal) {
        try {
            // An empty string returns at once, so the current filter, if any, stays.
            if (searchVal.length() == 0) {
                return;
            }
            visibleChannels.clear();

            // allChannels is not changed, so a later search filters the full category again rather
            // than the previous result.
            for (Channel2 channel : allChannels) {
                if (channel.name.toLowerCase().contains(searchVal.toLowerCase())) {
                    visibleChannels.add(channel);
                }
            }
            channelAdapter.notifyDataSetChanged();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Switches playback to the given channel and updates the header, logo, recents and error
     * state. A null channel changes nothing except clearing showControlsAfterPlay.
     */
    public void playChannel(Channel2 channel) {

        if (channel != null) {

            if (progressBar != null) {
                progressBar.setProgress(0);
            }

            // The header shows a 1-based number, so selectedIndex 4 displays as "5. name".
            int sess = selectedIndex + 1;

            // The error flag and any pending retry from the previous stream are cleared first, so
            // they cannot restart or block the new one.
            errorOccurred = false;


            uiHandler.removeCallbacks(retryPlayRunnable);


            String foundUrl = channel.url;


            try {
                // Playback is stopped only when the player reports playing, before the new URI is
                // set.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();


                }
                // Every stream request carries this fixed User-Agent header.
                Map<String, String> map = new HashMap<String, String>();
                map.put("User-Agent", "cardimumtea");
                videoView.setVideoURI(Uri.parse(foundUrl),
                        map);
                videoView.start();
            } catch (Exception o) {
                o.printStackTrace();
            }

            Log.d("Tarin", "ijkVideoView Actually Starts ");


            // currentChannel is set only after playback was requested. Retries, favourites and
            // recents lookups all read it from here on.
            currentChannel = channel;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // If the sample image is already up, only its timer is refreshed. Otherwise it
                    // is shown and a single hideLogoRunnable poll chain is started.
                    if (playingSampleImage.getVisibility() == View.VISIBLE) {

                        logoShownTime = SystemClock.uptimeMillis();

                    } else {
                        logoHidden = false;
                        new Handler().postDelayed(hideLogoRunnable, 100);
                        logoShownTime = SystemClock.uptimeMillis();

                        playingSampleImage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }

            try {
                // Each played channel is recorded in recents; addToRecents skips names already
                // stored.
                addToRecents(channel.name);

            } catch (Exception o) {
                o.printStackTrace();
            }

            channelTitleView.setText(sess + ". " + channel.name);


            try {
                // An empty logo loads the placeholder directly. A failing URL also falls back to
                // the placeholder through error().
                if (channel.logo.isEmpty()) {
                    Glide.with(M3uClassicIjkMobileActivity.this).load(Integer.valueOf(R.drawable
                            .placefinal2)).into(channelLogoView);

                } else
                    Glide.with(M3uClassicIjkMobileActivity.this)
                            .load(channel.logo).placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2)
                            .into(channelLogoView);
            } catch (Exception y) {
                y.printStackTrace();
            }

            // showControlsAfterPlay is read once and then cleared below, whether or not a channel
            // was given.
            if (showControlsAfterPlay) {
                showControls();
            }
        }

        showControlsAfterPlay = false;
    }

    public void updateSystemUi() {

    }

    /**
     * Fades out and hides only the next, previous and back buttons; the video stays full screen
     * and controlsVisible stays true.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {

            Log.d("Moss", "here");
            // If the preview is already back, the buttons are gone, so nothing is animated.
            if (controlsVisible) {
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
     * Enters full-screen playback: the video fills the parent, focus moves to it, and the info
     * panel is shown with its 5 s auto-hide.
     */
    public void showControls() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Margins are zeroed because the preview layout sets left and top margins that would
        // otherwise offset the full-size view.
        RelativeLayout.LayoutParams nextLayoutParams = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        nextLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        nextLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        nextLayoutParams.alignWithParent = true;
        nextLayoutParams.leftMargin = 0;
        nextLayoutParams.topMargin = 0;
        nextLayoutParams.rightMargin = 0;
        videoView.setLayoutParams(nextLayoutParams);

        // The lists give up focus so the D-pad reaches onKeyDown, where up and down change
        // channel.
        videoView.setFocusable(true);
        videoView.requestFocus();
        categoryList.setFocusable(false);
        channelList.setFocusable(false);


        controlsVisible = true;


        // A visible panel only gets its touch time refreshed. A hidden one is shown and a new
        // infoHideRunnable poll chain is started.
        if (infoLayout.getVisibility() == View.VISIBLE) {
            lastTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(infoHideRunnable, 1000);
            lastTouchTime = SystemClock.uptimeMillis();

            infoLayout.setVisibility(View.VISIBLE);
        }

        updateSystemUi();
    }

    /**
     * Steps to the next row of visibleChannels and plays it. At the last row it replays
     * currentChannel instead; for example, selectedIndex 9 of 10 rows restarts the same channel.
     */
    public void playNext() {
        try {
            Channel2 nextChannel = currentChannel;

            // With selectedIndex at −1 this picks row 0.
            if (selectedIndex + 1 < visibleChannels.size()) {
                nextChannel = visibleChannels.get(selectedIndex + 1);
                selectedIndex++;
            }

            playChannel(nextChannel);

            // In full screen the info panel is shown again, or kept up, for the new channel.
            if(controlsVisible){
                if (infoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();

                    infoLayout.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Steps to the previous row. At row 0 or below it replays currentChannel without moving
     * selectedIndex.
     */
    public void playPrevious() {
        try {
            Channel2 prevChannel = currentChannel;

            // For example, selectedIndex 3 plays row 2 and becomes 2.
            if (selectedIndex - 1 >= 0) {
                prevChannel = visibleChannels.get(selectedIndex - 1);
                selectedIndex--;
            }

            playChannel(prevChannel);


            if(controlsVisible){
                if (infoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();

                    infoLayout.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns from full screen to the preview: it restores the list selection, applies the
     * density-specific preview size, moves focus back to the channel list and hides the buttons.
     */
    public void hideControls() {
        // The bounds check keeps setSelection away from a stale index after the list shrank, for
        // example after a search.
        if (!suppressHide) {
            try {
                if (selectedIndex < visibleChannels.size()) {
                    channelList.setSelection(selectedIndex);
                }
            } catch (Exception r) {
                r.printStackTrace();
            }
        }
        suppressHide = false;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams nextLayoutParams;
        // 480 and 560 dpi repeat the sizes set in onCreate and add a 50 dp top margin. Any other
        // density gets a 230 × 116 dp window and also hides the info panel.
        switch (displayMetrics.densityDpi) {
            case 480:
                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) channelList
                        .getLayoutParams();
                params.width = (int) (200 * displayMetrics.density);
                channelList.setLayoutParams(params);

                nextLayoutParams = (RelativeLayout.LayoutParams) videoView
                        .getLayoutParams();
                nextLayoutParams.width = (int) (200 * displayMetrics.density);
                nextLayoutParams.height = (int) (106 * displayMetrics.density);
                nextLayoutParams.leftMargin = (int) (395 * displayMetrics.density);
                nextLayoutParams.topMargin = (int) (50 * displayMetrics.density);
                videoView.setLayoutParams(nextLayoutParams);


                RelativeLayout.LayoutParams channelLp = (RelativeLayout.LayoutParams)
                        channelNameText.getLayoutParams();
                channelLp.width = (int) (200 * displayMetrics.density);
                channelLp.leftMargin = (int) (395 * displayMetrics.density);
                channelNameText.setLayoutParams(channelLp);

                break;
            case 560:
                ViewGroup.LayoutParams params2 = (ViewGroup.LayoutParams) categoryList
                        .getLayoutParams();
                params2.width = (int) (190 * displayMetrics.density);
                categoryList.setLayoutParams(params2);


                RelativeLayout.LayoutParams another = (RelativeLayout.LayoutParams) channelList
                        .getLayoutParams();
                another.width = (int) (275 * displayMetrics.density);
                another.leftMargin = (int) (215 * displayMetrics.density);
                channelList.setLayoutParams(another);


                nextLayoutParams = (RelativeLayout.LayoutParams) videoView
                        .getLayoutParams();
                nextLayoutParams.width = (int) (270 * displayMetrics.density);
                nextLayoutParams.height = (int) (136 * displayMetrics.density);
                nextLayoutParams.leftMargin = (int) (500 * displayMetrics.density);
                nextLayoutParams.topMargin = (int) (50 * displayMetrics.density);
                videoView.setLayoutParams(nextLayoutParams);


                RelativeLayout.LayoutParams apple = (RelativeLayout.LayoutParams)
                        channelNameText.getLayoutParams();
                apple.width = (int) (270 * displayMetrics.density);
                apple.leftMargin = (int) (500 * displayMetrics.density);
                apple.topMargin = (int) (190 * displayMetrics.density);
                channelNameText.setLayoutParams(apple);


                break;
            // At density 2.0, for example, this is 460 × 232 px at an 860 px left margin.
            default:
                nextLayoutParams = (RelativeLayout.LayoutParams) videoView
                        .getLayoutParams();
                nextLayoutParams.width = (int) (230 * displayMetrics.density);
                nextLayoutParams.height = (int) (116 * displayMetrics.density);
                nextLayoutParams.leftMargin = (int) (430 * displayMetrics.density);
                nextLayoutParams.topMargin = (int) (50 * displayMetrics.density);
                infoLayout.setVisibility(View.GONE);
                videoView.setLayoutParams(nextLayoutParams);
                break;
        }

        // Focus goes back to the lists so the D-pad moves through channels instead of reaching the
        // video view.
        videoView.clearFocus();
        videoView.setFocusable(false);
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        controlsVisible = false;
        channelList.requestFocus();


        // The null checks allow this to run before onCreate has looked up the buttons.
        if (nextButton != null && prevButton != null && backArrowLayout != null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }

        updateSystemUi();
    }

    /**
     * True only while a long-press dialog is open; the channel click handler ignores taps while it
     * is set.
     */
    public boolean dialogOpen = false;
    /**
     * The row of visibleChannels that next and previous step from. It is −1 until a channel is
     * chosen, so the first next picks row 0.
     */
    public int selectedIndex = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IjkMobileTvSectionAct", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        // Only this request code replays the current channel; the result code is not checked.
        if (requestCode == GO_TO_VIDEO_CODE) {
            playChannel(currentChannel);
        }
    }


    /**
     * visibleChannels is the adapter's live data, possibly filtered; allChannels is the full
     * category that filterChannels reads.
     */
    public Vector<Channel2> visibleChannels = new Vector<>();
    public Vector<Channel2> allChannels = new Vector<>();
    /**
     * Set by the error listener and cleared by playChannel; while set, completion does not
     * schedule a retry.
     */
    public boolean errorOccurred;

    /**
     * Asks for a search term and applies it with filterChannels.
     */
    public void showSearchDialog() {

        try {
            // Create custom dialog object
            final Dialog dialog = new Dialog(M3uClassicIjkMobileActivity.this);
            LayoutInflater inflater = (LayoutInflater) M3uClassicIjkMobileActivity.this
                    .getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.live_mobile_search_dialog, null);

            final EditText editText = (EditText) dialogView.findViewById(R.id.search_et);
            final Button okButton = (Button) dialogView.findViewById(R.id.search_ok_button);
            final Button cancelButton = (Button) dialogView.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(1);

            dialog.setContentView(dialogView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Empty input shows a toast and keeps the dialog open.
                    if (editText != null) {
                        if (editText.getText().toString().isEmpty()) {
                            Toast.makeText(M3uClassicIjkMobileActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The dialog is dismissed before filtering, and the text is read from the
                    // still-referenced EditText afterwards.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    searchChannels(M3uClassicIjkMobileActivity.this, editText.getText().toString());
                }
            });


            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();

        } catch (Exception t) {
            t.printStackTrace();
        }

    }


    /**
     * Stores the name with the AppConfig.serverMessage prefix, the same key format the favourites
     * and recents lists strip off.
     */
    public final void addToRecents(String name) {
        try {
            if (recents != null) {
                // A name already present is not added again, so it keeps its original place in the
                // history.
                if (!recents.getAll().contains(AppConfig.serverMessage + name)) {
                    recents.add(AppConfig.serverMessage + name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are read, makes every getResources call in this
        // activity use LocaleHelper's context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Marks that onPause stopped the stream, so onResume knows to replay it.
     */
    private boolean stoppedInPause;

    @Override
    public void onPause() {
        super.onPause();
        // The pending retry is removed so it cannot restart playback while the activity is in the
        // background.
        uiHandler.removeCallbacks(retryPlayRunnable);
        stoppedInPause = true;
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override public void onResume() {

        super.onResume();
        // Replays only after a pause stopped playback and a channel has been played.
        if (stoppedInPause && currentChannel != null) {
            stoppedInPause = false;
            playChannel(currentChannel);
        }
    }

    @Override public void onRestart() {
        super.onRestart();
        // On return from stopped, the channel is replayed here and the flag cleared, so the
        // onResume that follows does not start it a second time.
        if (currentChannel != null) {
            playChannel(currentChannel);
        }
        stoppedInPause = false;
    }

    @Override public void onDestroy() {
        // Set before stopping, so progressUpdater's next run does not repost itself.
        destroyed = true;
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }


    @Override public boolean onKeyDown(int keyCode, KeyEvent event1) {

        // Up and down change channel only in full screen; up plays the next row and down the
        // previous. The key still goes on to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            if (controlsVisible) {
                playNext();
            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (controlsVisible) {
                playPrevious();
            }

        }

        // Back in the preview finishes the activity. In full screen, the first press hides a
        // visible info panel and the next press returns to the preview.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // while the controls are shown, back hides them instead of leaving
            if (controlsVisible) {
                if (infoLayout.getVisibility() == View.VISIBLE) {
                    infoLayout.setVisibility(View.GONE);
                } else {
                    hideControls();
                }
                return true;
            }
            finish();

        }

        return super.onKeyDown(keyCode, event1);

    }

    /**
     * True while playback is full screen. It decides what taps, keys and category clicks do.
     */
    public boolean controlsVisible;
    public boolean categorySelected;
    /**
     * These mark whether the list shows favourites or recents; the long-press dialog picks its
     * mode from them.
     */
    public boolean showingFavourites;
    public boolean showingRecents;
    /**
     * The name of the last long-pressed channel, read by the dialog's button listeners.
     */
    public String longPressedName = "";

    /**
     * Recently played channels, stored with the prefix; created in onCreate.
     */
    public HistoryStore recents;
    public boolean infoHidden = false;
    public long lastTouchTime;
    /**
     * Polls every second and hides the info panel once more than 5 s have passed since
     * lastTouchTime. For example, shown at t = 0, it stays at the 5 s poll, where the gap is not
     * yet over 5000 ms, and hides at about 6 s.
     */
    public Runnable infoHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A refreshed lastTouchTime lets the poll continue, which is how repeated
                // showControls calls keep the panel up.
                if (SystemClock.uptimeMillis() - lastTouchTime > 5000) {
                    infoHidden = true;
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }

                } else {
                    if (!infoHidden) {
                        new Handler().postDelayed(this, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * playChannel calls showControls when this is true and then clears it.
     */
    public boolean showControlsAfterPlay;
    private static final int GO_TO_VIDEO_CODE = 12219;

    /**
     * The channel last passed to playChannel. Retries, lifecycle replays and the channelsByName
     * lookups for favourites and recents all use it.
     */
    public Channel2 currentChannel;
    public Channel2 selectedChannel;

    /**
     * Loaded in onCreate; they stay null until then, and the touch handler and
     * hideControlsRunnable use them.
     */
    public Animation fadeOutAnim = null, fadeInAnim = null;
    public Handler hideHandler = null;

}
