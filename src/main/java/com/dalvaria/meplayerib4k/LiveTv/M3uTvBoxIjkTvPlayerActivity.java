/*
 * Plays live TV channels from categorised lists in an IjkVideoView, with a category panel, a
 * channel list, a short EPG list and an info bar around a windowed or fullscreen video. Switching
 * channels goes through playChannel, which starts a worker thread that resolves one level of HTTP
 * redirect; the thread then hands the final URL back to the UI thread, and startPlayback runs
 * there only if that channel is still the current one. visibleChannels and allChannels are shared
 * by the category loaders, the search filter, the PIN dialog and the channel adapter, which
 * showDefaultCategory builds and which must exist before any category reload. Several Runnables
 * act as debouncers: callers refresh an uptime stamp on each user action, and the task reposts
 * itself until enough quiet time has passed. The clock and EPG progress tasks repeat until
 * onDestroy sets destroyed, and the player listeners schedule retryPlayTask on errors, completion
 * and long buffering, cancelling it once rendering resumes.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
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

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.ResolutionFormatter;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.CategoryAdapterTv;
import app.settings.adapter.EpgAdapter;
import app.settings.adapter.EpgAdapterTv;
import app.settings.adapters.ChannelAdapter;
import app.settings.listener.FavouriteClickListener;
import app.settings.listener.SearchClickListener;
import app.settings.listener.SearchKeyListener;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import com.bumptech.glide.Glide;
import app.locale.LocaleHelper;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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

public class M3uTvBoxIjkTvPlayerActivity extends AppCompatActivity {
    /**
     * Screen height and width in pixels from the default display, snapped in onCreate to common
     * sizes: a height of 1200 becomes 1080 and 760 becomes 720, while 900 is kept as is. These are
     * static, so they hold the values of the last instance that ran onCreate.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Favourites store shared across instances through a static field. onCreate creates it only
     * while it is still null, so later instances reuse the first store. Its entries are the
     * AppConfig.serverMessage prefix followed by a channel name, and every lookup in this class
     * strips that prefix before searching Channel2.channelsByName.
     */
    public static FavouritesStore favourites;
    /**
     * Patterns assigned in the static initializer. The time pattern gives 24-hour hours and
     * minutes, and it is used to format the clock and to parse EPG start and end times.
     */
    public static String datePattern;
    public static String timeFormatPattern;

    /**
     * Uptime of the latest category selection change. categoryLoadTask waits until more than 500
     * ms have passed since this stamp before loading.
     */
    public long categoryTouchTime;
    public ImageView playingSampleImage;
    /**
     * Becomes true once categoryLoadTask has passed its quiet-time check. While it is false, the
     * task keeps reposting itself every 100 ms, and the category selection listener resets it to
     * false before each new round.
     */
    public boolean categoryLoadPending;
    /**
     * Uptime of the latest channel start. playingSampleHideTask hides playingSampleImage only
     * after more than 500 ms without a newer start.
     */
    public long playingSampleTouchTime;
    public int selectedCategory;
    public boolean playingSampleHidden;
    public SeekBar topProgressBar;
    public boolean destroyed;
    public ChannelAdapter channelAdapter;
    /**
     * Uptime of the latest info bar request. infoHideTask hides channelInfoLayout only after more
     * than 5000 ms without a newer request.
     */
    public long infoTouchTime;
    public ListView categoryList;
    public ListView channelList;
    /**
     * When true, onRestart skips replaying the current channel. onCreate and onActivityResult for
     * request code 12219 set it back to false.
     */
    public boolean needsReload;
    public RelativeLayout categoryLayout;
    public ListView epgList;
    public TextView viewingChannelText;
    public EpgAdapter epgAdapter;
    public ImageView channelLogo;
    public EpgAdapterTv epgAdapterTv;
    public TextView channelNameText;
    public View channelInfoLayout;
    /**
     * Zones set in onCreate on API 26 and above only, from AppConfig.timeZone and the device
     * default zone, so they stay null on older devices.
     */
    public ZoneId serverZone;
    public SeekBar programProgress;
    public ZoneId deviceZone;
    public LinearLayout forwardBackwardLayout;
    public TextView secForwardText;
    /**
     * Start, current and end time texts of the program now airing, refreshed by epgProgressTask on
     * each pass before they are parsed with timeFormatter.
     */
    public String programStart;
    /**
     * Accumulated seek amounts in seconds. seekTask multiplies each by 1000 and adds it to the
     * current position, so a backward jump is held as a negative count. Both are reset to 0 once
     * the seek has been applied.
     */
    public int forwardSeconds;
    public String currentTimeText;
    public int backwardSeconds;
    /**
     * Length in milliseconds of the program now airing, as last computed by epgProgressTask; a
     * program that crosses midnight gets its two parts added together.
     */
    public long programDuration;
    public boolean forwardPending;
    public String programEndText;
    public boolean backwardPending;
    /**
     * Uptime of the latest seek key. seekTask applies the accumulated seek once more than 1000 ms
     * have passed since this stamp.
     */
    public long seekTouchTime;
    public Button searchButton;
    public boolean seekTaskDone;
    public Button favouriteButton;
    public ProgressCalculator epgCalculator;
    public TextView categoryNameText;
    public TextView clockText;
    /**
     * Set by the error listener and cleared by playChannel. While it is true, the completion
     * listener does not add its 200 ms retry, because the error path has already scheduled one at
     * 4 s.
     */
    public boolean playbackError;
    public boolean categoryLoading;
    public RelativeLayout videoContainer;
    /**
     * fullscreen tracks the current video layout and changes what clicks and keys do. playChannel
     * calls enterFullscreen when pendingFullscreen is set, and it clears pendingFullscreen at its
     * end even for a null channel.
     */
    public boolean fullscreen;
    public boolean pendingFullscreen;
    /**
     * currentChannel is the channel last passed to playChannel. selectedChannel only follows list
     * highlight changes and category loads and does not start playback.
     */
    public Channel2 currentChannel;
    public Channel2 selectedChannel;
    /**
     * True while position 1 (history) is loaded; favouritesShown is true while position 0 is
     * loaded. The loaders set both flags so that at most one of them is true.
     */
    public boolean historyCategory;
    public RelativeLayout relativeLayoutMainBackground;
    public HistoryStore recentStore;
    /**
     * Starts false in onCreate so that the first category selection event, fired when the list
     * first reports a selection, only flips this flag and loads nothing.
     */
    public boolean categoryListReady;
    public UiModeManager uiModeManager;
    public TextView channelCountText;
    public IjkVideoView videoView;
    public ImageView hintImage;
    /**
     * Size of visibleChannels after the latest category load or PIN unlock, shown as the right
     * side of the "(position / count)" counter.
     */
    public int channelCount;
    /**
     * Uptime of the latest up or down key in the channel list. hintHideTask hides hintImage only
     * after more than 500 ms without a newer key.
     */
    public long keyTouchTime;
    public String videoResolution;
    public boolean hintHidden;
    public TextView resolutionText;
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    public ImageView categoryHintImage;

    /**
     * Tokens stored in lastKeyAction by the channel list key listener, so hintHideTask can tell
     * whether the last move was up or down.
     */
    public String keyUpAction = "keyUpPress";
    public String keyDownAction = "keyDownPress";
    public String lastKeyAction = "";

    /**
     * Debounced hide of hintImage. The key listener shows the image and posts this task once. Each
     * run either hides the image after 500 quiet ms or reposts itself 100 ms later.
     */
    public Runnable hintHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Hide the hint image half a second after the last key press
                if (SystemClock.uptimeMillis() - keyTouchTime > 500) {
                    hintHidden = true;
                    hintImage.setVisibility(View.GONE);
                    try {
                        if (lastKeyAction.equals(keyDownAction)) {
                            if (channelList != null) {
                                int selPosition = channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (visibleChannels != null && !visibleChannels.isEmpty()) {
                                        int count = visibleChannels.size();
                                    }
                                } else {
                                    if (visibleChannels != null && !visibleChannels.isEmpty()) {
                                        int count = visibleChannels.size();
                                    }
                                }
                            }
                        } else {
                            if (channelList != null) {
                                int selPosition = channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (visibleChannels != null) {
                                        boolean empty = visibleChannels.isEmpty();
                                    }
                                } else {
                                    if (visibleChannels != null) {
                                        boolean empty = visibleChannels.isEmpty();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Repost itself
                    if (!hintHidden) {
                        // A fresh Handler is used each time, so this poll cannot be cancelled
                        // through the handler field. It ends once the image is hidden, or if
                        // hintHidden is already true.
                        new Handler().postDelayed(hintHideTask, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Debounced hide of playingSampleImage after a channel start. playChannel refreshes
     * playingSampleTouchTime on every start, so quickly moving through channels keeps the image up
     * until 500 ms after the last start.
     */
    public Runnable playingSampleHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - playingSampleTouchTime > 500) {
                    playingSampleHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        int sdkVersion = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Repost itself
                    if (!playingSampleHidden) {
                        // Reposts every 100 ms on a fresh Handler until the 500 ms quiet period is
                        // reached or playingSampleHidden is already true.
                        new Handler().postDelayed(playingSampleHideTask, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * visibleChannels is what the channel list shows and is the list handed to the ChannelAdapter;
     * the loaders change it in place and then call notifyDataSetChanged. allChannels holds the
     * whole loaded category, which filterChannels searches, so each search starts from the full
     * category rather than from the previous result.
     */
    public Vector<Channel2> visibleChannels = new Vector<>();
    public Vector<Channel2> allChannels = new Vector<>();
    /**
     * The only Handler kept in a field. retryPlayTask is always posted and removed through it,
     * which lets playChannel, the info listener and onPause cancel a pending retry.
     */
    public Handler handler = new Handler();

    /**
     * Replays currentChannel through playChannel, which resolves the URL again and restarts the
     * stream. It is scheduled by the error, completion and buffering paths.
     */
    public Runnable retryPlayTask = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    /**
     * When true, the next exitFullscreen skips restoring the list selection to channelIndex;
     * exitFullscreen then resets the flag.
     */
    public boolean skipCategoryScroll = false;
    /**
     * Index into visibleChannels of the playing channel, used for the "N. name" label, for
     * next/previous stepping and for restoring the list selection. The initial -1 means nothing
     * has been chosen yet.
     */
    public int channelIndex = -1;
    /**
     * While true, clicks on channels other than the current one are ignored. A click while
     * fullscreen still exits fullscreen, because that check comes first.
     */
    public boolean channelClickLocked = false;
    public boolean favouritesShown = false;
    /**
     * One-based position of the highlighted channel, shown as the left side of the counter.
     * Category loads do not reset it.
     */
    public int channelPosition = 0;

    /**
     * Debounced category load. Position 0 is favourites, 1 is history, and each position n from 2
     * up is AppData.channelGroups.get(n - 2). For example, a selection at uptime 10,000 posts this
     * task, and if no newer selection arrives, the poll at about 10,600 (the first one more than
     * 500 ms later) performs the load.
     */
    public Runnable categoryLoadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Load the selected category half a second after the last selection change
                if (SystemClock.uptimeMillis() - categoryTouchTime > 500) {
                    categoryLoadPending = true;
                    categoryHintImage.setVisibility(View.GONE);
                    try {
                        // In fullscreen the lists are left untouched. categoryLoadPending is
                        // already true here, so this round does not poll again.
                        if (fullscreen)
                            return;

                        // Both lists are cleared first, so a category that adds nothing (no
                        // matching favourites, or a locked group still waiting for its PIN) leaves
                        // the channel list empty.
                        categoryLoading = true;
                        visibleChannels.clear();
                        allChannels.clear();
                        // Position 0 rebuilds the list from the favourites store. An entry is used
                        // only if it starts with the AppConfig.serverMessage prefix and the rest
                        // names a channel in Channel2.channelsByName; AppData.favouriteNames is
                        // rebuilt from the same matches.
                        if (selectedCategory == 0) {
                            AppData.favouriteNames.clear();
                            favouritesShown = true;
                            historyCategory = false;
                            // Add favourites
                            for (String e : favourites.getAll()) {
                                try {
                                    if (e.startsWith(AppConfig.serverMessage))
                                        if (Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())) != null) {
                                            visibleChannels
                                                    .add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())));
                                            allChannels
                                                    .add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())).name);
                                        }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (selectedCategory == 1) {
                            favouritesShown = false;
                            historyCategory = true;
                            Vector<String> ids = recentStore.getAll();
                            // History entries are walked from the end of the store's list to the
                            // start. If the store holds A, B, C in that order, the list shows C,
                            // B, A, and entries whose channel name is unknown are skipped.
                            for (int idx = ids.size() - 1; idx >= 0; idx--) {
                                String e = ids.get(idx);
                                if (e.startsWith(AppConfig.serverMessage))
                                    if (Channel2.channelsByName.get(
                                            e.substring(AppConfig.serverMessage.length())) != null) {
                                        visibleChannels
                                                .add(Channel2.channelsByName.get(
                                                        e.substring(AppConfig.serverMessage.length())));
                                        allChannels
                                                .add(Channel2.channelsByName.get(
                                                        e.substring(AppConfig.serverMessage.length())));
                                    }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            favouritesShown = false;
                            historyCategory = false;
                            Log.d("IjkClassicTvPlayerAct", "run: else called...");
                            // The offset of two skips the favourites and history rows, so list
                            // position 2 loads group 0 and position 5 loads group 3.
                            ChannelGroup channelGroup = AppData.channelGroups
                                    .get(selectedCategory - 2);

                            // Groups whose lower-cased name contains "adult" or "top xxx" are not
                            // loaded here. showPinDialog appends their channels only after the
                            // correct PIN is entered.
                            if (channelGroup.name.toLowerCase().contains("adults") || channelGroup.name.toLowerCase().contains("adult") || channelGroup.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(channelGroup);
                            } else {
                                visibleChannels
                                        .addAll(channelGroup.channels);
                                allChannels
                                        .addAll(channelGroup.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        // Selects the first channel of the new list as selectedChannel, and leaves
                        // it unchanged when the list is empty.
                        try {
                            if (!visibleChannels.isEmpty()) {
                                selectedChannel = visibleChannels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // channelPosition is not reset by a load. If the 7th channel was
                            // highlighted before and the new category has 25 channels, the counter
                            // reads "(7 / 25)" until the list reports a new selection.
                            channelCount = visibleChannels.size();
                            if (channelCountText != null)
                                channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Repost itself
                    if (!categoryLoadPending) {
                        new Handler().postDelayed(categoryLoadTask, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Updates clockText with the 24-hour time, for example "21:05", and reposts itself every 20 s
     * on a fresh Handler until destroyed is set. onCreate shows the first value directly and
     * schedules the first run.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");

                if (clockText != null)
                    clockText.setText(df1.format(c.getTime()));

                if (!destroyed)
                    new Handler().postDelayed(clockTask, 20000);
            } catch (Exception e) {
                Log.d("Varo", "Exception in setTime");
            }
        }
    };

    public boolean infoHidden = false;

    /**
     * Hides the info bar once more than 5000 ms have passed since infoTouchTime, checking once per
     * second. Calls that refresh the stamp while the bar is visible push the hide back without
     * posting a second poll.
     */
    public Runnable infoHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - infoTouchTime > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null)
                        channelInfoLayout.setVisibility(View.GONE);
                    // onInfoHidden has an empty body, so hiding the bar has no further effect
                    // here.
                    onInfoHidden();
                } else {
                    // Repost itself
                    if (!infoHidden) {
                        new Handler().postDelayed(infoHideTask, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Applies an accumulated seek once more than 1000 ms have passed since the last seek key, then
     * clears the pending state, hides the seek overlay and shows the info bar. If secForwardText
     * is null, the task still marks itself done but seeks nothing.
     */
    public Runnable seekTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - seekTouchTime > 1000) {
                    seekTaskDone = true;
                    if (secForwardText != null) {
                        if (forwardPending && videoView != null) {
                            long currentPos = videoView.getCurrentPosition();
                            // Forward seeks are limited to the duration. For example, 30 s at
                            // position 60,000 ms with a duration of 3,600,000 ms seeks to 90,000
                            // ms, while a target beyond the end seeks to the duration itself.
                            if (forwardSeconds * 1000L + currentPos <= videoView.getDuration()) {
                                forwardSeconds = forwardSeconds * 1000;
                                videoView.seekTo((int) (currentPos + forwardSeconds));
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }

                        if (backwardPending && videoView != null) {
                            long currentPos = videoView.getCurrentPosition();
                            // Backward seeks are limited to zero. A count of -20 at position
                            // 10,000 ms gives -10,000 ms, so the seek goes to 0; at position
                            // 50,000 ms it goes to 30,000 ms.
                            if (backwardSeconds * 1000L + currentPos >= 0L) {
                                backwardSeconds = backwardSeconds * 1000;
                                videoView.seekTo((int) (currentPos + backwardSeconds));
                            } else {
                                videoView.seekTo(0);
                            }
                        }
                        forwardSeconds = backwardSeconds = 0;
                        forwardPending = backwardPending = false;
                        forwardBackwardLayout.setVisibility(View.GONE);
                        showInfoBar();
                    }
                } else {
                    if (!seekTaskDone) {
                        new Handler().postDelayed(seekTask, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Short EPG entries shared with the EPG adapter created in onCreate. Entry 0 is treated as the
     * program now airing, and its startTime and endTime are texts in the time pattern.
     */
    public Vector<EpgItem> epgEntries = new Vector<>();
    /**
     * Formatter for the time pattern used by epgProgressTask. Because SimpleDateFormat is lenient
     * by default, "24:00" parses as midnight of the following day.
     */
    public SimpleDateFormat timeFormatter;
    public Runnable epgProgressTask;

    static {
        new LinkedList<>();
        favourites = null;
        // The date pattern feeds the date formatters built in onCreate, and the time pattern feeds
        // the clock and EPG formatters.
        datePattern = "yyyy-MM-dd";
        timeFormatPattern = "HH:mm";
    }

    /**
     * Builds timeFormatter and epgProgressTask when the instance is created, so the task exists
     * before onCreate schedules its first run 3 s after startup.
     */
    public M3uTvBoxIjkTvPlayerActivity() {
        new SimpleDateFormat(timeFormatPattern);
        timeFormatter = new SimpleDateFormat(timeFormatPattern);
        // Every 8 s until destroyed, works out how far the first EPG entry has progressed and sets
        // the bar, whose maximum is 100. Times are parsed on a single day, so entries that cross
        // midnight need the day-wrap handling below.
        epgProgressTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is updated while no channel is playing or the EPG list is empty, but
                    // the task still reschedules itself at the bottom.
                    if (currentChannel != null && epgEntries != null && !epgEntries.isEmpty()) {
                        Calendar cal = Calendar.getInstance();
                        if (epgEntries.get(0).endTime.equalsIgnoreCase(timeFormatter.format(cal.getTime()))) {
                            Log.d("IjkClassicTvPlayerAct", "run: update please...");
                            int sdkVersion = Build.VERSION.SDK_INT;
                        }
                        if (!epgEntries.isEmpty()) {
                            programStart = String.valueOf(epgEntries.get(0).startTime);
                            currentTimeText = timeFormatter.format(cal.getTime());
                            programEndText = String.valueOf(epgEntries.get(0).endTime);

                            // Each HH:mm text parses to a Date on the formatter's base day, so
                            // differences between them give times of day in milliseconds.
                            Date epgStartTime = timeFormatter.parse(programStart);
                            Date serverDate = timeFormatter.parse(currentTimeText);
                            Date epgEndTime = timeFormatter.parse(programEndText);

                            long timeDiffEnd;
                            long timeDiffStart;
                            int progressVal;
                            // When the start text carries a PM marker and the current text an AM
                            // marker, the program is taken to have started before midnight. The
                            // start-to-now gap and the start-to-end gap are each rebuilt in
                            // seconds with 86400 (one day) added, then multiplied by 1000.
                            if ((programStart.contains("PM") || programStart.contains("pm")) && (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                                // The program started before midnight
                                timeDiffStart = epgStartTime.getTime() - serverDate.getTime();
                                int hours = (int) ((timeDiffStart / (1000 * 60 * 60)));
                                int mins = (int) (timeDiffStart / (1000 * 60)) % 60;
                                long diff = (int) (timeDiffStart / 1000) % 60;
                                String time1 = hours + ":" + mins + ":" + diff;
                                timeDiffStart = TimeUnit.HOURS.toSeconds(hours) +
                                        TimeUnit.MINUTES.toSeconds(mins) + diff + 86400;

                                timeDiffEnd = epgEndTime.getTime() - epgStartTime.getTime();
                                hours = (int) ((timeDiffEnd / (1000 * 60 * 60)));
                                mins = (int) (timeDiffEnd / (1000 * 60)) % 60;
                                diff = (int) (timeDiffEnd / 1000) % 60;
                                timeDiffEnd = (TimeUnit.HOURS.toSeconds(hours) +
                                        TimeUnit.MINUTES.toSeconds(mins) + diff + 86400) * 1000;
                                timeDiffStart = timeDiffStart * 1000;
                                programDuration = timeDiffEnd;
                                progressVal = epgCalculator.calculate(timeDiffStart, timeDiffEnd);
                            } else {
                                // Example: start 20:00, now 20:30, end 21:00. The elapsed time is
                                // 1,800,000 ms and the length is 3,600,000 ms, and both are passed
                                // to epgCalculator, whose result becomes the bar progress.
                                timeDiffStart = serverDate.getTime() - epgStartTime.getTime();
                                // Day wrap for elapsed time: with start 23:00, end 01:00 and now
                                // 00:30, the raw gap is -22.5 h, and adding one day gives 1.5 h
                                // elapsed.
                                if (timeDiffStart < 0 && epgEndTime.before(epgStartTime)) {
                                    timeDiffStart += TimeUnit.DAYS.toMillis(1);
                                }
                                // Splits the gap into hours, minutes and seconds and rebuilds it
                                // in seconds before converting to milliseconds. For a 30-minute
                                // gap this gives 0 h, 30 min and 0 s, then 1800 s and 1,800,000
                                // ms.
                                int hours = (int) ((timeDiffStart / (1000 * 60 * 60)));
                                int mins = (int) (timeDiffStart / (1000 * 60)) % 60;
                                long diff = (int) (timeDiffStart / 1000) % 60;
                                String time1 = hours + ":" + mins + ":" + diff;
                                timeDiffStart = TimeUnit.HOURS.toSeconds(hours) +
                                        TimeUnit.MINUTES.toSeconds(mins) + diff;

                                timeDiffEnd = epgEndTime.getTime() - epgStartTime.getTime();
                                hours = (int) ((timeDiffEnd / (1000 * 60 * 60)));
                                mins = (int) (timeDiffEnd / (1000 * 60)) % 60;
                                diff = (int) (timeDiffEnd / 1000) % 60;
                                timeDiffEnd = (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + diff) * 1000;
                                timeDiffStart = timeDiffStart * 1000;
                                // A negative length means the end falls after midnight. For
                                // example, with start 23:00 and end 01:00, the time from 23:00 to
                                // "24:00" is 1 h and the time from "00:00" to 01:00 is 1 h, so
                                // programDuration becomes 7,200,000 ms.
                                if (timeDiffEnd < 0) {
                                    // The program ends after midnight
                                    Date startTime = timeFormatter.parse("24:00");
                                    Date endTime2 = timeFormatter.parse("00:00");
                                    long timeDiffEnd2 = startTime.getTime() - epgStartTime.getTime();
                                    timeDiffEnd2 = epgEndTime.getTime() - endTime2.getTime() + timeDiffEnd2;
                                    programDuration = timeDiffEnd2;
                                    progressVal = epgCalculator.calculate(timeDiffStart, timeDiffEnd2);
                                } else {
                                    programDuration = timeDiffEnd;
                                    progressVal = epgCalculator.calculate(timeDiffStart, timeDiffEnd);
                                }
                            }
                            programProgress.setProgress(progressVal);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reposts on a fresh Handler outside the try block, so a parse failure on one pass
                // does not stop later passes.
                if (!destroyed)
                    new Handler().postDelayed(epgProgressTask, 8000);
            }
        };
    }

    /**
     * Starts playback of a channel and updates the overlays, the history, the favourite button
     * label and the logo. A null channel only clears pendingFullscreen.
     */
    public void playChannel(Channel2 channel) {
        if (channel != null) {
            if (programProgress != null) {
                programProgress.setProgress(0);
            }
            // The displayed number comes from channelIndex and not from the channel itself.
            // Callers set channelIndex before calling, so index 4 is shown as "5. name".
            int channelNumber = channelIndex + 1;

            playbackError = false;
            // Any pending retry belongs to the previous attempt, so it is removed before the new
            // one starts.
            handler.removeCallbacks(retryPlayTask);
            String finalUrl = channel.url;
            // Resolve the redirect location on a worker thread
            new Thread(new UrlResolveTask(this, finalUrl)).start();
            Log.d("Varo", "ijkVideoView Actually Starts ");

            currentChannel = channel;
            // Shows the "playing" image and starts its hide poll only if the image is not already
            // up. Otherwise it just refreshes the stamp, so there is only one poll at a time.
            try {
                if (playingSampleImage.getVisibility() == View.VISIBLE)
                    playingSampleTouchTime = SystemClock.uptimeMillis();
                else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(playingSampleHideTask, 100);
                    playingSampleTouchTime = SystemClock.uptimeMillis();
                    playingSampleImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Records the channel in the history store, not in the favourites store.
                addFavourite(channel.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sets the button label from whether the prefixed name is in the favourites store.
            try {
                if (currentChannel != null && favourites != null) {
                    if (favourites.getAll()
                            .contains(
                                    AppConfig.serverMessage
                                            + currentChannel.name)) {
                        favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                    } else {
                        favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            channelNameText.setText(channelNumber + ". " + channel.name);
            try {
                // An empty logo string loads the placeholder drawable, and a failed remote load
                // falls back to the same drawable. A null logo throws here and is caught, leaving
                // the previous logo in place.
                if (channel.logo.isEmpty()) {
                    Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placefinal2))
                            .into(channelLogo);
                } else {
                    Glide.with(this)
                            .load(channel.logo)
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2)
                            .into(channelLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pendingFullscreen)
                enterFullscreen();

            Log.d("Varo", "at the end of play LiveChannels ");
        }
        pendingFullscreen = false;
    }

    /**
     * Narrows visibleChannels to the channels of allChannels whose name contains the query,
     * ignoring case; for example "news" matches "World News HD". An empty query changes nothing,
     * and a query that matches nothing empties the list.
     */
    public final void filterChannels(String s) {
        try {
            if (s.length() != 0) {
                visibleChannels.clear();
                for (Channel2 channel2 : allChannels) {
                    if (channel2.name.toLowerCase().contains(s.toLowerCase()))
                        visibleChannels.add(channel2);
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from the favourites store, keeping only prefixed entries
     * whose channel name is known. The list view is redrawn only when refresh equals "yes" in any
     * case, and a null store leaves the names unchanged.
     */
    public final void refreshFavourites(String refresh) {
        try {
            if (favourites != null) {
                // Update favourite names list
                AppData.favouriteNames.clear();
                Log.d("IjkClassicTvPlayerAct", "updateFavouriteChNameList: clear...");
                for (String e : favourites.getAll()) {
                    try {
                        if (e.startsWith(AppConfig.serverMessage)
                                && Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())).name);
                            Log.d("IjkClassicTvPlayerAct", "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (refresh.equalsIgnoreCase("yes")) {
                Log.d("IjkClassicTvPlayerAct", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the TV or regular layout, sets up window flags, views, adapters and player
     * listeners, then loads the default category and starts playing it. Most of the setup sits in
     * one try block, so an exception stops the rest of the setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isTablet comes from a boolean resource, so its value depends on the device
        // configuration. It only decides which window setup below is used.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("IjkClassicTvPlayerAct", "onCreate 11: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

        // HomeActivity.isTvDevice picks between the TV and regular layouts. The same check later
        // picks the EPG, category and channel adapters and the windowed video size, so all of them
        // match the chosen layout.
        setContentView(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? R.layout.activity_m3u_tv_box_ijk_tv_player_tv : R.layout.activity_m3u_tv_box_ijk_tv_player);
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // full screen for tablet
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();

            applyWindowSettings();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            relativeLayoutMainBackground = (RelativeLayout) findViewById(R.id.top_relative_layout);
            relativeLayoutMainBackground.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorSettingBackground));
        } catch (Exception e) {
            relativeLayoutMainBackground.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Log.d("IjkClassicTvPlayerAct", "metrics density: " + outMetrics.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Snaps the height to 1080 for values above 1000 and below 1400, and to 720 for values
        // above 650 and below 800; the width below follows the same idea for 1920 and 1280.
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("IjkClassicTvPlayerAct", "Height: " + screenHeight);

        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("IjkClassicTvPlayerAct", "Width: " + screenWidth);

        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        epgList = (ListView) findViewById(R.id.short_epg);

        if (HomeActivity.isTvDevice(uiModeManager, outMetrics.densityDpi)) {
            epgAdapterTv = new EpgAdapterTv(epgEntries, this);
            epgList.setAdapter(epgAdapterTv);
        } else {
            epgAdapter = new EpgAdapter(epgEntries, this);
            epgList.setAdapter(epgAdapter);
        }
        // The EPG list is made unfocusable so that D-pad navigation skips it.
        epgList.setFocusable(false);

        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        hintImage = (ImageView) findViewById(R.id.epg_sample_img);

        try {
            searchButton = (Button) findViewById(R.id.search_button);
            favouriteButton = (Button) findViewById(R.id.favourite_button);

            searchButton.setOnClickListener(new SearchClickListener(this));
            searchButton.setOnKeyListener(new SearchKeyListener(this));

            if (currentChannel != null && favourites != null) {
                if (favourites.getAll()
                        .contains(
                                AppConfig.serverMessage
                                        + currentChannel.name)) {
                    favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                } else {
                    favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                }
            }

            favouriteButton.setOnClickListener(new FavouriteClickListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView channelEpgProgram = (TextView) findViewById(R.id.viewing_channel_program);
        TextView channelEpgDesc = (TextView) findViewById(R.id.viewing_channel_desc);

        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelCountText = (TextView) findViewById(R.id.channels_count);

        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelNameText = (TextView) findViewById(R.id.channel_full_name);
        TextView channelProgramText = (TextView) findViewById(R.id.channel_full_program);
        categoryNameText = (TextView) findViewById(R.id.channels_category);

        TextView currentProgramDateTime = (TextView) findViewById(R.id.current_program_date_time);

        TextView channelProgram2Text = (TextView) findViewById(R.id.channel_next_full_program);
        TextView nextProgramDateTime = (TextView) findViewById(R.id.next_program_date_time);

        // Both bars have a maximum of 100. programProgress receives the value computed by
        // epgProgressTask.
        topProgressBar = (SeekBar) findViewById(R.id.progressBar);
        topProgressBar.setProgress(0);
        topProgressBar.setMax(100);
        programProgress = (SeekBar) findViewById(R.id.progressBar2);
        programProgress.setProgress(0);
        programProgress.setMax(100);
        epgCalculator = new ProgressCalculator();

        forwardSeconds = backwardSeconds = 0;
        forwardPending = backwardPending = false;
        secForwardText = (TextView) findViewById(R.id.sec_forward);
        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            // Reset error status
            skipCategoryScroll = false;
            needsReload = false;

            // Read settings
            String m3uServer = AppConfig.iboDomain;
            String deviceCode2 = AppConfig.macAddress;

            // Do not show favourites
            favouritesShown = false;
            categoryListReady = false;
            // The static store is created only when missing, so instances share one favourites
            // store. The history store is created fresh for each instance.
            if (favourites == null) {
                favourites = new FavouritesStore(this);
            }

            recentStore = new HistoryStore(this);
            // Fills AppData.favouriteNames before any list is drawn, without redrawing; the
            // channel adapter does not exist yet at this point.
            refreshFavourites("no");

            // Get video view widget
            videoView = (IjkVideoView) findViewById(R.id.video_window);
            // The video view starts unfocusable so the lists keep D-pad focus. enterFullscreen
            // makes it focusable, and exitFullscreen makes it unfocusable again.
            videoView.clearFocus();
            videoView.setFocusable(false);

            // On each preparation, shows the stream size, for example "1920 x 1080", and registers
            // a new info listener on that player.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    try {
                        if (resolutionText != null) {
                            videoResolution = iMediaPlayer.getVideoWidth() + " x " + iMediaPlayer.getVideoHeight();
                            resolutionText.setText(videoResolution);
                        }

                        try {
                            String resolution = ResolutionFormatter.format(iMediaPlayer.getVideoWidth());
                            if (currentChannel.name.contains("HEVC")) {
                                String resolutionLabel = resolution + "  HEVC";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer player, int what, int extra) {
                            // Buffering schedules a retry 20 s later. If rendering starts or
                            // buffering ends before then, the retry is removed.
                            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                // Buffering: retry if it lasts too long
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        handler.postDelayed(retryPlayTask, 20000);
                                    }
                                });
                            } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                                    || what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START
                                    || what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                // When video or audio starts rendering, or buffering ends, the
                                // video container overlay is hidden and the pending retry is
                                // cancelled.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (videoContainer != null)
                                            videoContainer.setVisibility(View.GONE);
                                        handler.removeCallbacks(retryPlayTask);
                                    }
                                });
                            }
                            Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                            return false;
                        }
                    });
                }
            });

            // On a player error, a retry is scheduled after 4 s, the info bar is shown for 2 s if
            // it was hidden, and the system UI is hidden again after 3 s. Returning false lets the
            // player run its own default error handling as well.
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what,
                                       int extra) {
                    playbackError = true;
                    handler.postDelayed(retryPlayTask, 4000);

                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                channelInfoLayout
                                        .setVisibility(View.GONE);
                                onInfoHidden();
                            }
                        }, 2000);
                    }

                    Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);

                    M3uTvBoxIjkTvPlayerActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            HomeActivity.hideSystemUi(M3uTvBoxIjkTvPlayerActivity.this);
                                        }
                                    }, 3000);
                        }
                    });

                    return false;
                }
            });

            // A stream that ends without an error is restarted 200 ms later by replaying
            // currentChannel.
            videoView
                    .setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(IMediaPlayer iMediaPlayer) {
                            Log.d("CHANNEL",
                                    "\n\n========= onCompletion "
                                            + playbackError);
                            if (!playbackError)
                                handler.postDelayed(retryPlayTask,
                                        200);
                        }
                    });

            // Tapping the video toggles between the windowed and fullscreen layouts.
            videoView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!fullscreen)
                                enterFullscreen();
                            else
                                exitFullscreen();
                        }
                    });

            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);

            categoryLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);

            categoryHintImage = (ImageView) findViewById(R.id.sample_img);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            videoContainer = (RelativeLayout) findViewById(R.id.video_view_rl);

            try {
                clockText = (TextView) findViewById(R.id.vod_date_time);

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
                String formattedDate1 = df1.format(c.getTime());

                clockText.setText(formattedDate1);

                // The first update is shown immediately, and clockTask takes over 20 s later.
                new Handler().postDelayed(clockTask, 20000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern);
            SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormatPattern);
            // The zones are resolved only on API 26 and above. An unknown AppConfig.timeZone makes
            // ZoneId.of throw, which is caught by the outer try and skips the rest of onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConfig.timeZone);
                deviceZone = ZoneId.of(TimeZone.getDefault().getID());
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(timeFormatPattern);
                DateTimeFormatter datePatternForm = DateTimeFormatter.ofPattern(datePattern);
                Log.d("IjkClassicTvPlayerAct", "onCreate: " + AppConfig.timeZone + " " + serverZone + " " + deviceZone);
            }

            // Left or right on the category list hides the panel and moves focus to the first
            // channel. Returning false lets the list handle the key as usual.
            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            // The search and favourite buttons are made unfocusable for 500 ms, so
                            // the right key's focus lands on the channel list rather than on a
                            // button.
                            searchButton.setFocusable(false);
                            favouriteButton.setFocusable(false);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    searchButton.setFocusable(true);
                                    favouriteButton.setFocusable(true);
                                }
                            }, 500);

                            Log.d("IjkClassicTvPlayerAct", "onKey: calls");
                            channelList.setSelection(0);
                            channelList.requestFocus();
                            categoryLayout.setVisibility(View.GONE);
                            Animation zoomInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            categoryLayout.startAnimation(animSlideUp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d("IjkClassicTvPlayerAct", "onKey: calls");
                            channelList.setSelection(0);
                            channelList.requestFocus();
                            categoryLayout.setVisibility(View.GONE);
                            Animation zoomInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            categoryLayout.startAnimation(animSlideUp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            // Left on the channel list toggles the category panel when not fullscreen. Up and down
            // show hintImage and restart its 500 ms hide window. The listener returns false in
            // every case, so the list still moves its selection.
            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            if (fullscreen)
                                return false;
                            if (categoryLayout.getVisibility() == View.VISIBLE) {
                                categoryLayout.setVisibility(View.GONE);
                                Animation zoomInAnim = AnimationUtils
                                        .loadAnimation(getApplicationContext(),
                                                R.anim.tvlist_zoom_out);
                                Animation animSlideUp = AnimationUtils
                                        .loadAnimation(getApplicationContext(),
                                                R.anim.bottom_down);
                                categoryLayout.startAnimation(animSlideUp);
                            } else {
                                categoryLayout.setVisibility(View.VISIBLE);
                                Animation zoomInAnim = AnimationUtils
                                        .loadAnimation(getApplicationContext(),
                                                R.anim.tvlist_zoom_in);
                                Animation animSlideUp = AnimationUtils
                                        .loadAnimation(getApplicationContext(),
                                                R.anim.bottom_up);
                                categoryLayout.startAnimation(animSlideUp);

                                categoryList.requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyAction = keyDownAction;
                            // If the hint is already visible, only the stamp is refreshed, which
                            // avoids starting a second hide poll.
                            if (hintImage.getVisibility() == View.VISIBLE) {
                                keyTouchTime = SystemClock.uptimeMillis();
                                return false;
                            }

                            hintHidden = false;
                            new Handler().postDelayed(hintHideTask, 100);
                            keyTouchTime = SystemClock.uptimeMillis();
                            hintImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyAction = keyUpAction;
                            if (hintImage.getVisibility() == View.VISIBLE) {
                                keyTouchTime = SystemClock.uptimeMillis();
                                return false;
                            }

                            hintHidden = false;
                            new Handler().postDelayed(hintHideTask, 100);
                            keyTouchTime = SystemClock.uptimeMillis();
                            hintImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }
            });

            // Clears both lists and sets up the category adapter before showDefaultCategory, which
            // creates the channel adapter that the category loaders depend on.
            visibleChannels.clear();
            allChannels.clear();
            if (HomeActivity.isTvDevice(uiModeManager, outMetrics.densityDpi)) {
                categoryList.setAdapter(new CategoryAdapterTv(this, AppData.getCategoryNames()));
            } else {
                categoryList.setAdapter(new CategoryAdapter(this, AppData.getCategoryNames()));
            }
            Log.d("IjkClassicTvPlayerAct", "Fresh Load: 5");
            showDefaultCategory();
            // EPG progress starts 3 s after setup and then repeats every 8 s.
            new Handler().postDelayed(epgProgressTask, 3000);

            // Each category selection after the first event records the position and starts, or
            // extends, the debounced load in categoryLoadTask. Position 0 is labelled "Favourite",
            // and other rows copy their cat_name text.
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        Log.d("IjkClassicTvPlayerAct", "onItemSelected: catlist...");

                        TextView textView = (TextView) view.findViewById(R.id.cat_name);

                        if (textView != null && categoryNameText != null) {
                            if (i == 0)
                                categoryNameText.setText("Favourite");
                            else
                                categoryNameText.setText("" + textView.getText().toString());
                        }

                        // The first event after onCreate only sets categoryListReady, so the
                        // default category loaded by showDefaultCategory is not replaced straight
                        // away.
                        if (categoryListReady) {
                            selectedCategory = i;

                            if (categoryHintImage.getVisibility() == View.VISIBLE) {
                                categoryTouchTime = SystemClock.uptimeMillis();
                            } else {
                                categoryLoadPending = false;
                                new Handler().postDelayed(categoryLoadTask, 100);
                                categoryTouchTime = SystemClock.uptimeMillis();
                                categoryHintImage.setVisibility(View.VISIBLE);
                            }
                        }
                        categoryListReady = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // A click exits fullscreen if it is on. Otherwise, clicking the channel already
            // playing (names compared ignoring case) goes fullscreen while it plays or resumes it
            // when paused, and any other channel is played.
            channelList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            try {
                                if (fullscreen) {
                                    exitFullscreen();
                                    return;
                                }

                                if (channelClickLocked)
                                    return;

                                Channel2 selCh = visibleChannels
                                        .get(position);
                                // A click counts as the current channel when the current name
                                // equals the clicked one, ignoring case. A match goes fullscreen
                                // while playing and resumes otherwise.
                                if (selCh != null && currentChannel != null && currentChannel.name.equalsIgnoreCase(selCh.name)) {
                                    if (videoView.isPlaying())
                                        enterFullscreen();
                                    else
                                        videoView.start();
                                    return;
                                }
                                Log.d("Varo", "ijkVideoView Starts ");

                                // channelIndex is set before playChannel so that the "N. name"
                                // label and next/previous stepping use the clicked position.
                                channelIndex = position;
                                Channel2 item = visibleChannels.get(position);
                                playChannel(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Highlighting a channel only updates selectedChannel, the counter and the viewing
            // label, without playing it. For example, the third row of a 40-channel list shows "(3
            // / 40)".
            channelList
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            try {
                                Channel2 selCh = visibleChannels
                                        .get(position);
                                selectedChannel = selCh;

                                try {
                                    channelPosition = position + 1;
                                    if (channelCountText != null)
                                        channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                viewingChannelText.setText(selCh.name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // Long presses are consumed and do nothing, so they do not also count as a click.
            channelList
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(
                                AdapterView<?> parent, View view, int position,
                                long id) {
                            return true;
                        }
                    });

            // Loads a clicked category at once using the same rules as categoryLoadTask: 0 is
            // favourites, 1 is history (newest last entry first), and n is group n - 2, with
            // PIN-gated names sent to showPinDialog. Unlike selection, it skips the debounce and
            // the categoryListReady check, and it does nothing while fullscreen.
            categoryList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            try {
                                if (fullscreen)
                                    return;

                                selectedCategory = position;
                                categoryLoading = true;
                                visibleChannels.clear();
                                allChannels.clear();
                                if (position == 0) {
                                    AppData.favouriteNames.clear();
                                    favouritesShown = true;
                                    historyCategory = false;
                                    // Add favourites
                                    for (String e : favourites.getAll()) {
                                        try {
                                            if (e.startsWith(AppConfig.serverMessage))
                                                if (Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())) != null) {
                                                    visibleChannels
                                                            .add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())));
                                                    allChannels
                                                            .add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())));
                                                    AppData.favouriteNames.add(Channel2.channelsByName.get(e.substring(AppConfig.serverMessage.length())).name);
                                                }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                    channelAdapter.notifyDataSetChanged();
                                    channelList.invalidate();
                                    channelList.setSelection(0);
                                } else if (position == 1) {
                                    favouritesShown = false;
                                    historyCategory = true;
                                    Vector<String> ids = recentStore.getAll();
                                    for (int idx = ids.size() - 1; idx >= 0; idx--) {
                                        String e = ids.get(idx);
                                        if (e.startsWith(AppConfig.serverMessage))
                                            if (Channel2.channelsByName.get(
                                                    e.substring(AppConfig.serverMessage.length())) != null) {
                                                visibleChannels
                                                        .add(Channel2.channelsByName.get(
                                                                e.substring(AppConfig.serverMessage.length())));
                                                allChannels
                                                        .add(Channel2.channelsByName.get(
                                                                e.substring(AppConfig.serverMessage.length())));
                                            }
                                    }
                                    channelAdapter.notifyDataSetChanged();
                                    channelList.invalidate();
                                    channelList.setSelection(0);
                                } else {
                                    favouritesShown = false;
                                    historyCategory = false;
                                    Log.d("IjkClassicTvPlayerAct", "run: else called...");
                                    ChannelGroup channelGroup = AppData.channelGroups
                                            .get(position - 2);

                                    if (channelGroup.name.toLowerCase().contains("adults") || channelGroup.name.toLowerCase().contains("adult") || channelGroup.name.toLowerCase().contains("top xxx")) {
                                        showPinDialog(channelGroup);
                                    } else {
                                        visibleChannels
                                                .addAll(channelGroup.channels);
                                        allChannels
                                                .addAll(channelGroup.channels);
                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        channelList.setSelection(0);
                                    }
                                }

                                try {
                                    if (!visibleChannels.isEmpty()) {
                                        selectedChannel = visibleChannels.get(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    channelCount = visibleChannels.size();
                                    if (channelCountText != null)
                                        channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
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

    /**
     * Shows the category panel, selects list row 2 (which maps to group 0), fills both lists with
     * group 0, creates the channel adapter over visibleChannels and plays the group's first
     * channel. An exception anywhere is caught and leaves the rest undone.
     */
    public final void showDefaultCategory() {
        try {
            // Clear channels
            visibleChannels.clear();
            allChannels.clear();

            // Display the category list
            categoryLayout.setVisibility(View.VISIBLE);
            Animation zoomInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            categoryLayout.startAnimation(animSlideUp);

            categoryList.requestFocus();
            // Row 2 corresponds to AppData.channelGroups.get(0), because rows 0 and 1 are
            // favourites and history.
            categoryList.setSelection(2);
            ChannelGroup channelGroup = AppData.channelGroups.get(0);
            visibleChannels.addAll(channelGroup.channels);
            allChannels.addAll(channelGroup.channels);

            channelCount = channelGroup.channels.size();

            // Set channel list data
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                // The row layout follows the same TV check as the main layout. The adapter is
                // created only here, so later category loads reuse it through
                // notifyDataSetChanged.
                channelAdapter = new ChannelAdapter(
                        this, R.layout.text_item_androidtv,
                        visibleChannels);
            } else {
                channelAdapter = new ChannelAdapter(
                        this, R.layout.text_item7,
                        visibleChannels);
            }

            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);

            if (channelGroup.channels != null) {
                if (!channelGroup.channels.isEmpty()) {
                    // channelIndex is set to 0 to match the channel being played, so the first
                    // channel is labelled "1. name".
                    channelIndex = 0;
                    playChannel(channelGroup.channels.get(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps to the next channel in visibleChannels, or replays the current one at the end. For
     * example, with 10 channels and channelIndex 9, the current channel restarts. In fullscreen
     * the info bar is shown or kept up.
     */
    public void playNextChannel() {
        try {
            Channel2 channel;
            if (channelIndex + 1 < visibleChannels.size()) {
                channelIndex++;
                channel = visibleChannels.get(channelIndex);
            } else {
                channel = currentChannel;
            }

            playChannel(channel);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideTask, 1000);
                    infoTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps to the previous channel, or replays the current one at index 0. In fullscreen the info
     * bar is shown or has its hide timer extended.
     */
    public void playPreviousChannel() {
        try {
            Channel2 channel;
            if (channelIndex - 1 >= 0) {
                channelIndex--;
                channel = visibleChannels.get(channelIndex);
            } else {
                channel = currentChannel;
            }

            playChannel(channel);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideTask, 1000);
                    infoTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the info bar and starts its 5 s hide poll. If the bar is already visible, only the
     * stamp is refreshed, so a second poll is never started alongside the first.
     */
    public final void showInfoBar() {
        try {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                infoTouchTime = SystemClock.uptimeMillis();
            } else {
                infoHidden = false;
                new Handler().postDelayed(infoHideTask, 1000);
                infoTouchTime = SystemClock.uptimeMillis();
                channelInfoLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a search dialog with a TV or regular layout. Empty text shows a toast and keeps the
     * dialog open; otherwise the dialog closes and filterChannels narrows the current category.
     */
    public void showSearchDialog() {
        try {
            Button confirmSearch, cancelSearch;
            EditText searchEditText;
            final Dialog dialog;

            dialog = new Dialog(this);
            View view;
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                view = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            else
                view = getLayoutInflater().inflate(R.layout.live_search_dialog, null);

            searchEditText = (EditText) view.findViewById(R.id.search_et);
            confirmSearch = (Button) view.findViewById(R.id.search_ok_button);
            cancelSearch = (Button) view.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            confirmSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchEditText != null
                            && searchEditText.getText().toString().isEmpty()) {
                        Toast.makeText(
                                M3uTvBoxIjkTvPlayerActivity.this,
                                getResources()
                                        .getString(
                                                R.string.no_text_found_to_search),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        filterChannels(searchEditText.getText().toString());
                    }
                }
            });

            cancelSearch
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before loading a locked group. The lists were already cleared by
     * the caller, so they stay empty until the PIN is right. Cancelling leaves the channel list
     * empty.
     */
    public void showPinDialog(ChannelGroup channelGroup) {
        try {
            Button confirmLock, cancelLock;
            EditText lockEditText;
            final Dialog dialog;

            dialog = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            lockEditText = (EditText) view.findViewById(R.id.lock_et);
            confirmLock = (Button) view.findViewById(R.id.lock_ok_button);
            cancelLock = (Button) view.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            confirmLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!lockEditText.getText().toString().equalsIgnoreCase("") && !lockEditText.getText().toString().isEmpty()) {
                        String pin = AppConfig.parentPassword;
                        // The entry must equal AppConfig.parentPassword exactly, with case
                        // counted. A match appends the group's channels, updates the count and
                        // closes the dialog; a mismatch shows a toast and keeps the dialog open.
                        if (lockEditText.getText().toString().equals(pin)) {
                            visibleChannels
                                    .addAll(channelGroup.channels);
                            allChannels
                                    .addAll(channelGroup.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelCount = visibleChannels.size();
                            if (channelCountText != null)
                                channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            channelList.setSelection(0);

                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else
                            Toast.makeText(M3uTvBoxIjkTvPlayerActivity.this, getResources()
                                            .getString(
                                                    R.string.incorrect_pin),
                                    Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(M3uTvBoxIjkTvPlayerActivity.this, getResources()
                                        .getString(
                                                R.string.field_cannot_empty),
                                Toast.LENGTH_SHORT).show();
                }
            });

            cancelLock
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the base context through LocaleHelper.wrap before the framework attaches it, so
     * resources in this activity are read through the wrapped context.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Adds the prefixed channel name to the history store unless it is already present, so each
     * channel appears once. It does nothing before recentStore exists.
     */
    public final void addFavourite(String name) {
        try {
            if (recentStore != null && !recentStore.getAll().contains(AppConfig.serverMessage + name)) {
                recentStore.add(AppConfig.serverMessage + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes one request without following redirects and returns the target for 301, 302 or 303, or
     * the given URL otherwise. A failed connection, or a redirect without a Location header
     * (getHeaderField returns null, so startsWith throws), also returns the given URL. The
     * connection is closed in every case.
     */
    public String resolveRedirect(String url) {
        HttpURLConnection conn = null;
        try {
            int cType;

            URL i = new URL(url);
            conn = (HttpURLConnection) i.openConnection();
            conn.setRequestProperty("User-Agent", "cardimumtea");
            // Turning off automatic redirects lets the code read the Location header itself and
            // hand the player one resolved URL. Only a single hop is resolved.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            conn.setReadTimeout(5000);
            cType = conn.getResponseCode();
            Log.v("IjkClassicTvPlayerAct", " - Status: " + cType);
            // If redirect detected
            switch (cType) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String newlink = conn.getHeaderField("Location");
                    // A Location starting with "/" is rebuilt from the original URL's protocol and
                    // authority (host and port).
                    if (newlink.startsWith("/")) newlink = i.getProtocol() + "://" + i.getAuthority() + newlink;
                    url = newlink;
                    break;
                default:
                    Log.d("IjkClassicTvPlayerAct", "- default call...");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return url;
    }

    /**
     * Stops any playing stream, then plays the URL with the same User-Agent header used for
     * redirect resolution. Must run on the UI thread; UrlResolveTask posts it there.
     */
    public final void startPlayback(String url) {
        try {
            // Stop the current stream before switching
            if (videoView.isPlaying())
                videoView.stopPlayback();

            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "cardimumtea");
            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only request code 12219 replays the current channel, after clearing needsReload. Other
     * results are only logged.
     */
    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Log.d("IjkClassicTvPlayerAct", "onActivityResult req=" + req + ", res=" + res);
        if (req == 12219) {
            needsReload = false;
            playChannel(currentChannel);
        }
    }

    /**
     * destroyed stops the clock and EPG tasks from reposting and makes UrlResolveTask skip pending
     * starts. Playback is stopped before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (videoView != null)
            videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * In fullscreen, up plays the next channel and down the previous one. Back hides the info bar,
     * then exits fullscreen, then closes the category panel, and otherwise finishes the activity.
     * Other keys, and the up and down cases, also reach the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE)
                    channelInfoLayout.setVisibility(View.GONE);
                else
                    exitFullscreen();

                // Returning true consumes Back, so the activity stays open while there is a layer
                // to close.
                return true;
            } else if (categoryLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d("IjkClassicTvPlayerAct", "onKey: calls");
                    channelList.setSelection(0);
                    channelList.requestFocus();

                    categoryLayout.setVisibility(View.GONE);
                    Animation zoomInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    categoryLayout.startAnimation(animSlideUp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen cancels a pending retry and stops the stream, so nothing plays in the
     * background. onRestart restarts the current channel.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(retryPlayTask);
        try {
            if (videoView != null)
                videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays the channel from before the pause unless needsReload is set. A null currentChannel
     * leaves the player idle.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (!needsReload) {
            if (currentChannel != null)
                playChannel(currentChannel);

            Log.d("IjkClassicTvPlayerAct", "onRestart: called");
        }
    }

    /**
     * Stretches the video view and its container to fill the parent with no margins and gives the
     * video view focus. It makes both lists unfocusable so that key events go to the activity's
     * fullscreen handling, and shows the info bar.
     */
    public void enterFullscreen() {
        DisplayMetrics outMetrics1 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics1);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams1.alignWithParent = true;
        layoutParams1.leftMargin = 0;
        layoutParams1.topMargin = 0;
        layoutParams1.rightMargin = 0;
        videoView.setLayoutParams(layoutParams1);
        videoView.setFocusable(true);
        videoView.requestFocus();

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams2.alignWithParent = true;
        layoutParams2.leftMargin = 0;
        layoutParams2.topMargin = 0;
        layoutParams2.rightMargin = 0;
        videoContainer.setLayoutParams(layoutParams2);

        categoryList.setFocusable(false);
        channelList.setFocusable(false);

        fullscreen = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            infoTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(infoHideTask, 1000);
            infoTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        applyWindowSettings();
    }

    /**
     * Restores the windowed layout, moves the list selection back to the playing channel unless
     * skipCategoryScroll is set, hides the info bar and gives focus back to the channel list.
     */
    public void exitFullscreen() {
        if (!skipCategoryScroll) {
            try {
                // Checking the index against the current list size avoids selecting past the end
                // after a search has narrowed visibleChannels.
                if (channelIndex < visibleChannels.size())
                    channelList.setSelection(channelIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        skipCategoryScroll = false;

        // back from fullscreen
        RelativeLayout.LayoutParams layoutParams;

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            // Windowed sizes are in dp: 515 by 290 on TV layouts and 622 by 350 otherwise. At
            // density 2.0, the TV size is 1030 by 580 pixels.
            layoutParams.width = (int) (outMetrics.density * 515);
            layoutParams.height = (int) (outMetrics.density * 290);
        } else {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            layoutParams.width = (int) (outMetrics.density * 622);
            layoutParams.height = (int) (outMetrics.density * 350);
        }

        channelInfoLayout.setVisibility(View.GONE);

        videoView.setLayoutParams(layoutParams);
        videoView.clearFocus();
        videoView.setFocusable(false);
        // The container uses the metrics captured in onCreate, while the video view above uses
        // freshly read metrics. The two match unless the display density changed in between.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams2.width = (int) (displayMetrics.density * 515);
            layoutParams2.height = (int) (displayMetrics.density * 290);
            videoContainer.setLayoutParams(layoutParams2);
        } else {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            layoutParams2.width = (int) (displayMetrics.density * 622);
            layoutParams2.height = (int) (displayMetrics.density * 350);
            videoContainer.setLayoutParams(layoutParams2);
        }
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        fullscreen = false;
        channelList.requestFocus();

        applyWindowSettings();
    }

    /**
     * Hides the system bars through HomeActivity.hideSystemUi after each layout switch and on
     * tablets at startup.
     */
    public void applyWindowSettings() {
        HomeActivity.hideSystemUi(this);
    }

    public final void onInfoHidden() {
    }

    /**
     * Resolves a channel URL on a worker thread and starts it on the UI thread only if it is still
     * wanted. activity and url are fixed at construction.
     */
    public class UrlResolveTask implements Runnable {
        public M3uTvBoxIjkTvPlayerActivity activity;
        public String url;

        public UrlResolveTask(M3uTvBoxIjkTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            // Resolve the URL redirect off the main thread
            final String finalUrl = resolveRedirect(url);
            // Start the stream on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result is dropped if the activity was destroyed or another channel became
                    // current while the request was in flight. For example, moving quickly from
                    // channel A to channel B discards A's result because A's URL no longer
                    // matches.
                    if (!activity.destroyed && activity.currentChannel != null && TextUtils.equals(url, activity.currentChannel.url))
                        startPlayback(finalUrl);
                }
            });
        }
    }
}
