/*
 * Runs a live-TV screen: a category list, a channel list, an EPG list and a video surface played
 * by ExoPlayer. Choosing a category fills currentChannels, which backs the channel adapter, and
 * allChannels, which search filters from. Playing a channel resolves its URL on a background
 * thread, then builds a media source on the main thread and feeds it to one reused player. Key
 * presses and selections are debounced by Runnables that keep reposting themselves until a
 * timestamp is old enough. The same Runnables hide overlays and refresh the clock and program
 * progress. Lifecycle callbacks release the player on pause and replay the current channel on
 * restart.
 */
package com.dalvaria.meplayerib4k.LiveTv;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.CategoryAdapterTv;
import app.settings.adapter.EpgAdapter;
import app.settings.adapter.EpgAdapterTv;
import app.settings.AppData;
import app.settings.AppConfig;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.ProgressCalculator;
import app.settings.TrackItem;
import app.settings.adapters.ChannelAdapter;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;
import app.settings.listener.PlayerEventListener;
import app.settings.listener.PlayerVideoListener;
import app.settings.listener.SearchClickListener;
import app.settings.listener.SearchKeyListener;
import app.settings.listener.FavouriteClickListener;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.Player;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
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

/**
 * Its state sits in public fields so the listener classes built with this activity can read and
 * change it. Apart from StreamLoader's network lookup, the shown code reads and writes these
 * fields on the main thread.
 */
public class M3uTvBoxExoTvPlayerActivity extends AppCompatActivity {
    /**
     * Display size in pixels, read in onCreate and snapped to the nearest common size when it
     * falls inside a band. The fields are static, so the last created instance sets them.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Static, so the first onCreate creates it and later instances reuse the same store.
     */
    public static FavouritesStore favouriteStore;

    /**
     * Patterns for SimpleDateFormat; timePattern is also the format of the EPG start and end times
     * parsed by epgRefreshRunnable.
     */
    public static String datePattern;
    public static String timePattern;

    static {
        new LinkedList<>();
        favouriteStore = null;
        datePattern = "yyyy-MM-dd";
        timePattern = "HH:mm";
    }

    public UiModeManager uiModeManager;
    public DefaultTrackSelector trackSelector;
    /**
     * Stays null until the first playUrl builds it, and becomes null again after releasePlayer, so
     * any code touching it must allow for null.
     */
    public ExoPlayer player;

    /**
     * Uptime in milliseconds of the last time the info bar was shown or refreshed;
     * hideInfoRunnable measures from it.
     */
    public long infoShownAt;
    /**
     * The *Hidden flags are set once the matching overlay is hidden and stop its polling Runnable
     * from reposting itself; they are cleared whenever a new polling chain starts.
     */
    public boolean playingSampleHidden;
    public boolean fullscreen;
    /**
     * When true, onRestart does not replay the current channel; onActivityResult and onCreate
     * reset it to false.
     */
    public boolean reloadOnRestart;
    public boolean favouriteMode;
    public boolean historyMode;
    /**
     * Gate checked by playUrl before preparing a source; onPause clears it so a lookup that
     * finishes after pausing does not start playback.
     */
    public boolean playbackActive;
    /**
     * False until the first category selection event arrives, so that event only marks the list
     * ready instead of reloading the group loadFirstCategory already showed.
     */
    public boolean categoryInitialized;
    public boolean categoryLoaded;
    /**
     * Set in onDestroy; the clock and EPG Runnables stop rescheduling and StreamLoader stops
     * playing once it is true.
     */
    public boolean destroyed;
    public boolean epgSampleHidden;
    public boolean sampleHidden;

    public TextView viewingChannelText;
    public TextView categoryLabel;
    public TextView channelFullName;
    public TextView secForwardText;
    public LinearLayout forwardBackwardLayout;
    public Button searchButton;
    public Button favouriteButton;
    public SurfaceView videoSurface;
    public RelativeLayout videoViewLayout;
    public RelativeLayout topLayout;
    public View channelInfoLayout;
    public SeekBar programProgressBar;

    public ListView categoryList;
    public ListView channelList;
    public RelativeLayout categoryListLayout;

    public ImageView playingSampleImage;
    public ImageView channelFullLogo;
    public ImageView epgSampleImage;
    public ImageView sampleImage;
    public ProgressCalculator progressCalculator;

    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    public ArrayList<TrackItem> audioTracks;
    public ArrayList<TrackItem> textTracks;
    public ArrayList<TrackItem> videoTracks;

    /**
     * Uptime timestamps refreshed on every triggering key or selection; each matching hide
     * Runnable waits until 500 ms have passed since the latest one.
     */
    public long playingSampleShownAt;
    public long epgSampleShownAt;
    public long sampleShownAt;
    /**
     * Uptime of the last seek key press; seekRunnable applies the pending jump 1000 ms after it.
     */
    public long seekPressedAt;
    /**
     * currentChannel is the one being played, selectedChannel the one highlighted in the list;
     * they differ while the user scrolls.
     */
    public Channel2 currentChannel;
    public Channel2 selectedChannel;
    /**
     * Holds keyUpAction or keyDownAction after the last D-pad up or down on the channel list; the
     * strings are compared with equals.
     */
    public String lastKeyAction = "";
    public String keyUpAction = "keyUpPress";
    public String keyDownAction = "keyDownPress";
    public TextView dateTimeText;
    public SeekBar progressBar;
    /**
     * Size of currentChannels, shown as the denominator of the "(position / count)" label.
     */
    public int channelCount;
    /**
     * Pending jumps in seconds, applied by seekRunnable and then reset to zero; the backward one
     * is added to the position, so moving back needs a negative count.
     */
    public int forwardSeconds;
    public int backwardSeconds;
    public boolean forwardPending;
    public boolean backwardPending;
    public boolean seekDone;

    /**
     * Start, current and end time of the running program as timePattern strings, and the program
     * length in milliseconds, all refreshed by epgRefreshRunnable.
     */
    public String channelToLoad;
    public String programStart;
    public String nowText;
    public String programEnd;
    public long programLength;

    public ListView shortEpgList;
    public EpgAdapterTv shortEpgAdapterTv;
    public EpgAdapter shortEpgAdapter;

    /**
     * currentChannels is the list the channel adapter draws, so it is changed in place and
     * followed by notifyDataSetChanged; allChannels keeps the whole category so a search can
     * filter it again.
     */
    public Vector<Channel2> currentChannels = new Vector<>();
    public Vector<Channel2> allChannels = new Vector<>();
    public ChannelAdapter channelAdapter;

    /**
     * Only used to cancel startPlaybackRunnable; the other delays are posted on fresh Handlers
     * bound to the main looper.
     */
    public Handler handler = new Handler();

    /**
     * Recently played channels, stored as AppConfig.serverMessage followed by the channel name.
     */
    public HistoryStore recentStore;

