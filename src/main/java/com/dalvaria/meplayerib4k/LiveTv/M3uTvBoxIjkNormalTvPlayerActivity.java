/*
 * Runs a live TV screen that pairs a category list and a channel list with an IjkVideoView player,
 * which switches between a windowed preview and fullscreen. A category choice fills
 * filteredChannels and allChannels from the favourites store (position 0), the history store
 * (position 1) or AppData.channelGroups at the position minus 2, and groups with adult-sounding
 * names are held behind a PIN dialog. Playing goes through playChannel, which records the channel
 * in history, resolves one HTTP redirect on a worker thread in ResolveUrlTask, and then calls
 * startPlayback on the UI thread if that channel is still current. Overlays, the category reload
 * and seeking are debounced by runnables that compare SystemClock.uptimeMillis with a last-touch
 * timestamp and repost themselves until a quiet period passes. Stalls, errors and stream
 * completion schedule retryPlayRunnable, which replays currentChannel, and a render or
 * buffering-end event cancels it.
 */
package com.dalvaria.meplayerib4k.LiveTv;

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

import app.locale.LocaleHelper;
import app.settings.AppData;
import app.settings.AppConfig;
import app.settings.ResolutionFormatter;
import app.settings.ProgressCalculator;
import app.settings.adapter.EpgAdapter;
import app.settings.adapter.EpgAdapterTv;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.CategoryAdapterTv;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.listener.SearchClickListener;
import app.settings.listener.FavouriteClickListener;
import app.settings.adapters.ChannelAdapter;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;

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

/**
 * State lives in public fields that the anonymous listeners and runnables below read and write.
 * They coordinate through flags such as isFullscreenPlayer, activityDestroyed and the various
 * hidden flags rather than through method parameters.
 */
public class M3uTvBoxIjkNormalTvPlayerActivity extends AppCompatActivity {

    static {
        new LinkedList<>();
    }

    /**
     * Static, so every instance of this activity shares one FavouritesStore, and onCreate creates
     * it only while it is still null. Entries are channel names prefixed with
     * AppConfig.serverMessage.
     */
    public static FavouritesStore favouriteStore = null;

    public Button searchButton;
    public Button favouriteButton;

    /**
     * Owns retryPlayRunnable. The retry is posted and removed only through this instance, so
     * removeCallbacks here cancels any pending retry.
     */
    public Handler handler = new Handler();

    /**
     * Replays whatever currentChannel is when it fires, not the channel that was current when it
     * was posted. playChannel removes any other pending copy first.
     */
    public Runnable retryPlayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;

    /**
     * Marker values that the channel list key listener stores in pendingKey to record whether the
     * last move was down or up. They are compared with equals, so only their content matters.
     */
    public String keyUpPress = "keyUpPress";
    public String keyDownPress = "keyDownPress";

