/*
 * Plays live channels with libVLC inside a preview surface that a click can grow to full screen,
 * beside a category list and a channel list that decide which channel plays. Choosing a category
 * fills channelsVector and channelsMaster from the favourites store, the history store or an
 * AppData channel group. Choosing a channel calls playChannel, which starts a StreamLoader thread
 * to follow one HTTP redirect; back on the UI thread, startPlayback then builds a fresh LibVLC and
 * MediaPlayer. streamRequestId ties each loader to the latest request, so a newer play or onPause
 * makes older results drop, and releasePlayer tears the player down in a fixed order. Several
 * Runnables act as idle timers that compare SystemClock.uptimeMillis with a last-touch time and
 * hide a view once enough time has passed, while two others refresh the clock and the programme
 * progress bar until destroyed is set.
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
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
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;

import app.locale.LocaleHelper;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;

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

public class M3uTvBoxVlcNormalTvPlayerActivity extends AppCompatActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {
    static {
        new LinkedList<>();
    }

    {
        new Handler();
    }

    /**
     * Null whenever no player is live: it starts null, releasePlayer sets it back to null, and
     * both releasePlayer's guard and the same-channel click branch test it.
     */
    public LibVLC libVlc;
    /**
     * Replaced by each startPlayback; releasePlayer releases it but keeps the reference, so libVlc
     * rather than this field shows whether playback objects exist.
     */
    public MediaPlayer mediaPlayer = null;
    public SurfaceHolder surfaceHolder;
    public RelativeLayout videoViewLayout;
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;

    public SurfaceView surfaceView;
    /**
     * Visible video size from the last onNewVideoLayout; zero in either one means no size is known
     * and the resolution label is blanked.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    public boolean isTablet;
    /**
     * Both use a 0 to 100 scale set in onCreate; epgProgressTask writes progressBar2 and
     * playChannel resets it to 0.
     */
    public SeekBar progressBar, progressBar2;
    /**
     * Markers for the last vertical D-pad key in chanList; lastKeyAction holds one of them and
     * epgHideTask compares it with equals.
     */
    public String keyUpPress = "keyUpPress";
    public String keyDownPress = "keyDownPress";
    public String lastKeyAction = "";
    /**
     * Set true when a timer hides its image; while false, the matching task keeps reposting
     * itself.
     */
    public boolean epgHidden, playingSampleHidden;
    /**
     * Uptime in ms of the last key or play that showed epgSampleImg or playingSampleImg; the hide
     * tasks measure their 500 ms idle window from these.
     */
    public long lastEpgTouchTime, lastPlayingTouchTime;
    public TextView channelsCountText;
    public ImageView playingSampleImg;
    public ImageView epgSampleImg;
    public ListView catList, chanList, shortEpgList;
    public ImageView sampleImgView;
    public Button searchButton;
    public Button favouriteButton;


    /**
     * Source zone from AppConfig.timeZone and the device zone; set only on API 26 and up, where
     * java.time exists, and null below that.
     */
    public ZoneId zoneIdSource, localZone;

    /**
     * Hides epgSampleImg once 500 ms pass without a vertical key in chanList; each key only moves
     * lastEpgTouchTime, and the task rechecks every 100 ms. Example: keys at uptime 1000 and 1300
     * give checks from 1100 to 1800 that find gaps of at most 500 and repost, and the check at
     * 1900 sees 600 and hides the image.
     */
    public Runnable epgHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastEpgTouchTime > 500) {
                    epgHidden = true;
                    epgSampleImg.setVisibility(View.GONE);
                    try {
                        if (lastKeyAction.equals(keyDownPress)) {
                            if (chanList != null) {
                                int epgSelect = chanList.getSelectedItemPosition();

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    if (channelsVector != null && !channelsVector.isEmpty()) {
                                        int max = channelsVector.size() - 1;
                                    }
                                } else {
                                    if (channelsVector != null && !channelsVector.isEmpty()) {
                                        int max = channelsVector.size() - 1;
                                    }
                                }
                            }
                        } else {
                            if (chanList != null) {
                                int epgSelect = chanList.getSelectedItemPosition();

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    if (channelsVector != null && !channelsVector.isEmpty()) {
                                    }
                                } else {
                                    if (channelsVector != null && !channelsVector.isEmpty()) {
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (!epgHidden) {
                        new Handler().postDelayed(epgHideTask, 100);
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };
    /**
     * Despite its name this task hides playingSampleImg 500 ms after the last playChannel call,
     * with the same 100 ms recheck as epgHideTask, so quick channel changes keep the image up.
     */
    public Runnable epgShowTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastPlayingTouchTime > 500) {
                    playingSampleHidden = true;
                    playingSampleImg.setVisibility(View.GONE);
                } else {
                    if (!playingSampleHidden) {
                        new Handler().postDelayed(epgShowTask, 100);
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };
    /**
     * currentChannel is whatever playChannel last received, set before its stream resolves;
     * selectedChannel follows the highlighted chanList row or the first channel of a newly loaded
     * category.
     */
    public Channel2 currentChannel, selectedChannel;
    /**
     * channelsVector is the very Vector handed to channelAdapter in loadCategories, so handlers
     * edit it in place and then call notifyDataSetChanged; channelsMaster holds the same category
     * unfiltered so filterChannels can narrow channelsVector and later search the full set again.
     */
    public Vector<Channel2> channelsVector = new Vector<Channel2>();
    public Vector<Channel2> channelsMaster = new Vector<Channel2>();
    public ChannelAdapter channelAdapter;

    /**
     * Kept so playChannel can remove reapplyTask; removeCallbacks reaches only posts made through
     * this Handler, while the other delays in this class each use a new Handler.
     */
    public Handler handler = new Handler();
    public ProgressCalculator timeHelper;
    public LinearLayout forwardBackwardLayout;
    /**
     * Replays currentChannel from scratch, through a new StreamLoader and a new player.
     */
    public Runnable reapplyTask = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    /**
     * When true, the next exitFullscreen leaves the chanList selection alone; exitFullscreen
     * always resets it to false.
     */
    public boolean skipRefresh = false;
    /**
     * A HistoryStore of played channels: playChannel adds each one through addFavourite, and
     * category position 1 lists its entries.
     */
    public HistoryStore favouritesManager;
    /**
     * List position of the chosen category: 0 for the favourites store, 1 for favouritesManager,
     * and n of 2 or more for AppData.channelGroups entry n - 2.
     */
    public int selectedCatIndex;
    /**
     * Index into channelsVector of the playing channel; -1 until loadCategories or a click sets
     * it, which makes the first next-channel step land on row 0.
     */
    public int channelIndex = -1;
    /**
     * While true, chanList clicks are ignored.
     */
    public boolean channelSwitching = false;
    /**
     * False until the first catList selection event; that event only sets this flag, so an early
     * selection, such as one caused by loadCategories' setSelection, does not reload the channels
     * just filled.
     */
    public boolean catListReady;
    /**
     * Length in ms of the programme on air, as last computed by epgProgressTask.
     */
    public long programDurationMs;
    /**
     * Static, so one store serves every instance of this activity for the life of the process;
     * onCreate creates it only while it is null.
     */
    public static FavouritesStore favouritesStore = null;
    public TextView viewingChannelText, channelsCategory, vodDateTime;
    /**
     * favouritesSelected is true while the favourites category is shown and favouritesCatSelected
     * while the history category is shown; a normal group clears both.
     */
    public boolean favouritesSelected = false;
    public boolean favouritesCatSelected;
    /**
     * 1-based position of the highlighted channel, shown in the "(position / total)" counter.
     */
    public int channelPosition = 0;
    public ImageView channelFullLogo;
    public TextView channelFullName;
    /**
     * Shared with the short EPG adapter; epgProgressTask treats element 0 as the programme on air
     * and reads its startTime and endTime as "HH:mm" text.
     */
    public Vector<EpgItem> epgPrograms = new Vector<EpgItem>();
    public boolean catSelected;
    /**
     * Idle-timer timestamps and flags for the info overlay and the category sample image;
     * destroyed stops the clock and progress loops and blocks late stream results.
     */
    public long lastInfoTouchTime, lastSampleTouchTime;
    public boolean infoHidden, sampleHidden, destroyed;
    /**
     * True while the video fills the screen; the key and click handlers branch on it.
     */
    public boolean fullscreenActive;
    /**
     * One-shot request: the next playChannel with a non-null channel also enters fullscreen, and
     * every playChannel call clears it.
     */
    public boolean playNextPending;
    /**
     * Incremented by each playChannel and by onPause; a StreamLoader stamped with an older value
     * discards its result.
     */
    private int streamRequestId;
    /**
     * Set in onPause when a channel had been chosen, so onResume can restart it once.
     */
    private boolean resumePending;
    /**
     * Size in pixels handed to the VLC output: the preview size from computeWindowSize, or the
     * snapped screen size while fullscreen.
     */
    public int windowWidth;
    public int windowHeight;
    public static String dateFormatPattern = "yyyy-MM-dd";
    public static String timeFormatPattern = "HH:mm";

    {
        new SimpleDateFormat(timeFormatPattern);
    }

    /**
     * Parses and formats time of day only; parsed values all fall on the same base day, so the gap
     * between two of them is a within-day gap, and one that crosses midnight comes out negative.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatPattern);
    public String epgStartText, currentTimeText, nextProgramEndText;
    /**
     * Display size snapped to common values in onCreate and used by enterFullscreen as the VLC
     * window size; static, so the most recently created instance sets them for all.
     */
    public static int screenHeight;
    public static int screenWidth;
    public int channelsTotal;
    public RelativeLayout topRelativeLayout;
    public TextView channelResolutionText;
    public View channelInfoLayout;

    public EpgAdapterTv shortEpgAdapterTv;
    public EpgAdapter shortEpgAdapter;

    /**
     * Loads the highlighted category only after the catList selection has stayed put for 500 ms,
     * rechecking every 100 ms, so scrolling through categories does not rebuild the channel list
     * at every step. In fullscreen it only hides sampleImgView.
     */
    public Runnable catHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastSampleTouchTime > 500) {
                    sampleHidden = true;
                    sampleImgView.setVisibility(View.GONE);
                    if (fullscreenActive) {
                        return;
                    }
                    catSelected = true;
                    // Both lists are cleared before branching, so a locked group shows an empty
                    // list until its PIN is accepted.
                    channelsVector.clear();
                    channelsMaster.clear();
                    if (selectedCatIndex == 0) {
                        // favouriteNames is rebuilt here as well, so it matches the favourites now
                        // listed.
                        AppData.favouriteNames.clear();
                        favouritesSelected = true;
                        favouritesCatSelected = false;
                        Vector<String> entries = favouritesStore.getAll();
                        for (String entry : entries) {
                            try {
                                // Entries are stored as AppConfig.serverMessage followed by a
                                // channel name; the prefix is stripped and the rest looked up in
                                // Channel2.channelsByName. Entries with another prefix or an
                                // unknown name are skipped, and a failure on one entry skips only
                                // that entry. Example: with prefix "S", "SNews" maps to channel
                                // "News".
                                if (entry.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())) != null) {
                                    channelsVector.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                    channelsMaster.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception er) {
                                er.printStackTrace();
                            }
                        }
                        channelAdapter.notifyDataSetChanged();
                        chanList.invalidate();
                        chanList.setSelection(0);
                    } else if (selectedCatIndex == 1) {
                        favouritesSelected = false;
                        favouritesCatSelected = true;
                        Vector<String> entries = favouritesManager.getAll();
                        // Walks the history from last to first, so the list shows it in the
                        // reverse of getAll order.
                        for (int index = entries.size() - 1; index >= 0; index--) {
                            String entry = entries.get(index);
                            if (entry.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())) != null) {
                                channelsVector.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                channelsMaster.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                            }
                        }
                        channelAdapter.notifyDataSetChanged();
                        chanList.invalidate();
                        chanList.setSelection(0);
                    } else {
                        favouritesSelected = false;
                        favouritesCatSelected = false;
                        Log.d("M3uNormalVlcLiveTvBoxA", "run: else called...");
                        // Subtracting 2 skips the two fixed categories, so position 5 maps to
                        // channelGroups.get(3).
                        ChannelGroup group = AppData.channelGroups.get(selectedCatIndex - 2);
                        // The match runs on the lower-cased name, so those words in any casing and
                        // anywhere in the name open showLockDialog instead of filling the lists.
                        if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx")) {
                            showLockDialog(group);
                        } else {
                            channelsVector.addAll(group.channels);
                            channelsMaster.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                        }
                    }
                } else {
                    // The selection moved again within 500 ms, so the task keeps waiting while the
                    // image is showing.
                    if (!sampleHidden) {
                        new Handler().postDelayed(catHideTask, 100);
                    }
                    return;
                }
            } catch (Exception er) {
                er.printStackTrace();
                return;
            }
            // Runs after every branch, including the locked one, whose empty list leaves
            // selectedChannel as it was and sets the total to 0.
            try {
                if (!channelsVector.isEmpty())
                    selectedChannel = channelsVector.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                channelsTotal = channelsVector.size();
                if (channelsCountText != null) {
                    // channelPosition still holds the previous row, so the counter shows the old
                    // position over the new total until chanList reports a selection.
                    channelsCountText.setText("(" + channelPosition + " / " + channelsTotal + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Refreshes the "HH:mm" clock label every 20 s; onCreate sets the first text and makes the
     * first post.
     */
    public Runnable clockUpdateTask = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat time = new SimpleDateFormat("HH:mm");
                if (vodDateTime != null) {
                    vodDateTime.setText(time.format(c.getTime()));
                }
                if (!destroyed) {
                    new Handler().postDelayed(clockUpdateTask, 20000);
                }
            } catch (Exception e) {
                Log.d("DevLog", "Exception in setTime");
            }
        }
    };

    /**
     * Hides the channel info overlay after 5 s without activity, checking once a second; channel
     * switches and entering fullscreen move lastInfoTouchTime to keep it up. Example: shown at
     * uptime 10000 and left alone, the checks from 11000 to 15000 repost, and the check at 16000
     * sees 6000 and hides it.
     */
    public Runnable infoHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastInfoTouchTime > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    onPlaybackIdle();
                } else {
                    if (!infoHidden) {
                        new Handler().postDelayed(infoHideTask, 1000);
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    };

    /**
     * Updates the progress of the current programme from the first EPG entry.
     */
    public Runnable epgProgressTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Nothing is drawn until a channel has played and the EPG list has entries, but
                // the task still reposts below.
                if (currentChannel != null && epgPrograms != null && !epgPrograms.isEmpty()) {
                    Calendar c = Calendar.getInstance();
                    // Only logs when the programme's end time equals the current minute.
                    if (epgPrograms.get(0).endTime.equalsIgnoreCase(timeFormat.format(c.getTime()))) {
                        Log.d("M3uNormalVlcLiveTvBoxA", "run: update please...");
                    }
                    if (!epgPrograms.isEmpty()) {
                        epgStartText = String.valueOf(epgPrograms.get(0).startTime);
                        currentTimeText = timeFormat.format(c.getTime());
                        nextProgramEndText = String.valueOf(epgPrograms.get(0).endTime);
                        Date startDate = timeFormat.parse(epgStartText);
                        Date currentDate = timeFormat.parse(currentTimeText);
                        Date endDate = timeFormat.parse(nextProgramEndText);
                        int progress;
                        // Both now and the end come before the start only when the programme began
                        // before midnight and now is after it. Example: start 23:00, end 01:00,
                        // now 00:30; the gap is 22:30, so hours 22, minutes 30, seconds 0, and
                        // elapsedSeconds is 86400 - 81000 = 5400, the 1.5 h since 23:00.
                        if (currentDate.getTime() < startDate.getTime() && endDate.getTime() < startDate.getTime()) {
                            // The programme started before midnight and it is now after midnight
                            long difference = startDate.getTime() - currentDate.getTime();
                            int hours = (int) (difference / 3600000);
                            int minutes = (int) (difference / 60000) % 60;
                            long seconds = (int) (difference / 1000) % 60;
                            String elapsedText = hours + ":" + minutes + ":" + seconds;
                            long elapsedSeconds = 86400 - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds);
                            long duration = endDate.getTime() - startDate.getTime();
                            int durationHours = (int) (duration / 3600000);
                            int durationMinutes = (int) (duration / 60000) % 60;
                            long durationSeconds = (int) (duration / 1000) % 60;
                            // The raw duration is negative, -22 h in the example, and integer
                            // division and remainder keep that sign; adding 86400 s gives 7200 s,
                            // so durationMs is 7,200,000 and ProgressCalculator receives 5,400,000
                            // out of 7,200,000.
                            long durationMs = (TimeUnit.HOURS.toSeconds(durationHours) + TimeUnit.MINUTES.toSeconds(durationMinutes) + durationSeconds + 86400) * 1000;
                            long elapsedMs = elapsedSeconds * 1000;
                            programDurationMs = durationMs;
                            progress = timeHelper.calculate(elapsedMs, durationMs);
                        } else {
                            // Same-day case. Example: start 20:00, end 21:00, now 20:15 gives an
                            // elapsedMs of 900,000 against a durationMs of 3,600,000. If now is
                            // before the start and the end is not, the gap and elapsedMs come out
                            // negative.
                            long difference = currentDate.getTime() - startDate.getTime();
                            int hours = (int) (difference / 3600000);
                            int minutes = (int) (difference / 60000) % 60;
                            long seconds = (int) (difference / 1000) % 60;
                            String elapsedText = hours + ":" + minutes + ":" + seconds;
                            long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                            long duration = endDate.getTime() - startDate.getTime();
                            int durationHours = (int) (duration / 3600000);
                            int durationMinutes = (int) (duration / 60000) % 60;
                            long durationSeconds = (int) (duration / 1000) % 60;
                            long durationMs = (TimeUnit.HOURS.toSeconds(durationHours) + TimeUnit.MINUTES.toSeconds(durationMinutes) + durationSeconds) * 1000;
                            long elapsedMs = elapsedSeconds * 1000;
                            // Reached by a programme that runs past midnight while now is still
                            // before midnight. Example: start 23:00, end 01:00, now 23:30, with a
                            // raw duration of -22 h.
                            if (durationMs < 0) {
                                // The programme ends after midnight
                                Date midnight = timeFormat.parse("24:00");
                                Date dayStart = timeFormat.parse("00:00");
                                long beforeMidnight = midnight.getTime() - startDate.getTime();
                                long wrappedDuration = endDate.getTime() - dayStart.getTime() + beforeMidnight;
                                programDurationMs = wrappedDuration;
                                progress = timeHelper.calculate(elapsedMs, wrappedDuration);
                            } else {
                                programDurationMs = durationMs;
                                progress = timeHelper.calculate(elapsedMs, durationMs);
                            }
                        }
                        progressBar2.setProgress(progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so a parse failure or a missing view still keeps the 8 s refresh
            // going until onDestroy.
            if (!destroyed) {
                new Handler().postDelayed(epgProgressTask, 8000);
            }
        }
    };

    /**
     * One listener serves every MediaPlayer that startPlayback creates.
     */
    public MediaEventListener mediaEventListener = new MediaEventListener(M3uTvBoxVlcNormalTvPlayerActivity.this);

    /**
     * Resolves a channel URL off the UI thread, since Android does not allow network calls on the
     * main thread, then hands the result back to it. playChannel stamps requestId right after
     * construction with the newly incremented streamRequestId.
     */
    public class StreamLoader implements Runnable {
        public M3uTvBoxVlcNormalTvPlayerActivity activity;
        public String streamUrl;
        private int requestId;

        public StreamLoader(M3uTvBoxVlcNormalTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.streamUrl = url;
        }

        @Override
        public void run() {
            final String resolvedUrl = resolveRedirect(streamUrl);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drops the result when a newer playChannel or an onPause has moved
                    // streamRequestId on, or when the activity is gone. Example: clicks on A then
                    // B stamp 7 and 8; if A resolves last, 7 differs from 8 and only B plays.
                    if (requestId == activity.streamRequestId && !activity.destroyed) {
                        startPlayback(resolvedUrl);
                    }
                }
            });
        }
    }

    public void startPlayback(String resolvedUrl) {
        // resolveRedirect returns its input on any failure, so null arrives here only when the
        // channel URL itself was null.
        if (resolvedUrl == null) return;
        // Each start tears down the previous player first, so at most one LibVLC instance is live.
        releasePlayer();

        ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("-vvv");
        options.add("--vout=android-display");
        libVlc = new LibVLC(this, options);

        surfaceHolder.setKeepScreenOn(true);

        // The request headers are set on LibVLC before the MediaPlayer is created from it.
        libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
        libVlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");

        mediaPlayer = new MediaPlayer(libVlc);
        mediaPlayer.setEventListener(mediaEventListener);
        // The aspect ratio stays 16:9 whatever the stream reports.
        mediaPlayer.setAspectRatio("16:9");

        // The output gets its view and window size before attachViews; the size is the preview or
        // fullscreen size held in windowWidth and windowHeight.
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.setVideoView(surfaceView);
        vout.setWindowSize(windowWidth, windowHeight);
        vout.addCallback(this);
        vout.attachViews(this);

        Media m = new Media(libVlc, Uri.parse(resolvedUrl));
        mediaPlayer.setMedia(m);
        m.release();
        mediaPlayer.play();
    }

    /**
     * Playing shows the track's size in channelResolutionText, EndReached releases the player, and
     * EncounteredError shows a short toast and leaves the player as it is.
     */
    public class MediaEventListener implements MediaPlayer.EventListener {
        /**
         * Weak, so the listener does not keep a finished activity alive through the native player.
         */
        public WeakReference<M3uTvBoxVlcNormalTvPlayerActivity> activityRef;

        public MediaEventListener(M3uTvBoxVlcNormalTvPlayerActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {

            M3uTvBoxVlcNormalTvPlayerActivity activity = activityRef.get();
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    try {
                        // Reads the activity's mediaPlayer, which is the one reporting Playing
                        // because each start replaces it; onNewVideoLayout writes the same label,
                        // and whichever runs last wins.
                        Media.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
                        if (track != null) {
                            int width = track.width;
                            int height = track.height;
                            Log.d("M3uNormalVlcLiveTvBoxA", "ssf: sdfa" + track.width);
                            channelResolutionText.setText(width + " x " + height);
                        }
                        else
                            channelResolutionText.setText("");
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    activity.releasePlayer();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onPlaybackIdle();
                    Toast.makeText(activity,
                            M3uTvBoxVlcNormalTvPlayerActivity.this.getResources().getString(R.string.stream_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Returns early once libVlc is null, so onPause, onDestroy and EndReached can all call this
     * without double-releasing. The steps run in order: stop playback, detach the surface, release
     * the player, then release LibVLC.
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
        // Clearing the field marks the release, and the chanList click handler reloads the channel
        // when it sees null.
        libVlc = null;
    }

    /**
     * Called when the channel info overlay hides or the stream fails; does nothing.
     */
    public final void onPlaybackIdle() {
    }

    /**
     * Every resource lookup in this activity goes through the context that LocaleHelper.wrap
     * returns, because that context is the one handed to the framework here.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isTablet comes from a resource boolean, so it follows resource qualifiers rather than
        // the TV check below.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("M3uNormalVlcLiveTvBoxA", "onCreate 11: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);

        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // HomeActivity.isTvDevice chooses between the TV and the touch layout; the same check
        // later chooses adapters and preview sizes, so they all agree.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_m3u_tv_box_vlc_normal_tv_player_tv);
        } else {
            setContentView(R.layout.activity_m3u_tv_box_vlc_normal_tv_player);
        }

        // Both branches keep the screen on and go fullscreen; only the tablet branch also sets
        // system UI flags, hides any action bar and runs applyUiMode.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            applyUiMode();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            topRelativeLayout = findViewById(R.id.top_relative_layout);
            topRelativeLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorSettingBackground));
        } catch (Exception er) {
            topRelativeLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorSettingBackground));
            er.printStackTrace();
        }

        /**  Initialize window size **/

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("M3uNormalVlcLiveTvBoxA", "metrics density: " + metrics.density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        screenHeight = display.getHeight();
        Log.d("M3uNormalVlcLiveTvBoxA", "Height: " + screenHeight);
        // Snaps near-standard heights, so 1200 becomes 1080 and 700 becomes 720, while values such
        // as 900 or 1600 stay as read; the widths below work the same way, turning 1900 into 1920
        // and 1300 into 1280.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        /** Determine the width of screen **/
        screenWidth = display.getWidth();
        Log.d("M3uNormalVlcLiveTvBoxA", "Width: " + screenWidth);
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        shortEpgList = (ListView) findViewById(R.id.short_epg);


        // Both EPG adapters wrap epgPrograms itself, so changes to that Vector show after a
        // notify.
        if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
            shortEpgAdapterTv = new EpgAdapterTv(epgPrograms, this);
            shortEpgList.setAdapter(shortEpgAdapterTv);
        } else {
            shortEpgAdapter = new EpgAdapter(epgPrograms, this);
            shortEpgList.setAdapter(shortEpgAdapter);
        }


        /* disable getting list focus*/
        shortEpgList.setFocusable(false);


        playingSampleImg = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImg = (ImageView) findViewById(R.id.epg_sample_img);

        try {
            searchButton = (Button) findViewById(R.id.search_button);
            favouriteButton = (Button) findViewById(R.id.favourite_button);
            searchButton.setOnClickListener(new SearchClickListener(M3uTvBoxVlcNormalTvPlayerActivity.this));
            // currentChannel is still null on a fresh instance, so here only the listener is set;
            // playChannel sets the label for each channel.
            if (currentChannel != null && favouritesStore != null) {
                if (favouritesStore.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                    favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                } else {
                    favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                }
            }
            favouriteButton.setOnClickListener(new FavouriteClickListener(M3uTvBoxVlcNormalTvPlayerActivity.this));
        } catch (Exception er) {
            er.printStackTrace();
        }
        TextView viewingChannelProgram = findViewById(R.id.viewing_channel_program);
        TextView channelFullDesc = findViewById(R.id.viewing_channel_desc);
        viewingChannelText = findViewById(R.id.viewing_channel_text);
        channelsCountText = findViewById(R.id.channels_count);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullName = findViewById(R.id.channel_full_name);
        TextView channelFullProgram = findViewById(R.id.channel_full_program);
        channelsCategory = findViewById(R.id.channels_category);
        TextView currentProgramDateTime = findViewById(R.id.current_program_date_time);
        TextView nextFullProgram = findViewById(R.id.channel_next_full_program);
        TextView nextFullProgramDateTime = findViewById(R.id.next_program_date_time);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        timeHelper = new ProgressCalculator();
        TextView secForward = findViewById(R.id.sec_forward);
        forwardBackwardLayout = findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            skipRefresh = false;


            String domainName = AppConfig.iboDomain;
            String macAddress = AppConfig.macAddress;


            favouritesSelected = false;
            catListReady = false;


            // Created once and kept in the static field, so later instances reuse the same store.
            if (M3uTvBoxVlcNormalTvPlayerActivity.favouritesStore == null) {
                M3uTvBoxVlcNormalTvPlayerActivity.favouritesStore = new FavouritesStore(this);
            }

            favouritesManager = new HistoryStore(M3uTvBoxVlcNormalTvPlayerActivity.this);
            // "no" rebuilds the favourite names without touching channelAdapter, which stays null
            // until loadCategories runs.
            updateFavouriteList("no");

            // Must run before the first startPlayback, which passes windowWidth and windowHeight
            // to the VLC output.
            computeWindowSize();

            surfaceView = (SurfaceView) findViewById(R.id.surface);

            surfaceHolder = surfaceView.getHolder();
            // Not focusable in preview mode, so D-pad focus stays on the lists; enterFullscreen
            // makes it focusable and exitFullscreen undoes that.
            surfaceView.clearFocus();
            surfaceView.setFocusable(false);

            surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fullscreenActive) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });


            catList = (ListView) findViewById(R.id.cat_list);

            chanList = (ListView) findViewById(R.id.chan_list);

            sampleImgView = (ImageView) findViewById(R.id.sample_img);
            channelResolutionText = findViewById(R.id.channel_resolution);

            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);


            try {
                vodDateTime = findViewById(R.id.vod_date_time);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat time = new SimpleDateFormat("HH:mm");
                String strTime = time.format(c.getTime());
                vodDateTime.setText(strTime);
                // Starts the 20 s clock loop; the text set just above covers the first interval.
                new Handler().postDelayed(clockUpdateTask, 20000);
            } catch (Exception e) {
                e.printStackTrace();
            }


            SimpleDateFormat dateFormat1 = new SimpleDateFormat(dateFormatPattern);
            SimpleDateFormat dateFormat2 = new SimpleDateFormat(timeFormatPattern);
            // java.time needs API 26. ZoneId.of throws for an id it does not know; the throw
            // reaches the outer catch, and every later step of this try, including all the list
            // listeners, is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                zoneIdSource = ZoneId.of(AppConfig.timeZone);
                localZone = ZoneId.of(TimeZone.getDefault().getID());
                DateTimeFormatter timeFormatterSource = DateTimeFormatter.ofPattern(timeFormatPattern);
                DateTimeFormatter dateFormatterSource = DateTimeFormatter.ofPattern(dateFormatPattern);
                Log.d("M3uNormalVlcLiveTvBoxA", "onCreate: " + AppConfig.timeZone + " " + zoneIdSource + " " + localZone);
            }

            // Right on catList moves focus to the first channel. The two buttons lose focusability
            // for 500 ms so that the focus search lands on chanList instead of them, and returning
            // false lets the list still see the key.
            catList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                searchButton.setFocusable(false);
                                favouriteButton.setFocusable(false);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchButton.setFocusable(true);
                                        favouriteButton.setFocusable(true);
                                    }
                                }, 500);

                                Log.d("M3uNormalVlcLiveTvBoxA", "onKey: calls");

                                chanList.setSelection(0);
                                chanList.requestFocus();

                                Animation zoomOut = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.tvlist_zoom_out);
                                Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.bottom_down);
                            } catch (Exception er) {
                                er.printStackTrace();
                            }

                        }
                    }
                    return false;
                }
            });

            // Left returns focus to catList, while up and down show epgSampleImg and restart its
            // idle timer; returning false lets chanList still move its selection.
            chanList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        try {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                catList.requestFocus();
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        try {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                lastKeyAction = keyDownPress;
                                if (epgSampleImg.getVisibility() == View.VISIBLE) {
                                    lastEpgTouchTime = SystemClock.uptimeMillis();
                                } else {
                                    epgHidden = false;
                                    new Handler().postDelayed(epgHideTask, 100);
                                    lastEpgTouchTime = SystemClock.uptimeMillis();
                                    epgSampleImg.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        try {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                lastKeyAction = keyUpPress;
                                if (epgSampleImg.getVisibility() == View.VISIBLE) {
                                    lastEpgTouchTime = SystemClock.uptimeMillis();
                                } else {
                                    epgHidden = false;
                                    new Handler().postDelayed(epgHideTask, 100);
                                    lastEpgTouchTime = SystemClock.uptimeMillis();
                                    epgSampleImg.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            channelsVector.clear();
            channelsMaster.clear();
            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
                // The handlers treat positions 0 and 1 as the favourites and history entries and
                // map position n of 2 or more to channelGroups.get(n - 2), so these names must
                // keep that order.
                catList.setAdapter(new CategoryAdapterTv(this, AppData.getCategoryNames()));
            } else {
                catList.setAdapter(new CategoryAdapter(this, AppData.getCategoryNames()));
            }


            Log.d("M3uNormalVlcLiveTvBoxA", "Fresh Load: 5");
            // Fills the lists from the first group and starts its first channel.
            loadCategories();


            // First progress update after 3 s; the task then reposts itself every 8 s.
            new Handler().postDelayed(epgProgressTask, 3000);


            // Updates the category header at once but defers loading to catHideTask. The first
            // call only sets catListReady; later moves show sampleImgView and start the timer, or,
            // if it is already showing, push lastSampleTouchTime forward so the 500 ms wait starts
            // over.
            catList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        Log.d("M3uNormalVlcLiveTvBoxA", "onItemSelected: catlist...");
                        TextView catName = (TextView) view.findViewById(R.id.cat_name);
                        if (catName != null) {
                            if (channelsCategory != null) {
                                // Position 0 gets a fixed "Favourite" label, and other rows copy
                                // the row's own text.
                                if (i == 0) {
                                    channelsCategory.setText("Favourite");
                                } else {
                                    channelsCategory.setText("" + catName.getText().toString());
                                }
                            }
                        }

                        if (catListReady) {
                            selectedCatIndex = i;
                            if (sampleImgView.getVisibility() == View.VISIBLE) {
                                lastSampleTouchTime = SystemClock.uptimeMillis();
                            } else {
                                sampleHidden = false;
                                new Handler().postDelayed(catHideTask, 100);
                                lastSampleTouchTime = SystemClock.uptimeMillis();
                                sampleImgView.setVisibility(View.VISIBLE);
                            }
                        }
                        catListReady = true;
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // In fullscreen a click only leaves fullscreen and keeps the channel.
                        if (fullscreenActive) {
                            exitFullscreen();
                            return;
                        }
                        if (channelSwitching) {
                            return;
                        }
                        // A clicked channel whose name equals the current channel's name, ignoring
                        // case, counts as the one already playing. Such a click goes fullscreen or
                        // resumes; a released player is reloaded instead.
                        Channel2 selectedChannel = channelsVector.get(i);
                        if (selectedChannel != null && currentChannel != null
                                && currentChannel.name.equalsIgnoreCase(selectedChannel.name)) {
                            if (libVlc == null) {
                                playChannel(currentChannel);
                            } else if (mediaPlayer.isPlaying()) {
                                enterFullscreen();
                            } else {
                                mediaPlayer.play();
                            }
                            return;
                        }
                        Log.d("DevLog", "ijkVideoView Starts ");
                        // Set before playChannel so the number shown and later next or previous
                        // steps start from this row.
                        channelIndex = i;
                        Channel2 channel = channelsVector.get(i);
                        playChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tracks the highlighted row through selectedChannel, the counter and the name label.
            // Example: row 4 of 20 gives "(5 / 20)".
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        Channel2 channel = channelsVector.get(i);
                        selectedChannel = channel;
                        try {
                            channelPosition = i + 1;
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelsTotal + ")");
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
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Returning true consumes long presses, so no click follows them.
            chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    return true;
                }
            });

            // Loads a category at once, like catHideTask without the delay, and is ignored in
            // fullscreen.
            catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        if (fullscreenActive) {
                            return;
                        }
                        selectedCatIndex = i;
                        catSelected = true;
                        channelsVector.clear();
                        channelsMaster.clear();
                        if (i == 0) {
                            AppData.favouriteNames.clear();
                            favouritesSelected = true;
                            favouritesCatSelected = false;
                            Vector<String> entries = favouritesStore.getAll();
                            for (String entry : entries) {
                                try {
                                    if (entry.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())) != null) {
                                        channelsVector.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                        channelsMaster.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteNames.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())).name);
                                    }
                                } catch (Exception er) {
                                    er.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                        } else if (i == 1) {
                            favouritesSelected = false;
                            favouritesCatSelected = true;
                            Vector<String> entries = favouritesManager.getAll();
                            // The loop starts from size - 1, so it walks the history in reverse as
                            // catHideTask does.
                            int startIndex = entries.size();
                            for (startIndex--; startIndex >= 0; startIndex--) {
                                String entry = entries.get(startIndex);
                                if (entry.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())) != null) {
                                    channelsVector.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                    channelsMaster.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())));
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                        } else {
                            favouritesSelected = false;
                            favouritesCatSelected = false;
                            Log.d("M3uNormalVlcLiveTvBoxA", "run: else called...");
                            ChannelGroup group = AppData.channelGroups.get(i - 2);
                            if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx")) {
                                showLockDialog(group);
                            } else {
                                channelsVector.addAll(group.channels);
                                channelsMaster.addAll(group.channels);
                                channelAdapter.notifyDataSetChanged();
                                chanList.invalidate();
                                chanList.setSelection(0);
                            }
                        }
                        try {
                            if (!channelsVector.isEmpty())
                                selectedChannel = channelsVector.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // As in catHideTask, the counter keeps the old position until a new row is
                        // selected.
                        try {
                            channelsTotal = channelsVector.size();
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelsTotal + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            });


        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Preview size in density-independent units scaled by metrics.density and truncated to whole
     * pixels. Example at density 2.0: 1030 x 580 on a TV and 1244 x 700 elsewhere. exitFullscreen
     * sizes the views with the same figures.
     */
    public final void computeWindowSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
                windowWidth = (int) (515 * metrics.density);
                windowHeight = (int) (290 * metrics.density);
            } else {
                windowWidth = (int) (622 * metrics.density);
                windowHeight = (int) (350 * metrics.density);
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Play the next channel in the list, or replay the current one at the end
     * of the list. Called when the user presses DPAD_UP during fullscreen playback.
     */
    public void playNextChannel() {
        try {
            Channel2 nextChannel = currentChannel; // default – replay current if no next
            // At the last row channelIndex stays and the current channel plays again, and with
            // channelIndex -1 the step lands on row 0. The index counts into whatever
            // channelsVector holds now, which a category change may have replaced.
            if (channelIndex + 1 < channelsVector.size()) {
                channelIndex = channelIndex + 1;
                nextChannel = channelsVector.get(channelIndex);
            }
            playChannel(nextChannel);
            // In fullscreen the info overlay is shown, or its 5 s timer restarted if it is already
            // up.
            if (fullscreenActive) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideTask, 1000);
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play the previous channel in the list. Called when the user presses
     * DPAD_DOWN during fullscreen playback.
     */
    public void playPreviousChannel() {
        try {
            Channel2 prevChannel = currentChannel; // default – replay current if no previous
            // At row 0, or before any row has played, channelIndex stays and the current channel
            // plays again.
            if (channelIndex - 1 >= 0) {
                channelIndex = channelIndex - 1;
                prevChannel = channelsVector.get(channelIndex);
            }
            playChannel(prevChannel);
            if (fullscreenActive) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideTask, 1000);
                    lastInfoTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Setting destroyed before the release stops the clock and progress loops from reposting
        // and makes any pending StreamLoader result be dropped.
        surfaceHolder = null;
        destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, up and down switch channels, and the key still goes on to super.onKeyDown
        // below.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreenActive) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreenActive) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in fullscreen first hides the info overlay, a second press leaves fullscreen,
            // and both are consumed; outside fullscreen the activity finishes.
            if (fullscreenActive) {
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

    /**
     * Grows the surface and its container to fill the parent, moves D-pad focus to the surface and
     * off the lists, and resizes the VLC output to the snapped screen size. The info overlay then
     * appears with its 5 s timer.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        videoLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoLp.alignWithParent = true;
        videoLp.leftMargin = 0;
        videoLp.topMargin = 0;
        videoLp.rightMargin = 0;
        surfaceView.setLayoutParams(videoLp);
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();

        RelativeLayout.LayoutParams videoViewLp = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        videoViewLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoViewLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoViewLp.alignWithParent = true;
        videoViewLp.leftMargin = 0;
        videoViewLp.topMargin = 0;
        videoViewLp.rightMargin = 0;
        videoViewLayout.setLayoutParams(videoViewLp);
        catList.setFocusable(false);
        chanList.setFocusable(false);

        fullscreenActive = true;

        try {
            // screenWidth and screenHeight are the snapped values from onCreate.
            windowWidth = screenWidth;
            windowHeight = screenHeight;
        } catch (Exception er) {
            er.printStackTrace();
        }

        // No player exists before the first stream resolves, in which case startPlayback applies
        // this size when it creates one.
        if (mediaPlayer != null) {
            mediaPlayer.getVLCVout().setWindowSize(windowWidth, windowHeight);
        }

        // Show the channel info overlay
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInfoTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(infoHideTask, 1000);
            lastInfoTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        applyUiMode();

    }

    /**
     * Loads AppData.channelGroups.get(0) as the starting category and plays its first channel. The
     * adapter wraps channelsVector itself, so later in-place edits reach the list. With no groups,
     * get(0) throws, the catch ends the method and channelAdapter stays null.
     */
    public final void loadCategories() {
        try {
            channelsVector.clear();
            channelsMaster.clear();
            Animation zoomIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.tvlist_zoom_in);
            Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_up);
            catList.requestFocus();
            // Position 2 is the first group under the category mapping, matching the channels
            // loaded here.
            catList.setSelection(2);
            ChannelGroup group = AppData.channelGroups.get(0);
            channelsVector.addAll(group.channels);
            channelsMaster.addAll(group.channels);
            channelsTotal = group.channels.size();
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                channelAdapter = new ChannelAdapter(this, R.layout.text_item_androidtv, channelsVector);
            } else {
                channelAdapter = new ChannelAdapter(this, R.layout.text_item7, channelsVector);
            }

            channelAdapter.notifyDataSetChanged();

            chanList.setAdapter(channelAdapter);

            Vector<Channel2> channels = group.channels;
            if (channels != null && !channels.isEmpty()) {
                channelIndex = 0;
                playChannel(group.channels.get(0));
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before filling the lists with a locked group, whose lists the
     * caller has already cleared. An empty field or a wrong PIN shows a toast and leaves the
     * dialog open; cancel closes it and the lists stay empty.
     */
    public void showLockDialog(ChannelGroup group) {

        try {
            final Dialog dialog = new Dialog(M3uTvBoxVlcNormalTvPlayerActivity.this);
            View view;
            view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText searchEt;
            final Button searchOkButton, searchCancelButton;
            searchEt = view.findViewById(R.id.lock_et);
            searchOkButton = view.findViewById(R.id.lock_ok_button);
            searchCancelButton = view.findViewById(R.id.lock_cancel_button);


            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception er) {
                er.printStackTrace();
            }
            searchOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchEt.getText().toString().equals("") || searchEt.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvBoxVlcNormalTvPlayerActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        String pin = searchEt.getText().toString();
                        // Compared as exact text with AppConfig.parentPassword.
                        if (pin.equals(AppConfig.parentPassword)) {
                            channelsVector.addAll(group.channels);
                            channelsMaster.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                            if (!channelsVector.isEmpty())
                                selectedChannel = channelsVector.get(0);
                            channelsTotal = channelsVector.size();
                            if (channelsCountText != null) {
                                channelsCountText.setText("(" + channelPosition + " / " + channelsTotal + ")");
                            }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(M3uTvBoxVlcNormalTvPlayerActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            searchCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Starts a channel and updates every piece of UI tied to it, while playback itself begins
     * later, when the StreamLoader thread reports back. A null channel only clears
     * playNextPending.
     */
    public void playChannel(Channel2 openedChannel) {


        if (openedChannel != null) {

            Channel2 channel = openedChannel;
            if (progressBar2 != null)
                progressBar2.setProgress(0);

            // The number shown before the name, so channelIndex 4 gives "5. ".
            int position = channelIndex + 1;

            handler.removeCallbacks(reapplyTask);

            StreamLoader streamLoader = new StreamLoader(this, channel.url);
            // Stamped before the thread starts, so the UI-thread check in StreamLoader always
            // compares against this request's id or a newer one.
            streamLoader.requestId = ++streamRequestId;
            Thread loader = new Thread(streamLoader);
            loader.start();


            Log.d("DevLog", "ijkVideoView Actually Starts ");
            // Set at once, before the stream resolves, so the same-channel click check and
            // onResume see the new channel while it is still loading.
            currentChannel = channel;

            try {

                // Shows playingSampleImg and starts epgShowTask, or pushes its timer forward when
                // the image is already up.
                if (playingSampleImg.getVisibility() == View.VISIBLE) {
                    lastPlayingTouchTime = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(epgShowTask, 100);
                    lastPlayingTouchTime = SystemClock.uptimeMillis();
                    playingSampleImg.setVisibility(View.VISIBLE);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }

            try {
                // Records the channel in the history store.
                addFavourite(channel.name);
            } catch (Exception er) {
                er.printStackTrace();
            }


            try {
                if (currentChannel != null && favouritesStore != null) {
                    if (favouritesStore.getAll().contains(AppConfig.serverMessage + currentChannel.name)) {
                        favouriteButton.setText(getResources().getString(R.string.remove_from_favourites));
                    } else {
                        favouriteButton.setText(getResources().getString(R.string.add_to_favourite));
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }


            channelFullName.setText(position + ". " + channel.name);
            try {
                // An empty logo shows the placeholder, as does a logo URL that fails to load. A
                // null logo throws here, the catch keeps the previous image, and the rest of
                // playChannel still runs.
                if (channel.logo.isEmpty()) {
                    com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.placefinal2)).into(channelFullLogo);
                } else {
                    com.bumptech.glide.Glide.with(this).load(channel.logo).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }


            if (playNextPending) {
                enterFullscreen();
            }


            Log.d("DevLog", "at the end of play LiveChannels ");
        } // end if (openedChannel != null)

        // Cleared on every call, even for a null channel, so the request never outlives one play.
        playNextPending = false;
    }

    /**
     * Adds the prefixed name to the history only when it is not already there, so each channel
     * appears there at most once.
     */
    public final void addFavourite(String channelId) {
        try {
            if (favouritesManager != null && !favouritesManager.getAll().contains(AppConfig.serverMessage + channelId)) {
                try {
                    favouritesManager.add(AppConfig.serverMessage + channelId);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Follows a single redirect by hand and returns its target, or else the input URL unchanged.
     * Only 301, 302 and 303 are followed, with no further hop, and a Location starting with "/"
     * gets the original protocol, "://" and authority put in front. Any exception, a missing
     * Location among them, falls back to the input.
     */
    public String resolveRedirect(String url) {
        HttpURLConnection con = null;
        try {
            URL url2 = new URL(url);
            con = (HttpURLConnection) url2.openConnection();
            con.setRequestProperty("User-Agent", "cardimumtea");
            // Automatic following is off so that the status and Location header of the first
            // response can be read here.
            con.setInstanceFollowRedirects(false);
            con.connect();
            con.setReadTimeout(5000);

            int status = con.getResponseCode();
            Log.v("M3uNormalVlcLiveTvBoxA", " - Status: " + status);
            switch (status) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String location = con.getHeaderField("Location");
                    if (location.startsWith("/")) {
                        location = url2.getProtocol() + "://" + url2.getAuthority() + location;
                    }
                    url = location;
                    break;
                case HttpURLConnection.HTTP_OK:
                    break;
                default:
                    Log.d("M3uNormalVlcLiveTvBoxA", "- default call...");
            }


            con.disconnect();
        } catch (Exception er) {
            er.printStackTrace();
        } finally {
            // Runs on every path, including after the disconnect above.
            if (con != null) {
                con.disconnect();
            }
        }
        return url;
    }

    /**
     * Restores the preview layout and list focus, returns focus to chanList and shrinks the VLC
     * output; the row of channelIndex is reselected unless skipRefresh was set.
     */
    public void exitFullscreen() {
        if (!skipRefresh) {
            try {
                if (channelIndex < channelsVector.size()) {
                    chanList.setSelection(channelIndex);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
        skipRefresh = false;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The TV and touch branches differ only in the preview size, using the same numbers as
        // computeWindowSize.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);


            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = (int) (515 * metrics.density);
            lp.height = (int) (290 * metrics.density);
            channelInfoLayout.setVisibility(View.GONE);
            surfaceView.setLayoutParams(lp);
            surfaceView.clearFocus();
            surfaceView.setFocusable(false);
            RelativeLayout.LayoutParams lpv = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            lpv.width = (int) (515 * displayMetrics.density);
            lpv.height = (int) (290 * displayMetrics.density);

            videoViewLayout.setLayoutParams(lpv);
            catList.setFocusable(true);
            chanList.setFocusable(true);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);


            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = (int) (622 * metrics.density);
            lp.height = (int) (350 * metrics.density);
            channelInfoLayout.setVisibility(View.GONE);
            surfaceView.setLayoutParams(lp);
            surfaceView.clearFocus();
            surfaceView.setFocusable(false);

            RelativeLayout.LayoutParams lpv = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            lpv.width = (int) (622 * displayMetrics.density);
            lpv.height = (int) (350 * displayMetrics.density);

            videoViewLayout.setLayoutParams(lpv);
            catList.setFocusable(true);
            chanList.setFocusable(true);
        }

        fullscreenActive = false;

        chanList.requestFocus();

        // Recomputes the preview size so the VLC output shrinks along with the view.
        computeWindowSize();
        mediaPlayer.getVLCVout().setWindowSize(windowWidth, windowHeight);
        applyUiMode();

    }

    public void applyUiMode() {
        HomeActivity.hideSystemUi(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes any StreamLoader still resolving drop its result, so nothing starts playing while
        // paused.
        streamRequestId++;
        // Asks for a replay on resume whenever a channel was chosen, even if its stream had not
        // started yet.
        resumePending = currentChannel != null;
        try {
            releasePlayer();

        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // One replay per pause: the flag is cleared before playChannel starts a new loader.
        if (resumePending) {
            resumePending = false;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("M3uNormalVlcLiveTvBoxA", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        // A result for request code 12219 replays the current channel; with no current channel,
        // playChannel only clears playNextPending.
        if (requestCode == 12219) {
            playChannel(currentChannel);
        }
    }

    /**
     * Shows a search box with a TV or touch layout and filters the channel list by its text; an
     * empty box shows a toast and leaves the dialog open.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(M3uTvBoxVlcNormalTvPlayerActivity.this);
            View view;
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                view = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else {
                view = getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }
            final EditText searchEt;
            final Button searchOkButton, searchCancelButton;
            searchEt = view.findViewById(R.id.search_et);
            searchOkButton = view.findViewById(R.id.search_ok_button);
            searchCancelButton = view.findViewById(R.id.search_cancel_button);


            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception er) {
                er.printStackTrace();
            }
            searchOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchEt != null && searchEt.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvBoxVlcNormalTvPlayerActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        String lowerText = searchEt.getText().toString();
                        filterChannels(lowerText);
                    }
                }
            });
            searchCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Keeps in channelsVector the channels of channelsMaster whose names contain the text,
     * ignoring case; for example "news" keeps "World NEWS HD". An empty string leaves the list as
     * it is, and channelsTotal and the counter keep their values.
     */
    public final void filterChannels(String searchStr) {
        try {
            if (searchStr.length() != 0) {
                channelsVector.clear();
                for (Channel2 channel : channelsMaster) {
                    if (channel.name.toLowerCase().contains(searchStr.toLowerCase())) {
                        channelsVector.add(channel);
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception er) {
            er.printStackTrace();
        }

    }

    /**
     * Rebuilds AppData.favouriteNames from favouritesStore. Only "yes", ignoring case, also
     * refreshes the channel list.
     */
    public final void updateFavouriteList(String value) {
        try {
            if (M3uTvBoxVlcNormalTvPlayerActivity.favouritesStore != null) {
                AppData.favouriteNames.clear();
                Log.d("M3uNormalVlcLiveTvBoxA", "updateFavouriteChNameList: clear...");
                Vector<String> entries = M3uTvBoxVlcNormalTvPlayerActivity.favouritesStore.getAll();
                for (String entry : entries) {
                    try {
                        if (entry.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(entry.substring(AppConfig.serverMessage.length())).name);
                            Log.d("M3uNormalVlcLiveTvBoxA", "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }
            }
            // "yes" also redraws the list, which needs channelAdapter, so it works only once
            // loadCategories has run.
            if (value.equalsIgnoreCase("yes")) {
                Log.d("M3uNormalVlcLiveTvBoxA", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                chanList.invalidate();

            }
        } catch (Exception er) {
            er.printStackTrace();
        }

    }

    /**
     * Required by IVLCVout.Callback; the surface is set up in startPlayback, so this and
     * onSurfacesDestroyed do nothing.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Shows the visible picture size, kept in videoWidth and videoHeight; zero in either one
     * blanks the label.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        try {
            if (channelResolutionText != null) {
                videoWidth = visibleWidth;
                videoHeight = visibleHeight;
                Log.d("M3uNormalVlcLiveTvBoxA", "onNewVideoLayout: "+videoWidth+" "+videoHeight);
                if (videoWidth != 0 && videoHeight != 0) {
                    channelResolutionText.setText(videoWidth + " x " + videoHeight);
                } else {
                    channelResolutionText.setText("");
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

}
