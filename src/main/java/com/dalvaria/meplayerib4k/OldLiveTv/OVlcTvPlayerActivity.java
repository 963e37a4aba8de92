/*
 * Runs a live TV screen that lists channel categories and channels, plays the chosen channel's
 * stream with LibVLC on a SurfaceView, and shows short EPG data with progress bars. Category rows
 * 0 and 1 are built from the favourites and history stores and later rows from AppData.categories;
 * every one of them fills the shared channels vector that backs channelAdapter. Playing a channel
 * resolves one HTTP redirect on a background thread, and LibVLC is started on the UI thread only
 * if playbackRequestId has not moved on in the meantime. Four debounce runnables poll (three every
 * 100 ms, the info one every second) and act only after key or selection events stop for a set
 * quiet time, while clockRunnable and epgRefreshRunnable repeat every 20 s and 8 s until destroyed
 * is set. onCreate must run first: it finds the views, creates the stores and formatters, installs
 * the listeners and only then calls restoreLastChannel.
 */
package com.dalvaria.meplayerib4k.OldLiveTv;

import android.app.ActionBar;
import android.app.Activity;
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

import app.util.StringUtils;
import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapter.CategoryAdapterTv;
import app.settings.adapter.ChannelListAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.adapter.EpgAdapterTv;
import app.settings.model.CategoryInfo;
import app.settings.model.Channel;
import app.settings.model.EpgItem;
import app.settings.listener.SearchClickListener;
import app.settings.listener.SearchDelayRunnable;
import app.settings.listener.SearchKeyListener;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.store.LastPlayedStore;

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

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import app.network.request.queue.RequestQueueFactory;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class OVlcTvPlayerActivity extends AppCompatActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Screen size read in onCreate and snapped to 1920 or 1280 wide and 1080 or 720 high when it
     * is close to those values; enterFullscreen hands these values to LibVLC as the output window
     * size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Static, so the first onCreate creates one FavouritesStore and every later instance of this
     * activity reuses it. Its keys are AppConfig.serverMessage followed by a channel name, which
     * keeps favourites of different servers apart.
     */
    public static FavouritesStore favouritesStore;
    /**
     * Patterns shared by dateFormat, timeFormat, epgTimeFormat, timeParser and, on API 26 and
     * later, the java.time formatters; "HH:mm" gives 24-hour text such as "14:05".
     */
    public static String datePattern;
    public static String timePattern;

    static {
        new LinkedList<>();
        favouritesStore = null;
        datePattern = "yyyy-MM-dd";
        timePattern = "HH:mm";
    }

    /**
     * Size in pixels passed to LibVLC's setWindowSize: the density-scaled preview size from
     * updateVideoSize, or the snapped screen size while fullscreen. startPlayback reads whatever
     * is stored here when it builds a player.
     */
    public int windowWidth;
    public int windowHeight;
    public RelativeLayout channelInfoTopLayout;
    public UiModeManager uiModeManager;
    /**
     * False until the category list has raised its first selection event. That first event only
     * updates the category label; every later event records the row and starts or extends the
     * category debounce.
     */
    public boolean categorySelectionReady;
    public RelativeLayout categoryListLayout;
    public TextView channelCountText;
    public HistoryStore historyStore;
    public ImageView epgSampleImage;
    /**
     * Number of channels in the current list, shown as the right side of the "(position / total)"
     * counter.
     */
    public int channelTotal;
    /**
     * Uptime of the most recent up or down key in the channel list; keyHoldRunnable waits until
     * more than 700 ms have passed since this value.
     */
    public long keyEventTime;
    public TextView resolutionText;
    /**
     * Set once keyHoldRunnable has fired, which ends its 100 ms polling chain; a key press that
     * finds the indicator hidden clears it and starts a new chain.
     */
    public boolean keyHoldFired;
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    public ImageView categorySampleImage;
    /**
     * Uptime of the latest category highlight change; categorySampleRunnable rebuilds the channel
     * list only after more than 500 ms without another change.
     */
    public long categorySampleTime;
    public boolean categorySampleHidden;
    public ImageView playingSampleImage;
    public int categoryIndex;
    /**
     * Uptime of the latest playChannel call; the playing channel's EPG is requested only after 700
     * ms pass without another call, so fast zapping sends one request.
     */
    public long playingSampleTime;
    public boolean playingSampleHidden;
    /**
     * Uptime at which the channel info overlay was last shown or kept alive; infoHideRunnable
     * hides the overlay once more than 5000 ms have passed since it.
     */
    public long infoShowTime;
    public TextView currentProgramTitle;
    public SeekBar progressBar;
    public TextView channelDescText;
    public ListView shortEpgList;
    public TextView currentProgramTime;
    public EpgAdapter shortEpgAdapter;
    public TextView nextProgramTitle;
    public EpgAdapterTv shortEpgTvAdapter;
    public TextView nextProgramTime;
    public ListView categoryList;
    /**
     * Volley queue shared by the four EPG fetch methods; the first fetch creates it.
     */
    public RequestQueue requestQueue;
    public ListView channelList;
    public ZoneId serverZone;
    /**
     * While true, onRestart does not restart playback; onCreate clears it, and onActivityResult
     * with request code 12219 clears it and replays the current channel.
     */
    public boolean restartSuppressed;
    public ZoneId deviceZone;
    public ChannelListAdapter channelAdapter;
    public DateTimeFormatter timeFormatter;
    public DateTimeFormatter dateFormatter;
    public TextView channelNameText;
    public String currentDateString;
    public ImageView channelLogoImage;
    public SimpleDateFormat dateFormat;
    public TextView channelFullNameText;
    public SimpleDateFormat timeFormat;
    public TextView channelFullProgramText;
    public Calendar nowCalendar;
    public View channelInfoLayout;
    public Calendar epgCalendar;
    public SeekBar epgProgressBar;
    public LinearLayout forwardBackwardLayout;
    public ProgressCalculator progressCalculator;
    public String currentProgramText;
    public TextView categoryText;
    public String currentProgramDesc;
    public TextView clockText;
    public String currentProgramStart;
    public String currentProgramRange;
    public String nextProgramStart;
    public String nextProgramRange;
    public boolean categoryChanged;
    public RelativeLayout videoViewLayout;
    /**
     * True while the video fills the window. It turns D-pad up and down into channel changes in
     * onKeyDown, makes a channel list click leave fullscreen, and stops category changes from
     * rebuilding the list.
     */
    public boolean isFullscreen;
    public String programStartText;
    /**
     * Keeps the last played category id, category name and channel name; playChannel writes them
     * and restoreLastChannel reads them back on the next start.
     */
    public LastPlayedStore statsReporter;
    public String currentTimeText;
    public String categoryId;
    /**
     * When set, the next playChannel call also enters fullscreen; playChannel clears it at the end
     * of every call.
     */
    public boolean autoFullscreen;
    /**
     * Length in milliseconds of the playing programme as last computed by epgRefreshRunnable,
     * including the over-midnight case.
     */
    public long programDuration;
    public String categoryName;
    /**
     * Channel last passed to playChannel. Restarts, the EPG refresh timer, the playing-channel EPG
     * fetch and the same-channel check in the click handler all use it.
     */
    public Channel currentChannel;
    public String endTimeText;
    public SurfaceView videoSurface;
    /**
     * Channel under the list highlight, updated by the channel selection listener and set to the
     * first channel whenever a category list is loaded.
     */
    public Channel selectedChannel;
    public String lastEpgTitle;
    public SurfaceHolder surfaceHolder;
    public String username;
    public LibVLC libVlc;
    public String password;
    public Button searchButton;
    /**
     * Set in onDestroy; clockRunnable and epgRefreshRunnable stop reposting themselves once it is
     * true.
     */
    public boolean destroyed;
    public MediaPlayer mediaPlayer = null;
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Markers stored in pendingKeyAction so keyHoldRunnable can tell whether the last list key was
     * down or up; they are compared with equals, not by identity.
     */
    public String keyUpAction = "keyUpPress";
    public String keyDownAction = "keyDownPress";
    public String pendingKeyAction = "";

    // Fetches the short EPG of the highlighted channel once the up/down key has been released for a while.
    public Runnable keyHoldRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Acts only after more than 700 ms without another up or down key, because each
                // key press moves keyEventTime forward. Example: presses at t=0 and t=400, with
                // checks every 100 ms, fire at the first check after t=1100.
                if (SystemClock.uptimeMillis() - OVlcTvPlayerActivity.this.keyEventTime > 700L) {
                    OVlcTvPlayerActivity.this.keyHoldFired = true;
                    // Hiding the indicator also marks the chain as finished, so the next key press
                    // sees it gone and starts a new chain instead of only moving the timestamp.
                    OVlcTvPlayerActivity.this.epgSampleImage.setVisibility(View.GONE);
                    try {
                        // Both branches request the short EPG of the row now highlighted. The down
                        // branch checks that position against the list size and the up branch
                        // checks it against zero before calling channels.get.
                        if (OVlcTvPlayerActivity.this.pendingKeyAction.equals(OVlcTvPlayerActivity.this.keyDownAction)) {
                            if (OVlcTvPlayerActivity.this.channelList != null) {
                                int selectedItemPosition = OVlcTvPlayerActivity.this.channelList.getSelectedItemPosition();
                                // java.time (ZoneId, DateTimeFormatter) is available from API 26,
                                // so newer devices use the zone-aware fetch and older ones the
                                // SimpleDateFormat-based legacy fetch.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (OVlcTvPlayerActivity.this.channels != null && !OVlcTvPlayerActivity.this.channels.isEmpty() && selectedItemPosition < OVlcTvPlayerActivity.this.channels.size()) {
                                        // The query asks for action get_short_epg for the row's
                                        // streamId with limit 50, using AppConfig.iboDomain and
                                        // AppConfig.macAddress as the username and password
                                        // parameters. The OrClear variant is used because this is
                                        // a preview of a highlighted channel, not the playing one.
                                        OVlcTvPlayerActivity.this.fetchEpgOrClear(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.channels.get(selectedItemPosition).streamId + "&limit=50", OVlcTvPlayerActivity.this.channels.get(selectedItemPosition));
                                    }
                                } else if (OVlcTvPlayerActivity.this.channels != null && !OVlcTvPlayerActivity.this.channels.isEmpty() && selectedItemPosition < OVlcTvPlayerActivity.this.channels.size()) {
                                    OVlcTvPlayerActivity.this.fetchEpgLegacyOrClear(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.channels.get(selectedItemPosition).streamId + "&limit=50", OVlcTvPlayerActivity.this.channels.get(selectedItemPosition));
                                }
                            }
                        } else if (OVlcTvPlayerActivity.this.channelList != null) {
                            int selectedItemPosition2 = OVlcTvPlayerActivity.this.channelList.getSelectedItemPosition();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (OVlcTvPlayerActivity.this.channels != null && !OVlcTvPlayerActivity.this.channels.isEmpty() && selectedItemPosition2 >= 0) {
                                    OVlcTvPlayerActivity.this.fetchEpgOrClear(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.channels.get(selectedItemPosition2).streamId + "&limit=50", OVlcTvPlayerActivity.this.channels.get(selectedItemPosition2));
                                }
                            } else if (OVlcTvPlayerActivity.this.channels != null && !OVlcTvPlayerActivity.this.channels.isEmpty() && selectedItemPosition2 >= 0) {
                                OVlcTvPlayerActivity.this.fetchEpgLegacyOrClear(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.channels.get(selectedItemPosition2).streamId + "&limit=50", OVlcTvPlayerActivity.this.channels.get(selectedItemPosition2));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!OVlcTvPlayerActivity.this.keyHoldFired) {
                    // Keys are still arriving: poll again in 100 ms unless this chain has already
                    // fired.
                    new Handler().postDelayed(OVlcTvPlayerActivity.this.keyHoldRunnable, 100L);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    };

    // Loads the EPG of the playing channel once channel switching has settled.
    public Runnable playingSampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Same 700 ms settle rule as the key debounce, timed from the last playChannel
                // call; with channels changed at t=0, 300 and 500, only the channel from t=500
                // gets its EPG requested, after t=1200.
                if (SystemClock.uptimeMillis() - OVlcTvPlayerActivity.this.playingSampleTime > 700L) {
                    OVlcTvPlayerActivity.this.playingSampleHidden = true;
                    OVlcTvPlayerActivity.this.playingSampleImage.setVisibility(View.GONE);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // This fetch also fills playingEpgEntries, which epgRefreshRunnable
                            // needs to keep the playing programme's progress bar moving.
                            OVlcTvPlayerActivity.this.fetchEpg(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.currentChannel.streamId + "&limit=50", OVlcTvPlayerActivity.this.currentChannel);
                        } else {
                            OVlcTvPlayerActivity.this.fetchEpgLegacy(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.currentChannel.streamId + "&limit=50", OVlcTvPlayerActivity.this.currentChannel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!OVlcTvPlayerActivity.this.playingSampleHidden) {
                    new Handler().postDelayed(OVlcTvPlayerActivity.this.playingSampleRunnable, 100L);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    };

    /**
     * Backing list of channelAdapter. Handlers change it in place with clear and add, so an
     * adapter built over it sees the new content after notifyDataSetChanged; playingIndex and the
     * list positions index into it.
     */
    public Vector<Channel> channels = new Vector<>();
    /**
     * Main-thread handler that can hold replayRunnable; playChannel removes any pending replay
     * before it starts a new stream.
     */
    public Handler handler = new Handler();
    /**
     * Replays currentChannel through playChannel, which repeats the redirect lookup and builds a
     * new player.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            OVlcTvPlayerActivity.this.playChannel(OVlcTvPlayerActivity.this.currentChannel);
        }
    };
    /**
     * One-shot flag: while true, the next exitFullscreen leaves the channel list highlight alone
     * instead of moving it to playingIndex, and exitFullscreen then clears it.
     */
    public boolean suppressSelection = false;
    /**
     * Index in channels of the playing channel, or -1 before anything has been played;
     * playNextChannel and playPreviousChannel step from it.
     */
    public int playingIndex = -1;
    /**
     * True from a long press until its dialog is closed with a button; while set, onItemClick
     * ignores the click that can follow the long press.
     */
    public boolean longPressActive = false;
    /**
     * Which special row the current list came from; the long-press dialog uses these flags to
     * offer removal from favourites or history instead of add or remove.
     */
    public boolean categoryFromFavourites = false;
    public boolean categoryFromHistory = false;
    /**
     * Name of the long-pressed channel, read by the dialog buttons after the long-press handler
     * has already returned.
     */
    public String pendingChannelName = "";
    /**
     * 1-based position of the highlighted channel for the counter text; it starts at 0 and is set
     * to position + 1 by the selection listener and the restore methods.
     */
    public int channelPosition = 0;

    // Fills the channel list for the highlighted category once the selection has settled.
    public Runnable categorySampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The highlight moved within the last 500 ms, so keep polling and return; the
                // channel list is rebuilt only once the category highlight has rested.
                if (SystemClock.uptimeMillis() - OVlcTvPlayerActivity.this.categorySampleTime <= 500L) {
                    if (!OVlcTvPlayerActivity.this.categorySampleHidden) {
                        new Handler().postDelayed(OVlcTvPlayerActivity.this.categorySampleRunnable, 100L);
                    }
                    return;
                }
                // Hiding the indicator ends this chain; the next selection event finds it gone and
                // starts a new one.
                OVlcTvPlayerActivity.this.categorySampleHidden = true;
                OVlcTvPlayerActivity.this.categorySampleImage.setVisibility(View.GONE);
                try {
                    // In fullscreen the list is left as it is, although categoryIndex already
                    // records the highlighted row.
                    if (OVlcTvPlayerActivity.this.isFullscreen) {
                        return;
                    }
                    OVlcTvPlayerActivity.this.categoryChanged = true;
                    OVlcTvPlayerActivity.this.channels.clear();
                    // Category rows: 0 is Favourite, 1 is History, and any row n of 2 or more is
                    // AppData.categories[n - 2]. Example: row 5 loads AppData.categories.get(3).
                    if (OVlcTvPlayerActivity.this.categoryIndex == 0) {
                        OVlcTvPlayerActivity.this.categoryId = "0";
                        OVlcTvPlayerActivity.this.categoryName = "Favourite";
                        // favouriteNames is rebuilt together with channels, so after this block
                        // both hold the same favourites of this server.
                        AppData.favouriteNames.clear();
                        OVlcTvPlayerActivity.this.categoryFromFavourites = true;
                        OVlcTvPlayerActivity.this.categoryFromHistory = false;
                        // Store keys are AppConfig.serverMessage followed by the channel key. Keys
                        // with another prefix are skipped, and so are keys whose channel is
                        // missing from Channel.channelsByName.
                        for (String str : OVlcTvPlayerActivity.favouritesStore.getAll()) {
                            try {
                                if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                    OVlcTvPlayerActivity.this.channels.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // The adapter is notified after the vector changed in place, and the
                        // highlight returns to the first row.
                        OVlcTvPlayerActivity.this.channelAdapter.notifyDataSetChanged();
                        OVlcTvPlayerActivity.this.channelList.invalidate();
                        OVlcTvPlayerActivity.this.channelList.setSelection(0);
                    } else if (OVlcTvPlayerActivity.this.categoryIndex == 1) {
                        OVlcTvPlayerActivity.this.categoryId = "1";
                        OVlcTvPlayerActivity.this.categoryName = "History";
                        OVlcTvPlayerActivity.this.categoryFromFavourites = false;
                        OVlcTvPlayerActivity.this.categoryFromHistory = true;
                        Vector<String> keys = OVlcTvPlayerActivity.this.historyStore.getAll();
                        // History keys are read from the end of the store's list backwards, so the
                        // key that getAll returns last appears first; keys of other servers or of
                        // channels missing from channelsByName are skipped.
                        for (int size = keys.size() - 1; size >= 0; size--) {
                            String str2 = keys.get(size);
                            if (str2.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str2.substring(AppConfig.serverMessage.length())) != null) {
                                OVlcTvPlayerActivity.this.channels.add(Channel.channelsByName.get(str2.substring(AppConfig.serverMessage.length())));
                            }
                        }
                        OVlcTvPlayerActivity.this.channelAdapter.notifyDataSetChanged();
                        OVlcTvPlayerActivity.this.channelList.invalidate();
                        OVlcTvPlayerActivity.this.channelList.setSelection(0);
                    } else {
                        OVlcTvPlayerActivity.this.categoryFromFavourites = false;
                        OVlcTvPlayerActivity.this.categoryFromHistory = false;
                        Log.d("TvBoxExoTvPlayerAct", "run: else called...");
                        CategoryInfo categoryInfo = AppData.categories.get(OVlcTvPlayerActivity.this.categoryIndex - 2);
                        OVlcTvPlayerActivity.this.categoryId = categoryInfo.id;
                        OVlcTvPlayerActivity.this.categoryName = categoryInfo.name;
                        // Names containing "adult" or "top xxx", in any case, need the parental
                        // PIN. showPinDialog adds the channels only after a correct entry, so
                        // until then the cleared list stays empty.
                        if (categoryInfo.name.toLowerCase().contains("adults") || categoryInfo.name.toLowerCase().contains("adult") || categoryInfo.name.toLowerCase().contains("top xxx")) {
                            OVlcTvPlayerActivity.this.showPinDialog(categoryInfo);
                        } else {
                            OVlcTvPlayerActivity.this.channels.addAll(categoryInfo.channels);
                            OVlcTvPlayerActivity.this.channelAdapter.notifyDataSetChanged();
                            OVlcTvPlayerActivity.this.channelList.invalidate();
                            OVlcTvPlayerActivity.this.channelList.setSelection(0);
                        }
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
                try {
                    // The first row becomes the selected channel; an empty list leaves
                    // selectedChannel unchanged.
                    if (!OVlcTvPlayerActivity.this.channels.isEmpty()) {
                        OVlcTvPlayerActivity.this.selectedChannel = OVlcTvPlayerActivity.this.channels.get(0);
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                try {
                    // The counter gets the new total but keeps the channelPosition in effect at
                    // this point; the channel list's selection listener changes it when it reports
                    // a new highlight.
                    OVlcTvPlayerActivity.this.channelTotal = OVlcTvPlayerActivity.this.channels.size();
                    if (OVlcTvPlayerActivity.this.channelCountText != null) {
                        OVlcTvPlayerActivity.this.channelCountText.setText("(" + OVlcTvPlayerActivity.this.channelPosition + " / " + OVlcTvPlayerActivity.this.channelTotal + ")");
                    }
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        }
    };

    /**
     * Writes the current HH:mm to clockText and repeats every 20 s until destroyed is set;
     * onCreate writes the first value and schedules the first repeat.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                if (OVlcTvPlayerActivity.this.clockText != null) {
                    OVlcTvPlayerActivity.this.clockText.setText(format.format(calendar.getTime()));
                }
                if (!OVlcTvPlayerActivity.this.destroyed) {
                    new Handler().postDelayed(OVlcTvPlayerActivity.this.clockRunnable, 20000L);
                }
            } catch (Exception e) {
                Log.d("Pavo", "Exception in setTime");
            }
        }
    };

    /**
     * Ends the infoHideRunnable polling chain once the overlay has been hidden; set back to false
     * whenever a new chain starts.
     */
    public boolean infoHidden = false;
    /**
     * Polls once a second and hides the channel info overlay after more than 5 s without a refresh
     * of infoShowTime. Example: shown at t=0 and refreshed by a channel change at t=3000, it hides
     * at the check at t=9000, the first one more than 5000 ms after the refresh.
     */
    public Runnable infoHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - OVlcTvPlayerActivity.this.infoShowTime > 5000L) {
                    OVlcTvPlayerActivity.this.infoHidden = true;
                    if (OVlcTvPlayerActivity.this.channelInfoLayout != null) {
                        OVlcTvPlayerActivity.this.channelInfoLayout.setVisibility(View.GONE);
                    }
                    OVlcTvPlayerActivity.handleStreamError(OVlcTvPlayerActivity.this);
                } else if (!OVlcTvPlayerActivity.this.infoHidden) {
                    new Handler().postDelayed(OVlcTvPlayerActivity.this.infoHideRunnable, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Entries shown by the short EPG list. Both adapters are built over this vector in onCreate,
     * so the fetch methods clear and refill it instead of replacing it; a fetch adds at most two
     * entries.
     */
    public Vector<EpgItem> epgEntries = new Vector<>();
    /**
     * The playing channel's first two EPG entries. Only fetchEpg and fetchEpgLegacy write it, so
     * previewing other channels through the OrClear fetches leaves the refresh timer's data
     * intact.
     */
    private final Vector<EpgItem> playingEpgEntries = new Vector<>();
    /**
     * Generation counter for playback. playChannel and onPause increment it; a ResolveRedirectTask
     * keeps the value from when it was created and starts playback only if the counter still has
     * that value.
     */
    private int playbackRequestId;
    /**
     * Current-programme line and description of the highlighted channel, written by the OrClear
     * fetches; "start - end     title" is the line's format.
     */
    public String nowProgramTitle = null;
    public String nowProgramDesc = null;
    /**
     * timeParser turns HH:mm strings into Dates on the epoch day, so start, now and end can be
     * subtracted directly; a programme that crosses midnight then needs the one-day correction in
     * the progress code.
     */
    public SimpleDateFormat epgTimeFormat = new SimpleDateFormat(timePattern);
    public SimpleDateFormat timeParser = new SimpleDateFormat(timePattern);

    // Periodically refreshes the EPG progress of the playing channel and reloads the EPG when the programme ends.
    public Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (OVlcTvPlayerActivity.this.currentChannel != null && OVlcTvPlayerActivity.this.playingEpgEntries != null && !OVlcTvPlayerActivity.this.playingEpgEntries.isEmpty()) {
                    Calendar instance = Calendar.getInstance();
                    // Refetch once the HH:mm clock equals the end time of the playing programme;
                    // an end of "21:00" matches during the minute 21:00. Once a response replaces
                    // entry 0 with the next programme, the times no longer match.
                    if (OVlcTvPlayerActivity.this.playingEpgEntries.get(0).endTime.equalsIgnoreCase(OVlcTvPlayerActivity.this.timeParser.format(instance.getTime()))) {
                        Log.d("TvBoxExoTvPlayerAct", "run: update please...");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            OVlcTvPlayerActivity.this.fetchEpg(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.currentChannel.streamId + "&limit=50", OVlcTvPlayerActivity.this.currentChannel);
                        } else {
                            OVlcTvPlayerActivity.this.fetchEpgLegacy(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + OVlcTvPlayerActivity.this.currentChannel.streamId + "&limit=50", OVlcTvPlayerActivity.this.currentChannel);
                        }
                    }
                    if (!OVlcTvPlayerActivity.this.playingEpgEntries.isEmpty()) {
                        int calculate;
                        // Times are kept as text and parsed again with timeParser, so all three
                        // Dates fall on the same epoch day.
                        OVlcTvPlayerActivity.this.programStartText = String.valueOf(OVlcTvPlayerActivity.this.playingEpgEntries.get(0).startTime);
                        OVlcTvPlayerActivity.this.currentTimeText = OVlcTvPlayerActivity.this.timeParser.format(instance.getTime());
                        OVlcTvPlayerActivity.this.endTimeText = String.valueOf(OVlcTvPlayerActivity.this.playingEpgEntries.get(0).endTime);
                        Date parse = OVlcTvPlayerActivity.this.timeParser.parse(OVlcTvPlayerActivity.this.programStartText);
                        Date parse2 = OVlcTvPlayerActivity.this.timeParser.parse(OVlcTvPlayerActivity.this.currentTimeText);
                        Date parse3 = OVlcTvPlayerActivity.this.timeParser.parse(OVlcTvPlayerActivity.this.endTimeText);
                        if (!OVlcTvPlayerActivity.this.programStartText.contains("PM") && !OVlcTvPlayerActivity.this.programStartText.contains("pm") || !OVlcTvPlayerActivity.this.currentTimeText.contains("AM") && !OVlcTvPlayerActivity.this.currentTimeText.contains("am")) {
                            // Elapsed time since the start. A negative value with an end earlier
                            // than the start means the programme crossed midnight and the clock is
                            // already past it, so one day is added. Example: start 23:30, end
                            // 00:30, now 00:10 gives -23:20 + 24:00 = 40 min.
                            long time = parse2.getTime() - parse.getTime();
                            if (time < 0L && parse3.before(parse)) {
                                time += TimeUnit.DAYS.toMillis(1);
                            }
                            // Splitting into hours, minutes and seconds and adding them back
                            // yields the same span in whole seconds, since the parsed times have
                            // minute resolution.
                            int i = (int) (time / 3600000L);
                            int i2 = (int) (time / 60000L) % 60;
                            long j = (int) (time / 1000L) % 60;
                            String elapsedText = i + ":" + i2 + ":" + j;
                            long seconds = TimeUnit.HOURS.toSeconds(i) + TimeUnit.MINUTES.toSeconds(i2) + j;
                            // Duration from start to end; for a programme over midnight the parts
                            // come out negative, e.g. 23:30–00:30 gives -23 h 0 min.
                            long time2 = parse3.getTime() - parse.getTime();
                            int i3 = (int) (time2 / 3600000L);
                            int i4 = (int) (time2 / 60000L) % 60;
                            long j2 = (int) (time2 / 1000L) % 60;
                            long diffMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(i3), TimeUnit.MINUTES.toSeconds(i4), j2, 1000L);
                            // When StringUtils.sumMillis returns a negative total, the length is
                            // rebuilt as (24:00 - start) + (end - 00:00). Lenient SimpleDateFormat
                            // reads "24:00" as midnight of the following day, so 23:30–00:30 gives
                            // 30 + 30 = 60 min, and progress is computed from 40 of those 60
                            // minutes.
                            if (diffMillis < 0L) {
                                Date time3 = OVlcTvPlayerActivity.this.timeParser.parse("24:00");
                                Date time4 = OVlcTvPlayerActivity.this.timeParser.parse("00:00");
                                long untilMidnight = time3.getTime() - parse.getTime();
                                long total = parse3.getTime() - time4.getTime() + untilMidnight;
                                OVlcTvPlayerActivity.this.programDuration = total;
                                calculate = OVlcTvPlayerActivity.this.progressCalculator.calculate(seconds * 1000L, total);
                            } else {
                                OVlcTvPlayerActivity.this.programDuration = diffMillis;
                                calculate = OVlcTvPlayerActivity.this.progressCalculator.calculate(seconds * 1000L, diffMillis);
                            }
                        } else {
                            long time4 = parse.getTime() - parse2.getTime();
                            int i5 = (int) (time4 / 3600000L);
                            int i6 = (int) (time4 / 60000L) % 60;
                            long j3 = (int) (time4 / 1000L) % 60;
                            String elapsedText = i5 + ":" + i6 + ":" + j3;
                            long combineTime = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(i5), TimeUnit.MINUTES.toSeconds(i6), j3, 86400L);
                            long time5 = parse3.getTime() - parse.getTime();
                            int i7 = (int) (time5 / 3600000L);
                            int i8 = (int) (time5 / 60000L) % 60;
                            long j4 = (int) (time5 / 1000L) % 60;
                            long durationMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(i7), TimeUnit.MINUTES.toSeconds(i8), j4, 86400L, 1000L);
                            OVlcTvPlayerActivity.this.programDuration = durationMillis;
                            calculate = OVlcTvPlayerActivity.this.progressCalculator.calculate(combineTime * 1000L, durationMillis);
                        }
                        // This timer only updates epgProgressBar, the playing programme's bar;
                        // progressBar is updated by the fetch responses.
                        OVlcTvPlayerActivity.this.epgProgressBar.setProgress(calculate);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reposted even after an exception above, so one unparsable EPG entry does not stop
            // the timer; only destroyed ends it.
            if (!OVlcTvPlayerActivity.this.destroyed) {
                new Handler().postDelayed(OVlcTvPlayerActivity.this.epgRefreshRunnable, 8000L);
            }
        }
    };

    /**
     * Handles LibVLC player events; startPlayback installs this one listener on each new
     * MediaPlayer.
     */
    public MediaPlayer.EventListener mediaEventListener = new VlcEventListener(this);

    public OVlcTvPlayerActivity() {
        new Handler();
    }

    /**
     * Reopens the last played channel: its category is loaded into channels, the matching category
     * and channel rows are selected, the view goes fullscreen and playback starts. When the stored
     * category or channel cannot be found, it falls back to showDefaultCategory.
     */
    public final void restoreLastChannel() {
        try {
            channels.clear();
            String url = statsReporter.getCategoryId();
            if (url != null && !url.isEmpty()) {
                Log.d("TvBoxExoTvPlayerAct", "onCreate: reload...");
                String url2 = statsReporter.getCategoryId();
                String ctg = statsReporter.getCategoryName();
                String chnl = statsReporter.getChannelName();
                // All three stored values are needed; if any one is null or empty the method
                // returns here without loading any category, the default one included.
                if (url2 == null || url2.isEmpty() || ctg == null || ctg.isEmpty() || chnl == null || chnl.isEmpty()) {
                    return;
                }
                Log.d("TvBoxExoTvPlayerAct", "onCreate: " + url2);
                Log.d("TvBoxExoTvPlayerAct", "onCreate: " + ctg);
                Log.d("TvBoxExoTvPlayerAct", "onCreate: " + chnl);
                // Favourite and History are not in AppData.categories, so they are rebuilt from
                // their stores, matched by name ignoring case.
                if (ctg.equalsIgnoreCase("Favourite")) {
                    showFavourites(chnl);
                    return;
                }
                if (ctg.equalsIgnoreCase("History")) {
                    showHistory(chnl);
                    return;
                }
                CategoryInfo categoryInfo = CategoryInfo.getCategoryById(url2);
                if (categoryInfo != null) {
                    channels.addAll(categoryInfo.channels);
                    channelTotal = categoryInfo.channels.size();
                    categoryId = categoryInfo.id;
                    categoryName = categoryInfo.name;
                    // channelAdapter is created only here, in showFavourites, showHistory and
                    // showDefaultCategory; the category handlers later just notify it, so one of
                    // these must have run first. The row layout depends on whether the device
                    // counts as a TV.
                    if (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);

                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);

                    if (channels != null) {
                        int position = -1;

                        // Exact, case-sensitive match on the stored name; the first match wins,
                        // and -1 means the channel is no longer in that category.
                        for (int i = 0; i < channels.size(); i++) {
                            if (channels.get(i).name.equals(chnl)) {
                                position = i;
                                break;
                            }
                        }

                        if (position != -1) {
                            Log.d("TvBoxExoTvPlayerAct", "onCreate channel index: " + position);
                            playingIndex = position;

                            categoryText.setText("" + categoryInfo.name);

                            try {
                                channelPosition = position + 1;
                                channelTotal = channels.size();

                                if (channelCountText != null)
                                    channelCountText.setText("(" + channelPosition + " / " + channelTotal + ")");
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }

                            // The category row is found by name in AppData.categoryNames(); -1
                            // leaves the category highlight unchanged.
                            int categoryIndex = AppData.categoryNames().indexOf(ctg);
                            Log.d("TvBoxExoTvPlayerAct", "onCreate: cat index: " + categoryIndex);
                            if (categoryIndex != -1) categoryList.setSelection(categoryIndex);

                            Channel channel = channels.get(position);
                            if (channel != null) {
                                channelList.setSelection(position);

                                // Fullscreen is entered before playChannel, so windowWidth and
                                // windowHeight already hold the screen size when startPlayback
                                // later builds the player.
                                enterFullscreen();

                                playChannel(channel);
                                return;
                            }
                            Log.d("TvBoxExoTvPlayerAct", "Fresh Load: 1");
                        } else {
                            Log.d("TvBoxExoTvPlayerAct", "Fresh Load: 2");
                        }
                    } else {
                        Log.d("TvBoxExoTvPlayerAct", "Fresh Load: 3");
                    }
                } else {
                    Log.d("TvBoxExoTvPlayerAct", "Fresh Load: 4");
                }
            } else {
                Log.d("TvBoxExoTvPlayerAct", "Fresh Load: 5");
            }
            // Reached by each fallback case above; the logged "Fresh Load" numbers tell which one
            // applied.
            showDefaultCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the short EPG of the playing channel. On API 26+ the response fills epgEntries and
     * playingEpgEntries with listings 0 and 1 and writes the current and next programme texts and
     * progress. The lock covers only building and queueing the request, because the response
     * callback runs after this method has returned.
     */
    public final synchronized void fetchEpg(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateString = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());
            // The queue is created on first use and reused by all four fetch methods.
            if (requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }
            // Cleared before the request, so a response without a usable listing 0 or 1 leaves
            // these null and the UI branches below blank the matching views.
            currentProgramText = null;
            currentProgramDesc = null;
            currentProgramStart = null;
            currentProgramRange = null;
            nextProgramStart = null;
            nextProgramRange = null;
            lastEpgTitle = "";
            Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String responseText = (String) response;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONArray epgListings = new JSONObject(responseText).getJSONArray("epg_listings");
                            epgEntries.clear();
                            playingEpgEntries.clear();
                            for (int i = 0; i < epgListings.length(); i++) {
                                // EpgItem.parse works with serverZone, deviceZone and the
                                // java.time formatters; a null result skips that listing.
                                EpgItem epgItem = EpgItem.parse(epgListings.getJSONObject(i), serverZone, deviceZone, epgCalendar, timeFormatter, currentDateString, dateFormatter);
                                if (epgItem != null) {
                                    // Only listings 0 and 1 are used: 0 is the current programme
                                    // and 1 the next. The loop stops at the first non-null item
                                    // past index 1, and a null item 0 leaves the current fields
                                    // null.
                                    if (i > 1) {
                                        break;
                                    }
                                    epgEntries.add(epgItem);
                                    playingEpgEntries.add(epgItem);
                                    if (i == 0) {
                                        currentProgramText = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                        currentProgramDesc = epgItem.description;
                                        currentProgramStart = epgItem.title;
                                        currentProgramRange = epgItem.startTime + " - " + epgItem.endTime;
                                        // Progress of the current programme is set at once instead
                                        // of waiting for the next 8 s refresh.
                                        OVlcTvPlayerActivity.updateProgressFor(OVlcTvPlayerActivity.this, epgItem);
                                    }
                                    if (i == 1) {
                                        nextProgramStart = epgItem.title;
                                        nextProgramRange = epgItem.startTime + " - " + epgItem.endTime;
                                    }
                                }
                            }
                            // Notify whichever short EPG adapter onCreate created for this device
                            // type.
                            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                shortEpgTvAdapter.notifyDataSetChanged();
                            else
                                shortEpgAdapter.notifyDataSetChanged();
                            shortEpgList.invalidate();
                            if (channelFullProgramText != null && currentProgramTime != null && currentProgramStart != null && currentProgramRange != null) {
                                channelFullProgramText.setText(currentProgramStart);
                                currentProgramTime.setText(currentProgramRange);
                                lastEpgTitle = currentProgramStart;
                            } else {
                                // No complete current programme: lastEpgTitle still takes the
                                // current title, which is null when listing 0 was missing, and the
                                // texts and both progress bars are reset.
                                lastEpgTitle = currentProgramStart;
                                channelFullProgramText.setText("");
                                currentProgramTime.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                if (epgProgressBar != null) {
                                    epgProgressBar.setProgress(0);
                                }
                            }
                            if (nextProgramTitle != null && nextProgramTime != null && nextProgramStart != null && nextProgramRange != null) {
                                nextProgramTitle.setText(nextProgramStart);
                                nextProgramTime.setText(nextProgramRange);
                            } else {
                                nextProgramTitle.setText("");
                                nextProgramTime.setText("");
                            }
                            if (currentProgramTitle != null && currentProgramText != null) {
                                currentProgramTitle.setText(currentProgramText);
                            } else {
                                currentProgramTitle.setText("");
                            }
                            if (channelDescText != null && currentProgramDesc != null) {
                                channelDescText.setText(currentProgramDesc);
                            } else {
                                channelDescText.setText("");
                            }
                            try {
                                // The channel's row shows the current programme title through
                                // channel.currentProgram.
                                if (channel != null && channelAdapter != null) {
                                    channel.currentProgram = lastEpgTitle;
                                    channelAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            // 4000 ms timeout, no retries and no cache, so a slow or failed EPG call is dropped
            // and only logged.
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            request.setShouldCache(false);
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Short EPG preview for a highlighted channel in the list. Unlike fetchEpg it leaves
     * playingEpgEntries and the next-programme views alone and writes nowProgramTitle and
     * nowProgramDesc; an empty listing clears the preview and the channel's programme text.
     */
    public final synchronized void fetchEpgOrClear(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateString = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }
            nowProgramTitle = null;
            nowProgramDesc = null;
            lastEpgTitle = "";
            Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String responseText = (String) response;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONArray epgListings = new JSONObject(responseText).getJSONArray("epg_listings");
                            epgEntries.clear();
                            // An empty epg_listings array blanks the preview, empties the short
                            // EPG list and sets the row's programme text to "", so the row no
                            // longer shows an old title.
                            if (epgListings.length() == 0) {
                                lastEpgTitle = "";
                                currentProgramTitle.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                channelDescText.setText("");
                                if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                    shortEpgTvAdapter.notifyDataSetChanged();
                                else
                                    shortEpgAdapter.notifyDataSetChanged();
                                shortEpgList.invalidate();
                                channel.currentProgram = "";
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                // At most listings 0 and 1 are parsed; only listing 0 sets the
                                // texts and the channel's progress, while listing 1 only goes into
                                // the short list.
                                for (int i = 0; i < epgListings.length() && i <= 1; i++) {
                                    EpgItem epgItem = EpgItem.parse(epgListings.getJSONObject(i), serverZone, deviceZone, epgCalendar, timeFormatter, currentDateString, dateFormatter);
                                    if (epgItem != null) {
                                        epgEntries.add(epgItem);
                                        if (i == 0) {
                                            nowProgramTitle = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                            nowProgramDesc = epgItem.description;
                                            lastEpgTitle = epgItem.title;
                                            // updateProgressForChannel writes progressBar and the
                                            // channel's own progress value.
                                            OVlcTvPlayerActivity.updateChannelProgressFor(OVlcTvPlayerActivity.this, epgItem, channel);
                                        }
                                    }
                                }
                                if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                    shortEpgTvAdapter.notifyDataSetChanged();
                                else
                                    shortEpgAdapter.notifyDataSetChanged();
                                shortEpgList.invalidate();
                                if (currentProgramTitle != null && nowProgramTitle != null) {
                                    currentProgramTitle.setText(nowProgramTitle);
                                } else {
                                    // Listing 0 did not parse: the title and progress are blanked,
                                    // and the row's programme text becomes "" below.
                                    lastEpgTitle = "";
                                    currentProgramTitle.setText("");
                                    if (progressBar != null) {
                                        progressBar.setProgress(0);
                                    }
                                }
                                if (channelDescText != null && nowProgramDesc != null) {
                                    channelDescText.setText(nowProgramDesc);
                                } else {
                                    channelDescText.setText("");
                                }
                                try {
                                    if (channel != null && channelAdapter != null) {
                                        channel.currentProgram = lastEpgTitle;
                                        channelAdapter.notifyDataSetChanged();
                                        Log.d("TvBoxExoTvPlayerAct", "onResponse: " + channel.name + " " + lastEpgTitle);
                                    }
                                } catch (Exception ex1) {
                                    ex1.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            request.setShouldCache(false);
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Version of fetchEpg for devices below API 26: the same flow and UI updates, but listings are
     * parsed with EpgItem.parseLegacy and epgTimeFormat instead of the zone conversion.
     */
    public final synchronized void fetchEpgLegacy(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateString = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }
            currentProgramText = null;
            currentProgramDesc = null;
            currentProgramStart = null;
            currentProgramRange = null;
            nextProgramStart = null;
            nextProgramRange = null;
            lastEpgTitle = "";
            Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String responseText = (String) response;
                    try {
                        // Unlike fetchEpg, the response is handled on any API level; the callers
                        // choose this method for versions below O.
                        JSONArray epgListings = new JSONObject(responseText).getJSONArray("epg_listings");
                        epgEntries.clear();
                        playingEpgEntries.clear();
                        for (int i = 0; i < epgListings.length(); i++) {
                            EpgItem epgItem = EpgItem.parseLegacy(epgListings.getJSONObject(i), epgTimeFormat);
                            if (epgItem != null) {
                                if (i > 1) {
                                    break;
                                }
                                epgEntries.add(epgItem);
                                playingEpgEntries.add(epgItem);
                                if (i == 0) {
                                    currentProgramText = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                    currentProgramDesc = epgItem.description;
                                    currentProgramStart = epgItem.title;
                                    currentProgramRange = epgItem.startTime + " - " + epgItem.endTime;
                                    OVlcTvPlayerActivity.updateProgressFor(OVlcTvPlayerActivity.this, epgItem);
                                }
                                if (i == 1) {
                                    nextProgramStart = epgItem.title;
                                    nextProgramRange = epgItem.startTime + " - " + epgItem.endTime;
                                }
                            }
                        }
                        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                            shortEpgTvAdapter.notifyDataSetChanged();
                        else
                            shortEpgAdapter.notifyDataSetChanged();
                        shortEpgList.invalidate();
                        if (channelFullProgramText != null && currentProgramTime != null && currentProgramStart != null && currentProgramRange != null) {
                            channelFullProgramText.setText(currentProgramStart);
                            currentProgramTime.setText(currentProgramRange);
                            lastEpgTitle = currentProgramStart;
                        } else {
                            lastEpgTitle = currentProgramStart;
                            channelFullProgramText.setText("");
                            currentProgramTime.setText("");
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            if (epgProgressBar != null) {
                                epgProgressBar.setProgress(0);
                            }
                        }
                        if (nextProgramTitle != null && nextProgramTime != null && nextProgramStart != null && nextProgramRange != null) {
                            nextProgramTitle.setText(nextProgramStart);
                            nextProgramTime.setText(nextProgramRange);
                        } else {
                            nextProgramTitle.setText("");
                            nextProgramTime.setText("");
                        }
                        if (currentProgramTitle != null && currentProgramText != null) {
                            currentProgramTitle.setText(currentProgramText);
                        } else {
                            currentProgramTitle.setText("");
                        }
                        if (channelDescText != null && currentProgramDesc != null) {
                            channelDescText.setText(currentProgramDesc);
                        } else {
                            channelDescText.setText("");
                        }
                        try {
                            if (channel != null && channelAdapter != null) {
                                channel.currentProgram = lastEpgTitle;
                                channelAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            request.setShouldCache(false);
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Version of fetchEpgOrClear for devices below API 26, parsing with EpgItem.parseLegacy and
     * epgTimeFormat; the empty-listing handling and the row update are the same.
     */
    public final synchronized void fetchEpgLegacyOrClear(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateString = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = RequestQueueFactory.newRequestQueue(this);
            }
            nowProgramTitle = null;
            nowProgramDesc = null;
            lastEpgTitle = "";
            Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String responseText = (String) response;
                    try {
                        JSONArray epgListings = new JSONObject(responseText).getJSONArray("epg_listings");
                        epgEntries.clear();
                        // An empty listing clears the preview and the channel's programme text,
                        // just as in the API 26 variant.
                        if (epgListings.length() == 0) {
                            lastEpgTitle = "";
                            currentProgramTitle.setText("");
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            channelDescText.setText("");
                            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                shortEpgTvAdapter.notifyDataSetChanged();
                            else
                                shortEpgAdapter.notifyDataSetChanged();
                            shortEpgList.invalidate();
                            channel.currentProgram = "";
                            channelAdapter.notifyDataSetChanged();
                        } else {
                            for (int i = 0; i < epgListings.length() && i <= 1; i++) {
                                EpgItem epgItem = EpgItem.parseLegacy(epgListings.getJSONObject(i), epgTimeFormat);
                                if (epgItem != null) {
                                    epgEntries.add(epgItem);
                                    if (i == 0) {
                                        nowProgramTitle = epgItem.startTime + " - " + epgItem.endTime + "     " + epgItem.title;
                                        nowProgramDesc = epgItem.description;
                                        lastEpgTitle = epgItem.title;
                                        OVlcTvPlayerActivity.updateChannelProgressFor(OVlcTvPlayerActivity.this, epgItem, channel);
                                    }
                                }
                            }
                            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
                                shortEpgTvAdapter.notifyDataSetChanged();
                            else
                                shortEpgAdapter.notifyDataSetChanged();
                            shortEpgList.invalidate();
                            if (currentProgramTitle != null && nowProgramTitle != null) {
                                currentProgramTitle.setText(nowProgramTitle);
                            } else {
                                lastEpgTitle = "";
                                currentProgramTitle.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                            }
                            if (channelDescText != null && nowProgramDesc != null) {
                                channelDescText.setText(nowProgramDesc);
                            } else {
                                channelDescText.setText("");
                            }
                            try {
                                if (channel != null && channelAdapter != null) {
                                    channel.currentProgram = lastEpgTitle;
                                    channelAdapter.notifyDataSetChanged();
                                    Log.d("TvBoxExoTvPlayerAct", "onResponse: " + channel.name + " " + lastEpgTitle);
                                }
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0F));
            request.setShouldCache(false);
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads this server's favourite channels and, if channelName is among them, selects it, enters
     * fullscreen and plays it. With no favourites store, no favourites, or no matching name it
     * falls back to showDefaultCategory.
     */
    public final void showFavourites(String channelName) {
        try {
            categoryFromFavourites = true;
            categoryFromHistory = false;
            channels.clear();
            AppData.favouriteNames.clear();
            categoryId = "0";
            categoryName = "Favourite";
            categoryText.setText("Favourite");
            // favouritesStore is static and created in onCreate; a null store goes straight to the
            // default category.
            if (favouritesStore != null) {
                for (String next : favouritesStore.getAll()) {
                    try {
                        // A key belongs to this server when it starts with
                        // AppConfig.serverMessage, and the rest of the key is the channel name
                        // looked up in Channel.channelsByName; with prefix P, the key "PNews" maps
                        // to the channel "News".
                        if (next.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(next.substring(AppConfig.serverMessage.length())) != null) {
                            channels.add(Channel.channelsByName.get(next.substring(AppConfig.serverMessage.length())));
                            AppData.favouriteNames.add(Channel.channelsByName.get(next.substring(AppConfig.serverMessage.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // No favourite of this server resolved to a known channel, so the default category
                // is used.
                if (channels == null || channels.isEmpty()) {
                    Log.d("TvBoxExoTvPlayerAct", "Fav Fresh Load: 2");
                } else {
                    if (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);

                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);

                    int position = -1;

                    for (int i = 0; i < channels.size(); i++) {
                        if (channels.get(i).name.equals(channelName)) {
                            position = i;
                            break;
                        }
                    }

                    if (position != -1) {
                        playingIndex = position;

                        // Favourite is row 0 of the category list.
                        categoryList.setSelection(0);

                        Channel channel = channels.get(position);
                        if (channel != null) {
                            channelList.setSelection(position);

                            enterFullscreen();

                            playChannel(channel);

                            try {
                                channelPosition = position + 1;
                                channelTotal = channels.size();
                                if (channelCountText != null)
                                    channelCountText.setText("(" + channelPosition + " / " + channelTotal + ")");
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            return;
                        }

                        Log.d("TvBoxExoTvPlayerAct", "Fav Fresh Load: 1");
                    } else {
                        Log.d("TvBoxExoTvPlayerAct", "Fav Fresh Load: 2");
                    }
                }
            } else {
                Log.d("TvBoxExoTvPlayerAct", "Fav Fresh Load: 5");
            }
            showDefaultCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showFavourites for the History row: channels come from historyStore read backwards,
     * and channelName is searched with a hand-written loop.
     */
    public final void showHistory(String channelName) {
        try {
            int position = 0;
            categoryFromFavourites = false;
            categoryFromHistory = true;
            channels.clear();
            categoryId = "1";
            categoryName = "History";
            categoryText.setText("History");
            if (historyStore != null) {

                // Reversed reading puts the key that getAll returns last at row 0.
                Vector<String> keys = historyStore.getAll();
                for (int size = keys.size() - 1; size >= 0; size--) {
                    String str = keys.get(size);
                    if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                        channels.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                    }
                }

                if (channels == null || channels.isEmpty()) {
                    Log.d("TvBoxExoTvPlayerAct", "His Fresh Load: 2");
                } else {
                    if (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);

                    // Linear search for the first exact name match; position ends as -1 when the
                    // loop runs past the end.
                    while (true) {
                        if (position >= channels.size()) {
                            position = -1;
                            break;
                        }
                        if (channels.get(position).name.equals(channelName)) {
                            break;
                        }
                        position++;
                    }

                    if (position != -1) {
                        playingIndex = position;

                        // History is row 1 of the category list.
                        categoryList.setSelection(1);

                        Channel channel = channels.get(position);
                        if (channel != null) {
                            channelList.setSelection(position);

                            enterFullscreen();

                            playChannel(channel);

                            try {
                                channelPosition = position + 1;
                                channelTotal = channels.size();
                                if (channelCountText != null)
                                    channelCountText.setText("(" + channelPosition + " / " + channelTotal + ")");
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            return;
                        }

                        Log.d("TvBoxExoTvPlayerAct", "His Fresh Load: 1");
                    } else {
                        Log.d("TvBoxExoTvPlayerAct", "His Fresh Load: 2");
                    }
                }
            } else {
                Log.d("TvBoxExoTvPlayerAct", "His Fresh Load: 5");
            }
            showDefaultCategory();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with every channel in AppData.allChannels whose name contains str,
     * ignoring case. An empty str leaves the list unchanged. Example: "sport" keeps "Sports HD"
     * and "EuroSport".
     */
    public final void filterChannels(String str) {
        try {
            if (str.length() != 0) {
                channels.clear();
                for (Channel channel : AppData.allChannels) {
                    if (channel.name.toLowerCase().contains(str.toLowerCase())) {
                        channels.add(channel);
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames with the names of this server's favourite channels. Only
     * "yes" in any case redraws the list. onCreate passes "no" because channelAdapter does not
     * exist yet at that point.
     */
    public final void refreshFavouriteNames(String refresh) {
        try {
            if (favouritesStore != null) {
                AppData.favouriteNames.clear();
                Log.d("TvBoxExoTvPlayerAct", "updateFavouriteChNameList: clear...");
                for (String str : favouritesStore.getAll()) {
                    try {
                        if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())).name);
                            Log.d("TvBoxExoTvPlayerAct", "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (refresh.equalsIgnoreCase("yes")) {
                Log.d("TvBoxExoTvPlayerAct", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen in a fixed order: layout by device type, window flags, views and adapters,
     * stores, formatters, listeners and finally restoreLastChannel, which needs all of them in
     * place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.bool.isTablet picks the window setup below; tablets additionally hide the action bar
        // and get immersive mode.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        Log.d("TvBoxExoTvPlayerAct", StringUtils.displayLog(getWindowManager().getDefaultDisplay(), displayMetrics, "onCreate 11: ").append(isTablet).append(" ").append(displayMetrics.densityDpi).append(" ").append(displayMetrics.density).append(" ").append(displayMetrics.widthPixels).append(" ").append(displayMetrics.heightPixels).toString());
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // TV devices get their own layout; HomeActivity.isTvDevice is checked again wherever a
        // TV-specific adapter, row layout or size is needed.
        setContentView(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? R.layout.activity_ovlc_tv_player_tv : R.layout.activity_ovlc_tv_player);

        if (isTablet) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null)
                actionBar.hide();
            this.applyImmersiveMode();
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            channelInfoTopLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The panel background is a drawable loaded through Glide; while it loads, and if it
            // fails or is cleared, a plain colour is used instead.
            Glide.with(this).load(Integer.valueOf(R.drawable.live_tv_back)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    OVlcTvPlayerActivity.this.channelInfoTopLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    OVlcTvPlayerActivity.this.channelInfoTopLayout.setBackgroundColor(ContextCompat.getColor(OVlcTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    OVlcTvPlayerActivity.this.channelInfoTopLayout.setBackgroundColor(ContextCompat.getColor(OVlcTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                    OVlcTvPlayerActivity.this.channelInfoTopLayout.setBackgroundColor(ContextCompat.getColor(OVlcTvPlayerActivity.this, R.color.colorSettingBackground));
                }
            });
        } catch (Exception e) {
            channelInfoTopLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("TvBoxExoTvPlayerAct", "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        StringUtils.logValue(StringUtils.newBuilder("Height: "), screenHeight, "TvBoxExoTvPlayerAct");
        // Heights from 1001 to 1399 snap to 1080 and heights from 651 to 799 snap to 720; others
        // stay as read. Example: 1032 becomes 1080, 736 becomes 720 and 1440 stays.
        if (screenHeight <= 1000 || screenHeight >= 1400) {
            if (screenHeight > 650 && screenHeight < 800) {
                screenHeight = 720;
            }
        } else {
            screenHeight = 1080;
        }
        screenWidth = wm.getDefaultDisplay().getWidth();
        StringUtils.logValue(StringUtils.newBuilder("Width: "), screenWidth, "TvBoxExoTvPlayerAct");
        // Widths from 1851 to 1999 snap to 1920 and widths from 1201 to 1349 snap to 1280.
        // Example: 1848 stays and 1900 becomes 1920.
        if (screenWidth <= 1850 || screenWidth >= 2000) {
            if (screenWidth > 1200 && screenWidth < 1350) {
                screenWidth = 1280;
            }
        } else {
            screenWidth = 1920;
        }

        shortEpgList = (ListView) findViewById(R.id.short_epg);

        // The short EPG list is bound to epgEntries once, here; the fetch methods refill that
        // vector and notify the adapter created for this device type.
        if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi))
            shortEpgList.setAdapter(shortEpgTvAdapter = new EpgAdapterTv(this.epgEntries, this));
        else
            shortEpgList.setAdapter(shortEpgAdapter = new EpgAdapter(this.epgEntries, this));

        // Not focusable, so D-pad focus stays on the category and channel lists.
        shortEpgList.setFocusable(false);

        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImage = (ImageView) findViewById(R.id.epg_sample_img);

        try {
            searchButton = (Button) findViewById(R.id.search_button);
            // The search button starts invisible; SearchDelayRunnable runs 1300 ms later.
            searchButton.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new SearchDelayRunnable(this), 1300L);
            searchButton.setOnClickListener(new SearchClickListener(this));
            searchButton.setOnKeyListener(new SearchKeyListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentProgramTitle = (TextView) this.findViewById(R.id.viewing_channel_program);
        channelDescText = (TextView) this.findViewById(R.id.viewing_channel_desc);
        channelNameText = (TextView) this.findViewById(R.id.viewing_channel_text);
        channelCountText = (TextView) this.findViewById(R.id.channels_count);
        channelInfoLayout = this.findViewById(R.id.channel_info_layout);
        channelLogoImage = (ImageView) this.findViewById(R.id.channel_full_logo);
        channelFullNameText = (TextView) this.findViewById(R.id.channel_full_name);
        channelFullProgramText = (TextView) this.findViewById(R.id.channel_full_program);
        categoryText = (TextView) this.findViewById(R.id.channels_category);
        currentProgramTime = (TextView) this.findViewById(R.id.current_program_date_time);
        nextProgramTitle = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgramTime = (TextView) findViewById(R.id.next_program_date_time);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // Both bars use a 0–100 range for the values ProgressCalculator returns.
        progressBar.setMax(100);
        epgProgressBar = (SeekBar) findViewById(R.id.progressBar2);
        epgProgressBar.setProgress(0);
        epgProgressBar.setMax(100);
        progressCalculator = new ProgressCalculator();
        TextView secForward = (TextView) findViewById(R.id.sec_forward);

        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);
        try {
            suppressSelection = false;
            restartSuppressed = false;
            username = AppConfig.iboDomain;
            password = AppConfig.macAddress;
            categoryFromFavourites = false;
            categorySelectionReady = false;
            // Only the first instance creates the static favourites store; later instances reuse
            // it.
            if (favouritesStore == null) {
                favouritesStore = new FavouritesStore(this);
            }

            historyStore = new HistoryStore(this);
            statsReporter = new LastPlayedStore(this);

            refreshFavouriteNames("no");
            // Sets windowWidth and windowHeight to the preview size before any playback starts.
            updateVideoSize();
            videoSurface = (SurfaceView) findViewById(R.id.surface);
            surfaceHolder = videoSurface.getHolder();

            videoSurface.clearFocus();
            videoSurface.setFocusable(false);
            // Touching the video switches between the preview and fullscreen.
            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!OVlcTvPlayerActivity.this.isFullscreen)
                        OVlcTvPlayerActivity.this.enterFullscreen();
                    else
                        OVlcTvPlayerActivity.this.exitFullscreen();
                }
            });
            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);
            categoryListLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);
            categorySampleImage = (ImageView) findViewById(R.id.sample_img);
            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);

            try {
                clockText = (TextView) findViewById(R.id.vod_date_time);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormats = new SimpleDateFormat("HH:mm");
                clockText.setText(dateFormats.format(calendar.getTime()));
                // The clock is set right away above, and clockRunnable refreshes it from 20 s
                // later on.
                new Handler().postDelayed(clockRunnable, 20000L);

            } catch (Exception e) {
                e.printStackTrace();
            }
            dateFormat = new SimpleDateFormat(datePattern);
            timeFormat = new SimpleDateFormat(timePattern);
            // Zone-aware EPG parsing needs java.time, so serverZone, deviceZone and the
            // DateTimeFormatters exist only on API 26+; the legacy fetches use the
            // SimpleDateFormats instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // ZoneId.of throws for an id it does not recognise; the outer catch then ends this
                // setup block.
                serverZone = ZoneId.of(AppConfig.timeZone);
                deviceZone = ZoneId.of(TimeZone.getDefault().getID());
                timeFormatter = DateTimeFormatter.ofPattern(timePattern);
                dateFormatter = DateTimeFormatter.ofPattern(datePattern);
                Log.d("TvBoxExoTvPlayerAct", "onCreate: " + AppConfig.timeZone + " " + serverZone + " " + deviceZone);
            }

            categoryList.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Right from the category list gives focus to the first channel and slides the
                    // category panel away. The search button is unfocusable for 500 ms while focus
                    // moves to the channel list.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                OVlcTvPlayerActivity.this.searchButton.setFocusable(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        OVlcTvPlayerActivity.this.searchButton.setFocusable(true);
                                    }
                                }, 500L);

                                channelList.setSelection(0);
                                channelList.requestFocus();
                                categoryListLayout.setVisibility(View.GONE);
                                Animation a3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                                categoryListLayout.startAnimation(a3);
                                // Returning false lets the list also handle the key in its usual
                                // way.
                                return false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                channelList.setSelection(0);
                                channelList.requestFocus();
                                categoryListLayout.setVisibility(View.GONE);
                                Animation a3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                                categoryListLayout.startAnimation(a3);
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
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                // In fullscreen, Left is left to the default handling.
                                if (isFullscreen)
                                    return false;
                                // Left toggles the category panel: hide it if it is shown,
                                // otherwise show it and focus the category list.
                                if (categoryListLayout.getVisibility() == View.VISIBLE) {
                                    categoryListLayout.setVisibility(View.GONE);
                                    Animation a3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                                    categoryListLayout.startAnimation(a3);
                                    return false;
                                }
                                categoryListLayout.setVisibility(View.VISIBLE);
                                Animation a3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                                categoryListLayout.startAnimation(a3);
                                categoryList.requestFocus();
                                return false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down and up only record the key and start or extend the 700 ms debounce;
                        // returning false lets the list move its highlight, which keyHoldRunnable
                        // reads once the keys stop.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                pendingKeyAction = keyDownAction;
                                // A visible indicator means a chain is already polling, so only
                                // the time moves; otherwise a new chain starts 100 ms later.
                                if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                    keyEventTime = SystemClock.uptimeMillis();
                                } else {
                                    keyHoldFired = false;
                                    new Handler().postDelayed(keyHoldRunnable, 100L);
                                    OVlcTvPlayerActivity.this.keyEventTime = SystemClock.uptimeMillis();
                                    OVlcTvPlayerActivity.this.epgSampleImage.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                pendingKeyAction = keyUpAction;
                                if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                    keyEventTime = SystemClock.uptimeMillis();
                                } else {
                                    keyHoldFired = false;
                                    new Handler().postDelayed(keyHoldRunnable, 100L);
                                    OVlcTvPlayerActivity.this.keyEventTime = SystemClock.uptimeMillis();
                                    OVlcTvPlayerActivity.this.epgSampleImage.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return false;
                }
            });

            // Category adapter over AppData.categoryNames(); the listeners below treat its rows 0
            // and 1 as Favourite and History.
            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi))
                categoryList.setAdapter(new CategoryAdapterTv(this, AppData.categoryNames()));
            else
                categoryList.setAdapter(new CategoryAdapter(this, AppData.categoryNames()));

            // EPG progress refresh starts 3 s after setup and then repeats every 8 s.
            new Handler().postDelayed(epgRefreshRunnable, 3000L);

            // Runs on each highlight change in the category list; the label updates at once and
            // the channel list is rebuilt through the debounce.
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                    try {
                        Log.d("TvBoxExoTvPlayerAct", "onItemSelected: catlist...");
                        TextView categoryLabel = (TextView) v.findViewById(R.id.cat_name);
                        if (categoryLabel != null && OVlcTvPlayerActivity.this.categoryText != null) {
                            OVlcTvPlayerActivity.this.categoryText.setText("" + categoryLabel.getText().toString());
                        }
                        // The first event after onCreate only sets the label; from then on each
                        // event records the row and starts or extends the 500 ms category
                        // debounce.
                        if (OVlcTvPlayerActivity.this.categorySelectionReady) {
                            OVlcTvPlayerActivity.this.categoryIndex = i;

                            if (OVlcTvPlayerActivity.this.categorySampleImage.getVisibility() == View.VISIBLE) {
                                OVlcTvPlayerActivity.this.categorySampleTime = SystemClock.uptimeMillis();
                            } else {
                                OVlcTvPlayerActivity.this.categorySampleHidden = false;
                                new Handler().postDelayed(OVlcTvPlayerActivity.this.categorySampleRunnable, 100L);

                                OVlcTvPlayerActivity.this.categorySampleTime = SystemClock.uptimeMillis();
                                OVlcTvPlayerActivity.this.categorySampleImage.setVisibility(View.VISIBLE);
                            }
                        }
                        OVlcTvPlayerActivity.this.categorySelectionReady = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Clicks on a channel row: play it, resume it, or switch the view to fullscreen or
            // back.
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // In fullscreen a click returns to the preview instead of changing
                        // channel.
                        if (OVlcTvPlayerActivity.this.isFullscreen) {
                            OVlcTvPlayerActivity.this.exitFullscreen();
                            return;
                        }
                        // Ignore the click that can follow a long press while its dialog handles
                        // the channel.
                        if (longPressActive)
                            return;

                        Channel channel = channels.get(position);
                        // The clicked channel is the one already loaded when the numbers match and
                        // the current name contains the clicked name, or when the names are equal,
                        // all ignoring case. Example: current "News HD" number "5" and clicked
                        // "News" number "5" count as the same. Then a playing stream goes
                        // fullscreen and a stopped one resumes without a new player.
                        if (channel != null && currentChannel != null && (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase()) || currentChannel.name.equalsIgnoreCase(channel.name))) {
                            if (mediaPlayer.isPlaying())
                                enterFullscreen();
                            else
                                mediaPlayer.play();
                            return;
                        }
                        Log.d("Pavo", "ijkVideoView Starts ");

                        // playingIndex is set before playChannel, so next and previous step from
                        // the clicked row.
                        OVlcTvPlayerActivity.this.playingIndex = position;
                        Channel channel1 = channels.get(position);
                        OVlcTvPlayerActivity.this.playChannel(channel1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tracks the highlight only: selectedChannel, the 1-based counter and the name label.
            // The EPG preview is left to the key debounce.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        Channel channel = channels.get(position);
                        selectedChannel = channel;
                        try {
                            channelPosition = position + 1;
                            if (channelCountText != null)
                                channelCountText.setText("(" + channelPosition + " / " + channelTotal + ")");
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        Channel previousSelection = selectedChannel;
                        channelNameText.setText(channel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Long press opens a confirmation dialog to add the channel to favourites or to remove
            // it from favourites or history.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Set before anything else so that a click following this press is ignored.
                    longPressActive = true;
                    // Adult categories, in any case, cannot be added to favourites. The press is
                    // consumed, and longPressActive is cleared after 800 ms.
                    if (!StringUtils.isAdultTitle(categoryName)) {
                        Channel channel = OVlcTvPlayerActivity.this.channels.get(position);
                        if (channel != null) {
                            pendingChannelName = channel.name;
                            final Dialog dialog = new Dialog(OVlcTvPlayerActivity.this);
                            View inflate = OVlcTvPlayerActivity.this.getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                            dialog.requestWindowFeature(1);
                            dialog.setContentView(inflate);
                            try {
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            TextView textView = (TextView) inflate.findViewById(R.id.fav_text);
                            Button button = (Button) inflate.findViewById(R.id.dialog_okay);
                            Button button2 = (Button) inflate.findViewById(R.id.dialog_cancel);
                            View.OnClickListener cancelListener;
                            // The dialog depends on where the list came from: History offers
                            // removal from history, Favourite offers removal from favourites, and
                            // any other category offers add or remove depending on the current
                            // favourites.
                            if (categoryFromHistory) {
                                button.setText(getResources().getString(R.string.remove));
                                textView.setText(OVlcTvPlayerActivity.this.getResources().getString(R.string.do_you_want_to_remove_channels) + pendingChannelName + OVlcTvPlayerActivity.this.getResources().getString(R.string.from_recents));
                                // Not cancelable, so it closes only through its two buttons, and
                                // both clear longPressActive.
                                dialog.setCancelable(false);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // After the removal the history list is rebuilt from
                                            // the store in the same reversed order, and the
                                            // highlight returns to the first row.
                                            OVlcTvPlayerActivity.this.historyStore.remove(AppConfig.serverMessage + OVlcTvPlayerActivity.this.pendingChannelName);
                                            OVlcTvPlayerActivity.this.channels.clear();
                                            Vector<String> keys = OVlcTvPlayerActivity.this.historyStore.getAll();
                                            for (int size = keys.size() - 1; size >= 0; size--) {
                                                String str = keys.get(size);
                                                if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                                    OVlcTvPlayerActivity.this.channels.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                                }
                                            }
                                            OVlcTvPlayerActivity.this.channelAdapter.notifyDataSetChanged();
                                            OVlcTvPlayerActivity.this.channelList.invalidate();
                                            OVlcTvPlayerActivity.this.channelList.setSelection(0);

                                            try {
                                                OVlcTvPlayerActivity.this.channelPosition = 1;
                                                channelTotal = OVlcTvPlayerActivity.this.channels.size();
                                                if (OVlcTvPlayerActivity.this.channelCountText != null) {
                                                    OVlcTvPlayerActivity.this.channelCountText.setText(channelPosition + " / " + channelTotal);
                                                }
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                            OVlcTvPlayerActivity.this.longPressActive = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                        }
                                    }
                                });
                                cancelListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            OVlcTvPlayerActivity.this.longPressActive = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                };
                            } else if (categoryFromFavourites) {
                                button.setText(getResources().getString(R.string.remove));
                                textView.setText(OVlcTvPlayerActivity.this.getResources().getString(R.string.do_you_want_to_remove_channels) + pendingChannelName + OVlcTvPlayerActivity.this.getResources().getString(R.string.from_favourites));
                                dialog.setCancelable(false);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // The removal rebuilds channels and favouriteNames
                                            // from the store, so the removed channel leaves the
                                            // Favourite list at once.
                                            OVlcTvPlayerActivity.favouritesStore.remove(AppConfig.serverMessage + OVlcTvPlayerActivity.this.pendingChannelName);
                                            OVlcTvPlayerActivity.this.channels.clear();
                                            AppData.favouriteNames.clear();
                                            for (String str : OVlcTvPlayerActivity.favouritesStore.getAll()) {
                                                if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                                    OVlcTvPlayerActivity.this.channels.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                                    AppData.favouriteNames.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())).name);
                                                }
                                            }
                                            Log.d("TvBoxExoTvPlayerAct", "onClick: " + OVlcTvPlayerActivity.this.channels.size());
                                            OVlcTvPlayerActivity.this.channelAdapter.notifyDataSetChanged();
                                            OVlcTvPlayerActivity.this.channelList.invalidate();

                                            OVlcTvPlayerActivity.this.categoryList.clearFocus();
                                            Toast.makeText(OVlcTvPlayerActivity.this.getBaseContext(), OVlcTvPlayerActivity.this.getResources().getString(R.string.removed_from_favourites), 1).show();

                                            OVlcTvPlayerActivity.this.longPressActive = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                                cancelListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            OVlcTvPlayerActivity.this.longPressActive = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                };
                            } else {
                                Vector<String> keys2 = OVlcTvPlayerActivity.favouritesStore.getAll();
                                // The label tells whether the channel is already a favourite of
                                // this server.
                                if (StringUtils.containsEntry(new StringBuilder().append(AppConfig.serverMessage), pendingChannelName, keys2)) {
                                    button.setText(getResources().getString(R.string.remove));
                                    textView.setText(getResources().getString(R.string.do_you_want_to_remove_channels) + pendingChannelName + getResources().getString(R.string.from_favourites));
                                } else {
                                    button.setText(OVlcTvPlayerActivity.this.getResources().getString(R.string.add));
                                    textView.setText(OVlcTvPlayerActivity.this.getResources().getString(R.string.do_you_want_to_add_channel) + pendingChannelName + OVlcTvPlayerActivity.this.getResources().getString(R.string.to_favourite));
                                }
                                dialog.setCancelable(false);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Toast makeText;
                                            // Membership is checked again at click time, so the
                                            // button toggles whatever the store holds at that
                                            // moment.
                                            if (OVlcTvPlayerActivity.favouritesStore.getAll().contains(AppConfig.serverMessage + OVlcTvPlayerActivity.this.pendingChannelName)) {
                                                OVlcTvPlayerActivity.favouritesStore.remove(AppConfig.serverMessage + OVlcTvPlayerActivity.this.pendingChannelName);
                                                makeText = Toast.makeText(OVlcTvPlayerActivity.this.getBaseContext(), OVlcTvPlayerActivity.this.getResources().getString(R.string.removed_from_favourites), 1);
                                            } else {
                                                Log.d("Pavo", "channel is added to Db " + AppConfig.serverMessage.length() + " " + AppConfig.serverMessage + OVlcTvPlayerActivity.this.pendingChannelName);
                                                OVlcTvPlayerActivity.favouritesStore.add(AppConfig.serverMessage + OVlcTvPlayerActivity.this.pendingChannelName);
                                                makeText = Toast.makeText(OVlcTvPlayerActivity.this.getBaseContext(), OVlcTvPlayerActivity.this.getResources().getString(R.string.added_to_favourites), 1);
                                            }
                                            makeText.show();
                                            // Rebuilds favouriteNames and redraws the channel list
                                            // after the change.
                                            OVlcTvPlayerActivity.this.refreshFavouriteNames("yes");

                                            OVlcTvPlayerActivity.this.longPressActive = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                                cancelListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            OVlcTvPlayerActivity.this.longPressActive = false;
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                };
                            }
                            button2.setOnClickListener(cancelListener);
                            dialog.show();
                        }
                        // false leaves the press unconsumed, so an item click may follow;
                        // longPressActive makes onItemClick ignore it.
                        return false;
                    }
                    Toast.makeText(OVlcTvPlayerActivity.this, OVlcTvPlayerActivity.this.getResources().getString(R.string.cannot_add_to_fav), 0).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            longPressActive = false;
                        }
                    }, 800L);
                    return true;
                }

            });

            // A click applies the category at once, the same way categorySampleRunnable does after
            // its debounce; it does nothing in fullscreen.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (isFullscreen)
                            return;
                        categoryIndex = position;
                        categoryChanged = true;
                        channels.clear();
                        if (position == 0) {
                            categoryId = "0";
                            categoryName = "Favourite";
                            AppData.favouriteNames.clear();
                            categoryFromFavourites = true;
                            categoryFromHistory = false;

                            for (String str : favouritesStore.getAll()) {
                                try {
                                    if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                        channels.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteNames.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())).name);
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else if (position == 1) {
                            categoryId = "1";
                            categoryName = "History";

                            categoryFromFavourites = false;
                            categoryFromHistory = true;

                            Vector<String> keys = historyStore.getAll();
                            for (int size = keys.size() - 1; size >= 0; size--) {
                                String str = keys.get(size);
                                if (str.startsWith(AppConfig.serverMessage) && Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                    channels.add(Channel.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        } else {
                            categoryFromFavourites = false;
                            categoryFromHistory = false;

                            Log.d("TvBoxExoTvPlayerAct", "run: else called...");
                            // Rows from 2 on map to AppData.categories[position - 2].
                            CategoryInfo categoryInfo = AppData.categories.get(position - 2);
                            categoryId = categoryInfo.id;
                            categoryName = categoryInfo.name;
                            if (categoryInfo.name.toLowerCase().contains("adults") || categoryInfo.name.toLowerCase().contains("adult") || categoryInfo.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(categoryInfo);
                            } else {
                                channels.addAll(categoryInfo.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                        try {
                            if (!channels.isEmpty()) {
                                selectedChannel = channels.get(0);
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        try {
                            channelTotal = channels.size();
                            if (channelCountText != null) {
                                // Only the total changes here; channelPosition keeps its previous
                                // value.
                                channelCountText.setText("(" + channelPosition + " / " + channelTotal + ")");
                            }
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                }
            });

            // Runs last because it needs the views, stores, adapters and listeners set above.
            restoreLastChannel();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Expands the surface and its container to the whole window, makes the lists unfocusable so
     * D-pad keys reach onKeyDown for channel changes, gives LibVLC the snapped screen size and
     * shows the info overlay for 5 s.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        l.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        l.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        l.alignWithParent = true;
        l.leftMargin = 0;
        l.topMargin = 0;
        l.rightMargin = 0;
        videoSurface.setLayoutParams(l);
        videoSurface.setFocusable(true);
        videoSurface.requestFocus();
        l = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        l.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        l.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        l.alignWithParent = true;
        l.leftMargin = 0;
        l.topMargin = 0;
        l.rightMargin = 0;
        videoViewLayout.setLayoutParams(l);

        // With both lists unfocusable, up and down reach onKeyDown, which turns them into next and
        // previous channel while isFullscreen is set.
        categoryList.setFocusable(false);
        channelList.setFocusable(false);

        this.isFullscreen = true;
        try {
            // The snapped screen size becomes the output size, e.g. a 1032-pixel-high display is
            // given 1080.
            this.windowWidth = screenWidth;
            this.windowHeight = screenHeight;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // A running player is told the new output size at once; a player built later reads
        // windowWidth and windowHeight itself.
        if (this.mediaPlayer != null) {
            IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
            if (vlcVout != null)
                vlcVout.setWindowSize(windowWidth, windowHeight);
        }
        // Shows the channel info overlay, or extends its 5 s timeout if it is already shown; a new
        // hide chain starts only when it was hidden.
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            this.infoShowTime = SystemClock.uptimeMillis();
        } else {
            this.infoHidden = false;
            new Handler().postDelayed(this.infoHideRunnable, 1000L);
            this.infoShowTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        applyImmersiveMode();
    }

    /**
     * Fallback start: shows the category panel, highlights row 2 and loads AppData.categories[0],
     * which is the category on row 2, then plays its first channel. With an empty
     * AppData.categories, get(0) throws after the panel is already shown and the catch logs it.
     */
    public final void showDefaultCategory() {
        try {
            channels.clear();
            categoryListLayout.setVisibility(View.VISIBLE);
            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            Animation a3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);

            categoryListLayout.startAnimation(a3);
            categoryList.requestFocus();
            // Row 2 is the first real category, because rows 0 and 1 are Favourite and History.
            categoryList.setSelection(2);

            CategoryInfo categoryInfo = AppData.categories.get(0);
            channels.addAll(categoryInfo.channels);
            channelTotal = categoryInfo.channels.size();
            categoryId = categoryInfo.id;
            categoryName = categoryInfo.name;
            if (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi))
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
            else
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            // Playback starts only when the category has channels.
            if (!(categoryInfo.channels == null || categoryInfo.channels.isEmpty())) {
                playingIndex = 0;
                playChannel(categoryInfo.channels.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts playing a channel: records it as last played and in history unless the category is
     * adult, resolves the stream URL on a background thread, updates the title and logo, and
     * schedules its EPG. For a null channel only the autoFullscreen reset runs.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            SeekBar epgBar = this.epgProgressBar;
            if (epgBar != null) {
                epgBar.setProgress(0);
            }
            // Drops a replay queued on handler before this new stream takes over.
            handler.removeCallbacks(replayRunnable);
            String str = channel.name;
            try {
                // Adult categories are never stored as last played, so restoreLastChannel cannot
                // reopen them.
                if (statsReporter != null && categoryId != null && categoryName != null && str != null && !StringUtils.isAdultTitle(categoryName)) {
                    statsReporter.save(categoryId, categoryName, str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String str3 = channel.streamId;
            // The stream URL joins the server base, username, password and streamId with "/"
            // through StringUtils.concatPath.
            String finalUrl = StringUtils.concatPath(new StringBuilder().append(AppConfig.serverMessage).append("/").append(username).append("/"), password, "/", str3);

            // Incrementing before the task is created gives the task the new id, so any older task
            // still resolving sees a different id and drops its result. Example: changing to A
            // then B gives ids 5 and 6; A's result arrives holding 5, finds 6 and is ignored.
            playbackRequestId++;
            new Thread(new ResolveRedirectTask(this, finalUrl)).start();
            Log.d("Pavo", "ijkVideoView Actually Starts ");
            // currentChannel changes now, before the stream starts, so EPG fetches and the
            // same-channel check already refer to the new channel.
            currentChannel = channel;

            try {
                // Debounce: a visible indicator means a timer is already waiting, so only the time
                // moves; otherwise a new 700 ms wait starts.
                if (playingSampleImage.getVisibility() == View.VISIBLE) {
                    playingSampleTime = SystemClock.uptimeMillis();
                } else {
                    playingSampleHidden = false;
                    new Handler().postDelayed(playingSampleRunnable, 100L);
                    playingSampleTime = SystemClock.uptimeMillis();
                    playingSampleImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            try {
                // addToHistory skips adult categories and channels already in history.
                addToHistory(channel.name);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // The full title reads "<number>. <name>".
            StringUtils.setNumberedTitle(new StringBuilder().append(channel.number).append(". "), channel.name, channelFullNameText);

            // An empty logoUrl shows the placeholder; otherwise the URL loads with the same
            // drawable as placeholder and as error image.
            try {
                (channel.logoUrl.isEmpty() ? Glide.with(this).load(Integer.valueOf(R.drawable.placefinal2))
                        : (RequestBuilder<Drawable>) ((RequestBuilder<Drawable>) Glide.with(this).load(channel.logoUrl).placeholder(R.drawable.placefinal2))
                        .error(R.drawable.placefinal2)).into(channelLogoImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a caller that set autoFullscreen gets fullscreen here.
            if (this.autoFullscreen) {
                enterFullscreen();
            }
            Log.d("Pavo", "at the end of play LiveChannels ");
        }
        // Cleared on every call, null channel included, so autoFullscreen applies to one call
        // only.
        this.autoFullscreen = false;
    }

    /**
     * Computes how far the given programme has run from its HH:mm start and end and the current
     * time, and writes the result to progressBar and channel.progress. Example: 20:00–21:00 at
     * 20:15 measures 15 min (900000 ms) against the duration StringUtils.sumMillis builds from 1 h
     * 0 min 0 s.
     */
    public final void updateProgressForChannel(EpgItem epgItem, Channel channel) {
        if (epgItem != null && channel != null) {
            try {
                Calendar instance = Calendar.getInstance();
                programStartText = String.valueOf(epgItem.startTime);
                currentTimeText = timeParser.format(instance.getTime());
                endTimeText = String.valueOf(epgItem.endTime);
                Date start = timeParser.parse(programStartText);
                Date now = timeParser.parse(currentTimeText);
                Date end = timeParser.parse(endTimeText);
                if (!programStartText.contains("PM") && !programStartText.contains("pm") || !currentTimeText.contains("AM") && !currentTimeText.contains("am")) {
                    long elapsed = now.getTime() - start.getTime();
                    // The clock has passed midnight inside a programme that started before it, so
                    // a day is added. Example: 23:45–01:00 at 00:30 gives -23:15 + 24:00 = 45 min.
                    if (elapsed < 0 && end.before(start)) {
                        elapsed += TimeUnit.DAYS.toMillis(1);
                    }
                    // Decomposing and recomposing keeps the elapsed span in whole seconds.
                    int hours = (int) (elapsed / 3600000L);
                    int minutes = (int) (elapsed / 60000L) % 60;
                    long seconds = (int) (elapsed / 1000L) % 60;
                    String elapsedText = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                    long duration = end.getTime() - start.getTime();
                    int durationHours = (int) (duration / 3600000L);
                    int durationMinutes = (int) (duration / 60000L) % 60;
                    long durationSeconds = (int) (duration / 1000L) % 60;
                    long durationMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(durationHours), TimeUnit.MINUTES.toSeconds(durationMinutes), durationSeconds, 1000L);
                    long elapsedMillis = elapsedSeconds * 1000L;
                    int progress;
                    // A negative duration means the end is past midnight, so the length becomes
                    // (24:00 - start) + end. Example: 23:45–01:00 gives 15 + 60 = 75 min.
                    if (durationMillis < 0L) {
                        Date midnight = timeParser.parse("24:00");
                        Date dayStart = timeParser.parse("00:00");
                        long untilMidnight = midnight.getTime() - start.getTime();
                        long total = end.getTime() - dayStart.getTime() + untilMidnight;
                        progress = progressCalculator.calculate(elapsedMillis, total);
                    } else {
                        progress = progressCalculator.calculate(elapsedMillis, durationMillis);
                    }
                    // The same value goes to the bar and to the channel, so its row can show it.
                    progressBar.setProgress(progress);
                    channel.progress = progress;
                } else {
                    long elapsed = start.getTime() - now.getTime();
                    int hours = (int) (elapsed / 3600000L);
                    int minutes = (int) (elapsed / 60000L) % 60;
                    long seconds = (int) (elapsed / 1000L) % 60;
                    String elapsedText = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);
                    long duration = end.getTime() - start.getTime();
                    int durationHours = (int) (duration / 3600000L);
                    int durationMinutes = (int) (duration / 60000L) % 60;
                    long durationSeconds = (int) (duration / 1000L) % 60;
                    long durationMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(durationHours), TimeUnit.MINUTES.toSeconds(durationMinutes), durationSeconds, 86400L, 1000L);
                    int progress = progressCalculator.calculate(elapsedSeconds * 1000L, durationMillis);
                    progressBar.setProgress(progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same computation as updateProgressForChannel for the playing programme, writing the result
     * to both progressBar and epgProgressBar.
     */
    public final void updateProgress(EpgItem epgItem) {
        if (epgItem != null) {
            try {
                Calendar instance = Calendar.getInstance();
                programStartText = String.valueOf(epgItem.startTime);
                currentTimeText = timeParser.format(instance.getTime());
                endTimeText = String.valueOf(epgItem.endTime);
                Date start = timeParser.parse(programStartText);
                Date now = timeParser.parse(currentTimeText);
                Date end = timeParser.parse(endTimeText);
                int progress;
                if (!programStartText.contains("PM") && !programStartText.contains("pm") || !currentTimeText.contains("AM") && !currentTimeText.contains("am")) {
                    long elapsed = now.getTime() - start.getTime();
                    if (elapsed < 0 && end.before(start)) {
                        elapsed += TimeUnit.DAYS.toMillis(1);
                    }
                    int hours = (int) (elapsed / 3600000L);
                    int minutes = (int) (elapsed / 60000L) % 60;
                    long seconds = (int) (elapsed / 1000L) % 60;
                    String elapsedText = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                    long duration = end.getTime() - start.getTime();
                    int durationHours = (int) (duration / 3600000L);
                    int durationMinutes = (int) (duration / 60000L) % 60;
                    long durationSeconds = (int) (duration / 1000L) % 60;
                    long durationMillis = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(durationHours), TimeUnit.MINUTES.toSeconds(durationMinutes), durationSeconds, 1000L);
                    long elapsedMillis = elapsedSeconds * 1000L;
                    if (durationMillis < 0L) {
                        Date midnight = timeParser.parse("24:00");
                        Date dayStart = timeParser.parse("00:00");
                        long untilMidnight = midnight.getTime() - start.getTime();
                        long total = end.getTime() - dayStart.getTime() + untilMidnight;
                        progress = progressCalculator.calculate(elapsedMillis, total);
                        progressBar.setProgress(progress);
                    } else {
                        progress = progressCalculator.calculate(elapsedMillis, durationMillis);
                        progressBar.setProgress(progress);
                    }
                } else {
                    long elapsed = start.getTime() - now.getTime();
                    int hours = (int) (elapsed / 3600000L);
                    int minutes = (int) (elapsed / 60000L) % 60;
                    long seconds = (int) (elapsed / 1000L) % 60;
                    String elapsedText = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);
                    long duration = end.getTime() - start.getTime();
                    int durationHours = (int) (duration / 3600000L);
                    int durationMinutes = (int) (duration / 60000L) % 60;
                    long durationSeconds = (int) (duration / 1000L) % 60;
                    long durationMillis = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(durationHours), TimeUnit.MINUTES.toSeconds(durationMinutes), durationSeconds, 86400L, 1000L);
                    progress = progressCalculator.calculate(elapsedSeconds * 1000L, durationMillis);
                    progressBar.setProgress(progress);
                }
                // epgProgressBar gets the same value, so the playing programme's bar is right
                // before the next 8 s refresh.
                epgProgressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static forwarders that let the listener classes and response callbacks reach the instance
     * methods.
     */
    public static void releasePlayerOf(OVlcTvPlayerActivity activity) {
        activity.releasePlayer();
    }

    public static void updateProgressFor(OVlcTvPlayerActivity activity, EpgItem epgItem) {
        activity.updateProgress(epgItem);
    }

    public static void updateChannelProgressFor(OVlcTvPlayerActivity activity, EpgItem epgItem, Channel channel) {
        activity.updateProgressForChannel(epgItem, channel);
    }

    public static void applySearch(OVlcTvPlayerActivity activity, String str) {
        activity.filterChannels(str);
    }

    public static void handleStreamError(OVlcTvPlayerActivity activity) {
        activity.onStreamError();
    }

    /**
     * Plays the next row of channels; at the last row it replays currentChannel instead of
     * wrapping. Example: with 10 channels and playingIndex 9 the current stream is restarted. In
     * fullscreen the info overlay is shown or kept for another 5 s.
     */
    public void playNextChannel() {
        try {
            Channel channelToPlay;
            // The bound check uses the list as it is now, which may have been replaced by another
            // category or a search since playingIndex was set.
            if (this.playingIndex + 1 < this.channels.size()) {
                this.playingIndex = this.playingIndex + 1;
                channelToPlay = this.channels.get(this.playingIndex);
            } else {
                channelToPlay = this.currentChannel;
            }
            playChannel(channelToPlay);
            // Only in fullscreen, where the overlay is the sole place showing which channel is
            // playing.
            if (this.isFullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.infoShowTime = SystemClock.uptimeMillis();
                } else {
                    this.infoHidden = false;
                    new Handler().postDelayed(this.infoHideRunnable, 1000L);
                    this.infoShowTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextChannel: steps back one row, and at row 0 or with playingIndex -1 replays
     * currentChannel.
     */
    public void playPreviousChannel() {
        try {
            Channel channelToPlay;
            if (playingIndex - 1 >= 0) {
                playingIndex = playingIndex - 1;
                channelToPlay = channels.get(playingIndex);
            } else {
                channelToPlay = currentChannel;
            }
            playChannel(channelToPlay);
            if (this.isFullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.infoShowTime = SystemClock.uptimeMillis();
                } else {
                    this.infoHidden = false;
                    new Handler().postDelayed(this.infoHideRunnable, 1000L);
                    this.infoShowTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down LibVLC: stop, unregister and detach the video output, then release the player
     * before the library it was created from. libVlc == null means nothing is running, so a second
     * call, such as onDestroy after onPause, returns at once.
     */
    public final void releasePlayer() {
        if (this.libVlc == null) {
            return;
        }
        // Stopping comes before detaching, so the output is not removed while it is still being
        // drawn to.
        this.mediaPlayer.stop();
        IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        // The player is released before the LibVLC instance it was built from.
        this.mediaPlayer.release();
        this.libVlc.release();
        this.libVlc = null;
    }

    /**
     * Preview size in pixels: 515×290 dp on TV devices and 622×350 dp elsewhere, scaled by
     * density. Example: density 2.0 on a phone gives 1244×700. exitFullscreen lays the views out
     * at the same sizes.
     */
    public final void updateVideoSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

            // The TV check reads fresh metrics here, not the displayMetrics field.
            if (HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)) {
                windowWidth = (int) (metrics.density * 515.0F);
                windowHeight = (int) (metrics.density * 290.0F);
            } else {
                windowWidth = (int) (metrics.density * 622.0F);
                windowHeight = (int) (metrics.density * 350.0F);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a search box: OK with text closes the dialog and filters channels by name through
     * applySearch, OK without text shows a toast, and Cancel only closes.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            View inflate;

            // TV devices get their own dialog layout.
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
                inflate = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else
                inflate = getLayoutInflater().inflate(R.layout.live_search_dialog, null);

            final EditText searchField = (EditText) inflate.findViewById(R.id.search_et);
            Button search_ok_button = (Button) inflate.findViewById(R.id.search_ok_button);
            Button search_cancel_button = (Button) inflate.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(inflate);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            search_ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The filter runs unless StringUtils.isEmpty reports the field empty.
                    if (searchField == null || !StringUtils.isEmpty(searchField)) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        OVlcTvPlayerActivity.applySearch(OVlcTvPlayerActivity.this, searchField.getText().toString());
                    } else {
                        Toast.makeText(OVlcTvPlayerActivity.this, getResources().getString(R.string.no_text_found_to_search), 0).show();
                    }
                }
            });
            search_cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before the adult category's channels are shown. The caller already
     * cleared the list, so it stays empty after Cancel or a wrong PIN; a correct PIN appends the
     * category's channels and highlights the first one.
     */
    public void showPinDialog(final CategoryInfo categoryInfo) {
        try {
            final Dialog dialog = new Dialog(this);
            View inflate = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText pinField = (EditText) inflate.findViewById(R.id.lock_et);
            Button lock_ok_button = (Button) inflate.findViewById(R.id.lock_ok_button);
            Button lock_cancel_button = (Button) inflate.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(inflate);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lock_ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blank input gives the "field cannot be empty" toast; other input is checked
                    // below.
                    if (!StringUtils.textEquals(pinField, "") && !StringUtils.isEmpty(pinField)) {
                        // The entry is compared with AppConfig.parentPassword through
                        // StringUtils.textMatches; a mismatch shows the incorrect-PIN toast and
                        // keeps the dialog open.
                        if (StringUtils.textMatches(pinField, AppConfig.parentPassword)) {
                            channels.addAll(categoryInfo.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(OVlcTvPlayerActivity.this, getResources().getString(R.string.incorrect_pin), 0).show();
                        }
                    } else {
                        Toast.makeText(OVlcTvPlayerActivity.this, getResources().getString(R.string.field_cannot_empty), 0).show();
                    }
                }
            });
            lock_cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Wraps the base context with LocaleHelper, so this activity's resources resolve through the
     * locale it sets.
     */
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.wrap(context));
    }

    /**
     * Adds this server's key for the channel to history unless the current category is adult or
     * the key is already there, so each channel is stored once.
     */
    public final void addToHistory(String channelName) {
        try {
            // The key is AppConfig.serverMessage followed by the channel name, the same form the
            // history list is rebuilt from.
            if (historyStore != null && !StringUtils.isAdultTitle(categoryName) && !historyStore.getAll().contains(AppConfig.serverMessage + channelName)) {
                historyStore.add(AppConfig.serverMessage + channelName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows at most one redirect by hand. For 301, 302 or 303 it returns the Location header,
     * made absolute with the original protocol, host and port when it starts with "/". A 200, any other
     * status, or any exception returns the input URL.
     */
    public String resolveRedirect(String str) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(str);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("User-Agent", "cardimumtea");
            // Redirects are not followed automatically, so the 3xx status and its Location header
            // can be read here.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.connect();
            httpURLConnection.setReadTimeout(5000);
            int responseCode = httpURLConnection.getResponseCode();
            Log.v("TvBoxExoTvPlayerAct", " - Status: " + responseCode);
            String str2;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    str2 = str;
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    str2 = httpURLConnection.getHeaderField("Location");
                    // A Location that begins with "/" is joined to the original scheme and
                    // authority; getAuthority includes the port, so a non-default port is kept.
                    if (str2.startsWith("/")) {
                        str2 = url.getProtocol() + "://" + url.getAuthority() + str2;
                    }
                    break;
                default:
                    Log.d("TvBoxExoTvPlayerAct", "- default call...");
                    str2 = str;
                    break;
            }
            str = str2;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return str;
    }

    /**
     * Builds a fresh LibVLC and MediaPlayer for the resolved URL and starts it on videoSurface.
     * ResolveRedirectTask calls it on the UI thread, and a null URL does nothing.
     */
    public final void startPlayback(String str) {
        if (str != null) {
            try {
                // The previous player is released first, so at most one LibVLC instance runs.
                releasePlayer();
                ArrayList<String> arrayList = new ArrayList<>();
                // LibVLC options: OpenSL ES audio output, audio time-stretch, verbose logging and
                // the Android display video output.
                arrayList.add("--aout=opensles");
                arrayList.add("--audio-time-stretch");
                arrayList.add("-vvv");
                arrayList.add("--vout=android-display");

                this.libVlc = new LibVLC(this, arrayList);
                this.surfaceHolder.setKeepScreenOn(true);
                this.libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
                this.libVlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");

                this.mediaPlayer = new MediaPlayer(this.libVlc);
                this.mediaPlayer.setEventListener(mediaEventListener);
                this.mediaPlayer.setAspectRatio("16:9");

                IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
                // The output is bound to the SurfaceView at the current windowWidth and
                // windowHeight, preview or fullscreen.
                vlcVout.setVideoView(this.videoSurface);
                vlcVout.setWindowSize(this.windowWidth, this.windowHeight);
                vlcVout.addCallback(this);
                // attachViews(this) also registers this activity for onNewVideoLayout.
                vlcVout.attachViews(this);
                Media media = new Media(this.libVlc, Uri.parse(str));
                this.mediaPlayer.setMedia(media);
                // The player keeps its own reference after setMedia, so the local Media can be
                // released at once.
                media.release();
                this.mediaPlayer.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the result of an activity started with request code 12219.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        StringUtils.logEvent("onActivityResult req=", i, ", res=", i2, "TvBoxExoTvPlayerAct");
        // Request code 12219 re-enables restarts and replays the current channel.
        if (i == 12219) {
            this.restartSuppressed = false;
            playChannel(this.currentChannel);
        }
    }

    /**
     * Marks the activity destroyed and releases the player.
     */
    @Override
    public void onDestroy() {
        this.surfaceHolder = null;
        // Setting destroyed stops the clock and EPG refresh timers at their next run.
        this.destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Hardware key handling for fullscreen channel changes and for Back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, up plays the next row and down the previous one; the key still goes to
        // super afterwards.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && this.isFullscreen)
            playNextChannel();
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && this.isFullscreen) playPreviousChannel();

        // Back unwinds one level at a time: overlay, then fullscreen, then the category panel, and
        // only then does it finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullscreen();
                }
                return true;
            }
            if (this.categoryListLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d("TvBoxExoTvPlayerAct", "onKey: calls");
                    channelList.setSelection(0);
                    channelList.requestFocus();
                    categoryListLayout.setVisibility(View.GONE);
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    Animation a3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    categoryListLayout.startAnimation(a3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called through the listener registered by attachViews with the video's new size.
     */
    @Override
    public void onNewVideoLayout(IVLCVout iVLCVout, int i, int i2, int i3, int i4, int i5, int i6) {
        try {
            // Shows the third and fourth size arguments as "W x H"; a zero in either one clears
            // the label.
            if (this.resolutionText != null) {
                this.videoWidth = i3;
                this.videoHeight = i4;
                Log.d("TvBoxExoTvPlayerAct", "onNewVideoLayout: " + this.videoWidth + " " + this.videoHeight);
                this.resolutionText.setText((this.videoWidth == 0 || this.videoHeight == 0) ? "" : this.videoWidth + " x " + this.videoHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Bumping the id first makes a redirect still being resolved drop its result, so
            // playback does not start while paused.
            playbackRequestId++;
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays after the activity comes back to the foreground.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // onPause released the player, so currentChannel is replayed unless restarts are
        // suppressed.
        if (!this.restartSuppressed) {
            Channel channel = this.currentChannel;
            if (channel != null) {
                playChannel(channel);
            }
            Log.d("TvBoxExoTvPlayerAct", "onRestart: called");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSurfacesCreated(IVLCVout iVLCVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout iVLCVout) {
    }

    /**
     * Returns to the preview layout: puts the list highlight back on the playing row unless
     * suppressSelection is set, sizes the surface and its container to the TV or phone preview
     * size, hides the overlay, makes the lists focusable again and gives LibVLC the preview size.
     */
    public void exitFullscreen() {
        // suppressSelection skips the highlight reset once and is cleared right after.
        if (!this.suppressSelection) {
            try {
                if (this.playingIndex < this.channels.size()) {
                    channelList.setSelection(playingIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.suppressSelection = false;
        RelativeLayout.LayoutParams layoutParams;
        UiModeManager uiModeManager1 = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV devices use 515×290 dp and others 622×350 dp, the same values as updateVideoSize.
        if (HomeActivity.isTvDevice(uiModeManager1, displayMetrics.densityDpi)) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            layoutParams = (RelativeLayout.LayoutParams) this.videoSurface.getLayoutParams();
            layoutParams.width = (int) (515.0F * metrics.density);
            layoutParams.height = (int) (290.0F * metrics.density);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            layoutParams = (RelativeLayout.LayoutParams) this.videoSurface.getLayoutParams();
            layoutParams.width = (int) (622.0F * metrics.density);
            layoutParams.height = (int) (350.0F * metrics.density);
        }

        // The info overlay belongs to fullscreen only.
        channelInfoLayout.setVisibility(View.GONE);

        videoSurface.setLayoutParams(layoutParams);

        videoSurface.clearFocus();
        videoSurface.setFocusable(false);

        if (HomeActivity.isTvDevice(uiModeManager1, displayMetrics.densityDpi)) {
            layoutParams = (RelativeLayout.LayoutParams) this.videoViewLayout.getLayoutParams();
            layoutParams.width = (int) (515.0F * this.displayMetrics.density);
            layoutParams.height = (int) (290.0F * this.displayMetrics.density);
        } else {
            layoutParams = (RelativeLayout.LayoutParams) this.videoViewLayout.getLayoutParams();
            layoutParams.width = (int) (622.0F * this.displayMetrics.density);
            layoutParams.height = (int) (350.0F * this.displayMetrics.density);
        }

        videoViewLayout.setLayoutParams(layoutParams);

        // Focusable lists take the D-pad back from the surface, so up and down move the highlight
        // again.
        categoryList.setFocusable(true);
        channelList.setFocusable(true);

        // updateVideoSize recomputes windowWidth and windowHeight with the same dp sizes used for
        // the layouts above.
        updateVideoSize();
        if (this.mediaPlayer != null) {
            IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
            if (vlcVout != null)
                vlcVout.setWindowSize(windowWidth, windowHeight);
        }
        this.isFullscreen = false;
        channelList.requestFocus();
        applyImmersiveMode();
    }

    /**
     * Delegates to HomeActivity.hideSystemUi; called after each layout switch and, for tablets, in
     * onCreate.
     */
    public void applyImmersiveMode() {
        HomeActivity.hideSystemUi(this);
    }

    public final void onStreamError() {
    }

    /**
     * Receives LibVLC player events for the activity; event types are compared as numbers.
     */
    public class VlcEventListener implements MediaPlayer.EventListener {
        /**
         * Weak reference to the activity passed in the constructor, used for the release and toast
         * calls.
         */
        public WeakReference<OVlcTvPlayerActivity> activityRef;

        public VlcEventListener(OVlcTvPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            OVlcTvPlayerActivity activity = this.activityRef.get();
            switch (event.type) {
                // Type 260: show the current video track's width and height, or clear the label
                // when there is no track.
                case 260:
                    try {
                        Media.VideoTrack currentVideoTrack = OVlcTvPlayerActivity.this.mediaPlayer.getCurrentVideoTrack();
                        if (currentVideoTrack != null) {
                            int width = currentVideoTrack.width;
                            int height = currentVideoTrack.height;
                            Log.d("TvBoxExoTvPlayerAct", "ssf: sdfa" + currentVideoTrack.width);
                            OVlcTvPlayerActivity.this.resolutionText.setText(width + " x " + height);
                        } else {
                            OVlcTvPlayerActivity.this.resolutionText.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Type 265: release the player and the LibVLC instance through releasePlayerOf.
                case 265:
                    OVlcTvPlayerActivity.releasePlayerOf(activity);
                    break;
                // Type 266: show the stream error toast.
                case 266:
                    OVlcTvPlayerActivity.handleStreamError(OVlcTvPlayerActivity.this);
                    Toast.makeText(activity, OVlcTvPlayerActivity.this.getResources().getString(R.string.stream_error), 0).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Background task for playChannel: resolves one redirect off the UI thread, then posts
     * startPlayback to the UI thread.
     */
    public class ResolveRedirectTask implements Runnable {
        public OVlcTvPlayerActivity activity;
        public String url;
        /**
         * Captured when the task is constructed, right after playChannel has incremented the
         * counter.
         */
        private final int requestId = OVlcTvPlayerActivity.this.playbackRequestId;

        public ResolveRedirectTask(OVlcTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            // Blocking network call, which is why this runs on its own thread.
            final String resolvedUrl = OVlcTvPlayerActivity.this.resolveRedirect(this.url);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A newer playChannel or an onPause has changed the id in the meantime, so the
                    // result is stale and dropped.
                    if (requestId == OVlcTvPlayerActivity.this.playbackRequestId) {
                        OVlcTvPlayerActivity.this.startPlayback(resolvedUrl);
                    }
                }
            });
        }
    }
}
