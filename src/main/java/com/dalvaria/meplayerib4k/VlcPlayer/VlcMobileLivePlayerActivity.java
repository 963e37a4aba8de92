/*
 * Runs a live-TV screen that lists categories and channels, plays the chosen stream through LibVLC
 * onto a SurfaceView, and shows the current and next program with a progress bar. A channel choice
 * comes from the list click handlers, the fullscreen next/previous buttons or the D-pad, and goes
 * into playChannel. playChannel calls startPlayback, which tears down the old player and builds a
 * new one, then schedules a short-EPG request through Volley whose response fills epgList, the
 * labels and the bar. visibleChannels and channelIndex are the shared model behind the channel
 * list and the next/previous logic, refilled by the category, favourites, recents, PIN and search
 * paths. Alongside, epgUpdateRunnable re-checks progress every 8 seconds until onDestroy, and hide
 * runnables fade the info panel and overlay buttons after 5 seconds without interaction.
 */
package com.dalvaria.meplayerib4k.VlcPlayer;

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
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.ChannelListAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.model.CategoryInfo;
import app.settings.model.Channel;
import app.settings.model.EpgItem;
import app.network.request.queue.RequestQueueFactory;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import androidx.core.content.ContextCompat;
import app.locale.LocaleHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements the LibVLC video-output callbacks so the surface can report layout changes, which
 * feed the resolution label; startPlayback registers this activity with addCallback and
 * releasePlayer removes it again before the player is freed.
 */
public class VlcMobileLivePlayerActivity extends Activity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {
    public ListView categoryList;
    public ListView channelList;
    public ChannelListAdapter channelAdapter;
    public TextView viewingChannelText;
    public TextView resolutionText;
    public Calendar now;
    public Calendar calendar;
    public Channel selectedChannel;
    public boolean isFullscreen;
    public boolean isTablet;
    public TextClock clockView;
    public String epgTitle;
    public String username;
    public String password;
    public Channel currentChannel;
    public EpgAdapter epgAdapter;
    public ListView shortEpgList;
    public ImageView playingSampleImage;
    public TextView currentProgramText;
    public TextView currentProgramTimeText;
    public String currentProgramTitle;
    public String nextProgramTitle;
    public SeekBar progressBar;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public String currentProgramTimeRange;
    public String nextProgramTimeRange;
    public String currentDate;
    public ImageView nextButton;
    public ImageView prevButton;
    /**
     * The single list that backs channelAdapter; every category switch, search, favourites or
     * recents refill clears and refills this same Vector, so the adapter only needs
     * notifyDataSetChanged, and channelIndex is always an index into it.
     */
    public Vector<Channel> visibleChannels = new Vector<>();
    public RequestQueue requestQueue;
    /**
     * Set in onDestroy; epgUpdateRunnable reads it to stop rescheduling itself.
     */
    public boolean isDestroyed;
    /**
     * Uptime in milliseconds of the last zap or fullscreen entry; hideInfoRunnable compares it
     * against a 5000 ms idle limit.
     */
    public long lastInteractionTime;
    public boolean controlsTimedOut;
    public TextView channelNameText;
    public ImageView channelLogo;
    public RelativeLayout topLayout;
    public View channelInfoLayout;
    /**
     * Uptime when the sample image was last shown or its wait was extended; epgFetchRunnable waits
     * until 700 ms have passed from this value.
     */
    public long loadStartTime;
    public boolean imageTimedOut;
    public Handler controlsHandler = null;
    public Animation fadeInAnim = null;
    public LinearLayout backArrowLayout;
    public ImageView backArrowImage;
    public static int screenHeight;
    public static int screenWidth;
    public Animation fadeOutAnim = null;
    public static FavouritesStore favouritesStore;
    public HistoryStore recentsStore;
    /**
     * When true, exitFullscreen skips moving the list selection back to channelIndex;
     * exitFullscreen resets it to false every time, so it affects one exit only.
     */
    public boolean restoreSelection = false;
    /**
     * Starts at -1 before any channel is chosen; nextChannel from -1 moves to index 0, and
     * previousChannel from 0 or -1 replays the current channel instead.
     */
    public int channelIndex = -1;
    public Channel focusedChannel;
    /**
     * Raised when the long-press dialog opens and cleared by each of its buttons; while true, taps
     * on channel rows are ignored.
     */
    public boolean channelDialogOpen = false;
    public boolean favouritesMode = false;
    public boolean recentsMode = false;
    public String selectedChannelName = "";
    public String currentProgramStart;
    public String currentTimeText;
    public String programEndText;
    /**
     * Duration in milliseconds of the current program, written only by epgUpdateRunnable as it
     * recomputes the progress bar.
     */
    public long programDuration;
    public DateTimeFormatter dateFormatter;
    public DateTimeFormatter timeFormatter;
    public ZoneId localZone;
    public ZoneId serverZone;
    public boolean fromCategory;
    public ProgressCalculator progressCalculator;

    public SurfaceView videoSurface;
    public SurfaceHolder surfaceHolder;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int windowWidth;
    public int windowHeight;

    public static String datePattern = "yyyy-MM-dd";
    public static String timePattern = "HH:mm";
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    /**
     * All EPG start/end strings and the current clock are parsed with this same HH:mm formatter,
     * so the resulting Dates share one epoch day and only their time of day is compared.
     */
    public SimpleDateFormat timeOnlyFormat = new SimpleDateFormat(timePattern);

    public Handler handler = new Handler();

    /**
     * Replays currentChannel; playChannel removes any pending copy from handler before starting a
     * stream, so a queued replay never overrides a newer channel choice.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    // Hides the channel info panel once no interaction happened for 5 seconds
    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Polls once a second: while the last interaction is within 5000 ms it reposts
                // itself, and once the gap exceeds that it flags the timeout and hides the panel.
                // Example: interaction at 10000 ms, check at 16000 ms gives 6000 > 5000, so the
                // panel hides and the loop ends.
                if (SystemClock.uptimeMillis() - lastInteractionTime > 5000) {
                    controlsTimedOut = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else if (!controlsTimedOut) {
                    new Handler().postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fades out and hides the next, previous and back controls, but only while fullscreen. Every
     * touch or button press removes the pending copy from controlsHandler and reposts it with 5000
     * ms, so the 5-second countdown restarts on each interaction.
     */
    public Runnable hideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("ControlsDebug", "here");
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
     * Static bridge used by the player event handler to release the activity's player on
     * EndReached.
     */
    public static void releaseActivityPlayer(VlcMobileLivePlayerActivity activity) {
        activity.releasePlayer();
    }

    /**
     * Releases the current player and its LibVLC instance. It runs from onPause, onDestroy,
     * EndReached and before each new stream in startPlayback.
     */
    public final void releasePlayer() {
        // libVlc is the marker that a player exists: it is set to null at the end, so a second
        // call, for example onPause followed by onDestroy, returns here at once. Other code, such
        // as the same-channel tap handler, checks libVlc for null to learn the player was
        // released.
        if (libVlc == null)
            return;
        // Playback is stopped and the output views are detached before the player and LibVLC are
        // released.
        mediaPlayer.stop();
        // The output callback is removed and the views detached before release so the released
        // player no longer reports surface events to this activity.
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        mediaPlayer.release();
        libVlc.release();

        libVlc = null;
    }

