/*
 * Lists channels grouped into categories, plays the chosen stream with ExoPlayer in a small
 * preview surface, and can switch that surface to fill the screen. The category and channel lists
 * share visibleChannels, which the ChannelAdapter renders, while allChannels keeps the unfiltered
 * view for the search dialog. Favourites and recents are stored as AppConfig.serverMessage plus a
 * channel name and resolved back through Channel2.channelsByName. Every play request goes through
 * playChannel, which hands the URL to playUrl, refreshes the info overlay and records the channel
 * in recents. Delayed Runnables on main-thread Handlers drive the timed UI, and the EPG, loading
 * and info-overlay ones repost themselves until a condition is met. The player is built lazily and
 * released in onPause and onDestroy, so after a pause the next playUrl call builds a new one.
 */
package com.dalvaria.meplayerib4k.M3uTv;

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
import android.view.SurfaceView;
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

import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.TrackItem;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapters.ChannelAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.listener.PlayerEventListener;
import app.settings.listener.PlayerVideoListener;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;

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
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class M3uClassicExoMobileActivity extends Activity {

    /**
     * Static, so every instance sees the values from the most recent onCreate. onCreate snaps
     * sizes near common panel resolutions to 1080/720 high and 1920/1280 wide, and otherwise
     * stores the raw display size.
     */
    public static int screenHeight, screenWidth;

    static {
        new LinkedList<>();
    }

    public RelativeLayout topLayout;

    /**
     * Built lazily by playUrl and set back to null by releasePlayer, so code touching it outside
     * playUrl has to allow for a released player after onPause.
     */
    public ExoPlayer player;
    public DefaultTrackSelector trackSelector;
    /**
     * Gate read by playUrl: the new media source is set and prepared only while this is true.
     * onPause clears it, and onResume and onActivityResult set it again.
     */
    public boolean playWhenReady;
    public int currentWindow;

    public boolean isTablet;

    /**
     * Static and created by the first instance only, so later instances reuse the same store. Its
     * entries are AppConfig.serverMessage followed by a channel name.
     */
    public static FavouritesStore favourites;

    public ListView channelList, categoryList, shortEpgList;
    public static String dateFormat = "yyyy-MM-dd";
    public static String timeFormat = "HH:mm";
    public ChannelAdapter channelAdapter;
    /**
     * This is the Vector handed to ChannelAdapter, so it must be changed in place with clear/add
     * and followed by notifyDataSetChanged. Assigning a new Vector would leave the adapter showing
     * the old one. Positions from list callbacks index into it.
     */
    public Vector<Channel2> visibleChannels = new Vector<>();

    /**
     * Formats and parses the "HH:mm" clock strings used by the EPG progress calculation.
     */
    public SimpleDateFormat timeFormatter;
    /**
     * Holds the full channel set of the current category, favourites or recents view.
     * filterChannels searches this, so narrowing visibleChannels does not lose channels for the
     * next query.
     */
    public Vector<Channel2> allChannels = new Vector<>();

    /**
     * Tracks the highlighted row. It is set to the first visible channel after a category change
     * and to the focused row in onItemSelected. Playback itself follows nowPlaying.
     */
    public Channel2 selectedChannel;

    // live search
    public ImageButton searchButton;

    /**
     * Per-instance history store. playChannel adds each played channel to it, keyed like
     * favourites with the AppConfig.serverMessage prefix.
     */
    public HistoryStore recents;
    public String lastUrl;
    public TextView channelNameText, resolutionText, viewingChannelText;
    public View channelInfoLayout;
    /**
     * Set in onDestroy. The EPG progress loop checks it before reposting itself, and that check is
     * what ends the loop.
     */
    public boolean destroyed;

    public ImageView channelLogo,
            playingSampleImage;
    /**
     * loadTracks replaces these with new lists on every call, so any reference kept to an earlier
     * list keeps the previous stream's tracks.
     */
    public ArrayList<TrackItem> videoTracks, audioTracks, subtitleTracks;
    public SeekBar progressBar;
    /**
     * Stops the loading-overlay poll once it has hidden the overlay. playChannel clears it before
     * scheduling a new poll.
     */
    public boolean spinnerDone;
    /**
     * One-shot flag read by hideControls: when true, that call skips restoring the list selection,
     * and it then resets the flag to false.
     */
    public boolean suppressSelection = false;

    public boolean categoryChanged;
    /**
     * Index into visibleChannels of the channel last chosen by click, playNext or playPrevious,
     * and -1 before the first play. It is not remapped when visibleChannels is rebuilt, so after a
     * category change or a search it indexes the new list.
     */
    public int selectedPosition = -1;
    /**
     * inputBlocked is true while a long-press dialog is open and makes channel clicks return
     * early. The two view flags record which of the first two category rows is shown, and they
     * pick the long-press dialog's mode.
     */
    public boolean inputBlocked = false, showingFavourites = false, showingRecents = false;
    /**
     * The name is captured on long-press. The dialog buttons read this field when clicked, not
     * whatever row is focused at that moment.
     */
    public String selectedName = "";
    public boolean controlsHidden = false;
    /**
     * Polls once per second and hides the channel info overlay once more than 5000 ms have passed
     * since lastInteractionTime. An interaction only moves the timestamp, so the hide point
     * slides: an interaction at t=0 and another at t=3000 hide the overlay at the first check
     * after t=8000.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastInteractionTime > 5000) {

                    controlsHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else if (!controlsHidden) {
                    // Once controlsHidden is true, the else-if no longer reposts. A later show
                    // therefore has to clear the flag and post a new run to restart the timer.
                    Handler ha = new Handler();
                    ha.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * fullscreen says the surface currently fills the window, and it changes what clicks, touches,
     * D-pad keys and Back do. startFullscreen is a one-shot request that playChannel honours and
     * then clears.
     */
    public boolean fullscreen, startFullscreen;
    public ImageView nextImage, prevImage;
    public LinearLayout backArrowLayout;
    public ImageView backArrowImage;
    public TextClock clock;



    /**
     * Uptime of the last overlay interaction, which hideControlsRunnable compares against its 5000
     * ms limit.
     */
    public long lastInteractionTime;
    public Animation fadeOut = null;
    public Animation fadeIn = null;
    /**
     * A separate Handler, so the arrow timer can be cancelled with removeCallbacks without
     * touching the other delayed Runnables.
     */
    public Handler arrowsHandler = null;
    /**
     * Fades out and hides the next, previous and back-arrow views, but only while fullscreen;
     * hideControls hides them itself when leaving fullscreen. It does not repost itself, so every
     * show has to post it again.
     */
    public Runnable hideArrowsRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("ArrowDebug", "here");
            if (fullscreen) {
                nextImage.startAnimation(fadeOut);
                prevImage.startAnimation(fadeOut);
                backArrowLayout.startAnimation(fadeOut);
                nextImage.setVisibility(View.GONE);
                prevImage.setVisibility(View.GONE);
                backArrowLayout.setVisibility(View.GONE);
            }
        }
    };

    public M3uClassicExoMobileActivity() {

        super();
        // Built from the static timeFormat at construction, so changing timeFormat afterwards does
        // not affect this instance.
        timeFormatter = new SimpleDateFormat(timeFormat);

        // updates the programme progress bar of the playing channel every 8 seconds
        epgProgressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The work runs on API 26+ only, and only with a playing channel and at least
                    // one EPG entry; otherwise the run just reschedules. The first entry is taken
                    // as the programme now on air.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nowPlaying != null
                            && epgEntries != null && !epgEntries.isEmpty()) {
                        Log.d("ExoMobileChannelsAct", "run: called...1");
                        Calendar cal = Calendar.getInstance();

                        // This only logs when the clock equals the current entry's end time.
                        // Nothing here advances epgEntries.
                        if (epgEntries.get(0).endTime.equalsIgnoreCase(timeFormatter.format(cal.getTime()))) {
                            Log.d("ExoMobileChannelsAct", "run: update please...");
                        }
                        if (!epgEntries.isEmpty()) {
                            Log.d("ExoMobileChannelsAct", "run: run 222...");
                            programStart = String.valueOf(epgEntries.get(0).startTime);
                            nowDateText = timeFormatter.format(cal.getTime());
                            programEnd = String.valueOf(epgEntries.get(0).endTime);
                            // Parsing bare "HH:mm" strings places all three times on the same
                            // reference day, so the differences below are plain time-of-day
                            // offsets in milliseconds.
                            Date date = timeFormatter.parse(programStart);
                            Date date2 = timeFormatter.parse(nowDateText);
                            Date date3 = timeFormatter.parse(programEnd);

                            int progress;
                            // the programme started in the evening while now is in the morning: next day
                            if ((programStart.contains("PM") || programStart.contains("pm")) &&
                                    (nowDateText.contains("AM") || nowDateText.contains("am"))) {
                                // In this branch, elapsed is one day minus (start − now), and
                                // duration is (end − start) plus one day. With parsed start 23:00,
                                // now 01:00 and end 02:00: start − now is 22 h, so elapsed is
                                // 86400 − 79200 = 7200 s. end − start is −21 h, so duration is
                                // (−75600 + 86400) s = 10800 s.
                                long mills = date.getTime() - date2.getTime();

                                // Splitting a span into hours, minutes and seconds and summing
                                // them back gives the same span truncated to whole seconds. For
                                // example, 2,700,500 ms becomes 0 h 45 min 0 s, which is 2700 s.
                                int hours = (int) (mills / 3600000L);
                                int mins = (int) (mills / 60000L) % 60;
                                long secs1 = (int) (mills / 1000L) % 60;

                                String diff = hours + ":" + mins + ":" + secs1;
                                long secs = 86400L - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs1);

                                long mills1 = date3.getTime() - date.getTime();

                                int hours1 = (int) (mills1 / 3600000L);
                                int mins1 = (int) (mills1 / 60000L) % 60;
                                long secs2 = (int) (mills1 / 1000L) % 60;

                                long duration = (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(mins1) + secs2 + 86400L) * 1000L;

                                long elapsed = secs * 1000L;
                                progressDuration = duration;
                                // epgHelper.calculate turns the elapsed and total milliseconds
                                // into the value set on progressBar, whose max is 100.
                                // progressDuration keeps the total.
                                progress = epgHelper.calculate(elapsed, duration);
                            } else {
                                // Example that does not cross midnight: start 21:30, now 22:15 and
                                // end 23:00 give elapsed 45 min (2,700,000 ms) and duration 90 min
                                // (5,400,000 ms).
                                long mills = date2.getTime() - date.getTime();
                                // now is past midnight while the start was on the previous day
                                if (mills < 0L && date3.before(date)) {
                                    // With start 23:30, now 00:10 and end 00:30, now − start is
                                    // −84,000,000 ms. Because end is before start, one day is
                                    // added, giving 2,400,000 ms, which is 40 minutes elapsed.
                                    mills += 86400000L;
                                }

                                int hours = (int) (mills / 3600000L);
                                int mins = (int) (mills / 60000L) % 60;
                                long secs1 = (int) (mills / 1000L) % 60;

                                String diff = hours + ":" + mins + ":" + secs1;
                                long secs = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs1;

                                long mills1 = date3.getTime() - date.getTime();

                                int hours1 = (int) (mills1 / 3600000L);
                                int mins1 = (int) (mills1 / 60000L) % 60;
                                long secs2 = (int) (mills1 / 1000L) % 60;

                                long duration = (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(mins1) + secs2) * 1000L;

                                long elapsed = secs * 1000L;
                                // A negative duration means the end's time of day is earlier than
                                // the start's. The elapsed value computed above is kept as it is.
                                if (duration < 0L) {
                                    // the programme ends after midnight
                                    Date midnightEnd = timeFormatter.parse("24:00");
                                    Date midnightStart = timeFormatter.parse("00:00");
                                    long beforeMidnight = midnightEnd.getTime() - date.getTime();
                                    // Continuing the 23:30 to 00:30 case: 24:00 − 23:30 is
                                    // 1,800,000 ms, plus 00:30 − 00:00 = 1,800,000 ms, so
                                    // fullDuration is 3,600,000 ms. The 40 minutes elapsed are two
                                    // thirds of it.
                                    long fullDuration = date3.getTime() - midnightStart.getTime() + beforeMidnight;
                                    progressDuration = fullDuration;
                                    progress = epgHelper.calculate(elapsed, fullDuration);
                                } else {
                                    progressDuration = duration;
                                    progress = epgHelper.calculate(elapsed, duration);
                                }
                            }
                            // The loop is posted from the main thread, so the bar can be updated
                            // directly here.
                            progressBar.setProgress(progress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only destroyed breaks the loop. Every run, including one whose work threw,
                // schedules the next run 8000 ms later on a new Handler for the current main
                // looper.
                if (!destroyed) {
                    new Handler().postDelayed(epgProgressRunnable, 8000);
                }
            }
        };

    }

    /**
     * Main-thread Handler. playChannel calls removeCallbacks on it, so a reloadRunnable posted
     * earlier cannot replay the old channel over a new one.
     */
    public Handler handler = new Handler();
    /**
     * Replays nowPlaying through playChannel. It must be posted on handler for playChannel's
     * removeCallbacks to cancel it.
     */
    public Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(nowPlaying);
        }
    };
    /**
     * Set by playChannel after the URL is handed to the player. playNext and playPrevious fall
     * back to it at the list ends, and the EPG loop needs it to be non-null.
     */
    public Channel2 nowPlaying;
    public SurfaceView surfaceView;

    /**
     * The row focused by selection (D-pad), updated by onItemSelected. Focus alone does not start
     * playback.
     */
    public Channel2 focusedChannel;

    /**
     * shortEpgAdapter was given this same Vector, so its contents must be changed in place and the
     * adapter notified. Index 0 is read as the programme now on air.
     */
    public Vector<EpgItem> epgEntries = new Vector<>();
    public EpgAdapter shortEpgAdapter;
    public Runnable epgProgressRunnable;
    public String nowDateText;
    public String programStart;
    public String programEnd;
    /**
     * Created in onCreate. The EPG loop first runs 3000 ms after being posted there, by which time
     * this field is set.
     */
    public ProgressCalculator epgHelper;
    /**
     * The last programme length in milliseconds computed by the EPG loop, including for programmes
     * that cross midnight.
     */
    public long progressDuration;
    public ZoneId serverZone;
    public ZoneId localZone;

    /**
     * Walks every renderer, every track group and every format, and sorts each format into audio,
     * video or subtitle items by the renderer's type. Other renderer types are ignored.
     */
    public final void loadTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        // The three lists are replaced before the null check, so a null argument leaves them empty
        // rather than still holding the previous stream's tracks.
        audioTracks = new ArrayList<>();
        subtitleTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();
        if (mappedTrackInfo == null) {
            return;
        }
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {

            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            for (int j = 0; j < trackGroups.length; j++) {
                TrackGroup group = trackGroups.get(j);
                // Each TrackItem stores the group index j, not the format index k. A group with
                // three video formats therefore yields three items with the same group index, told
                // apart only by their bitrate label.
                for (int k = 0; k < group.length; k++) {
                    Format format = group.getFormat(k);
                    // renderer types: 1 audio, 2 video, 3 text
                    switch (player.getRendererType(i)) {
                        case 1:
                            audioTracks.add(new TrackItem(j, trackGroups, i, format.language));
                            break;

                        case 2:
                            videoTracks.add(new TrackItem(j, trackGroups, i, String.valueOf(format.bitrate)));
                            break;

                        case 3:
                            // CEA-608 caption formats are left out of the subtitle choices.
                            if (!format.sampleMimeType.equals("application/cea-608"))
                                subtitleTracks.add(new TrackItem(j, trackGroups, i, format.language));
                            break;
                    }
                }
            }
        }
        // An item built with -1 indices and a null group array is inserted first, but only when
        // real subtitle items exist. With no subtitle tracks the list stays empty.
        if (subtitleTracks.size() > 0) subtitleTracks.add(0, new TrackItem(-1, null, -1, "dddddd"));
    }

    /**
     * Builds a media source for the URL and hands it to the shared player, creating the player on
     * first use. The URL's last path segment decides which kind of source is built.
     */
    public final void playUrl(String playableUrl) {
        // The player, its track selector and both listeners are created once per player lifetime.
        // After releasePlayer sets player to null, the next call builds all of them again.
        if (player == null) {

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // The player draws into surfaceView, which showControls and hideControls resize to
            // switch between preview and fullscreen.
            player.setVideoSurfaceView(surfaceView);

            ExoPlayer listenerTarget = player;
            // Both listeners receive this activity, so they can reach its public fields and
            // methods.
            PlayerEventListener playerListener = new PlayerEventListener(this);
            listenerTarget.addListener(playerListener);
            ExoPlayer videoTarget = player;
            PlayerVideoListener videoListener = new PlayerVideoListener(this);
            videoTarget.addListener(videoListener);
        }
        // Stops whatever is playing before the new source replaces it.
        player.stop();

        // A fresh bandwidth meter is made per call and attached as the transfer listener of the
        // data source factory below, so it observes this stream's transfers.
        DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        // DefaultDataSource sends http(s) URIs to the HTTP factory with the fixed User-Agent set
        // here. It serves other URI schemes with its own built-in sources.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                this,
                new DefaultHttpDataSource.Factory().setUserAgent("cardimumtea")).setTransferListener(mBandwidthMeter);

        new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // Only the last path segment decides the type, and a query string is not part of it. A URL
        // whose format appears only after "?" therefore falls through to the progressive branch.
        String path = Uri.parse(playableUrl).getLastPathSegment();

        MediaSource source = null;


        // These are case-sensitive substring matches: "index.m3u8" and "LIST.M3U" select HLS,
        // while "Index.M3u8" matches none of them and goes on to the later checks.
        if (path.contains("m3u8") || path.contains("m3u") || path.contains("M3U8") || path.contains("M3U")) {

            HlsMediaSource.Factory hls = new HlsMediaSource.Factory(dataSourceFactory);
            DefaultHlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory();
            source = hls.setExtractorFactory(extractorFactory).createMediaSource(MediaItem.fromUri(playableUrl));

        } else if (path.contains("mpd") || path.contains("MPD")) {

            // A segment containing "mpd" or "MPD", such as "manifest.mpd", is played as DASH.
            DashMediaSource.Factory dash = new DashMediaSource.Factory(dataSourceFactory);
            source = dash.createMediaSource(MediaItem.fromUri(playableUrl));

        } else {

            // Any other segment, such as "movie.mp4" or "stream.ts", is loaded as a single
            // progressive stream with the default extractors.
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            DefaultLoadErrorHandlingPolicy errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            // The loader loads 1,048,576 bytes (1 MiB) between checks on whether to continue
            // loading.
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(errorHandlingPolicy).setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(MediaItem.fromUri(playableUrl));
            source = videoSource;
        }

        // While playWhenReady is false, the source built above is dropped and the player is left
        // stopped with no new media.
        if (playWhenReady) {
            player.setMediaSource(source); player.prepare();
            player.setPlayWhenReady(true);
        }


    }

    /**
     * Static entry point used by the search dialog. It forwards to filterChannels on the given
     * instance.
     */
    public static void applySearch(M3uClassicExoMobileActivity m, String query) {
        m.filterChannels(query);
    }

    /**
     * Rebuilds visibleChannels from allChannels with a case-insensitive substring match, so "news"
     * matches "BBC News" and "NEWSROOM". allChannels is left untouched, so each search starts from
     * the whole current view.
     */
    public final void filterChannels(String query) {
        try {
            // An empty query returns before clearing, which leaves the current list as it is.
            if (query.length() == 0) {
                return;
            }
            // selectedPosition is not remapped, so after this it points into the filtered list.
            visibleChannels.clear();
            for (Channel2 ch : this.allChannels) {
                if (ch.name.toLowerCase().contains(query.toLowerCase())) {
                    visibleChannels.add(ch);
                }
            }
            channelAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when no player exists, so onPause and onDestroy can both call it.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field makes the next playUrl build a new player, track selector and
            // listeners.
            player = null;
        }
    }

    /**
     * Sets up the window, lists, player surface and listeners, then starts the first channel of
     * the first group and the EPG progress loop. Most of the setup sits in one try, so an
     * exception there skips the rest of that setup but not the search button wiring after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m3u_classic_exo_mobile);

        try {
            this.topLayout = findViewById(R.id.top_relative_layout);

            // The background loads asynchronously. A failed or cleared load falls back to the
            // solid settings colour.
            Glide.with(this).load(Integer.valueOf(R.drawable.time_format_background)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    topLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(M3uClassicExoMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(M3uClassicExoMobileActivity.this, R.color.colorSettingBackground));
                }
            });

        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));

            e.printStackTrace();
        }

        // Both branches add the fullscreen and keep-screen-on window flags. Tablets also hide the
        // action bar and call onControlsToggled once.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            if (getActionBar() != null) {

                getActionBar().hide();
            }

            onControlsToggled();
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // This must exist before the EPG loop first runs, which happens 3000 ms after the post
        // further down.
        epgHelper = new ProgressCalculator();

        DisplayMetrics met = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(met);
        Log.d("ExoMobileChannelsAct", "metrics density: " + met.density);

        WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int displayHeight = 0, displayWidth = 0;
        // getHeight and getWidth report the current display size in pixels. Values close to common
        // panel heights are snapped.
        displayHeight = mWinMgr.getDefaultDisplay().getHeight();

        Log.d("ExoMobileChannelsAct", "Height: " + displayHeight);
        // A height of 1200 px is stored as 1080 and 720 px as 720, while 1440 px or 600 px are
        // stored unchanged. The bounds are exclusive, so exactly 1000 or 1400 stay raw.
        if (displayHeight > 1000 && displayHeight < 1400) {
            screenHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            screenHeight = 720;
        } else {
            screenHeight = displayHeight;
        }

        displayWidth = mWinMgr.getDefaultDisplay().getWidth();
        Log.d("ExoMobileChannelsAct", "Width: " + displayWidth);

        // Width works the same way: 1900 px becomes 1920, 1300 px becomes 1280, and 2400 px stays
        // 2400.
        if (displayWidth > 1850 && displayWidth < 2000) {
            screenWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            screenWidth = 1280;
        } else {
            screenWidth = displayWidth;
        }

        // The short EPG list shows epgEntries through an adapter that shares the same Vector as
        // the progress loop.
        shortEpgList = findViewById(R.id.short_epg);
        shortEpgAdapter = new EpgAdapter(epgEntries, M3uClassicExoMobileActivity.this);
        shortEpgList.setAdapter(shortEpgAdapter);

        playingSampleImage = findViewById(R.id.playing_sample_img);
        progressBar = findViewById(R.id.progressBar2);
        progressBar.setProgress(0);
        // Max 100 is the scale on which the EPG loop's calculated progress is written.
        progressBar.setMax(100);

        TextView fullProgram = findViewById(R.id.channel_full_program);
        TextView currentProgramTime = findViewById(R.id.current_program_date_time);
        TextView fullNextProgram = findViewById(R.id.channel_next_full_program);
        TextView nextProgramTime = findViewById(R.id.next_program_date_time);
        viewingChannelText = findViewById(R.id.viewing_channel_text);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = findViewById(R.id.channel_full_logo);
        channelNameText = findViewById(R.id.channel_full_name);

        // On API 26+, AppConfig.timeZone must be a valid zone ID. ZoneId.of throws for an unknown
        // one, and this block is outside any try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SimpleDateFormat formatter1 = new SimpleDateFormat(dateFormat);
            SimpleDateFormat formatter2 = new SimpleDateFormat(timeFormat);
            serverZone = ZoneId.of(AppConfig.timeZone);
            localZone = ZoneId.of(TimeZone.getDefault().getID());

            DateTimeFormatter timePattern = DateTimeFormatter.ofPattern(timeFormat);
            DateTimeFormatter datePattern = DateTimeFormatter.ofPattern(dateFormat);

            Log.d("ExoMobileChannelsAct", "onCreate: " + AppConfig.timeZone + " " + serverZone + " " + localZone);

        }

        try {
            // Each new screen starts with selection restoring enabled, the favourites view off,
            // and playback armed before the first playChannel below.
            suppressSelection = false;
            String defaultUserName = AppConfig.iboDomain;
            String defaultPassword = AppConfig.macAddress;

            showingFavourites = false;

            playWhenReady = true;
            // Created only if no earlier instance made it, since the field is static.
            if (favourites == null) {
                favourites = new FavouritesStore(this);
            }
            this.recents = new HistoryStore(this);

            surfaceView = findViewById(R.id.surfaceView);

            Log.d("ExoMobileChannelsAct", "onCreate: " + screenWidth * 9 / 16);

            // The surface starts non-focusable so D-pad focus stays on the lists. showControls
            // makes it focusable in fullscreen.
            surfaceView.clearFocus();
            surfaceView.setFocusable(false);

            // A click on the preview enters fullscreen, and a click in fullscreen leaves it.
            surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fullscreen) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
            });
            categoryList = findViewById(R.id.cat_list);
            channelList = findViewById(R.id.chan_list);
            resolutionText = findViewById(R.id.channel_resolution);
            // The first two category rows are the favourites and recents views. Row p ≥ 2 maps to
            // AppData.channelGroups.get(p − 2).
            CategoryAdapter categoryAdapter2 = new CategoryAdapter(this, AppData.getCategoryNames());
            categoryList.setAdapter(categoryAdapter2);

            // Row 2 is channelGroups.get(0), which matches the group whose channels are loaded
            // just below.
            categoryList.setSelection(2);

            visibleChannels.clear();
            allChannels.clear();
            // If channelGroups is empty, this throws and the enclosing catch skips the rest of the
            // setup, including the list listeners.
            ChannelGroup cat = AppData.channelGroups.get(0);

            visibleChannels.addAll(cat.channels);
            allChannels.addAll(cat.channels);

            // The adapter keeps the visibleChannels Vector itself, which is why later code clears
            // and refills it instead of assigning a new one.
            channelAdapter = new ChannelAdapter(this,
                    R.layout.text_item49, visibleChannels);
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);

            channelList.requestFocus();
            channelList.setSelection(0);

            // Only a non-empty first group starts playback. selectedPosition 0 makes the overlay
            // show "1. " before the name.
            if (cat.channels != null && !cat.channels.isEmpty()) {
                selectedPosition = 0;
                playChannel(cat.channels.get(selectedPosition));
            }

            // Rebuilds both channel Vectors for the chosen row and scrolls the list to the top.
            // Clicks are ignored while fullscreen.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        if (fullscreen) {
                            return;
                        }
                        categoryChanged = true;

                        // Both Vectors are cleared before the branch, so for a PIN-protected group
                        // the channel list stays empty until the correct PIN is entered.
                        visibleChannels.clear();
                        allChannels.clear();

                        // the first two entries are favourites and recents
                        if (position == 0) {
                            showingFavourites = true;
                            showingRecents = false;

                            // Entries without the AppConfig.serverMessage prefix, or whose
                            // stripped name is not in Channel2.channelsByName, are skipped. With
                            // prefix "P", the entry "PSport 1" resolves the channel named "Sport
                            // 1".
                            for (String f : favourites.getAll()) {
                                try {
                                    if (f.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(f.substring(AppConfig.serverMessage.length())) != null) {
                                            visibleChannels.add(Channel2.channelsByName.get(f.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(Channel2.channelsByName.get(f.substring(AppConfig.serverMessage.length())));
                                        }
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
                            // Walks the history from its last element to its first, so the most
                            // recently added entry is shown at the top. Names are resolved as for
                            // favourites.
                            Vector<String> recents = M3uClassicExoMobileActivity.this.recents.getAll();

                            for (int i = recents.size() - 1; i >= 0; i--) {
                                String recent = recents.get(i);
                                if (recent.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(recent.substring(AppConfig.serverMessage.length())) != null) {
                                        visibleChannels.add(Channel2.channelsByName.get(recent.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(Channel2.channelsByName.get(recent.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);

                        } else {
                            showingFavourites = false;
                            showingRecents = false;
                            // Rows after the first two are offset by 2 into channelGroups.
                            ChannelGroup category = AppData.channelGroups.get(position - 2);
                            // Any group whose lower-cased name contains "adult" goes through
                            // showPinDialog, which fills the lists only after the correct PIN.
                            if (category.name.toLowerCase().contains("adults") || category.name.toLowerCase().contains("adult")) {
                                showPinDialog(category);
                            } else {

                                visibleChannels.addAll(category.channels);
                                allChannels.addAll(category.channels);


                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        try {
                            // In the PIN case the lists are still empty here, so selectedChannel
                            // keeps its previous value.
                            if (!visibleChannels.isEmpty())
                                selectedChannel = visibleChannels.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });


            // A click in fullscreen leaves fullscreen instead of switching channels. Clicks during
            // a long-press dialog are dropped through inputBlocked.
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        if (fullscreen) {
                            hideControls();
                            return;
                        }
                        if (inputBlocked) {
                            return;
                        }
                        // selectedPosition is updated before playback so the overlay number,
                        // playNext and playPrevious continue from the clicked row.
                        Channel2 nextChannel = visibleChannels.get(position);
                        selectedPosition = position;

                        // A click counts as the playing channel when the playing name equals the
                        // clicked name, ignoring case. It does not restart the stream and only
                        // goes fullscreen if playback is ready.
                        if (nextChannel != null && nowPlaying != null &&
                                nowPlaying.name.equalsIgnoreCase(nextChannel.name)) {

                            if (player.getPlaybackState() == Player.STATE_READY) {
                                showControls();
                            }

                        } else {


                            Log.d("ChannelDebug", "ijkVideoView Starts ");
                            Channel2 nextChannel1 = visibleChannels.get(position);
                            playChannel(nextChannel1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Moving focus updates focusedChannel, selectedChannel and the viewing label. Playback
            // waits for a click.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.d("ExoMobileChannelsAct", "onItemSelected: called...");
                        focusedChannel = visibleChannels.get(position);
                        selectedChannel = focusedChannel;
                        viewingChannelText.setText(focusedChannel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            // Opens a confirm dialog whose action depends on the current view: remove from
            // recents, add to favourites, or remove from favourites.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("ChannelDebug", "long click pressed");
                    // Blocks item clicks until one of the dialog's buttons clears the flag, so the
                    // press that opened the dialog cannot also switch channels.
                    inputBlocked = true;
                    final Channel2 currentChannel = visibleChannels.get(position);
                    if (currentChannel != null) {
                        selectedName = currentChannel.name;
                        final Dialog dialog = new Dialog(M3uClassicExoMobileActivity.this);
                        final LayoutInflater inflater = getLayoutInflater();
                        View myCustomView = inflater.inflate(R.layout.app_fav_dialog, null);

                        final Button okay, cancel;

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(myCustomView);
                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final TextView favText = (TextView) myCustomView.findViewById(R.id.fav_text);
                        okay = (Button) myCustomView.findViewById(R.id.dialog_okay);
                        cancel = myCustomView.findViewById(R.id.dialog_cancel);

                        // showingRecents is checked first. A category click sets at most one of
                        // the two flags, so the three branches map to recents, normal groups and
                        // favourites.
                        if (showingRecents) {
                            okay.setText(getResources().getString(R.string.remove));
                            favText.setText(getResources().getString(R.string.do_you_want_to_remove_channels)
                                    + selectedName
                                    + getResources().getString(R.string.from_recents));
                            // The dialog is non-cancelable, so Back cannot close it and leave
                            // inputBlocked set. Only its two buttons dismiss it, and both clear
                            // the flag.
                            dialog.setCancelable(false);
                            okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Removes the prefixed key, then rebuilds both Vectors
                                        // from the updated history in newest-first order, as the
                                        // category click does.
                                        recents.remove(AppConfig.serverMessage + selectedName);
                                        visibleChannels.clear();
                                        allChannels.clear();
                                        Vector<String> recents = M3uClassicExoMobileActivity.this.recents.getAll();

                                        for (int i = recents.size() - 1; i >= 0; i--) {
                                            String recent = recents.get(i);
                                            if (recent.startsWith(AppConfig.serverMessage)) {
                                                if (Channel2.channelsByName.get(recent.substring(AppConfig.serverMessage.length())) != null) {
                                                    visibleChannels.add(Channel2.channelsByName.get(recent.substring(AppConfig.serverMessage.length())));
                                                    allChannels.add(Channel2.channelsByName.get(recent.substring(AppConfig.serverMessage.length())));
                                                }
                                            }
                                        }

                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();

                                        channelList.setSelection(0);
                                        inputBlocked = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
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
                                        inputBlocked = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (!showingFavourites) {
                            okay.setText(getResources().getString(R.string.add));
                            favText.setText(getResources().getString(R.string.do_you_want_to_add_channel)
                                    + selectedName
                                    + getResources().getString(R.string.to_favourite));
                            dialog.setCancelable(false);
                            okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Keys are the AppConfig.serverMessage prefix plus the
                                        // name, so the same name stored under another prefix does
                                        // not count as a duplicate.
                                        if (favourites.getAll().contains(AppConfig.serverMessage + selectedName)) {
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.channel_already_added), Toast.LENGTH_LONG).show();
                                            Log.d("ChannelDebug", "exists");
                                        } else {
                                            Log.d("ChannelDebug", "channel is added to Db " + AppConfig.serverMessage.length() + " " + AppConfig.serverMessage + selectedName);
                                            favourites.add(AppConfig.serverMessage + selectedName);
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                        }
                                        inputBlocked = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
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
                                        inputBlocked = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            okay.setText(getResources().getString(R.string.remove));
                            favText.setText(getResources().getString(R.string.do_you_want_to_remove_channels)
                                    + selectedName
                                    + getResources().getString(R.string.from_favourites));
                            dialog.setCancelable(false);
                            okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // After removal the favourites view is rebuilt in place,
                                        // so the removed channel disappears at once. The list
                                        // position is not reset.
                                        favourites.remove(AppConfig.serverMessage + selectedName);
                                        visibleChannels.clear();
                                        allChannels.clear();
                                        List<String> favourite = favourites.getAll();

                                        for (String f : favourite) {
                                            if (f.startsWith(AppConfig.serverMessage)
                                                    && Channel2.channelsByName.get(f.substring(AppConfig.serverMessage.length())) != null) {
                                                visibleChannels.add(Channel2.channelsByName.get(f.substring(AppConfig.serverMessage.length())));
                                                allChannels.add(Channel2.channelsByName.get(f.substring(AppConfig.serverMessage.length())));
                                            }
                                            Log.d("ExoMobileChannelsAct", "onClick:1 " + f);
                                        }

                                        Log.d("ExoMobileChannelsAct", "onClick: " + visibleChannels.size());

                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();

                                        categoryList.clearFocus();
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                        inputBlocked = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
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
                                        inputBlocked = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }

                        dialog.show();
                    }

                    // Returning false leaves the long press unconsumed. inputBlocked, set above,
                    // is what keeps a following click from acting.
                    return false;
                }
            });

            // Starts the EPG progress loop. After this first 3000 ms delay it reposts itself every
            // 8000 ms until onDestroy.
            new Handler().postDelayed(epgProgressRunnable, 3000);

            nextImage = findViewById(R.id.next);
            prevImage = findViewById(R.id.prev);
            backArrowLayout = findViewById(R.id.back_arrow_layout);
            backArrowImage = findViewById(R.id.back_arrow_iv);
            clock = findViewById(R.id.text_clock);

            // Both animations are shared by the three arrow views: hideArrowsRunnable fades them
            // out and the touch handler fades them in.
            fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);


            arrowsHandler = new Handler();

            // The back arrow is visible only after a fullscreen touch, and tapping it returns to
            // the preview layout.
            backArrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (fullscreen) {
                            hideControls();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            nextImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap on an arrow restarts the 5000 ms hide timer, so the arrows stay up
                    // while the user keeps switching channels.
                    arrowsHandler.removeCallbacks(hideArrowsRunnable);
                    arrowsHandler.postDelayed(hideArrowsRunnable, 5000);
                    playNext();
                }
            });

            prevImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    arrowsHandler.removeCallbacks(hideArrowsRunnable);
                    arrowsHandler.postDelayed(hideArrowsRunnable, 5000);
                    playPrevious();
                }
            });

            final long now = System.currentTimeMillis();

            // Outside fullscreen, any touch enters fullscreen. In fullscreen, a touch shows the
            // arrows, or restarts their 5000 ms hide timer if they are already shown.
            surfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // onTouch fires for every motion event of a gesture, so showControls can run
                    // several times per tap. Its overlay-visible check stops the repeats from
                    // posting more hide timers.
                    if (!fullscreen) {
                        showControls();

                    } else {
                        if (nextImage.isShown()) {
                            Log.d("ArrowDebug", "it is visible");
                            arrowsHandler.removeCallbacks(hideArrowsRunnable);
                            arrowsHandler.postDelayed(hideArrowsRunnable, 5000);
                        } else {
                            nextImage.startAnimation(fadeIn);
                            prevImage.startAnimation(fadeIn);
                            backArrowLayout.startAnimation(fadeIn);


                            nextImage.setVisibility(View.VISIBLE);
                            prevImage.setVisibility(View.VISIBLE);

                            backArrowLayout.setVisibility(View.VISIBLE);

                            arrowsHandler.postDelayed(hideArrowsRunnable, 5000);
                        }
                    }

                    // Returning true consumes the touch, so the surface's OnClickListener is not
                    // reached by touch input.
                    return true;
                }
            });


            getWindowManager().getDefaultDisplay().getMetrics(met);

            // Preview sizes are given in dp and multiplied by density. At 480 dpi the density is
            // 3.0, so 200 dp becomes 600 px and the 395 dp margin becomes 1185 px. These values
            // match the 480 dpi branch of hideControls.
            if (met.densityDpi == 480) {
                ViewGroup.LayoutParams chanListParams = channelList.getLayoutParams();
                chanListParams.width = (int) (200 * met.density);
                channelList.setLayoutParams(chanListParams);

                RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) clock.getLayoutParams();
                timeParams.width = (int) (200 * met.density);
                timeParams.leftMargin = (int) (395 * met.density);

                clock.setLayoutParams(timeParams);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                params.width = (int) (200 * met.density);
                params.height = (int) (106 * met.density);
                params.leftMargin = (int) (395 * met.density);

                surfaceView.setLayoutParams(params);

                RelativeLayout.LayoutParams viewing_text_params = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
                viewing_text_params.width = (int) (200 * met.density);
                viewing_text_params.leftMargin = (int) (395 * met.density);

                viewingChannelText.setLayoutParams(viewing_text_params);

            }

            // At 560 dpi the density is 3.5, so the surface becomes 270 × 136 dp = 945 × 476 px at
            // a 500 dp (1750 px) left margin. This mirrors hideControls' 560 dpi branch.
            if (met.densityDpi == 560) {
                ViewGroup.LayoutParams leftParams = categoryList.getLayoutParams();
                leftParams.width = (int) (190 * met.density);
                categoryList.setLayoutParams(leftParams);

                RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) clock.getLayoutParams();
                timeParams.width = (int) (270 * met.density);
                timeParams.leftMargin = (int) (500 * met.density);

                clock.setLayoutParams(timeParams);

                RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
                listParams.width = (int) (275 * met.density);
                listParams.leftMargin = (int) (215 * met.density);

                channelList.setLayoutParams(listParams);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                params.width = (int) (270 * met.density);
                params.height = (int) (136 * met.density);
                params.leftMargin = (int) (500 * met.density);

                surfaceView.setLayoutParams(params);

                RelativeLayout.LayoutParams viewing_text_params = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
                viewing_text_params.width = (int) (270 * met.density);
                viewing_text_params.leftMargin = (int) (500 * met.density);
                viewing_text_params.topMargin = (int) (190 * met.density);

                viewingChannelText.setLayoutParams(viewing_text_params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wired after the setup try, so this runs even when that setup stopped part-way.
        searchButton = (ImageButton) findViewById(R.id.live_search_button);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
    }

    /**
     * The central play path: resets the EPG bar, cancels a pending reload, starts the URL, records
     * the channel as nowPlaying and in recents, and refreshes the info overlay. A null channel
     * only clears startFullscreen.
     */
    public void playChannel(Channel2 channel) {
        if (channel != null) {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            // Displayed numbers are 1-based, so selectedPosition 4 shows "5. " before the name.
            int position = 1 + selectedPosition;

            handler.removeCallbacks(reloadRunnable);

            playUrl(channel.url);
            Log.d("ChannelDebug", "ijkVideoView Actually Starts ");
            nowPlaying = channel;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // If the loading image is already up, only lastLoadTime moves, so the running
                    // poll waits longer. Otherwise a new poll is started and the image is shown.
                    if (playingSampleImage.getVisibility() == View.VISIBLE) {

                        lastLoadTime = SystemClock.uptimeMillis();

                    } else {
                        spinnerDone = false;
                        Handler ha = new Handler();
                        ha.postDelayed(hideSpinnerRunnable, 100);
                        lastLoadTime = SystemClock.uptimeMillis();
                        playingSampleImage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Failures from the history store are logged and do not stop the overlay update
                // below.
                addToRecents(channel.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            channelNameText.setText(position + ". " + channel.name);
            try {
                // An empty logo string loads the placeholder. A non-empty one loads that URL, with
                // the placeholder shown while loading and on error. A null logo throws inside this
                // try, so no image is requested.
                if (channel.logo.isEmpty()) {
                    Glide.with(this).load(Integer.valueOf(R.drawable.placefinal2)).into(channelLogo);
                } else {
                    ((RequestBuilder<Drawable>) ((RequestBuilder<Drawable>) Glide.with(this).load(channel.logo)
                            .placeholder(R.drawable.placefinal2))
                            .error(R.drawable.placefinal2))
                            .into(channelLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // startFullscreen is consumed here, and it is cleared below whether or not a channel
            // was given.
            if (startFullscreen) {
                showControls();
            }
        }
        startFullscreen = false;
    }

    /**
     * Adds the prefixed name only if it is absent. An existing entry is left where it is, so
     * replaying a channel does not change its place in the history.
     */
    public final void addToRecents(String name) {
        try {
            if (recents != null && !recents.getAll().contains(AppConfig.serverMessage + name)) {
                recents.add(AppConfig.serverMessage + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Polls every 100 ms and hides the loading image once more than 500 ms have passed since
     * lastLoadTime. Switching channels three times 300 ms apart keeps the image up until roughly
     * 500–600 ms after the last switch.
     */
    public Runnable hideSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastLoadTime > 500) {
                    spinnerDone = true;
                    playingSampleImage.setVisibility(View.GONE);
                } else if (!spinnerDone) {
                    Handler ha = new Handler();
                    ha.postDelayed(hideSpinnerRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uptime of the last playChannel call that touched the loading image.
     */
    public long lastLoadTime;

    /**
     * Switches to fullscreen: the surface fills its parent with zero margins, takes focus from
     * both lists, and shows the info overlay with its hide timer.
     */
    public void showControls() {
        DisplayMetrics met = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(met);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        surfaceView.setLayoutParams(params);

        // Moving focusability keeps D-pad events off the lists while fullscreen. hideControls
        // reverses all three settings.
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();

        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullscreen = true;

        // If the overlay is already visible, the running timer is reused by refreshing the
        // timestamp. Otherwise a new timer is posted, so each show starts at most one timer.
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInteractionTime = SystemClock.uptimeMillis();
        } else {
            controlsHidden = false;
            Handler ha = new Handler();
            ha.postDelayed(hideControlsRunnable, 1000);
            lastInteractionTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        onControlsToggled();

    }

    /**
     * This has no body in this class. onCreate (tablets), showControls and hideControls call it
     * after changing the layout, so a subclass override can react to each switch.
     */
    public void onControlsToggled() {
    }

    /**
     * Asks for the parental PIN. When the input matches AppConfig.parentPassword exactly, it
     * appends the group's channels to the already-cleared lists. A wrong PIN shows a toast and
     * keeps the dialog open.
     */
    public void showPinDialog(final ChannelGroup category) {

        try {
            final Dialog dialog = new Dialog(M3uClassicExoMobileActivity.this);
            final LayoutInflater liHeader = getLayoutInflater();
            View headerView = liHeader.inflate(R.layout.lock_dialog, null);
            final EditText et = (EditText) headerView.findViewById(R.id.lock_et);
            final Button ok, cancel;

            ok = (Button) headerView.findViewById(R.id.lock_ok_button);
            cancel = (Button) headerView.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(headerView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty or whitespace-only input is rejected before the comparison. The
                    // comparison itself is exact, so " 1234" does not match "1234".
                    if (et.getText().toString().equals("") ||
                            et.getText().toString().trim().isEmpty()) {
                        Toast.makeText(M3uClassicExoMobileActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else {

                        String PIN = AppConfig.parentPassword;
                        if (et.getText().toString().equals(PIN)) {
                            visibleChannels.addAll(category.channels);
                            allChannels.addAll(category.channels);

                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();

                            channelList.setSelection(0);
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(M3uClassicExoMobileActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
            // Cancelling leaves the channel list empty, because the category click cleared it
            // before this dialog was shown.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null && dialog.isShowing()) {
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
     * Wraps the base context with LocaleHelper before the activity uses it, so resources this
     * activity resolves go through the wrapped context.
     */
    @Override
    public void attachBaseContext(Context newBase) {

        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Leaves fullscreen: restores the list selection unless suppressed, shrinks the surface back
     * to the preview size for the screen density, returns focus to the channel list, and hides the
     * arrows.
     */
    public void hideControls() {
        // The bounds check skips restoring when the list has shrunk to selectedPosition or below,
        // for example after a search.
        if (!suppressSelection) {
            try {
                if (selectedPosition < visibleChannels.size()) {
                    channelList.setSelection(selectedPosition);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        suppressSelection = false;
        DisplayMetrics met = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(met);
        // The exact densities 480 and 560 get the same preview sizes as onCreate, plus a 50 dp top
        // margin. Any other density uses the default branch.
        if (met.densityDpi == 480) {
            ViewGroup.LayoutParams chanListParams = channelList.getLayoutParams();
            chanListParams.width = (int) (200 * met.density);
            channelList.setLayoutParams(chanListParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = (int) (200 * met.density);
            params.height = (int) (106 * met.density);
            params.leftMargin = (int) (395 * met.density);
            params.topMargin = (int) (50 * met.density);

            surfaceView.setLayoutParams(params);

            RelativeLayout.LayoutParams viewing_text_params = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
            viewing_text_params.width = (int) (200 * met.density);
            viewing_text_params.leftMargin = (int) (395 * met.density);

            viewingChannelText.setLayoutParams(viewing_text_params);

        } else if (met.densityDpi == 560) {
            ViewGroup.LayoutParams leftParams = categoryList.getLayoutParams();
            leftParams.width = (int) (190 * met.density);
            categoryList.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = (int) (270 * met.density);
            params.height = (int) (136 * met.density);
            params.leftMargin = (int) (500 * met.density);
            params.topMargin = (int) (50 * met.density);

            surfaceView.setLayoutParams(params);

            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
            listParams.width = (int) (275 * met.density);
            listParams.leftMargin = (int) (215 * met.density);

            channelList.setLayoutParams(listParams);

            RelativeLayout.LayoutParams viewing_text_params = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
            viewing_text_params.width = (int) (270 * met.density);
            viewing_text_params.leftMargin = (int) (500 * met.density);
            viewing_text_params.topMargin = (int) (190 * met.density);

            viewingChannelText.setLayoutParams(viewing_text_params);
        } else {
            // The default preview is 230 × 116 dp at left 430 dp and top 50 dp; at density 2.0
            // that is 460 × 232 px at (860, 100). Only this branch hides the info overlay.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = (int) (230 * met.density);
            params.height = (int) (116 * met.density);
            params.leftMargin = (int) (430 * met.density);
            params.topMargin = (int) (50 * met.density);
            channelInfoLayout.setVisibility(View.GONE);

            surfaceView.setLayoutParams(params);
        }

        // The surface gives up focus before the lists become focusable and the channel list
        // requests focus.
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        categoryList.setFocusable(true);
        channelList.setFocusable(true);

        fullscreen = false;
        channelList.requestFocus();

        // The null check covers the case where onCreate's setup stopped before these views were
        // looked up.
        if (nextImage != null && prevImage != null && backArrowLayout != null) {
            nextImage.setVisibility(View.GONE);
            prevImage.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }

        onControlsToggled();

    }

    /**
     * Moves one row down in visibleChannels and plays that channel. At the last row,
     * selectedPosition stays put and nowPlaying is replayed; with 10 channels and selectedPosition
     * 9, the current channel restarts.
     */
    public void playNext() {
        try {
            Channel2 next;
            if ((selectedPosition + 1) < visibleChannels.size()) {
                selectedPosition += 1;
                next = visibleChannels.get(selectedPosition);
            } else {
                next = nowPlaying;
            }
            playChannel(next);

            // In fullscreen, switching channels shows the info overlay or extends its 5000 ms
            // timer, as showControls does.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    controlsHidden = false;
                    Handler ha = new Handler();
                    ha.postDelayed(hideControlsRunnable, 1000);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNext: moves one row up, and at row 0 (or -1) replays nowPlaying without
     * changing selectedPosition.
     */
    public void playPrevious() {
        try {
            Channel2 next;
            if ((selectedPosition - 1) >= 0) {
                selectedPosition -= 1;
                next = visibleChannels.get(selectedPosition);
            } else {
                next = nowPlaying;
            }
            playChannel(next);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    controlsHidden = false;
                    Handler ha = new Handler();
                    ha.postDelayed(hideControlsRunnable, 1000);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a text dialog. A non-blank entry dismisses it and filters the current channels through
     * applySearch.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(M3uClassicExoMobileActivity.this);
            final LayoutInflater inflater = getLayoutInflater();
            View myCustomView = inflater.inflate(R.layout.live_mobile_search_dialog, null);

            final Button okay, cancel;
            final EditText editText;
            editText = myCustomView.findViewById(R.id.search_et);

            okay = (Button) myCustomView.findViewById(R.id.search_ok_button);
            cancel = (Button) myCustomView.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(myCustomView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Blank input keeps the dialog open with a toast. Non-blank input is passed
                    // untrimmed, so " news" with its leading space matches only names containing "
                    // news".
                    if (editText != null && editText.getText().toString().trim().isEmpty()) {
                        Toast.makeText(M3uClassicExoMobileActivity.this,
                                getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        applySearch(M3uClassicExoMobileActivity.this, editText.getText().toString());
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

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
     * Request code 12219 re-arms playback and replays the current channel through playChannel,
     * which rebuilds the player if onPause released it. Other results are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ExoMobileChannelsAct", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 12219) {
            playWhenReady = true;
            playChannel(nowPlaying);
        }
    }

    /**
     * destroyed is set first so the EPG loop stops reposting.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * In fullscreen, D-pad up plays the next channel and D-pad down the previous one. Those keys
     * still go on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)) {

            if (fullscreen) {
                playNext();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            if (fullscreen) {
                playPrevious();
            }
        }

        // Back in fullscreen works in two steps: the first press hides the info overlay and the
        // second returns to the preview. Outside fullscreen, Back finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && fullscreen) {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                channelInfoLayout.setVisibility(View.GONE);
            } else {
                hideControls();
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }


        // Keys not consumed above go to the default handling, including Back outside fullscreen
        // after finish().
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clearing playWhenReady before the release means any playUrl call while paused sets no new
     * source.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            playWhenReady = false;
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only re-arms playback. Since onPause released the player, the stream starts again on the
     * next playChannel, such as from a channel click or onActivityResult.
     */
    @Override
    public void onResume() {
        super.onResume();
        playWhenReady = true;
    }
}
