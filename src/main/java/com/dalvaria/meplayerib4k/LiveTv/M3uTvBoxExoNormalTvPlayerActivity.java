/*
 * Plays live TV channels picked from category and channel lists in an ExoPlayer surface that can
 * switch between an inline box and full screen, driven by touch and D-pad keys. Choosing a
 * category fills displayedChannels and allChannels from favourites, recent history or
 * AppData.channelGroups. playChannel resolves the stream URL on a worker thread, and loadStream
 * then builds an HLS, DASH or progressive source on the UI thread. Several Runnables poll through
 * Handler posts to debounce key presses and hide overlays a set time after the last trigger, each
 * pairing a timestamp field with a flag. onPause releases the player; onRestart and
 * onActivityResult replay currentChannel.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.TrackItem;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.CategoryAdapterTv;
import app.settings.adapter.EpgAdapter;
import app.settings.adapter.EpgAdapterTv;
import app.settings.adapters.ChannelAdapter;
import app.settings.listener.FavouriteClickListener;
import app.settings.listener.PlayerEventListener;
import app.settings.listener.PlayerVideoListener;
import app.settings.listener.SearchClickListener;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.Player;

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

import okhttp3.OkHttpClient;

public class M3uTvBoxExoNormalTvPlayerActivity extends AppCompatActivity {

    /**
     * Static, so these hold the values measured by the instance that ran onCreate most recently;
     * onCreate snaps sizes near common screen sizes to those exact values before storing them
     * here.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Shared by every instance of the activity; the static initializer sets it to null when the
     * class loads, and onCreate builds it only while it is still null, so later instances reuse
     * the same store.
     */
    public static FavouritesStore favouriteStore;
    /**
     * The time pattern is 24-hour hours:minutes; programProgressTask parses EPG start and end
     * strings with it, so text in another form throws, and that progress update is skipped by its
     * catch.
     */
    public static String dateFormatPattern;
    public static String timeFormatPattern;

    public ImageView playingSampleImg;
    /**
     * sampleImgHidden with sampleImgShownAt drives categoryLoadTask, and playingSampleHidden with
     * playingSampleTime drives playingSampleHideTask; each trigger refreshes the timestamp, and
     * the flag ends that task's poll chain once the image is hidden.
     */
    public boolean sampleImgHidden;
    public long playingSampleTime;
    /**
     * Row chosen in categoryList: 0 is favourites, 1 is recent history, and rows from 2 on map to
     * AppData.channelGroups at categoryIndex - 2.
     */
    public int categoryIndex;
    public boolean playingSampleHidden;
    public SeekBar progressBar;
    /**
     * Set first thing in onDestroy; clockTask and programProgressTask stop reposting once it is
     * true, and ResolveUrlTask drops any URL that resolves afterwards.
     */
    public boolean destroyed;
    public ListView categoryList;
    public long channelInfoShownAt;
    public ListView channelList;
    /**
     * While true, onRestart does not restart playback; onActivityResult for request code 12219
     * clears it and replays the current channel.
     */
    public boolean activityResultPending;
    public ChannelAdapter channelAdapter;
    /**
     * loadStream only prepares and starts the player while this is true; onPause clears it and
     * onResume or onRestart set it again, so a URL that resolves while paused is not started.
     */
    public boolean playbackActive;
    public ExoPlayer player;
    public TextView viewingChannelText;
    public SurfaceView videoSurface;
    public ImageView channelFullLogo;
    public DefaultTrackSelector trackSelector;
    public TextView channelFullName;
    public ArrayList<TrackItem> audioTracks;
    public ArrayList<TrackItem> textTracks;
    public ArrayList<TrackItem> videoTracks;
    public View channelInfoLayout;
    public SeekBar progressBar2;
    public LinearLayout forwardBackwardLayout;
    public ListView shortEpgList;
    public TextView seekText;
    public EpgAdapter shortEpgAdapter;
    public EpgAdapterTv shortEpgTvAdapter;
    /**
     * Accumulated seek amounts in seconds, applied by seekTask once the keys stop; seekTask scales
     * them to milliseconds in place and then zeroes them, so outside that task they are always
     * whole seconds.
     */
    public int forwardSeconds;
    public int backwardSeconds;
    public boolean forwardPending;
    public boolean backwardPending;
    public ZoneId serverZone;
    public ZoneId deviceZone;
    public long seekTime;
    public boolean seekTaskDone;
    public String programStartTime;
    public String currentTimeText;
    public long programLength;
    public String programEndTime;
    public ProgressCalculator progressCalculator;
    public TextView channelsCategory;
    public TextView dateTimeText;
    public Button searchButton;
    public Button favouriteButton;
    public boolean loadingChannels;
    public boolean videoViewVisible;
    public RelativeLayout videoViewLayout;
    /**
     * fullScreen decides how list clicks and up, down and back keys behave; fullScreenPending
     * makes the next playChannel call enter full screen and is cleared at the end of every
     * playChannel call, whether or not a channel was given.
     */
    public boolean fullScreen;
    public boolean fullScreenPending;
    /**
     * currentChannel is the channel last started by playChannel; selectedChannel follows the
     * highlighted row and is reset to the first row whenever a category loads.
     */
    public Channel2 currentChannel;
    public Channel2 selectedChannel;
    public boolean showingRecent;
    public RelativeLayout topLayout;
    /**
     * False until categoryList reports its first selection, so the selection made during setup
     * does not start a category reload.
     */
    public boolean categorySelectionReady;
    /**
     * Entries are stored as AppConfig.serverMessage followed by the channel name; the recent
     * category strips that prefix to look channels up by name.
     */
    public HistoryStore recentChannels;
    public TextView channelsCountText;
    public UiModeManager uiModeManager;
    public ImageView epgSampleImg;
    /**
     * Size of displayedChannels at the last category load, shown as the second number in the
     * (position / count) label.
     */
    public int channelCount;
    public String infoText;
    public long categoryPanelShownAt;
    public boolean categoryPanelHidden;
    public TextView channelResolutionText;
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    public ImageView sampleImg;
    public long sampleImgShownAt;

    /**
     * Record which D-pad direction last moved through the channel list for categoryPanelShowTask;
     * they are compared with equals, so only the fact that they differ matters.
     */
    public String keyUpAction = "keyUpPress";
    public String keyDownAction = "keyDownPress";
    public String lastKeyAction = "";

    // Hides the EPG sample image shortly after the last up/down key press on the channel list
    public Runnable categoryPanelShowTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Polls every 100 ms; while the image is visible the key listener only refreshes
                // categoryPanelShownAt, so the image stays until 500 ms pass with no up or down
                // press. Example: presses at 0 and 400 ms keep it until the first poll after 900
                // ms.
                if (SystemClock.uptimeMillis() - categoryPanelShownAt > 500L) {
                    categoryPanelHidden = true;
                    epgSampleImg.setVisibility(View.GONE);

                    try {
                        if (lastKeyAction.equals(keyDownAction)) {
                            if (channelList != null) {
                                int chPos = channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if ((displayedChannels != null) && (!displayedChannels.isEmpty()) && (chPos < (displayedChannels.size() - 1))) {
                                    }
                                } else {
                                    if ((displayedChannels != null) && (!displayedChannels.isEmpty()) && (chPos < (displayedChannels.size() - 1))) {
                                    }
                                }
                            }
                        } else {
                            if (channelList != null) {
                                int chPos = channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if ((displayedChannels != null) && (!displayedChannels.isEmpty()) && (chPos > 0)) {
                                    }
                                } else {
                                    if ((displayedChannels != null) && (!displayedChannels.isEmpty()) && (chPos > 0)) {
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // categoryPanelHidden is false while this chain runs, so it keeps reposting
                    // itself until the quiet period has passed; a press after hiding starts a
                    // fresh chain from the key listener.
                    if (!categoryPanelHidden)
                        new Handler().postDelayed(categoryPanelShowTask, 100L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public Runnable playingSampleHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Keeps the playing-sample image up for at least 500 ms after the latest
                // playChannel call; fast zapping keeps refreshing playingSampleTime, so the image
                // stays until switching pauses, checked every 100 ms.
                if (SystemClock.uptimeMillis() - playingSampleTime > 500L) {
                    playingSampleHidden = true;
                    playingSampleImg.setVisibility(View.GONE);
                } else {
                    if (!playingSampleHidden)
                        new Handler().postDelayed(playingSampleHideTask, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * displayedChannels holds the rows the channel list shows and is the Vector passed to
     * channelAdapter in populateChannels; the code only clears and refills it, never reassigns it,
     * before calling notifyDataSetChanged. allChannels holds the whole current category, which
     * filterChannels searches.
     */
    public Vector<Channel2> displayedChannels = new Vector<Channel2>();
    public Vector<Channel2> allChannels = new Vector<Channel2>();

    /**
     * playChannel removes any pending post of playChannelTask from this handler before starting a
     * channel; the task plays whatever currentChannel is at the moment it runs.
     */
    public Handler playHandler = new Handler();
    public Runnable playChannelTask = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    /**
     * keepSelection makes the next exitFullScreen leave the list highlight alone and is reset
     * there. channelIndex is the position of the channel started from the list, -1 before any,
     * stepped by next and previous. clickLocked makes list clicks outside full screen do nothing.
     * channelPosition is the 1-based highlighted row.
     */
    public boolean keepSelection = false;
    public int channelIndex = -1;
    public boolean clickLocked = false;
    public boolean showingFavourites = false;
    public int channelPosition = 0;

    // Loads the channels of the selected category once the category selection has settled
    public Runnable categoryLoadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // onItemSelected of the category list refreshes sampleImgShownAt on every
                // highlight change, so scrolling through categories with the D-pad loads only the
                // category where the user stops, about 500 ms after the last move.
                if (SystemClock.uptimeMillis() - sampleImgShownAt > 500L) {
                    sampleImgHidden = true;
                    sampleImg.setVisibility(View.GONE);
                    try {
                        // Highlight changes are ignored in full screen; the sample image has
                        // already been hidden above, so the chain still ends.
                        if (fullScreen)
                            return;
                        loadingChannels = true;
                        displayedChannels.clear();
                        allChannels.clear();
                        // Favourites: each stored id must start with AppConfig.serverMessage, and
                        // the remainder is looked up in Channel2.channelsByName, e.g. prefix plus
                        // News 24 looks up News 24. Ids whose channel is not in that map are
                        // skipped, and AppData.favouriteNames is rebuilt in the same pass.
                        if (categoryIndex == 0) {
                            AppData.favouriteNames.clear();
                            showingFavourites = true;
                            showingRecent = false;
                            for (String ch_id : favouriteStore.getAll()) {
                                try {
                                    if (ch_id.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())) != null) {
                                            displayedChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (categoryIndex == 1) {
                            showingFavourites = false;
                            showingRecent = true;
                            Vector<String> ch_ids = recentChannels.getAll();
                            // Walks the history from its last entry to its first, so the most
                            // recently added channel is listed at the top; ids without the prefix
                            // or whose name is no longer in channelsByName are dropped.
                            for (int rs_id = ch_ids.size() - 1; rs_id >= 0; rs_id--) {
                                String ch_id = ch_ids.get(rs_id);
                                if (ch_id.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())) != null) {
                                        displayedChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            showingFavourites = false;
                            showingRecent = false;
                            Log.d("NormalExoTvAPlayerct", "run: else called...");
                            // Rows from 2 on map to groups with an offset of 2, e.g. row 5 loads
                            // channelGroups[3].
                            ChannelGroup cat = AppData.channelGroups.get(categoryIndex - 2);
                            // Adult categories are protected by the parental PIN
                            if (cat.name.toLowerCase().contains("adults") || cat.name.toLowerCase().contains("adult") || cat.name.toLowerCase().contains("top xxx")) {
                                // A protected group is added only once showPinDialog accepts the
                                // PIN, so until then both lists stay empty and the count set below
                                // reads 0.
                                showPinDialog(cat);
                            } else {
                                displayedChannels.addAll(cat.channels);
                                allChannels.addAll(cat.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        try {
                            // Resets the selected channel to the first row; for an empty category
                            // selectedChannel keeps its previous value.
                            if (!displayedChannels.isEmpty()) {
                                selectedChannel = displayedChannels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The label pairs channelPosition, which the channel list's selection
                            // listener sets, with the fresh count of displayed rows.
                            channelCount = displayedChannels.size();
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!sampleImgHidden)
                        new Handler().postDelayed(categoryLoadTask, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Reschedules itself every 20 s while the activity lives, so the displayed hours
                // and minutes can lag a minute change by up to 20 s.
                Calendar mCal = Calendar.getInstance();

                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");

                if (dateTimeText != null)
                    dateTimeText.setText("" + sdf1.format(mCal.getTime()));
                if (!destroyed)
                    new Handler().postDelayed(clockTask, 20000L);
            } catch (Exception e) {
                Log.d("Robin", "Exception in setTime");
            }
        }
    };

    public boolean channelInfoHidden = false;
    public Runnable channelInfoHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The overlay stays at least 5 s after channelInfoShownAt was last refreshed;
                // checks run once a second, so it hides between 5 and 6 s after the last refresh.
                if (SystemClock.uptimeMillis() - channelInfoShownAt > 5000L) {
                    channelInfoHidden = true;
                    if (channelInfoLayout != null)
                        channelInfoLayout.setVisibility(View.GONE);
                    onChannelInfoHidden();
                } else {
                    if (!channelInfoHidden)
                        new Handler().postDelayed(channelInfoHideTask, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Applies the pending forward/backward seek once no further seek key arrived for a second
    public Runnable seekTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Seek keys are collected until a full second passes without a new one (seekTime);
                // the summed offset is then applied in one seek. Nothing runs unless seekText
                // exists.
                if (SystemClock.uptimeMillis() - seekTime > 1000L) {
                    seekTaskDone = true;
                    if (seekText != null) {
                        if (forwardPending && player != null) {
                            long currentPosition = player.getCurrentPosition();
                            // Forward target is clamped to the duration. Example: position 60,000
                            // ms, forwardSeconds 30, duration 600,000 ms gives seekTo(90,000);
                            // from 590,000 ms the seek goes to 600,000. The field is scaled to
                            // milliseconds in place and zeroed a few lines below.
                            if (forwardSeconds * 1000L + currentPosition <= player.getDuration()) {
                                forwardSeconds *= 1000;
                                player.seekTo(currentPosition + forwardSeconds);
                            } else {
                                player.seekTo(player.getDuration());
                            }
                        }
                        if (backwardPending && player != null) {
                            long currentPosition = player.getCurrentPosition();
                            // backwardSeconds is added, so a negative count moves back; a target
                            // below 0 clamps to the start, e.g. position 5,000 ms with -10 seconds
                            // seeks to 0.
                            if (currentPosition + backwardSeconds * 1000L >= 0L) {
                                backwardSeconds *= 1000;
                                player.seekTo(currentPosition + backwardSeconds);
                            } else {
                                player.seekTo(0L);
                            }
                        }
                        // Both directions are cleared so the next key press starts a fresh total;
                        // the seek overlay is hidden and the channel info overlay shown in its
                        // place.
                        forwardSeconds = 0;
                        backwardSeconds = 0;
                        forwardPending = false;
                        backwardPending = false;
                        forwardBackwardLayout.setVisibility(View.GONE);
                        showChannelInfo();
                    }
                } else {
                    if (!seekTaskDone)
                        new Handler().postDelayed(seekTask, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handed to the EPG list adapter in onCreate; programProgressTask treats entry 0 as the
     * program now running.
     */
    public Vector<EpgItem> epgEntries = new Vector<EpgItem>();
    public SimpleDateFormat timeFormat;
    public Runnable programProgressTask;

    static {
        new LinkedList<>();
        // Runs once when the class loads, before any constructor, so timeFormatPattern is already
        // set when the constructor builds timeFormat from it.
        favouriteStore = null;
        dateFormatPattern = "yyyy-MM-dd";
        timeFormatPattern = "HH:mm";
    }

    public M3uTvBoxExoNormalTvPlayerActivity() {
        new SimpleDateFormat(timeFormatPattern);
        // One hours-and-minutes formatter serves programProgressTask for both formatting the
        // current time and parsing EPG times, so all three parsed Dates fall on the same base day
        // and their differences are plain time-of-day gaps.
        timeFormat = new SimpleDateFormat(timeFormatPattern);
        // Updates the progress bar of the running program from the first EPG entry
        programProgressTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs every 8 s, first 3 s after onCreate; it needs a current channel and at
                    // least one EPG entry, otherwise it only reschedules.
                    if (currentChannel != null && epgEntries != null && !epgEntries.isEmpty()) {
                        Calendar instance = Calendar.getInstance();
                        if (epgEntries.get(0).endTime.equalsIgnoreCase(timeFormat.format(instance.getTime()))) {
                            Log.d("NormalExoTvAPlayerct", "run: update please...");
                        }
                        if (!epgEntries.isEmpty()) {
                            // Start, now and end are each turned into text in the same pattern and
                            // parsed back, so seconds of the current time are dropped and all
                            // three compare on whole minutes.
                            programStartTime = String.valueOf(epgEntries.get(0).startTime);
                            currentTimeText = timeFormat.format(instance.getTime());
                            programEndTime = String.valueOf(epgEntries.get(0).endTime);
                            Date startDate = timeFormat.parse(programStartTime);
                            Date nowDate = timeFormat.parse(currentTimeText);
                            Date endDate = timeFormat.parse(programEndTime);
                            int progress;
                            if ((programStartTime.contains("PM") || programStartTime.contains("pm"))
                                    && (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                                long diff = startDate.getTime() - nowDate.getTime();
                                int hours = (int) (diff / 3600000L);
                                int minutes = (int) (diff / 60000L) % 60;
                                long seconds = (int) (diff / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsed = 86400L - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);

                                long durationDiff = endDate.getTime() - startDate.getTime();
                                int durationHours = (int) (durationDiff / 3600000L);
                                int durationMinutes = (int) (durationDiff / 60000L) % 60;
                                long durationSeconds = (int) (durationDiff / 1000L) % 60;
                                long duration = (TimeUnit.HOURS.toSeconds(durationHours) + TimeUnit.MINUTES.toSeconds(durationMinutes) + durationSeconds + 86400L) * 1000L;

                                long elapsedMs = elapsed * 1000L;
                                programLength = duration;
                                progress = progressCalculator.calculate(elapsedMs, duration);
                            } else {
                                // Same-day case. Example: start 20:00, now 20:30, end 21:00:
                                // elapsed is 1,800 s, becomes 1,800,000 ms, duration is 3,600,000
                                // ms, and both go to progressCalculator.calculate for a bar whose
                                // maximum is 100.
                                long diff = nowDate.getTime() - startDate.getTime();
                                int hours = (int) (diff / 3600000L);
                                int minutes = (int) (diff / 60000L) % 60;
                                long seconds = (int) (diff / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsed = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                                long durationDiff = endDate.getTime() - startDate.getTime();
                                int durationHours = (int) (durationDiff / 3600000L);
                                int durationMinutes = (int) (durationDiff / 60000L) % 60;
                                long durationSeconds = (int) (durationDiff / 1000L) % 60;
                                long duration = (TimeUnit.HOURS.toSeconds(durationHours) + TimeUnit.MINUTES.toSeconds(durationMinutes) + durationSeconds) * 1000L;

                                long elapsedMs = elapsed * 1000L;
                                if (duration < 0L) {
                                    // Program runs past midnight
                                    Date midnight = timeFormat.parse("24:00");
                                    Date dayStart = timeFormat.parse("00:00");
                                    // SimpleDateFormat is lenient by default, so 24:00 parses to
                                    // the end of the base day. Example: start 23:30, end 00:30,
                                    // now 00:10: duration is negative, untilMidnight 30 min, total
                                    // 60 min; elapsed is negative too, so it becomes 10 + 30 = 40
                                    // min. At 23:45 the positive 15 min is kept.
                                    long untilMidnight = midnight.getTime() - startDate.getTime();
                                    long total = endDate.getTime() - dayStart.getTime() + untilMidnight;
                                    if (elapsedMs < 0L)
                                        elapsedMs = nowDate.getTime() - dayStart.getTime() + untilMidnight;
                                    programLength = total;
                                    progress = progressCalculator.calculate(elapsedMs, total);
                                } else {
                                    programLength = duration;
                                    progress = progressCalculator.calculate(elapsedMs, duration);
                                }
                            }
                            // progressBar2 shows this value until the next run; playChannel resets
                            // it to 0 on each channel switch.
                            progressBar2.setProgress(progress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reposted even after an exception, so one bad EPG entry does not stop later
                // updates; only destroyed ends the loop.
                if (!destroyed)
                    new Handler().postDelayed(programProgressTask, 8000L);
            }
        };
    }

    /**
     * Nulls the field after release so loadStream builds a fresh player on its next call; onPause
     * and onDestroy both call this, so each return to the activity starts with a new ExoPlayer.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Rebuilds all three lists on each call; for null info they stay empty. player.getRendererType
     * is read per track, so the player must exist. ExoPlayer track types: 1 audio, labelled by
     * language; 2 video, labelled by bitrate; 3 text, labelled by language, with CEA-608 captions
     * left out.
     */
    public final void buildTrackLists(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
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
                    Format format = group.getFormat(trackIndex);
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
        // A non-empty text list gets an extra first entry with indices -1 and no group array, e.g.
        // two subtitle tracks give three entries; an empty list stays empty.
        if (textTracks.size() > 0) {
            textTracks.add(0, new TrackItem(-1, null, -1, "dddddd"));
        }
    }

    /**
     * Called on the UI thread by ResolveUrlTask with the resolved URL; one player is reused across
     * channels and only stopped before its source is swapped.
     */
    public final void loadStream(final String url) {

        if (videoViewVisible) {
            if (videoViewLayout != null)
                videoViewLayout.setVisibility(View.VISIBLE);
        }

        // Built lazily: adaptive track selection, extension renderers preferred (mode 2), video
        // scaled to fit (mode 1), output to videoSurface, and events reported to the two listener
        // classes. releasePlayer nulls the field, so this block runs again after onPause.
        if (player == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            player.setVideoScalingMode(1);

            player.setVideoSurfaceView(this.videoSurface);
            player.addListener(new PlayerEventListener(this));
            player.addListener(new PlayerVideoListener(this));
        }

        player.stop();
        OkHttpClient.Builder ftpClientBuilder = new OkHttpClient.Builder();

        OkHttpClient ftpClient = ftpClientBuilder.build();
        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        // Stream requests carry the same fixed User-Agent as resolveUrl, and the bandwidth meter
        // is attached as the transfer listener of the data sources.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                defaultBandwidthMeter,
                new DefaultHttpDataSource.Factory().setUserAgent("cardimumtea"));

        new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        MediaSource videoSource;
        // Format is chosen from the last path segment only: m3u8 or m3u in all lower or all upper
        // case selects HLS, mpd or MPD selects DASH, anything else is progressive. Example: a path
        // ending in 5.m3u8 gives HLS, 5.ts gives progressive; mixed case such as M3u8, or a URL
        // with no path (the text null), falls to progressive.
        String getlastpathsegment = String.valueOf(Uri.parse(url).getLastPathSegment());
        if (getlastpathsegment.contains("m3u8")
                || getlastpathsegment.contains("m3u")
                || getlastpathsegment.contains("M3U8")
                || getlastpathsegment.contains("M3U")) {
            videoSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(new DefaultHlsExtractorFactory()).createMediaSource(MediaItem.fromUri(url));
        } else {
            if (getlastpathsegment.contains("mpd")
                    || getlastpathsegment.contains("MPD")) {
                videoSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));
            } else {
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(url));
            }
        }

        // prepare and play
        if (playbackActive) {
            // Skipped while paused, so a resolution finishing after onPause leaves a stopped
            // player with no source instead of starting playback in the background.
            player.prepare(videoSource);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * An empty string leaves the current rows untouched. Otherwise rows are rebuilt from
     * allChannels with a case-insensitive substring test on the name, e.g. news matches World News
     * HD, so successive searches start from the whole category, not the previous result.
     */
    public final void filterChannels(String searchString) {
        try {
            if (searchString.length() != 0) {
                displayedChannels.clear();
                for (Channel2 channel : allChannels) {
                    if (channel.name.toLowerCase().contains(searchString.toLowerCase())) {
                        displayedChannels.add(channel);
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from the store, keeping only ids with the prefix that
     * name a known channel.
     */
    public final void updateFavourites(String favChanged) {
        try {
            if (favouriteStore != null) {
                AppData.favouriteNames.clear();
                Log.d("NormalExoTvAPlayerct", "updateFavouriteChNameList: clear...");
                for (String ch_id : favouriteStore.getAll()) {
                    try {
                        if (ch_id.startsWith(AppConfig.serverMessage)) {
                            if (Channel2.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())) != null) {
                                AppData.favouriteNames.add(Channel2.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())).name);
                                Log.d("NormalExoTvAPlayerct", "updateFavouriteChNameList: please...");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only the text yes refreshes the channel list; onCreate passes no because
            // channelAdapter is not created until populateChannels runs later in onCreate.
            if (favChanged.equalsIgnoreCase("yes")) {
                Log.d("NormalExoTvAPlayerct", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isTablet comes from a resource boolean; tablets additionally hide the system UI and the
        // action bar.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("NormalExoTvAPlayerct", "onCreate 11: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

        // HomeActivity.isTvDevice with the UiModeManager and screen density picks the TV layout;
        // the same test later picks the EPG, category and channel adapters and the search dialog
        // layout, so these all follow one device decision.
        setContentView(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? R.layout.activity_m3u_tv_box_exo_normal_tv_player_tv : R.layout.activity_m3u_tv_box_exo_normal_tv_player);

        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
            applyImmersive();

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = findViewById(R.id.top_relative_layout);
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));

        } catch (Exception e) {

            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d("NormalExoTvAPlayerct", "metrics density: " + metrics.density);

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        Log.d("NormalExoTvAPlayerct", "Height: " + screenHeight);

        // Snaps heights just around 1080 or 720 to those values, e.g. 1200 becomes 1080 and 700
        // becomes 720; widths are snapped the same way to 1920 or 1280; other sizes are kept as
        // measured.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }

        screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        Log.d("NormalExoTvAPlayerct", "Width: " + screenWidth);

        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        shortEpgList = (ListView) findViewById(R.id.short_epg);
        if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
            shortEpgTvAdapter = new EpgAdapterTv(epgEntries, this);
            shortEpgList.setAdapter(shortEpgTvAdapter);
        } else {
            shortEpgAdapter = new EpgAdapter(epgEntries, this);
            shortEpgList.setAdapter(shortEpgAdapter);
        }
        // The EPG list is display-only and never takes D-pad focus, so navigation moves only
        // between the category and channel lists.
        shortEpgList.setFocusable(false);

        playingSampleImg = (ImageView) findViewById(R.id.playing_sample_img);

        epgSampleImg = (ImageView) findViewById(R.id.epg_sample_img);

        try {
            searchButton = (Button) findViewById(R.id.search_button);
            favouriteButton = (Button) findViewById(R.id.favourite_button);
            searchButton.setOnClickListener(new SearchClickListener(this));
            if (currentChannel != null && favouriteStore != null) {
                if (favouriteStore.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                    favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                } else {
                    favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                }
            }
            favouriteButton.setOnClickListener(new FavouriteClickListener(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TextView channel_cat = (TextView) findViewById(R.id.viewing_channel_program);
        TextView program_title = (TextView) findViewById(R.id.viewing_channel_desc);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelsCountText = (TextView) findViewById(R.id.channels_count);
        channelInfoLayout = (View) findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        TextView channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        channelsCategory = (TextView) findViewById(R.id.channels_category);
        TextView currentProgramTime = (TextView) findViewById(R.id.current_program_date_time);
        TextView channelFullProgramNext = (TextView) findViewById(R.id.channel_next_full_program);
        TextView nextProgramTime = (TextView) findViewById(R.id.next_program_date_time);
        // Both bars run from 0 to 100; progressBar2 shows how far the running program has
        // progressed.
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        progressCalculator = new ProgressCalculator();

        // Seek state starts empty so seekTask has nothing to apply until seek amounts are set.
        forwardSeconds = 0;
        backwardSeconds = 0;
        forwardPending = false;
        backwardPending = false;
        seekText = (TextView) findViewById(R.id.sec_forward);
        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            // Playback is allowed from the start, and categorySelectionReady starts false so the
            // first category selection event is skipped.
            keepSelection = false;
            activityResultPending = false;
            showingFavourites = false;
            playbackActive = true;
            categorySelectionReady = false;

            // Built only once per process; later instances reuse the static store.
            if (favouriteStore == null)
                favouriteStore = new FavouritesStore(this);
            recentChannels = new HistoryStore(this);

            updateFavourites("no");

            videoSurface = (SurfaceView) findViewById(R.id.surfaceView);
            Log.d("NormalExoTvAPlayerct", "onCreate: " + screenWidth * 9 / 16);

            // The surface is not focusable outside full screen, so D-pad focus stays on the lists;
            // enterFullScreen makes it focusable and exitFullScreen reverts that. A tap toggles
            // between the two modes.
            videoSurface.clearFocus();
            videoSurface.setFocusable(false);
            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fullScreen) enterFullScreen(); else exitFullScreen();
                }
            });

            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);

            sampleImg = (ImageView) findViewById(R.id.sample_img);
            channelResolutionText = (TextView) findViewById(R.id.channel_resolution);

            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);

            videoViewVisible = false;

            try {
                dateTimeText = (TextView) findViewById(R.id.vod_date_time);

                Calendar mCal = Calendar.getInstance();

                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");

                dateTimeText.setText("" + sdf1.format(mCal.getTime()));

                // The first clock text is set here at once, then clockTask takes over every 20 s.
                new Handler().postDelayed(clockTask, 20000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(M3uTvBoxExoNormalTvPlayerActivity.dateFormatPattern);
            SimpleDateFormat timeFormat = new SimpleDateFormat(M3uTvBoxExoNormalTvPlayerActivity.timeFormatPattern);
            DateTimeFormatter dfm;
            DateTimeFormatter dfd;
            // java.time is only available from API 26, so serverZone and deviceZone stay null on
            // older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConfig.timeZone);
                deviceZone = ZoneId.of(TimeZone.getDefault().getID());
                dfm = DateTimeFormatter.ofPattern(M3uTvBoxExoNormalTvPlayerActivity.timeFormatPattern);
                dfd = DateTimeFormatter.ofPattern(M3uTvBoxExoNormalTvPlayerActivity.dateFormatPattern);
                Log.d("NormalExoTvAPlayerct", "onCreate: " + AppConfig.timeZone + " " + serverZone + " " + deviceZone);
            }

            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {

                    // Key 22 is D-pad right: focus moves to the first channel row. The search and
                    // favourite buttons are made unfocusable and given back focusability 500 ms
                    // later, so that move goes to the channel list.
                    if ((i == 22) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                        try {
                            searchButton.setFocusable(false);
                            favouriteButton.setFocusable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    searchButton.setFocusable(true);
                                    favouriteButton.setFocusable(true);
                                }
                            }, 500L);

                            Log.d("NormalExoTvAPlayerct", "onKey: calls");
                            channelList.setSelection(0);
                            channelList.requestFocus();
                            Animation rightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            Animation bgAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning false lets the list run its own key handling after this listener.
                    return false;
                }
            });

            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key 21 is D-pad left and returns focus to the categories. Keys 20 and 19,
                    // down and up, record the direction and show epgSampleImg; while it is visible
                    // a press only refreshes the timestamp, otherwise one new poll chain of
                    // categoryPanelShowTask starts.
                    if ((keyCode == 21) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        try {
                            categoryList.requestFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == 20 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyAction = keyDownAction;
                            if (epgSampleImg.getVisibility() == View.VISIBLE) {
                                categoryPanelShownAt = SystemClock.uptimeMillis();
                            } else {
                                categoryPanelHidden = false;
                                new Handler().postDelayed(categoryPanelShowTask, 100L);
                                categoryPanelShownAt = SystemClock.uptimeMillis();
                                epgSampleImg.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == 19 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyAction = keyUpAction;
                            if (epgSampleImg.getVisibility() == View.VISIBLE) {
                                categoryPanelShownAt = SystemClock.uptimeMillis();
                            } else {
                                categoryPanelHidden = false;
                                new Handler().postDelayed(categoryPanelShowTask, 100L);
                                categoryPanelShownAt = SystemClock.uptimeMillis();
                                epgSampleImg.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Not consuming the key lets the list move its highlight as usual, which in
                    // turn fires its selection listener.
                    return false;
                }
            });

            displayedChannels.clear();
            allChannels.clear();
            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
                CategoryAdapterTv categoryAdapterTv = new CategoryAdapterTv(this, AppData.getCategoryNames());

                categoryList.setAdapter(categoryAdapterTv);
            } else {
                CategoryAdapter categoryAdapter = new CategoryAdapter(this, AppData.getCategoryNames());

                categoryList.setAdapter(categoryAdapter);
            }

            Log.d("NormalExoTvAPlayerct", "Fresh Load: 5");

            // Fills the lists with the first group, creates channelAdapter and starts the first
            // channel, so the selection listeners below find an adapter in place.
            populateChannels();

            // First progress run after 3 s; programProgressTask reposts itself every 8 s from then
            // on.
            new Handler().postDelayed(programProgressTask, 3000L);
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    try {
                        Log.d("NormalExoTvAPlayerct", "onItemSelected: catlist...");
                        // Row 0 is labelled Favourite; any other row copies the text of its
                        // cat_name view.
                        TextView recentCatName = (TextView) view.findViewById(R.id.cat_name);
                        if (recentCatName != null && channelsCategory != null)
                            if (i == 0)
                                channelsCategory.setText("Favourite");
                            else
                                channelsCategory.setText("" + recentCatName.getText().toString());
                        // The first selection event after setup only sets categorySelectionReady,
                        // so the start-up selection does not reload the list populateChannels
                        // already filled; later events start the debounced categoryLoadTask or
                        // refresh its timestamp.
                        if (categorySelectionReady) {
                            categoryIndex = i;
                            if (sampleImg.getVisibility() == View.VISIBLE) {
                                sampleImgShownAt = SystemClock.uptimeMillis();
                            } else {
                                sampleImgHidden = false;
                                new Handler().postDelayed(categoryLoadTask, 100L);
                                sampleImgShownAt = SystemClock.uptimeMillis();
                                sampleImg.setVisibility(View.VISIBLE);
                            }
                        }
                        categorySelectionReady = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // In full screen any row click returns to the list view; outside it,
                        // clickLocked makes clicks do nothing.
                        if (fullScreen) {
                            exitFullScreen();
                        } else {
                            if (clickLocked) return;
                            Channel2 channel = displayedChannels.get(position);
                            // A playing channel whose name equals the clicked name, ignoring
                            // case, counts as the same channel, so the stream is not restarted.
                            if ((channel != null) && (currentChannel != null) && (currentChannel.name.equalsIgnoreCase(channel.name))) {
                                // The same channel is already playing: go full screen once it is ready
                                if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullScreen();
                                }
                                return;
                            }

                            Log.d("Robin", "ijkVideoView Starts ");

                            // channelIndex follows the clicked row so up and down in full screen
                            // continue from it, and playChannel numbers the channel from it.
                            channelIndex = position;
                            Channel2 chnnel = displayedChannels.get(position);

                            playChannel(chnnel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        Channel2 channel = displayedChannels.get(position);

                        selectedChannel = channel;

                        try {
                            // Made 1-based for display: highlighting row index 2 of 40 shows (3 /
                            // 40).
                            channelPosition = (position + 1);
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Channel2 channel22 = selectedChannel;

                        viewingChannelText.setText(channel.name);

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
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so no click follows it and the
                    // channel does not start.
                    return true;
                }
            });

            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    try {
                        // Same category loading as categoryLoadTask, but a click loads at once
                        // instead of waiting for the 500 ms debounce used for highlight changes.
                        if (fullScreen) return;
                        categoryIndex = i;
                        loadingChannels = true;
                        displayedChannels.clear();
                        allChannels.clear();

                        if (i == 0) {
                            AppData.favouriteNames.clear();
                            showingFavourites = true;
                            showingRecent = false;
                            for (String ch_id : favouriteStore.getAll()) {
                                try {
                                    if (ch_id.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())) != null) {
                                            displayedChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (i == 1) {
                            showingFavourites = false;
                            showingRecent = true;
                            Vector<String> ch_ids = recentChannels.getAll();
                            for (int rs_id = ch_ids.size() - 1; rs_id >= 0; rs_id--) {
                                String ch_id = ch_ids.get(rs_id);
                                if (ch_id.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())) != null) {
                                        displayedChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(currentChannel.channelsByName.get(ch_id.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            showingFavourites = false;
                            showingRecent = false;
                            Log.d("NormalExoTvAPlayerct", "run: else called...");
                            ChannelGroup cat = AppData.channelGroups.get(i - 2);
                            if (cat.name.toLowerCase().contains("adults") || cat.name.toLowerCase().contains("adult") || cat.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(cat);
                            } else {
                                displayedChannels.addAll(cat.channels);
                                allChannels.addAll(cat.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        try {
                            if (!displayedChannels.isEmpty()) {
                                selectedChannel = displayedChannels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            channelCount = displayedChannels.size();
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start-up fill: highlights category row 2, which maps to channelGroups[0], and loads that
     * group, so the highlighted row and the channel list agree. It needs at least one group; with
     * none, get(0) throws and the rest of this method, adapter creation included, is skipped.
     */
    public final void populateChannels() {
        try {
            displayedChannels.clear();
            allChannels.clear();

            Animation rightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            Animation bgAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            categoryList.requestFocus();
            categoryList.setSelection(2);
            int pos = 0;
            ChannelGroup selected_category = AppData.channelGroups.get(pos);

            displayedChannels.addAll(selected_category.channels);
            allChannels.addAll(selected_category.channels);

            channelCount = selected_category.channels.size();

            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

            // The TV row layout is chosen by the same isTvDevice test used for the screen layout.
            channelAdapter = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? new ChannelAdapter(this, R.layout.text_item_androidtv, displayedChannels) : new ChannelAdapter(this, R.layout.text_item7, displayedChannels);

            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            Vector<Channel2> selected_channels_array_list = selected_category.channels;

            if ((selected_channels_array_list != null) && (!selected_channels_array_list.isEmpty())) {
                channelIndex = 0;

                // Auto-plays the group's first channel with channelIndex 0, so next and previous
                // step from the top of the list.
                playChannel(selected_category.channels.get(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null channel only clears fullScreenPending. Otherwise the URL is resolved on a new thread
     * and loaded later on the UI thread; currentChannel is set after that thread starts, which
     * still works because the thread posts its result to the UI thread, where it runs after this
     * method has returned.
     */
    public void playChannel(Channel2 channel) {
        if (channel != null) {
            if (progressBar2 != null)
                progressBar2.setProgress(0);

            // channelIndex + 1 numbers the full-screen name, e.g. channelIndex 4 gives 5. followed
            // by the name.
            int selectedIndex = channelIndex + 1;
            playHandler.removeCallbacks(playChannelTask);

            new Thread(new ResolveUrlTask(this, channel.url)).start();
            Log.d("Robin", "ijkVideoView Actually Starts ");
            currentChannel = channel;

            try {
                if (playingSampleImg.getVisibility() == View.VISIBLE) {
                    playingSampleTime = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(playingSampleHideTask, 100L);
                    playingSampleTime = SystemClock.uptimeMillis();
                    playingSampleImg.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Records the channel in history by name, prefixed as addRecentChannel does.
                addRecentChannel(channel.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (currentChannel != null && favouriteStore != null) {
                    // The favourite button label follows whether the prefixed name of the current
                    // channel is in the store.
                    if (favouriteStore.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                        favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                    } else {
                        favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            channelFullName.setText(selectedIndex + ". " + channel.name);

            try {
                // An empty logo string loads the placeholder drawable directly; otherwise the same
                // drawable shows while loading and on error.
                if (channel.logo.isEmpty()) {
                    Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placefinal2))
                            .into(channelFullLogo);
                } else {
                    Glide.with(this)
                            .load(channel.logo)
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2)
                            .into(channelFullLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Honours a request to go full screen once the new channel is started.
            if (fullScreenPending) enterFullScreen();
            Log.d("Robin", "at the end of play LiveChannels ");

        }
        fullScreenPending = false;
    }

    public static void applySearch(M3uTvBoxExoNormalTvPlayerActivity activity, String searchText) {
        activity.filterChannels(searchText);
    }

    public void playNextChannel() {
        try {
            Channel2 channel;
            // At the end of the list currentChannel is played again instead of wrapping to the
            // top, e.g. with 10 rows and channelIndex 9.
            if ((channelIndex + 1) < displayedChannels.size()) {
                channelIndex++;
                channel = displayedChannels.get(channelIndex);
            } else {
                channel = currentChannel;
            }

            playChannel(channel);

            // In full screen the channel info overlay is shown or kept for another 5 s, using the
            // same pattern as showChannelInfo.
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoShownAt = SystemClock.uptimeMillis();
                } else {
                    channelInfoHidden = false;
                    new Handler().postDelayed(channelInfoHideTask, 1000L);
                    channelInfoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playPreviousChannel() {
        try {
            Channel2 channel;
            // At the top of the list, or with channelIndex still -1, currentChannel is played
            // again instead of wrapping.
            if ((channelIndex - 1) >= 0) {
                channelIndex--;
                channel = displayedChannels.get(channelIndex);
            } else {
                channel = currentChannel;
            }

            playChannel(channel);

            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoShownAt = SystemClock.uptimeMillis();
                } else {
                    channelInfoHidden = false;
                    new Handler().postDelayed(channelInfoHideTask, 1000L);
                    channelInfoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the info overlay and starts one hide chain, or only refreshes channelInfoShownAt when
     * the overlay is already visible, so repeated calls extend it without stacking tasks.
     */
    public final void showChannelInfo() {
        try {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                channelInfoShownAt = SystemClock.uptimeMillis();
            } else {
                channelInfoHidden = false;
                new Handler().postDelayed(channelInfoHideTask, 1000L);
                channelInfoShownAt = SystemClock.uptimeMillis();
                channelInfoLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty text shows a toast and keeps the dialog open; any other text closes it and filters the
     * current category through applySearch.
     */
    public void showSearchDialog() {
        try {
            Dialog searchDialog = new Dialog(this);

            View viewInflated = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null) : getLayoutInflater().inflate(R.layout.live_search_dialog, null);

            EditText input = (EditText) viewInflated.findViewById(R.id.search_et);
            Button okbutton = (Button) viewInflated.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) viewInflated.findViewById(R.id.search_cancel_button);

            searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            searchDialog.setContentView(viewInflated);
            try {
                searchDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (input != null && input.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvBoxExoNormalTvPlayerActivity.this, M3uTvBoxExoNormalTvPlayerActivity.this.getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (searchDialog.isShowing()) {
                            searchDialog.dismiss();
                        }
                        M3uTvBoxExoNormalTvPlayerActivity.applySearch(M3uTvBoxExoNormalTvPlayerActivity.this, input.getText().toString());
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

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the protected group to the already cleared lists only when the entry equals
     * AppConfig.parentPassword exactly. Blank input, including input of only spaces, and a wrong
     * PIN each show a toast and keep the dialog open; cancel leaves the lists empty.
     */
    public void showPinDialog(ChannelGroup channelGroup) {
        try {
            Dialog searchDialog = new Dialog(this);
            View viewInflated = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            EditText input = (EditText) viewInflated.findViewById(R.id.lock_et);
            Button okbutton = (Button) viewInflated.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) viewInflated.findViewById(R.id.lock_cancel_button);

            searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            searchDialog.setContentView(viewInflated);
            try {
                searchDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (input.getText().toString().trim().equals("") || input.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvBoxExoNormalTvPlayerActivity.this, M3uTvBoxExoNormalTvPlayerActivity.this.getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        if (input.getText().toString().equals(AppConfig.parentPassword)) {
                            displayedChannels.addAll(channelGroup.channels);
                            allChannels.addAll(channelGroup.channels);
                            // Count, selected channel and label are updated here because the
                            // category load has already run with empty lists.
                            channelCount = displayedChannels.size();
                            if (!displayedChannels.isEmpty()) {
                                selectedChannel = displayedChannels.get(0);
                            }
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }

                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);

                            if (searchDialog.isShowing()) {
                                searchDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(M3uTvBoxExoNormalTvPlayerActivity.this, M3uTvBoxExoNormalTvPlayerActivity.this.getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }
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

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context is replaced by LocaleHelper.wrap before the activity attaches, so
        // resources the activity loads go through the wrapped context.
        super.attachBaseContext(app.locale.LocaleHelper.wrap(base));
    }

    /**
     * History is keyed by AppConfig.serverMessage plus the name; a name already present is not
     * added again.
     */
    public final void addRecentChannel(String channel_id) {
        try {
            if (recentChannels != null && !recentChannels.getAll().contains(AppConfig.serverMessage + channel_id)) {
                recentChannels.add(AppConfig.serverMessage + channel_id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread, since Android forbids network I/O on the main thread. With
     * automatic redirects off, a 301, 302 or 303 returns its Location header, made absolute when
     * it starts with a slash; any other status, or any exception such as a missing Location,
     * returns the input unchanged. Only one hop is followed.
     */
    public String resolveUrl(String m3uUrl) {
        HttpURLConnection ucon = null;
        try {
            URL url = new URL(m3uUrl);
            ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestProperty("User-Agent", "cardimumtea");
            ucon.setInstanceFollowRedirects(false);
            // A slow host blocks this worker thread for at most about 5 s to connect plus 5 s to
            // read the response.
            ucon.setConnectTimeout(5000);
            ucon.connect();
            ucon.setReadTimeout(5000);

            int status = ucon.getResponseCode();
            Log.v("NormalExoTvAPlayerct", " - Status: " + status);
            String finalUrl;
            switch (status) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    finalUrl = ucon.getHeaderField("Location");
                    // A relative Location keeps the request's protocol and host with port, e.g. a
                    // request on port 8080 answered with /live/a.m3u8 becomes that protocol,
                    // host:8080 and that path.
                    if (finalUrl.startsWith("/"))
                        finalUrl = url.getProtocol() + "://" + url.getAuthority() + finalUrl;
                    break;
                case HttpURLConnection.HTTP_OK:
                    finalUrl = m3uUrl;
                    break;
                default:
                    Log.d("NormalExoTvAPlayerct", "- default call...");
                    finalUrl = m3uUrl;
                    break;
            }
            ucon.disconnect();
            m3uUrl = finalUrl;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (ucon != null)
                ucon.disconnect();
        }
        return m3uUrl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("NormalExoTvAPlayerct", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        // Request code 12219 clears activityResultPending, allows playback and replays
        // currentChannel.
        if (requestCode == 12219) {
            activityResultPending = false;
            playbackActive = true;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Set before the player is released so self-rescheduling tasks and late URL results stop
        // reaching this instance.
        destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, key 19 (up) plays the next channel and 20 (down) the previous one. Key 4
        // is back: in full screen it first hides a visible info overlay, then exits full screen,
        // and consumes the key.
        if (keyCode == 19 && fullScreen) {
            playNextChannel();
        } else if (keyCode == 20 && fullScreen) {
            playPreviousChannel();
        } else if (keyCode == 4) {
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullScreen();
                }
                return true;
            }
            finish();
        }
        // Up and down also pass to the default handling; back outside full screen finishes the
        // activity and passes on as well.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Clearing playbackActive before the release keeps any late loadStream call from starting
        // playback while paused.
        super.onPause();
        try {
            playbackActive = false;
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        // onRestart runs before onStart and onResume, so playbackActive is set here before
        // replaying the current channel.
        super.onRestart();
        if (!activityResultPending) {
            Channel2 channel = this.currentChannel;
            if (channel != null) {
                playbackActive = true;
                playChannel(channel);
            }
            Log.d("NormalExoTvAPlayerct", "onRestart: called");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playbackActive = true;
    }

    /**
     * -1 is MATCH_PARENT: the surface and its container fill the parent. The lists lose
     * focusability so D-pad keys reach the full-screen branches of onKeyDown, and the info overlay
     * shows for about 5 s.
     */
    public void enterFullScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        relativeParams.width = -1;
        relativeParams.height = -1;
        relativeParams.alignWithParent = true;

        relativeParams.leftMargin = 0;
        relativeParams.topMargin = 0;
        relativeParams.rightMargin = 0;

        videoSurface.setLayoutParams(relativeParams);
        videoSurface.setFocusable(true);
        videoSurface.requestFocus();

        RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        relativeParams2.width = -1;
        relativeParams2.height = -1;
        relativeParams2.alignWithParent = true;

        relativeParams2.leftMargin = 0;
        relativeParams2.topMargin = 0;
        relativeParams2.rightMargin = 0;

        videoViewLayout.setLayoutParams(relativeParams2);
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullScreen = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            channelInfoShownAt = SystemClock.uptimeMillis();
        } else {
            channelInfoHidden = false;
            new Handler().postDelayed(channelInfoHideTask, 1000L);
            channelInfoShownAt = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        applyImmersive();
    }

    public void exitFullScreen() {
        // The list highlight returns to the playing channel unless keepSelection asks to keep the
        // current one.
        if (!keepSelection) {
            try {
                if (channelIndex < displayedChannels.size()) {
                    channelList.setSelection(channelIndex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        keepSelection = false;

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

        RelativeLayout.LayoutParams relativeParams;
        // Inline size is 515 x 290 dp on TV and 622 x 350 dp elsewhere, both about 16:9, converted
        // with screen density, e.g. density 2.0 gives 1030 x 580 pixels on TV.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {

            DisplayMetrics metrics1 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics1);

            relativeParams = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            relativeParams.width = (int) (515 * metrics1.density);
            relativeParams.height = (int) (290 * metrics1.density);
        } else {

            DisplayMetrics metrics1 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics1);

            relativeParams = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            relativeParams.width = (int) (622 * metrics1.density);
            relativeParams.height = (int) (350 * metrics1.density);
        }

        // The info overlay is hidden at once; focus goes back to the channel list with both lists
        // focusable again.
        channelInfoLayout.setVisibility(View.GONE);
        videoSurface.setLayoutParams(relativeParams);
        videoSurface.clearFocus();
        videoSurface.setFocusable(false);

        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {

            RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            relativeParams2.width = (int) (515 * displayMetrics.density);
            relativeParams2.height = (int) (290 * displayMetrics.density);
            videoViewLayout.setLayoutParams(relativeParams2);
        } else {

            RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            relativeParams2.width = (int) (622 * displayMetrics.density);
            relativeParams2.height = (int) (350 * displayMetrics.density);
            videoViewLayout.setLayoutParams(relativeParams2);
        }
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        fullScreen = false;

        channelList.requestFocus();

        applyImmersive();
    }

    /**
     * Delegates to HomeActivity.hideSystemUi; it runs again after each full-screen change and for
     * tablets in onCreate.
     */
    public void applyImmersive() {
        HomeActivity.hideSystemUi(this);
    }

    public final void onChannelInfoHidden() {
    }

    /**
     * Inner class, so resolveUrl, destroyed and currentChannel refer to the enclosing activity;
     * the activity field is used only to post the result back to the UI thread.
     */
    public class ResolveUrlTask implements Runnable {
        public M3uTvBoxExoNormalTvPlayerActivity activity;
        public String url;

        public ResolveUrlTask(M3uTvBoxExoNormalTvPlayerActivity forcePlayActivity, String url) {
            this.activity = forcePlayActivity;
            this.url = url;
        }

        @Override
        public void run() {
            // Blocking network call, the reason this task runs on its own thread.
            final String resolved = resolveUrl(this.url);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the lookup of the latest channel is loaded, and none after destroy.
                    if (!destroyed && currentChannel != null && url.equals(currentChannel.url)) {
                        loadStream(resolved);
                    }
                }
            });
        }
    }
}