    /**
     * Derives elapsed and total milliseconds for a program from its HH:mm start and end strings
     * and the local clock, passes both to progressCalculator.calculate and writes the result to
     * the bar (max 100, so the ProgressBar clamps anything outside 0..100). A null program does
     * nothing; a parse failure is caught and leaves the bar unchanged.
     */
    public final void updateProgressFromProgram(EpgItem program) {
        if (program != null) {
            try {
                // Use local phone time instead of server time
                Calendar calendar = Calendar.getInstance();

                currentProgramStart = String.valueOf(program.startTime);
                currentTimeText = timeOnlyFormat.format(calendar.getTime());
                programEndText = String.valueOf(program.endTime);

                Date startDate = timeOnlyFormat.parse(currentProgramStart);
                Date currentLocalTime = timeOnlyFormat.parse(currentTimeText);
                Date endDate = timeOnlyFormat.parse(programEndText);

                // Case for a start string containing a PM marker while the current time string
                // contains an AM marker: it measures start minus now instead of now minus start,
                // and adds a full day (86400 seconds) both to that value and to the duration.
                if ((currentProgramStart.contains("PM") || currentProgramStart.contains("pm")) &&
                         (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                    long differenceInMillis = startDate.getTime() - currentLocalTime.getTime();
                    // Splitting into hours, minutes and seconds and summing them back gives the
                    // whole-second count of the difference with the leftover milliseconds dropped.
                    // Java division truncates toward zero and % keeps the sign, so negative values
                    // survive too: -90 s gives 0 h, -1 min, -30 s, which sums back to -90.
                    int hours = (int) (differenceInMillis / (1000 * 60 * 60));
                    int minutes = (int) (differenceInMillis / (1000 * 60));
                    minutes = minutes % 60;
                    int seconds = (int) (differenceInMillis / 1000);
                    seconds = seconds % 60;
                    String timeDifference = hours + ":" + minutes + ":" + seconds;
                    long startInSeconds = TimeUnit.HOURS.toSeconds(hours) +
                            TimeUnit.MINUTES.toSeconds(minutes) + seconds + (24 * 60 * 60);

                    differenceInMillis = endDate.getTime() - startDate.getTime();
                    hours = (int) (differenceInMillis / (1000 * 60 * 60));
                    minutes = (int) (differenceInMillis / (1000 * 60));
                    minutes = minutes % 60;
                    seconds = (int) (differenceInMillis / 1000);
                    seconds = seconds % 60;
                    long endInSeconds = TimeUnit.HOURS.toSeconds(hours) +
                            TimeUnit.MINUTES.toSeconds(minutes) + seconds + (24 * 60 * 60);

                    long diffDuration = endInSeconds * 1000;
                    progressBar.setProgress(progressCalculator.calculate(startInSeconds * 1000, diffDuration));
                } else {
                    // Elapsed time since the program start. If the local clock is still before the
                    // start, this is negative and is passed on unchanged, unless the program ends
                    // after midnight: then it started the day before, and a day is added.
                    long differenceInMillis = currentLocalTime.getTime() - startDate.getTime();
                    if (differenceInMillis < 0 && endDate.before(startDate)) {
                        differenceInMillis += TimeUnit.DAYS.toMillis(1);
                    }
                    // Example: start 20:00, now 20:30, end 21:00 gives 1800000 ms, so
                    // startInSeconds is 1800. The duration below is 3600000 ms, so calculate
                    // receives (1800000, 3600000). Before the start, the negative elapsed value
                    // passes through unchanged.
                    int hours = (int) (differenceInMillis / (1000 * 60 * 60));
                    int minutes = (int) (differenceInMillis / (1000 * 60));
                    minutes = minutes % 60;
                    int seconds = (int) (differenceInMillis / 1000);
                    seconds = seconds % 60;
                    String timeDifference = hours + ":" + minutes + ":" + seconds;
                    long startInSeconds = TimeUnit.HOURS.toSeconds(hours) +
                            TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                    differenceInMillis = endDate.getTime() - startDate.getTime();
                    hours = (int) (differenceInMillis / (1000 * 60 * 60));
                    minutes = (int) (differenceInMillis / (1000 * 60));
                    minutes = minutes % 60;
                    seconds = (int) (differenceInMillis / 1000);
                    seconds = seconds % 60;
                    long endInSeconds = TimeUnit.HOURS.toSeconds(hours) +
                            TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                    long diffDuration = 0;
                    try {
                         diffDuration = endInSeconds * 1000;

                        // Example: start 23:00, end 01:00 gives end minus start of -22 h, so
                        // diffDuration is negative. The lenient default parse of 24:00 lands one
                        // day after 00:00, so the duration becomes (24:00 - 23:00) + (01:00 -
                        // 00:00) = 2 h = 7200000 ms. At 00:30 the elapsed value above is -22.5 h
                        // plus one day = 5400000 ms.
                        if (diffDuration < 0) {
                            // Program runs past midnight
                            Date _24 = timeOnlyFormat.parse("24:00");
                            Date _0 = timeOnlyFormat.parse("00:00");
                            diffDuration = (_24.getTime() - startDate.getTime()) + (endDate.getTime() - _0.getTime());
                            progressBar.setProgress(progressCalculator.calculate(startInSeconds * 1000, diffDuration));
                        } else {
                            progressBar.setProgress(progressCalculator.calculate(startInSeconds * 1000, diffDuration));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Started by playChannel and polling every 100 ms until 700 ms have passed since
     * loadStartTime, then hides the sample image and requests the EPG for whatever currentChannel
     * is at that moment. Because playChannel only pushes loadStartTime forward while the image is
     * visible, fast switching delays the request: switches at 1000 ms and 1500 ms lead to a single
     * fetch after about 2200 ms, for the second channel.
     */
    public Runnable epgFetchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Only load the EPG once the sample image has been shown for 700ms
                long elapsed = SystemClock.uptimeMillis() - loadStartTime;
                if (elapsed > 700) {
                    // Set before the request so a poll already in flight does not reschedule
                    // itself once the image is gone.
                    imageTimedOut = true; // Prevent retrigger
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        // Uses the same two AppConfig values that onCreate copies into username
                        // and password; limit=50 is sent, but loadShortEpg keeps at most the first
                        // two entries.
                        String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                        loadShortEpg(url, currentChannel);
                    } catch (Exception re) {
                        re.printStackTrace();
                    }
                } else if (!imageTimedOut) {
                    // Threshold not reached yet, check again after 100ms
                    new Handler().postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses the visible size rather than the full buffer size; if either dimension is 0 the label
     * is blanked instead of showing "0 x 0". Nothing happens until resolutionText has been bound
     * in onCreate.
     */
    @Override
    public void onNewVideoLayout(final IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        try {
            if (resolutionText != null) {
                videoWidth = visibleWidth;
                videoHeight = visibleHeight;

                Log.d("VlcMobileLivePlay", "onNewVideoLayout: "+videoWidth+" "+videoHeight);
                resolutionText.setText(videoWidth != 0 && videoHeight != 0 ? videoWidth + " x " + videoHeight : "");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Required by IVLCVout.Callback; surface creation needs no action here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }


    /**
     * One listener per activity instance, attached to every new MediaPlayer that startPlayback
     * creates.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);


    /**
     * Turns player events into UI actions: end of stream releases the whole player, an error shows
     * a short toast, and reaching Playing copies the current video track size into the resolution
     * label. All other event types are ignored.
     */
    public class PlayerEventHandler implements MediaPlayer.EventListener {
        public WeakReference<VlcMobileLivePlayerActivity> activityRef;

        public PlayerEventHandler(VlcMobileLivePlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {

            VlcMobileLivePlayerActivity activity = activityRef.get();

            switch (event.type) {

                // After this release libVlc is null, so tapping the same channel again goes
                // through playChannel and reloads the stream instead of calling play on a freed
                // player.
                case MediaPlayer.Event.EndReached:
                    releaseActivityPlayer(activity);
                    break;
                case MediaPlayer.Event.EncounteredError:

                    Toast.makeText(activity, VlcMobileLivePlayerActivity.this.getResources().getString(R.string.stream_error), Toast.LENGTH_SHORT).show();
                    break;
                // The size is read from the current video track when playback starts;
                // onNewVideoLayout may overwrite the label later with the visible size.
                case MediaPlayer.Event.Playing:
                    try {
                        Media.VideoTrack videoTrack = VlcMobileLivePlayerActivity.this.mediaPlayer.getCurrentVideoTrack();
                        if (videoTrack != null) {
                            int width = videoTrack.width;
                            int height = videoTrack.height;

                            Log.d("VlcMobileLivePlay", "ssf: sdfa" + videoTrack.width);
                            VlcMobileLivePlayerActivity.this.resolutionText.setText(width + " x " + height);
                        } else VlcMobileLivePlayerActivity.this.resolutionText.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
            }
        }
    }


    /**
     * Backs epgAdapter and holds at most two entries after a load: the current program first, then
     * the next one.
     */
    public Vector<EpgItem> epgList = new Vector<>();

    /**
     * Sends one GET for the short EPG and, on API 26 and up, fills epgList, the current/next
     * labels, the progress bar and the passed channel's program title from the response. Volley
     * delivers the listeners on the main thread, so the views are updated there; an error response
     * is only logged, and the labels keep their old text.
     */
    public final synchronized void loadShortEpg(String url, Channel channel) {
        try {
            // The date and time are captured when the request is built, not when the response
            // arrives, and are handed to EpgItem.parse together with both zones and formatters.
            calendar = Calendar.getInstance();
            now = Calendar.getInstance();
            currentDate = dateFormat.format(now.getTime());
            String currentTime = timeFormat.format(now.getTime());
            if (requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }

            // The title fields are cleared before the request so that an entry missing from the
            // response leaves its field null, which the response handler turns into blank labels.
            currentProgramTitle = null;
            currentProgramTimeRange = null;
            nextProgramTitle = null;
            nextProgramTimeRange = null;
            epgTitle = "";

            Request<?> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String loadingText = (String) response;

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONObject jsonObject = new JSONObject(loadingText);
                            JSONArray listings = jsonObject.getJSONArray("epg_listings");
                            epgList.clear();
                            // Index i is the position in the JSON array, not a count of kept
                            // entries: null parses are skipped, the loop stops once i passes 1,
                            // only i == 0 fills the current program and only i == 1 fills the next
                            // one. If entry 0 parses as null, entry 1 is still added to epgList
                            // but the current-program fields stay empty.
                            for (int i = 0; i < listings.length(); i++) {
                                JSONObject item = listings.getJSONObject(i);
                                EpgItem epgItem = EpgItem.parse(item, serverZone, localZone, calendar, timeFormatter, currentDate, dateFormatter);

                                if (epgItem == null) continue;
                                if (i > 1) break;
                                epgList.add(epgItem);
                                if (i == 0) {
                                    currentProgramTitle = epgItem.title;
                                    currentProgramTimeRange = String.format("%s - %s", epgItem.startTime, epgItem.endTime);
                                    // Only the first entry drives the progress bar, through the
                                    // same time arithmetic used by epgUpdateRunnable.
                                    updateProgressFromProgram(epgItem);
                                }


                                if (i == 1) {
                                    nextProgramTitle = epgItem.title;
                                    nextProgramTimeRange = String.format("%s - %s", epgItem.startTime, epgItem.endTime);
                                }

                            }

                            epgAdapter.notifyDataSetChanged();
                            shortEpgList.invalidate();
                            try {
                                // When any current-program piece is missing, both labels are
                                // blanked and the bar is reset to 0; epgTitle then takes
                                // currentProgramTitle, which is null in that case.
                                if (currentProgramText != null && currentProgramTimeText != null && currentProgramTitle != null && currentProgramTimeRange != null) {
                                    currentProgramText.setText(currentProgramTitle);
                                    currentProgramTimeText.setText(currentProgramTimeRange);
                                    epgTitle = currentProgramTitle;
                                } else {
                                    epgTitle = currentProgramTitle;
                                    currentProgramText.setText("");
                                    currentProgramTimeText.setText("");
                                    if (progressBar != null)
                                        progressBar.setProgress(0);
                                }

                                if (nextProgramText != null && nextProgramTimeText != null && nextProgramTitle != null && nextProgramTimeRange != null) {
                                    nextProgramText.setText(nextProgramTitle);
                                    nextProgramTimeText.setText(nextProgramTimeRange);

                                } else {
                                    nextProgramText.setText("");
                                    nextProgramTimeText.setText("");
                                }

                                try {
                                    if (channel != null) {
                                        if (channelAdapter != null) {
                                            // The title is stored on the channel the request was
                                            // made for, captured as a parameter, so a late
                                            // response after a channel switch still lands on the
                                            // right row object.
                                            channel.currentProgram = epgTitle;
                                            channelAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                }
            });
            // 4000 ms timeout, zero retries, backoff multiplier 1; with caching off, every call
            // goes to the server.
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0f));
            request.setShouldCache(false);

            // Add the request to the RequestQueue
            requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the visible list with every channel from AppData.allChannels whose name contains
     * the query, ignoring case. An empty query returns before the list is touched, and a null
     * query throws inside the try and is caught, so the list is left as it was. channelIndex is
     * not adjusted to the new list.
     */
    public final void filterChannels(String query) {
        try {
            if (query.length() == 0) return;
            visibleChannels.clear();
            for (Channel channel : AppData.allChannels) {
                if (channel.name.toLowerCase().contains(query.toLowerCase()))
                    visibleChannels.add(channel);
            }
            channelAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * First posted 3 s after onCreate, then reposted every 8 s until isDestroyed. On API 26 and
     * up, with a channel and a loaded EPG, it requests a fresh EPG when the current program's end
     * time matches the clock, and recomputes the bar and programDuration from the first entry.
     */
    public Runnable epgUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (currentChannel != null) {
                        if (epgList != null && !epgList.isEmpty()) {
                            Log.d("VlcMobileLivePlay", "run: called...1");
                            Calendar now = Calendar.getInstance();


                            // A plain string match against the clock formatted as HH:mm, so an end
                            // time of 21:00 matches on every tick from 21:00:00 to 21:00:59. With
                            // an 8 s period that is seven or eight ticks, each sending a request
                            // until a response replaces the first entry.
                            if (epgList.get(0).endTime.equalsIgnoreCase(timeOnlyFormat.format(now.getTime()))) {
                                Log.d("VlcMobileLivePlay", "run: update please...");
                                loadShortEpg(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                            }
                            // loadShortEpg is asynchronous, so this recomputation still uses the
                            // entry already in epgList; the new data only takes effect on a later
                            // tick or through the response handler.
                            if (!epgList.isEmpty()) {
                                Log.d("VlcMobileLivePlay", "run: run 222...");
                                currentProgramStart = String.valueOf(epgList.get(0).startTime);
                                currentTimeText = timeOnlyFormat.format(now.getTime()); // Current local time
                                programEndText = String.valueOf(epgList.get(0).endTime);

                                Date startDate = timeOnlyFormat.parse(currentProgramStart);
                                Date currentLocalTime = timeOnlyFormat.parse(currentTimeText);
                                Date endDate = timeOnlyFormat.parse(programEndText);

                                if ((currentProgramStart.contains("PM") || currentProgramStart.contains("pm")) && (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                                    long differenceInMillis = startDate.getTime() - currentLocalTime.getTime();

                                    int hours = (int) (differenceInMillis / (1000 * 60 * 60));
                                    int minutes = (int) (differenceInMillis / (1000 * 60));
                                    minutes = minutes % 60;
                                    int seconds = (int) (differenceInMillis / 1000);
                                    seconds = seconds % 60;

                                    String timeDifference = hours + ":" + minutes + ":" + seconds;

                                    long startInSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds + (24 * 60 * 60);


                                    differenceInMillis = endDate.getTime() - startDate.getTime();
                                    hours = (int) (differenceInMillis / (1000 * 60 * 60));
                                    minutes = (int) (differenceInMillis / (1000 * 60));
                                    minutes = minutes % 60;
                                    seconds = (int) (differenceInMillis / 1000);
                                    seconds = seconds % 60;

                                    long endInSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds + (24 * 60 * 60);

                                    long diffDuration = endInSeconds * 1000;
                                    programDuration = diffDuration;
                                    progressBar.setProgress(progressCalculator.calculate(startInSeconds * 1000, diffDuration));
                                } else {
                                    // Same arithmetic as updateProgressFromProgram: elapsed from
                                    // start to now, plus a day when now is before a program that
                                    // ends past midnight, and duration from start to end.
                                    long differenceInMillis = currentLocalTime.getTime() - startDate.getTime();
                                    if (differenceInMillis < 0 && endDate.before(startDate)) {
                                        differenceInMillis += TimeUnit.DAYS.toMillis(1);
                                    }

                                    int hours = (int) (differenceInMillis / (1000 * 60 * 60));
                                    int minutes = (int) (differenceInMillis / (1000 * 60));
                                    minutes = minutes % 60;
                                    int seconds = (int) (differenceInMillis / 1000);
                                    seconds = seconds % 60;

                                    String timeDifference = hours + ":" + minutes + ":" + seconds;

                                    long startInSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;


                                    differenceInMillis = endDate.getTime() - startDate.getTime();
                                    hours = (int) (differenceInMillis / (1000 * 60 * 60));
                                    minutes = (int) (differenceInMillis / (1000 * 60));
                                    minutes = minutes % 60;
                                    seconds = (int) (differenceInMillis / 1000);
                                    seconds = seconds % 60;

                                    long endInSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                                    long diffDuration = 0;
                                    try {
                                        diffDuration = endInSeconds * 1000;
                                        // As in updateProgressFromProgram: a negative duration is
                                        // rebuilt as the time to midnight plus the time after
                                        // midnight, e.g. 23:00 to 01:00 gives 7200000 ms.
                                        if (diffDuration < 0) {
                                            // Program runs past midnight
                                            Date _24 = timeOnlyFormat.parse("24:00");
                                            Date _0 = timeOnlyFormat.parse("00:00");
                                            diffDuration = (_24.getTime() - startDate.getTime()) + (endDate.getTime() - _0.getTime());
                                            programDuration = diffDuration;
                                            progressBar.setProgress(progressCalculator.calculate(startInSeconds * 1000, diffDuration));
                                        } else {
                                            programDuration=diffDuration;
                                            progressBar.setProgress(progressCalculator.calculate(startInSeconds * 1000, diffDuration));
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();

                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The repost sits outside the try, so a tick that throws still keeps the loop going.
            if (!isDestroyed)
                new Handler().postDelayed(this, 8000);
        }
    };


    /**
     * Starts the stream for a channel and refreshes everything tied to it: the bar is reset, any
     * queued replay cancelled, the stream started, currentChannel updated, the delayed EPG fetch
     * armed, the channel recorded in recents, and the name and logo shown. A null channel does
     * nothing except clearing pendingFullscreen.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            if (progressBar != null)
                progressBar.setProgress(0);

            handler.removeCallbacks(replayRunnable);

            String streamUrl = "";
            // The stream URL is the server base followed by username, password and stream id, each
            // separated by a slash.
            streamUrl = AppConfig.serverMessage + "/" + username + "/" + password + "/" + channel.streamId;
            startPlayback(streamUrl);
            Log.d("ChannelDebug", "ijkVideoView Actually Starts ");

            // Assigned after startPlayback; epgFetchRunnable reads currentChannel only later, so
            // it sees this channel.
            currentChannel = channel;

            try {
                // If the sample image is already visible, a polling loop is already running, so
                // only its start time is pushed forward; otherwise a new loop is started. Below
                // API 26 none of this runs, so no EPG fetch is armed on a channel change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (playingSampleImage.getVisibility() == View.VISIBLE) {
                        loadStartTime = SystemClock.uptimeMillis();
                    } else {
                        imageTimedOut = false; // reset flag
                        new Handler().postDelayed(epgFetchRunnable, 100); // check every 100ms
                        loadStartTime = SystemClock.uptimeMillis();
                        playingSampleImage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            //STORE RECENT CHANNEL
            try {
                // Recents are keyed by channel name, not by stream id.
                addRecentChannel(channel.name);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shows the number and name joined by ". ", for example number 5 and name Sport give
            // "5. Sport".
            channelNameText.setText(channel.number + ". " + channel.name);
            try {
                // An empty logo URL loads the placeholder directly; a URL that fails falls back to
                // the same drawable through error().
                if (channel.logoUrl.isEmpty()) {
                    Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placefinal2))
                            .into(channelLogo);
                } else {
                    Glide.with(this)
                            .load(channel.logoUrl)
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2)
                            .into(channelLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // pendingFullscreen is consumed here and cleared at the end of the call whether or not
            // the channel was null.
            if (pendingFullscreen) {
                enterFullscreen();
            }
        }
        pendingFullscreen = false;
    }


    /**
     * Builds the whole screen: window flags, the EPG list, the time formatters and zones, the
     * stores, the surface and list listeners, the first category's channels (whose first channel
     * starts playing at once), the EPG update loop, the fullscreen overlay controls and the
     * density-specific layout tweaks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_mobile_live_player);
        try {
            topLayout = findViewById(R.id.top_relative_layout);

            // The header background is loaded through Glide into a custom target; failure or
            // clearing falls back to a solid colour.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.time_format_background))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // success
                            topLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(VlcMobileLivePlayerActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(VlcMobileLivePlayerActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                        }
                    });

        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }


        // Tablets additionally hide the action bar and ask HomeActivity to hide the system UI;
        // phones get only the fullscreen and keep-screen-on flags.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
            notifyHomeActivity();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        }

        progressCalculator = new ProgressCalculator();


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("VlcMobileLivePlay", "metrics density: " + metrics.density);
        // Get Height
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Near-standard sizes are snapped to round values: a height of 1200 becomes 1080 and 700
        // becomes 720, a width of 1900 becomes 1920 and 1300 becomes 1280. Anything outside those
        // ranges is kept as reported.
        screenHeight = display.getHeight();
        Log.d("VlcMobileLivePlay", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800) screenHeight = 720;
        screenWidth = display.getWidth();
        Log.d("VlcMobileLivePlay", "Width: " + screenWidth);
        if (screenWidth > 1850 && screenWidth < 2000) screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350) screenWidth = 1280;


        shortEpgList = findViewById(R.id.short_epg);
        epgAdapter = new EpgAdapter(epgList, this);
        shortEpgList.setAdapter(this.epgAdapter);
        playingSampleImage = findViewById(R.id.playing_sample_img);
        progressBar = findViewById(R.id.progressBar2);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        currentProgramText = findViewById(R.id.channel_full_program);
        currentProgramTimeText = findViewById(R.id.current_program_date_time);
        nextProgramText = findViewById(R.id.channel_next_full_program);
        nextProgramTimeText = findViewById(R.id.next_program_date_time);
        viewingChannelText = findViewById(R.id.viewing_channel_text);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = findViewById(R.id.channel_full_logo);
        channelNameText = findViewById(R.id.channel_full_name);

        //TIME ZONE STARTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateFormat = new SimpleDateFormat(datePattern);
            timeFormat = new SimpleDateFormat(timePattern);

            serverZone = ZoneId.of(AppConfig.timeZone);
            localZone = ZoneId.of(TimeZone.getDefault().getID());
            timeFormatter = DateTimeFormatter.ofPattern(timePattern);

            dateFormatter = DateTimeFormatter.ofPattern(datePattern);
            Log.d("VlcMobileLivePlay", "onCreate: "+ AppConfig.timeZone+" "+serverZone+" "+localZone);
        }
        //TIME ZONE ENDS

        try {
            restoreSelection = false;

            // These two values become path segments of every stream URL built in playChannel.
            username = AppConfig.iboDomain;
            password = AppConfig.macAddress;
            favouritesMode = false;
            // The favourites store is static, so it is created once and shared by every instance
            // of this activity; the recents store is created per instance.
            if (favouritesStore == null) {
                favouritesStore = new FavouritesStore(this);
            }
            recentsStore = new HistoryStore(this);

            videoSurface = findViewById(R.id.surface);
            surfaceHolder = videoSurface.getHolder();
            videoSurface.clearFocus();
            videoSurface.setFocusable(false);

            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFullscreen) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });

            categoryList = findViewById(R.id.cat_list);
            channelList = findViewById(R.id.chan_list);

            resolutionText = findViewById(R.id.channel_resolution);
            // Category rows 0 and 1 are favourites and recents, and real categories start at row
            // 2, which is why clicks map position - 2 to AppData.categories. Selecting row 2
            // highlights the first real category, matching the channels loaded from
            // categories.get(0) below.
            categoryList.setAdapter(new CategoryAdapter(this, AppData.categoryNames()));
            categoryList.setSelection(2);

            visibleChannels.clear();

            CategoryInfo item = AppData.categories.get(0);
            visibleChannels.addAll(item.channels);
            channelAdapter = new ChannelListAdapter(this, R.layout.text_item49, visibleChannels);
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            channelList.requestFocus();
            channelList.setSelection(0);
            // The first channel of the first category starts playing as soon as the screen opens,
            // with channelIndex pointing at it.
            if (item.channels != null && !item.channels.isEmpty()) {
                channelIndex = 0;
                playChannel(item.channels.get(0));
            }


            // Ignored while fullscreen. Otherwise it clears the visible list and refills it from
            // favourites (row 0), recents (row 1) or a category (row 2 and up), setting the two
            // mode flags that decide which long-press dialog appears.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (VlcMobileLivePlayerActivity.this.isFullscreen) {
                            return;
                        }
                        fromCategory = true;
                        VlcMobileLivePlayerActivity.this.visibleChannels.clear();
                        if (position == 0) {
                            VlcMobileLivePlayerActivity.this.favouritesMode = true;
                            VlcMobileLivePlayerActivity.this.recentsMode = false;

                            Vector<String> savedFavorites = VlcMobileLivePlayerActivity.favouritesStore.getAll();

                            for (String channel : savedFavorites) {
                                try {
                                    // Stored entries are the server base followed by a channel
                                    // name; entries saved under another base are skipped, and the
                                    // name left after the prefix is looked up in
                                    // Channel.channelsByName, with unknown names dropped. Example:
                                    // base "B" and entry "BNews" give lookup key "News".
                                    if (channel.startsWith(AppConfig.serverMessage)) {
                                        if (Channel.channelsByName.get(channel.substring(AppConfig.serverMessage.length())) != null) {
                                            visibleChannels.add(Channel.channelsByName.get(channel.substring(AppConfig.serverMessage.length())));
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
                            VlcMobileLivePlayerActivity.this.favouritesMode = false;
                            VlcMobileLivePlayerActivity.this.recentsMode = true;

                            Vector<String> recents = VlcMobileLivePlayerActivity.this.recentsStore.getAll();
                            String rec;

                            // Most recent first
                            for (int i = recents.size() - 1; i >= 0; i--) {
                                rec = recents.get(i);
                                if (rec.startsWith(AppConfig.serverMessage)) {
                                    if (Channel.channelsByName.get(rec.substring(AppConfig.serverMessage.length())) != null) {
                                        visibleChannels.add(Channel.channelsByName.get(rec.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            VlcMobileLivePlayerActivity.this.favouritesMode = false;
                            VlcMobileLivePlayerActivity.this.recentsMode = false;
                            CategoryInfo category = AppData.categories.get(position - 2);

                            // Any name containing "adult", which also covers "adults", goes
                            // through the PIN dialog; the visible list stays empty until the
                            // correct PIN is entered there.
                            if (category.name.toLowerCase().contains("adults") || category.name.toLowerCase().contains("adult")) {
                                showPinDialog(category);
                            } else {
                                visibleChannels.addAll(category.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }

                        }
                        // For a PIN-gated category the list is still empty at this point, so
                        // focusedChannel keeps its previous value.
                        try {
                            if (!visibleChannels.isEmpty())
                                focusedChannel = visibleChannels.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // A tap in fullscreen only exits fullscreen, and taps are ignored while the long-press
            // dialog is open. Otherwise a different channel is started through playChannel, and
            // the tapped position becomes channelIndex either way.
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        try {
                            if (isFullscreen) {
                                exitFullscreen();
                                return;
                            }
                            if (VlcMobileLivePlayerActivity.this.channelDialogOpen) {
                                return;
                            }

                            Channel channel = visibleChannels.get(position);
                            channelIndex = position;


                            // Same channel selected again: toggle fullscreen or resume playback
                            if (channel != null && currentChannel != null) {
                                // Counts as the same channel when the numbers match and the
                                // current name contains the clicked name, or when the names match
                                // ignoring case. A playing stream then goes fullscreen and a
                                // paused one resumes, with no restart; a released player is
                                // reloaded instead.
                                if ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) || currentChannel.name.equalsIgnoreCase(channel.name)) {
                                    if (libVlc == null) {
                                        playChannel(channel);
                                    } else if (mediaPlayer.isPlaying()) {
                                        enterFullscreen();
                                    } else {
                                        mediaPlayer.play();
                                    }
                                    return;
                                }

                            }

                            Log.d("ChannelDebug", "ijkVideoView Starts ");

                            playChannel(visibleChannels.get(position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
            // Keyboard or D-pad focus moves update the preview label and focusedChannel without
            // starting playback.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.d("VlcMobileLivePlay", "onItemSelected: called...");
                        selectedChannel = visibleChannels.get(position);
                        focusedChannel = selectedChannel;
                        viewingChannelText.setText(selectedChannel.name);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Opens a confirm dialog whose action depends on the current mode: remove from
            // recents, remove from favourites, or add to favourites. channelDialogOpen is raised
            // first so the item-click handler returns early while the dialog is up; returning
            // false leaves the long press unconsumed.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("ChannelDebug", "long click pressed");
                    channelDialogOpen = true;
                    final Channel channel = visibleChannels.get(position);

                    if (channel != null) {
                        selectedChannelName = channel.name;
                        final Dialog dialog = new Dialog(VlcMobileLivePlayerActivity.this);

                        View dialogView = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(dialogView);
                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final TextView favText = dialogView.findViewById(R.id.fav_text);

                        Button okButton = dialogView.findViewById(R.id.dialog_okay);

                        Button cancelButton = dialogView.findViewById(R.id.dialog_cancel);

                        // In recents mode the entry is removed by its base-plus-name key, and the
                        // list is rebuilt newest first with the same prefix filtering as the
                        // category click, then scrolled to the top.
                        if (recentsMode) {
                            okButton.setText(VlcMobileLivePlayerActivity.this.getResources().getString(R.string.remove));
                            favText.setText(VlcMobileLivePlayerActivity.this.getResources().getString(R.string.do_you_want_to_remove_channels) + selectedChannelName + VlcMobileLivePlayerActivity.this.getResources().getString(R.string.from_recents));
                            dialog.setCancelable(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        recentsStore.remove(AppConfig.serverMessage + selectedChannelName);
                                        visibleChannels.clear();

                                        Vector<String> recents = recentsStore.getAll();
                                        String rec;

                                        for (int i = recents.size() - 1; i >= 0; i--) {
                                            rec = recents.get(i);

                                            if (rec.startsWith(AppConfig.serverMessage)) {
                                                if (Channel.channelsByName.get(rec.substring(AppConfig.serverMessage.length())) != null) {
                                                    visibleChannels.add(Channel.channelsByName.get(rec.substring(AppConfig.serverMessage.length())));
                                                }
                                            }
                                        }

                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        channelList.setSelection(0);
                                        channelDialogOpen = false;
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        channelDialogOpen = false;
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (favouritesMode) {
                            okButton.setText(VlcMobileLivePlayerActivity.this.getResources().getString(R.string.remove));
                            favText.setText(VlcMobileLivePlayerActivity.this.getResources().getString(R.string.do_you_want_to_remove_channels) + selectedChannelName + VlcMobileLivePlayerActivity.this.getResources().getString(R.string.from_favourites));
                            dialog.setCancelable(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The favourites list is rebuilt from the store after
                                        // removal so the row disappears at once.
                                        favouritesStore.remove(AppConfig.serverMessage + selectedChannelName);
                                        visibleChannels.clear();
                                        Vector<String> temp1 = VlcMobileLivePlayerActivity.favouritesStore.getAll();
                                        for (String s : temp1) {
                                            if (Channel.channelsByName.get(s.substring(AppConfig.serverMessage.length())) != null) {
                                                visibleChannels.add(Channel.channelsByName.get(s.substring(AppConfig.serverMessage.length())));
                                            }
                                            Log.d("VlcMobileLivePlay", "onClick:1 " + s);
                                        }
                                        Log.d("VlcMobileLivePlay", "onClick: " + visibleChannels.size());

                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        categoryList.clearFocus();
                                        Toast.makeText(getBaseContext(), VlcMobileLivePlayerActivity.this.getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                        channelDialogOpen = false;
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        channelDialogOpen = false;
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            okButton.setText(VlcMobileLivePlayerActivity.this.getResources().getString(R.string.add));
                            favText.setText(VlcMobileLivePlayerActivity.this.getResources().getString(R.string.do_you_want_to_add_channel) + selectedChannelName + VlcMobileLivePlayerActivity.this.getResources().getString(R.string.to_favourite));
                            dialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // A name already stored is not added twice; the user gets
                                        // a toast instead.
                                        if (favouritesStore.getAll().contains(AppConfig.serverMessage + selectedChannelName)) {
                                            Toast.makeText(getBaseContext(), VlcMobileLivePlayerActivity.this.getResources().getString(R.string.channel_already_added), Toast.LENGTH_LONG).show();
                                            Log.d("ChannelDebug", "exists");
                                        } else {
                                            String dfs = AppConfig.serverMessage;
                                            Log.d("ChannelDebug", "channel is added to Db " + dfs.length() + " " + dfs + selectedChannelName);
                                            favouritesStore.add(AppConfig.serverMessage + selectedChannelName);
                                            Toast.makeText(getBaseContext(), VlcMobileLivePlayerActivity.this.getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                        }
                                        channelDialogOpen = false;
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        channelDialogOpen = false;
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        dialog.show();
                    }
                    return false;
                }
            });
            // Starts the 8-second EPG update loop after an initial 3-second delay.
            new Handler().postDelayed(epgUpdateRunnable, 3000);

            nextButton = findViewById(R.id.next);
            prevButton = findViewById(R.id.prev);
            backArrowLayout = findViewById(R.id.back_arrow_layout);
            backArrowImage = findViewById(R.id.back_arrow_iv);
            clockView = findViewById(R.id.text_clock);
            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            controlsHandler = new Handler();
            backArrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isFullscreen) {
                            exitFullscreen();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // Each press restarts the 5-second hide timer before switching, so the controls stay
            // visible while the user keeps zapping.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlsHandler.removeCallbacks(hideButtonsRunnable);
                    controlsHandler.postDelayed(hideButtonsRunnable, 5000);
                    nextChannel();
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controlsHandler.removeCallbacks(hideButtonsRunnable);
                    controlsHandler.postDelayed(hideButtonsRunnable, 5000);
                    previousChannel();
                }
            });
            final long[] lastClickTime = {System.currentTimeMillis()};
            // Outside fullscreen a touch enters fullscreen. In fullscreen, visible buttons only
            // get their hide timer restarted, while hidden buttons fade in and get a fresh
            // 5-second timer. Returning true consumes the touch.
            videoSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isFullscreen)
                        enterFullscreen();
                    else if (nextButton.isShown()) {
                        Log.d("ControlsDebug", "it is visible");
                        controlsHandler.removeCallbacks(hideButtonsRunnable);
                        controlsHandler.postDelayed(hideButtonsRunnable, 5000);
                    } else {
                        // Fade-in buttons
                        nextButton.startAnimation(fadeInAnim);
                        prevButton.startAnimation(fadeInAnim);
                        backArrowLayout.startAnimation(fadeInAnim);

                        nextButton.setVisibility(View.VISIBLE);
                        prevButton.setVisibility(View.VISIBLE);
                        backArrowLayout.setVisibility(View.VISIBLE);

                        // Auto-fade after 5 seconds
                        controlsHandler.postDelayed(hideButtonsRunnable, 5000);

                    }

                    return true;
                }
            });

            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only screens reporting exactly 480 or 560 dpi get these resizes; sizes are dp values
            // times density, e.g. 200 dp at density 3.0 is 600 px. exitFullscreen repeats the same
            // numbers to restore this windowed layout.
            if (metrics.densityDpi == 480) {
                // channel list
                ViewGroup.LayoutParams layoutParams2 = channelList.getLayoutParams();
                layoutParams2.width = (int) (200 * metrics.density);
                channelList.setLayoutParams(layoutParams2);

                // clock
                android.widget.RelativeLayout.LayoutParams lay = (android.widget.RelativeLayout.LayoutParams) clockView.getLayoutParams();
                lay.width = (int) (200 * metrics.density);
                lay.leftMargin = (int) (395 * metrics.density);
                clockView.setLayoutParams(lay);
                // video surface
                android.widget.RelativeLayout.LayoutParams lay1 = (android.widget.RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
                lay1.width = (int) (200 * metrics.density);
                lay1.height = (int) (106 * metrics.density);
                lay1.leftMargin = (int) (395 * metrics.density);
                videoSurface.setLayoutParams(lay1);

                // viewing channel text
                android.widget.RelativeLayout.LayoutParams lay2 = (android.widget.RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
                lay2.width = (int) (200 * metrics.density);
                lay2.leftMargin = (int) (395 * metrics.density);
                viewingChannelText.setLayoutParams(lay2);
            }
            if (metrics.densityDpi == 560) {

                //category list
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                layoutParams.width = (int) (190 * metrics.density);
                categoryList.setLayoutParams(layoutParams);
                // clock
                android.widget.RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams) clockView.getLayoutParams();
                layout.width = (int) (270 * metrics.density);
                layout.leftMargin = (int) (500 * metrics.density);
                clockView.setLayoutParams(layout);
                // channel list
                android.widget.RelativeLayout.LayoutParams layout2 = (android.widget.RelativeLayout.LayoutParams) channelList.getLayoutParams();
                layout2.width = (int) (275 * metrics.density);
                layout2.leftMargin = (int) (215 * metrics.density);
                channelList.setLayoutParams(layout2);
                //video surface
                android.widget.RelativeLayout.LayoutParams lay1 = (android.widget.RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
                lay1.width = (int) (270 * metrics.density);
                lay1.height = (int) (136 * metrics.density);
                lay1.leftMargin = (int) (500 * metrics.density);

                videoSurface.setLayoutParams(lay1);
                //viewing channel text
                android.widget.RelativeLayout.LayoutParams lay2 = (android.widget.RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();
                lay2.width = (int) (270 * metrics.density);
                lay2.leftMargin = (int) (500 * metrics.density);
                lay2.topMargin = (int) (190 * metrics.density);

                viewingChannelText.setLayoutParams(lay2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchButton = findViewById(R.id.live_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
    }

    public ImageButton searchButton;

    /**
     * Adds the base-plus-name key to recents only when it is not already there; a null store is
     * skipped.
     */
    public final void addRecentChannel(String channel) {
        try {
            if (recentsStore != null) {
                Vector<String> recents = recentsStore.getAll();
                if (!recents.contains(AppConfig.serverMessage + channel))
                    recentsStore.add(AppConfig.serverMessage + channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Read and cleared by playChannel: when true, the next non-null channel played also enters
     * fullscreen.
     */
    public boolean pendingFullscreen;

    /**
     * Stretches the surface to fill its parent with zero margins, moves focus from the lists to
     * the surface, and shows the info panel with its 5-second auto-hide.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.alignWithParent = true;

        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;

        layoutParams.rightMargin = 0;

        videoSurface.setLayoutParams(layoutParams);
        videoSurface.setFocusable(true);
        videoSurface.requestFocus();
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        isFullscreen = true;
        // A visible panel means a hide loop is already running, so only the timestamp is
        // refreshed; otherwise a new loop is started and the panel shown.
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInteractionTime = SystemClock.uptimeMillis();
        } else {
            controlsTimedOut = false;
            new Handler().postDelayed(hideInfoRunnable, 1000);
            lastInteractionTime = SystemClock.uptimeMillis();

            channelInfoLayout.setVisibility(View.VISIBLE);

        }
        notifyHomeActivity();
    }

    /**
     * Gates a category behind AppConfig.parentPassword. Empty or whitespace-only input shows a
     * toast; an exact match, compared without trimming, adds the category's channels to the
     * already cleared list and closes the dialog; any other input shows an error and keeps the
     * dialog open.
     */
    public void showPinDialog(final CategoryInfo categoryInfo) {
        try {
            final Dialog dialog = new Dialog(this);

            View dialogLayout = this.getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText lockEditText = dialogLayout.findViewById(R.id.lock_et);

            Button lockDialogOkBtn = dialogLayout.findViewById(R.id.lock_ok_button);
            Button lockDialogCancelBtn = dialogLayout.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lockDialogOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lockEditText.getText().toString().equals("") || lockEditText.getText().toString().trim().isEmpty()) {
                        Toast.makeText(VlcMobileLivePlayerActivity.this, VlcMobileLivePlayerActivity.this.getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else if (lockEditText.getText().toString().equals(AppConfig.parentPassword)) {
                        visibleChannels.addAll(categoryInfo.channels);
                        channelAdapter.notifyDataSetChanged();
                        channelList.invalidate();
                        channelList.setSelection(0);
                        if (dialog.isShowing())
                            dialog.dismiss();

                    } else {

                        Toast.makeText(VlcMobileLivePlayerActivity.this, VlcMobileLivePlayerActivity.this.getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            lockDialogCancelBtn.setOnClickListener(new View.OnClickListener() {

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
     * Wraps the base context with LocaleHelper so resources resolve in the chosen locale.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Restores the windowed layout: puts the list selection back on channelIndex unless
     * restoreSelection is set, resizes the surface and lists for the current density, returns
     * focus to the channel list and hides the overlay buttons.
     */
    public void exitFullscreen() {

        if (!restoreSelection) {
            try {
                if (channelIndex < visibleChannels.size())
                    channelList.setSelection(channelIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        restoreSelection = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi == 480) {
            ViewGroup.LayoutParams layoutParams = channelList.getLayoutParams();
            layoutParams.width = (int) (200 * metrics.density);
            channelList.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();

            layoutParams1.width = (int) (200 * metrics.density);
            layoutParams1.height = (int) (106 * metrics.density);
            layoutParams1.leftMargin = (int) (395 * metrics.density);
            layoutParams1.topMargin = (int) (50 * metrics.density);
            videoSurface.setLayoutParams(layoutParams1);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();

            layoutParams2.width = (int) (200 * metrics.density);
            layoutParams2.leftMargin = (int) (395 * metrics.density);
            viewingChannelText.setLayoutParams(layoutParams2);
        } else if (metrics.densityDpi == 560) {

            ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
            layoutParams.width = (int) (190 * metrics.density);
            categoryList.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
            layoutParams2.width = (int) (275 * metrics.density);
            layoutParams2.leftMargin = (int) (215 * metrics.density);
            channelList.setLayoutParams(layoutParams2);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            layoutParams1.width = (int) (270 * metrics.density);
            layoutParams1.height = (int) (136 * metrics.density);
            layoutParams1.leftMargin = (int) (500 * metrics.density);
            layoutParams1.topMargin = (int) (50 * metrics.density);
            videoSurface.setLayoutParams(layoutParams1);

            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) viewingChannelText.getLayoutParams();

            layoutParams3.width = (int) (270 * metrics.density);
            layoutParams3.leftMargin = (int) (500 * metrics.density);
            layoutParams3.topMargin = (int) (190 * metrics.density);

            viewingChannelText.setLayoutParams(layoutParams3);
        } else {

            // Densities other than 480 and 560 get a fixed 230 x 116 dp preview; only this branch
            // also hides the info panel.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            layoutParams1.width = (int) (230 * metrics.density);
            layoutParams1.height = (int) (116 * metrics.density);
            layoutParams1.leftMargin = (int) (430 * metrics.density);
            layoutParams1.topMargin = (int) (50 * metrics.density);
            channelInfoLayout.setVisibility(View.GONE);

            videoSurface.setLayoutParams(layoutParams1);


        }
        videoSurface.clearFocus();
        videoSurface.setFocusable(false);
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        isFullscreen = false;
        channelList.requestFocus();
        if (nextButton != null && prevButton != null && backArrowLayout != null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }
        notifyHomeActivity();

    }

    /**
     * A null URL does nothing. Otherwise the previous player is released first, so at most one
     * LibVLC instance exists, then a new LibVLC, MediaPlayer and Media are built, the output is
     * attached to the surface and playback starts.
     */
    public void startPlayback(final String originalUrl) {
        if (originalUrl != null) {
            releasePlayer();

            ArrayList<String> options = new ArrayList<>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            options.add("-vvv"); // verbosity
            options.add("--vout=android-display");
            libVlc = new LibVLC(this, options);

            // Surface
            surfaceHolder.setKeepScreenOn(true);

            // Media player

            // LibVLC sends one User-Agent, the last one set, so the browser string is set last.
            libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
            libVlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            mediaPlayer.setAspectRatio("16:9");

            final IVLCVout out = mediaPlayer.getVLCVout();
            out.setVideoView(videoSurface);
            out.setWindowSize(windowWidth, windowHeight);
            out.addCallback(this);
            out.attachViews(this);

            // The player holds its own reference after setMedia, so the local Media is released
            // right away.
            final Media media = new Media(libVlc, Uri.parse(originalUrl));

            mediaPlayer.setMedia(media);
            media.release();

            mediaPlayer.play();

        }
    }

    /**
     * Only tablets ask HomeActivity to hide the system UI again; phones skip the call.
     */
    public void notifyHomeActivity() {

        if (isTablet)
           HomeActivity.hideSystemUi(this);}

    /**
     * For request code 12219 the current channel is played again; if no channel was ever played,
     * playChannel receives null and does nothing.
     */
    @Override
    public void onActivityResult(int req, int res, Intent data) {
        Log.d("VlcMobileLivePlay", "onActivityResult req=" + req + ", res=" + res);
        if (req == 12219) {
            playChannel(currentChannel);
        }
    }

    /**
     * isDestroyed stops the EPG loop from rescheduling, and the player is released before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        surfaceHolder = null;
        isDestroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * In fullscreen, D-pad up goes to the next channel and down to the previous one, then falls
     * through to the default handling. Back in fullscreen first hides a visible info panel and
     * exits fullscreen on the next press; outside fullscreen it finishes the activity.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
            nextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
            previousChannel();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else exitFullscreen();
                return true;
            } else finish();
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves to the next visible channel; at the last one it replays the current channel instead.
     * Example: with 10 channels and channelIndex 9, the index stays 9 and the stream restarts. In
     * fullscreen the info panel is then shown or its timer refreshed.
     */
    public void nextChannel() {
        try {
            Channel channel;
            if (this.channelIndex + 1 < this.visibleChannels.size()) {
                this.channelIndex++;
                channel = this.visibleChannels.get(this.channelIndex);
            } else {
                channel = this.currentChannel;
            }
            playChannel(channel);
            if (this.isFullscreen) {
                if (this.channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    this.controlsTimedOut = false;
                    new Handler().postDelayed(this.hideInfoRunnable, 1000);
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                    this.channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors nextChannel: at index 0 or -1 the current channel is replayed rather than wrapping
     * around.
     */
    public void previousChannel() {
        try {
            Channel channel;
            if (this.channelIndex - 1 >= 0) {
                this.channelIndex--;
                channel = this.visibleChannels.get(this.channelIndex);
            } else {
                channel = this.currentChannel;
            }
            playChannel(channel);
            if (this.isFullscreen) {
                if (this.channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    this.controlsTimedOut = false;
                    new Handler().postDelayed(this.hideInfoRunnable, 1000);
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                    this.channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is torn down on every pause; afterwards libVlc is null, so tapping the current
     * channel reloads it through playChannel.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Blank input after trimming shows a toast and keeps the dialog open; otherwise the dialog
     * closes and the untrimmed text is passed to filterChannels.
     */
    public void showSearchDialog()
    {
        try {
            final Dialog dialog = new Dialog(this);

            View dialogLayout = this.getLayoutInflater().inflate(R.layout.live_mobile_search_dialog, null);

            final EditText lockEditText = dialogLayout.findViewById(R.id.search_et);

            Button lockDialogOkBtn = dialogLayout.findViewById(R.id.search_ok_button);
            Button lockDialogCancelBtn = dialogLayout.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lockDialogOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     if(lockEditText!=null && lockEditText.getText().toString().trim().isEmpty()){
                        Toast.makeText(VlcMobileLivePlayerActivity.this, VlcMobileLivePlayerActivity.this.getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    }
                    else{
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                searchChannels(VlcMobileLivePlayerActivity.this, lockEditText.getText().toString());
                            }

                }
            });

            lockDialogCancelBtn.setOnClickListener(new View.OnClickListener() {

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
     * Static entry point that runs filterChannels on the given activity.
     */
    public static void searchChannels(VlcMobileLivePlayerActivity vlcMobileLivePlayerActivity, String searchItem) {
        vlcMobileLivePlayerActivity.filterChannels(searchItem);
    }
}