    /**
     * Plays whatever currentChannel is when it runs; playChannel removes it from handler before
     * starting a stream.
     */
    public Runnable startPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    /**
     * One-shot flag: when set, the next exitFullscreen leaves the list selection alone and then
     * clears it.
     */
    public boolean skipSelectionRestore = false;
    /**
     * Index into currentChannels of the playing channel; playNext, playPrevious and exitFullscreen
     * rely on it, and loadFirstCategory sets it to 0.
     */
    public int channelIndex = -1;
    /**
     * When set, the next playChannel call also enters fullscreen; playChannel always clears it at
     * the end.
     */
    public boolean pendingFullscreen;
    /**
     * While true, clicks on channel rows are ignored.
     */
    public boolean clickLocked = false;
    /**
     * One-based position of the highlighted channel, the numerator of the count label.
     */
    public int channelPosition = 0;
    /**
     * Category row chosen last: 0 is favourites, 1 is recents, n from 2 is AppData.channelGroups
     * entry n - 2.
     */
    public int categoryPosition;

    public TextView channelCountText;
    public TextView resolutionText;

    /**
     * Shared with the EPG adapter built in onCreate; element 0 is treated as the program now
     * running.
     */
    public Vector<EpgItem> epgPrograms = new Vector<>();
    public boolean infoHidden = false;

    /**
     * Set only on API 26 and above, from AppConfig.timeZone and the device's default zone.
     */
    public ZoneId sourceZone;
    public ZoneId deviceZone;

