/*
 * Runs a live TV screen that lists channel groups and channels, plays the chosen stream with
 * LibVLC on a SurfaceView, and switches between a windowed preview and fullscreen. Picking a
 * category fills channelItems and channelItemsAll, which back the channel adapter. Picking a
 * channel goes through playChannel, which resolves one redirect on a background thread and then
 * calls playUrl on the UI thread to build a fresh LibVLC and MediaPlayer. Several Runnables repost
 * themselves to hide overlay images after idle time, tick the clock and redraw programme progress
 * from epgEntries. onPause releases the player and defers new streams, onResume replays a deferred
 * one, and onDestroy ends the repost chains.
 */
package com.dalvaria.meplayerib4k.LiveTv;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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

import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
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
import app.util.StringUtils;

import com.bumptech.glide.Glide;
import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import java.lang.ref.WeakReference;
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

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class M3uTvBoxVlcTvPlayerActivity extends AppCompatActivity implements IVLCVout.OnNewVideoLayoutListener, IVLCVout.Callback {
    private static final String TAG = "M3uClassicVlcLiveTvBoxA";

    static {
        new LinkedList<>();
    }

    /**
     * Display size in pixels, snapped in onCreate to 1920 or 1280 and to 1080 or 720 when close to
     * them; enterFullscreen copies these into videoWidth and videoHeight for the VLC window. Being
     * static, they hold whatever the most recently created instance measured.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Static and created in onCreate only while still null, so one store is kept and shared by
     * every instance of this screen.
     */
    public static FavouritesStore favourites = null;
    public static String dateFormatPattern = "yyyy-MM-dd";
    public static String timeFormatPattern = "HH:mm";

    public UiModeManager uiModeManager;
    public ImageView epgSampleImage;
    /**
     * Uptime of the last up or down key in the channel list; sampleHideRunnable hides
     * epgSampleImage once more than 500 ms pass with no newer value.
     */
    public long lastKeyNavTime;
    public boolean sampleHidden;
    public String keyUpTag = "keyUpPress";
    public String keyDownTag = "keyDownPress";
    /**
     * Set to keyUpTag or keyDownTag by the channel list key listener, and read by
     * sampleHideRunnable after the pause.
     */
    public String lastKeyTag = "";
    public ImageView playingSampleImage;
    public long lastPlayingTouchTime;
    public boolean playingSampleHidden;
    public SeekBar progressBar;
    public ListView catList;
    public ListView chanList;
    public ChannelAdapter channelAdapter;
    /**
     * channelItems is what the adapter shows and may be a search subset; channelItemsAll holds the
     * whole current category, so filterChannels always searches the full set rather than the
     * previous result.
     */
    public Vector<Channel2> channelItems = new Vector<>();
    public Vector<Channel2> channelItemsAll = new Vector<>();
    public TextView viewingChannelText;
    public ImageView channelFullLogo;
    public TextView channelFullName;
    public View channelInfoLayout;
    public SeekBar progressBar2;
    public LinearLayout forwardBackwardLayout;
    public ProgressCalculator epgHelper;
    public TextView categoryText;
    public TextView dateTimeText;
    /**
     * playChannel cancels any pending retryRunnable on this handler before each new play; the
     * other delayed posts each create their own Handler.
     */
    public Handler handler = new Handler();
    /**
     * When true, the next exitFullscreen leaves the channel list selection alone; exitFullscreen
     * sets it back to false either way.
     */
    public boolean skipSelection = false;
    public boolean categorySelected;
    public RelativeLayout videoViewLayout;
    public boolean fullscreen;
    /**
     * Position of the playing channel in channelItems, -1 until something plays; playNextChannel
     * and playPreviousChannel step it, and playChannel shows it plus one as the title number.
     */
    public int currentIndex = -1;
    /**
     * When true, the next playChannel call also goes fullscreen; playChannel clears it on every
     * call, a null channel included.
     */
    public boolean playPending;
    public Channel2 currentChannel;
    public Channel2 selectedChannel;
    /**
     * While true, taps on the channel list in windowed mode are ignored.
     */
    public boolean itemClickLocked = false;
    public boolean showFavourites = false;
    public boolean showRecent;
    public RelativeLayout topLayout;
    public boolean categoryInitialized;
    public TextView channelsCountText;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public int channelPosition = 0;
    public int channelCount;
    public LibVLC libVlc;
    public TextView resolutionText;
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    public ImageView catSampleImage;
    public int videoWidth;
    public long lastCatTouchTime;
    public int videoHeight;
    public boolean catSampleHidden;
    public HistoryStore recentChannels;
    public int selectedCatPosition;
    public MediaPlayer mediaPlayer = null;
    public int videoTrackWidth = 0;
    public int videoTrackHeight = 0;
    public long lastInfoTouchTime;
    public boolean infoHidden = false;
    /**
     * Set in onDestroy; clockUpdater and epgRefreshRunnable check it before reposting, which ends
     * their chains.
     */
    public boolean destroyed;
    /**
     * True between onPause and onResume; while it is set, playUrl records replayOnResume instead
     * of starting a player.
     */
    private boolean paused;
    private boolean replayOnResume;
    /**
     * The most recent StreamResolveTask. A task whose result arrives after a newer one has started
     * finds itself replaced here and drops its URL.
     */
    private StreamResolveTask pendingResolve;
    public RelativeLayout catListLayout;
    public ListView shortEpgList;
    public EpgAdapter epgAdapter;
    public EpgAdapterTv epgAdapterTv;
    public Vector<EpgItem> epgEntries = new Vector<>();
    public ZoneId serverZone;
    public ZoneId localZone;
    /**
     * HH:mm parser that epgRefreshRunnable uses for EPG start, end and current times; the parsed
     * times all land on one fixed day, so only the clock part counts.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatPattern);
    public String epgStartText;
    public String epgNowText;
    /**
     * Length of the current programme in milliseconds, as last computed by epgRefreshRunnable.
     */
    public long programDuration;
    public String epgEndText;
    public Button searchButton;
    public Button favouriteButton;

    /**
     * Polls every 100 ms while epgSampleImage is shown and hides it on the first poll more than
     * 500 ms of uptime after the last up or down key. With keys at 0 ms and 300 ms, the poll at
     * 800 ms sees exactly 500 and keeps the image, and the one at 900 ms hides it. A key that
     * arrives while the image is visible only refreshes lastKeyNavTime, so a single chain runs at
     * a time.
     */
    public Runnable sampleHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long uptimeMillis = SystemClock.uptimeMillis();
                if (uptimeMillis - lastKeyNavTime > 500L) {
                    sampleHidden = true;
                    epgSampleImage.setVisibility(View.GONE);
                    try {
                        if (lastKeyTag.equals(keyDownTag)) {
                            if (chanList != null) {
                                int selectedItemPosition = chanList.getSelectedItemPosition();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (channelItems != null && !channelItems.isEmpty()) {
                                        int size = channelItems.size();
                                    }
                                } else if (channelItems != null && !channelItems.isEmpty()) {
                                    int size = channelItems.size();
                                }
                            }
                        } else if (chanList != null) {
                            int selectedItemPosition = chanList.getSelectedItemPosition();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (channelItems != null) {
                                    channelItems.isEmpty();
                                }
                            } else if (channelItems != null) {
                                channelItems.isEmpty();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!sampleHidden) {
                    new Handler().postDelayed(sampleHideRunnable, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same 500 ms idle rule as sampleHideRunnable, applied to playingSampleImage and driven by
     * lastPlayingTouchTime, which playChannel refreshes on each channel change.
     */
    public Runnable playingSampleHider = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastPlayingTouchTime > 500L) {
                    playingSampleHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        int sdkInt = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!playingSampleHidden) {
                    new Handler().postDelayed(playingSampleHider, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replays whatever currentChannel holds when it runs, not the channel that was current when it
     * was posted.
     */
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    /**
     * Applies a category choice only after the category list has rested on it for more than 500
     * ms, so scrolling past categories with the remote does not rebuild the channel list at each
     * step. It maps selectedCatPosition the same way as the category click handler: 0 is
     * favourites, 1 is recently played, and n from 2 upward is AppData.channelGroups entry n minus
     * 2.
     */
    public Runnable catSampleHider = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastCatTouchTime <= 500L) {
                    if (!catSampleHidden) {
                        new Handler().postDelayed(catSampleHider, 100L);
                    }
                    return;
                }
                catSampleHidden = true;
                catSampleImage.setVisibility(View.GONE);
                // In fullscreen only the image is hidden; the channel list is left as it was.
                if (fullscreen) {
                    return;
                }
                categorySelected = true;
                // Both lists are cleared before the branch, so a group that goes through the lock
                // dialog shows no channels until the right PIN is entered.
                channelItems.clear();
                channelItemsAll.clear();
                if (selectedCatPosition == 0) {
                    AppData.favouriteNames.clear();
                    showFavourites = true;
                    showRecent = false;
                    // Stored ids are AppConfig.serverMessage followed by a channel name. Ids with
                    // another prefix, or whose name is missing from channelsByName, are skipped:
                    // with a prefix of S1, the id S1Sports looks up Sports. favouriteNames is
                    // rebuilt alongside the lists.
                    for (String id : favourites.getAll()) {
                        try {
                            if (id.startsWith(AppConfig.serverMessage)
                                    && Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())) != null) {
                                channelItems.add(Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())));
                                channelItemsAll.add(Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())));
                                AppData.favouriteNames.add(Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())).name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    channelAdapter.notifyDataSetChanged();
                    chanList.invalidate();
                    chanList.setSelection(0);
                } else if (selectedCatPosition == 1) {
                    showFavourites = false;
                    showRecent = true;
                    Vector<String> recents = recentChannels.getAll();
                    // Walks from the last entry down, so the list shows the most recently added
                    // history entry first.
                    for (int i = recents.size() - 1; i >= 0; i--) {
                        String id = recents.get(i);
                        if (id.startsWith(AppConfig.serverMessage)
                                && Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())) != null) {
                            channelItems.add(Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())));
                            channelItemsAll.add(Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())));
                        }
                    }
                    channelAdapter.notifyDataSetChanged();
                    chanList.invalidate();
                    chanList.setSelection(0);
                } else {
                    showFavourites = false;
                    showRecent = false;
                    Log.d(TAG, "run: else called...");
                    // Offset by the two fixed rows: position 5 reads group 3.
                    ChannelGroup cat = AppData.channelGroups.get(selectedCatPosition - 2);
                    // Groups whose lowercased name contains adult or top xxx are loaded only
                    // through showLockDialog, after a PIN check.
                    if (cat.name.toLowerCase().contains("adults") || cat.name.toLowerCase().contains("adult")
                            || cat.name.toLowerCase().contains("top xxx")) {
                        channelAdapter.notifyDataSetChanged();
                        showLockDialog(cat);
                    } else {
                        channelItems.addAll(cat.channels);
                        channelItemsAll.addAll(cat.channels);
                        channelAdapter.notifyDataSetChanged();
                        chanList.invalidate();
                        chanList.setSelection(0);
                    }
                }
                // selectedChannel moves to the first row of the new list and keeps its old value
                // when the list is empty.
                try {
                    if (!channelItems.isEmpty()) {
                        selectedChannel = channelItems.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // channelPosition is not reset here, so the counter pairs the old position
                    // with the new count until the list reports a selection.
                    channelCount = channelItems.size();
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
    };

    /**
     * Writes the local time as HH:mm and reposts itself every 20 s until destroyed; onCreate sets
     * the first value and starts the chain. An exception skips the repost and ends the chain.
     */
    public Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                if (dateTimeText != null) {
                    dateTimeText.setText(df.format(c.getTime()));
                }
                if (!destroyed) {
                    new Handler().postDelayed(clockUpdater, 20000L);
                }
            } catch (Exception e) {
                Log.d("PlayerLog", "Exception in setTime");
            }
        }
    };

    /**
     * Hides channelInfoLayout once more than 5 s of uptime pass since lastInfoTouchTime, polling
     * every second, and then calls callPlaybackStopped. Code that shows the panel again while it
     * is visible only refreshes lastInfoTouchTime, so a single chain runs.
     */
    public Runnable infoHider = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastInfoTouchTime > 5000L) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    callPlaybackStopped(M3uTvBoxVlcTvPlayerActivity.this);
                } else if (!infoHidden) {
                    new Handler().postDelayed(infoHider, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every 8 s, sets progressBar2 from how far the first entry in epgEntries has run. Start, end
     * and now are parsed as HH:mm on one fixed day, split into hours, minutes and seconds, and
     * passed to epgHelper.calculate as elapsed and total milliseconds. The repost sits outside the
     * try, so a parse failure skips one update but the chain continues until destroyed.
     */
    public Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null && epgEntries != null && !epgEntries.isEmpty()) {
                    Calendar calendar = Calendar.getInstance();
                    if (epgEntries.get(0).endTime.equalsIgnoreCase(timeFormat.format(calendar.getTime()))) {
                        Log.d(TAG, "run: update please...");
                        int sdkInt = Build.VERSION.SDK_INT;
                    }
                    if (!epgEntries.isEmpty()) {
                        epgStartText = String.valueOf(epgEntries.get(0).startTime);
                        epgNowText = timeFormat.format(calendar.getTime());
                        epgEndText = String.valueOf(epgEntries.get(0).endTime);
                        Date startDate = timeFormat.parse(epgStartText);
                        Date nowDate = timeFormat.parse(epgNowText);
                        Date endDate = timeFormat.parse(epgEndText);
                        int progress;
                        // The first branch runs unless the start text holds PM and the current
                        // text holds AM; the current text comes from timeFormat, so with the HH:mm
                        // pattern it carries no AM marker.
                        if (!epgStartText.contains("PM") && !epgStartText.contains("pm")
                                || !epgNowText.contains("AM") && !epgNowText.contains("am")) {
                            // Worked case with start 20:00, end 21:00 and now 20:15: elapsed is
                            // 900000 ms, split into 0 h 15 min 0 s, so elapsedMillis is 900000,
                            // and the total span is 3600000 ms.
                            long elapsed = nowDate.getTime() - startDate.getTime();
                            int elapsedHours = (int) (elapsed / 3600000L);
                            int elapsedMinutes = (int) (elapsed / 60000L) % 60;
                            long elapsedSecs = (int) (elapsed / 1000L) % 60;
                            String elapsedText = elapsedHours + ":" + elapsedMinutes + ":" + elapsedSecs;
                            long elapsedSeconds = TimeUnit.HOURS.toSeconds(elapsedHours)
                                    + TimeUnit.MINUTES.toSeconds(elapsedMinutes) + elapsedSecs;
                            long total = endDate.getTime() - startDate.getTime();
                            int totalHours = (int) (total / 3600000L);
                            int totalMinutes = (int) (total / 60000L) % 60;
                            long totalSecs = (int) (total / 1000L) % 60;
                            long totalMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(totalHours),
                                    TimeUnit.MINUTES.toSeconds(totalMinutes), totalSecs, 1000L);
                            long elapsedMillis = elapsedSeconds * 1000L;
                            if (totalMillis < 0L) {
                                // The program runs past midnight
                                // After midnight the current time reads earlier than the start.
                                if (elapsedMillis < 0L) {
                                    elapsedMillis += TimeUnit.DAYS.toMillis(1);
                                }
                                // Worked case with start 23:30, end 00:30 and now 00:10: elapsed
                                // is minus 23 h 20 min, and adding one day gives 2400000 ms.
                                // Lenient parsing puts 24:00 one day after 00:00, so
                                // beforeMidnight is 1800000 ms and wrappedDuration adds the
                                // 1800000 ms after midnight, giving 3600000. calculate therefore
                                // receives 40 minutes of 60.
                                Date midnight = timeFormat.parse("24:00");
                                Date dayStart = timeFormat.parse("00:00");
                                long beforeMidnight = midnight.getTime() - startDate.getTime();
                                long wrappedDuration = endDate.getTime() - dayStart.getTime() + beforeMidnight;
                                programDuration = wrappedDuration;
                                progress = epgHelper.calculate(elapsedMillis, wrappedDuration);
                            } else {
                                programDuration = totalMillis;
                                progress = epgHelper.calculate(elapsedMillis, totalMillis);
                            }
                        } else {
                            // Started in the evening, now past midnight
                            long elapsed = startDate.getTime() - nowDate.getTime();
                            // Here elapsed is start minus now, the reverse of the first branch.
                            // StringUtils.daySpan and daySpanMillis receive the parts together
                            // with a one-day span of 86400 s and produce elapsedSeconds and
                            // totalMillis.
                            int elapsedHours = (int) (elapsed / 3600000L);
                            int elapsedMinutes = (int) (elapsed / 60000L) % 60;
                            long elapsedSecs = (int) (elapsed / 1000L) % 60;
                            String elapsedText = elapsedHours + ":" + elapsedMinutes + ":" + elapsedSecs;
                            long elapsedSeconds = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(elapsedHours),
                                    TimeUnit.MINUTES.toSeconds(elapsedMinutes), elapsedSecs, 86400L);
                            long total = endDate.getTime() - startDate.getTime();
                            int totalHours = (int) (total / 3600000L);
                            int totalMinutes = (int) (total / 60000L) % 60;
                            long totalSecs = (int) (total / 1000L) % 60;
                            long totalMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(totalHours),
                                    TimeUnit.MINUTES.toSeconds(totalMinutes), totalSecs, 86400L, 1000L);
                            long elapsedMillis = elapsedSeconds * 1000L;
                            programDuration = totalMillis;
                            progress = epgHelper.calculate(elapsedMillis, totalMillis);
                        }
                        // Whichever branch ran, the result of epgHelper.calculate goes straight to
                        // the bar, whose maximum onCreate set to 100.
                        progressBar2.setProgress(progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!destroyed) {
                new Handler().postDelayed(epgRefreshRunnable, 8000L);
            }
        }
    };

    /**
     * One listener serves the activity's whole lifetime; playUrl installs it on each new
     * MediaPlayer.
     */
    public MediaPlayer.EventListener vlcEventListener = new VlcEventListener(this);

    public M3uTvBoxVlcTvPlayerActivity() {
        new Handler();
        new SimpleDateFormat(timeFormatPattern);
    }

    /**
     * Handles player events: Playing shows the current track's width x height, EndReached releases
     * the player, and EncounteredError shows a stream error toast. It reads mediaPlayer from the
     * enclosing activity and passes the weakly held activity to the static helpers and to the
     * toast.
     */
    public class VlcEventListener implements MediaPlayer.EventListener {
        public WeakReference<M3uTvBoxVlcTvPlayerActivity> activityRef;

        public VlcEventListener(M3uTvBoxVlcTvPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            M3uTvBoxVlcTvPlayerActivity activity = activityRef.get();
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    try {
                        // When no video track is reported yet, the text is set to empty;
                        // onNewVideoLayout may fill it in later.
                        Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                        String $Resolution = "";
                        if (videoTrack != null) {
                            int $VideoWidth = videoTrack.width;
                            int $VideoHeight = videoTrack.height;
                            Log.d(TAG, "ssf: sdfa" + videoTrack.width);
                            $Resolution = $VideoWidth + " x " + $VideoHeight;
                        }
                        resolutionText.setText($Resolution);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    // After the release libVlc is null, so a later tap on the same channel in the
                    // list plays it again.
                    releaseActivityPlayer(activity);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    callPlaybackStopped(M3uTvBoxVlcTvPlayerActivity.this);
                    // The toast takes the activity from the weak reference as its context.
                    Toast.makeText(activity, getResources().getString(R.string.stream_error), Toast.LENGTH_SHORT).
                            show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * These static forwarders let code that holds only an activity reference reach releasePlayer,
     * filterChannels and onPlaybackStopped.
     */
    public static void releaseActivityPlayer(M3uTvBoxVlcTvPlayerActivity activity) {
        activity.releasePlayer();
    }

    public static void applySearch(M3uTvBoxVlcTvPlayerActivity activity, String text) {
        activity.filterChannels(text);
    }

    public static void callPlaybackStopped(M3uTvBoxVlcTvPlayerActivity activity) {
        activity.onPlaybackStopped();
    }

    public final void onPlaybackStopped() {
        // Intentionally empty.
    }

    /**
     * The base context is wrapped by LocaleHelper before the activity uses it, so resources
     * resolve through that wrapper.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StringUtils.logEvent("onActivityResult req=", requestCode, ", res=", resultCode, TAG);
        // A result for request code 12219 plays currentChannel again; if the activity is still
        // paused when the resolved URL arrives, playUrl defers it to onResume.
        if (requestCode == 12219) {
            playChannel(currentChannel);
        }
    }

    /**
     * Builds the screen in order: layout, window flags, view lookups, the stores, the windowed
     * video size, the surface, the key listeners, and then showFirstCategory. That last call needs
     * the lists, adapters' views and videoWidth and videoHeight ready, because it starts playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        Log.d(TAG, StringUtils.displayLog(getWindowManager().getDefaultDisplay(), displayMetrics, "onCreate 11: ")
                .append(isTablet).append(" ").append(displayMetrics.densityDpi).append(" ")
                .append(displayMetrics.density).append(" ").append(displayMetrics.widthPixels).append(" ")
                .append(displayMetrics.heightPixels).toString());
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The TV check picks the layout here and later picks the TV or phone variants of the
        // adapters, dialogs and windowed sizes.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_m3u_tv_box_vlc_tv_player_tv);
        } else {
            setContentView(R.layout.activity_m3u_tv_box_vlc_tv_player);
        }
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            applySystemUi();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d(TAG, "metrics density: " + displayMetrics.density);
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Snap near-standard display sizes to the standard resolutions
        screenHeight = w.getDefaultDisplay().getHeight();
        StringUtils.logValue(StringUtils.newBuilder("Height: "), screenHeight, TAG);
        // Heights from 1001 to 1399 become 1080, and heights from 651 to 799 become 720.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }

        screenWidth = w.getDefaultDisplay().getWidth();
        StringUtils.logValue(StringUtils.newBuilder("Width: "), screenWidth, TAG);
        // Widths from 1851 to 1999 become 1920, and widths from 1201 to 1349 become 1280; a 1366
        // by 768 display keeps its width of 1366 and gets a height of 720.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        // The short EPG list is built on epgEntries, the same vector epgRefreshRunnable reads; it
        // is made unfocusable so D-pad moves skip it.
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            epgAdapterTv = new EpgAdapterTv(epgEntries, this);
            shortEpgList.setAdapter(epgAdapterTv);
        } else {
            epgAdapter = new EpgAdapter(epgEntries, this);
            shortEpgList.setAdapter(epgAdapter);
        }
        shortEpgList.setFocusable(false);

        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImage = (ImageView) findViewById(R.id.epg_sample_img);
        try {
            searchButton = (Button) findViewById(R.id.search_button);
            favouriteButton = (Button) findViewById(R.id.favourite_button);
            searchButton.setOnClickListener(new SearchClickListener(this));
            searchButton.setOnKeyListener(new SearchKeyListener(this));
            // currentChannel is still null during a fresh onCreate, so the label is set later by
            // playChannel.
            if (currentChannel != null && favourites != null) {
                if (favourites.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                    favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                } else {
                    favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                }
            }
            favouriteButton.setOnClickListener(new FavouriteClickListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        TextView viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelsCountText = (TextView) findViewById(R.id.channels_count);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        TextView channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        categoryText = (TextView) findViewById(R.id.channels_category);
        TextView channelFullProgramDuration = (TextView) findViewById(R.id.current_program_date_time);
        TextView channelNextFullProgram = (TextView) findViewById(R.id.channel_next_full_program);
        TextView channelNextFullProgramDuration = (TextView) findViewById(R.id.next_program_date_time);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        epgHelper = new ProgressCalculator();
        TextView secForward = (TextView) findViewById(R.id.sec_forward);
        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);
        try {
            skipSelection = false;
            showFavourites = false;
            categoryInitialized = false;
            // The favourites store is created once and kept in the static field, while
            // recentChannels is made anew for each instance.
            if (favourites == null) {
                favourites = new FavouritesStore(this);
            }
            recentChannels = new HistoryStore(this);
            // With no, the names are rebuilt without touching channelAdapter, which
            // showFirstCategory has not created yet.
            updateFavouriteList("no");
            // Sets videoWidth and videoHeight to the windowed size before any player exists;
            // playUrl passes them to setWindowSize.
            updateVideoSize();
            surfaceView = (SurfaceView) findViewById(R.id.surface);
            surfaceHolder = surfaceView.getHolder();
            surfaceView.clearFocus();
            surfaceView.setFocusable(false);
            // Tapping the video switches between the windowed preview and fullscreen.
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
            catList = (ListView) findViewById(R.id.cat_list);
            chanList = (ListView) findViewById(R.id.chan_list);
            catListLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);
            catSampleImage = (ImageView) findViewById(R.id.sample_img);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);
            try {
                dateTimeText = (TextView) findViewById(R.id.vod_date_time);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                dateTimeText.setText(df.format(c.getTime()));
                // The first refresh comes after 20 s, since the text was just set above.
                new Handler().postDelayed(clockUpdater, 20000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            new SimpleDateFormat(dateFormatPattern);
            new SimpleDateFormat(timeFormatPattern);

            // The zone fields use java.time, which this code touches only from API 26 on; on older
            // versions both stay null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConfig.timeZone);
                localZone = ZoneId.of(TimeZone.getDefault().getID());
                DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormatPattern);
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateFormatPattern);
                Log.d(TAG, "onCreate: " + AppConfig.timeZone + " " + serverZone + " " + localZone);
            }

            // D-pad right or left on the category list closes the category panel and moves focus
            // to the first channel. Right also makes the search and favourite buttons unfocusable
            // for 500 ms, so focus does not stop on them first. Returning false lets the list
            // handle the key as well.
            catList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean returnKey = false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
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
                            Log.d(TAG, "onKey: calls");
                            chanList.setSelection(0);
                            chanList.requestFocus();
                            catListLayout.setVisibility(View.GONE);
                            Animation animationZoonIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.tvlist_zoom_out);
                            Animation animationBottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.bottom_down);
                            catListLayout.startAnimation(animationBottomDown);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d(TAG, "onKey: calls");
                            chanList.setSelection(0);
                            chanList.requestFocus();
                            catListLayout.setVisibility(View.GONE);
                            Animation animationZoonIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.tvlist_zoom_out);
                            Animation animationBottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.bottom_down);
                            catListLayout.startAnimation(animationBottomDown);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return returnKey;
                }
            });
            // Left shows or hides the category panel in windowed mode and moves focus to the panel
            // when it opens. Up and down show epgSampleImage and start or extend its 500 ms idle
            // timer. Returning false lets the list still move its selection.
            chanList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, final KeyEvent event) {
                    boolean returnKey = false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            if (!fullscreen) {
                                if (catListLayout.getVisibility() == View.VISIBLE) {
                                    catListLayout.setVisibility(View.GONE);
                                    Animation animationZoonIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                            R.anim.tvlist_zoom_out);
                                    Animation animationBottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                                            R.anim.bottom_down);
                                    catListLayout.startAnimation(animationBottomDown);
                                } else {
                                    catListLayout.setVisibility(View.VISIBLE);
                                    Animation animationZoonIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                            R.anim.tvlist_zoom_in);
                                    Animation animationBottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                                            R.anim.bottom_up);
                                    catListLayout.startAnimation(animationBottomUp);
                                    catList.requestFocus();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyTag = keyDownTag;
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                lastKeyNavTime = SystemClock.uptimeMillis();
                            } else {
                                sampleHidden = false;
                                new Handler().postDelayed(sampleHideRunnable, 100L);
                                lastKeyNavTime = SystemClock.uptimeMillis();
                                epgSampleImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            lastKeyTag = keyUpTag;
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                lastKeyNavTime = SystemClock.uptimeMillis();
                            } else {
                                sampleHidden = false;
                                new Handler().postDelayed(sampleHideRunnable, 100L);
                                lastKeyNavTime = SystemClock.uptimeMillis();
                                epgSampleImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return returnKey;
                }
            });

            // Both lists are emptied before showFirstCategory loads group 0 into them.
            channelItems.clear();
            channelItemsAll.clear();
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                // The row order from AppData.getCategoryNames must match the handlers' mapping:
                // favourites, recently played, then AppData.channelGroups from row 2.
                catList.setAdapter(new CategoryAdapterTv(this, AppData.getCategoryNames()));
            } else {
                catList.setAdapter(new CategoryAdapter(this, AppData.getCategoryNames()));
            }
            Log.d(TAG, "Fresh Load: 5");
            showFirstCategory();
            // EPG progress starts 3 s after creation and then refreshes every 8 s.
            new Handler().postDelayed(epgRefreshRunnable, 3000L);
            // The first selection callback, raised while the list is being set up, only sets
            // categoryInitialized, so the initial selection does not reload channels. Later
            // callbacks record the position and start or extend the 500 ms catSampleHider timer,
            // while the category title updates at once.
            catList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        Log.d(TAG, "onItemSelected: catlist...");
                        TextView catName = (TextView) view.findViewById(R.id.cat_name);
                        if (catName != null && categoryText != null) {
                            if (pos == 0) {
                                categoryText.setText("Favourite");
                            } else {
                                categoryText.setText("" + catName.getText().toString());
                            }
                        }
                        if (categoryInitialized) {
                            selectedCatPosition = pos;
                            if (catSampleImage.getVisibility() == View.VISIBLE) {
                                lastCatTouchTime = SystemClock.uptimeMillis();
                            } else {
                                catSampleHidden = false;
                                new Handler().postDelayed(catSampleHider, 100L);
                                lastCatTouchTime = SystemClock.uptimeMillis();
                                catSampleImage.setVisibility(View.VISIBLE);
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
            // In fullscreen a tap only returns to the windowed view.
            chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullscreen) {
                            exitFullscreen();
                            return;
                        }
                        if (itemClickLocked) {
                            return;
                        }
                        final Channel2 ch = channelItems.get(position);
                        // The match is made by name: the current channel counts as the clicked one
                        // when its name equals the clicked name. A match goes to fullscreen if
                        // playing, resumes the player, or replays the channel once the player has
                        // been released.
                        if (ch != null && currentChannel != null
                                && currentChannel.name.equalsIgnoreCase(ch.name)) {
                            if (libVlc == null) {
                                playChannel(ch);
                            } else if (mediaPlayer.isPlaying()) {
                                enterFullscreen();
                            } else {
                                mediaPlayer.play();
                            }
                            return;
                        }
                        Log.d("PlayerLog", "ijkVideoView Starts ");
                        // currentIndex is set before playChannel so that its title number reads
                        // position plus one and next or previous steps start from this row.
                        currentIndex = position;
                        Channel2 channel = channelItems.get(position);
                        playChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Selection only moves the cursor: it updates selectedChannel, the name and the
            // counter, for example (3 / 40) on the third of 40 rows, without playing anything.
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Channel2 c1 = channelItems.get(position);
                        selectedChannel = c1;
                        try {
                            channelPosition = position + 1;
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        viewingChannelText.setText(c1.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Returning true consumes long presses, so they are not also handled as a click.
            chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    return true;
                }
            });
            // Does at once what catSampleHider does after its delay, with no debounce, and ignores
            // taps in fullscreen.
            catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullscreen) {
                            return;
                        }
                        selectedCatPosition = position;
                        categorySelected = true;
                        channelItems.clear();
                        channelItemsAll.clear();
                        if (position == 0) {
                            AppData.favouriteNames.clear();
                            showFavourites = true;
                            showRecent = false;
                            for (String id1 : favourites.getAll()) {
                                try {
                                    if (id1.startsWith(AppConfig.serverMessage)
                                            && Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())) != null) {
                                        channelItems.add(Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())));
                                        channelItemsAll.add(Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteNames.add(Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())).name);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                        } else if (position == 1) {
                            showFavourites = false;
                            showRecent = true;
                            Vector<String> recents = recentChannels.getAll();
                            for (int i = recents.size() - 1; i >= 0; i--) {
                                String id1 = recents.get(i);
                                if (id1.startsWith(AppConfig.serverMessage)
                                        && Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())) != null) {
                                    channelItems.add(Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())));
                                    channelItemsAll.add(Channel2.channelsByName.get(id1.substring(AppConfig.serverMessage.length())));
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                        } else {
                            showFavourites = false;
                            showRecent = false;
                            Log.d(TAG, "run: else called...");
                            ChannelGroup cat = AppData.channelGroups.get(position - 2);
                            if (cat.name.toLowerCase().contains("adults") || cat.name.toLowerCase().contains("adult")
                                    || cat.name.toLowerCase().contains("top xxx")) {
                                showLockDialog(cat);
                            } else {
                                channelItems.addAll(cat.channels);
                                channelItemsAll.addAll(cat.channels);
                                channelAdapter.notifyDataSetChanged();
                                chanList.invalidate();
                                chanList.setSelection(0);
                            }
                        }
                        try {
                            if (!channelItems.isEmpty()) {
                                selectedChannel = channelItems.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            channelCount = channelItems.size();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds channelItems from channelItemsAll with a case-insensitive substring match, so each
     * search starts from the full category: world matches World News HD. An empty text leaves the
     * current list untouched, so an earlier filter stays in place.
     */
    public final void filterChannels(String text) {
        try {
            if (text.length() != 0) {
                channelItems.clear();
                for (Channel2 channel : channelItemsAll) {
                    if (channel.name.toLowerCase().contains(text.toLowerCase())) {
                        channelItems.add(channel);
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from the favourites store using the same prefix rule as the
     * category handlers. Only yes, in any case, also refreshes channelAdapter and chanList, so
     * those must exist by then.
     */
    public final void updateFavouriteList(String yesOrNo) {
        try {
            if (favourites != null) {
                AppData.favouriteNames.clear();
                Log.d(TAG, "updateFavouriteChNameList: clear...");
                for (String id : favourites.getAll()) {
                    try {
                        if (id.startsWith(AppConfig.serverMessage)
                                && Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(id.substring(AppConfig.serverMessage.length())).name);
                            Log.d(TAG, "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (yesOrNo.equalsIgnoreCase("yes")) {
                Log.d(TAG, "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                chanList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the surface and its container to fill the parent, takes focus off both lists and
     * sizes the VLC window to the snapped screen size. fullscreen becomes true here, and the key
     * and click handlers use it to route D-pad presses and taps. The info panel is shown for about
     * 5 s through infoHider.
     */
    public void enterFullscreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)
                surfaceView.getLayoutParams();
        relativeParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        relativeParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        relativeParams.alignWithParent = true;
        relativeParams.leftMargin = 0;
        relativeParams.topMargin = 0;
        relativeParams.rightMargin = 0;
        surfaceView.setLayoutParams(relativeParams);
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();

        RelativeLayout.LayoutParams relativeParams2 =
                (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        relativeParams2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        relativeParams2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        relativeParams2.alignWithParent = true;
        relativeParams2.leftMargin = 0;
        relativeParams2.topMargin = 0;
        relativeParams2.rightMargin = 0;
        videoViewLayout.setLayoutParams(relativeParams2);
        catList.setFocusable(false);
        chanList.setFocusable(false);
        fullscreen = true;

        try {
            videoWidth = screenWidth;
            videoHeight = screenHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // libVlc is null before the first play and after releasePlayer; in that case the resize
        // waits for playUrl, which applies videoWidth and videoHeight itself.
        if (libVlc != null) {
            mediaPlayer.getVLCVout().setWindowSize(videoWidth, videoHeight);
        }
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInfoTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(infoHider, 1000L);
            lastInfoTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        applySystemUi();
    }

    /**
     * Opens the category panel on row 2, which maps to AppData.channelGroups entry 0, loads that
     * group and plays its first channel. channelAdapter is created here on channelItems; the other
     * code changes channelItems in place and then calls notifyDataSetChanged.
     */
    public final void showFirstCategory() {
        try {
            channelItems.clear();
            channelItemsAll.clear();
            // The panel is made visible and focused so the remote starts on the category list.
            catListLayout.setVisibility(View.VISIBLE);
            Animation animationZoonIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.tvlist_zoom_in);
            Animation animationBottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_up);
            catListLayout.startAnimation(animationBottomUp);
            catList.requestFocus();
            catList.setSelection(2);
            ChannelGroup cat = AppData.channelGroups.get(0);
            channelItems.addAll(cat.channels);
            channelItemsAll.addAll(cat.channels);
            channelCount = cat.channels.size();
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                channelAdapter = new ChannelAdapter(this,
                        R.layout.text_item_androidtv, channelItems);
            } else {
                channelAdapter = new ChannelAdapter(this,
                        R.layout.text_item7, channelItems);
            }

            channelAdapter.notifyDataSetChanged();
            chanList.setAdapter(channelAdapter);

            // An empty first group leaves currentIndex unchanged and starts no stream.
            if (cat.channels != null && !cat.channels.isEmpty()) {
                currentIndex = 0;
                playChannel(cat.channels.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the TV or phone search layout. OK closes the dialog and filters the current category;
     * an entry that StringUtils.isEmpty reports as empty shows a toast instead and keeps the
     * dialog open.
     */
    public void showSearchDialog() {
        try {
            Dialog dialog = new Dialog(this);
            View view;
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                view = this.getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else {
                view = this.getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }
            EditText editText = (EditText) view.findViewById(R.id.search_et);
            Button searchButton = (Button) view.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editText == null || !StringUtils.isEmpty(editText)) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        filterChannels(editText.getText().toString());
                    } else {
                        Toast.makeText(M3uTvBoxVlcTvPlayerActivity.this,
                                getResources().getString(R.string.no_text_found_to_search),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
     * Gates a locked group behind AppConfig.parentPassword. An empty or wrong entry shows a toast
     * and keeps the dialog open, while a match appends the group's channels to both lists, which
     * the caller has emptied, and closes it. Cancel leaves the lists empty.
     */
    public void showLockDialog(ChannelGroup cat) {
        try {
            Dialog dialog = new Dialog(this);
            View view = this.getLayoutInflater().inflate(R.layout.lock_dialog, null);
            EditText editText = (EditText) view.findViewById(R.id.lock_et);
            Button searchButton = (Button) view.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (StringUtils.textEquals(editText, "") || StringUtils.isEmpty(editText)) {
                        Toast.makeText(M3uTvBoxVlcTvPlayerActivity.this,
                                getResources().getString(R.string.field_cannot_empty),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String psw = AppConfig.parentPassword;
                        if (StringUtils.textMatches(editText, psw)) {
                            channelItems.addAll(cat.channels);
                            channelItemsAll.addAll(cat.channels);
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(M3uTvBoxVlcTvPlayerActivity.this,
                                    getResources().getString(R.string.incorrect_pin),
                                    Toast.LENGTH_SHORT).show();
                        }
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
     * Starts a stream from scratch: the previous player is released, then a new LibVLC is built
     * with the listed options, a MediaPlayer with vlcEventListener and a 16:9 aspect ratio, and
     * video output on surfaceView at videoWidth by videoHeight. StreamResolveTask calls it on the
     * UI thread.
     */
    public void playUrl(String urlStr) {
        if (urlStr == null) {
            return;
        }
        // While paused the stream is held back and played again on resume.
        if (paused) {
            replayOnResume = true;
            return;
        }
        releasePlayer();
        ArrayList<String> options = new ArrayList<String>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("-vvv"); // verbosity
        options.add("--vout=android-display");
        libVlc = new LibVLC(this, options);
        surfaceHolder.setKeepScreenOn(true);
        libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
        libVlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(vlcEventListener);
        mediaPlayer.setAspectRatio("16:9");
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.setVideoView(surfaceView);
        vout.setWindowSize(videoWidth, videoHeight);
        vout.addCallback(this);
        // attachViews(this) registers this activity for onNewVideoLayout, while addCallback
        // registers it for the surface created and destroyed calls.
        vout.attachViews(this);
        Media media = new Media(libVlc, Uri.parse(urlStr));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
    }

    /**
     * Returns to the windowed preview: it reselects the playing row unless skipSelection is set,
     * hides the info panel, sizes the surface and its container to 515 by 290 dp on TV and 622 by
     * 350 dp elsewhere, restores list focus and resizes the VLC window. At a density of 2.0, a TV
     * gets 1030 by 580 px.
     */
    public void exitFullscreen() {
        if (!skipSelection) {
            try {
                // An index past the end, as after switching to a shorter category, leaves the
                // selection where it is.
                if (currentIndex < channelItems.size()) {
                    chanList.setSelection(currentIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        skipSelection = false;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        RelativeLayout.LayoutParams relativeParams;
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            relativeParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            // The surface is sized from freshly read metrics and the container from the
            // displayMetrics field assigned in onCreate.
            relativeParams.width = (int) (metrics.density * 515.0F);
            relativeParams.height = (int) (metrics.density * 290.0F);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            relativeParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            relativeParams.width = (int) (metrics.density * 622.0F);
            relativeParams.height = (int) (metrics.density * 350.0F);
        }
        channelInfoLayout.setVisibility(View.GONE);
        surfaceView.setLayoutParams(relativeParams);
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            layoutParams.width = (int) (515.0F * displayMetrics.density);
            layoutParams.height = (int) (displayMetrics.density * 290.0F);
        } else {
            layoutParams.width = (int) (622.0F * displayMetrics.density);
            layoutParams.height = (int) (displayMetrics.density * 350.0F);
        }
        videoViewLayout.setLayoutParams(layoutParams);
        catList.setFocusable(true);
        chanList.setFocusable(true);
        fullscreen = false;
        chanList.requestFocus();
        updateVideoSize();
        if (libVlc != null) {
            mediaPlayer.getVLCVout().setWindowSize(videoWidth, videoHeight);
        }
        applySystemUi();
    }

    public void applySystemUi() {
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Setting destroyed ends the clock and EPG repost chains on their next run; the player is
     * released before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        surfaceHolder = null;
        destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A stream that arrived while paused is started over through playChannel, which resolves the
     * URL again. With nothing pending the player stays released after a pause, and a tap on the
     * current channel then replays it because libVlc is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (replayOnResume) {
            replayOnResume = false;
            playChannel(currentChannel);
        }
    }

    /**
     * Playback stops on every pause, and paused makes any URL resolved in the meantime wait for
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        try {
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps currentIndex down by one and plays that row; at row 0 it replays currentChannel
     * instead. In fullscreen the info panel is shown again for about 5 s. onKeyDown calls it for
     * D-pad down in fullscreen.
     */
    public void playPreviousChannel() {
        try {
            Channel2 channel;
            if (currentIndex - 1 >= 0) {
                currentIndex--;
                channel = channelItems.get(currentIndex);
            } else {
                channel = currentChannel;
            }
            playChannel(channel);
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHider, 1000L);
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playPreviousChannel: it steps up until the last row of channelItems and then
     * replays currentChannel. onKeyDown calls it for D-pad up in fullscreen.
     */
    public void playNextChannel() {
        try {
            Channel2 channel;
            if (currentIndex + 1 < channelItems.size()) {
                currentIndex++;
                channel = channelItems.get(currentIndex);
            } else {
                channel = currentChannel;
            }
            playChannel(channel);
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHider, 1000L);
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when libVlc is null, so onPause followed by onDestroy releases only once.
     * The order matters: stop the player, unhook this callback, detach the surface, release the
     * player, then release the LibVLC instance it was built on.
     */
    public final void releasePlayer() {
        if (libVlc == null)
            return;
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        // Clearing the reference is what makes the next release call a no-op. The mediaPlayer
        // field keeps pointing at the released player.
        libVlc = null;
    }

    /**
     * Sets videoWidth and videoHeight to the windowed size in pixels from fresh metrics, 515 by
     * 290 dp on TV and 622 by 350 dp elsewhere, for example 1244 by 700 on a phone at density 2.0.
     * It also refreshes the uiModeManager field.
     */
    public final void updateVideoSize() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                videoWidth = (int) (displayMetrics.density * 515.0F);
                videoHeight = (int) (displayMetrics.density * 290.0F);
            } else {
                videoWidth = (int) (displayMetrics.density * 622.0F);
                videoHeight = (int) (displayMetrics.density * 350.0F);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LibVLC reports the visible picture size here. A nonzero pair is shown as width x height, for
     * example 1920 x 1080, and a zero in either value clears the text.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        try {
            if (resolutionText != null) {
                videoTrackWidth = visibleWidth;
                videoTrackHeight = visibleHeight;
                Log.d(TAG, "onNewVideoLayout: " + videoTrackWidth + " " + videoTrackHeight);
                if (videoTrackWidth != 0 && videoTrackHeight != 0) {
                    resolutionText.setText(videoTrackWidth + " x " + videoTrackHeight);
                } else {
                    resolutionText.setText("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * Switches channel at once in the UI but asynchronously for the stream: the URL is resolved on
     * a new thread, and only the latest result reaches playUrl. currentChannel, the title, logo,
     * history entry and favourite label all change before the stream starts. A null channel only
     * clears playPending.
     */
    public void playChannel(Channel2 channel) {
        if (channel != null) {
            if (progressBar2 != null) {
                progressBar2.setProgress(0);
            }
            // The title number comes from currentIndex as it is now, so callers set currentIndex
            // first; index 4 gives the title 5. followed by the name.
            int num = currentIndex + 1;
            handler.removeCallbacks(retryRunnable);
            String actualUrl = channel.url;
            // Replacing pendingResolve makes any earlier task that is still resolving discard its
            // result.
            pendingResolve = new StreamResolveTask(this, actualUrl);
            new Thread(pendingResolve).start();
            Log.d("PlayerLog", "ijkVideoView Actually Starts ");
            // currentChannel changes before the stream is resolved, so retryRunnable, onResume and
            // the same-channel tap check already see the new channel.
            currentChannel = channel;
            try {
                if (playingSampleImage.getVisibility() == View.VISIBLE) {
                    lastPlayingTouchTime = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(playingSampleHider, 100L);
                    lastPlayingTouchTime = SystemClock.uptimeMillis();
                    playingSampleImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                final String current = channel.name;
                // addToFavourites writes to recentChannels, not to the favourites store.
                addToFavourites(current);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (currentChannel != null && favourites != null) {
                    // The label switches to remove when the prefixed name is already in
                    // favourites.
                    if (favourites.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                        favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                    } else {
                        favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            StringUtils.setNumberedTitle(new StringBuilder().append(num).append(". "), channel.name, channelFullName);

            try {
                // An empty logo loads the placeholder directly, and a logo that fails to load
                // falls back to the same placeholder.
                if (channel.logo.isEmpty()) {
                    Glide.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
                } else {
                    Glide.with(this).load(channel.logo).placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2).into(channelFullLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // playPending lets a caller ask for fullscreen together with the next channel.
            if (playPending) {
                enterFullscreen();
            }
            Log.d("PlayerLog", "at the end of play LiveChannels ");
        }
        playPending = false;
    }

    /**
     * Resolves the channel URL off the UI thread, then hands the result to playUrl on the UI
     * thread.
     */
    public class StreamResolveTask implements Runnable {
        public M3uTvBoxVlcTvPlayerActivity activity;
        public String url;

        public StreamResolveTask(M3uTvBoxVlcTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            final String playlistURI = M3uTvBoxVlcTvPlayerActivity.this.resolveRedirect(url);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the most recently requested channel is played.
                    if (pendingResolve != StreamResolveTask.this) {
                        return;
                    }
                    M3uTvBoxVlcTvPlayerActivity.this.playUrl(playlistURI);
                }
            });
        }
    }

    /**
     * Makes one request without following redirects and returns the URL to play. Status 200, and
     * any status other than 301, 302 or 303, keeps the input; those three return the Location
     * header. A Location that starts with a slash is joined to the request's protocol and
     * authority, so /live/1.ts on an http request to host:8080 becomes that protocol, host and
     * port followed by /live/1.ts. Only one hop is followed, and any exception returns the input
     * unchanged.
     */
    public String resolveRedirect(String url0) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(url0);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "cardimumtea");
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            Log.v(TAG, " - Status: " + status);
            String location;
            switch (status) {
                case 200:
                    location = url0;
                    break;
                case 301:
                case 302:
                case 303:
                    location = connection.getHeaderField("Location");
                    if (location.startsWith("/")) {
                        location = url.getProtocol() + "://" + url.getAuthority() + location;
                    }
                    break;
                default:
                    Log.d(TAG, "- default call...");
                    location = url0;
                    break;
            }
            connection.disconnect();
            url0 = location;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return url0;
    }

    /**
     * Appends the prefixed name to the history store only when it is absent, so replaying a
     * channel neither duplicates its entry nor moves it.
     */
    public final void addToFavourites(String title) {
        try {
            if (recentChannels != null && !recentChannels.getAll().contains(AppConfig.serverMessage + title)) {
                recentChannels.add(AppConfig.serverMessage + title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In fullscreen, D-pad up plays the next row and D-pad down the previous one. Back first hides
     * the info panel, then leaves fullscreen, then closes the category panel, and only after those
     * finishes the activity; the first three consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullscreen();
                }
                return true;
            }
            if (catListLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d(TAG, "onKey: calls");
                    chanList.setSelection(0);
                    chanList.requestFocus();
                    catListLayout.setVisibility(View.GONE);
                    Animation animationZoonIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.tvlist_zoom_out);
                    Animation animationBottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.bottom_down);
                    catListLayout.startAnimation(animationBottomDown);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
