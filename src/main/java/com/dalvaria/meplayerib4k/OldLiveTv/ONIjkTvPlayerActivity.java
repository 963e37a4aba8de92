/*
 * Runs a live-TV screen with a category list, a channel list, an IjkVideoView player, a short EPG
 * list and an info banner, and switches between a windowed browse layout and full screen. Playing
 * a channel goes through playChannel: it saves last-played and history entries, then starts a
 * UrlResolverTask thread that follows one HTTP redirect and calls playUrl on the UI thread only if
 * that URL is still the current one. Programme data comes from get_short_epg requests sent through
 * Volley and fills the shared epgItems vector, the banner texts and the progress bars. Several
 * Runnables act as debouncers, each keyed on a SystemClock.uptimeMillis timestamp and a visible
 * placeholder image or banner; progressRunnable and clockRunnable keep reposting themselves until
 * isDestroyed is set. onCreate must run first: it finds the views, creates the stores and
 * adapters, wires every listener and ends with restoreLastState.
 */
package com.dalvaria.meplayerib4k.OldLiveTv;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.UiModeManager;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.ResolutionFormatter;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.CategoryAdapterTv;
import app.settings.adapter.ChannelListAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.adapter.EpgAdapterTv;
import app.settings.listener.SearchClickListener;
import app.settings.listener.SearchDelayRunnable;
import app.settings.listener.SearchKeyListener;
import app.settings.model.CategoryInfo;
import app.settings.model.Channel;
import app.settings.model.EpgItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.store.LastPlayedStore;
import app.util.StringUtils;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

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

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ONIjkTvPlayerActivity extends AppCompatActivity {
    /**
     * Display height in pixels from the default display. onCreate snaps values between 1000 and
     * 1400 to 1080 and values between 650 and 800 to 720, so 1104 becomes 1080. Because the field
     * is static, the last onCreate to run sets it for every reader.
     */
    public static int screenHeight;
    /**
     * Display width in pixels, snapped the same way by onCreate: values between 1850 and 2000
     * become 1920 and values between 1200 and 1350 become 1280, so 1904 is stored as 1920.
     */
    public static int screenWidth;
    /**
     * Shared by all instances. onCreate creates a FavouritesStore only while this is still null,
     * so a recreated activity reuses the existing store. Its keys are AppConfig.serverMessage
     * followed by a channel name.
     */
    public static FavouritesStore favourites = null;
    /**
     * Date pattern for dateFormat and dateFormatter. todayDate is formatted with it at the start
     * of each EPG request and handed to EpgItem.parse.
     */
    public static String dateFormatPattern = "yyyy-MM-dd";
    /**
     * 24-hour pattern shared by epgParser, timeParser, timeFormat and timeFormatter, so a time is
     * written "21:05". progressRunnable compares EPG end times against timeParser output, and that
     * only matches when EpgItem uses this same form.
     */
    public static String timeFormatPattern = "HH:mm";

    static {
        new LinkedList<>();
    }

    public UiModeManager uiModeManager;
    /**
     * A fresh Calendar is taken at the start of every EPG request and handed to EpgItem.parse; the
     * next request replaces it rather than reusing it.
     */
    public Calendar epgCalendar;
    public DateTimeFormatter dateFormatter;
    public Calendar nowCalendar;
    /**
     * Full label of the playing channel's current programme: start + " - " + end + five spaces +
     * title, for example "20:00 - 21:30     News". It is null until a response sets it.
     */
    public String currentProgramLabel;
    /**
     * Title and time range of the following programme, taken from the second EPG entry. Both stay
     * null when the response has fewer than two entries, and the next-programme views are then
     * blanked.
     */
    public String nextTitle;
    public String nextTimeRange;
    public TextView categoryText;
    /**
     * Channel whose stream playChannel last started. replayRunnable, playingSampleRunnable,
     * progressRunnable and onRestart all work on this channel, whatever is highlighted in the
     * list.
     */
    public Channel playingChannel;
    /**
     * Channel highlighted in channelList. The list's selection listener sets it, and every
     * category load sets it to the first channel.
     */
    public Channel selectedChannel;
    public ListView channelList;
    /**
     * While true, onRestart leaves playback stopped. onCreate and onActivityResult set it back to
     * false.
     */
    public boolean skipRestore;
    public Button searchButton;
    public HistoryStore history;
    public IjkVideoView videoView;
    public ListView categoryList;
    /**
     * The single Vector behind channelAdapter. Category, favourite, history and search views all
     * clear and refill this same instance, so notifyDataSetChanged is enough to show a new list.
     * The restore methods and loadDefaultCategory also wrap it in a new adapter.
     */
    public Vector<Channel> channels = new Vector<>();
    public RelativeLayout topLayout;
    public TextView descriptionText;
    public TextView programTitleText;
    public LastPlayedStore lastPlayed;
    /**
     * One-shot flag. While it is true, exitFullScreen does not move the list selection to
     * selectedChannelIndex, and exitFullScreen always resets it to false.
     */
    public boolean keepListSelection = false;
    public TextView nextTitleText;
    public TextView nextTimeText;
    /**
     * Row of categoryList last chosen. Row 0 is Favourite, row 1 is History, and any row p from 2
     * on opens AppData.categories.get(p - 2).
     */
    public int selectedCatIndex;
    public String categoryId;
    public String categoryTitle;
    /**
     * uptimeMillis of the latest category selection; categoryLoadRunnable waits until 500 ms have
     * passed since this.
     */
    public long catSelectedAt;
    /**
     * Set once categoryLoadRunnable has loaded a category, which ends its 100 ms polling.
     */
    public boolean catSampleHidden;
    /**
     * False until categoryList's first selection callback. That first callback only sets this flag
     * and loads nothing.
     */
    public boolean catSelectionSeen;
    /**
     * Placeholder shown while a category load is pending. Its visibility also marks that
     * categoryLoadRunnable is already polling.
     */
    public ImageView sampleImage;
    public ProgressCalculator progressCalc;
    /**
     * Progress of a current programme on a 0 to 100 scale. It is written both from the playing
     * channel's EPG (showProgress) and from the highlighted channel's short EPG (updateProgress).
     */
    public SeekBar progressBar;
    /**
     * Progress of the playing channel only, on a 0 to 100 scale. showProgress writes it,
     * progressRunnable rewrites it every 8 seconds, and playChannel resets it to 0.
     */
    public SeekBar progressBar2;
    /**
     * Start, end and now as HH:mm strings from the latest progress computation; each of the three
     * progress paths overwrites them.
     */
    public String startText;
    public String endText;
    public String nowText;
    public LinearLayout forwardBackwardLayout;
    public String currentProgram;
    public String currentDescription;
    public String currentTitle;
    public String currentTimeRange;

    /**
     * Number of rows in channels, shown as the second number of the "(position / count)" text.
     */
    public int channelCount;
    public TextView resolutionText;
    public String resolutionLabel;
    /**
     * True while the video fills the screen. The lists are unfocusable then, and D-pad up and down
     * switch channels through onKeyDown.
     */
    public boolean isFullScreen;
    /**
     * Formatters created in onCreate. The java.time ones are created only on API 26 and later.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public DateTimeFormatter timeFormatter;
    /**
     * Server zone from AppConfig.timeZone and the device's default zone; both are handed to
     * EpgItem.parse for every entry.
     */
    public ZoneId serverZoneId;
    public ZoneId deviceZoneId;

    public boolean listLoading;
    /**
     * Length in milliseconds of the playing channel's current programme, as computed by
     * progressRunnable.
     */
    public long durationMs;

    /**
     * Which special list channels holds. The long-press dialog reads these flags to offer removal
     * from favourites or history instead of add or remove.
     */
    public boolean isFavouriteList = false;
    public boolean isHistoryList = false;

    /**
     * Label and description of the highlighted channel's first EPG entry, filled by the short EPG
     * requests; null means there was no entry.
     */
    public String shortProgramLabel = null;

    public String shortDescription = null;

    /**
     * Name of the channel whose long-press dialog is open. The dialog's buttons read it and build
     * the store key as AppConfig.serverMessage + name.
     */
    public String pendingChannelName = "";
    /**
     * True from a long press until a dialog button is pressed, or for 800 ms when an adult
     * category blocks the dialog. channelList's click listener ignores clicks meanwhile.
     */
    public boolean isLongPressing = false;

    /**
     * One-based position of the highlighted row, so the third row shows "(3 / count)".
     */
    public int channelPosition = 0;
    /**
     * Copied from AppConfig.iboDomain and AppConfig.macAddress in onCreate and placed in the
     * stream URL that playChannel builds.
     */
    public String username;
    public String password;

    /**
     * Created on first use by whichever EPG request runs first, then reused.
     */
    public RequestQueue requestQueue;

    public TextView viewingChannelText;
    public TextView channelCountText;
    /**
     * Info banner shown in full screen when the channel changes; infoHideRunnable hides it five
     * seconds after the last change.
     */
    public View channelInfoLayout;
    public ImageView channelLogo;
    public TextView channelNameText;
    public TextView channelProgramText;
    public TextView currentTimeText;
    /**
     * Non-focusable list showing the entries held in epgItems, at most two.
     */
    public ListView shortEpgList;
    public EpgAdapter epgAdapter;
    public EpgAdapterTv epgAdapterTv;
    /**
     * Layout around the video. It is stretched and shrunk together with the video and hidden once
     * rendering or audio starts.
     */
    public RelativeLayout videoViewLayout;
    /**
     * Set by the error listener and cleared by playChannel. While it is set, a completion event
     * does not queue another replay.
     */
    public boolean playbackError;
    /**
     * The only Handler used for replayRunnable, so removeCallbacks on it cancels every pending
     * replay. The other Runnables are posted through new Handler objects and stop through their
     * own flags.
     */
    public Handler handler = new Handler();
    public boolean isTablet;

    /**
     * uptimeMillis of the last D-pad up or down in channelList; epgKeyRunnable fires once 700 ms
     * pass without a newer press.
     */
    public long keyPressTime;
    /**
     * Set when epgKeyRunnable has sent its request, which ends its polling.
     */
    public boolean keyPressHandled;
    /**
     * Direction markers compared by equals in epgKeyRunnable; lastKeyMarker holds the marker of
     * the latest key press.
     */
    public String keyUpMarker = "keyUpPress";
    public String keyDownMarker = "keyDownPress";
    public String lastKeyMarker = "";
    /**
     * Set in onDestroy. It stops clockRunnable and progressRunnable from posting themselves again.
     */
    public boolean isDestroyed;
    /**
     * uptimeMillis when the info banner was last shown or refreshed; infoHideRunnable hides it
     * once five seconds have passed since then.
     */
    public long infoShownAt;
    public boolean infoHidden = false;
    /**
     * Placeholder shown while a D-pad EPG load is pending. Its visibility doubles as the marker
     * that epgKeyRunnable is already polling.
     */
    public ImageView epgSampleImage;

    // Loads the short EPG of the highlighted channel once the D-pad has rested on it for 700 ms
    public Runnable epgKeyRunnable = new Runnable() {

        @Override
        public void run() {
            try {

                // Each key press moves keyPressTime forward while this runnable polls every 100
                // ms. With presses at 0, 300 and 600 ms, the poll at 1300 ms sees exactly 700 and
                // waits; the poll at 1400 ms sees 800 and loads the EPG once, for the row
                // highlighted at that moment.
                if (SystemClock.uptimeMillis() - keyPressTime > 700) {
                    // The wait is marked finished before the request, so no further poll is
                    // posted, and hiding the image lets the next key press start a new wait.
                    keyPressHandled = true;
                    epgSampleImage.setVisibility(View.GONE);
                    try {
                        if (lastKeyMarker.equals(keyDownMarker)) {
                            if (channelList == null) {
                                return;
                            }
                            // getSelectedItemPosition returns ListView.INVALID_POSITION, -1, when
                            // no row is selected. channels.get(-1) then throws, and the catch ends
                            // this run without a request.
                            int pos = channelList.getSelectedItemPosition();
                            // On API 26 and later, EPG entries are parsed with the java.time zone
                            // ids set in onCreate. Older versions go through requestShortEpgLegacy
                            // and the HH:mm epgParser.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (channels != null && !channels.isEmpty() && pos < channels.size()) {
                                    // For stream id 1234 the query ends in
                                    // "&action=get_short_epg&stream_id=1234&limit=50".
                                    // AppConfig.iboDomain is sent as the username and
                                    // AppConfig.macAddress as the password.
                                    String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + channels.get(pos).streamId + "&limit=50";

                                    requestShortEpg(url, channels.get(pos));
                                } else {
                                    return;
                                }
                            } else {
                                if (channels != null && !channels.isEmpty() && pos < channels.size()) {
                                    String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + channels.get(pos).streamId + "&limit=50";
                                    requestShortEpgLegacy(url, channels.get(pos));
                                } else {
                                    return;
                                }
                            }
                        } else {
                            if (channelList == null) {
                                return;
                            }
                            // For the up key, the same request is built but guarded by pos >= 0
                            // instead of pos < channels.size(). A position past the end throws
                            // inside the try and is caught.
                            int pos = channelList.getSelectedItemPosition();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (channels != null && !channels.isEmpty() && pos >= 0) {
                                    String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + channels.get(pos).streamId + "&limit=50";

                                    requestShortEpg(url, channels.get(pos));
                                } else {
                                    return;
                                }
                            } else {
                                if (channels != null && !channels.isEmpty() && pos >= 0) {
                                    String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + channels.get(pos).streamId + "&limit=50";

                                    requestShortEpgLegacy(url, channels.get(pos));
                                } else {
                                    return;
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!keyPressHandled) {
                        // Too soon after the last press: poll again in 100 ms, unless this wait
                        // has already fired.
                        new Handler().postDelayed(this, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Placeholder shown while the playing channel's EPG load is pending; its visibility marks that
     * playingSampleRunnable is polling.
     */
    public ImageView playingSampleImage;
    /**
     * uptimeMillis of the latest playChannel call; the EPG load waits until 700 ms after it.
     */
    public long playingSampleShownAt;
    public boolean playingSampleHidden;
    // Loads the EPG of the playing channel once channel switching has settled for 700 ms
    public Runnable playingSampleRunnable = new Runnable() {

        @Override
        public void run() {
            try {

                // Same 700 ms debounce as epgKeyRunnable, keyed on channel changes. playChannel
                // refreshes playingSampleShownAt on each switch, so zapping through several
                // channels loads the EPG only for the channel where it stops.
                if (SystemClock.uptimeMillis() - playingSampleShownAt > 700) {
                    // Polling stops and the placeholder hides, so the next playChannel starts a
                    // new wait.
                    playingSampleHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Full EPG request for playingChannel. It fills the banner, the
                            // next-programme fields and both progress bars.
                            String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + playingChannel.streamId + "&limit=50";
                            requestEpg(url, playingChannel);
                        } else {
                            String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + playingChannel.streamId + "&limit=50";
                            requestEpgLegacy(url, playingChannel);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!playingSampleHidden) {
                        new Handler().postDelayed(this, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Restarts the playing channel. It is posted on handler after buffering stalls, errors and
     * stream completion, and playChannel, onPause and onDestroy cancel it.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };

    /**
     * Index in channels of the channel played from the list, moved by nextChannel and
     * previousChannel. It is -1 until something is played, so the first nextChannel goes to index
     * 0.
     */
    public int selectedChannelIndex = -1;

    // Loads the selected category once the category selection has settled for 500 ms
    public Runnable categoryLoadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // 500 ms debounce on category selection, polled every 100 ms like epgKeyRunnable.
                // Scrolling through categories loads only the category where the selection comes
                // to rest.
                if (SystemClock.uptimeMillis() - catSelectedAt > 500) {
                    catSampleHidden = true;
                    sampleImage.setVisibility(View.GONE);
                    try {
                        // Nothing loads in full screen. The finished flag is already set, so the
                        // category stays unloaded until the next selection.
                        if (isFullScreen) {
                            return;
                        }
                        listLoading = true;
                        // Channels are cleared before the branch, so an adult category that asks
                        // for a PIN leaves the channel list empty until the right PIN is entered.
                        channels.clear();
                        if (selectedCatIndex == 0) {
                            categoryId = "0";
                            categoryTitle = "Favourite";
                            AppData.favouriteNames.clear();
                            isFavouriteList = true;
                            isHistoryList = false;
                            // Favourites are listed in store order, and AppData.favouriteNames is
                            // rebuilt from the same matches.
                            Vector<String> favIds = favourites.getAll();
                            for (String id : favIds) {
                                try {
                                    // Favourite and history entries are stored as
                                    // AppConfig.serverMessage + channel name. Entries saved under
                                    // another baseUrl are skipped, and the rest of the key is
                                    // looked up by name. For example, baseUrl + "News 24" resolves
                                    // to the channel named "News 24"; names no longer in
                                    // Channel.channelsByName are dropped.
                                    if (id.startsWith(AppConfig.serverMessage)) {
                                        if (Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())) != null) {
                                            channels.add(Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (selectedCatIndex == 1) {
                            categoryId = "1";
                            categoryTitle = "History";
                            isFavouriteList = false;
                            isHistoryList = true;
                            Vector<String> favIds = history.getAll();
                            // History is read from last to first, so the most recently added
                            // channel is listed first. A channel keeps its first position because
                            // addToHistory skips keys it already holds.
                            for (int i = favIds.size() - 1; i >= 0; i--) {
                                String id = favIds.get(i);
                                if (id.startsWith(AppConfig.serverMessage)) {
                                    if (Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())) != null) {
                                        channels.add(Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }

                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            isFavouriteList = false;
                            isHistoryList = false;
                            Log.d("OExoTvPlayerAct", "run: else called...");
                            // Rows from 2 on map to AppData.categories shifted by two, so row 5
                            // opens AppData.categories.get(3).
                            CategoryInfo catToOpen = AppData.categories.get(selectedCatIndex - 2);
                            categoryId = catToOpen.id;
                            categoryTitle = catToOpen.name;

                            // The test runs on the lower-cased name, so "ADULTS", "Adult Movies"
                            // and "Top XXX" all require the PIN. showPinDialog fills channels only
                            // after a matching PIN.
                            if (categoryTitle.toLowerCase().contains("adults") || catToOpen.name.toLowerCase().contains("adult") || catToOpen.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(catToOpen);
                            } else {
                                channels.addAll(catToOpen.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                        try {
                            // selectedChannel follows the first row of the new list; with an empty
                            // list it keeps the previous channel.
                            if (!channels.isEmpty())
                                selectedChannel = channels.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // channelPosition is not reset here, so the text pairs the position
                            // from the previous list with the new count, for example "(7 / 40)".
                            channelCount = channels.size();
                            if (channelCountText != null)
                                channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!catSampleHidden) {
                        new Handler().postDelayed(this, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Writes the current HH:mm into dateTimeText every 20 seconds until isDestroyed is set.
     * onCreate sets the initial time and posts the first run 20 seconds later.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar mdformat = Calendar.getInstance();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                if (dateTimeText != null)
                    dateTimeText.setText(sdf.format(mdformat.getTime()));
                if (!isDestroyed) {
                    new Handler().postDelayed(this, 20000);
                }
            } catch (Exception e) {
                Log.d("PlayerDebug", "Exception in setTime");
            }
        }
    };

    // Hides the channel info banner after five seconds without channel changes
    public Runnable infoHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Checks once a second. Each channel change or full-screen entry moves
                // infoShownAt, so the banner stays until five seconds after the last such event.
                if (SystemClock.uptimeMillis() - infoShownAt > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    hideInfo();
                } else if (!infoHidden) {
                    new Handler().postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Up to two parsed EPG entries, current then next, shared by the EPG list adapters and
     * progressRunnable. Every EPG request clears and refills it, so the last response to arrive,
     * whether for the playing or the highlighted channel, decides what both of them see.
     */
    public Vector<EpgItem> epgItems = new Vector<>();
    /**
     * HH:mm parser handed to EpgItem.parseLegacy on versions below API 26.
     */
    public SimpleDateFormat epgParser = new SimpleDateFormat(timeFormatPattern);
    /**
     * HH:mm parser and formatter for every progress computation. Parsed times all fall on the same
     * epoch day, so only their differences carry meaning.
     */
    public SimpleDateFormat timeParser = new SimpleDateFormat(timeFormatPattern);
    public TextView dateTimeText;
    public String todayDate;

    /**
     * Adapter over channels. restoreLastState, restoreFavourites, restoreHistory or
     * loadDefaultCategory creates it; everything else uses it through notifyDataSetChanged.
     */
    public ChannelListAdapter channelAdapter;

    /**
     * Passed with the default display to StringUtils.displayLog in onCreate; most
     * HomeActivity.isTvDevice checks here read its densityDpi.
     */
    public DisplayMetrics displayMetrics;

    /**
     * Read and cleared by playChannel. When it is set, the next channel played also enters full
     * screen; every call, even with null, clears it.
     */
    public boolean showFullScreenPending;

    // Refreshes the programme progress every 8 seconds and reloads the EPG when the current programme ends
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // Works only when a channel is playing and an EPG entry is known; otherwise it
                // just reschedules itself.
                if (playingChannel != null && epgItems != null && !epgItems.isEmpty()) {
                    Calendar cal = Calendar.getInstance();

                    // Match at minute resolution: when the current programme's end time equals the
                    // present HH:mm, the EPG is requested again. With an 8 s tick, several ticks
                    // can fall in that minute, and each one sends a request until a response
                    // replaces the first entry.
                    if (epgItems.get(0).endTime.equalsIgnoreCase(timeParser.format(cal.getTime()))) {
                        Log.d("OExoTvPlayerAct", "run: update please...");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String url = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + playingChannel.streamId + "&limit=50";
                            requestEpg(url, playingChannel);
                        } else {
                            String fullUrl = AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + playingChannel.streamId + "&limit=50";
                            requestEpgLegacy(fullUrl, playingChannel);
                        }
                    }

                    if (!epgItems.isEmpty()) {
                        // The progress below uses epgItems[0] as it stands now. A reload sent
                        // above changes it only once its response arrives.
                        startText = String.valueOf(epgItems.get(0).startTime);
                        nowText = timeParser.format(cal.getTime());
                        endText = String.valueOf(epgItems.get(0).endTime);

                        Date date2 = timeParser.parse(startText);
                        Date date1 = timeParser.parse(nowText);
                        Date date3 = timeParser.parse(endText);
                        int progress;
                        if ((startText.contains("PM") || startText.contains("pm")) && (nowText.contains("AM") || nowText.contains("am"))) {
                            // the programme started before midnight and it is now past midnight
                            long difference = date2.getTime() - date1.getTime();
                            int noOfHours = (int) (difference / 3600000);
                            int noOfMinutes = (int) (difference / 60000) % 60;
                            long noOfSeconds = (int) (difference / 1000) % 60;
                            String timeDiff = noOfHours + ":" + noOfMinutes + ":" + noOfSeconds;
                            long elapsedSeconds = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(noOfHours), TimeUnit.MINUTES.toSeconds(noOfMinutes), noOfSeconds, 86400);

                            long differenceNow = date3.getTime() - date2.getTime();
                            int noOfHoursNow = (int) (differenceNow / 3600000);
                            int noOfMinutesNow = (int) (differenceNow / 60000) % 60;
                            long noOfSecondsNow = (int) (differenceNow / 1000) % 60;
                            long durationMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(noOfHoursNow), TimeUnit.MINUTES.toSeconds(noOfMinutesNow), noOfSecondsNow, 86400, 1000);

                            durationMs = durationMillis;
                            progress = progressCalc.calculate(elapsedSeconds * 1000, durationMillis);
                        } else {
                            // Elapsed time is now minus start on the same day. Trace with start
                            // 23:30, end 00:30 and now 00:10: the difference is minus 23 h 20 min
                            // and the end is before the start, so one day is added, leaving 40
                            // min, or 2400 elapsed seconds.
                            long difference = date1.getTime() - date2.getTime();
                            if (difference < 0 && date3.before(date2)) {
                                // the programme started before midnight and it is now past midnight
                                difference += TimeUnit.DAYS.toMillis(1);
                            }
                            // The difference is split into whole hours, minutes within the hour
                            // and seconds within the minute, then turned back into seconds: 45 min
                            // 30 s gives 0, 45 and 30, or 2730 seconds.
                            int noOfHours = (int) (difference / 3600000);
                            int noOfMinutes = (int) (difference / 60000) % 60;
                            long noOfSeconds = (int) (difference / 1000) % 60;
                            String timeDiff = noOfHours + ":" + noOfMinutes + ":" + noOfSeconds;
                            long elapsedSeconds = TimeUnit.HOURS.toSeconds(noOfHours) + TimeUnit.MINUTES.toSeconds(noOfMinutes) + noOfSeconds;

                            // Programme length is end minus start, split the same way and summed
                            // by StringUtils.sumMillis with a factor of 1000. For 20:00 to 21:30
                            // the parts passed are 3600, 1800 and 0 seconds.
                            long differenceNow = date3.getTime() - date2.getTime();
                            int noOfHoursNow = (int) (differenceNow / 3600000);
                            int noOfMinutesNow = (int) (differenceNow / 60000) % 60;
                            long noOfSecondsNow = (int) (differenceNow / 1000) % 60;
                            long durationMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(noOfHoursNow), TimeUnit.MINUTES.toSeconds(noOfMinutesNow), noOfSecondsNow, 1000);

                            // A negative sum marks a programme that ends after midnight. "24:00"
                            // parses leniently as the next day's 00:00, so for 23:30 to 00:30
                            // there are 30 min before midnight and 30 min after, a 60 min length.
                            if (durationMillis < 0) {
                                // the programme ends after midnight
                                Date midnight = timeParser.parse("24:00");
                                Date dayStart = timeParser.parse("00:00");
                                long beforeMidnight = midnight.getTime() - date2.getTime();
                                long wrappedDuration = date3.getTime() - dayStart.getTime() + beforeMidnight;
                                durationMs = wrappedDuration;
                                progress = progressCalc.calculate(elapsedSeconds * 1000, wrappedDuration);
                            } else {
                                durationMs = durationMillis;
                                progress = progressCalc.calculate(elapsedSeconds * 1000, durationMillis);
                            }
                        }

                        // Only the playing channel's bar is written here; progressBar is left to
                        // the EPG responses.
                        progressBar2.setProgress(progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reposted every 8 s, even after an exception, until onDestroy sets isDestroyed. It
            // goes through a new Handler, so handler.removeCallbacks does not cancel it.
            if (!isDestroyed) {
                new Handler().postDelayed(this, 8000);
            }
        }
    };

    /**
     * Rebuilds the screen from the LastPlayedStore entry. The Favourite and History names hand
     * over to restoreFavourites and restoreHistory. Any other category id is looked up with
     * CategoryInfo.getCategoryById, and the channel with the saved name is played in full screen.
     * Each path after the missing-value check that finds no category or channel ends in
     * loadDefaultCategory.
     */
    public final void restoreLastState() {
        try {
            channels.clear();
            String savedCatId = lastPlayed.getCategoryId();
            if (savedCatId != null && !savedCatId.isEmpty()) {
                Log.d("OExoTvPlayerAct", "onCreate: reload...");
                String catId = lastPlayed.getCategoryId();
                String catName = lastPlayed.getCategoryName();
                String chName = lastPlayed.getChannelName();
                // Returns without loading any category when the category name or channel name is
                // missing even though a category id was saved; channels was already cleared above.
                if (catId == null || catId.isEmpty() || catName == null || catName.isEmpty() || chName == null || chName.isEmpty()) {
                    return;
                }

                Log.d("OExoTvPlayerAct", "onCreate: " + catId);
                Log.d("OExoTvPlayerAct", "onCreate: " + catName);
                Log.d("OExoTvPlayerAct", "onCreate: " + chName);

                // The special lists are recognised by name, ignoring case, and rebuilt from their
                // stores rather than through CategoryInfo.
                if (catName.equalsIgnoreCase("Favourite")) {
                    restoreFavourites(chName);
                    return;
                } else if (catName.equalsIgnoreCase("History")) {
                    restoreHistory(chName);
                    return;
                }
                CategoryInfo catToOpen = CategoryInfo.getCategoryById(catId);
                if (catToOpen != null) {
                    channels.addAll(catToOpen.channels);
                    channelCount = catToOpen.channels.size();
                    categoryId = catToOpen.id;
                    categoryTitle = catToOpen.name;
                    // Picks the TV row layout or the phone row layout by the same
                    // HomeActivity.isTvDevice test that onCreate used for the screen layout.
                    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                    if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);

                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);
                    if (channels != null) {
                        int selectedIndex = -1;
                        // First exact, case-sensitive name match wins. A channel whose name
                        // changed is not found, and the default category loads instead.
                        for (int i = 0; i < channels.size(); i++) {
                            Channel ch = channels.get(i);
                            if (ch.name.equals(chName)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        if (selectedIndex != -1) {
                            Log.d("OExoTvPlayerAct", "onCreate channel index: " + selectedIndex);
                            selectedChannelIndex = selectedIndex;
                            categoryText.setText("" + catToOpen.name);
                            try {
                                channelPosition = selectedIndex + 1;
                                channelCount = channels.size();
                                if (channelCountText != null)
                                    channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Finds the category's row by name in AppData.categoryNames(); -1
                            // leaves the category list selection as it is.
                            int catIndex = AppData.categoryNames().indexOf(catName);
                            Log.d("OExoTvPlayerAct", "onCreate: cat index: " + catIndex);
                            if (catIndex != -1) {
                                categoryList.setSelection(catIndex);
                            }
                            Channel rch = channels.get(selectedIndex);
                            if (rch != null) {
                                channelList.setSelection(selectedIndex);
                                // Full screen is entered before playChannel, so the banner timer
                                // starts together with the restored channel.
                                enterFullScreen();
                                playChannel(rch);
                                return;
                            } else {
                                Log.d("OExoTvPlayerAct", "Fresh Load: 1");
                            }
                        } else {
                            Log.d("OExoTvPlayerAct", "Fresh Load: 2");
                        }
                    } else {
                        Log.d("OExoTvPlayerAct", "Fresh Load: 3");
                    }
                } else {
                    Log.d("OExoTvPlayerAct", "Fresh Load: 4");
                }
            } else {
                Log.d("OExoTvPlayerAct", "Fresh Load: 5");
            }
            loadDefaultCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the playing channel's EPG. On response it fills epgItems with the first two
     * entries, sets the banner, next-programme and detail texts and both progress bars, and stores
     * the current title on the channel. synchronized covers only building and queueing the
     * request; the response listener runs later, outside the lock. Uses EpgItem.parse with the
     * zone ids and formatters that onCreate sets only on API 26 and later.
     */
    public final synchronized void requestEpg(String url, Channel channelloc) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();

            // todayDate is the device's current date in yyyy-MM-dd, passed to EpgItem.parse for
            // every entry of this response.
            todayDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null)
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            // Cleared before the request so values from the previous channel never mix with this
            // response. A failed or empty response leaves them null, and the views are then
            // blanked.
            currentProgramLabel = null;
            currentDescription = null;
            currentTitle = null;
            currentTimeRange = null;
            nextTitle = null;
            nextTimeRange = null;
            currentProgram = "";
            Request<String> jsonObjectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String responseString = response;
                    try {
                        // The java.time types behind EpgItem.parse exist only from API 26, so
                        // older versions do nothing here; they use requestEpgLegacy instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray jsonSeriesArray = jsonObject.getJSONArray("epg_listings");
                            epgItems.clear();
                            for (int j = 0; j < jsonSeriesArray.length(); j++) {
                                EpgItem epgItem = EpgItem.parse(jsonSeriesArray.getJSONObject(j), serverZoneId, deviceZoneId, epgCalendar, timeFormatter, todayDate, dateFormatter);

                                if (epgItem != null) {
                                    // Only JSON indexes 0 and 1 are used: index 0 sets the
                                    // current-programme fields and progress, index 1 the
                                    // next-programme fields. The loop breaks at the first non-null
                                    // entry from index 2 on, and entries that parse to null are
                                    // skipped without ending it.
                                    if (j <= 1) {
                                        epgItems.add(epgItem);
                                        if (j == 0) {
                                            currentProgramLabel = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                            currentDescription = epgItem.description;
                                            currentTitle = epgItem.title;
                                            currentTimeRange = epgItem.startTime + " - " + epgItem.endTime;
                                            showProgress(epgItem);
                                        }
                                        if (j == 1) {
                                            nextTitle = epgItem.title;
                                            nextTimeRange = epgItem.startTime + " - " + epgItem.endTime;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            // Both adapters wrap epgItems; only the one created for this device
                            // type exists.
                            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                epgAdapterTv.notifyDataSetChanged();
                            else
                                epgAdapter.notifyDataSetChanged();
                            shortEpgList.invalidate();

                            // Without a current title or time range, the banner texts and both
                            // bars are cleared. Otherwise the banner shows the title and range.
                            if (channelProgramText == null || currentTimeText == null || currentTitle == null || currentTimeRange == null) {
                                currentProgram = currentTitle;
                                channelProgramText.setText("");
                                currentTimeText.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                if (progressBar2 != null) {
                                    progressBar2.setProgress(0);
                                }
                            } else {
                                channelProgramText.setText(currentTitle);
                                currentTimeText.setText(currentTimeRange);
                                currentProgram = currentTitle;
                            }

                            // The next-programme views are blanked when the response gave no
                            // usable second entry.
                            if (nextTitleText == null || nextTimeText == null || nextTitle == null || nextTimeRange == null) {
                                nextTitleText.setText("");
                                nextTimeText.setText("");
                            } else {
                                nextTitleText.setText(nextTitle);
                                nextTimeText.setText(nextTimeRange);
                            }

                            // The full label and description fill the detail views, and are
                            // blanked when the first entry is missing.
                            if (programTitleText == null || currentProgramLabel == null) {
                                programTitleText.setText("");
                            } else {
                                programTitleText.setText(currentProgramLabel);
                            }

                            if (descriptionText == null || currentDescription == null) {
                                descriptionText.setText("");
                            } else {
                                descriptionText.setText(currentDescription);
                            }

                            // The current title is written onto the Channel object itself, so that
                            // instance keeps it after this response; the channel list is then
                            // redrawn.
                            try {
                                if (channelloc != null) {
                                    if (channelAdapter != null) {
                                        channelloc.currentProgram = currentProgram;
                                        channelAdapter.notifyDataSetChanged();
                                    }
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
            // 4000 ms timeout, no retries and a backoff multiplier of 1, so a slow server yields
            // one error after about 4 s. Caching is off, so every call goes to the server.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as requestEpg, for the highlighted channel. It fills only epgItems,
     * programTitleText, descriptionText and progressBar, and writes the progress and title onto
     * the given Channel; the banner, next-programme views and progressBar2 are left alone. An
     * empty epg_listings array clears these texts and the channel's currentProgram.
     */
    public final synchronized void requestShortEpg(String url, Channel channelloc) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();

            todayDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null)
                requestQueue = RequestQueueFactory.newRequestQueue(this);

            shortProgramLabel = null;
            shortDescription = null;
            currentProgram = "";
            Request<String> jsonObjectRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String responseString = response;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    JSONArray jsonSeriesArray = jsonObject.getJSONArray("epg_listings");

                                    epgItems.clear();
                                    // No listings: clear the detail texts, the bar and the
                                    // channel's stored title, and redraw both lists.
                                    if (jsonSeriesArray.length() == 0) {
                                        currentProgram = "";
                                        programTitleText.setText("");
                                        if (progressBar != null) {
                                            progressBar.setProgress(0);
                                        }
                                        descriptionText.setText("");
                                        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                            epgAdapterTv.notifyDataSetChanged();
                                        else
                                            epgAdapter.notifyDataSetChanged();
                                        shortEpgList.invalidate();
                                        channelloc.currentProgram = "";
                                        channelAdapter.notifyDataSetChanged();
                                    } else {
                                        for (int j = 0; j < jsonSeriesArray.length(); j++) {
                                            // Here the index test comes first, so the loop ends at
                                            // index 2 even when entries parse to null.
                                            if (j <= 1) {
                                                EpgItem epgItem = EpgItem.parse(jsonSeriesArray.getJSONObject(j), serverZoneId, deviceZoneId, epgCalendar, timeFormatter, todayDate, dateFormatter);
                                                if (epgItem != null) {
                                                    epgItems.add(epgItem);
                                                    if (j == 0) {
                                                        shortProgramLabel = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                                        shortDescription = epgItem.description;
                                                        currentProgram = epgItem.title;
                                                        // Writes progressBar and channelloc.progress for the
                                                        // first entry.
                                                        updateProgress(epgItem, channelloc);
                                                    }
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                            epgAdapterTv.notifyDataSetChanged();
                                        else
                                            epgAdapter.notifyDataSetChanged();
                                        shortEpgList.invalidate();

                                        if (programTitleText == null || shortProgramLabel == null) {
                                            currentProgram = "";
                                            programTitleText.setText("");
                                            if (progressBar != null) {
                                                progressBar.setProgress(0);
                                            }
                                        } else {
                                            programTitleText.setText(shortProgramLabel);
                                        }

                                        if (descriptionText == null || shortDescription == null) {
                                            descriptionText.setText("");
                                        } else {
                                            descriptionText.setText(shortDescription);
                                        }

                                        try {
                                            if (channelloc != null) {
                                                if (channelAdapter != null) {
                                                    channelloc.currentProgram = currentProgram;
                                                    channelAdapter.notifyDataSetChanged();
                                                    Log.d("OExoTvPlayerAct", "onResponse: " + channelloc.name + " " + currentProgram);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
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
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestEpg for versions below API 26. Entries come from EpgItem.parseLegacy with the HH:mm
     * epgParser and no zone ids; everything after parsing matches requestEpg.
     */
    public final synchronized void requestEpgLegacy(String url, Channel channelloc) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();

            todayDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null)
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            currentProgramLabel = null;
            currentDescription = null;
            currentTitle = null;
            currentTimeRange = null;
            nextTitle = null;
            nextTimeRange = null;
            currentProgram = "";
            Request<String> jsonObjectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String responseString = response;
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONArray jsonSeriesArray = jsonObject.getJSONArray("epg_listings");
                        epgItems.clear();
                        for (int j = 0; j < jsonSeriesArray.length(); j++) {
                            EpgItem epgItem = EpgItem.parseLegacy(jsonSeriesArray.getJSONObject(j), epgParser);
                            if (epgItem != null) {
                                if (j <= 1) {
                                    epgItems.add(epgItem);
                                    if (j == 0) {
                                        currentProgramLabel = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                        currentDescription = epgItem.description;
                                        currentTitle = epgItem.title;
                                        currentTimeRange = epgItem.startTime + " - " + epgItem.endTime;
                                        showProgress(epgItem);
                                    }
                                    if (j == 1) {
                                        nextTitle = epgItem.title;
                                        nextTimeRange = epgItem.startTime + " - " + epgItem.endTime;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                            epgAdapterTv.notifyDataSetChanged();
                        else
                            epgAdapter.notifyDataSetChanged();
                        shortEpgList.invalidate();


                        if (channelProgramText == null || currentTimeText == null || currentTitle == null || currentTimeRange == null) {
                            currentProgram = currentTitle;
                            channelProgramText.setText("");
                            currentTimeText.setText("");
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            if (progressBar2 != null) {
                                progressBar2.setProgress(0);
                            }
                        } else {
                            channelProgramText.setText(currentTitle);
                            currentTimeText.setText(currentTimeRange);
                            currentProgram = currentTitle;
                        }

                        if (nextTitleText == null || nextTimeText == null || nextTitle == null || nextTimeRange == null) {
                            nextTitleText.setText("");
                            nextTimeText.setText("");
                        } else {
                            nextTitleText.setText(nextTitle);
                            nextTimeText.setText(nextTimeRange);
                        }

                        if (programTitleText == null || currentProgramLabel == null) {
                            programTitleText.setText("");
                        } else {
                            programTitleText.setText(currentProgramLabel);
                        }

                        if (descriptionText == null || currentDescription == null) {
                            descriptionText.setText("");
                        } else {
                            descriptionText.setText(currentDescription);
                        }
                        try {
                            if (channelloc != null) {
                                if (channelAdapter != null) {
                                    channelloc.currentProgram = currentProgram;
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
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestShortEpg for versions below API 26, parsing each entry with EpgItem.parseLegacy and
     * epgParser. Empty and non-empty listings are handled the same way as in requestShortEpg.
     */
    public final synchronized void requestShortEpgLegacy(String url, Channel channelloc) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();

            todayDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null)
                requestQueue = RequestQueueFactory.newRequestQueue(this);

            shortProgramLabel = null;
            shortDescription = null;
            currentProgram = "";
            Request<String> jsonObjectRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String responseString = response;
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                JSONArray jsonSeriesArray = jsonObject.getJSONArray("epg_listings");

                                epgItems.clear();

                                if (jsonSeriesArray.length() == 0) {
                                    currentProgram = "";
                                    programTitleText.setText("");
                                    if (progressBar != null) {
                                        progressBar.setProgress(0);
                                    }
                                    descriptionText.setText("");
                                    if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                        epgAdapterTv.notifyDataSetChanged();
                                    else
                                        epgAdapter.notifyDataSetChanged();
                                    shortEpgList.invalidate();
                                    channelloc.currentProgram = "";
                                    channelAdapter.notifyDataSetChanged();
                                } else {
                                    for (int j = 0; j < jsonSeriesArray.length(); j++) {
                                        if (j <= 1) {
                                            EpgItem epgItem = EpgItem.parseLegacy(jsonSeriesArray.getJSONObject(j), epgParser);
                                            if (epgItem != null) {
                                                epgItems.add(epgItem);
                                                if (j == 0) {
                                                    shortProgramLabel = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                                    shortDescription = epgItem.description;
                                                    currentProgram = epgItem.title;
                                                    updateProgress(epgItem, channelloc);
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                        epgAdapterTv.notifyDataSetChanged();
                                    else
                                        epgAdapter.notifyDataSetChanged();
                                    shortEpgList.invalidate();

                                    if (programTitleText == null || shortProgramLabel == null) {
                                        currentProgram = "";
                                        programTitleText.setText("");
                                        if (progressBar != null) {
                                            progressBar.setProgress(0);
                                        }
                                    } else {
                                        programTitleText.setText(shortProgramLabel);
                                    }

                                    if (descriptionText == null || shortDescription == null) {
                                        descriptionText.setText("");
                                    } else {
                                        descriptionText.setText(shortDescription);
                                    }

                                    try {
                                        if (channelloc != null) {
                                            if (channelAdapter != null) {
                                                channelloc.currentProgram = currentProgram;
                                                channelAdapter.notifyDataSetChanged();
                                                Log.d("OExoTvPlayerAct", "onResponse: " + channelloc.name + " " + currentProgram);
                                            }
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
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the favourites list from FavouritesStore and plays chName from it in full screen.
     * When the store is missing, nothing matches, or the channel is not found, loadDefaultCategory
     * runs instead. Keys saved under another server prefix, or naming channels no longer in
     * Channel.channelsByName, are skipped.
     */
    public final void restoreFavourites(String chName) {
        try {
            isFavouriteList = true;
            isHistoryList = false;
            channels.clear();
            AppData.favouriteNames.clear();
            categoryId = "0";
            categoryTitle = "Favourite";
            categoryText.setText("Favourite");
            if (favourites != null) {
                Vector<String> favIds = favourites.getAll();
                int selectedIndex = -1;
                for (String channelid : favIds) {
                    try {
                        if (channelid.startsWith(AppConfig.serverMessage)) {
                            if (Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())) != null) {
                                channels.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())));
                                AppData.favouriteNames.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())).name);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (channels != null && !channels.isEmpty()) {
                    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                    if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);
                    // Exact, case-sensitive name match; the first hit is played.
                    for (int i = 0; i < channels.size(); i++) {
                        Channel ch = channels.get(i);

                        if (ch.name.equals(chName)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    if (selectedIndex != -1) {

                        selectedChannelIndex = selectedIndex;
                        // Row 0 of categoryList is Favourite.
                        categoryList.setSelection(0);

                        Channel rch = channels.get(selectedIndex);
                        if (rch != null) {
                            channelList.setSelection(selectedIndex);
                            enterFullScreen();
                            playChannel(rch);
                            try {
                                channelPosition = selectedIndex + 1;
                                channelCount = channels.size();
                                if (channelCountText != null)
                                    channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            Log.d("OExoTvPlayerAct", "Fav Fresh Load: 1");
                        }
                    } else {
                        Log.d("OExoTvPlayerAct", "Fav Fresh Load: 2");
                    }
                } else {
                    Log.d("OExoTvPlayerAct", "Fav Fresh Load: 2");
                }

            } else {
                Log.d("OExoTvPlayerAct", "Fav Fresh Load: 5");
            }
            loadDefaultCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Counterpart of restoreFavourites for HistoryStore. Entries are read newest first, row 1 of
     * categoryList is selected, and the matching channel plays in full screen; loadDefaultCategory
     * is the fallback.
     */
    public final void restoreHistory(String chName) {
        try {
            isFavouriteList = false;
            isHistoryList = true;
            channels.clear();
            categoryId = "1";
            categoryTitle = "History";
            categoryText.setText("History");
            if (history != null) {
                Vector<String> favIds = history.getAll();
                int selectedIndex = -1;
                // Read from last to first, so index 0 of channels holds the newest history entry.
                for (int i = favIds.size() - 1; i >= 0; i--) {
                    String channelid = favIds.get(i);
                    if (channelid.startsWith(AppConfig.serverMessage)) {
                        if (Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())) != null) {
                            channels.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())));
                        }
                    }
                }

                if (channels != null && !channels.isEmpty()) {
                    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                    if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);
                    for (int i = 0; i < channels.size(); i++) {
                        Channel ch = channels.get(i);

                        if (ch.name.equals(chName)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    if (selectedIndex != -1) {

                        selectedChannelIndex = selectedIndex;
                        categoryList.setSelection(1);

                        Channel rch = channels.get(selectedIndex);
                        if (rch != null) {
                            channelList.setSelection(selectedIndex);
                            enterFullScreen();
                            playChannel(rch);
                            try {
                                channelPosition = selectedIndex + 1;
                                channelCount = channels.size();
                                if (channelCountText != null)
                                    channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            Log.d("OExoTvPlayerAct", "His Fresh Load: 1");
                        }
                    } else {
                        Log.d("OExoTvPlayerAct", "His Fresh Load: 2");
                    }
                } else {
                    Log.d("OExoTvPlayerAct", "His Fresh Load: 2");
                }

            } else {
                Log.d("OExoTvPlayerAct", "His Fresh Load: 5");
            }
            loadDefaultCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces channels with every channel of AppData.allChannels whose name contains the query,
     * ignoring case, so "bbc" matches "BBC One". An empty query leaves the list unchanged.
     * categoryTitle and the favourite and history flags keep the values of the list shown before
     * the search, and the long-press dialog acts on them.
     */
    public final void searchChannels(String query) {
        try {
            if (query.length() != 0) {
                channels.clear();
                // Searches AppData.allChannels rather than the open list. The row selection and
                // the count text are not touched.
                for (Channel ch : AppData.allChannels) {
                    if (ch.name.toLowerCase().contains(query.toLowerCase()))
                        channels.add(ch);
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from FavouritesStore, keeping only keys with the current
     * server prefix whose channel still exists. A doRefresh of "yes", in any case, also redraws
     * the channel list. onCreate passes "no" because no channel adapter exists at that point.
     */
    public final void refreshFavouriteNames(String doRefresh) {
        try {
            if (favourites != null) {
                AppData.favouriteNames.clear();
                Log.d("OExoTvPlayerAct", "updateFavouriteChNameList: clear...");
                for (String id : favourites.getAll()) {
                    try {
                        // Keys under another server prefix are skipped, and a key whose name is
                        // gone from Channel.channelsByName adds nothing.
                        if (id.startsWith(AppConfig.serverMessage)) {
                            if (Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())) != null) {
                                AppData.favouriteNames.add(Channel.channelsByName.get(id.substring(AppConfig.serverMessage.length())).name);
                                Log.d("OExoTvPlayerAct", "updateFavouriteChNameList: please...");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (doRefresh.equalsIgnoreCase("yes")) {
                Log.d("OExoTvPlayerAct", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());

                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole screen in a fixed order: layout by device type, window flags, background,
     * screen size, EPG list, views, stores, player listeners, clock, time formatters, list
     * listeners and the category adapter. restoreLastState comes last, and it may start playback
     * at once, so the stores, adapters and listeners must exist before it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isTablet comes from a resource boolean and chooses the window flags below. Whether the
        // device is a TV is decided separately, by HomeActivity.isTvDevice from UiModeManager and
        // screen density.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        // StringUtils.displayLog receives the default display and displayMetrics; the densityDpi
        // read right after it chooses the layout.
        Log.d("OExoTvPlayerAct", StringUtils.displayLog(getWindowManager().getDefaultDisplay(), displayMetrics, "onCreate 11: ").append(isTablet).append(" ").append(displayMetrics.densityDpi).append(" ").append(displayMetrics.density).append(" ").append(displayMetrics.widthPixels).append(" ").append(displayMetrics.heightPixels).toString());
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV devices get the TV variant of the layout; every view id looked up below is read from
        // whichever layout is set here.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
            setContentView(R.layout.activity_on_ijk_tv_player_tv);
        else
            setContentView(R.layout.activity_on_ijk_tv_player);
        // Tablets also hide the action bar and system UI; both branches keep the screen on and
        // request a full-screen window.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar2 = getActionBar();
            if (actionBar2 != null) {
                actionBar2.hide();
            }
            applyTvLayout();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the background drawable; the setting colour shows while it loads and
            // whenever the load fails or is cleared.
            Glide.with(this).load(Integer.valueOf(R.drawable.live_tv_back)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    topLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ONIjkTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ONIjkTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ONIjkTvPlayerActivity.this, R.color.colorSettingBackground));
                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d("OExoTvPlayerAct", "metrics density: " + dm.density);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Height and width are snapped to 1080 and 1920 or 720 and 1280 when close to them; for
        // example, a display 1104 pixels tall counts as 1080.
        screenHeight = wm.getDefaultDisplay().getHeight();
        StringUtils.logValue(new StringBuilder().append("Height: "), screenHeight, "OExoTvPlayerAct");
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = wm.getDefaultDisplay().getWidth();
        StringUtils.logValue(new StringBuilder().append("Width: "), screenWidth, "OExoTvPlayerAct");
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }


        shortEpgList = (ListView) findViewById(R.id.short_epg);
        // The EPG list adapter is chosen by device type, like the layout, and both variants wrap
        // the same epgItems Vector. The list is not focusable, so D-pad focus stays on the channel
        // list.
        if (HomeActivity.isTvDevice(uiModeManager, dm.densityDpi)) {
            epgAdapterTv = new EpgAdapterTv(epgItems, this);
            shortEpgList.setAdapter(epgAdapterTv);
        } else {
            epgAdapter = new EpgAdapter(epgItems, this);
            shortEpgList.setAdapter(epgAdapter);
        }
        shortEpgList.setFocusable(false);


        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImage = (ImageView) findViewById(R.id.epg_sample_img);

        // The search button starts invisible. SearchDelayRunnable is posted 1300 ms later, and
        // clicks and keys on the button go to SearchClickListener and SearchKeyListener.
        try {
            searchButton = (Button) findViewById(R.id.search_button);
            searchButton.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new SearchDelayRunnable(this), 1300);
            searchButton.setOnClickListener(new SearchClickListener(this));
            searchButton.setOnKeyListener(new SearchKeyListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        programTitleText = (TextView) findViewById(R.id.viewing_channel_program);
        descriptionText = (TextView) findViewById(R.id.viewing_channel_desc);


        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelCountText = (TextView) findViewById(R.id.channels_count);

        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelNameText = (TextView) findViewById(R.id.channel_full_name);
        channelProgramText = (TextView) findViewById(R.id.channel_full_program);
        categoryText = (TextView) findViewById(R.id.channels_category);

        currentTimeText = (TextView) findViewById(R.id.current_program_date_time);
        nextTitleText = (TextView) findViewById(R.id.channel_next_full_program);
        nextTimeText = (TextView) findViewById(R.id.next_program_date_time);

        // Both bars run from 0 to 100; SeekBar clamps any larger progress value to 100 and any
        // negative one to 0.
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);

        progressCalc = new ProgressCalculator();

        TextView seekTimeText = (TextView) findViewById(R.id.sec_forward);

        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            keepListSelection = false;
            skipRestore = false;
            username = AppConfig.iboDomain;
            password = AppConfig.macAddress;
            isFavouriteList = false;
            catSelectionSeen = false;
            // The stores must exist before refreshFavouriteNames and restoreLastState read them.
            if (favourites == null)
                favourites = new FavouritesStore(this);
            // The history and last-played stores are recreated with each activity, unlike
            // favourites.
            history = new HistoryStore(this);
            lastPlayed = new LastPlayedStore(this);

            refreshFavouriteNames("no");
            videoView = (IjkVideoView) findViewById(R.id.video_window);
            // The video view starts unfocusable so the D-pad moves through the lists;
            // enterFullScreen makes it focusable.
            videoView.clearFocus();
            videoView.setFocusable(false);
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    try {
                        if (resolutionText != null) {
                            // Shows the decoded size, for example "1920 x 1080".
                            resolutionLabel = (mp.getVideoWidth() + " x " + mp.getVideoHeight());
                            resolutionText.setText(resolutionLabel);
                        }
                        try {
                            String resolutionLabel3 = ResolutionFormatter.format(mp.getVideoWidth());
                            if (playingChannel.name.contains("HEVC")) {
                                resolutionLabel3 += "  HEVC";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                            switch (what) {
                                // The rendering-start and buffering-end cases below cancel the
                                // replay this queues, and a single removeCallbacks clears every
                                // queued copy of it. The listener returns false and only observes
                                // events.
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    // retry the stream if buffering does not end within 20 seconds
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.postDelayed(replayRunnable, 20000);
                                        }
                                    });
                                    break;
                                // Once frames or audio arrive, or buffering ends, videoViewLayout
                                // hides and any pending replay is cancelled.
                                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (videoViewLayout != null)
                                                videoViewLayout.setVisibility(View.GONE);
                                            handler.removeCallbacks(replayRunnable);
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                            StringUtils.logEvent("\n\n========= onInfo what=", what, " extra=", extra, "CHANNEL");
                            return false;
                        }
                    });
                }
            });

            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    // Marks the failure and queues a replay in 4 s; playbackError keeps a later
                    // completion event from queueing a second replay.
                    playbackError = true;
                    handler.postDelayed(replayRunnable, 4000);
                    // If the banner is hidden, it is shown for 2 s so the channel's name and
                    // programme stay visible.
                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                                hideInfo();
                            }
                        }, 2000);
                    }
                    StringUtils.logEvent("\n\n========= onError what=", what, " extra=", extra, "CHANNEL");
                    // System UI is hidden again 3 s after the error.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(ONIjkTvPlayerActivity.this);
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
                    Log.d("CHANNEL", "\n\n========= onCompletion " + playbackError);
                    // A stream that ends without an error is restarted after 200 ms.
                    if (!playbackError)
                        handler.postDelayed(replayRunnable, 200);
                }
            });

            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the video toggles between full screen and the windowed layout.
                    if (!isFullScreen) {
                        enterFullScreen();
                    } else {
                        exitFullScreen();
                    }
                }
            });


            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);
            sampleImage = (ImageView) findViewById(R.id.sample_img);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);
            try {
                // The clock shows the current HH:mm at once; clockRunnable takes over after 20 s.
                dateTimeText = (TextView) findViewById(R.id.vod_date_time);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String formatedTime = sdf.format(cal.getTime());
                dateTimeText.setText(formatedTime);
                new Handler().postDelayed(clockRunnable, 20000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dateFormat = new SimpleDateFormat(dateFormatPattern);

            timeFormat = new SimpleDateFormat(timeFormatPattern);
            // Zone ids and java.time formatters exist only on API 26 and later. Older versions
            // leave them null and use the legacy EPG requests, which do not read them.
            // serverZoneId comes from AppConfig.timeZone, deviceZoneId from the default TimeZone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZoneId = ZoneId.of(AppConfig.timeZone);
                deviceZoneId = ZoneId.of(TimeZone.getDefault().getID());
                timeFormatter = DateTimeFormatter.ofPattern(timeFormatPattern);
                dateFormatter = DateTimeFormatter.ofPattern(dateFormatPattern);
                Log.d("OExoTvPlayerAct", "onCreate: " + AppConfig.timeZone + " " + serverZoneId + " " + deviceZoneId);
            }

            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent key) {
                    // D-pad right in the category list moves to row 0 of the channel list. The
                    // search button is unfocusable for 500 ms so focus lands on the channel list
                    // and not on the button. Returning false lets normal key handling continue.
                    if (i == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (key.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                searchButton.setFocusable(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchButton.setFocusable(true);
                                    }
                                }, 500);
                                channelList.setSelection(0);
                                channelList.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return false;
                }
            });

            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent key) {

                    // D-pad left returns focus to the category list.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (key.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                categoryList.requestFocus();
                                return false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (key.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                lastKeyMarker = keyDownMarker;
                                if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                    keyPressTime = SystemClock.uptimeMillis();
                                } else {
                                    keyPressHandled = false;
                                    new Handler().postDelayed(epgKeyRunnable, 100);
                                    keyPressTime = SystemClock.uptimeMillis();
                                    epgSampleImage.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (key.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                lastKeyMarker = keyUpMarker;
                                if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                    keyPressTime = SystemClock.uptimeMillis();
                                } else {
                                    keyPressHandled = false;
                                    new Handler().postDelayed(epgKeyRunnable, 100);
                                    keyPressTime = SystemClock.uptimeMillis();
                                    epgSampleImage.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return false;
                }
            });
            // Category adapter by device type over AppData.categoryNames(). Its row order must
            // match the mapping the listeners use: 0 is Favourite, 1 is History, and rows from 2
            // on are AppData.categories.
            ArrayAdapter<String> categoryAdapter;
            if (HomeActivity.isTvDevice(uiModeManager, dm.densityDpi))
                categoryAdapter = new CategoryAdapterTv(this, AppData.categoryNames());
            else
                categoryAdapter = new CategoryAdapter(this, AppData.categoryNames());
            categoryList.setAdapter(categoryAdapter);

            // First progress tick 3 s after start; after that it repeats every 8 s.
            new Handler().postDelayed(progressRunnable, 3000);

            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    try {
                        Log.d("OExoTvPlayerAct", "onItemSelected: catlist...");

                        // The category label follows the highlighted row at once, while the
                        // channel list changes only after the debounce.
                        TextView catNameText = (TextView) view.findViewById(R.id.cat_name);
                        if (catNameText != null) {
                            if (categoryText != null) {
                                categoryText.setText("" + catNameText.getText().toString());
                            }
                        }
                        // Same debounce pattern as the D-pad EPG wait, with a 500 ms threshold and
                        // sampleImage as the running marker.
                        if (catSelectionSeen) {
                            selectedCatIndex = i;
                            if (sampleImage.getVisibility() == View.VISIBLE) {
                                catSelectedAt = SystemClock.uptimeMillis();
                            } else {
                                catSampleHidden = false;
                                new Handler().postDelayed(categoryLoadRunnable, 100);
                                catSelectedAt = SystemClock.uptimeMillis();
                                sampleImage.setVisibility(View.VISIBLE);
                            }
                        }
                        catSelectionSeen = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    try {
                        // In full screen, a click only leaves full screen.
                        if (isFullScreen) {
                            exitFullScreen();
                            return;
                        }

                        // Clicks that arrive while a long-press dialog is pending are ignored
                        // until a dialog button clears isLongPressing.
                        if (isLongPressing)
                            return;

                        Channel selectedChannel = channels.get(i);
                        if (selectedChannel != null) {
                            if (playingChannel != null) {
                                // the clicked channel is the one already playing
                                if ((playingChannel.number != null && playingChannel.number.equalsIgnoreCase(selectedChannel.number)
                                        && playingChannel.name.toLowerCase().contains(selectedChannel.name.toLowerCase())) || playingChannel.name.equalsIgnoreCase(selectedChannel.name)) {
                                    // For the same channel, a click enters full screen if it is
                                    // playing and resumes it if not; no new stream is requested. A
                                    // match means equal numbers with the playing name containing
                                    // the clicked name, or names equal ignoring case, so "Sports
                                    // HD" number 12 matches a click on "sports" number 12.
                                    if (videoView.isPlaying()) {
                                        enterFullScreen();
                                    } else {
                                        videoView.start();
                                    }
                                    return;
                                }
                            }
                        }
                        Log.d("PlayerDebug", "ijkVideoView Starts ");
                        // The list index is kept so nextChannel and previousChannel step from
                        // here.
                        selectedChannelIndex = i;
                        Channel chanellToPlay = channels.get(selectedChannelIndex);

                        playChannel(chanellToPlay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    try {
                        // Keeps selectedChannel, the one-based position and the title text in step
                        // with the highlighted row. The count comes from channelCount as set by
                        // the last list load.
                        Channel selected = channels.get(i);
                        selectedChannel = selected;
                        try {
                            channelPosition = i + 1;
                            if (channelCountText != null)
                                channelCountText.setText("(" + channelPosition + " / " + channelCount + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        viewingChannelText.setText(selected.name);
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
                    // channels of adult categories cannot be added to favourites
                    isLongPressing = true;
                    // Adult markers, ignoring case. For these categories the event
                    // is consumed and no dialog is shown.
                    if (StringUtils.isAdultTitle(categoryTitle)) {
                        Toast.makeText(ONIjkTvPlayerActivity.this, getResources().getString(R.string.cannot_add_to_fav), Toast.LENGTH_SHORT).show();
                        // isLongPressing is cleared 800 ms later so clicks work again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLongPressing = false;
                            }
                        }, 800);
                        return true;
                    }
                    Channel selected = channels.get(i);
                    if (selected != null) {
                        pendingChannelName = selected.name;

                        // One dialog layout serves three cases: removal from history, removal from
                        // favourites, or add or remove in favourites for an ordinary category.
                        // Each case calls setCancelable(false), so only the buttons close the
                        // dialog, and every button clears isLongPressing.
                        final Dialog dialog = new Dialog(ONIjkTvPlayerActivity.this);

                        View view2 = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(view2);

                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        TextView text_message = (TextView) view2.findViewById(R.id.fav_text);
                        Button okButton = (Button) view2.findViewById(R.id.dialog_okay);
                        Button cancelButton = (Button) view2.findViewById(R.id.dialog_cancel);

                        if (isHistoryList) {
                            okButton.setText(getResources().getString(R.string.remove));
                            text_message.setText(getResources().getString(R.string.do_you_want_to_remove_channels) + pendingChannelName + getResources().getString(R.string.from_recents));
                            dialog.setCancelable(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Removes the key and rebuilds the history list newest
                                        // first. The count text here has no parentheses, for
                                        // example "1 / 12".
                                        history.remove(AppConfig.serverMessage + pendingChannelName);
                                        channels.clear();
                                        Vector<String> favIds = history.getAll();
                                        for (int i = favIds.size() - 1; i >= 0; i--) {
                                            String channelid = favIds.get(i);
                                            if (channelid.startsWith(AppConfig.serverMessage)) {
                                                if (Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())) != null) {
                                                    channels.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())));
                                                }
                                            }
                                        }
                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        channelList.setSelection(0);
                                        try {
                                            channelPosition = 1;
                                            channelCount = channels.size();
                                            if (channelCountText != null)
                                                channelCountText.setText(channelPosition + " / " + channelCount);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        isLongPressing = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        isLongPressing = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            dialog.show();

                        } else if (isFavouriteList) {
                            okButton.setText(getResources().getString(R.string.remove));
                            text_message.setText(getResources().getString(R.string.do_you_want_to_remove_channels) + pendingChannelName + getResources().getString(R.string.from_favourites));
                            dialog.setCancelable(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Removes the favourite and rebuilds both channels and
                                        // AppData.favouriteNames; the row selection is not moved.
                                        favourites.remove(AppConfig.serverMessage + pendingChannelName);
                                        channels.clear();
                                        AppData.favouriteNames.clear();
                                        Vector<String> favIds = favourites.getAll();
                                        for (String channelid : favIds) {
                                            if (channelid.startsWith(AppConfig.serverMessage)) {
                                                if (Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())) != null) {
                                                    channels.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())));
                                                    AppData.favouriteNames.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())).name);
                                                }
                                            }
                                        }
                                        Log.d("OExoTvPlayerAct", "onClick: " + channels.size());
                                        channelAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                        categoryList.clearFocus();
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                        isLongPressing = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        isLongPressing = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            dialog.show();
                        } else {
                            Vector<String> favIds = favourites.getAll();

                            // StringUtils.containsEntry on the current keys only chooses the
                            // label. The OK handler checks favIds.contains again at click time and
                            // toggles the key accordingly.
                            if (StringUtils.containsEntry(new StringBuilder().append(AppConfig.serverMessage), pendingChannelName, favIds)) {
                                okButton.setText(getResources().getString(R.string.remove));
                                text_message.setText(new StringBuilder()
                                        .append(getResources().getString(R.string.do_you_want_to_remove_channels))
                                        .append(pendingChannelName)
                                        .append(getResources().getString(R.string.from_favourites)).toString());

                            } else {
                                okButton.setText(getResources().getString(R.string.add));
                                text_message.setText(new StringBuilder()
                                        .append(getResources().getString(R.string.do_you_want_to_add_channel))
                                        .append(pendingChannelName)
                                        .append(getResources().getString(R.string.to_favourite)).toString());
                            }

                            dialog.setCancelable(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Toast toast;
                                        Vector<String> favIds = favourites.getAll();
                                        if (favIds.contains(AppConfig.serverMessage + pendingChannelName)) {
                                            favourites.remove(AppConfig.serverMessage + pendingChannelName);
                                            toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG);
                                        } else {
                                            Log.d("PlayerDebug", "channel is added to Db " + AppConfig.serverMessage.length() + " " + AppConfig.serverMessage + pendingChannelName);
                                            favourites.add(AppConfig.serverMessage + pendingChannelName);
                                            toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG);
                                        }
                                        toast.show();
                                        // Redraws the channel list with the rebuilt favourite
                                        // names.
                                        refreshFavouriteNames("yes");
                                        isLongPressing = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        isLongPressing = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialog.show();
                        }
                        // Returns false after showing the dialog; the isLongPressing guard in the
                        // click listener covers any click that follows.
                        return false;
                    }
                    return false;
                }
            });

            // Clicking a category loads it at once, without the 500 ms debounce. It uses the same
            // branches as categoryLoadRunnable and does nothing in full screen.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        if (isFullScreen) {
                            return;
                        }
                        selectedCatIndex = i;
                        listLoading = true;
                        channels.clear();
                        if (i == 0) {
                            categoryId = "0";
                            categoryTitle = "Favourite";
                            AppData.favouriteNames.clear();
                            isFavouriteList = true;
                            isHistoryList = false;
                            Vector<String> favIds = favourites.getAll();
                            for (String channelid : favIds) {
                                try {
                                    if (channelid.startsWith(AppConfig.serverMessage)) {
                                        if (Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())) != null) {
                                            channels.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())).name);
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
                            categoryId = "1";
                            categoryTitle = "History";
                            isFavouriteList = false;
                            isHistoryList = true;
                            Vector<String> favIds = history.getAll();
                            for (int k = favIds.size() - 1; k >= 0; k--) {
                                String channelid = favIds.get(k);
                                if (channelid.startsWith(AppConfig.serverMessage)) {
                                    if (Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())) != null) {
                                        channels.add(Channel.channelsByName.get(channelid.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            isFavouriteList = false;
                            isHistoryList = false;
                            Log.d("OExoTvPlayerAct", "run: else called...");
                            CategoryInfo catToOpen = AppData.categories.get(i - 2);
                            categoryId = catToOpen.id;
                            categoryTitle = catToOpen.name;

                            if (categoryTitle.toLowerCase().contains("adults") || catToOpen.name.toLowerCase().contains("adult") || catToOpen.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(catToOpen);
                            } else {
                                channels.addAll(catToOpen.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                        try {
                            if (!channels.isEmpty())
                                selectedChannel = channels.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            channelCount = channels.size();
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

            // Runs last, once every view, store and listener exists, because it may play a channel
            // immediately.
            restoreLastState();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Falls back to the first real category: selects row 2 of categoryList, which maps to
     * AppData.categories.get(0), puts its channels into a new adapter and plays its first channel
     * in the current layout. With an empty AppData.categories, get(0) throws inside the try,
     * leaving channels cleared and everything else as it was.
     */
    public final void loadDefaultCategory() {
        try {
            channels.clear();
            // focus to category view
            categoryList.requestFocus();
            categoryList.setSelection(2);
            CategoryInfo fcat = AppData.categories.get(0);
            channels.addAll(fcat.channels);
            channelCount = fcat.channels.size();
            categoryId = fcat.id;
            categoryTitle = fcat.name;
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
            else
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            // The first channel plays only when the category has any; an empty first category
            // leaves nothing new playing.
            if (fcat.channels != null && !fcat.channels.isEmpty()) {
                selectedChannelIndex = 0;
                playChannel(fcat.channels.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a channel. It resets progress and replay state, saves the channel as last played
     * unless the category is adult, builds the stream URL and hands it to a UrlResolverTask
     * thread. It then debounces the playing channel's EPG load, records history, and updates the
     * banner title and logo. A null channel does nothing except clear showFullScreenPending.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            if (progressBar2 != null) {
                progressBar2.setProgress(0);
            }
            playbackError = false;
            // A replay queued by an earlier stall, error or completion is dropped, so it cannot
            // restart the stream a second time.
            handler.removeCallbacks(replayRunnable);

            String playCategoryName = channel.name;
            try {
                // Skipped when StringUtils.isAdultTitle accepts the category title; otherwise the
                // category id, category title and channel name are stored.
                if (lastPlayed != null && categoryId != null && categoryTitle != null && playCategoryName != null) {
                    if (!StringUtils.isAdultTitle(categoryTitle))
                        lastPlayed.save(categoryId, categoryTitle, playCategoryName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String streamId = channel.streamId;
            // Stream URL is serverMessage/username/password/streamId; for stream id 1234 it ends
            // in "/1234".
            String url = AppConfig.serverMessage + "/" + username + "/" + password + "/" + streamId;
            // Each channel change starts its own resolver thread. Only the resolve for the latest
            // channel change reaches playUrl; earlier ones are dropped when they finish.
            currentStreamUrl = url;
            Thread urlResolverTask = new Thread(new UrlResolverTask(this, url));
            urlResolverTask.start();
            Log.d("PlayerDebug", "ijkVideoView Actually Starts ");

            // Set right after the resolver starts; replayRunnable, progressRunnable and
            // playingSampleRunnable read it.
            playingChannel = channel;
            try {
                // A visible placeholder means a 700 ms EPG wait is already running, so only its
                // start moves; otherwise a new wait starts. Rapid zapping therefore requests the
                // EPG only for the last channel.
                if (playingSampleImage.getVisibility() == View.VISIBLE) {
                    playingSampleShownAt = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(playingSampleRunnable, 100);
                    playingSampleShownAt = SystemClock.uptimeMillis();
                    playingSampleImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // History is recorded on every play from any list, except for adult titles and for
                // names already stored.
                addToHistory(channel.name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // StringUtils.setNumberedTitle receives the number with ". " appended and the name,
            // such as "12. " and "News 24", and the banner's name view.
            StringUtils.setNumberedTitle(new StringBuilder().append(channel.number)
                    .append(". "), channel.name, channelNameText);


            try {
                final RequestBuilder<Drawable> channelLogoRequestBuilder;
                // An empty logoUrl loads the placeholder drawable directly; otherwise the
                // placeholder stands in while loading and on failure.
                if (channel.logoUrl.isEmpty()) {
                    channelLogoRequestBuilder = Glide.with(this)
                            .load(Integer.valueOf(R.drawable.placefinal2));
                } else {
                    channelLogoRequestBuilder = Glide.with(this)
                            .load(channel.logoUrl)
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2);
                }
                channelLogoRequestBuilder.into(this.channelLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // showFullScreenPending lets a caller ask for full screen on the next play; it is
            // cleared below on every call.
            if (showFullScreenPending) {
                enterFullScreen();
            }
            Log.d("PlayerDebug", "at the end of play LiveChannels ");
        }
        showFullScreenPending = false;
    }

    /**
     * Computes the highlighted channel's programme progress from an EPG entry and the present
     * HH:mm, and writes it to progressBar and channel.progress, leaving progressBar2 alone. The
     * arithmetic matches progressRunnable, including the one-day shift when a programme runs
     * across midnight.
     */
    public final void updateProgress(EpgItem epgItem, Channel channel) {
        if (epgItem != null && channel != null) {
            try {
                Calendar cal = Calendar.getInstance();
                startText = String.valueOf(epgItem.startTime);
                nowText = timeParser.format(cal.getTime());
                endText = String.valueOf(epgItem.endTime);

                Date date2 = timeParser.parse(startText);
                Date date1 = timeParser.parse(nowText);
                Date date3 = timeParser.parse(endText);
                if ((startText.contains("PM") || startText.contains("pm")) && (nowText.contains("AM") || nowText.contains("am"))) {
                    // the programme started before midnight and it is now past midnight
                    long difference = date2.getTime() - date1.getTime();
                    int noOfHours = (int) (difference / 3600000);
                    int noOfMinutes = (int) (difference / 60000) % 60;
                    long noOfSeconds = (int) (difference / 1000) % 60;
                    String timeDiff = noOfHours + ":" + noOfMinutes + ":" + noOfSeconds;
                    long elapsedSeconds = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(noOfHours), TimeUnit.MINUTES.toSeconds(noOfMinutes), noOfSeconds, 86400);

                    long differenceNow = date3.getTime() - date2.getTime();
                    int noOfHoursNow = (int) (differenceNow / 3600000);
                    int noOfMinutesNow = (int) (differenceNow / 60000) % 60;
                    long noOfSecondsNow = (int) (differenceNow / 1000) % 60;
                    long durationMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(noOfHoursNow), TimeUnit.MINUTES.toSeconds(noOfMinutesNow), noOfSecondsNow, 86400, 1000);

                    int progress = progressCalc.calculate(elapsedSeconds * 1000, durationMillis);
                    progressBar.setProgress(progress);
                } else {
                    // Trace for 20:00 to 21:30 at 20:45: the elapsed time is 2700 s, passed on as
                    // 2,700,000 ms, and the length parts are 3600, 1800 and 0 seconds.
                    long difference = date1.getTime() - date2.getTime();
                    if (difference < 0 && date3.before(date2)) {
                        difference += TimeUnit.DAYS.toMillis(1);
                    }
                    int noOfHours = (int) (difference / 3600000);
                    int noOfMinutes = (int) (difference / 60000) % 60;
                    long noOfSeconds = (int) (difference / 1000) % 60;
                    String timeDiff = noOfHours + ":" + noOfMinutes + ":" + noOfSeconds;
                    long elapsedSeconds = TimeUnit.HOURS.toSeconds(noOfHours) + TimeUnit.MINUTES.toSeconds(noOfMinutes) + noOfSeconds;

                    long differenceNow = date3.getTime() - date2.getTime();
                    int noOfHoursNow = (int) (differenceNow / 3600000);
                    int noOfMinutesNow = (int) (differenceNow / 60000) % 60;
                    long noOfSecondsNow = (int) (differenceNow / 1000) % 60;
                    long durationMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(noOfHoursNow), TimeUnit.MINUTES.toSeconds(noOfMinutesNow), noOfSecondsNow, 1000);

                    int progress;
                    // The wrapped length adds start-to-24:00 to 00:00-to-end, so 22:45 to 01:15
                    // gives 75 + 75 = 150 minutes.
                    if (durationMillis < 0) {
                        // the programme ends after midnight
                        Date midnight = timeParser.parse("24:00");
                        Date dayStart = timeParser.parse("00:00");
                        long beforeMidnight = midnight.getTime() - date2.getTime();
                        long wrappedDuration = date3.getTime() - dayStart.getTime() + beforeMidnight;
                        progress = progressCalc.calculate(elapsedSeconds * 1000, wrappedDuration);
                    } else {
                        progress = progressCalc.calculate(elapsedSeconds * 1000, durationMillis);
                    }
                    progressBar.setProgress(progress);
                    channel.progress = progress;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same computation as updateProgress, for the playing channel's first EPG entry. It writes
     * both progressBar and progressBar2 and stores nothing on a Channel.
     */
    public final void showProgress(EpgItem epgItem) {
        if (epgItem != null) {
            try {
                Calendar cal = Calendar.getInstance();
                startText = String.valueOf(epgItem.startTime);
                nowText = timeParser.format(cal.getTime());
                endText = String.valueOf(epgItem.endTime);

                Date date2 = timeParser.parse(startText);
                Date date1 = timeParser.parse(nowText);
                Date date3 = timeParser.parse(endText);
                int progress;
                if ((startText.contains("PM") || startText.contains("pm")) && (nowText.contains("AM") || nowText.contains("am"))) {
                    // the programme started before midnight and it is now past midnight
                    long difference = date2.getTime() - date1.getTime();
                    int noOfHours = (int) (difference / 3600000);
                    int noOfMinutes = (int) (difference / 60000) % 60;
                    long noOfSeconds = (int) (difference / 1000) % 60;
                    String timeDiff = noOfHours + ":" + noOfMinutes + ":" + noOfSeconds;
                    long elapsedSeconds = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(noOfHours), TimeUnit.MINUTES.toSeconds(noOfMinutes), noOfSeconds, 86400);

                    long differenceNow = date3.getTime() - date2.getTime();
                    int noOfHoursNow = (int) (differenceNow / 3600000);
                    int noOfMinutesNow = (int) (differenceNow / 60000) % 60;
                    long noOfSecondsNow = (int) (differenceNow / 1000) % 60;
                    long durationMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(noOfHoursNow), TimeUnit.MINUTES.toSeconds(noOfMinutesNow), noOfSecondsNow, 86400, 1000);

                    progress = progressCalc.calculate(elapsedSeconds * 1000, durationMillis);
                    progressBar.setProgress(progress);
                } else {
                    // A programme that has not started yet and does not cross midnight keeps a
                    // negative elapsed time. The bar then shows whatever ProgressCalculator
                    // returns, clamped to 0 to 100 by SeekBar.
                    long difference = date1.getTime() - date2.getTime();
                    if (difference < 0 && date3.before(date2)) {
                        difference += TimeUnit.DAYS.toMillis(1);
                    }
                    int noOfHours = (int) (difference / 3600000);
                    int noOfMinutes = (int) (difference / 60000) % 60;
                    long noOfSeconds = (int) (difference / 1000) % 60;
                    String timeDiff = noOfHours + ":" + noOfMinutes + ":" + noOfSeconds;
                    long elapsedSeconds = TimeUnit.HOURS.toSeconds(noOfHours) + TimeUnit.MINUTES.toSeconds(noOfMinutes) + noOfSeconds;

                    long differenceNow = date3.getTime() - date2.getTime();
                    int noOfHoursNow = (int) (differenceNow / 3600000);
                    int noOfMinutesNow = (int) (differenceNow / 60000) % 60;
                    long noOfSecondsNow = (int) (differenceNow / 1000) % 60;
                    long durationMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(noOfHoursNow), TimeUnit.MINUTES.toSeconds(noOfMinutesNow), noOfSecondsNow, 1000);

                    if (durationMillis < 0) {
                        // the programme ends after midnight
                        Date midnight = timeParser.parse("24:00");
                        Date dayStart = timeParser.parse("00:00");
                        long beforeMidnight = midnight.getTime() - date2.getTime();
                        long wrappedDuration = date3.getTime() - dayStart.getTime() + beforeMidnight;
                        progress = progressCalc.calculate(elapsedSeconds * 1000, wrappedDuration);
                        progressBar.setProgress(progress);
                    } else {
                        progress = progressCalc.calculate(elapsedSeconds * 1000, durationMillis);
                        progressBar.setProgress(progress);
                    }
                }

                progressBar2.setProgress(progress);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves one row forward in channels and plays it. At the last row it plays playingChannel
     * again, which restarts the current stream. In full screen the banner is shown, or its
     * five-second timer restarted.
     */
    public void nextChannel() {
        try {
            Channel nextChannel;
            // With 10 channels and index 9, the index stays 9 and the current channel restarts.
            if (selectedChannelIndex + 1 < channels.size()) {
                selectedChannelIndex++;
                nextChannel = channels.get(selectedChannelIndex);
            } else {
                nextChannel = playingChannel;
            }
            playChannel(nextChannel);
            if (isFullScreen) {
                // A visible banner only has its timer moved; a hidden one is shown and
                // infoHideRunnable starts checking once a second.
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShownAt = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideRunnable, 1000);
                    infoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of nextChannel: it moves one row back, or restarts the current channel at row 0.
     */
    public void previousChannel() {
        try {
            Channel nextChannel;
            if (selectedChannelIndex - 1 >= 0) {
                selectedChannelIndex--;
                nextChannel = channels.get(selectedChannelIndex);
            } else {
                nextChannel = playingChannel;
            }
            playChannel(nextChannel);
            if (isFullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShownAt = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(infoHideRunnable, 1000);
                    infoShownAt = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a search dialog with the TV or phone layout. OK with empty text shows a toast and
     * keeps the dialog open; otherwise the dialog closes and searchChannels runs on the text.
     */
    public void showSearchDialog() {
        try {

            Dialog dialog = new Dialog(this);


            View view;
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                view = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            else
                view = getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            EditText searchText = (EditText) view.findViewById(R.id.search_et);
            Button okButton = (Button) view.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.search_cancel_button);


            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // StringUtils.isEmpty decides whether the field counts as empty.
                    if (searchText != null && StringUtils.isEmpty(searchText)) {
                        Toast.makeText(ONIjkTvPlayerActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        searchChannels(searchText.getText().toString());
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


    // Asks for the parental PIN before opening a locked category
    public void showPinDialog(CategoryInfo catToOpen) {
        try {

            Dialog dialog = new Dialog(this);


            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            EditText pinText = (EditText) view.findViewById(R.id.lock_et);
            Button okButton = (Button) view.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.lock_cancel_button);


            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input gives a toast. A PIN that StringUtils.textMatches accepts
                    // against AppConfig.parentPassword adds the category's channels to the already
                    // cleared channels and closes the dialog. A wrong PIN keeps the dialog open,
                    // and cancel leaves the list empty.
                    if (!StringUtils.textEquals(pinText, "") && !StringUtils.isEmpty(pinText)) {
                        if (StringUtils.textMatches(pinText, AppConfig.parentPassword)) {
                            channels.addAll(catToOpen.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else
                            Toast.makeText(ONIjkTvPlayerActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();

                    } else
                        Toast.makeText(ONIjkTvPlayerActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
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
     * Wraps the base context with LocaleHelper before the superclass sees it, so resources and
     * getString calls use the wrapped context.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Appends AppConfig.serverMessage + name to HistoryStore unless the category title is adult or
     * the key is already present, so a replayed channel keeps its first place in history.
     */
    public final void addToHistory(String channelname) {
        try {
            if (history != null && !StringUtils.isAdultTitle(categoryTitle)
                    && !history.getAll().contains(AppConfig.serverMessage + channelname)) {
                history.add(AppConfig.serverMessage + channelname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stream URL of the latest playChannel call, or null after onPause. UrlResolverTask plays its
     * resolved URL only while its own URL still equals this value; the check runs on the UI
     * thread.
     */
    private String currentStreamUrl;

    // Follows a single redirect manually so the player receives the final stream URL
    public String resolveRedirect(String url) {
        HttpURLConnection connection = null;
        try {
            URL r0 = new URL(url);
            connection = (HttpURLConnection) r0.openConnection();
            connection.setRequestProperty("User-Agent", "cardimumtea");
            // Automatic redirect following is off, so the 3xx status and its Location header can
            // be read here. One hop is followed; any further redirect is left to the player.
            connection.setInstanceFollowRedirects(false);
            // Each timeout is 5 s, so an unresponsive server can delay playback by about 10 s
            // before the original URL is used.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.v("OExoTvPlayerAct", " - Status: " + responseCode);
            String resolved;
            switch (responseCode) {
                case 200:
                    resolved = url;
                    break;
                case 301:
                case 302:
                case 303:
                    resolved = connection.getHeaderField("Location");
                    if (resolved.startsWith("/")) {
                        resolved = r0.getProtocol() + "://" + r0.getAuthority() + resolved;
                    }
                    break;
                default:
                    Log.d("OExoTvPlayerAct", "- default call...");
                    resolved = url;
                    break;
            }

            // The URL is assigned only after the switch, so any exception, including one from a
            // missing Location header, returns it unchanged.
            url = resolved;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return url;
    }

    /**
     * Stops a running stream, then starts the resolved URL with the same User-Agent header as the
     * redirect lookup. It touches a view, so it has to run on the UI thread, which UrlResolverTask
     * arranges.
     */
    public final void playUrl(String resolved) {
        try {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "cardimumtea");
            videoView.setVideoURI(Uri.parse(resolved), headers);
            videoView.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For request code 12219, skipRestore is cleared and the playing channel starts again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        StringUtils.logEvent("onActivityResult req=", requestCode, ", res=", resultCode, "OExoTvPlayerAct");
        if (requestCode == 12219) {
            skipRestore = false;
            playChannel(playingChannel);
        }
    }

    /**
     * Setting isDestroyed ends the self-reposting clock and progress Runnables. The queued replay
     * is removed and playback stopped before the activity goes away.
     */
    @Override
    public void onDestroy() {
        isDestroyed = true;
        handler.removeCallbacks(replayRunnable);
        IjkVideoView player = videoView;
        if (player != null) {
            player.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * In full screen, D-pad up plays the next row and down the previous one. Back in full screen
     * first hides a visible banner and, on the next press, leaves full screen, and the key is
     * consumed. Outside full screen, back finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullScreen) {
            nextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullScreen) {
            previousChannel();
        }
        // Outside full screen the activity finishes, and the back key still goes on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullScreen();
                }
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops playback and any queued replay whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A redirect lookup that finishes after this is dropped; onRestart plays the channel again.
        currentStreamUrl = null;
        try {
            handler.removeCallbacks(replayRunnable);
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On return from the background, the playing channel restarts unless skipRestore is set. If
     * the category title is "ADULTS" or "FOR ADULTS", ignoring case, the default category loads
     * instead.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        try {
            if (!skipRestore && playingChannel != null) {
                if (categoryTitle != null && (categoryTitle.equalsIgnoreCase("FOR ADULTS") || categoryTitle.equalsIgnoreCase("ADULTS"))) {
                    loadDefaultCategory();
                    return;
                }
                playChannel(playingChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stretches the video view and videoViewLayout to fill the parent with zero margins. It makes
     * the lists unfocusable and the video focusable so D-pad keys reach onKeyDown, shows or
     * refreshes the info banner with its five-second timer, and hides system UI.
     */
    public void enterFullScreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        videoParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoParams.alignWithParent = true;
        videoParams.leftMargin = 0;
        videoParams.topMargin = 0;
        videoParams.rightMargin = 0;

        videoView.setLayoutParams(videoParams);
        videoView.setFocusable(true);
        videoView.requestFocus();

        RelativeLayout.LayoutParams radioParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        radioParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        radioParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        radioParams.alignWithParent = true;
        radioParams.leftMargin = 0;
        radioParams.topMargin = 0;
        radioParams.rightMargin = 0;
        videoViewLayout.setLayoutParams(radioParams);
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        isFullScreen = true;
        // Uses the same shown-at timestamp as nextChannel, so entering full screen and zapping
        // both keep the banner up until five seconds after the last event.
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            infoShownAt = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(infoHideRunnable, 1000);
            infoShownAt = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        applyTvLayout();
    }

    /**
     * Returns to the windowed layout. Unless keepListSelection is set, the list selection moves
     * back to the played row. The video and videoViewLayout get fixed sizes in dp, the banner
     * hides, the lists become focusable again and the channel list takes focus.
     */
    public void exitFullScreen() {
        // keepListSelection lets a caller keep the highlighted row; it applies to a single exit.
        if (!keepListSelection) {
            try {
                if (selectedChannelIndex < channels.size()) {
                    channelList.setSelection(selectedChannelIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        keepListSelection = false;
        RelativeLayout.LayoutParams params;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The TV size is 515 x 290 dp and the phone size 622 x 350 dp, both multiplied by the
        // current density; at density 2.0 the TV size is 1030 x 580 pixels. The TV test reads the
        // field displayMetrics, while the local inside each branch supplies the density.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int) (515 * displayMetrics.density);
            params.height = (int) (290 * displayMetrics.density);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int) (622 * displayMetrics.density);
            params.height = (int) (350 * displayMetrics.density);
        }
        channelInfoLayout.setVisibility(View.GONE);

        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);

        RelativeLayout.LayoutParams radioParams;
        // The branch locals are out of scope here, so displayMetrics is the field again: both the
        // TV test and the density come from the object passed to StringUtils.displayLog in
        // onCreate, not from a fresh measurement.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            radioParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            radioParams.width = (int) (515 * displayMetrics.density);
            radioParams.height = (int) (290 * displayMetrics.density);
        } else {
            radioParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            radioParams.width = (int) (622 * displayMetrics.density);
            radioParams.height = (int) (350 * displayMetrics.density);
        }
        videoViewLayout.setLayoutParams(radioParams);
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        isFullScreen = false;

        channelList.requestFocus();
        applyTvLayout();
    }

    /**
     * Hides system UI; onCreate calls it on tablets, and every full-screen change calls it.
     */
    public void applyTvLayout() {
        HomeActivity.hideSystemUi(this);
    }

    public final void hideInfo() {
    }

    /**
     * Resolves one stream URL off the UI thread and plays it on the UI thread only while it is
     * still currentStreamUrl. Switching from A to B quickly drops A's result, because
     * currentStreamUrl already holds B's URL. Two tasks for the same URL, as from replayRunnable,
     * both pass the check and both call playUrl.
     */
    public class UrlResolverTask implements Runnable {
        /**
         * activity posts the result back to the UI thread; as an inner class, the task also
         * reaches the outer instance directly for resolveRedirect, playUrl and currentStreamUrl.
         */
        public ONIjkTvPlayerActivity activity;
        public String url;

        public UrlResolverTask(ONIjkTvPlayerActivity mainActivity, String url) {
            this.activity = mainActivity;
            this.url = url;
        }

        @Override
        public void run() {
            final String resolved = resolveRedirect(url);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (url.equals(currentStreamUrl)) {
                        playUrl(resolved);
                    }
                }
            });
        }
    }
}