    /**
     * Parses and formats EPG times; parsed values land on the same epoch day, so only their
     * differences are meaningful.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);

    public M3uTvBoxExoTvPlayerActivity() {
        new SimpleDateFormat(timePattern);
    }

    /**
     * Hides the EPG sample image 500 ms after the last up or down press on the channel list; each
     * run that finds the press too recent polls again after 100 ms.
     */
    public Runnable hideEpgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Example: presses at 0 ms and 300 ms; runs at 100, 200 … 800 ms see less than 500
                // ms since 300 ms, and the run near 900 ms hides the image.
                if (SystemClock.uptimeMillis() - epgSampleShownAt > 500) {
                    epgSampleHidden = true;
                    epgSampleImage.setVisibility(View.GONE);
                    try {
                        if (lastKeyAction.equals(keyDownAction)) {
                            if (channelList != null) {
                                channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (currentChannels != null && !currentChannels.isEmpty()) {
                                        currentChannels.size();
                                    }
                                } else if (currentChannels != null && !currentChannels.isEmpty()) {
                                    currentChannels.size();
                                }
                            }
                        } else if (channelList != null) {
                            channelList.getSelectedItemPosition();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (currentChannels != null) {
                                    currentChannels.isEmpty();
                                }
                            } else if (currentChannels != null) {
                                currentChannels.isEmpty();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!epgSampleHidden) {
                    // The hidden flag stops a second chain from polling once the image is already
                    // gone.
                    new Handler().postDelayed(hideEpgRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hides the sample image shown by playChannel once 500 ms have passed since the last channel
     * change, polling every 100 ms until then.
     */
    public Runnable hidePlayingSampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - playingSampleShownAt > 500) {
                    playingSampleHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        int sdkVersion = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!playingSampleHidden) {
                    new Handler().postDelayed(hidePlayingSampleRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Loads the channels of the selected category once the selection has settled.
    public Runnable hideSampleRunnable = new Runnable() {
        // Started from the category list's selection listener; rapid scrolling keeps moving
        // sampleShownAt, so only the row the user stops on is loaded.
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - sampleShownAt > 500) {
                    sampleHidden = true;
                    sampleImage.setVisibility(View.GONE);
                    try {
                        // While fullscreen the sample image is still hidden, but the channel lists
                        // are left as they are.
                        if (fullscreen) {
                            return;
                        }

                        categoryLoaded = true;

                        // Both lists are cleared before the branch, so a locked group leaves them
                        // empty until the PIN dialog succeeds.
                        currentChannels.clear();
                        allChannels.clear();

                        if (categoryPosition == 0) {
                            AppData.favouriteNames.clear();
                            favouriteMode = true;
                            historyMode = false;

                            // Each stored entry is the server prefix plus a channel name; entries
                            // with another prefix, or whose name is not in
                            // Channel2.channelsByName, are skipped, and AppData.favouriteNames is
                            // rebuilt from the matches.
                            for (String nextInformation : favouriteStore.getAll()) {
                                try {
                                    if (nextInformation.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())) != null) {
                                            currentChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (categoryPosition == 1) {
                            favouriteMode = false;
                            historyMode = true;
                            Vector<String> information = recentStore.getAll();
                            // Walks the stored list from its end, so the last stored entry comes
                            // first; stored A, B, C shows as C, B, A.
                            for (int i = information.size() - 1; i >= 0; i--) {
                                String nextInformation = information.get(i);
                                if (nextInformation.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())) != null) {
                                        currentChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            favouriteMode = false;
                            historyMode = false;
                            Log.d("M3uClassicExoLiveTvBoxA", "run: else called...");
                            // Rows 0 and 1 are favourites and recents, so row 2 maps to group 0.
                            ChannelGroup g = AppData.channelGroups.get(categoryPosition - 2);
                            // Groups whose lower-cased name contains "adult" or "top xxx" are
                            // shown only after showLockDialog accepts the parental PIN.
                            if (g.name.toLowerCase().contains("adults") || g.name.toLowerCase().contains("adult") || g.name.toLowerCase().contains("top xxx")) {
                                showLockDialog(g);
                            } else {
                                currentChannels.addAll(g.channels);
                                allChannels.addAll(g.channels);

                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // Highlights the first channel of the new list so later actions have a
                        // target even before a selection event arrives.
                        if (!currentChannels.isEmpty()) {
                            selectedChannel = currentChannels.get(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // channelPosition is not reset here, so the label keeps the old position
                        // until the channel list reports a new selection.
                        channelCount = currentChannels.size();
                        if (channelCountText != null) {
                            channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (!sampleHidden) {
                    new Handler().postDelayed(hideSampleRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Writes the current time as HH:mm into the clock view every 20 seconds; onCreate posts the
     * first run.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                if (dateTimeText != null) {
                    dateTimeText.setText(sdf.format(cal.getTime()));
                }
                // Once destroyed is set, the chain ends after its current run.
                if (!destroyed)
                    new Handler().postDelayed(clockRunnable, 20000);
            } catch (Exception e) {
                Log.d("Velo", "Exception in setTime");
            }
        }
    };

    /**
     * Hides the channel info bar once 5000 ms have passed since infoShownAt, checking once a
     * second, so the bar stays for about 5 to 6 seconds after the last refresh.
     */
    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - infoShownAt > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null)
                        channelInfoLayout.setVisibility(View.GONE);
                    // Runs after the bar is hidden.
                    onInfoTimeout();
                } else if (!infoHidden) {
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Applies pending forward or backward jumps once the seek keys have been idle for 1000 ms,
     * then clears them and shows the info bar.
     */
    public Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // seekDone stops further reposting once the jump has been applied.
                if (SystemClock.uptimeMillis() - seekPressedAt > 1000) {
                    seekDone = true;
                    if (secForwardText != null) {
                        if (forwardPending && player != null) {
                            long currentDuration = player.getCurrentPosition();
                            // Clamps at the stream duration: at 50 s of a 60 s item, a 20 s jump
                            // seeks to 60 s instead of 70 s.
                            if ((currentDuration + forwardSeconds * 1000L) <= player.getDuration()) {
                                forwardSeconds *= 1000;
                                player.seekTo(currentDuration + forwardSeconds);
                            } else {
                                player.seekTo(player.getDuration());
                            }
                        }
                        if (backwardPending && player != null) {
                            long currentDuration = player.getCurrentPosition();
                            // Clamps at zero: at 5 s, a jump of -10 s seeks to 0.
                            if ((currentDuration + backwardSeconds * 1000L) >= 0L) {
                                backwardSeconds *= 1000;
                                player.seekTo(currentDuration + backwardSeconds);
                            } else {
                                player.seekTo(0L);
                            }
                        }
                        // Counts and flags reset together, so the next press starts a new jump
                        // from zero.
                        forwardSeconds = 0;
                        backwardSeconds = 0;
                        forwardPending = false;
                        backwardPending = false;
                        forwardBackwardLayout.setVisibility(View.GONE);
                        showInfoBar();
                    }
                } else if (!seekDone) {
                    new Handler().postDelayed(seekRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Updates the progress bar of the current program and reschedules itself.
    public Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Nothing is computed until a channel is playing and the EPG list holds at least
                // one program.
                if (currentChannel != null && epgPrograms != null && !epgPrograms.isEmpty()) {
                    Calendar calendar9 = Calendar.getInstance();
                    if (epgPrograms.get(0).endTime.equalsIgnoreCase(timeFormat.format(calendar9.getTime()))) {
                        Log.d("M3uClassicExoLiveTvBoxA", "run: update please...");
                        int sdkVersion = Build.VERSION.SDK_INT;
                    }
                    if (!epgPrograms.isEmpty()) {
                        programStart = String.valueOf(epgPrograms.get(0).startTime);
                        nowText = timeFormat.format(calendar9.getTime());
                        programEnd = String.valueOf(epgPrograms.get(0).endTime);
                        // All three times are parsed with timeFormat, so they share the same day
                        // and can be subtracted directly.
                        Date start = timeFormat.parse(programStart);
                        Date now = timeFormat.parse(nowText);
                        Date end = timeFormat.parse(programEnd);

                        int progress;
                        if ((programStart.contains("PM") || programStart.contains("pm")) && (nowText.contains("AM") || nowText.contains("am"))) {
                            long diactive = start.getTime() - now.getTime();
                            int hour12 = (int) (diactive / 3600000L);
                            int minutes = (int) (diactive / 60000L) % 60;
                            long secondsdiff = (int) (diactive / 1000L) % 60;
                            String time = hour12 + ":" + minutes + ":" + secondsdiff;
                            long elapsedSeconds = 86400L - (TimeUnit.HOURS.toSeconds(hour12) + TimeUnit.MINUTES.toSeconds(minutes) + secondsdiff);

                            long diff2 = end.getTime() - start.getTime();
                            int hours3 = (int) (diff2 / 3600000L);
                            int minutes4 = (int) (diff2 / 60000L) % 60;
                            long secondsdiff3 = (int) (diff2 / 1000L) % 60;
                            long length = (86400L - (TimeUnit.HOURS.toSeconds(hours3) + TimeUnit.MINUTES.toSeconds(minutes4) + secondsdiff3)) * 1000L;

                            programLength = length;
                            progress = progressCalculator.calculate(elapsedSeconds * 1000L, length);
                        } else {
                            // Elapsed time is now minus start; if it is negative and the program
                            // ends before it starts, the program crossed midnight and a day is
                            // added.
                            long diactive = now.getTime() - start.getTime();
                            // Example: start 23:30, now 00:15, end 01:00. Now minus start is minus
                            // 23 h 15 min, plus 24 h gives 45 min elapsed.
                            if (diactive < 0L && end.before(start))
                                diactive += TimeUnit.DAYS.toMillis(1);
                            // The milliseconds are split into whole hours, minutes and seconds and
                            // recombined, which truncates the value to whole seconds.
                            int hour12 = (int) (diactive / 3600000L);
                            int minutes = (int) (diactive / 60000L) % 60;
                            long secondsdiff = (int) (diactive / 1000L) % 60;
                            String time = hour12 + ":" + minutes + ":" + secondsdiff;
                            long elapsedSeconds = TimeUnit.HOURS.toSeconds(hour12) + TimeUnit.MINUTES.toSeconds(minutes) + secondsdiff;

                            // Java's remainder keeps the sign, so a program ending before its
                            // start still yields a negative length here.
                            long diff2 = end.getTime() - start.getTime();
                            int hours3 = (int) (diff2 / 3600000L);
                            int minutes4 = (int) (diff2 / 60000L) % 60;
                            long secondsdiff3 = (int) (diff2 / 1000L) % 60;
                            long hours4 = TimeUnit.HOURS.toSeconds(hours3);
                            long minutes5 = TimeUnit.MINUTES.toSeconds(minutes4);
                            long length = (hours4 + minutes5 + secondsdiff3) * 1000L;

                            long elapsed = elapsedSeconds * 1000L;
                            // A negative length means the program crossed midnight. Its length is
                            // then the time from start to 24:00 plus the time from 00:00 to the
                            // end. With the 23:30 to 01:00 example that is 30 + 60 = 90 min, and
                            // the bar gets 45 of 90 min.
                            if (length < 0L) {
                                // The program runs past midnight.
                                Date midnight = timeFormat.parse("24:00");
                                Date dayStart = timeFormat.parse("00:00");
                                long beforeMidnight = midnight.getTime() - start.getTime();
                                long crossLength = end.getTime() - dayStart.getTime() + beforeMidnight;
                                programLength = crossLength;
                                progress = progressCalculator.calculate(elapsed, crossLength);
                            } else {
                                programLength = length;
                                progress = progressCalculator.calculate(elapsed, length);
                            }
                        }
                        // The bar's maximum is 100, set in onCreate.
                        programProgressBar.setProgress(progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reschedules every 8 seconds, even when this run threw, until the activity is
            // destroyed.
            if (!destroyed)
                new Handler().postDelayed(epgRefreshRunnable, 8000);
        }
    };

    /**
     * Stops and frees the player and clears the field, so the next playUrl builds a fresh
     * instance.
     */
    public void releasePlayer() {
        ExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Rebuilds the audio, video and text track lists from the mapped track info. Every call starts
     * from empty lists, and a null argument leaves them empty.
     */
    public final void updateTrackLists(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        textTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();
        if (mappedTrackInfo == null) {
            return;
        }
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup group = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    com.google.android.exoplayer2.Format format = group.getFormat(trackIndex);
                    // Renderer types 1, 2 and 3 are ExoPlayer's audio, video and text track types;
                    // this reads player, so player must be set whenever track info is passed.
                    int rendererType = player.getRendererType(rendererIndex);
                    if (rendererType == 1) {
                        audioTracks.add(new TrackItem(groupIndex, trackGroups, rendererIndex, format.language));
                    } else if (rendererType == 2) {
                        videoTracks.add(new TrackItem(groupIndex, trackGroups, rendererIndex, String.valueOf(format.bitrate)));
                    } else if (rendererType == 3 && !format.sampleMimeType.equals("application/cea-608")) {
                        textTracks.add(new TrackItem(groupIndex, trackGroups, rendererIndex, format.language));
                    }
                }
            }
        }
        // When any text track exists, a placeholder item with index -1 and no groups is placed
        // first.
        if (textTracks.size() > 0) {
            textTracks.add(0, new TrackItem(-1, null, -1, "dddddd"));
        }
    }

    /**
     * Builds the screen: picks a TV or handset layout, sizes the window, wires the EPG, category
     * and channel lists with their key, selection and click listeners, loads the first group and
     * starts the clock and EPG timers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("M3uClassicExoLiveTvBoxA", "onCreate 11: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // HomeActivity.isTvDevice decides between the TV layout and the handset layout; the same
        // test later picks the matching adapters and dialog layouts.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_m3u_tv_box_exo_tv_player_tv);
        } else {
            setContentView(R.layout.activity_m3u_tv_box_exo_tv_player);
        }

        // On tablets the action bar is hidden and applyDisplayMode hides the system bars; other
        // devices only get the fullscreen and keep-screen-on flags.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            applyDisplayMode();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uTvBoxExoTvPlayerActivity.this, R.color.colorSettingBackground));
        } catch (Exception e) {
            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uTvBoxExoTvPlayerActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("M3uClassicExoLiveTvBoxA", "metrics density: " + metrics.density);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = manager.getDefaultDisplay().getHeight();
        Log.d("M3uClassicExoLiveTvBoxA", "Height: " + screenHeight);
        // Snaps heights inside a band: 1001 to 1399 becomes 1080 and 651 to 799 becomes 720, so a
        // reported 1200 is stored as 1080; other values are kept.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = manager.getDefaultDisplay().getWidth();
        Log.d("M3uClassicExoLiveTvBoxA", "Width: " + screenWidth);
        // Same for widths: 1851 to 1999 becomes 1920 and 1201 to 1349 becomes 1280.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        //Short Epg
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        // Both EPG adapters wrap the epgPrograms vector itself, so changing that vector and
        // notifying the adapter updates the list.
        if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
            shortEpgAdapterTv = new EpgAdapterTv(epgPrograms, M3uTvBoxExoTvPlayerActivity.this);
            shortEpgList.setAdapter(shortEpgAdapterTv);
        } else {
            shortEpgAdapter = new EpgAdapter(epgPrograms, M3uTvBoxExoTvPlayerActivity.this);
            shortEpgList.setAdapter(shortEpgAdapter);
        }

        // The EPG list is never a focus target, so D-pad focus moves only between the category and
        // channel lists and the buttons.
        shortEpgList.setFocusable(false);

        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImage = (ImageView) findViewById(R.id.epg_sample_img);

        try {
            searchButton = (Button) findViewById(R.id.search_button);
            favouriteButton = (Button) findViewById(R.id.favourite_button);

            searchButton.setOnClickListener(new SearchClickListener(this));
            searchButton.setOnKeyListener(new SearchKeyListener(this));
            // currentChannel is still null during onCreate, so this label update takes effect only
            // when onCreate runs with a channel already set; playChannel updates it later.
            if (currentChannel != null && favouriteStore != null) {
                if (favouriteStore.getAll().contains(AppConfig.serverMessage + currentChannel.name))
                    favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                else
                    favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
            }
            favouriteButton.setOnClickListener(new FavouriteClickListener(this));
        } catch (Exception error) {
            error.printStackTrace();
        }
        TextView viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        TextView viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);

        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelCountText = (TextView) findViewById(R.id.channels_count);

        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        TextView channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        categoryLabel = (TextView) findViewById(R.id.channels_category);

        TextView currentProgramDateTime = (TextView) findViewById(R.id.current_program_date_time);
        TextView nextFullProgram = (TextView) findViewById(R.id.channel_next_full_program);
        TextView nextProgramDateTime = (TextView) findViewById(R.id.next_program_date_time);

        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        programProgressBar = (SeekBar) findViewById(R.id.progressBar2);
        programProgressBar.setProgress(0);
        programProgressBar.setMax(100);
        progressCalculator = new ProgressCalculator();
        forwardSeconds = 0;
        backwardSeconds = 0;
        forwardPending = false;
        backwardPending = false;

        secForwardText = (TextView) findViewById(R.id.sec_forward);
        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        // Start state: playback allowed, no category event seen yet, not in favourites mode.
        try {
            skipSelectionRestore = false;
            reloadOnRestart = false;
            favouriteMode = false;
            playbackActive = true;
            categoryInitialized = false;

            if (favouriteStore == null)
                favouriteStore = new FavouritesStore(M3uTvBoxExoTvPlayerActivity.this);

            recentStore = new HistoryStore(M3uTvBoxExoTvPlayerActivity.this);
            // "no" only rebuilds the favourite names; the channel adapter does not exist yet at
            // this point, so the list must not be refreshed.
            refreshFavourites("no");
            videoSurface = (SurfaceView) findViewById(R.id.surfaceView);

            Log.d("M3uClassicExoLiveTvBoxA", "onCreate: " + screenWidth * 9 / 16);

            // The surface becomes focusable only in fullscreen, which keeps D-pad focus on the
            // lists in the split view.
            videoSurface.clearFocus();
            videoSurface.setFocusable(false);

            // A tap on the video toggles between split view and fullscreen.
            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!fullscreen)
                        enterFullscreen();
                    else
                        exitFullscreen();
                }
            });
            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);

            categoryListLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);
            sampleImage = (ImageView) findViewById(R.id.sample_img);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);

            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);
            // playUrl shows videoViewLayout only when this is true.
            videoViewVisible = false;

            try {
                dateTimeText = (TextView) findViewById(R.id.vod_date_time);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                dateTimeText.setText(sdf.format(cal.getTime()));
                // The first clock update is written now; the Runnable keeps it current every 20
                // seconds.
                new Handler().postDelayed(clockRunnable, 20000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            new SimpleDateFormat(datePattern);
            new SimpleDateFormat(timePattern);
            // ZoneId needs API 26, so both zones stay null on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sourceZone = ZoneId.of(AppConfig.timeZone);
                deviceZone = ZoneId.of(TimeZone.getDefault().getID());
                DateTimeFormatter.ofPattern(timePattern);
                DateTimeFormatter.ofPattern(datePattern);
                Log.d("M3uClassicExoLiveTvBoxA", "onCreate: " + AppConfig.timeZone + " " + sourceZone + " " + deviceZone);
            }

            // Left or right on the category list closes the category panel and moves focus to the
            // first channel row.
            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, final int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            // On right, the search and favourite buttons are unfocusable for 500
                            // ms so the focus request lands on the channel list rather than on
                            // them.
                            searchButton.setFocusable(false);
                            favouriteButton.setFocusable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    searchButton.setFocusable(true);
                                    favouriteButton.setFocusable(true);
                                }
                            }, 500);
                            Log.d("M3uClassicExoLiveTvBoxA", "onKey: calls");
                            channelList.setSelection(0);
                            channelList.requestFocus();
                            categoryListLayout.setVisibility(View.GONE);
                            Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            categoryListLayout.startAnimation(animation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d("M3uClassicExoLiveTvBoxA", "onKey: calls");
                            channelList.setSelection(0);
                            channelList.requestFocus();
                            categoryListLayout.setVisibility(View.GONE);
                            Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            categoryListLayout.startAnimation(animation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Returning false lets the list also handle the key in its default way.
                    return false;
                }
            });

            // On the channel list, left toggles the category panel, and up or down shows the EPG
            // sample image until presses stop for 500 ms.
            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, final int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            // In fullscreen the category panel is not toggled.
                            if (fullscreen) {
                                return false;
                            }
                            if (categoryListLayout.getVisibility() == View.VISIBLE) {
                                categoryListLayout.setVisibility(View.GONE);
                                Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                                categoryListLayout.startAnimation(animation);
                            } else {
                                categoryListLayout.setVisibility(View.VISIBLE);
                                Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
                                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                                categoryListLayout.startAnimation(animation);
                                categoryList.requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            // Records the direction for hideEpgRunnable; a visible image only has
                            // its timestamp refreshed, so one polling chain runs at a time.
                            lastKeyAction = keyDownAction;
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                epgSampleShownAt = SystemClock.uptimeMillis();
                            } else {
                                epgSampleHidden = false;
                                new Handler().postDelayed(hideEpgRunnable, 100);
                                epgSampleShownAt = SystemClock.uptimeMillis();
                                epgSampleImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyAction = keyUpAction;
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                epgSampleShownAt = SystemClock.uptimeMillis();
                            } else {
                                epgSampleHidden = false;
                                new Handler().postDelayed(hideEpgRunnable, 100);
                                epgSampleShownAt = SystemClock.uptimeMillis();
                                epgSampleImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            // The lists start empty; loadFirstCategory fills them and creates the channel adapter.
            currentChannels.clear();
            allChannels.clear();
            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
                categoryList.setAdapter(new CategoryAdapterTv(M3uTvBoxExoTvPlayerActivity.this, AppData.getCategoryNames()));
            } else {
                categoryList.setAdapter(new CategoryAdapter(M3uTvBoxExoTvPlayerActivity.this, AppData.getCategoryNames()));
            }
            Log.d("M3uClassicExoLiveTvBoxA", "Fresh Load: 5");
            // Must run after categoryList and channelList are bound, because it selects rows and
            // sets the channel adapter.
            loadFirstCategory();

            // First EPG progress update after 3 seconds, then every 8.
            new Handler().postDelayed(epgRefreshRunnable, 3000);

            // Updates the category label at once; the channel list is reloaded only after the
            // selection settles, through hideSampleRunnable.
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.d("M3uClassicExoLiveTvBoxA", "onItemSelected: catlist...");
                        TextView categoryName = (TextView) view.findViewById(R.id.cat_name);

                        // Row 0 is always labelled "Favourite"; other rows copy their own text.
                        if (categoryName != null && categoryLabel != null) {
                            if (position == 0)
                                categoryLabel.setText("Favourite");
                            else
                                categoryLabel.setText("" + categoryName.getText().toString());
                        }
                        // The first event only sets categoryInitialized, so the group shown by
                        // loadFirstCategory is not loaded a second time.
                        if (categoryInitialized) {
                            categoryPosition = position;

                            if (sampleImage.getVisibility() == View.VISIBLE) {
                                sampleShownAt = SystemClock.uptimeMillis();
                            } else {
                                sampleHidden = false;
                                new Handler().postDelayed(hideSampleRunnable, 100);
                                sampleShownAt = SystemClock.uptimeMillis();
                                sampleImage.setVisibility(View.VISIBLE);
                            }
                        }
                        categoryInitialized = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Click on Live TV Item
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    try {
                        // In fullscreen a click only leaves fullscreen and does not change the
                        // channel.
                        if (fullscreen) {
                            exitFullscreen();
                            return;
                        }
                        if (clickLocked)
                            return;
                        Channel2 selectedItem = currentChannels.get(i);
                        if (selectedItem != null && currentChannel != null) {
                            // A channel whose name equals the current one, ignoring case, counts
                            // as the one already playing. Clicking it never
                            // restarts the stream; it only goes fullscreen.
                            if (currentChannel.name.equalsIgnoreCase(selectedItem.name)) {
                                // If the player is not yet ready, a click on the playing channel
                                // does nothing.
                                if (player.getPlaybackState() == Player.STATE_READY)
                                    enterFullscreen();

                                return;
                            }
                        }
                        Log.d("Velo", "ijkVideoView Starts ");
                        // channelIndex must be set before playChannel, which shows it as the
                        // channel number.
                        channelIndex = i;
                        Channel2 channelInfo2 = currentChannels.get(i);
                        playChannel(channelInfo2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tracks the highlighted row: sets selectedChannel, the one-based position in the
            // count label, and the name text.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                    try {
                        Channel2 channel = currentChannels.get(i);
                        selectedChannel = channel;

                        try {
                            channelPosition = i + 1;
                            if (channelCountText != null) {
                                channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        viewingChannelText.setText(channel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Returning true consumes long presses, so they trigger no click.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return true;
                }
            });

            // Same loading as hideSampleRunnable, but runs at once when a row is clicked instead
            // of after the selection settles.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // Clicks on categories are ignored while fullscreen.
                        if (fullscreen) {
                            return;
                        }
                        categoryPosition = position;
                        categoryLoaded = true;

                        currentChannels.clear();
                        allChannels.clear();

                        // Positions 0 and 1 are the favourite and recent lists, the groups follow.
                        if (position == 0) {
                            AppData.favouriteNames.clear();
                            favouriteMode = true;
                            historyMode = false;

                            for (String nextInformation : favouriteStore.getAll()) {
                                try {
                                    if (nextInformation.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())) != null) {
                                            currentChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }

                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (position == 1) {
                            favouriteMode = false;
                            historyMode = true;
                            Vector<String> information = recentStore.getAll();
                            for (int i = information.size() - 1; i >= 0; i--) {
                                String nextInformation = information.get(i);
                                if (nextInformation.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())) != null) {
                                        currentChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            favouriteMode = false;
                            historyMode = false;
                            Log.d("M3uClassicExoLiveTvBoxA", "run: else called...");
                            ChannelGroup g = AppData.channelGroups.get(position - 2);
                            if (g.name.toLowerCase().contains("adults") || g.name.toLowerCase().contains("adult") || g.name.toLowerCase().contains("top xxx")) {
                                showLockDialog(g);
                            } else {
                                currentChannels.addAll(g.channels);
                                allChannels.addAll(g.channels);

                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        try {
                            if (!currentChannels.isEmpty()) {
                                selectedChannel = currentChannels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            channelCount = currentChannels.size();
                            if (channelCountText != null) {
                                channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean videoViewVisible;

    /**
     * Opens the category panel, fills the channel lists with AppData.channelGroups entry 0,
     * creates the channel adapter over currentChannels and plays that group's first channel. An
     * empty group list throws here, which is caught and printed, leaving the adapter unset.
     */
    public final void loadFirstCategory() {
        try {
            currentChannels.clear();
            allChannels.clear();

            categoryListLayout.setVisibility(View.VISIBLE);
            Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            categoryListLayout.startAnimation(animation);
            categoryList.requestFocus();
            // Row 2 is the first group because rows 0 and 1 are favourites and recents, so the
            // highlighted row matches the loaded group.
            categoryList.setSelection(2);
            ChannelGroup g = AppData.channelGroups.get(0);

            currentChannels.addAll(g.channels);
            allChannels.addAll(g.channels);

            channelCount = g.channels.size();
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                // The adapter holds currentChannels itself; later code changes that vector in
                // place and calls notifyDataSetChanged instead of creating a new adapter.
                channelAdapter = new ChannelAdapter(M3uTvBoxExoTvPlayerActivity.this, R.layout.text_item_androidtv, currentChannels);
            } else {
                channelAdapter = new ChannelAdapter(M3uTvBoxExoTvPlayerActivity.this, R.layout.text_item7, currentChannels);
            }
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);

            // Playback starts only if the group has channels; channelIndex 0 matches the first
            // row.
            if (g.channels != null && !g.channels.isEmpty()) {
                channelIndex = 0;
                playChannel(g.channels.get(0));
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Switches to a channel: resets program progress, starts URL resolution off the main thread,
     * marks the channel current, shows the sample image, records it in recents, updates the
     * favourite button and the info bar, and enters fullscreen if requested. A null item does
     * nothing except clear pendingFullscreen.
     */
    public void playChannel(Channel2 item) {
        if (item != null) {
            if (programProgressBar != null)
                programProgressBar.setProgress(0);
            // The info bar shows the one-based index, so channelIndex 2 gives "3. name".
            int channelNumber = channelIndex + 1;
            // Cancels a queued startPlaybackRunnable so it does not start the stream again after
            // this call.
            handler.removeCallbacks(startPlaybackRunnable);
            String url = item.url;

            // The network lookup must not run on the main thread; StreamLoader hands the resolved
            // URL back to it.
            new Thread(new StreamLoader(this, url)).start();

            Log.d("Velo", "ijkVideoView Actually Starts ");
            // Set before the loader can post its result, which cannot run on the main thread until
            // this call returns, so its check compares against this channel.
            currentChannel = item;

            try {
                if (playingSampleImage.getVisibility() == View.VISIBLE) {
                    playingSampleShownAt = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(hidePlayingSampleRunnable, 100);
                    playingSampleShownAt = SystemClock.uptimeMillis();
                    playingSampleImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Adds the channel to recents only if it is not already stored.
                recordRecent(item.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //***Change Favourite Button*****
            try {
                // The button offers removal when the prefixed name is in the favourites store,
                // otherwise adding.
                if (currentChannel != null && favouriteStore != null) {
                    if (favouriteStore.getAll().contains(AppConfig.serverMessage + currentChannel.name))
                        favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                    else
                        favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            channelFullName.setText(channelNumber + ". " + item.name);
            try {
                // A channel with no logo shows the placeholder drawable; Glide also uses it while
                // loading and on error.
                if (!item.logo.isEmpty()) {
                    com.bumptech.glide.Glide.with(this)
                            .load(item.logo)
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2).into(channelFullLogo);
                } else {
                    com.bumptech.glide.Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placefinal2))
                            .into(channelFullLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // pendingFullscreen lets a caller ask for fullscreen together with the channel change.
            if (pendingFullscreen)
                enterFullscreen();

            Log.d("Velo", "at the end of play ");
        }
        pendingFullscreen = false;
    }

    /**
     * Rebuilds AppData.favouriteNames from the favourites store, keeping only entries with the
     * server prefix whose channel is known. Passing "yes", in any letter case, also redraws the
     * channel list, which needs channelAdapter to exist.
     */
    public final void refreshFavourites(String request) {
        try {
            if (favouriteStore != null) {
                AppData.favouriteNames.clear();
                Log.d("M3uClassicExoLiveTvBoxA", "updateFavouriteChNameList: clear...");

                for (String nextInformation : favouriteStore.getAll()) {
                    try {
                        if (nextInformation.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(nextInformation.substring(AppConfig.serverMessage.length())).name);
                            Log.d("M3uClassicExoLiveTvBoxA", "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }

            if (request.equalsIgnoreCase("yes")) {
                Log.d("M3uClassicExoLiveTvBoxA", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Resolves a channel URL on a worker thread and plays the result on the main thread. It
     * captures the URL at creation, so a late result can be matched against the channel now
     * current.
     */
    public class StreamLoader implements Runnable {
        public M3uTvBoxExoTvPlayerActivity activity;
        public String streamUrl;

        public StreamLoader(M3uTvBoxExoTvPlayerActivity activity, String streamUrl) {
            this.activity = activity;
            this.streamUrl = streamUrl;
        }

        @Override
        public void run() {
            // Blocks for up to about 5 seconds to connect and 5 more to read.
            final String resolvedUrl = resolveRedirect(streamUrl);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the lookup of the latest channel is played, and none after destroy.
                    if (!destroyed && currentChannel != null && streamUrl.equals(currentChannel.url)) {
                        playUrl(resolvedUrl);
                    }
                }
            });
        }
    }

    /**
     * Builds the player on first use, then replaces whatever it was playing with a source for the
     * given URL. The source type comes from the last path segment.
     */
    public final void playUrl(String resolvedUrl) {
        // The video container is made visible only when videoViewVisible is set.
        if (videoViewVisible) {
            if (videoViewLayout != null) {
                videoViewLayout.setVisibility(View.VISIBLE);
            }
        }

        // One player is reused across channel changes; its two listeners are added only when it is
        // created, so they are not added twice.
        if (player == null) {
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);

            DefaultLoadControl ld = new DefaultLoadControl();
            // Extension renderer mode 2 is ExoPlayer's "prefer extension renderers" mode.
            player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(2)).setTrackSelector(trackSelector).setLoadControl(ld).build();
            // Scaling mode 1 is ExoPlayer's scale-to-fit mode.
            player.setVideoScalingMode(1);

            player.setVideoSurfaceView(videoSurface);

            ExoPlayer eventPlayer = player;
            PlayerEventListener eventListener = new PlayerEventListener(this);
            eventPlayer.addListener(eventListener);
            ExoPlayer videoPlayer = player;
            PlayerVideoListener stateListener = new PlayerVideoListener(this);
            videoPlayer.addListener(stateListener);
        }
        // Stops the previous stream before a new source is prepared on the same player.
        player.stop();

        DefaultBandwidthMeter ee = new DefaultBandwidthMeter.Builder(this).build();

        // HTTP requests use the same User-Agent string as resolveRedirect.
        DefaultDataSourceFactory exoPlayerDataSourceFactory = new DefaultDataSourceFactory(this, ee, new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory().setUserAgent("cardimumtea"));
        new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        // This is the MediaSource representing the media to be played.
        com.google.android.exoplayer2.source.MediaSource videoSource;

        // Query strings are not part of the last path segment. A segment "index.m3u8" picks HLS,
        // one containing "mpd" picks DASH, and anything else, including a URL with no path, whose
        // segment becomes the text "null", plays as a progressive stream.
        String playUrlString = String.valueOf(Uri.parse(resolvedUrl).getLastPathSegment());
        if (playUrlString.contains("m3u8") || playUrlString.contains("m3u") || playUrlString.contains("M3U8") || playUrlString.contains("M3U")) {
            com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory ff = new com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory();
            videoSource = new HlsMediaSource.Factory(exoPlayerDataSourceFactory).setExtractorFactory(ff).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(resolvedUrl));
        } else if (playUrlString.contains("mpd") || playUrlString.contains("MPD")) {
            videoSource = new DashMediaSource.Factory(exoPlayerDataSourceFactory)
                    .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(resolvedUrl));
        } else {
            DefaultExtractorsFactory dmx = new DefaultExtractorsFactory();
            com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy errorPolicy = new com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy();
            videoSource = new ProgressiveMediaSource.Factory(exoPlayerDataSourceFactory, dmx).setLoadErrorHandlingPolicy(errorPolicy).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(resolvedUrl));
        }
        // When paused, the source is built but not prepared, so nothing plays until the next
        // playChannel.
        if (playbackActive) {
            player.prepare(videoSource);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Replaces the shown channels with those in allChannels whose name contains the query,
     * ignoring case; "news" keeps "World News HD".
     */
    public final void filterChannels(String query) {
        try {
            // Ignore empty queries
            if (query.length() == 0)
                return;

            currentChannels.clear();

            // Filtering always starts from allChannels, so each search narrows the full category
            // rather than the previous result.
            for (Channel2 channel : allChannels) {
                if (channel.name.toLowerCase().contains(query.toLowerCase()))
                    currentChannels.add(channel);
            }

            channelAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry point used by the search dialog to filter the channel list of the given
     * activity.
     */
    public static void runSearch(M3uTvBoxExoTvPlayerActivity view, String query) {
        view.filterChannels(query);
    }

    /**
     * Plays the row after channelIndex in currentChannels. At the last row the index stays and the
     * current channel is played again, which restarts its stream. In fullscreen the info bar is
     * shown or its timer refreshed.
     */
    public void playNext() {
        try {
            Channel2 channel = currentChannel;

            // The pre-increment moves channelIndex to the row being played.
            if (channelIndex + 1 < currentChannels.size()) {
                channel = currentChannels.get(++channelIndex);
            }
            playChannel(channel);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShownAt = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                    infoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNext: moves one row up, and at row 0 replays the current channel.
     */
    public void playPrevious() {
        try {
            Channel2 channel = currentChannel;
            if (channelIndex - 1 >= 0) {
                channel = currentChannels.get(--channelIndex);
            }

            playChannel(channel);
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShownAt = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                    infoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the info bar and starts its hide timer, or only resets the timer when the bar is
     * already visible, so repeated calls keep one polling chain.
     */
    public final void showInfoBar() {
        try {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                infoShownAt = SystemClock.uptimeMillis();
            } else {
                infoHidden = false;
                new Handler().postDelayed(hideInfoRunnable, 1000);
                infoShownAt = SystemClock.uptimeMillis();
                channelInfoLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onInfoTimeout() {
    }

    /**
     * Opens a search dialog with the TV or handset layout; OK with text dismisses it and filters
     * the channel list, OK with no text shows a message and keeps it open.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(M3uTvBoxExoTvPlayerActivity.this);
            View promptsView;
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                promptsView = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else {
                promptsView = getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }

            final EditText searchField = (EditText) promptsView.findViewById(R.id.search_et);
            Button searchButton = (Button) promptsView.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) promptsView.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(promptsView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a truly empty field is refused; a query of spaces is passed on.
                    if (searchField != null && searchField.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvBoxExoTvPlayerActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    runSearch(M3uTvBoxExoTvPlayerActivity.this, searchField.getText().toString());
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before showing a locked group. The lists were already cleared by
     * the caller, so cancelling leaves the channel list empty.
     */
    public void showLockDialog(final ChannelGroup channelInfo) {
        try {
            final Dialog dialog = new Dialog(this);
            View promptsView = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText lockField = (EditText) promptsView.findViewById(R.id.lock_et);
            Button lockButton = (Button) promptsView.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) promptsView.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(promptsView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank or whitespace-only entry is refused with a message and the dialog
                    // stays open.
                    if (lockField.getText().toString().trim().equals("") || lockField.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvBoxExoTvPlayerActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String pnText = AppConfig.parentPassword;
                    // The entry must match AppConfig.parentPassword exactly, with no trimming; a
                    // wrong PIN shows a message and keeps the dialog open.
                    if (lockField.getText().toString().equals(pnText)) {
                        // On success the group is appended to the lists the caller cleared, and
                        // the first channel and the count label are updated as in a normal
                        // category load.
                        currentChannels.addAll(channelInfo.channels);
                        allChannels.addAll(channelInfo.channels);
                        channelAdapter.notifyDataSetChanged();
                        channelList.invalidate();
                        channelList.setSelection(0);
                        if (!currentChannels.isEmpty()) {
                            selectedChannel = currentChannels.get(0);
                        }
                        channelCount = currentChannels.size();
                        if (channelCountText != null) {
                            channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        Toast.makeText(M3uTvBoxExoTvPlayerActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                    }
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the base context with LocaleHelper before the activity is attached, so resources
     * resolve in the locale it supplies.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(app.locale.LocaleHelper.wrap(base));
    }

    /**
     * Stores the channel name with the server prefix in recents, skipping names already stored.
     */
    public final void recordRecent(String text) {
        try {
            if (recentStore != null && !recentStore.getAll().contains(AppConfig.serverMessage + text))
                recentStore.add(AppConfig.serverMessage + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes one request with redirects disabled and returns the target of a 301, 302 or 303
     * response. Other statuses, a missing Location header, or any failure return the given address
     * unchanged. Only one hop is followed.
     */
    public String resolveRedirect(String addressString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(addressString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "cardimumtea");
            // Redirects are read by hand so the final URL can be passed to the player.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            // normally, 3xx is redirect
            int status = connection.getResponseCode();
            Log.v("M3uClassicExoLiveTvBoxA", " - Status: " + status);

            String location = addressString;
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    location = connection.getHeaderField("Location");
                    // A Location starting with "/" is made absolute with the request's protocol
                    // and authority: "/live/a.ts" becomes protocol, "://", host and port, then
                    // "/live/a.ts".
                    if (location.startsWith("/")) {
                        location = url.getProtocol() + "://" + url.getAuthority() + location;
                    }
                    break;
                default:
                    Log.d("M3uClassicExoLiveTvBoxA", "- default call...");
                    break;
            }
            connection.disconnect();
            addressString = location;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return addressString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("M3uClassicExoLiveTvBoxA", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        // Request code 12219 clears reloadOnRestart and plays the current channel again.
        if (requestCode == 12219) {
            reloadOnRestart = false;
            playbackActive = true;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Set before releasing the player so the timers and a pending StreamLoader result stop
        // acting on this activity.
        destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * D-pad up and down switch channel only in fullscreen. Back first hides the info bar, then
     * leaves fullscreen, then closes the category panel, and only then finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            playNext();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            playPrevious();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullscreen();
                }
                return true;
            }
            if (categoryListLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d("M3uClassicExoLiveTvBoxA", "onKey: calls");
                    channelList.setSelection(0);
                    channelList.requestFocus();
                    categoryListLayout.setVisibility(View.GONE);
                    Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    categoryListLayout.startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            finish();
        }

        // Up and down still reach the default handling after switching channel.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The player is freed while the activity is not visible, and playbackActive stops a lookup
     * that finishes later from starting playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            playbackActive = false;
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets playbackActive itself because onResume runs after this, and playChannel needs it when
     * its lookup finishes.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (!reloadOnRestart) {
            if (currentChannel != null) {
                playbackActive = true;
                playChannel(currentChannel);
            }
            Log.d("M3uClassicExoLiveTvBoxA", "onRestart: called");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback stays allowed while the activity is in the foreground.
        playbackActive = true;
    }

    /**
     * Expands the surface and its container to fill the parent and gives the surface focus. It
     * makes both lists unfocusable so D-pad keys reach onKeyDown, then shows the info bar.
     */
    public void enterFullscreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rlp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rlp.alignWithParent = true;
        rlp.leftMargin = 0;
        rlp.topMargin = 0;
        rlp.rightMargin = 0;
        videoSurface.setLayoutParams(rlp);
        videoSurface.setFocusable(true);

        videoSurface.requestFocus();

        final RelativeLayout.LayoutParams rlpVideoLayout = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        rlpVideoLayout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rlpVideoLayout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rlpVideoLayout.alignWithParent = true;
        rlpVideoLayout.leftMargin = 0;
        rlpVideoLayout.topMargin = 0;
        rlpVideoLayout.rightMargin = 0;
        videoViewLayout.setLayoutParams(rlpVideoLayout);

        // Must come before fullscreen is set, so the lists cannot steal focus back from the
        // surface.
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullscreen = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            infoShownAt = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(hideInfoRunnable, 1000);
            infoShownAt = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        applyDisplayMode();
    }

    /**
     * Returns to the split view: restores the channel row of the playing channel, sizes the
     * surface and its container back, hides the info bar and gives focus to the channel list.
     */
    public void exitFullscreen() {
        // The row is restored only while channelIndex is still inside the current list, which a
        // search may have shortened.
        if (!skipSelectionRestore) {
            try {
                if (channelIndex < currentChannels.size()) {
                    channelList.setSelection(channelIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        skipSelectionRestore = false;

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        RelativeLayout.LayoutParams rlp;
        float surfaceHeight;
        // Sizes in dp: 515 × 290 on TV devices, 622 × 350 elsewhere; at density 2.0 the TV surface
        // becomes 1030 × 580 pixels.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            rlp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            float density = metrics.density;
            rlp.width = (int) (density * 515.0F);
            surfaceHeight = density * 290.0F;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            rlp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            float density = metrics.density;
            rlp.width = (int) (density * 622.0F);
            surfaceHeight = density * 350.0F;
        }
        rlp.height = (int) surfaceHeight;

        // The info bar belongs to fullscreen, so it is hidden on the way out.
        channelInfoLayout.setVisibility(View.GONE);
        videoSurface.setLayoutParams(rlp);
        videoSurface.clearFocus();
        videoSurface.setFocusable(false);

        RelativeLayout.LayoutParams rlp2;
        float layoutHeight;
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            rlp2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            float density = displayMetrics.density;
            rlp2.width = (int) (515.0F * density);
            layoutHeight = density * 290.0F;
        } else {
            rlp2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            float density = displayMetrics.density;
            rlp2.width = (int) (622.0F * density);
            layoutHeight = density * 350.0F;
        }
        rlp2.height = (int) layoutHeight;
        videoViewLayout.setLayoutParams(rlp2);
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        fullscreen = false;

        channelList.requestFocus();

        applyDisplayMode();
    }

    /**
     * Hides the system bars through HomeActivity; called on tablets in onCreate and after every
     * fullscreen change.
     */
    public void applyDisplayMode() {
        HomeActivity.hideSystemUi(this);
    }
}