    public String pendingKey = "";
    public EpgAdapter epgAdapterPhone;
    public EpgAdapterTv epgAdapterTv;
    /**
     * Uptime in milliseconds of the latest category selection and of the latest up or down key on
     * the channel list. The hide runnables compare against these to wait for 500 ms of quiet.
     */
    public long lastCategoryTouch;
    public long lastKeyTouch;
    /**
     * Category list position last chosen. 0 shows favourites, 1 shows recent history, and any
     * position p of 2 or more shows AppData.channelGroups.get(p - 2).
     */
    public int selectedCategory = 0;
    /**
     * Set once the debounced hide has run. While it is false, the hide runnable keeps reposting
     * itself.
     */
    public boolean epgHidden;
    /**
     * Polls every 100 ms and hides epgSampleImg once 500 ms pass with no up or down key on the
     * channel list. Keys pressed during the wait only move lastKeyTouch, so presses at 0, 200 and
     * 400 ms hide the image at the first poll after 900 ms.
     */
    public Runnable hideEpgSampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastKeyTouch > 500) {
                    epgHidden = true;
                    epgSampleImg.setVisibility(View.GONE);

                    try {

                        if (pendingKey.equals(keyDownPress)) {
                            if (channelList != null) {
                                int currentSelectedKey = channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (filteredChannels != null && !filteredChannels.isEmpty()) {
                                        int totalCount = filteredChannels.size();
                                    }
                                } else {
                                    if (filteredChannels != null && !filteredChannels.isEmpty()) {
                                        int totalCount = filteredChannels.size();
                                    }
                                }

                            }
                        } else {

                            if (channelList != null) {
                                int currentSelectedKey = channelList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (filteredChannels != null) {
                                        filteredChannels.isEmpty();
                                    }

                                } else {
                                    if (filteredChannels != null) {
                                        filteredChannels.isEmpty();
                                    }
                                }

                            }
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                } else if (!epgHidden) {
                    new Handler().postDelayed(hideEpgSampleRunnable, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    public ImageView epgSampleImg;
    public boolean playingSampleHidden;
    /**
     * Uses the same 100 ms polling as the EPG sample. It hides playingSampleImg once more than 500
     * ms have passed since playingSampleTime. playChannel refreshes that time on every channel
     * change, so fast zapping keeps the image up.
     */
    public Runnable hidePlayingSampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - playingSampleTime > 500) {
                    playingSampleHidden = true;
                    playingSampleImg.setVisibility(View.GONE);
                } else if (!playingSampleHidden) {
                    new Handler().postDelayed(hidePlayingSampleRunnable, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    public long playingSampleTime;

    public IjkVideoView videoView;
    public ListView categoryList;
    public ListView channelList;
    public ImageView sampleImg;
    public ImageView playingSampleImg;
    public TextView categoryNameText;
    public TextView resolutionText;
    public TextView clockText;
    /**
     * Backing list of channelAdapter, so every change must be followed by notifyDataSetChanged. It
     * holds either all of allChannels or a search subset of it.
     */
    public Vector<Channel2> filteredChannels = new Vector<>();
    /**
     * Full contents of the current category, kept apart from filteredChannels so filterChannels
     * searches the whole category each time.
     */
    public Vector<Channel2> allChannels = new Vector<>();
    public ChannelAdapter channelAdapter;

    public RelativeLayout videoViewLayout;

    /**
     * One-shot flag read by exitFullscreen. When it is true, the channel list is not scrolled back
     * to selectedIndex, and exitFullscreen clears it either way.
     */
    public boolean skipNextFocusScroll = false;
    /**
     * While true, channel clicks outside fullscreen are ignored.
     */
    public boolean ignoreItemClick0 = false;
    public boolean categoryLoading;
    /**
     * Position of the playing channel in filteredChannels, or -1 when it is not in the shown list.
     * playNextChannel and playPreviousChannel step from it, and playChannel shows it plus one as
     * the channel number.
     */
    public int selectedIndex = -1;
    /**
     * Channel most recently passed to playChannel with a non-null value. ResolveUrlTask compares
     * against its url to drop stale resolutions.
     */
    public Channel2 currentChannel;

    public RelativeLayout topLayout;

    /**
     * True between enterFullscreen and exitFullscreen. It changes what clicks and the up, down and
     * back keys do, and it makes the debounced category reload a no-op.
     */
    public boolean isFullscreenPlayer;
    public boolean categoryOverlayHidden;
    /**
     * Read and cleared by every playChannel call. When it is set, that call also enters
     * fullscreen.
     */
    public boolean autoPlayPending;

    /**
     * Set by the error listener and cleared by playChannel. It stops onCompletion from posting a
     * second, quicker retry after an error has already scheduled one.
     */
    public boolean playbackErrored;
    /**
     * Set in onDestroy. Once it is true, the clock and EPG runnables stop reposting and
     * ResolveUrlTask no longer starts playback.
     */
    public boolean activityDestroyed;
    /**
     * False until the category list reports its first selection. That first selection is ignored,
     * so the setSelection call in populateChannels does not reload the channels it has just
     * loaded.
     */
    public boolean categoryInitialized;

    public View channelInfoLayout;
    public ImageView channelFullLogo;
    public TextView channelFullName;
    public TextView viewingChannelText;
    /**
     * 1-based position of the selected channel row, shown as the first number in the "(n / total)"
     * count.
     */
    public int selectedCategory0 = 0;
    public int channelTotal;
    public TextView channelCountText;
    public boolean showingFavourites = false;
    public boolean showingRecent;
    /**
     * History store behind the Recent category. addFavourite writes each played channel here with
     * the AppConfig.serverMessage prefix.
     */
    public HistoryStore favouriteStorage;
    public ListView epgListView;

    public boolean isTablet;

    /**
     * Debounced category loader. It polls every 100 ms and, once 500 ms pass after the last
     * selection, hides sampleImg and reloads the channel lists for selectedCategory, so scrolling
     * through categories loads only the one the user stops on. In fullscreen it hides the image
     * and loads nothing.
     */
    public Runnable hideCategoryOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastCategoryTouch > 500) {
                    categoryOverlayHidden = true;
                    sampleImg.setVisibility(View.GONE);
                    try {
                        if (isFullscreenPlayer) {
                            return;
                        }
                        categoryLoading = true;
                        filteredChannels.clear();
                        allChannels.clear();

                        // Each stored favourite must start with AppConfig.serverMessage. The
                        // prefix is stripped and the rest is looked up in Channel2.channelsByName,
                        // so entries with another prefix or an unknown name are skipped while
                        // AppData.favouriteNames is rebuilt alongside.
                        if (selectedCategory == 0) {   //Favourite case
                            AppData.favouriteNames.clear();
                            showingFavourites = true;
                            showingRecent = false;
                            Vector<String> favourites = favouriteStore.getAll();
                            for (String id2 : favourites) {   //favourites loop start

                                try {
                                    if (id2.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                            filteredChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }


                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }   //favourite loop end
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (selectedCategory == 1) {   //Recent case
                            showingFavourites = false;
                            showingRecent = true;
                            // Walks the history store from its last entry to its first, so the
                            // list shows the reverse of stored order. The same prefix and lookup
                            // rules as for favourites apply.
                            Vector<String> recents = favouriteStorage.getAll();
                            for (int i = recents.size() - 1; i >= 0; i--) {
                                String id2 = recents.get(i);     //recents loop start
                                if (id2.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                        filteredChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                                //recents loop end
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            showingFavourites = false;
                            showingRecent = false;

                            Log.d("IjkClassicTvPlayerAct", "run: else called...");
                            // The group index is the position minus the two fixed rows, so
                            // position 2 is AppData.channelGroups.get(0).
                            ChannelGroup item2 = AppData.channelGroups.get(selectedCategory - 2);
                            // Names containing "adult" or "top xxx", in any case, are loaded only
                            // after the PIN dialog accepts. Until then both lists stay empty.
                            if (item2.name.toLowerCase().contains("adults") || item2.name.toLowerCase().contains("adult") || item2.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(item2);
                            } else {
                                filteredChannels.addAll(item2.channels);
                                allChannels.addAll(item2.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }

                        }

                        // focusedChannel follows the first row because setSelection(0) has just
                        // been called. An empty list leaves the previous value in place.
                        try {
                            if (!filteredChannels.isEmpty()) {
                                focusedChannel = filteredChannels.get(0);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            channelTotal = filteredChannels.size();
                            // indexOf returns -1 when the playing channel is not in the new list,
                            // and playNextChannel then starts from row 0. The n in the count text
                            // keeps the last channel selection's position until the channel list
                            // reports a new one.
                            selectedIndex = filteredChannels.indexOf(currentChannel);

                            if (channelCountText != null) {
                                channelCountText.setText("(" + selectedCategory0 + " / " + channelTotal + ")");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (!categoryOverlayHidden) {
                    // Keeps polling only while the overlay is still shown. After the load hides
                    // it, the chain ends until the next selection starts a new one.
                    new Handler().postDelayed(hideCategoryOverlayRunnable, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * While this is false, onRestart replays the current channel. onCreate and onActivityResult
     * reset it to false.
     */
    public boolean infoHidden0;
    public long lastInfoTouch;

    /**
     * Rewrites the HH:mm clock every 20 s, so the shown minute can trail the real one by up to 20
     * s. It stops reposting after onDestroy.
     */
    public Runnable updateClockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                if (clockText != null) {
                    clockText.setText(sdf.format(cal.getTime()));
                }
                if (!activityDestroyed) {
                    new Handler().postDelayed(updateClockRunnable, 20000);
                }
            } catch (Exception e) {
                Log.d("Orlin", "Exception in setTime");
            }
        }
    };

    public boolean infoHidden = false;

    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Hides the info overlay once 5 s pass after lastInfoTouch, checking every second.
                // Showing the overlay again while it is visible only moves lastInfoTouch, which
                // extends the wait.
                if (SystemClock.uptimeMillis() - lastInfoTouch > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    onChannelInfoHidden();
                } else if (!infoHidden) {
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Static display size in pixels, written by onCreate after it snaps nearby values to 1920 and
     * 1080 or 1280 and 720.
     */
    public static int screenWidth;
    public static int screenHeight;

    public String epgStartText;
    /**
     * EPG rows shared with the EPG list adapter. The progress runnable uses only the first entry,
     * whose progress it shows.
     */
    public Vector<EpgItem> epgEntries = new Vector<>();
    public String epgNowText;
    /**
     * Length in milliseconds of that first programme, as computed by the progress runnable.
     */
    public long epgDuration;
    public String epgEndText;
    /**
     * HH:mm parser and formatter used by the progress runnable. The times it parses carry no date,
     * so programme times are compared within a single day.
     */
    public SimpleDateFormat timeFormat;
    public static String dateFormatPattern = "yyyy-MM-dd";
    public static String timeFormatPattern = "HH:mm";
    public ProgressCalculator progressCalculator;
    public SeekBar progressBar;
    public SeekBar progressBar2;
    public LinearLayout forwardBackwardLayout;
    /**
     * Seek amounts in seconds gathered while the seek overlay is shown. applySeekRunnable applies
     * them and then zeroes them together with their flags.
     */
    public int pendingForwardSeconds;
    public int pendingBackwardSeconds;
    public boolean isForwardPending;
    public boolean isBackwardPending;
    public long lastSeekTouch;
    public TextView secForwardText;
    public boolean seekOverlayHidden;

    // Applies the pending seek once no seek key was pressed for a second
    public Runnable applySeekRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Polls every 100 ms and acts only after more than 1000 ms have passed since
                // lastSeekTouch.
                if (SystemClock.uptimeMillis() - lastSeekTouch > 1000) {
                    seekOverlayHidden = true;
                    // Nothing is applied or reset unless secForwardText was found in the layout.
                    // Otherwise the pending amounts carry over to the next run.
                    if (secForwardText != null) {
                        // The forward target is the position plus seconds times 1000, clamped to
                        // the duration. From 60000 ms with 10 pending it seeks to 70000, and with
                        // less than 10 s left it seeks to the end.
                        if (isForwardPending && videoView != null) {
                            long position = videoView.getCurrentPosition();
                            if (pendingForwardSeconds * 1000L + position <= videoView.getDuration()) {
                                // The field itself is scaled to milliseconds here. It is zeroed
                                // below, so the scaled value never reaches the next gesture.
                                pendingForwardSeconds *= 1000;
                                videoView.seekTo((int) (position + pendingForwardSeconds));
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }
                        // pendingBackwardSeconds is added as stored, scaled to milliseconds, and a
                        // result below zero clamps to the start. From 5000 ms with -10 pending the
                        // sum is -5000, so it seeks to 0.
                        if (isBackwardPending && videoView != null) {
                            long position = videoView.getCurrentPosition();
                            if (pendingBackwardSeconds * 1000L + position >= 0L) {
                                pendingBackwardSeconds *= 1000;
                                videoView.seekTo((int) (position + pendingBackwardSeconds));
                            } else {
                                videoView.seekTo(0);
                            }
                        }
                        pendingForwardSeconds = 0;
                        pendingBackwardSeconds = 0;
                        isForwardPending = false;
                        isBackwardPending = false;
                        forwardBackwardLayout.setVisibility(View.GONE);
                        // Shows the info overlay after each applied seek and restarts its 5 s
                        // timer.
                        showChannelInfo();
                    }
                } else if (!seekOverlayHidden) {
                    new Handler().postDelayed(applySeekRunnable, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Channel under the list cursor. It can differ from currentChannel until it is clicked.
     */
    public Channel2 focusedChannel;

    /**
     * Set in onCreate only on Android O and later, and null on older versions.
     */
    public ZoneId serverZone;
    public ZoneId localZone;
    public String videoResolution;
    public Runnable epgProgressRunnable;

    /**
     * Builds epgProgressRunnable here so that it can use the timeFormat field assigned just before
     * it.
     */
    public M3uTvBoxIjkNormalTvPlayerActivity() {
        new SimpleDateFormat(timeFormatPattern);
        timeFormat = new SimpleDateFormat(timeFormatPattern);
        // Every 8 s, starting 3 s after onCreate, works out how far the current time is into the
        // first EPG entry and writes ProgressCalculator.calculate's result to progressBar2, whose
        // maximum is 100. It does nothing while no channel or no EPG is present. A parse failure
        // is caught before the repost, so the chain keeps running.
        epgProgressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentChannel != null && epgEntries != null && !epgEntries.isEmpty()) {
                        Calendar cal = Calendar.getInstance();
                        if (epgEntries.get(0).endTime.equalsIgnoreCase(timeFormat.format(cal.getTime()))) {
                            Log.d("IjkClassicTvPlayerAct", "run: update please...");
                        }
                        if (!epgEntries.isEmpty()) {
                            epgStartText = String.valueOf(epgEntries.get(0).startTime);
                            epgNowText = timeFormat.format(cal.getTime());
                            epgEndText = String.valueOf(epgEntries.get(0).endTime);
                            // All three times are parsed back from HH:mm text, so they share one
                            // date and differ only by time of day.
                            Date startDate = timeFormat.parse(epgStartText);
                            Date nowDate = timeFormat.parse(epgNowText);
                            Date endDate = timeFormat.parse(epgEndText);
                            int progress;
                            // Example: start 23:30, end 00:30, now 00:10. Start minus now is 23 h
                            // 20 min, so elapsed is 86400 - 84000 = 2400 s, which is 40 min. End
                            // minus start is -23 h, and adding 86400 s gives 3600 s, a one-hour
                            // duration.
                            if (nowDate.getTime() < startDate.getTime() && endDate.getTime() < startDate.getTime()) {
                                // The programme started before midnight and it is now past midnight
                                long diff = startDate.getTime() - nowDate.getTime();
                                int hours = (int) (diff / 3600000L);
                                int minutes = (int) (diff / 60000L) % 60;
                                long seconds = (int) (diff / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsedSeconds = 86400L - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);

                                long durationDiff = endDate.getTime() - startDate.getTime();
                                int durationHours = (int) (durationDiff / 3600000L);
                                int durationMinutes = (int) (durationDiff / 60000L) % 60;
                                long durationSeconds = (int) (durationDiff / 1000L) % 60;
                                long duration = (TimeUnit.HOURS.toSeconds(durationHours) + TimeUnit.MINUTES.toSeconds(durationMinutes) + durationSeconds + 86400L) * 1000L;

                                long elapsed = elapsedSeconds * 1000L;
                                epgDuration = duration;
                                progress = progressCalculator.calculate(elapsed, duration);
                            } else {
                                // Same-day case. With start 10:00, end 11:00 and now 10:15,
                                // elapsed is 900000 ms and duration is 3600000 ms.
                                long diff = nowDate.getTime() - startDate.getTime();
                                int hours = (int) (diff / 3600000L);
                                int minutes = (int) (diff / 60000L) % 60;
                                long seconds = (int) (diff / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                                long durationDiff = endDate.getTime() - startDate.getTime();
                                int durationHours = (int) (durationDiff / 3600000L);
                                int durationMinutes = (int) (durationDiff / 60000L) % 60;
                                long durationSeconds = (int) (durationDiff / 1000L) % 60;
                                long duration = (TimeUnit.HOURS.toSeconds(durationHours) + TimeUnit.MINUTES.toSeconds(durationMinutes) + durationSeconds) * 1000L;

                                long elapsed = elapsedSeconds * 1000L;
                                // Reached when now is at or after start but end is before start.
                                // Example: start 23:30, now 23:45, end 00:30 gives elapsed 900000
                                // ms. Under SimpleDateFormat's default lenient parsing, "24:00"
                                // falls one day after "00:00", so beforeMidnight is 30 min and
                                // total is 30 + 30 = 60 min.
                                if (duration < 0L) {
                                    // The programme ends after midnight
                                    Date midnight = timeFormat.parse("24:00");
                                    Date dayStart = timeFormat.parse("00:00");
                                    long beforeMidnight = midnight.getTime() - startDate.getTime();
                                    long total = endDate.getTime() - dayStart.getTime() + beforeMidnight;
                                    epgDuration = total;
                                    progress = progressCalculator.calculate(elapsed, total);
                                } else {
                                    epgDuration = duration;
                                    progress = progressCalculator.calculate(elapsed, duration);
                                }
                            }
                            progressBar2.setProgress(progress);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!activityDestroyed) {
                    new Handler().postDelayed(epgProgressRunnable, 8000);
                }
            }
        };
    }

    /**
     * Rebuilds AppData.favouriteNames from favouriteStore. Only "yes", in any case, also
     * redraws the channel list. Any other value just rebuilds the names.
     */
    public final void updateFavouriteNames(String refreshUi) {

        try {

            // A null favouriteStore leaves AppData.favouriteNames as it was rather than clearing
            // it.
            if (favouriteStore != null) {
                AppData.favouriteNames.clear();
                Log.d("IjkClassicTvPlayerAct", "updateFavouriteChNameList: clear...");

                Vector<String> favourites = favouriteStore.getAll();
                for (String id2 : favourites) {
                    try {
                        // Same rule as the favourites category: an entry must start with
                        // AppConfig.serverMessage and name a channel present in
                        // Channel2.channelsByName.
                        if (id2.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())).name);
                            Log.d("IjkClassicTvPlayerAct", "updateFavouriteChNameList: please...");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // A null refreshUi throws here and is swallowed by the outer catch, after the names
            // have already been rebuilt.
            if (refreshUi.equalsIgnoreCase("yes")) {
                Log.d("IjkClassicTvPlayerAct", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());

                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the TV or phone layout, sets window flags, finds views, wires player and list
     * listeners, loads the first channel group through populateChannels, and starts the clock and
     * EPG timers. Most of the setup sits in one try block, so a failure part-way leaves the later
     * listeners unregistered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("IjkClassicTvPlayerAct","onCreate 11: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        uiModeManager = (UiModeManager)
                getSystemService(Context.UI_MODE_SERVICE);
        // HomeActivity.isTvDevice picks between the TV and phone layouts here, and again for the
        // adapters, the dialogs and the windowed player size.
        setContentView(HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi)?R.layout.activity_m3u_tv_box_ijk_normal_tv_player_tv:R.layout.activity_m3u_tv_box_ijk_normal_tv_player);



        // Tablets also hide the action bar and apply the device layout. Both branches keep the
        // screen on and go fullscreen.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(8);

            if (getActionBar() != null) {
                getActionBar().hide();
            }
            applyLayoutForDevice();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        try {
            topLayout = findViewById(R.id.top_relative_layout);
            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this,R.color.colorSettingBackground));
        } catch (Exception ex) {
            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this,R.color.colorSettingBackground));
            ex.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("IjkClassicTvPlayerAct","metrics density: " + metrics.density);

        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        Log.d("IjkClassicTvPlayerAct","Height: " + screenHeight);

        // Snaps heights that sit just off common panel sizes: 1200 becomes 1080 and 700 becomes
        // 720, while 1400 and 800 stay as they are.
        if (screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800)
            screenHeight = 720;

        screenWidth = windowManager.getDefaultDisplay().getWidth();
        Log.d("IjkClassicTvPlayerAct","Width: " + screenWidth);
        // Width follows the same rule: 1900 becomes 1920 and 1300 becomes 1280, while 2000 and
        // 1350 stay unchanged.
        if (screenWidth > 1850 && screenWidth < 2000)
            screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350)
            screenWidth = 1280;

        epgListView = (ListView) findViewById(R.id.short_epg);

        // Both EPG adapters wrap the same epgEntries vector, so the progress runnable and the EPG
        // list read one source.
        if (HomeActivity.isTvDevice(uiModeManager,metrics.densityDpi)) {
            epgAdapterTv = new EpgAdapterTv(epgEntries, this);
            epgListView.setAdapter(epgAdapterTv);
        } else {
            epgAdapterPhone = new EpgAdapter(epgEntries, this);
            epgListView.setAdapter(epgAdapterPhone);
        }
        // The EPG list cannot take focus, so D-pad navigation skips it.
        epgListView.setFocusable(false);
        playingSampleImg = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImg = (ImageView) findViewById(R.id.epg_sample_img);

        try {
            searchButton = findViewById(R.id.search_button);
            favouriteButton = findViewById(R.id.favourite_button);
            searchButton.setOnClickListener(new SearchClickListener(M3uTvBoxIjkNormalTvPlayerActivity.this));

            // Runs only when a channel is already set. Otherwise playChannel sets this label when
            // the first channel starts.
            if (currentChannel != null && favouriteStore != null) {
                if (favouriteStore.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                    favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                } else {
                    favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                }
            }

            favouriteButton.setOnClickListener(new FavouriteClickListener(M3uTvBoxIjkNormalTvPlayerActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView epgProgram = (TextView) findViewById(R.id.viewing_channel_program);
        TextView epgDesc = (TextView) findViewById(R.id.viewing_channel_desc);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelCountText = (TextView) findViewById(R.id.channels_count);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        TextView channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        categoryNameText = (TextView) findViewById(R.id.channels_category);
        TextView currentProgramTime = (TextView) findViewById(R.id.current_program_date_time);
        TextView nextProgram = (TextView) findViewById(R.id.channel_next_full_program);
        TextView nextProgramTime = (TextView) findViewById(R.id.next_program_date_time);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        progressCalculator = new ProgressCalculator();
        pendingForwardSeconds = 0;
        pendingBackwardSeconds = 0;
        isForwardPending = false;
        isBackwardPending = false;
        secForwardText = findViewById(R.id.sec_forward);
        forwardBackwardLayout = findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            skipNextFocusScroll = false;

            infoHidden0 = false;
            String domain = AppConfig.iboDomain;
            String macAddress = AppConfig.macAddress;
            showingFavourites = false;
            categoryInitialized = false;


            // Reuses the static store left by an earlier instance, if there is one.
            if (favouriteStore == null) {
                favouriteStore = new FavouritesStore(M3uTvBoxIjkNormalTvPlayerActivity.this);
            }

            // A fresh history store is made for each activity instance, unlike the static
            // favourites store.
            favouriteStorage = new HistoryStore(M3uTvBoxIjkNormalTvPlayerActivity.this);

            // Rebuilds the favourite names without redrawing, because channelAdapter does not
            // exist until populateChannels runs.
            updateFavouriteNames("no");

            videoView = (IjkVideoView) findViewById(R.id.video_window);

            // The video view starts out unfocusable so D-pad focus stays on the lists.
            // enterFullscreen makes it focusable.
            videoView.clearFocus();

            videoView.setFocusable(false);
            // On prepare, shows the stream size as "width x height" and registers an info listener
            // that drives the retry timer.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {

                    try {
                        if (resolutionText != null) {
                            videoResolution = iMediaPlayer.getVideoWidth() + " x " +
                                    iMediaPlayer.getVideoHeight();
                            resolutionText.setText(videoResolution);
                        }

                        try {
                            String res = ResolutionFormatter.format(iMediaPlayer.getVideoWidth());
                            if (currentChannel.name.contains("HEVC")) {
                                res = res + "  HEVC";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    // A video or audio rendering start, or a buffering end, means data is flowing,
                    // so the pending retry is cancelled and videoViewLayout is hidden. A buffering
                    // start arms a 20 s retry, so a stall longer than that replays the channel.
                    iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                                    || what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START
                                    || what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Stop the retry task if executed already
                                        if (videoViewLayout != null) {
                                            videoViewLayout.setVisibility(View.GONE);
                                        }

                                        handler.removeCallbacks(retryPlayRunnable);
                                    }
                                });
                            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.postDelayed(retryPlayRunnable, 20000);
                                    }
                                });
                            }

                            Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                            return false;
                        }

                    });
                }

            });

            // On error, retries the channel after 4 s, flashes the info overlay for 2 s if it was
            // hidden, and hides the system UI again after 3 s.
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                    // Marks the error so that onCompletion does not stack a 200 ms retry on top of
                    // this one.
                    playbackErrored = true;
                    handler.postDelayed(retryPlayRunnable, 4000);

                    // Show the channel info layout on the screen
                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                                onChannelInfoHidden();
                            }
                        }, 2000); // Hide after 2 seconds
                    }



                    Log.d("CHANNEL", "\n\n========= onError what=" + i + " extra=" + i1);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(M3uTvBoxIjkNormalTvPlayerActivity.this);
                                }
                            },3000);



                        }
                    });


                    return false;
                }
            });

            // A stream that ends without an error is replayed after 200 ms.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    Log.d("CHANNEL", "\n\n========= onCompletion " + playbackErrored);
                    if (!playbackErrored) {
                        handler.postDelayed(retryPlayRunnable, 200);
                    }
                }
            });

            // A tap on the video toggles between the windowed preview and fullscreen.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFullscreenPlayer == false) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });


            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);
            sampleImg = (ImageView) findViewById(R.id.sample_img);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);

            // Shows the time at once and leaves later updates to updateClockRunnable.
            try {
                clockText = (TextView) findViewById(R.id.vod_date_time);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                clockText.setText(sdf.format(cal.getTime()));
                new android.os.Handler().postDelayed(updateClockRunnable, 20000);
            } catch (Exception Ex) {
                Ex.printStackTrace();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
            SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatPattern);

            // The zone IDs need java.time, so they are only resolved on Android O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConfig.timeZone);
                localZone = ZoneId.of(TimeZone.getDefault().getID());

                DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormatPattern);
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateFormatPattern);
                Log.d("IjkClassicTvPlayerAct", "onCreate: " +AppConfig.timeZone+ " " +serverZone+ " " +localZone);
            }

            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {   //DPAD Right KEY
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {

                                // The search and favourite buttons are unfocusable for 500 ms so
                                // this right-key focus move cannot land on them. The channel list
                                // is then focused at its first row.
                                searchButton.setFocusable(false);
                                favouriteButton.setFocusable(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchButton.setFocusable(true);
                                        favouriteButton.setFocusable(true);
                                    }
                                },500);



                                Log.d("IjkClassicTvPlayerAct", "onKey: calls");
                                channelList.setSelection(0);

                                channelList.requestFocus();

                                Animation zoomOut_channelList = AnimationUtils
                                        .loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                                Animation zoomOut_bottombtn = AnimationUtils
                                        .loadAnimation(getApplicationContext(), R.anim.bottom_down);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }   //DPAD Right end
                    // Returning false lets the list handle the key as well.
                    return false;
                }
            });

            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key code 21 on press moves focus back to the category list.
                    if (keyCode == 21 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            categoryList.requestFocus();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                // Up and down only show epgSampleImg and arm its debounced hide,
                                // and returning false lets the list still move its selection.
                                // While the image is shown, further presses just extend the wait.
                                pendingKey = keyDownPress;
                                if (epgSampleImg.getVisibility() == View.VISIBLE) {
                                    lastKeyTouch = SystemClock.uptimeMillis();
                                    return false;
                                }
                                epgHidden = false;
                                new Handler().postDelayed(hideEpgSampleRunnable, 100);
                                lastKeyTouch = SystemClock.uptimeMillis();
                                epgSampleImg.setVisibility(View.VISIBLE);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                pendingKey = keyUpPress;
                                if (epgSampleImg.getVisibility() == View.VISIBLE) {
                                    lastKeyTouch = SystemClock.uptimeMillis();
                                    return false;
                                }
                                epgHidden = false;
                                new Handler().postDelayed(hideEpgSampleRunnable, 100);
                                lastKeyTouch = SystemClock.uptimeMillis();
                                epgSampleImg.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    return false;
                }
            });

            filteredChannels.clear();
            allChannels.clear();

            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
                categoryList.setAdapter(new CategoryAdapterTv(this, AppData.getCategoryNames()));
            } else {
                categoryList.setAdapter(new CategoryAdapter(this, AppData.getCategoryNames()));
            }

            {
                Log.d("IjkClassicTvPlayerAct","Fresh Load: 5");
            }

            // Must run after the category adapter is set, because it selects category row 2.
            populateChannels();         //POPULATE CHANNEL LIST INITIALLY ONLY

            // First EPG progress update 3 s after setup. It then repeats every 8 s.
            new Handler().postDelayed(epgProgressRunnable, 3000);

            // The first selection the list reports only sets categoryInitialized. Later selections
            // arm the debounced category load instead of loading at once.
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   @Override
                   public void onItemSelected(AdapterView<?> parent,
                                              View view,
                                              int position,
                                              long id) {
                        try {
                            Log.d("IjkClassicTvPlayerAct", "onItemSelected: catlist...");
                            TextView tv = (TextView) view.findViewById(R.id.cat_name);
                            if (tv != null && categoryNameText != null) {
                                // Position 0 is titled "Favourite". Other rows use the text of
                                // their cat_name view.
                                if (position == 0) {
                                    categoryNameText.setText("Favourite");
                                } else {
                                    categoryNameText.setText("" + tv.getText().toString());
                                }
                            }

                            if (categoryInitialized == true) {
                                selectedCategory = position;
                                // While sampleImg is visible a load is already pending, so only
                                // the timestamp moves.
                                if (sampleImg.getVisibility() == View.VISIBLE) {
                                    lastCategoryTouch = SystemClock.uptimeMillis();
                                } else {
                                    categoryOverlayHidden = false;
                                    new Handler().postDelayed(hideCategoryOverlayRunnable, 100);
                                    lastCategoryTouch = SystemClock.uptimeMillis();
                                    sampleImg.setVisibility(View.VISIBLE);
                                }
                            }
                            categoryInitialized = true;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                   }

                   @Override
                   public void onNothingSelected(AdapterView<?> parent) {
                   }
            });

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent,
                                                                           View view,
                                                                           int arg2,
                                                                           long arg3) {
                                                        try {
                                                            // In fullscreen a click only leaves fullscreen and
                                                            // plays nothing.
                                                            if (isFullscreenPlayer) {
                                                                exitFullscreen();
                                                                return;
                                                            }
                                                            if (ignoreItemClick0) {
                                                                return;
                                                            }

                                                            Channel2 ch = filteredChannels.get(arg2);

                                                            if (ch != null) {
                                                                if (currentChannel != null) {
                                                                    // A click counts as the current channel when the
                                                                    // names match, ignoring case. The current channel goes
                                                                    // fullscreen if playing, or is resumed otherwise.
                                                                    if (currentChannel.name.equalsIgnoreCase(ch.name)) {
                                                                        if (videoView.isPlaying()) {
                                                                            enterFullscreen();
                                                                        } else {
                                                                            videoView.start();
                                                                        }

                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                            Log.d("Orlin", "ijkVideoView Starts ");
                                                            // selectedIndex takes the clicked row before
                                                            // playChannel runs, so the shown number is the row
                                                            // plus one: row 4 appears as "5. name".
                                                            selectedIndex = arg2;
                                                            Channel2 item = filteredChannels.get(selectedIndex);
                                                            playChannel(item);

                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }

                                                   }
                                               }   //End of the Channel list item click listener
            );

            // Tracks the cursor without playing anything: focusedChannel, the 1-based count and
            // the name preview follow the focused row.
            channelList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        try {
                            Channel2 ch = filteredChannels.get(position);
                            focusedChannel = ch;

                            try {
                                // Row 0 is shown as 1, so the count reads "(1 / total)" on the
                                // first row.
                                selectedCategory0 = position + 1;    // To get list position
                                if (channelCountText != null) {
                                    channelCountText.setText("(" + selectedCategory0 + " / " + channelTotal + ")");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            viewingChannelText.setText(ch.name);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            // Returning true consumes long presses, so they do not also act as a click.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                   @Override
                                                   public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                                       return true;
                                                   }
                                               }   //End of the Channel list item long click listener
            );

            // Loads the clicked category at once, without the 500 ms wait used for selection. It
            // mirrors hideCategoryOverlayRunnable but leaves sampleImg alone and does nothing in
            // fullscreen.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent,
                                                                            View view,
                                                                            int arg2,
                                                                            long arg3) {
                                                        try {
                                                            if (isFullscreenPlayer) {
                                                                return;
                                                            }

                                                            selectedCategory = arg2;
                                                            categoryLoading = true;
                                                            filteredChannels.clear();
                                                            allChannels.clear();

                                                            if (arg2 == 0) {   //Favourite case
                                                                AppData.favouriteNames.clear();
                                                                showingFavourites = true;
                                                                showingRecent = false;

                                                                Vector<String> favourites = favouriteStore.getAll();
                                                                for (String id2 : favourites) {   //favourites loop start

                                                                    try {
                                                                        // Only prefixed entries that name a known channel
                                                                        // are listed. AppData.favouriteNames is rebuilt from
                                                                        // the same entries.
                                                                        if (id2.startsWith(AppConfig.serverMessage)) {
                                                                            if (Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                                                                filteredChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                                                                allChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                                                                AppData.favouriteNames.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())).name);
                                                                            }
                                                                        }


                                                                    } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                    }
                                                                }   //favourite loop end
                                                                channelAdapter.notifyDataSetChanged();
                                                                channelList.invalidate();
                                                                channelList.setSelection(0);
                                                            } else if (arg2 == 1) {   //Recent case
                                                                showingFavourites =false;
                                                                showingRecent = true;
                                                                Vector<String> recents = favouriteStorage.getAll();
                                                                // Recent entries are listed from the last stored to
                                                                // the first.
                                                                for (int i = recents.size() - 1; i >= 0; i--) {
                                                                    String id2 = recents.get(i);     //recents loop start
                                                                    if (id2.startsWith(AppConfig.serverMessage)) {
                                                                        if (Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                                                            filteredChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                                                            allChannels.add(Channel2.channelsByName.get(id2.substring(AppConfig.serverMessage.length())));
                                                                        }
                                                                    }
                                                                    //recents loop end
                                                                }
                                                                channelAdapter.notifyDataSetChanged();
                                                                channelList.invalidate();
                                                                channelList.setSelection(0);
                                                            } else {
                                                                showingFavourites = false;
                                                                showingRecent = false;

                                                                Log.d("IjkClassicTvPlayerAct", "run: else called...");
                                                                // Rows from 2 onward map to AppData.channelGroups at
                                                                // the position minus 2.
                                                                ChannelGroup item2 = AppData.channelGroups.get(arg2 - 2);
                                                                // Locked groups load only once the PIN dialog
                                                                // accepts.
                                                                if (item2.name.toLowerCase().contains("adults") || item2.name.toLowerCase().contains("adult") || item2.name.toLowerCase().contains("top xxx")) {
                                                                    showPinDialog(item2);
                                                                } else {
                                                                    filteredChannels.addAll(item2.channels);
                                                                    allChannels.addAll(item2.channels);
                                                                    channelAdapter.notifyDataSetChanged();
                                                                    channelList.invalidate();
                                                                    channelList.setSelection(0);
                                                                }

                                                            }

                                                            try {
                                                                if (!filteredChannels.isEmpty()) {
                                                                    focusedChannel = filteredChannels.get(0);
                                                                }

                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }

                                                            try {
                                                                channelTotal = filteredChannels.size();
                                                                // Becomes -1 when the playing channel is not in this
                                                                // category.
                                                                selectedIndex = filteredChannels.indexOf(currentChannel);

                                                                if (channelCountText != null) {
                                                                    channelCountText.setText("(" + selectedCategory0 + " / " + channelTotal + ")");
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }

                                                    }
                                                }   //End of the Category list item click listener
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initial load: selects category row 2, fills both lists from AppData.channelGroups.get(0),
     * and builds channelAdapter over filteredChannels with the TV or phone row layout. It then
     * starts the group's first channel. An empty group leaves nothing playing, and an empty
     * AppData.channelGroups throws and is caught, leaving channelAdapter unset.
     */
    public final void populateChannels() {   //POPULATE FIRST CHANNEL LIST ONLY

        try {

            filteredChannels.clear();
            allChannels.clear();

            Animation zoomIn_channelList = AnimationUtils
                    .loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            Animation zoomIn_bottombtn = AnimationUtils
                    .loadAnimation(getApplicationContext(), R.anim.bottom_up);

            categoryList.requestFocus();
            // Row 2 is the first group under the position-minus-2 rule, matching the group loaded
            // below.
            categoryList.setSelection(2);
            ChannelGroup item2 = AppData.channelGroups.get(0);
            filteredChannels.addAll(item2.channels);
            allChannels.addAll(item2.channels);
            channelTotal = item2.channels.size();

            UiModeManager uiModeManager2 = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager2,displayMetrics.densityDpi)) {
                // The adapter wraps the filteredChannels vector itself, so later edits to it show
                // once notifyDataSetChanged is called.
                channelAdapter = new ChannelAdapter(M3uTvBoxIjkNormalTvPlayerActivity.this, R.layout.text_item_androidtv, filteredChannels);
            }else channelAdapter = new ChannelAdapter(M3uTvBoxIjkNormalTvPlayerActivity.this, R.layout.text_item7, filteredChannels);

            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);

            // Initial setup
            if (item2.channels != null) {
                if (!item2.channels.isEmpty()) {
                    // Starting at 0 makes the first channel's number display as "1.".
                    selectedIndex = 0; // Start from the beginning
                    Channel2 channel = item2.channels.get(selectedIndex);
                    playChannel(channel);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Moves selectedIndex one row down the shown list and plays that channel. At the last row, or
     * with an empty list, it replays the current channel instead, and from -1 it plays row 0. In
     * fullscreen it also shows the info overlay or extends its timer.
     */
    public void playNextChannel() {
        try {
            Channel2 currentChannel;
            if (selectedIndex + 1 < filteredChannels.size()) {      // If there is a next channel
                selectedIndex++;
                currentChannel = filteredChannels.get(selectedIndex);
            } else {
                currentChannel = this.currentChannel;
            }
            playChannel(currentChannel);

            // Show video info
            if (isFullscreenPlayer) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoTouch = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                    lastInfoTouch = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors playNextChannel upward: it steps selectedIndex back one row, and at row 0 or from -1
     * it replays the current channel.
     */
    public void playPreviousChannel() {
        try {
            Channel2 prevChannel;
            if (selectedIndex - 1 >= 0) {
                selectedIndex--;
                prevChannel = filteredChannels.get(selectedIndex);
            } else {
                prevChannel = currentChannel;
            }
            playChannel(prevChannel);
            // Show video info
            if (isFullscreenPlayer) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoTouch = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                    lastInfoTouch = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a channel. It resets progressBar2, cancels any pending retry, resolves the URL on a
     * new thread and makes the channel current. It then flashes playingSampleImg, records the
     * channel in history, updates the favourite button, number, name and logo, and enters
     * fullscreen if autoPlayPending was set. A null channel changes nothing except clearing
     * autoPlayPending.
     */
    public void playChannel(Channel2 channel) {
        if (channel != null) {
            SeekBar bar = progressBar2;
            if (bar != null) {
                bar.setProgress(0);
            }


            // The number comes from selectedIndex as the caller left it, so a channel outside the
            // shown list, with index -1, displays as "0. name".
            int displayIndex = selectedIndex + 1;
            playbackErrored = false;
            handler.removeCallbacks(retryPlayRunnable);
            new Thread(new ResolveUrlTask(this, channel.url)).start();
            Log.d("Orlin", "ijkVideoView Actually Starts ");

            // Set right after the thread starts. The thread reports back through runOnUiThread,
            // which cannot run before this method returns on the UI thread, so ResolveUrlTask
            // compares against this channel or a later one.
            currentChannel = channel;

            try {
                if (playingSampleImg.getVisibility() == View.VISIBLE) {
                    playingSampleTime = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(hidePlayingSampleRunnable, 100);
                    playingSampleTime = SystemClock.uptimeMillis();
                    playingSampleImg.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Adds the channel to the history store behind Recent. addFavourite skips names
                // that are already stored.
                addFavourite(channel.name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {

                if (currentChannel != null) {
                    if (favouriteStore != null) {
                        // Favourite membership is checked by the prefixed name, the same key
                        // format that the favourites category reads.
                        if (favouriteStore.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                            favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                        } else {
                            favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            channelFullName.setText((displayIndex) + ". " + channel.name);

            try {

                // An empty logo loads the placeholder directly. Otherwise Glide shows the
                // placeholder while loading and on failure. A null logo throws here and is caught,
                // leaving the previous image in place.
                if (channel.logo.isEmpty())
                    com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.placefinal2)).into(channelFullLogo);
                else
                    com.bumptech.glide.Glide.with(this)
                            .load(channel.logo).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (autoPlayPending) {
                enterFullscreen();
            }

            Log.d("Orlin", "at the end of play LiveChannels ");
        }
        // Cleared even when the channel is null, so a pending auto-fullscreen applies to one call
        // at most.
        autoPlayPending = false;
    }

    /**
     * Shows the info overlay and starts its 5 s hide timer, or only restarts the timer if the
     * overlay is already shown.
     */
    public final void showChannelInfo() {
        try {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                lastInfoTouch = SystemClock.uptimeMillis();
            } else {
                infoHidden = false;
                new Handler().postDelayed(hideInfoRunnable, 1000);
                lastInfoTouch = SystemClock.uptimeMillis();
                channelInfoLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the TV or phone search dialog. OK with blank text shows a toast and keeps the dialog
     * open. Otherwise the dialog closes and the current category is filtered by the text as typed,
     * without trimming.
     */
    public void showSearchDialog() {
        try {
            final Dialog d = new Dialog(this);
            View v;

            if (HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi)) {
                v = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else {
                v = getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }

            final EditText c = (EditText) v.findViewById(R.id.search_et);
            final Button b = (Button) v.findViewById(R.id.search_ok_button);
            final Button b1 = (Button) v.findViewById(R.id.search_cancel_button);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(v);
            try {
                d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (c != null && c.getText().toString().trim().isEmpty()) {
                        Toast.makeText(M3uTvBoxIjkNormalTvPlayerActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (d.isShowing()) d.dismiss();
                        filterChannels(c.getText().toString());
                    }
                }
            });
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (d.isShowing()) d.dismiss();
                }
            });
            d.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the channels of allChannels whose names contain the keyword, ignoring case, so "bbc"
     * keeps "BBC One". An empty keyword returns with no change. Because each search starts from
     * allChannels, a second search is not narrowed by the first.
     */
    public final void filterChannels(String keyword) {
        try {
            if (keyword.length() == 0) return;
            filteredChannels.clear();
            for (Channel2 ch : allChannels) {
                if (ch.name.toLowerCase().contains(keyword.toLowerCase())) {
                    filteredChannels.add(ch);
                }
            }
            channelAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for a PIN before loading a locked group. Input equal to AppConfig.parentPassword
     * appends the group's channels to both lists and closes the dialog. A wrong or blank entry
     * shows a toast and leaves the dialog open, and cancel closes it with the lists as the caller
     * left them, empty.
     */
    public void showPinDialog(final ChannelGroup group) {

        try {
            final Dialog d = new Dialog(this);
            View v;

            v = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText c = (EditText) v.findViewById(R.id.lock_et);
            final Button b = (Button) v.findViewById(R.id.lock_ok_button);
            final Button b1 = (Button) v.findViewById(R.id.lock_cancel_button);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(v);
            try {
                d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (c.getText().toString().equals("") || c.getText().toString().trim().isEmpty()) {
                        Toast.makeText(M3uTvBoxIjkNormalTvPlayerActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        // Exact, case-sensitive match, with surrounding spaces kept.
                        if (c.getText().toString().equals(AppConfig.parentPassword)) {
                            filteredChannels.addAll(group.channels);
                            allChannels.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                            if (d.isShowing()) d.dismiss();
                        } else {
                            Toast.makeText(M3uTvBoxIjkNormalTvPlayerActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (d.isShowing()) d.dismiss();
                }
            });
            d.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before the activity uses it.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Records a played channel in favouriteStorage, the history store behind Recent, under the
     * AppConfig.serverMessage prefix. A name that is already stored leaves the store unchanged,
     * and a null store does nothing.
     */
    public final void addFavourite(String name) {
        try {
            if (favouriteStorage != null) {
                if (!favouriteStorage.getAll().contains(AppConfig.serverMessage + name)) {
                    favouriteStorage.add(AppConfig.serverMessage + name);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Job created by playChannel that runs on its own thread. It resolves one redirect for url,
     * then on the UI thread starts playback only if the activity is alive and url still equals the
     * current channel's url, so a late answer for a channel the user has left is dropped.
     */
    public class ResolveUrlTask implements Runnable {
        public M3uTvBoxIjkNormalTvPlayerActivity activity;
        public String url;

        public ResolveUrlTask(M3uTvBoxIjkNormalTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            final String redirected = resolveRedirectUrl(url);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // TextUtils.equals returns true when both values are null and false when only
                    // one is.
                    if (!activity.activityDestroyed && activity.currentChannel != null && TextUtils.equals(url, activity.currentChannel.url)) {
                        startPlayback(redirected);
                    }
                }
            });
        }
    }

    /**
     * Makes one request with redirects turned off. It returns the Location of a 301, 302 or 303
     * reply, or url itself for any other status or any failure, and a missing Location header
     * counts as a failure. Only one hop is followed, and 307 and 308 take the default branch. Its
     * network call blocks, so it must stay off the UI thread.
     */
    public String resolveRedirectUrl(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();

            conn.setRequestProperty("User-Agent", "cardimumtea");
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            // Set after connect, so it bounds reading the response rather than connecting.
            conn.setReadTimeout(5000);
            int status = conn.getResponseCode();

            Log.v("IjkClassicTvPlayerAct", " - Status: " + status);

            String target;
            switch (status) {

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:

                    String newUrl = conn.getHeaderField("Location");
                    // A Location starting with "/" gets the original protocol, "://" and authority
                    // put in front of it. Any other value, including a relative path without a
                    // leading slash, is used as it stands.
                    target = newUrl.startsWith("/") ? u.getProtocol() + "://" + u.getAuthority() + newUrl : newUrl;
                    break;
                case 200:
                    target = url;
                    break;
                default:
                    Log.d("IjkClassicTvPlayerAct", "- default call...");
                    target = url;
                    break;
            }


            conn.disconnect();
            // url is replaced only after a status has been handled, so on any exception the method
            // returns the address it was given.
            url = target;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return url;
    }

    /**
     * Stops a playing stream, then hands url to the video view with the same fixed User-Agent
     * header the redirect probe sends, and starts it.
     */
    public final void startPlayback(String url) {
        try {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "cardimumtea");
            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode,
                                    int resCode,
                                    Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        Log.d("IjkClassicTvPlayerAct", "onActivityResult req=" + reqCode + ", res=" + resCode);

        // On return from request code 12219, clears infoHidden0 and replays the current channel.
        // playChannel ignores a null channel.
        if (reqCode == 12219) {
            infoHidden0 = false;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Raised before playback stops, so the clock and EPG runnables stop reposting and any
        // ResolveUrlTask still in flight skips playback.
        activityDestroyed = true;

        IjkVideoView vv2 = videoView;
        if (vv2 != null)
            vv2.stopPlayback();

        super.onDestroy();
    }

    /**
     * In fullscreen, up plays the next list row and down plays the previous one. Back first closes
     * the info overlay, then leaves fullscreen, and is consumed either way, while outside
     * fullscreen back finishes the activity. Every other case, up and down included, still passes
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreenPlayer) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreenPlayer) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullscreenPlayer) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullscreen();
                }
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void onChannelInfoHidden() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending retry before stopping playback, so a queued retry cannot restart the
        // stream while the activity is paused.
        handler.removeCallbacks(retryPlayRunnable);
        try {
            if (videoView != null)
                videoView.stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // onPause stopped the stream, so coming back replays the current channel unless
        // infoHidden0 is set.
        if (!infoHidden0) {
            if (currentChannel != null) {
                playChannel(currentChannel);
            }

            Log.d("IjkClassicTvPlayerAct", "onRestart: called");
        }
    }

    /**
     * Stretches the video view and its container over the parent with zero margins and gives focus
     * to the video view. It also makes both lists unfocusable so D-pad focus cannot move onto them
     * behind the video, sets isFullscreenPlayer and shows the info overlay.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        videoLayoutParams.width = -1;
        videoLayoutParams.height = -1;
        videoLayoutParams.alignWithParent = true;
        videoLayoutParams.leftMargin = 0;
        videoLayoutParams.topMargin = 0;
        videoLayoutParams.rightMargin = 0;
        videoView.setLayoutParams(videoLayoutParams);
        videoView.setFocusable(true);
        videoView.requestFocus();

        RelativeLayout.LayoutParams screenLayoutParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        screenLayoutParams.width = -1;
        screenLayoutParams.height = -1;
        screenLayoutParams.alignWithParent = true;
        screenLayoutParams.leftMargin = 0;
        screenLayoutParams.topMargin = 0;
        screenLayoutParams.rightMargin = 0;
        videoViewLayout.setLayoutParams(screenLayoutParams);

        categoryList.setFocusable(false);
        channelList.setFocusable(false);

        isFullscreenPlayer = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInfoTouch = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(hideInfoRunnable, 1000);
            lastInfoTouch = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        applyLayoutForDevice();
    }

    public void exitFullscreen() {

        // Scrolls the channel list back to the playing row unless skipNextFocusScroll asks to skip
        // this once.
        if (!skipNextFocusScroll) {
            try {
                if (selectedIndex < filteredChannels.size()) {
                    channelList.setSelection(selectedIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        skipNextFocusScroll = false;

        RelativeLayout.LayoutParams params1;

        UiModeManager uiModeManager3 = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
        // The windowed size is 515 by 290 dp on TV and 622 by 350 dp elsewhere, scaled by density,
        // so at density 2 a phone gets 1244 by 700 px.
        if (HomeActivity.isTvDevice(uiModeManager3,displayMetrics.densityDpi)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);


            params1 = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params1.width = (int) (515f * metrics.density);
            params1.height = (int) (290f * metrics.density);

        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);


            params1 = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params1.width = (int) (622f * metrics.density);
            params1.height = (int) (350f * metrics.density);

        }
        channelInfoLayout.setVisibility(View.GONE);

        videoView.setLayoutParams(params1);
        videoView.clearFocus();
        videoView.setFocusable(false);

        RelativeLayout.LayoutParams params2;
        // The container is sized from the displayMetrics read in onCreate, while the video view
        // above used freshly read metrics.
        if (HomeActivity.isTvDevice(uiModeManager3,displayMetrics.densityDpi)) {
            params2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            params2.width = (int) (515f * displayMetrics.density);
            params2.height = (int) (290f * displayMetrics.density);
        } else {
            params2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            params2.width = (int) (622f * displayMetrics.density);
            params2.height = (int) (350f * displayMetrics.density);
        }

        videoViewLayout.setLayoutParams(params2);

        categoryList.setFocusable(true);
        channelList.setFocusable(true);

        // With the lists focusable again, focus returns to the channel list.
        isFullscreenPlayer = false;
        channelList.requestFocus();
        applyLayoutForDevice();

    }

    /**
     * Delegates to HomeActivity.hideSystemUi. It is called after each fullscreen change and, on
     * tablets, from onCreate.
     */
    public void applyLayoutForDevice() {
        HomeActivity.hideSystemUi(this);
    }

}
