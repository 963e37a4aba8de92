/*
 * Runs a live TV screen made of a category list, a channel list, a short programme guide and an
 * IjkVideoView player that either sits in a preview box or fills the screen. onCreate builds the
 * views, wires the list and player listeners, starts the clock and progress timers, and ends with
 * loadLastChannel, which resumes the saved channel or falls back to showDefaultCategory. Every
 * play goes through playChannel: it saves the choice, resolves one redirect on a worker thread
 * through ResolveAndPlayTask, and starts the stream with playUrl on the main thread. Guide text
 * comes from Volley requests whose responses fill the shared epgList and the info views. Several
 * Runnables debounce key and selection changes by polling an uptime stamp every 100 ms. Favourites
 * and history are stored as AppConfig.serverMessage plus channel name and mapped back to channels
 * through Channel.channelsByName.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.ProgressCalculator;
import app.settings.ResolutionFormatter;
import app.util.StringUtils;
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

/**
 * All screen state lives in public fields that the listeners, the debounce Runnables and the
 * Volley callbacks read and write. The channels Vector is the data behind the visible channel
 * list, and the paths that refill it call notifyDataSetChanged on channelAdapter afterwards.
 * setNowProgressValue, the fetch methods and the timers all expect onCreate to have set the views,
 * formats and stores first.
 */
public class OIjkTvPlayerActivity extends AppCompatActivity {
    /**
     * Screen size in pixels from the default display. onCreate reads it once and snaps values
     * close to 1080 or 720 high and 1920 or 1280 wide. Because the field is static, the most
     * recently created instance decides the value.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Favourites store shared by every instance through this static field. onCreate creates it
     * only while it is still null, so later instances reuse the first store.
     */
    public static FavouritesStore fav;
    /**
     * The static block sets these patterns to yyyy-MM-dd and HH:mm. They feed dateFormat,
     * timeFormat, the java.time formatters and both listing formats.
     */
    public static String dateFormatPattern;
    public static String timeFormatPattern;
    public TextView resolutionView;
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    /**
     * Sample images act as "debounce pending" markers: each one is visible from the moment its
     * debounce starts until its Runnable fires and hides it.
     */
    public ImageView categorySampleImage;
    public ImageView playingSampleImage;
    /**
     * Uptime stamp of the latest category highlight. categoryLoadRunnable loads the category only
     * after 500 ms have passed since this stamp.
     */
    public long lastCategoryTouchTime;
    /**
     * Uptime stamp of the latest playChannel call. playSampleRunnable fetches the playing
     * channel's guide only once 700 ms pass after it, so rapid zapping sends a single request.
     */
    public long lastPlaySampleTime;
    /**
     * Cleared when a category debounce starts and set when it fires. The Runnable keeps reposting
     * itself only while this is false, which stops stray copies after the load.
     */
    public boolean categoryLoaded;
    public boolean playSampleHidden;
    /**
     * Row index in categoryList. Row 0 is Favourite, row 1 is History, and any higher value maps
     * to AppData.categories at index minus 2.
     */
    public int currentCategoryIndex;
    public TextView programTitleView;
    public SeekBar progressBar;
    /**
     * Uptime stamp refreshed each time the full-screen info panel is shown or kept up.
     * hideControlsRunnable hides the panel 5 s after the latest stamp.
     */
    public long lastControlsTouchTime;
    public TextView programDescView;
    public TextView currentProgramTimeView;
    public TextView nextProgramTitleView;
    /**
     * Container of the category list. It is shown and hidden with the bottom_up and bottom_down
     * animations by the key listeners, the back key and showDefaultCategory.
     */
    public RelativeLayout categoryListLayout;
    public TextView nextProgramTimeView;
    public ListView epgListView;
    public ListView categoryList;
    public EpgAdapter epgAdapter;
    public ListView channelList;
    public EpgAdapterTv epgAdapterTv;
    /**
     * While true, onRestart does not replay the current channel. onActivityResult for request code
     * 12219 clears the flag and replays instead.
     */
    public boolean reloadPending;
    public ChannelListAdapter channelAdapter;
    /**
     * Volley queue created lazily by the first guide fetch and reused by all later fetches.
     */
    public RequestQueue requestQueue;
    /**
     * The zones and java.time formatters are set only on API 26 and up, where EpgItem.parse
     * receives them. Older devices use EpgItem.parseLegacy with listingFormat instead.
     */
    public ZoneId serverZone;
    public TextView viewingChannelText;
    public ZoneId deviceZone;
    /**
     * Logo, name and current-programme views of the full-screen info panel. playChannel fills the
     * logo and name, and fetchEpg or fetchEpgLegacy fill the programme texts.
     */
    public ImageView channelFullLogo;
    public DateTimeFormatter timeFormatter;
    public TextView channelFullName;
    public DateTimeFormatter dateFormatter;
    public TextView channelFullProgram;
    /**
     * Today's date as dateFormat text. It is refreshed at the start of every fetch and passed to
     * EpgItem.parse together with the zones.
     */
    public String currentDateText;
    /**
     * Full-screen info panel. It is shown by enterFullscreen, channel stepping and playback
     * errors, and hidden by hideControlsRunnable, exitFullscreen and the back key.
     */
    public View channelInfoLayout;
    public SimpleDateFormat dateFormat;
    public SeekBar progressBar2;
    public SimpleDateFormat timeFormat;
    /**
     * Seek controls that onCreate hides, since live channels are not seeked here.
     */
    public LinearLayout forwardBackwardLayout;
    public Calendar nowCalendar;
    /**
     * Turns an elapsed time and a programme length, both in milliseconds, into the value set on
     * the progress bars. onCreate sets the maximum of both bars to 100.
     */
    public ProgressCalculator progressCalculator;
    public Calendar epgCalendar;
    public TextView categoryNameView;
    /**
     * Clock text in the corner, written as HH:mm by onCreate and then by clockRunnable.
     */
    public TextView vodDateTimeView;
    /**
     * Texts for the info panel. fetchEpg and fetchEpgLegacy reset them to null before each
     * request, then fill them from listing 0 (current) and listing 1 (next). A null left here
     * means the response had no such listing, and the matching views are blanked.
     */
    public String currentProgramLine;
    public String currentProgramDesc;
    /**
     * Set by the player's error listener and cleared by each playChannel call. While it is set,
     * onCompletion does not schedule a replay, because the error listener has already posted one.
     */
    public boolean playbackError;
    public String currentProgramTimeText;
    public String currentProgramFullText;
    public boolean loadingChannels;
    public String nextProgramTimeText;
    /**
     * Container around the player. It is resized together with videoView, and it is hidden when
     * the player reports rendering or buffering-end codes.
     */
    public RelativeLayout videoViewLayout;
    public String nextProgramFullText;
    /**
     * True while the video fills the screen. It changes what the back and D-pad keys, channel
     * clicks and the category loaders do.
     */
    public boolean fullScreen;
    /**
     * Read once per playChannel call to go full screen, and cleared at the end of every call.
     */
    public boolean showOnPlay;
    public String programStartText;
    /**
     * currentChannel is the one playing and drives the replay, the progress timer and the playing
     * guide. selectedChannel follows the list highlight and becomes the first entry after a
     * category load.
     */
    public Channel currentChannel;
    public String nowTimeText;
    public Channel selectedChannel;
    /**
     * Length in milliseconds of the playing programme, as last computed by progressUpdater.
     */
    public long programLength;
    /**
     * Copied from AppConfig.iboDomain and AppConfig.macAddress in onCreate and placed as path
     * segments in every stream URL.
     */
    public String username;
    public String programEndText;
    public String password;
    /**
     * Title of the current listing from the latest guide response, copied onto the responding
     * channel as currentProgram. All four fetch methods write it, so the response handled last
     * sets it.
     */
    public String epgStartTime;
    /**
     * The player view. It is not focusable in the preview box and becomes focusable only in full
     * screen.
     */
    public IjkVideoView videoView;
    public Button searchButton;
    /**
     * Saves category id, category name and channel name on each play, which loadLastChannel reads
     * back on the next launch.
     */
    public LastPlayedStore lastPlayedStore;
    /**
     * Set in onDestroy. The clock and progress Runnables stop reposting once it is true.
     */
    public boolean isDestroyed;
    /**
     * Id and title of the list shown in the channel list: "0" and Favourite, "1" and History, or
     * the CategoryInfo id and name. playChannel saves them as the last-played category.
     */
    public String categoryId;
    public String categoryTitle;
    public RelativeLayout topLayout;
    /**
     * History store created per instance in onCreate. Entries are serverMessage plus channel name.
     */
    public HistoryStore history;
    /**
     * Only after this is set does a category highlight start a load. The first onItemSelected call
     * after onCreate just sets it and loads nothing.
     */
    public boolean categorySelectedOnce;
    public UiModeManager uiModeManager;
    /**
     * Counter text in the form (position / count).
     */
    public TextView channelsCountView;
    public ImageView epgSampleImage;
    /**
     * Uptime stamp of the latest up or down key on the channel list. epgDelayRunnable waits for
     * 700 ms of quiet after it.
     */
    public long lastKeyTime;
    /**
     * Number shown after the slash in the counter. For example, with 20 channels and the fifth
     * highlighted the text is (5 / 20).
     */
    public int channelCount;
    /**
     * Cleared when a guide debounce starts and set when it fires. The Runnable reposts itself only
     * while this is false.
     */
    public boolean epgSampleHidden;
    public String resolutionText;
    /**
     * Tags for the last D-pad direction on the channel list. epgDelayRunnable compares
     * pendingKeyAction with them to choose which bounds check it applies before fetching.
     */
    public String keyUpAction = "keyUpPress";
    public String keyDownAction = "keyDownPress";
    public String pendingKeyAction = "";

    /**
     * Fetches the short guide of the highlighted channel once the up and down keys have paused,
     * polling every 100 ms. For example, with keys at 0 ms and 300 ms, the checks from 100 to 1000
     * ms fail and the check at 1100 ms (800 ms quiet) fetches. Reading the selection here, rather
     * than in the key listener, gives the position after the ListView has moved.
     */
    public Runnable epgDelayRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                // More than 700 ms since the latest key: hide the sample image. Hiding it also
                // lets the next key start a fresh debounce.
                if(SystemClock.uptimeMillis()-lastKeyTime > 700){
                    epgSampleHidden = true;
                    epgSampleImage.setVisibility(View.GONE);

                    try {
                        // The down-key path bounds the position by channels.size(), while the
                        // up-key path below requires it to be at least 0.
                        if(pendingKeyAction.equals(keyDownAction)){
                            if(channelList == null){return;}
                            int ch = channelList.getSelectedItemPosition();
                            // API 26 and up parse listing times with java.time zones through
                            // fetchEpgOnApi26. Older versions use fetchEpgLegacyOnEmpty with
                            // listingFormat.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if(channels != null && !channels.isEmpty()){
                                    if (ch < channels.size()) {
                                        // The query carries AppConfig.iboDomain as username,
                                        // AppConfig.macAddress as password, the get_short_epg
                                        // action, the channel's streamId and a limit of 50. The
                                        // fetch methods keep only the first two listings.
                                        String url = AppConfig.serverMessage+AppConfig.seriesApiPath+"?username="+ AppConfig.iboDomain+"&password="+ AppConfig.macAddress + "&action=get_short_epg&stream_id="+channels.get(ch).streamId+"&limit=50";
                                        fetchEpgOnApi26(url, channels.get(ch));
                                    } else {
                                        return;
                                    }
                                }
                            } else {
                                if(channels != null && !channels.isEmpty()){
                                    if (ch < channels.size()) {
                                        String url = AppConfig.serverMessage+AppConfig.seriesApiPath+"?username="+ AppConfig.iboDomain+"&password="+ AppConfig.macAddress + "&action=get_short_epg&stream_id="+channels.get(ch).streamId+"&limit=50";
                                        fetchEpgLegacyOnEmpty(url, channels.get(ch));
                                    } else {
                                        return;
                                    }
                                }

                            }
                        }else{
                            // The up-key path reads the same settled selection, but checks for a
                            // non-negative position instead of an upper bound.
                            if(channelList == null){return;}
                            int ch = channelList.getSelectedItemPosition();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if(channels != null && !channels.isEmpty() && ch >= 0){
                                    String url = AppConfig.serverMessage+AppConfig.seriesApiPath+"?username="+ AppConfig.iboDomain+"&password="+ AppConfig.macAddress + "&action=get_short_epg&stream_id="+channels.get(ch).streamId+"&limit=50";
                                    fetchEpgOnApi26(url, channels.get(ch));
                                }else{
                                    return;
                                }
                            } else {
                                if(channels != null && !channels.isEmpty() && ch >= 0){
                                    String url = AppConfig.serverMessage+AppConfig.seriesApiPath+"?username="+ AppConfig.iboDomain+"&password="+ AppConfig.macAddress + "&action=get_short_epg&stream_id="+channels.get(ch).streamId+"&limit=50";
                                    fetchEpgLegacyOnEmpty(url, channels.get(ch));
                                }else{
                                    return;
                                }

                            }
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }else{
                    // Still inside the quiet window: check again in 100 ms, unless a previous copy
                    // has already fired.
                    if(!epgSampleHidden){
                        new Handler().postDelayed(epgDelayRunnable, 100);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Debounces the playing channel's guide after playChannel. Once 700 ms pass without another
     * play, it calls fetchEpg on API 26 and up or fetchEpgLegacy below that. Both fill the
     * full-screen panel and playingEpgList.
     */
    public Runnable playSampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Each playChannel call refreshes lastPlaySampleTime, so only the last channel of
                // a burst of zaps is fetched.
                if(SystemClock.uptimeMillis() - lastPlaySampleTime > 700){
                    playSampleHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // currentChannel is read when the timer fires, not when it was posted,
                            // so the request goes to whichever channel is playing by then.
                            fetchEpg(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                        } else {
                            fetchEpgLegacy(AppConfig.serverMessage + AppConfig.seriesApiPath + "?username=" + AppConfig.iboDomain + "&password=" + AppConfig.macAddress + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }else{
                    // Repost every 100 ms until quiet. playSampleHidden stops the extra copies
                    // once the fetch has run.
                    if(!playSampleHidden){
                        new Handler().postDelayed(playSampleRunnable, 100);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Data behind the channel ListView. Category, favourite, history and search loads clear and
     * refill it, and list positions index straight into it.
     */
    public Vector<Channel> channels = new Vector<Channel>();
    /**
     * Shared handler used only for replayRunnable, so removeCallbacks on the same handler can
     * cancel a pending replay. Other delayed work uses throwaway handlers and cannot be cancelled
     * this way.
     */
    public Handler handler = new Handler();
    /**
     * Restarts the current channel through playChannel. It is posted after errors (4 s), after
     * completion (200 ms) and when info code 701 arrives (20 s). It is removed when codes 3, 10002
     * or 702 arrive, and by playChannel and onStop.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    /**
     * When true, exitFullscreen leaves the channel highlight where it is instead of moving it back
     * to currentChannelIndex. Every exitFullscreen call resets it to false.
     */
    public boolean controlsHiddenFlag = false;
    /**
     * Index in channels of the playing channel, or -1 until one plays. playNextChannel and
     * playPreviousChannel step from it, and exitFullscreen reselects it.
     */
    public int currentChannelIndex = -1;
    /**
     * Set while a long-press dialog is pending, so onItemClick ignores clicks on the channel list.
     * It is cleared by the dialog buttons, or after 800 ms when the category refuses favourites.
     */
    public boolean longPressBusy = false;
    /**
     * Records which special list is shown. The long-press dialog uses it to offer removal from
     * that list instead of a favourite toggle.
     */
    public boolean favouriteMode = false;
    public boolean historyMode = false;
    /**
     * Name of the channel under the long press, read later by the dialog button handlers.
     */
    public String longPressChannelName = "";
    /**
     * One-based position of the highlighted channel, shown before the slash in the counter.
     */
    public int currentChannelPosition = 0;

    /**
     * Loads the highlighted category into the channel list once the category list has rested for
     * 500 ms. It maps rows the same way as the category click handler. In full screen it only
     * hides the sample image.
     */
    public Runnable categoryLoadRunnable = new Runnable() {
        @Override
        public void run() {
            try{

                // The quiet threshold is 500 ms here, against 700 ms for the guide debounces.
                if(SystemClock.uptimeMillis()-lastCategoryTouchTime > 500){

                    categoryLoaded = true;
                    categorySampleImage.setVisibility(View.GONE);

                    try {
                        // Full screen returns here, after the sample image is hidden, so the
                        // playing list keeps its channels.
                        if(fullScreen){return;}

                        loadingChannels = true;
                        // The list is emptied before the branch. For a locked category it stays
                        // empty until showLockDialog accepts the PIN.
                        channels.clear();
                        if(currentCategoryIndex == 0){
                            ////// fav column triggered
                            categoryId = "0";
                            categoryTitle = "Favourite";
                            // favouriteNames is rebuilt together with the list, so it holds the
                            // names of exactly the channels just added.
                            AppData.favouriteNames.clear();
                            favouriteMode = true;
                            historyMode = false;
                            // Reading fav.getAll() here means a favourite added by long press
                            // shows up the next time this row is loaded.
                            Vector<String> fvals = fav.getAll();
                            for (String fval : fvals) {
                                try {
                                    // Only entries stored with the current AppConfig.serverMessage
                                    // prefix are used. A name that no longer resolves through
                                    // Channel.channelsByName is skipped rather than shown.
                                    if(fval.startsWith(AppConfig.serverMessage)){
                                        if(Channel.channelsByName.get(fval.substring(AppConfig.serverMessage.length())) != null){
                                            channels.add(Channel.channelsByName.get(fval.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel.channelsByName.get(fval.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        }else if(currentCategoryIndex == 1) {
                            ///// recent triggered...
                            categoryId = "1";
                            categoryTitle = "History";
                            favouriteMode = false;
                            historyMode = true;
                            Vector<String> item = history.getAll();
                            // History is walked backwards, so the entry that history.getAll
                            // returns last is listed first. Names that no longer resolve are
                            // dropped.
                            for (int i=item.size()-1; i>=0; i--) {
                                String i2 = item.get(i);
                                if(i2.startsWith(AppConfig.serverMessage)){
                                    if(Channel.channelsByName.get(i2.substring(AppConfig.serverMessage.length())) != null){
                                        channels.add(Channel.channelsByName.get(i2
                                                .substring(AppConfig
                                                        .serverMessage
                                                        .length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        }else{
                            /////// category triggered...
                            favouriteMode = false;
                            historyMode = false;
                            Log.d("OExoTvPlayerAct", "run: else called...");
                            // Rows 2 and up are offset by the two fixed rows. For example, row 5
                            // loads AppData.categories.get(3).
                            CategoryInfo ci = AppData.categories.get(currentCategoryIndex -2);
                            categoryId = ci.id;
                            categoryTitle = ci.name;

                            // Titles containing these words, compared in lower case, go through
                            // the PIN dialog instead of being shown at once.
                            if(categoryTitle.toLowerCase().contains("adults")
                                    || ci.name.toLowerCase().contains("adult")
                                    || ci.name.toLowerCase().contains("top xxx")){
                                showLockDialog(ci);
                            }else{
                                channels.addAll(ci.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }

                        }

                        // selectedChannel becomes the first entry, or keeps its old value when the
                        // list is empty, for example a locked category awaiting its PIN.
                        try {
                            if (!channels.isEmpty()) {
                                selectedChannel = channels
                                        .get(0);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            // The counter keeps the old currentChannelPosition and shows the new
                            // count. For example, it reads (3 / 12) after loading a 12-channel
                            // category while row 3 had been highlighted.
                            channelCount = channels.size();
                            if(channelsCountView != null){
                                channelsCountView.setText("(" + currentChannelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }else{
                    // Repost while the quiet time is under 500 ms and the load has not run yet.
                    if(!categoryLoaded){
                        new Handler().postDelayed(categoryLoadRunnable, 100);
                    }
                }


            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Writes the device time as HH:mm into vodDateTimeView every 20 s. onCreate writes the first
     * value and posts the first run, and the chain ends once isDestroyed is set.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar1 = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // A missing clock view skips the write but still keeps the chain alive.
                if(vodDateTimeView != null){
                    vodDateTimeView.setText(sdf.format(calendar1.getTime()));
                }

                // The repost sits inside the try, so an exception before it ends the chain.
                if(!isDestroyed){
                    new Handler().postDelayed(clockRunnable, 20000);
                }


            } catch (Exception e) {
                Log.d("Bala","Exception in setTime");
            }

        }
    };

    public boolean controlsHidden = false;

    /**
     * Hides the full-screen info panel 5 s after lastControlsTouchTime, polling once a second.
     * Showing the panel again refreshes the stamp instead of posting another copy while one is
     * pending.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(SystemClock.uptimeMillis() - lastControlsTouchTime > 5000){
                    // Hiding also sets controlsHidden, which stops reposting until a new show
                    // starts a fresh chain.
                    controlsHidden = true;
                    if(channelInfoLayout != null){
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    onControlsHidden();
                }else{
                    // Panel touched within the last 5 s: check again in one second.
                    if(!controlsHidden){
                        new Handler().postDelayed(hideControlsRunnable, 1000);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds the first two listings of the latest guide response, whether for the playing or the
     * highlighted channel. The guide list adapter built in onCreate displays this Vector.
     */
    public Vector<EpgItem> epgList = new Vector<EpgItem>();
    private final Vector<EpgItem> playingEpgList = new Vector<EpgItem>();
    /**
     * URL of the latest play request. ResolveAndPlayTask starts playback only when its own URL
     * still equals this value, and onPause sets it to null.
     */
    private String pendingPlayUrl;
    /**
     * Title line and description of the highlighted channel's current listing. Each
     * highlighted-channel fetch resets them to null before its request.
     */
    public String shortEpgProgramText = null;
    public String shortEpgProgramDesc = null;
    /**
     * Both formats parse and print listing times with timeFormatPattern. The static block has set
     * that pattern before any instance is built, so these fields use HH:mm.
     */
    public SimpleDateFormat listingFormat = new SimpleDateFormat(timeFormatPattern);
    public SimpleDateFormat listingTimeFormat = new SimpleDateFormat(timeFormatPattern);

    /**
     * Refreshes progressBar2 from the playing channel's current listing every 8 s, starting 3 s
     * after onCreate. It also refetches that channel's guide when the listing's end time equals
     * the current HH:mm. All three times are parsed with listingTimeFormat, so they fall on the
     * same day and only their clock times count.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try{
                // The bar is driven only by the playing channel's first listing. fetchEpg and
                // fetchEpgLegacy copy their listings into playingEpgList, which the
                // highlighted-channel fetches leave alone.
                Vector<EpgItem> epgList = playingEpgList;
                // Nothing is computed until a channel plays and its guide has arrived, but the
                // timer keeps running.
                if(currentChannel != null && epgList != null && !epgList.isEmpty()){

                    Calendar calendar = Calendar.getInstance();
                    // End time equal to now, to the minute, means the listing has ended, so fresh
                    // listings are requested. The match holds for the whole minute, so with an
                    // 8-second period this can fire up to eight times within it.
                    if(epgList.get(0).endTime.equalsIgnoreCase(listingTimeFormat.format(calendar.getTime()))){
                        Log.d("OExoTvPlayerAct", "run: update please...");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            fetchEpg(AppConfig.serverMessage+AppConfig.seriesApiPath+"?username="+ AppConfig.iboDomain+"&password="+ AppConfig.macAddress + "&action=get_short_epg&stream_id="+currentChannel.streamId+"&limit=50", currentChannel);
                        } else {
                            fetchEpgLegacy(AppConfig.serverMessage+AppConfig.seriesApiPath+"?username="+ AppConfig.iboDomain+"&password="+ AppConfig.macAddress + "&action=get_short_epg&stream_id="+currentChannel.streamId+"&limit=50", currentChannel);
                        }
                    }

                    if(!epgList.isEmpty()){

                        // The listing used here is the one held now. Listings from the request
                        // above arrive later through the callback.
                        programStartText = String.valueOf(epgList.get(0).startTime);
                        nowTimeText = listingTimeFormat.format(calendar.getTime());
                        programEndText = String.valueOf(epgList.get(0).endTime);

                        Date date1 = listingTimeFormat.parse(programStartText);

                        Date date2 = listingTimeFormat.parse(nowTimeText);
                        Date date3 = listingTimeFormat.parse(programEndText);

                        int nowProgressValue;

                        // Evening start with a morning clock: the gap is measured from now to the
                        // start, and a day (86400 s) is added to both the elapsed time and the
                        // length.
                        if ((programStartText.contains("PM") || programStartText.contains("pm"))
                                && (nowTimeText.contains("AM") || nowTimeText.contains("am"))) {

                            long diff2 = date1.getTime() - date2.getTime();

                            // The gap is split into hours, minutes and seconds and rebuilt in
                            // seconds. For whole minutes this equals diff2 divided by 1000.
                            int diffHours2 = (int) (diff2 / (60 * 60 * 1000));
                            int diffMinutes2 = (int) (diff2 / (60 * 1000)) % 60;
                            long diffSeconds2 = (int) (diff2 / 1000) % 60;
                            String diff2Value = diffHours2 + ":" + diffMinutes2 + ":"
                                    + diffSeconds2;
                            long result2 = TimeUnit.HOURS.toSeconds(diffHours2)
                                    + TimeUnit.MINUTES.toSeconds(diffMinutes2)
                                    + diffSeconds2 + 86400L;


                            long diff3 = date3.getTime() - date1.getTime();
                            int diffHours3 = (int) (diff3 / (60 * 60 * 1000));
                            int diffMinutes3 = (int) (diff3 / (60 * 1000)) % 60;
                            long diffSeconds3 = (int) (diff3 / 1000) % 60;
                            long result3 = (TimeUnit.HOURS.toSeconds(diffHours3)
                                    + TimeUnit.MINUTES.toSeconds(diffMinutes3)
                                    + diffSeconds3 + 86400L) * 1000L;

                            // programLength here includes the added day, in milliseconds.
                            programLength = result3;

                            nowProgressValue = progressCalculator
                                    .calculate(result2 * 1000, result3);

                        } else {
                            // Normal case: elapsed is now minus start, and length is end minus
                            // start. For example, start 20:00, now 20:30 and end 21:00 give
                            // result2 = 1800 s and result3 = 3,600,000 ms, so calculate receives
                            // 1,800,000 and 3,600,000.
                            long diff2 = date2.getTime() - date1.getTime();

                            int diffHours2 = (int) (diff2 / (60 * 60 * 1000));
                            int diffMinutes2 = (int) (diff2 / (60 * 1000)) % 60;
                            long diffSeconds2 = (int) (diff2 / 1000) % 60;
                            String diff2Value = diffHours2 + ":" + diffMinutes2 + ":"
                                    + diffSeconds2;
                            long result2 = TimeUnit.HOURS.toSeconds(diffHours2) + TimeUnit.MINUTES.toSeconds(diffMinutes2) + diffSeconds2;
                            long diff3 = date3.getTime() - date1.getTime();
                            int diffHours3 = (int) (diff3 / (60 * 60 * 1000));
                            int diffMinutes3 = (int) (diff3 / (60 * 1000)) % 60;
                            long diffSeconds3 = (int) (diff3 / 1000) % 60;
                            long result3 = (TimeUnit.HOURS.toSeconds(diffHours3) + TimeUnit.MINUTES.toSeconds(diffMinutes3) + diffSeconds3) * 1000L;
                            // A negative length means the end clock time is before the start. For
                            // example, start 23:30, end 00:30 and now 00:10: lenient parsing turns
                            // 24:00 into the next midnight, so the length is 30 + 30 = 60 minutes.
                            // The elapsed value of -84000 s plus 86400 becomes 2400 s, or 40
                            // minutes.
                            if (result3 < 0) {

                                // the programme runs past midnight
                                Date d1 = listingTimeFormat.parse("24:00");
                                Date d2 = listingTimeFormat.parse("00:00");

                                long timeDiff3 = d1.getTime() - date1.getTime();

                                long finalResult2 = date3.getTime() - d2.getTime() + timeDiff3;

                                // finalResult2 is already in milliseconds, so it is stored without
                                // scaling.
                                programLength = finalResult2;

                                // Now is past midnight while the start was before it, so one day
                                // of seconds brings elapsed back into range.
                                if (result2 < 0) {
                                    result2 += TimeUnit.DAYS.toSeconds(1);
                                }

                                nowProgressValue = progressCalculator
                                        .calculate(result2 * 1000, finalResult2);
                            } else {

                                programLength = result3;
                                nowProgressValue = progressCalculator
                                        .calculate(result2 * 1000, result3);

                            }

                        }

                        // This timer updates only progressBar2. progressBar also follows the
                        // highlighted channel through the two-argument setNowProgressValue.
                        progressBar2.setProgress(nowProgressValue);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            // The repost sits outside the try, so a parse error in one run does not stop the
            // timer. Only isDestroyed ends it.
            if(!isDestroyed){
                new Handler().postDelayed(progressUpdater, 8000);
            }
        }
    };

    static {
        new LinkedList<>();
        fav = null;
        // Runs before any instance exists, so the instance fields that read these patterns see the
        // values set here.
        dateFormatPattern = "yyyy-MM-dd";
        timeFormatPattern = "HH:mm";
    }

    /**
     * Restores the channel saved by lastPlayedStore. Favourites and History go through
     * loadFavourites and loadHistory. Any other category is looked up by id, and the channel by
     * exact name. A found channel is highlighted, shown full screen and played; a missing category
     * or name falls through to showDefaultCategory.
     */
    public final void loadLastChannel(){
        try{

            //load last played channel
            channels.clear();
            String lastCategory = lastPlayedStore.getCategoryId();
            // An empty or missing saved category id means nothing was saved yet.
            if(lastCategory != null && !lastCategory.isEmpty()){
                Log.d("OExoTvPlayerAct", "onCreate: reload...");
                String last = lastPlayedStore.getCategoryId();
                String cat = lastPlayedStore.getCategoryName();
                String ch = lastPlayedStore.getChannelName();
                // All three saved values are needed. Any blank one returns here without loading a
                // category, which leaves the channel list empty.
                if(last == null || last.isEmpty() || cat == null || cat.isEmpty() || ch == null || ch.isEmpty()){
                    return;
                }
                Log.d("OExoTvPlayerAct", "onCreate: "+last);
                Log.d("OExoTvPlayerAct", "onCreate: "+cat);
                Log.d("OExoTvPlayerAct", "onCreate: "+ch);

                // Saved names Favourite and History, in any case, mark the two built-in lists.
                // Those methods rebuild their own channels and fall back on their own.
                if (cat.equalsIgnoreCase("Favourite")) {
                    loadFavourites(ch);
                    return;
                }
                if (cat.equalsIgnoreCase("History")) {
                    loadHistory(ch);
                    return;
                }
                // Any other saved id is resolved through CategoryInfo.getCategoryById, and null
                // skips to the default category.
                CategoryInfo ci = CategoryInfo.getCategoryById(last);
                if(ci != null){
                    channels.addAll(ci.channels);
                    channelCount = ci.channels.size();
                    categoryId = ci.id;
                    categoryTitle = ci.name;

                    // The adapter's item layout follows the same TV check as the screen layout.
                    if(HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)){
                        channelAdapter = new ChannelListAdapter(OIjkTvPlayerActivity.this,
                                R.layout.text_item_androidtv, channels);
                    }else{
                        channelAdapter = new ChannelListAdapter(OIjkTvPlayerActivity.this,
                                R.layout.text_item7, channels);

                    }

                    channelAdapter.notifyDataSetChanged();
                    // The new adapter is attached only after channels is filled.
                    channelList.setAdapter(channelAdapter);
                    if(channels != null){
                        int index = -1;
                        // Linear search by exact name; when names repeat, the first match wins.
                        for(int i= 0; i< channels.size(); i++){
                            if(channels.get(i).name.equals(ch)){
                                index = i;
                                break;
                            }
                        }

                        if(index != -1){
                            Log.d("OExoTvPlayerAct", "onCreate channel index: "+index);
                            currentChannelIndex = index;

                            categoryNameView.setText(""+ci.name);
                            try {
                                // The counter is one-based: index 4 in a 20-channel list shows (5
                                // / 20).
                                currentChannelPosition = index + 1;
                                channelCount = channels.size();
                                if(channelsCountView != null){
                                    channelsCountView.setText("(" + currentChannelPosition + " / " + channelCount + ")");
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            // The category row is found by its name in AppData.categoryNames. A
                            // result of -1 leaves the category list where it is.
                            int cindex = AppData.categoryNames().indexOf(cat);
                            Log.d("OExoTvPlayerAct", "onCreate: cat index: "+cindex);
                            if(cindex != -1){
                                categoryList.setSelection(cindex);
                            }

                            // A null entry at the found index skips playback and drops to the
                            // default category below.
                            Channel chh = channels.get(index);
                            if(chh != null){
                                channelList.setSelection(index);

                                // enterFullscreen runs before playChannel, so the restored channel
                                // starts full screen.
                                enterFullscreen();

                                playChannel(chh);
                                return;
                            }
                            Log.d("OExoTvPlayerAct", "Fresh Load: 1");

                        }else{
                            Log.d("OExoTvPlayerAct", "Fresh Load: 2");
                        }

                    }else{
                        Log.d("OExoTvPlayerAct", "Fresh Load: 3");
                    }


                }else{
                    Log.d("OExoTvPlayerAct", "Fresh Load: 4");
                }
            }else{
                Log.d("OExoTvPlayerAct", "Fresh Load: 5");
            }

            ///////// if not found show first category
            showDefaultCategory();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the short guide for the playing channel. A successful response fills epgList and
     * playingEpgList with up to two listings, the full-screen current and next texts, the title
     * and description lines and both progress bars, then stores the current title on the channel.
     * The text fields are reset to null before the request goes out, so the views show blanks when
     * the response lacks a listing. Errors are only logged.
     */
    public final synchronized void fetchEpg(String theUrl, final Channel channel) {
        try {
            // The calendars and date text are shared fields, refreshed on every call and read
            // later by the response callback.
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateText = dateFormat.format(nowCalendar.getTime());
            String currentTimeText = timeFormat.format(nowCalendar.getTime());


            // The queue is created on first use and reused afterwards.
            if (requestQueue == null)
                requestQueue  = RequestQueueFactory.newRequestQueue(OIjkTvPlayerActivity.this );

            // Resetting before the request means a response with no listings leaves nulls, which
            // the checks below turn into blank views.
            currentProgramLine = null;
            currentProgramDesc = null;

            currentProgramTimeText = null;
            currentProgramFullText = null;
            nextProgramTimeText = null;
            nextProgramFullText = null;
            epgStartTime = "";

            // The callback closes over channel, so the programme title lands on the channel that
            // was asked for even if another channel plays by the time it arrives.
            Request<String> nounceRequest = new StringRequest(Request.Method.GET, theUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String oo) {
                            String response = (String) oo;
                            try {

                                JSONObject jsonObject;
                                JSONArray jsonArray;
                                // On API 26 and up each listing goes through EpgItem.parse with
                                // the server and device zones.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    jsonObject = new JSONObject(response);
                                    jsonArray = jsonObject.getJSONArray("epg_listings");
                                    epgList.clear();
                                    for (int i = 0; i < jsonArray
                                            .length(); i++) {
                                        EpgItem epgItem =  EpgItem.parse(
                                                jsonArray
                                                        .getJSONObject(i),
                                                serverZone,
                                                deviceZone,
                                                epgCalendar,
                                                timeFormatter,
                                                currentDateText, dateFormatter);
                                        if(epgItem != null) {

                                            // Only listings 0 (now) and 1 (next) are kept. The
                                            // loop stops at the first listing with index 2 or more
                                            // that parses.
                                            if (i > 1) {
                                                break;
                                            }
                                            epgList.add(epgItem);
                                            // Listing 0 feeds the one-line title with its time
                                            // range, the description, the full-screen programme
                                            // texts and both bars.
                                            if (i == 0) {
                                                currentProgramLine = epgItem.startTime
                                                        + " - " + epgItem.endTime + "     " + epgItem.title;
                                                currentProgramDesc = epgItem.description;
                                                currentProgramTimeText = epgItem.title;
                                                currentProgramFullText = epgItem.startTime + " - "
                                                        + epgItem.endTime;

                                                // The single-argument overload updates both
                                                // progressBar and progressBar2 for the playing
                                                // channel.
                                                setNowProgressValue(epgItem);

                                            }
                                            // Listing 1 feeds only the "next" title and time
                                            // range.
                                            if (i == 1) {
                                                nextProgramTimeText = epgItem.title;
                                                nextProgramFullText = epgItem.startTime + " - "
                                                        + epgItem.endTime;
                                            }
                                        }
                                    }
                                    playingEpgList.clear();
                                    playingEpgList.addAll(epgList);

                                    // The adapter is picked by the same TV check as in onCreate,
                                    // which created only one of the two.
                                    ArrayAdapter chosenEpgAdapters = null;
                                    if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                                        chosenEpgAdapters = epgAdapterTv;
                                    }else{
                                        chosenEpgAdapters = epgAdapter;
                                    }
                                    chosenEpgAdapters.notifyDataSetChanged();
                                    epgListView.invalidate();

                                    // With no current listing the texts are blanked and both bars
                                    // reset to 0, so a programme from the previous channel does
                                    // not linger.
                                    if(channelFullProgram != null && currentProgramTimeView != null && currentProgramTimeText != null  && currentProgramFullText != null){
                                        channelFullProgram.setText(currentProgramTimeText);
                                        currentProgramTimeView.setText(currentProgramFullText);
                                        epgStartTime = currentProgramTimeText;
                                    }else{
                                        epgStartTime = currentProgramTimeText;
                                        channelFullProgram.setText("");
                                        currentProgramTimeView.setText("");
                                        if(progressBar != null){
                                            progressBar.setProgress(0);
                                        }
                                        if(progressBar2 != null){
                                            progressBar2.setProgress(0);
                                        }
                                    }

                                    // The next-programme views are blanked when the response had
                                    // fewer than two listings.
                                    if(nextProgramTitleView != null && nextProgramTimeView != null && nextProgramTimeText != null && nextProgramFullText != null){
                                        nextProgramTitleView.setText(nextProgramTimeText);
                                        nextProgramTimeView.setText(nextProgramFullText);
                                    }else{
                                        nextProgramTitleView.setText("");
                                        nextProgramTimeView.setText("");
                                    }

                                    if(programTitleView != null && currentProgramLine != null){
                                        programTitleView.setText(currentProgramLine);
                                    }else{
                                        programTitleView.setText("");
                                    }

                                    if(programDescView != null && currentProgramDesc != null){
                                        programDescView.setText(currentProgramDesc);
                                    }else{
                                        programDescView.setText("");
                                    }

                                    try {
                                        // The channel row's programme text is refreshed by
                                        // redrawing the whole list.
                                        if(channel != null && channelAdapter != null){
                                            // channel.currentProgram holds the current programme's
                                            // title, which the channel row displays. The value is
                                            // null when there is no current listing.
                                            channel.currentProgram = epgStartTime;
                                            channelAdapter.notifyDataSetChanged();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            // 4-second timeout, no retries and no HTTP cache, so every call reaches the server.
            nounceRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0f));
            nounceRequest.setShouldCache(false);

            // The request is only queued here; all view updates happen later in the callback.
            requestQueue.add(nounceRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This fetches the short EPG for the channel highlighted in the list on API 26 and up. It
     * fills only the title and description lines, progressBar, and that channel's progress fields.
     * It leaves the full-screen info panel alone.
     */
    public final synchronized void fetchEpgOnApi26(String theUrl, final Channel channel) {
        // The setup matches fetchEpg. The response handling below differs: only the
        // highlighted-channel fields and progressBar are touched.
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateText = dateFormat.format(nowCalendar.getTime());
            String currentTimeText = timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null)
                requestQueue  = RequestQueueFactory.newRequestQueue(OIjkTvPlayerActivity.this );

            // Only the highlighted-channel texts are reset. The playing channel's texts from
            // fetchEpg stay as they are.
            shortEpgProgramText = null;
            shortEpgProgramDesc = null;

            // epgStartTime is cleared here and is overwritten by whichever response is handled
            // next.
            epgStartTime = "";

            Request<String> nounceRequest = new StringRequest(Request.Method.GET, theUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String oo) {
                            String response = (String) oo;
                            try {

                                JSONObject jsonObject;
                                JSONArray jsonArray;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    jsonObject = new JSONObject(response);
                                    jsonArray = jsonObject.getJSONArray("epg_listings");
                                    epgList.clear();
                                    // No listings: clear the title, description and progressBar,
                                    // and set the channel's currentProgram to an empty string.
                                    if(jsonArray.length() == 0){
                                        epgStartTime = "";
                                        programTitleView.setText("");
                                        if(progressBar != null){
                                            progressBar.setProgress(0);
                                        }
                                        programDescView.setText("");
                                        ArrayAdapter chosenEpgAdapters = null;
                                        if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                                            chosenEpgAdapters = epgAdapterTv;
                                        }else{
                                            chosenEpgAdapters = epgAdapter;
                                        }
                                        chosenEpgAdapters.notifyDataSetChanged();
                                        epgListView.invalidate();
                                        // An empty string, not null, marks "no programme" on the
                                        // channel in this path.
                                        channel.currentProgram = "";
                                        channelAdapter.notifyDataSetChanged();

                                    }else{

                                        for (int i = 0; i < jsonArray
                                                .length(); i++) {

                                            // The index is checked before parsing, so at most
                                            // listings 0 and 1 are parsed.
                                            if (i > 1) {
                                                break;
                                            }
                                            EpgItem epgItem =  EpgItem.parse(
                                                    jsonArray
                                                            .getJSONObject(i),
                                                    serverZone,
                                                    deviceZone,
                                                    epgCalendar,
                                                    timeFormatter,
                                                    currentDateText, dateFormatter);
                                            if(epgItem != null){

                                                // A null parse result is skipped without adding, so
                                                // epgList can hold fewer items than the response
                                                // had.
                                                epgList.add(epgItem);
                                                // Listing 0 gives the title line, the description
                                                // and the channel's progress; listing 1 is only
                                                // added to the guide list.
                                                if(i == 0){
                                                    shortEpgProgramText = epgItem.startTime
                                                            + " - " + epgItem.endTime + "     " + epgItem.title;

                                                    shortEpgProgramDesc = epgItem.description;
                                                    epgStartTime = epgItem.title;

                                                    // The two-argument overload also stores the progress
                                                    // on the channel itself, through
                                                    // channel.progress.
                                                    setNowProgressValue(epgItem, channel);
                                                }

                                            }
                                        }

                                        // The guide list shows both listings even though only
                                        // listing 0 feeds the text views.
                                        ArrayAdapter chosenEpgAdapters = null;
                                        if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                                            chosenEpgAdapters = epgAdapterTv;
                                        }else{
                                            chosenEpgAdapters = epgAdapter;
                                        }
                                        chosenEpgAdapters.notifyDataSetChanged();
                                        epgListView.invalidate();

                                        // No current listing parsed: epgStartTime is reset, so the
                                        // channel row gets an empty programme text.
                                        if(programTitleView != null  && shortEpgProgramText != null){
                                            programTitleView.setText(shortEpgProgramText);
                                        }else{
                                            epgStartTime = "";
                                            programTitleView.setText("");
                                            if(progressBar != null){
                                                progressBar.setProgress(0);
                                            }
                                        }

                                        if(programDescView != null && shortEpgProgramDesc != null){
                                            programDescView.setText(shortEpgProgramDesc);
                                        }else{
                                            programDescView.setText("");
                                        }

                                        try {
                                            // Log lines tag each update with the channel name and
                                            // the programme title written onto it.
                                            if (channel != null && channelAdapter != null) {
                                                channel.currentProgram = epgStartTime;
                                                channelAdapter.notifyDataSetChanged();
                                                Log.d("OExoTvPlayerAct", "onResponse: "+channel.name+" "+epgStartTime);

                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            nounceRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0f));
            nounceRequest.setShouldCache(false);

            requestQueue.add(nounceRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as fetchEpg for devices below API 26. Each listing goes through
     * EpgItem.parseLegacy with listingFormat instead of the zone-aware parse.
     */
    public final synchronized void fetchEpgLegacy(String theUrl, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateText = dateFormat.format(nowCalendar.getTime());
            String currentTimeText = timeFormat.format(nowCalendar.getTime());


            // Either fetch method can create the shared queue, whichever runs first.
            if (requestQueue == null)
                requestQueue  = RequestQueueFactory.newRequestQueue(OIjkTvPlayerActivity.this );

            currentProgramLine = null;
            currentProgramDesc = null;

            currentProgramTimeText = null;
            currentProgramFullText = null;
            nextProgramTimeText = null;
            nextProgramFullText = null;
            epgStartTime = "";

            Request<String> nounceRequest = new StringRequest(Request.Method.GET, theUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String oo) {
                            String response = (String) oo;
                            try {

                                JSONObject jsonObject;
                                JSONArray jsonArray;

                                // Unlike fetchEpg, there is no API check inside the callback; this
                                // path parses on any version.
                                jsonObject = new JSONObject(response);
                                jsonArray = jsonObject.getJSONArray("epg_listings");
                                epgList.clear();
                                for (int i = 0; i < jsonArray
                                        .length(); i++) {
                                    JSONObject jObj = jsonArray
                                            .getJSONObject(i);

                                    // parseLegacy reads times with listingFormat, the same HH:mm
                                    // format the progress code parses.
                                    EpgItem epgItem = EpgItem.parseLegacy(jObj,
                                            listingFormat);
                                    if(epgItem != null) {
                                        // The break follows the null check, so a listing at index
                                        // 2 or more stops the loop only when it parses.
                                        if (i > 1) {
                                            break;
                                        }
                                        epgList.add(epgItem);
                                        if (i == 0) {
                                            currentProgramLine = epgItem.startTime
                                                    + " - " + epgItem.endTime + "     " + epgItem.title;
                                            currentProgramDesc = epgItem.description;
                                            currentProgramTimeText = epgItem.title;
                                            currentProgramFullText = epgItem.startTime + " - "
                                                    + epgItem.endTime;
                                            setNowProgressValue(epgItem);
                                        }
                                        if (i == 1) {
                                            nextProgramTimeText = epgItem.title;
                                            nextProgramFullText = epgItem.startTime + " - "
                                                    + epgItem.endTime;
                                        }
                                    }
                                }
                                // playingEpgList is refreshed here as in fetchEpg, so
                                // progressUpdater also works below API 26.
                                playingEpgList.clear();
                                playingEpgList.addAll(epgList);


                                ArrayAdapter chosenEpgAdapters = null;
                                if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                                    chosenEpgAdapters = epgAdapterTv;
                                }else{
                                    chosenEpgAdapters = epgAdapter;
                                }
                                chosenEpgAdapters.notifyDataSetChanged();
                                epgListView.invalidate();

                                // A missing current listing blanks the full-screen programme texts
                                // and resets both bars, as in fetchEpg.
                                if(channelFullProgram != null && currentProgramTimeView != null && currentProgramTimeText != null  && currentProgramFullText != null){
                                    channelFullProgram.setText(currentProgramTimeText);
                                    currentProgramTimeView.setText(currentProgramFullText);
                                    epgStartTime = currentProgramTimeText;
                                }else{
                                    epgStartTime = currentProgramTimeText;
                                    channelFullProgram.setText("");
                                    currentProgramTimeView.setText("");
                                    if(progressBar != null){
                                        progressBar.setProgress(0);
                                    }
                                    if(progressBar2 != null){
                                        progressBar2.setProgress(0);
                                    }
                                }

                                if(nextProgramTitleView != null && nextProgramTimeView != null && nextProgramTimeText != null && nextProgramFullText != null){
                                    nextProgramTitleView.setText(nextProgramTimeText);
                                    nextProgramTimeView.setText(nextProgramFullText);
                                }else{
                                    nextProgramTitleView.setText("");
                                    nextProgramTimeView.setText("");
                                }

                                if(programTitleView != null && currentProgramLine != null){
                                    programTitleView.setText(currentProgramLine);
                                }else{
                                    programTitleView.setText("");
                                }

                                if(programDescView != null && currentProgramDesc != null){
                                    programDescView.setText(currentProgramDesc);
                                }else{
                                    programDescView.setText("");
                                }

                                try {
                                    // The channel row's programme text is null when listing 0 was
                                    // missing, because epgStartTime copies currentProgramTimeText.
                                    if(channel != null && channelAdapter != null){
                                        channel.currentProgram = epgStartTime;
                                        channelAdapter.notifyDataSetChanged();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            nounceRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0f));
            nounceRequest.setShouldCache(false);

            requestQueue.add(nounceRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlighted-channel fetch for devices below API 26. It mirrors fetchEpgOnApi26 but parses
     * with EpgItem.parseLegacy and listingFormat.
     */
    public final synchronized void fetchEpgLegacyOnEmpty(String theUrl, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDateText = dateFormat.format(nowCalendar.getTime());
            String currentTimeText = timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null)
                requestQueue  = RequestQueueFactory.newRequestQueue(OIjkTvPlayerActivity.this );

            // Only the highlighted-channel fields are reset; the playing channel's full-screen
            // texts are left alone.
            shortEpgProgramText = null;
            shortEpgProgramDesc = null;

            epgStartTime = "";

            Request<String> nounceRequest = new StringRequest(Request.Method.GET, theUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String oo) {
                            String response = (String) oo;
                            try {

                                JSONObject jsonObject;
                                JSONArray jsonArray;

                                jsonObject = new JSONObject(response);
                                jsonArray = jsonObject.getJSONArray("epg_listings");
                                epgList.clear();
                                // Empty listings clear the title, description and progressBar and
                                // mark the channel with an empty programme.
                                if(jsonArray.length() == 0){
                                    epgStartTime = "";
                                    programTitleView.setText("");
                                    if(progressBar != null){
                                        progressBar.setProgress(0);
                                    }
                                    programDescView.setText("");
                                    ArrayAdapter chosenEpgAdapters = null;
                                    if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                                        chosenEpgAdapters = epgAdapterTv;
                                    }else{
                                        chosenEpgAdapters = epgAdapter;
                                    }
                                    chosenEpgAdapters.notifyDataSetChanged();
                                    epgListView.invalidate();

                                    // The empty-response path uses channel and channelAdapter
                                    // without the null checks of the path below.
                                    channel.currentProgram = "";
                                    channelAdapter.notifyDataSetChanged();

                                }else{
                                    for (int i = 0; i < jsonArray
                                            .length(); i++) {


                                        if (i > 1) {
                                            break;
                                        }
                                        // The index was checked before parsing, so at most two
                                        // listings are parsed.
                                        EpgItem epgItem = EpgItem.parseLegacy(jsonArray
                                                        .getJSONObject(i),
                                                listingFormat);
                                        if(epgItem != null){
                                            epgList.add(epgItem);
                                            if(i == 0){
                                                shortEpgProgramText = epgItem.startTime
                                                        + " - " + epgItem.endTime + "     " + epgItem.title;

                                                shortEpgProgramDesc = epgItem.description;
                                                epgStartTime = epgItem.title;
                                                // The two-argument overload sets progressBar and
                                                // stores the value on the highlighted channel.
                                                setNowProgressValue(epgItem, channel);
                                            }

                                        }
                                    }

                                    ArrayAdapter chosenEpgAdapters = null;
                                    if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                                        chosenEpgAdapters = epgAdapterTv;
                                    }else{
                                        chosenEpgAdapters = epgAdapter;
                                    }
                                    chosenEpgAdapters.notifyDataSetChanged();
                                    epgListView.invalidate();


                                    // Without a parsed current listing the title and progressBar
                                    // are cleared and epgStartTime is emptied.
                                    if(programTitleView != null  && shortEpgProgramText != null){
                                        programTitleView.setText(shortEpgProgramText);
                                    }else{
                                        epgStartTime = "";
                                        programTitleView.setText("");
                                        if(progressBar != null){
                                            progressBar.setProgress(0);
                                        }
                                    }

                                    if(programDescView != null && shortEpgProgramDesc != null){
                                        programDescView.setText(shortEpgProgramDesc);
                                    }else{
                                        programDescView.setText("");
                                    }

                                    try {
                                        if (channel != null && channelAdapter != null) {
                                            channel.currentProgram = epgStartTime;
                                            channelAdapter.notifyDataSetChanged();
                                            Log.d("OExoTvPlayerAct", "onResponse: "+channel.name+" "+epgStartTime);

                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            nounceRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1.0f));
            nounceRequest.setShouldCache(false);

            requestQueue.add(nounceRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the favourite list from fav, then highlights and plays the channel named ch in full
     * screen. An empty list or an unknown name falls back to showDefaultCategory.
     */
    public final void loadFavourites(String ch) {
        try{
            favouriteMode = true;
            historyMode = false;
            channels.clear();
            // favouriteNames is rebuilt alongside the list so the two stay in step.
            AppData.favouriteNames.clear();

            categoryId = "0";
            categoryTitle = "Favourite";
            categoryNameView.setText("Favourite");


            // A store that was never created skips straight to the default category.
            if (fav != null) {
                Vector<String> vals = fav.getAll();
                for (String val : vals) {
                    try {
                        // Only entries stored under the current serverMessage prefix count; the
                        // rest of the string is the channel name.
                        if(val.startsWith(AppConfig.serverMessage)){
                            if(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())) != null){
                                channels
                                        .add(Channel.channelsByName.get(val
                                                .substring(AppConfig.serverMessage
                                                        .length())));
                                AppData.favouriteNames
                                        .add(Channel.channelsByName.get(val
                                                .substring(AppConfig.serverMessage
                                                        .length())).name);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // An empty favourite list leaves the adapter untouched and falls back to the
                // default category.
                if(channels != null && !channels.isEmpty()){

                    // A fresh adapter is set on each restore, with the item layout chosen by the
                    // TV check.
                    if(HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)){
                        channelAdapter = new ChannelListAdapter(
                                OIjkTvPlayerActivity.this, R.layout.text_item_androidtv, channels);
                    }else{
                        channelAdapter = new ChannelListAdapter(
                                OIjkTvPlayerActivity.this, R.layout.text_item7, channels);
                    }

                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);

                    // Exact-name search; the first match wins.
                    int index = -1;
                    for(int i=0; i<channels.size(); i++){
                        if(channels.get(i).name.equals(ch)){
                            index = i;
                            break;
                        }
                    }
                    if(index != -1){
                        currentChannelIndex = index;
                        // Row 0 of the category list is Favourite.
                        categoryList.setSelection(0);

                        Channel chh = channels.get(index);
                        if(chh != null){
                            channelList.setSelection(index);

                            // Full screen first, then playback, as in loadLastChannel. The counter
                            // is updated after playChannel.
                            enterFullscreen();

                            playChannel(chh);

                            try {
                                currentChannelPosition = index + 1;
                                channelCount = channels.size();
                                if(channelsCountView != null){
                                    channelsCountView.setText("(" + currentChannelPosition + " / " + channelCount + ")");
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            return;

                        }
                        Log.d("OExoTvPlayerAct", "Fav Fresh Load: 1");

                    }else{
                        Log.d("OExoTvPlayerAct", "Fav Fresh Load: 2");
                    }
                }else{
                    Log.d("OExoTvPlayerAct", "Fav Fresh Load: 2");
                }


            }else{
                Log.d("OExoTvPlayerAct", "Fav Fresh Load: 5");
            }
            ///////// if not found show first category
            showDefaultCategory();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the history list, in reverse of history.getAll order as the category click does.
     * Then it plays the channel named ch in full screen, falling back to showDefaultCategory when
     * the list is empty or the name is absent.
     */
    public final void loadHistory(String ch) {
        try{
            // The index starts at 0 for the search loop below.
            int index = 0;
            favouriteMode = false;
            historyMode = true;
            channels.clear();

            categoryId = "1";
            categoryTitle = "History";
            categoryNameView.setText("History");

            if (history != null) {
                Vector<String> vals = history.getAll();
                // Backwards walk, so the last stored entry is listed first.
                for (int i=vals.size()-1; i>=0; i--) {
                    String val = vals.get(i);
                    if(val.startsWith(AppConfig.serverMessage)){
                        if(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())) != null){
                            channels.add(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())));
                        }
                    }
                }

                // An empty history falls back to the default category.
                if(channels != null && !channels.isEmpty()){

                    if(HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)){
                        channelAdapter = new ChannelListAdapter(
                                OIjkTvPlayerActivity.this, R.layout.text_item_androidtv, channels);
                    }else{
                        channelAdapter = new ChannelListAdapter(
                                OIjkTvPlayerActivity.this, R.layout.text_item7, channels);
                    }


                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);

                    // Index search starting at 0; running past the end sets -1.
                    while (true) {
                        if (index >= channels.size()) {
                            index = -1;
                            break;
                        }
                        if(channels.get(index).name.equals(ch)){
                            break;
                        }
                        index++;
                    }

                    if(index != -1){
                        currentChannelIndex = index;
                        // Row 1 of the category list is History.
                        categoryList.setSelection(1);

                        Channel chh = channels.get(index);
                        if(chh != null){
                            channelList.setSelection(index);

                            // The order matches loadFavourites: full screen, then playChannel,
                            // then the counter.
                            enterFullscreen();

                            playChannel(chh);

                            try {
                                currentChannelPosition = index + 1;
                                channelCount = channels.size();
                                if(channelsCountView != null){
                                    channelsCountView.setText("(" + currentChannelPosition + " / " + channelCount + ")");
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            return;

                        }
                        Log.d("OExoTvPlayerAct", "His Fresh Load: 1");
                    }else{
                        Log.d("OExoTvPlayerAct", "His Fresh Load: 2");
                    }
                }else{
                    Log.d("OExoTvPlayerAct", "His Fresh Load: 2");
                }
            }else{
                Log.d("OExoTvPlayerAct", "His Fresh Load: 5");
            }
            ///////// if not found show first category
            showDefaultCategory();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the channel list with every channel from AppData.allChannels whose name contains s,
     * ignoring case. For example, the text news matches a channel named World NEWS HD.
     */
    public final void searchChannels(String s) {
        try {
            // An empty string leaves the current list untouched.
            if (s.length() != 0) {

                channels.clear();
                for (Channel channel : AppData.allChannels) {
                    if (channel.name.toLowerCase().contains(s.toLowerCase())) {
                        channels.add(channel);
                    }
                }

                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from fav, keeping only entries under the current
     * serverMessage prefix that still resolve to a channel. A refreshList of yes, in any case,
     * also redraws the channel list.
     */
    public final void updateFavouriteNames(String refreshList) {
        try {
            if (fav != null) {
                AppData.favouriteNames.clear();
                Log.d("OExoTvPlayerAct", "updateFavouriteChNameList: clear...");
                Vector<String> vals = fav.getAll();
                for (String val : vals) {
                    try {
                        if(val.startsWith(AppConfig.serverMessage)){
                            if(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())) != null){
                                AppData.favouriteNames.add(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())).name);
                                Log.d("OExoTvPlayerAct", "updateFavouriteChNameList: please...");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Any other value skips the redraw, which lets onCreate call this before
            // channelAdapter exists.
            if(refreshList.equalsIgnoreCase("yes")){
                Log.d("OExoTvPlayerAct", "updateFavouriteChIdsList: called... "+AppData.favouriteNames.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen in a fixed order: layout and window flags, background, metrics, guide
     * list, views, stores, player listeners, list listeners and timers. It ends with
     * loadLastChannel, which needs the adapters, views and stores already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // isTablet comes from a resource boolean and only chooses the window flags below.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();

        // These metrics feed the TV check used for the layout, the adapters and the preview sizes
        // in exitFullscreen.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("OExoTvPlayerAct", "onCreate 11: " + isTablet + " "
                + displayMetrics.densityDpi + " "
                + displayMetrics.density + " "
                + displayMetrics.widthPixels + " "
                + displayMetrics.heightPixels);

        // The same UiModeManager is reused by the fetch callbacks for their adapter choice.
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);


        // The TV layout is chosen by HomeActivity.isTvDevice. exitFullscreen and the adapters make
        // the same choice, so their sizes and item layouts match.
        setContentView(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)  ? R.layout.activity_oijk_tv_player_tv : R.layout.activity_oijk_tv_player);

        // Tablet-flagged devices also hide the action bar and system bars; others only go full
        // screen and keep the screen on.
        if (isTablet) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
            hideSystemUi();
        } else {
            // Both branches keep the screen on during playback.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // The background image loads through Glide. Until it is ready, and if it fails or is
            // cleared, the layout falls back to the settings colour.
            Glide.with(OIjkTvPlayerActivity.this)
                    .load(Integer.valueOf(R.drawable.live_tv_back))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable bitmap, Transition<? super Drawable> transition) {
                            topLayout.setBackground(bitmap);
                        }
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(OIjkTvPlayerActivity.this , R.color.colorSettingBackground));
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(OIjkTvPlayerActivity.this , R.color.colorSettingBackground));
                        }
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(OIjkTvPlayerActivity.this , R.color.colorSettingBackground));
                        }
                    });
        }catch (Exception e){
            // If Glide throws at once, the fallback colour is set here instead.
            topLayout.setBackgroundColor(ContextCompat.getColor(OIjkTvPlayerActivity.this , R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("OExoTvPlayerAct", "metrics density: "+metrics.density);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Heights between 1001 and 1399 snap to 1080, and between 651 and 799 to 720. For example,
        // a reported height of 1053 is stored as 1080.
        screenHeight = window.getDefaultDisplay().getHeight();
        Log.d("OExoTvPlayerAct", "Height: "+screenHeight);
        if(screenHeight > 1000 && screenHeight < 1400){
            screenHeight = 1080;
        }else if(screenHeight > 650 && screenHeight < 800){
            screenHeight = 720;
        }
        // Widths between 1851 and 1999 snap to 1920, and between 1201 and 1349 to 1280. For
        // example, 1872 becomes 1920.
        screenWidth = window.getDefaultDisplay().getWidth();
        Log.d("OExoTvPlayerAct", "Width: "+screenWidth);
        if(screenWidth > 1850 && screenWidth < 2000){
            screenWidth = 1920;
        }else if(screenWidth > 1200 && screenWidth < 1350){
            screenWidth = 1280;
        }


        epgListView = findViewById(R.id.short_epg);
        // Only one guide adapter is created, and the fetch callbacks pick the same one with the
        // same check.
        if(HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)){
            epgAdapterTv = new EpgAdapterTv(epgList, this);
            epgListView.setAdapter(epgAdapterTv);
        }else{
            epgAdapter = new EpgAdapter(epgList, this);
            epgListView.setAdapter(epgAdapter);
        }

        // The guide list is not focusable, so D-pad focus does not land on it.
        epgListView.setFocusable(false);



        // The play sample image is shown while the playing-guide debounce is pending.
        playingSampleImage = findViewById(R.id.playing_sample_img);

        // The guide sample image is shown while the highlighted-guide debounce is pending.
        epgSampleImage = findViewById(R.id.epg_sample_img);

        try{
            searchButton = findViewById(R.id.search_button);
            // The search button starts invisible.
            searchButton.setVisibility(View.INVISIBLE);

            // SearchDelayRunnable is posted to run 1.3 s later.
            new Handler().postDelayed(new SearchDelayRunnable(OIjkTvPlayerActivity.this), 1300);

            // Click and key handling for the button are delegated to listener classes that receive
            // this activity.
            searchButton.setOnClickListener(new SearchClickListener(OIjkTvPlayerActivity.this));
            searchButton.setOnKeyListener(new SearchKeyListener(OIjkTvPlayerActivity.this));

        }catch (Exception e){
            e.printStackTrace();
        }

        // Title and description lines of the guide area, filled by all four fetch methods.
        programTitleView = findViewById(R.id.viewing_channel_program);
        programDescView = findViewById(R.id.viewing_channel_desc);
        viewingChannelText = findViewById(R.id.viewing_channel_text);
        channelsCountView = findViewById(R.id.channels_count);

        // The info panel views are looked up once and reused by playChannel and the fetch
        // callbacks.
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullName = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);

        categoryNameView = findViewById(R.id.channels_category);
        currentProgramTimeView = findViewById(R.id.current_program_date_time);
        nextProgramTitleView = findViewById(R.id.channel_next_full_program);
        nextProgramTimeView = findViewById(R.id.next_program_date_time);

        // Both bars run from 0 to 100.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        // One calculator serves both setNowProgressValue overloads and progressUpdater.
        progressCalculator = new ProgressCalculator();

        TextView secForward = findViewById(R.id.sec_forward);

        forwardBackwardLayout = findViewById(R.id.forward_backward_layout);
        // The forward and backward controls stay hidden on this screen.
        forwardBackwardLayout.setVisibility(View.GONE);



        try {

            // Both flags start false, so exitFullscreen reselects the playing channel and
            // onRestart replays.
            controlsHiddenFlag = false;
            reloadPending = false;

            // The credentials are copied once, so stream URLs built later use the values held at
            // creation.
            username = AppConfig.iboDomain;
            password = AppConfig.macAddress;

            favouriteMode = false;
            categorySelectedOnce = false;

            // Only the first instance creates the favourites store; the history and last-played
            // stores are created per instance.
            if (fav == null) {
                fav = new FavouritesStore(this);
            }
            history = new HistoryStore(this);
            lastPlayedStore = new LastPlayedStore(this);

            // Fills AppData.favouriteNames without a redraw, since channelAdapter does not exist
            // yet.
            updateFavouriteNames("no");

            // init player
            videoView = findViewById(R.id.video_window);

            // The player is not focusable in the preview box, so D-pad keys reach the lists.
            // enterFullscreen makes it focusable.
            videoView.clearFocus();
            videoView.setFocusable(false);
            // On prepare the resolution text is shown and an info listener is attached to the
            // prepared player.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    try {
                        // The resolution reads as width x height, for example 1920 x 1080.
                        if(resolutionView!= null){
                            resolutionText = mp.getVideoWidth() + " x " + mp.getVideoHeight();
                            resolutionView.setText(resolutionText);
                        }
                        try {
                            String res = ResolutionFormatter.format(mp.getVideoWidth());
                            if(currentChannel.name.contains("HEVC")){
                                String hevcText = res + "  HEVC";
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // The listener is attached on every prepare, so each new stream gets its own.
                    mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer player, int what,  int extra) {
                            switch (what) {
                                // Codes 10002 and 3 hide videoViewLayout and cancel any pending
                                // replay.
                                case 10002:
                                case 3:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(videoViewLayout != null){
                                                videoViewLayout.setVisibility(View.GONE);
                                            }
                                            handler.removeCallbacks(replayRunnable);
                                        }
                                    });
                                    break;
                                // Code 701 schedules a replay in 20 s, which a later 702, 3 or
                                // 10002 cancels if it arrives first.
                                case 701:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.postDelayed(replayRunnable, 20000);
                                        }
                                    });
                                    break;
                                // Code 702 hides the container and cancels the replay, like codes
                                // 3 and 10002.
                                case 702:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(videoViewLayout != null){
                                                videoViewLayout.setVisibility(View.GONE);
                                            }
                                            handler.removeCallbacks(replayRunnable);
                                        }
                                    });
                                    break;
                            }
                            Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                            // Returning false leaves the info event to the player's own handling.
                            return false;
                        }
                    });
                }
            });

            // Error path: flag the error, replay in 4 s, and flash the info panel for 2 s if it is
            // hidden. Three seconds later the system bars are hidden again.
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {

                    // The flag keeps the completion listener from posting a second replay.
                    playbackError = true;
                    handler.postDelayed(replayRunnable, 4000);

                    // A panel that is already visible is left to its current hide timer.
                    if(channelInfoLayout.getVisibility() == View.GONE){
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                                onControlsHidden();
                            }
                        }, 2000);
                    }

                    Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
                    // The hide call is posted through runOnUiThread, then delayed by 3 s.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi((Activity) OIjkTvPlayerActivity.this);
                                }
                            }, 3000);
                        }
                    });
                    return false;
                }
            });

            // A normal end replays the channel after 200 ms. An end that follows an error is
            // ignored, because the error listener already posted a replay.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    Log.d("CHANNEL", "\n\n========= onCompletion " + playbackError);
                    if(!playbackError){
                        handler.postDelayed(replayRunnable, 200);
                    }
                }
            });

            // Tapping the video toggles between full screen and the preview box.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!fullScreen){
                        enterFullscreen();
                    }else{
                        //exit fullscreen
                        exitFullscreen();
                    }
                }
            });

            // The list views are looked up here, before the listeners below and loadLastChannel
            // use them.
            categoryList = findViewById(R.id.cat_list);
            channelList = findViewById(R.id.chan_list);
            categoryListLayout = findViewById(R.id.cat_list_layout);
            categorySampleImage = findViewById(R.id.sample_img);
            resolutionView = findViewById(R.id.channel_resolution);
            // Container that the player's info codes hide and that the fullscreen methods resize.
            videoViewLayout = findViewById(R.id.video_view_rl);

            try {
                // The first clock text is written at once, and clockRunnable takes over 20 s
                // later.
                vodDateTimeView = findViewById(R.id.vod_date_time);
                Calendar calendar1 = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                vodDateTimeView.setText(sdf.format(calendar1.getTime()));
                // First tick of the clock chain; clockRunnable reposts itself from then on.
                new Handler().postDelayed(clockRunnable, 20000);
            }catch (Exception e){
                e.printStackTrace();
            }


            // The date and time formats use the device default zone and feed currentDateText in
            // the fetches.
            dateFormat = new SimpleDateFormat(dateFormatPattern);
            timeFormat = new SimpleDateFormat(timeFormatPattern);

            // Zone-aware formatters exist only on API 26 and up, matching the fetch choice in the
            // debounce Runnables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConfig.timeZone);
                deviceZone = ZoneId.of(TimeZone.getDefault().getID());
                timeFormatter = DateTimeFormatter
                        .ofPattern(timeFormatPattern);
                dateFormatter = DateTimeFormatter
                        .ofPattern(dateFormatPattern);

                Log.d("OExoTvPlayerAct",
                        "onCreate: " + AppConfig.timeZone + " "
                                + serverZone
                                + " "
                                + deviceZone);
            }


            // Right or left on the category list hides the panel and moves focus to the first
            // channel. Returning false lets the list handle the key as well.
            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    try {

                        // Only key-down events act, so a press is handled once and not again on
                        // release.
                        if (keyCode ==  KeyEvent.KEYCODE_DPAD_RIGHT
                                && event.getAction() ==  KeyEvent.ACTION_DOWN) {

                            // The search button is unfocusable for 500 ms around the move to the
                            // channel list.
                            searchButton.setFocusable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    searchButton.setFocusable(true);
                                }
                            }, 500);

                            // The highlight moves to the first channel before the list takes
                            // focus.
                            channelList.setSelection(0);
                            channelList.requestFocus();

                            categoryListLayout
                                    .setVisibility(View.GONE);
                            Animation mLoadAnimation = AnimationUtils
                                    .loadAnimation(
                                            getApplicationContext(),
                                            R.anim.bottom_down);
                            categoryListLayout.startAnimation(mLoadAnimation);
                            return false;

                        } else if (event.getKeyCode()
                                ==  KeyEvent.KEYCODE_DPAD_LEFT
                                && event.getAction() ==  KeyEvent.ACTION_DOWN) {

                            // Left behaves like right, except that the search button's
                            // focusability is left alone.
                            channelList.setSelection(0);
                            channelList.requestFocus();

                            categoryListLayout
                                    .setVisibility(View.GONE);
                            Animation mLoadAnimation = AnimationUtils
                                    .loadAnimation(
                                            getApplicationContext(),
                                            R.anim.bottom_down);
                            categoryListLayout.startAnimation(mLoadAnimation);
                            return false;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    return false;
                }

            });


            // Left toggles the category panel in the preview box, while up and down start or
            // extend the guide debounce. Each branch returns false, so the ListView still moves
            // its selection on the same key.
            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    try {

                        if (keyCode ==  KeyEvent.KEYCODE_DPAD_LEFT
                                && event.getAction() ==  KeyEvent.ACTION_DOWN) {


                            // In full screen, left does nothing here.
                            if(fullScreen){
                                return false;
                            }

                            // A visible panel is closed; a hidden one is opened and given focus.
                            if (categoryListLayout
                                    .getVisibility() == View.VISIBLE) {

                                categoryListLayout
                                        .setVisibility(View.GONE);
                                Animation mLoadAnimation = AnimationUtils
                                        .loadAnimation(
                                                getApplicationContext(),
                                                R.anim.bottom_down);
                                categoryListLayout.startAnimation(mLoadAnimation);
                                return false;


                            } else {
                                categoryListLayout
                                        .setVisibility(View.VISIBLE);
                                Animation mLoadAnimation = AnimationUtils
                                        .loadAnimation(
                                                getApplicationContext(),
                                                R.anim.bottom_up);
                                categoryListLayout.startAnimation(mLoadAnimation);

                                // Focus moves to the category list only when it opens.
                                categoryList.requestFocus();
                                return false;
                            }

                        } else if (keyCode
                                ==  KeyEvent.KEYCODE_DPAD_DOWN
                                && event.getAction() ==  KeyEvent.ACTION_DOWN) {

                            // The direction is recorded before the debounce check, so the latest
                            // key decides the bounds check.
                            pendingKeyAction = keyDownAction;

                            // A visible sample image means a debounce is already pending, so
                            // refreshing lastKeyTime pushes its fire time back instead of posting
                            // a second Runnable.
                            if(epgSampleImage.getVisibility() == View.VISIBLE){
                                lastKeyTime = SystemClock.uptimeMillis();
                                return false;
                            }

                            // Start of a new debounce: mark it pending, post the first check in
                            // 100 ms, stamp the time and show the sample image.
                            epgSampleHidden = false;
                            new Handler().postDelayed(epgDelayRunnable, 100);
                            lastKeyTime = SystemClock.uptimeMillis();
                            epgSampleImage.setVisibility(View.VISIBLE);
                            return false;

                        } else if (keyCode
                                ==  KeyEvent.KEYCODE_DPAD_UP
                                && event.getAction() ==  KeyEvent.ACTION_DOWN) {

                            // The up key follows the same debounce as down and only changes
                            // pendingKeyAction.
                            pendingKeyAction = keyUpAction;

                            if(epgSampleImage.getVisibility() == View.VISIBLE){
                                lastKeyTime = SystemClock.uptimeMillis();
                                return false;
                            }

                            epgSampleHidden = false;
                            new Handler().postDelayed(epgDelayRunnable, 100);
                            lastKeyTime = SystemClock.uptimeMillis();
                            epgSampleImage.setVisibility(View.VISIBLE);
                            return false;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return false;
                }

            });

            // The category adapter follows the same TV check as the other adapters.
            ArrayAdapter<String> adapter = null;
            if(HomeActivity.isTvDevice(uiModeManager, metrics.densityDpi)){
                adapter = new CategoryAdapterTv(OIjkTvPlayerActivity.this, AppData.categoryNames());
            }else{
                adapter = new CategoryAdapter(OIjkTvPlayerActivity.this, AppData.categoryNames());
            }

            categoryList.setAdapter(adapter);

            // First run of the 8-second progress timer.
            new Handler().postDelayed(progressUpdater, 3000);


            // Highlight changes show the category name at once and, after the first event, start
            // the 500 ms category debounce.
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.d("OExoTvPlayerAct", "onItemSelected: catlist...");


                        // The name comes from the row's own text view, not from AppData.
                        TextView v = view.findViewById(R.id.cat_name);
                        if(v != null && categoryNameView != null){
                            categoryNameView.setText(""+v.getText().toString());
                        }

                        // The first event after onCreate is skipped, so building the list does not
                        // replace the restored channels.
                        if(categorySelectedOnce){
                            currentCategoryIndex = position;


                            // A pending debounce only gets its timestamp refreshed.
                            if(categorySampleImage.getVisibility() == View.VISIBLE){
                                lastCategoryTouchTime = SystemClock.uptimeMillis();
                                return;
                            }

                            // Start of a new category debounce: mark it pending, post the first
                            // check, stamp the time and show the sample image.
                            categoryLoaded = false;
                            new Handler().postDelayed(categoryLoadRunnable, 100);
                            lastCategoryTouchTime = SystemClock.uptimeMillis();
                            categorySampleImage.setVisibility(View.VISIBLE);


                        }
                        // Set on every event, so only the very first one is skipped.
                        categorySelectedOnce = true;



                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // In full screen a click only returns to the preview box. Otherwise, clicking the
            // channel already playing goes full screen if it plays or restarts it if not, and any
            // other channel is played.
            channelList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View arg1, int position, long arg3) {
                            try {
                                // exitFullscreen then reselects the playing channel, so this click
                                // does not change channels.
                                if(fullScreen){exitFullscreen();return;}

                                // A click that follows a long press is dropped while its dialog is
                                // pending.
                                if(longPressBusy){return;}

                                Channel ci = channels
                                        .get(position);

                                // The same channel means an equal number with the current name
                                // containing the clicked name, ignoring case, or equal names
                                // ignoring case.
                                if (ci != null
                                        && currentChannel != null
                                        && ( (currentChannel.number != null
                                        && currentChannel.number
                                        .equalsIgnoreCase(ci.number)
                                        && currentChannel.name
                                        .toLowerCase()
                                        .contains(ci.name
                                                .toLowerCase()) ) || currentChannel.name.equalsIgnoreCase(ci.name))) {

                                    // A paused player is restarted in place rather than reloaded
                                    // through playChannel.
                                    if(videoView.isPlaying()){
                                        enterFullscreen();
                                    }else{
                                        videoView.start();
                                    }

                                    return;

                                }


                                Log.d("Bala", "ijkVideoView Starts ");
                                /////////// play
                                currentChannelIndex = position;
                                // currentChannelIndex is updated before playChannel, so next and
                                // previous step from this row.
                                Channel chh = channels.get(position);
                                playChannel(chh);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

            // Highlight changes update selectedChannel, the one-based counter and the channel name
            // text; they do not play anything.
            channelList
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView,
                                                   View arg1, int position, long arg3) {
                            try {
                                Channel ci = channels .get(position);

                                // selectedChannel tracks the highlight, separately from the
                                // playing currentChannel.
                                selectedChannel = ci;


                                try {
                                    // Position 0 shows as 1: in a 12-channel list, the third row
                                    // reads (3 / 12).
                                    currentChannelPosition = position + 1;
                                    if(channelsCountView != null){
                                        channelsCountView.setText("(" + currentChannelPosition + " / " + channelCount + ")");
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }


                                Channel chh = selectedChannel;

                                // The name text follows the highlight, not the playing channel.
                                viewingChannelText.setText(ci.name);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(
                                AdapterView<?> arg0) {

                        }

                    });

            // Opens a dialog that removes the channel from history or favourites when one of those
            // lists is shown, and otherwise adds it to or removes it from favourites. Returning
            // false leaves the long press unconsumed.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // Set first, so the click that can follow a long press is ignored by
                    // onItemClick.
                    longPressBusy = true;

                    // Channels in adult categories, in any case, cannot be added to favourites.
                    // Returning true consumes the long press.
                    if (StringUtils.isAdultTitle(categoryTitle)) {
                        Toast.makeText(OIjkTvPlayerActivity.this, getResources().getString(R.string.cannot_add_to_fav), Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                longPressBusy = false;
                            }
                        }, 800);
                        return true;
                    } else {
                        // A null entry opens no dialog.
                        Channel ch = channels.get(position);
                        if (ch != null) {
                            longPressChannelName = ch.name;
                            // The dialog is built fresh for each long press from the
                            // app_fav_dialog layout.
                            final Dialog dialog = new Dialog(OIjkTvPlayerActivity.this);
                            View dialogLayout = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);

                            // Without a title bar and with a transparent window, only the layout's
                            // own background shows.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(dialogLayout);
                            try {
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            TextView text = (TextView) dialogLayout.findViewById(R.id.fav_text);
                            Button ok = (Button)  dialogLayout.findViewById(R.id.dialog_okay);
                            Button cancel = (Button)  dialogLayout.findViewById(R.id.dialog_cancel);

                            // History mode: remove the entry from history, rebuild the list in
                            // reverse order and highlight the first row.
                            if(historyMode){
                                ok.setText(getResources().getString(R.string.remove));
                                text.setText(getResources().getString(R.string.do_you_want_to_remove_channels)+ longPressChannelName+getResources().getString(R.string.from_recents));
                                // The dialog is not cancellable, so only its two buttons close it,
                                // and both clear longPressBusy.
                                dialog.setCancelable(false);
                                ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // The key removed is serverMessage plus the name, the
                                            // same form addToHistory stores.
                                            history.remove(AppConfig.serverMessage+longPressChannelName);

                                            // The list is rebuilt from the store rather than by
                                            // removing one row, so it matches the store exactly.
                                            channels.clear();
                                            Vector<String> recents = history.getAll();

                                            for (int i=recents.size()-1; i>=0; i--) {
                                                String val = recents.get(i);
                                                if(val.startsWith(AppConfig.serverMessage)){
                                                    if(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())) != null){
                                                        channels.add(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())));
                                                    }
                                                }
                                            }

                                            channelAdapter.notifyDataSetChanged();
                                            channelList.invalidate();

                                            // After removal the highlight goes back to the first
                                            // row, and the counter restarts at 1.
                                            channelList.setSelection(0);
                                            try {
                                                currentChannelPosition = 1;
                                                channelCount = channels.size();
                                                if(channelsCountView != null){
                                                    channelsCountView.setText(currentChannelPosition + " / " + channelCount);
                                                }
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            // The flag is cleared before the dialog closes, so the
                                            // next click is accepted.
                                            longPressBusy = false;

                                            if(dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            longPressBusy = false;

                                            if(dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }else if(favouriteMode){
                                ok.setText(getResources().getString(R.string.remove));
                                text.setText(getResources().getString(R.string.do_you_want_to_remove_channels)+ longPressChannelName+getResources().getString(R.string.from_favourites));
                                dialog.setCancelable(false);
                                ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // Favourite mode: remove the entry, then rebuild both
                                            // channels and favouriteNames from the store.
                                            fav.remove(AppConfig.serverMessage+longPressChannelName);

                                            channels.clear();
                                            AppData.favouriteNames.clear();
                                            Vector<String> fvals = fav.getAll();
                                            for (String val : fvals) {
                                                if(val.startsWith(AppConfig.serverMessage)){
                                                    if(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())) != null){
                                                        channels.add(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())));
                                                        AppData.favouriteNames.add(Channel.channelsByName.get(val.substring(AppConfig.serverMessage.length())).name);
                                                    }
                                                }
                                            }

                                            Log.d("OExoTvPlayerAct", "onClick: "+channels.size());
                                            channelAdapter.notifyDataSetChanged();
                                            channelList.invalidate();
                                            // The category list's focus is cleared after the
                                            // rebuild.
                                            categoryList.clearFocus();

                                            // The toast uses the base context, so it can outlive
                                            // the dialog.
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                            longPressBusy = false;

                                            if(dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            longPressBusy = false;

                                            if(dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }else{
                                // Other lists: the button label depends on whether fav already
                                // holds serverMessage plus the name.
                                if(fav.getAll().contains(AppConfig.serverMessage + longPressChannelName)){
                                    ok.setText(getResources().getString(R.string.remove));
                                    text.setText(getResources().getString(R.string.do_you_want_to_remove_channels)+ longPressChannelName+getResources().getString(R.string.from_favourites));
                                }else{
                                    ok.setText(getResources().getString(R.string.add));
                                    text.setText( getResources().getString(R.string.do_you_want_to_add_channel)+ longPressChannelName+ getResources().getString(R.string.to_favourite));
                                }
                                // As in the other modes, only the buttons close the dialog.
                                dialog.setCancelable(false);
                                ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Toast toast;
                                            // Membership is checked again on click, so the action
                                            // matches the store at that moment.
                                            if (fav.getAll().contains(AppConfig.serverMessage + longPressChannelName)) {
                                                fav.remove(AppConfig.serverMessage + longPressChannelName);
                                                toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG);
                                            } else {
                                                Log.d("Bala", "channel is added to Db " + AppConfig.serverMessage.length() + " " + AppConfig.serverMessage + longPressChannelName);
                                                // New favourites are stored under the current
                                                // serverMessage prefix, the form the favourite
                                                // loaders filter on.
                                                fav.add(AppConfig.serverMessage + longPressChannelName);
                                                toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG);
                                            }
                                            toast.show();
                                            // Refreshes favouriteNames and redraws the channel
                                            // list.
                                            updateFavouriteNames("yes");

                                            longPressBusy = false;

                                            if(dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            longPressBusy = false;

                                            if(dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }

                            dialog.show();
                        }
                    }

                    return false;
                }

            });


            // Loads the clicked category at once, bypassing the debounce. Rows 0 and 1 are
            // Favourite and History, and higher rows are offset by 2 into AppData.categories.
            // Ignored in full screen.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                    try {


                        if(fullScreen){return;}

                        // The row is remembered so the highlight debounce and this click agree on
                        // the current category.
                        currentCategoryIndex = position;

                        loadingChannels = true;
                        // Cleared before the branch, so a locked category shows nothing until its
                        // PIN is accepted.
                        channels.clear();
                        if(position == 0) {
                            ////// fav column triggered
                            categoryId = "0";
                            categoryTitle = "Favourite";
                            AppData.favouriteNames.clear();
                            favouriteMode = true;
                            historyMode = false;
                            Vector<String> fvals = fav.getAll();
                            for (String fval : fvals) {
                                try {
                                    if(fval.startsWith(AppConfig.serverMessage)){
                                        if(Channel.channelsByName.get(fval.substring(AppConfig.serverMessage.length())) != null){
                                            channels.add(Channel.channelsByName.get(fval.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel.channelsByName.get(fval.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        }else if(position == 1) {
                            ///// recent triggered...
                            categoryId = "1";
                            categoryTitle = "History";
                            favouriteMode = false;
                            historyMode = true;
                            Vector<String> item = history.getAll();
                            for (int i=item.size()-1; i>=0; i--) {
                                String i2 = item.get(i);
                                if(i2.startsWith(AppConfig.serverMessage)){
                                    if(Channel.channelsByName.get(i2.substring(AppConfig.serverMessage.length())) != null){
                                        channels.add(Channel.channelsByName.get(i2
                                                .substring(AppConfig
                                                        .serverMessage
                                                        .length())));
                                    }
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                        }else{
                            /////// category triggered...
                            favouriteMode = false;
                            historyMode = false;
                            Log.d("OExoTvPlayerAct", "run: else called...");
                            // Row 2 loads the first category, the same one showDefaultCategory
                            // picks.
                            CategoryInfo ci = AppData.categories.get(position-2);
                            categoryId = ci.id;
                            categoryTitle = ci.name;

                            if(categoryTitle.toLowerCase().contains("adults")
                                    || ci.name.toLowerCase().contains("adult")
                                    || ci.name.toLowerCase().contains("top xxx")){
                                showLockDialog(ci);
                            }else{
                                channels.addAll(ci.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }

                        }

                        // selectedChannel follows the new first entry when there is one.
                        try {
                            if (!channels.isEmpty()) {
                                selectedChannel = channels
                                        .get(0);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }



                        // Only the count changes; the position before the slash keeps its previous
                        // value.
                        try {
                            channelCount = channels.size();
                            if(channelsCountView != null){
                                channelsCountView.setText("(" + currentChannelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Runs last, after the adapters, listeners and stores exist.
            loadLastChannel();



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the category panel on row 2 and fills the channel list from AppData.categories.get(0)
     * with a fresh adapter. It then plays that category's first channel when it has one. Row 2 is
     * that category under the two-row offset used elsewhere.
     */
    public final void showDefaultCategory() {
        try {
            channels.clear();
            // The panel opens with the bottom_up animation and takes focus, so the user starts in
            // the category list.
            categoryListLayout.setVisibility(View.VISIBLE);
            Animation mLoadAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.tvlist_zoom_in);
            Animation mLoadAnimation2 = AnimationUtils
                    .loadAnimation(getApplicationContext(),
                            R.anim.bottom_up);
            categoryListLayout.startAnimation(mLoadAnimation2);
            categoryList.requestFocus();

            // Under the two-row offset, row 2 is the first real category.
            categoryList.setSelection(2);

            // An empty AppData.categories throws here, and the catch leaves the list empty.
            CategoryInfo ci = AppData.categories.get(0);
            channels.addAll(ci.channels);
            channelCount = ci.channels.size();
            categoryId = ci.id;
            categoryTitle = ci.name;

            // The adapter is rebuilt on the channels Vector, with the layout chosen by the TV
            // check.
            if(HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)){
                channelAdapter = new ChannelListAdapter(OIjkTvPlayerActivity.this,
                        R.layout.text_item_androidtv, channels);
            }else{
                channelAdapter = new ChannelListAdapter(OIjkTvPlayerActivity.this,
                        R.layout.text_item7, channels);

            }

            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);

            // Playback starts in the preview box, because showDefaultCategory does not call
            // enterFullscreen.
            Vector<Channel> categoryChannels = ci.channels;
            if(categoryChannels != null && !categoryChannels.isEmpty()){
                currentChannelIndex = 0;
                Channel chh = ci.channels.get(0);
                playChannel(chh);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts playback of a channel. It cancels any pending replay and saves the channel as last
     * played when StringUtils.isAdultTitle rejects the category title. It then resolves one
     * redirect on a worker thread and plays the result, debounces the guide fetch, adds the
     * channel to history and shows its number, name and logo. A null channel only clears
     * showOnPlay.
     */
    public void playChannel(final Channel i) {
        if(i != null){

            // The bar restarts at 0 until the new channel's guide arrives.
            if(progressBar2 != null){
                progressBar2.setProgress(0);
            }

            // A fresh play clears the error flag, so a later normal completion can replay again.
            playbackError = false;

            // A queued replay is dropped, and this play replaces it.
            handler.removeCallbacks(replayRunnable);

            String name = i.name;

            try {
                // A category title that StringUtils.isAdultTitle accepts is never saved, so
                // loadLastChannel does not restore into it.
                if (lastPlayedStore != null && categoryId != null
                        && categoryTitle != null && name != null
                        && !StringUtils.isAdultTitle(categoryTitle)) {
                    lastPlayedStore.save(categoryId,
                            categoryTitle, name);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The stream id becomes the last path segment of the URL.
            String idd = i.streamId;
            // The stream URL has the form serverMessage/username/password/id. For example, a channel
            // id of 123 gives <serverMessage>/<username>/<password>/123.
            String url = AppConfig.serverMessage + "/" + username + "/" + password + "/" + idd;


            // pendingPlayUrl is set before the thread starts, so a quicker second call replaces it
            // and the first task's result is dropped.
            pendingPlayUrl = url;
            // The redirect lookup uses the network and runs on its own thread. Playback starts
            // back on the main thread through runOnUiThread.
            Thread thread = new Thread(new ResolveAndPlayTask(OIjkTvPlayerActivity.this, url));
            thread.start();

            Log.d("Bala", "ijkVideoView Actually Starts ");

            // currentChannel changes right away, before the stream starts, and replays and the
            // guide debounce use it.
            currentChannel = i;
            try {

                // Guide debounce as in the key listener: a pending one gets its stamp refreshed;
                // otherwise a new one starts.
                if(playingSampleImage.getVisibility() == View.VISIBLE){
                    lastPlaySampleTime = SystemClock.uptimeMillis();
                }else{
                    playSampleHidden = false;
                    new Handler().postDelayed(playSampleRunnable, 100);
                    lastPlaySampleTime = SystemClock.uptimeMillis();
                    playingSampleImage.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // History skips duplicates and categories that StringUtils.isAdultTitle accepts.
                addToHistory(i.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The panel reads as number, dot, name, for example 12. with the channel name after
            // it.
            channelFullName.setText(i.number + ". " + i.name);
            try {
                // An empty logo URL uses the placeholder directly. Otherwise the placeholder shows
                // while loading and on error.
                if(i.logoUrl.isEmpty()){
                    Glide.with(OIjkTvPlayerActivity.this)
                            .load(Integer.valueOf(R.drawable.placefinal2)).into(channelFullLogo);
                }else{
                    ((RequestBuilder<Drawable>) ((RequestBuilder<Drawable>) Glide.with(OIjkTvPlayerActivity.this)
                            .load(i.logoUrl)
                            .placeholder(R.drawable.placefinal2))
                            .error(R.drawable.placefinal2))
                            .into(channelFullLogo);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // showOnPlay is cleared at the end of every call, so a request for full screen applies
            // to one play only.
            if (showOnPlay) {
                enterFullscreen();
            }

            Log.d("Bala", "at the end of play LiveChannels ");
        }

        showOnPlay = false;
    }

    /**
     * This sets progressBar for the listing that is on now and stores the value on channel, for
     * the channel highlighted in the list. It does nothing when either argument is null.
     */
    public final void setNowProgressValue(EpgItem epgItem, Channel channel){
        if(epgItem != null && channel != null){


            try{
                // The calendar gives the current clock time, formatted and parsed with
                // listingTimeFormat.
                Calendar calendar = Calendar.getInstance();

                programStartText = String.valueOf(epgItem.startTime);
                nowTimeText = listingTimeFormat.format(calendar.getTime());
                programEndText = String.valueOf(epgItem.endTime);

                // All three parses land on the same day, so only clock times are compared.
                Date date1 = listingTimeFormat.parse(programStartText);

                Date date2 = listingTimeFormat.parse(nowTimeText);
                Date date3 = listingTimeFormat.parse(programEndText);

                if ((programStartText.contains("PM") || programStartText.contains("pm"))
                        && (nowTimeText.contains("AM") || nowTimeText.contains("am"))) {

                    long diff2 = date1.getTime() - date2.getTime();

                    int diffHours2 = (int) (diff2 / (60 * 60 * 1000));
                    int diffMinutes2 = (int) (diff2 / (60 * 1000)) % 60;
                    long diffSeconds2 = (int) (diff2 / 1000) % 60;
                    String diff2Value = diffHours2 + ":" + diffMinutes2 + ":"
                            + diffSeconds2;
                    long result2 = TimeUnit.HOURS.toSeconds(diffHours2)
                            + TimeUnit.MINUTES.toSeconds(diffMinutes2)
                            + diffSeconds2 + 86400L;


                    long diff3 = date3.getTime() - date1.getTime();
                    int diffHours3 = (int) (diff3 / (60 * 60 * 1000));
                    int diffMinutes3 = (int) (diff3 / (60 * 1000)) % 60;
                    long diffSeconds3 = (int) (diff3 / 1000) % 60;
                    long result3 = (TimeUnit.HOURS.toSeconds(diffHours3)
                            + TimeUnit.MINUTES.toSeconds(diffMinutes3)
                            + diffSeconds3 + 86400L) * 1000L;

                    int nowProgressValue = progressCalculator
                            .calculate(result2 * 1000, result3);

                    progressBar.setProgress(nowProgressValue);

                } else {
                    long diff2 = date2.getTime() - date1.getTime();
                    // A start after now with an end before the start means the listing crosses
                    // midnight and now is past it, so one day is added to the elapsed time. For
                    // example, start 23:30, now 00:10 and end 00:30 give -23 h 20 min plus 24 h,
                    // which is 40 minutes.
                    if (diff2 < 0 && date3.before(date1)) {
                        diff2 += TimeUnit.DAYS.toMillis(1);
                    }

                    int diffHours2 = (int) (diff2 / (60 * 60 * 1000));
                    int diffMinutes2 = (int) (diff2 / (60 * 1000)) % 60;
                    long diffSeconds2 = (int) (diff2 / 1000) % 60;
                    String diff2Value = diffHours2 + ":" + diffMinutes2 + ":"
                            + diffSeconds2;
                    long result2 = TimeUnit.HOURS.toSeconds(diffHours2) + TimeUnit.MINUTES.toSeconds(diffMinutes2) + diffSeconds2;
                    // The length is end minus start in milliseconds. For example, 20:00 to 21:00
                    // gives 3,600,000.
                    long diff3 = date3.getTime() - date1.getTime();
                    int diffHours3 = (int) (diff3 / (60 * 60 * 1000));
                    int diffMinutes3 = (int) (diff3 / (60 * 1000)) % 60;
                    long diffSeconds3 = (int) (diff3 / 1000) % 60;
                    long result3 = (TimeUnit.HOURS.toSeconds(diffHours3) + TimeUnit.MINUTES.toSeconds(diffMinutes3) + diffSeconds3) * 1000L;
                    int nowProgressValue;
                    // A negative length is measured as start to the parsed 24:00 plus midnight to
                    // end. For start 23:30 and end 00:30 that is 30 + 30 = 60 minutes, or
                    // 3,600,000 ms.
                    if (result3 < 0) {

                        // the programme runs past midnight
                        Date d1 = listingTimeFormat.parse("24:00");
                        Date d2 = listingTimeFormat.parse("00:00");

                        // 24:00 parses leniently as the following midnight, so this is the time
                        // left before midnight.
                        long timeDiff3 = d1.getTime() - date1.getTime();

                        long finalResult2 = date3.getTime() - d2.getTime() + timeDiff3;

                        nowProgressValue = progressCalculator
                                .calculate(result2 * 1000, finalResult2);

                    } else {

                        nowProgressValue = progressCalculator
                                .calculate(result2 * 1000, result3);

                    }
                    progressBar.setProgress(nowProgressValue);

                    // Only this branch stores the value on the channel; the AM/PM branch sets the
                    // bar alone.
                    channel.progress = nowProgressValue;

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * This sets progressBar, and at the end progressBar2, for the listing that is on now on the
     * playing channel. A parse failure skips both.
     */
    public final void setNowProgressValue(EpgItem epgItem){
        if(epgItem != null){

            try{


                // The same clock and parse steps as the two-argument overload, without a channel
                // to store on.
                Calendar calendar = Calendar.getInstance();
                programStartText = String.valueOf(epgItem.startTime);
                nowTimeText = listingTimeFormat.format(calendar.getTime());
                programEndText = String.valueOf(epgItem.endTime);

                Date date1 = listingTimeFormat.parse(programStartText);

                Date date2 = listingTimeFormat.parse(nowTimeText);
                Date date3 = listingTimeFormat.parse(programEndText);

                int nowProgressValue;

                if ((programStartText.contains("PM") || programStartText.contains("pm"))
                        && (nowTimeText.contains("AM") || nowTimeText.contains("am"))) {

                    long diff2 = date1.getTime() - date2.getTime();

                    int diffHours2 = (int) (diff2 / (60 * 60 * 1000));
                    int diffMinutes2 = (int) (diff2 / (60 * 1000)) % 60;
                    long diffSeconds2 = (int) (diff2 / 1000) % 60;
                    String diff2Value = diffHours2 + ":" + diffMinutes2 + ":"
                            + diffSeconds2;
                    long result2 = TimeUnit.HOURS.toSeconds(diffHours2)
                            + TimeUnit.MINUTES.toSeconds(diffMinutes2)
                            + diffSeconds2 + 86400L;


                    long diff3 = date3.getTime() - date1.getTime();
                    int diffHours3 = (int) (diff3 / (60 * 60 * 1000));
                    int diffMinutes3 = (int) (diff3 / (60 * 1000)) % 60;
                    long diffSeconds3 = (int) (diff3 / 1000) % 60;
                    long result3 = (TimeUnit.HOURS.toSeconds(diffHours3)
                            + TimeUnit.MINUTES.toSeconds(diffMinutes3)
                            + diffSeconds3 + 86400L) * 1000L;

                    nowProgressValue = progressCalculator
                            .calculate(result2 * 1000, result3);

                    progressBar.setProgress(nowProgressValue);
                } else {
                    // Same midnight correction as the two-argument overload. For example, start
                    // 23:30, now 00:10 and end 00:30 give 40 minutes elapsed.
                    long diff2 = date2.getTime() - date1.getTime();
                    if (diff2 < 0 && date3.before(date1)) {
                        diff2 += TimeUnit.DAYS.toMillis(1);
                    }

                    int diffHours2 = (int) (diff2 / (60 * 60 * 1000));
                    int diffMinutes2 = (int) (diff2 / (60 * 1000)) % 60;
                    long diffSeconds2 = (int) (diff2 / 1000) % 60;
                    String diff2Value = diffHours2 + ":" + diffMinutes2 + ":"
                            + diffSeconds2;
                    long result2 = TimeUnit.HOURS.toSeconds(diffHours2) + TimeUnit.MINUTES.toSeconds(diffMinutes2) + diffSeconds2;
                    long diff3 = date3.getTime() - date1.getTime();
                    int diffHours3 = (int) (diff3 / (60 * 60 * 1000));
                    int diffMinutes3 = (int) (diff3 / (60 * 1000)) % 60;
                    long diffSeconds3 = (int) (diff3 / 1000) % 60;
                    long result3 = (TimeUnit.HOURS.toSeconds(diffHours3) + TimeUnit.MINUTES.toSeconds(diffMinutes3) + diffSeconds3) * 1000L;
                    // A programme crossing midnight gets its length from 24:00 and 00:00, as in
                    // progressUpdater.
                    if (result3 < 0) {

                        // the programme runs past midnight
                        Date d1 = listingTimeFormat.parse("24:00");
                        Date d2 = listingTimeFormat.parse("00:00");

                        long timeDiff3 = d1.getTime() - date1.getTime();

                        long finalResult2 = date3.getTime() - d2.getTime() + timeDiff3;

                        nowProgressValue = progressCalculator
                                .calculate(result2 * 1000, finalResult2);

                        progressBar.setProgress(nowProgressValue);

                    } else {

                        nowProgressValue = progressCalculator
                                .calculate(result2 * 1000, result3);
                        progressBar.setProgress(nowProgressValue);

                    }

                }
                // Both branches above assign nowProgressValue, so progressBar2 always gets the
                // same value as progressBar.
                progressBar2.setProgress(nowProgressValue);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the next entry of channels, or replays the current channel at the end of the list
     * without wrapping. For example, with 10 channels index 9 stays 9. In full screen it also
     * shows the info panel and arms its 5-second hide, or only refreshes the stamp if the panel is
     * already up.
     */
    public void playNextChannel() {
        try {
            Channel ci;
            // The bound is the current list, which may have been refilled since the channel
            // started.
            if(currentChannelIndex + 1 < channels.size()){
                currentChannelIndex += 1;
                ci = channels.get(currentChannelIndex);
            }else{
                ci = currentChannel;
            }
            playChannel(ci);
            // The panel shows the new channel's name and logo, which playChannel has just set.
            if(fullScreen){
                if(channelInfoLayout.getVisibility() == View.VISIBLE){
                    lastControlsTouchTime = SystemClock.uptimeMillis();
                }else{
                    controlsHidden = false;
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    lastControlsTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextChannel: it steps back, and at index 0 it replays the current channel.
     */
    public void playPreviousChannel() {
        try {
            Channel ci;
            // At index 0, or -1 before any play, the current channel is replayed.
            if(currentChannelIndex -1 >= 0){
                currentChannelIndex -= 1;
                ci = channels.get(currentChannelIndex);
            }else{
                ci = currentChannel;
            }
            playChannel(ci);
            if(fullScreen){
                if(channelInfoLayout.getVisibility() == View.VISIBLE){
                    lastControlsTouchTime = SystemClock.uptimeMillis();
                }else{
                    controlsHidden = false;
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    lastControlsTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a search dialog. Its OK button closes the dialog and runs searchChannels with the
     * typed text, while blank input gets a toast and keeps the dialog open.
     */
    public void showSearchDialog() {
        try {

            final Dialog dialog = new Dialog(OIjkTvPlayerActivity.this);

            View dialogLayout;
            // The TV check picks between two dialog layouts that share the same view ids.
            if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
                dialogLayout= getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            }else{
                dialogLayout= getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }

            final EditText et = (EditText) dialogLayout.findViewById(R.id.search_et);
            Button ok = (Button)  dialogLayout.findViewById(R.id.search_ok_button);
            Button cancel = (Button)  dialogLayout.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blank means empty after trimming, so a text of only spaces is refused.
                    if (et != null && et.getText().toString().trim().isEmpty()) {
                        Toast.makeText(OIjkTvPlayerActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // The untrimmed text is searched, so leading or trailing spaces are part
                        // of the match.
                        searchChannels(et.getText().toString());

                    }
                }
            });


            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();


        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Asks for the parental PIN before showing a locked category. A trimmed entry equal to
     * AppConfig.parentPassword appends ci.channels to the list and closes the dialog. A blank
     * entry or a wrong PIN shows a toast and keeps the dialog open, and cancel closes it with the
     * list left as the caller prepared it.
     */
    public void showLockDialog(final CategoryInfo ci) {
        try {

            final Dialog dialog = new Dialog(OIjkTvPlayerActivity.this);

            View dialogLayout;


            dialogLayout= getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText et = (EditText) dialogLayout.findViewById(R.id.lock_et);
            Button ok = (Button)  dialogLayout.findViewById(R.id.lock_ok_button);
            Button cancel = (Button)  dialogLayout.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first test is covered by the trimmed test, so any whitespace-only entry
                    // is refused.
                    if (et.getText().toString().equals("")
                            || et.getText().toString().trim().isEmpty()) {
                        Toast.makeText(OIjkTvPlayerActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else {

                        // The PIN is read at click time, so a change to AppConfig.parentPassword
                        // applies to the next attempt.
                        String lockPassword = AppConfig.parentPassword;

                        if(et.getText().toString().trim().equals(lockPassword)){
                            // Callers clear channels before opening the dialog, so this fills an
                            // empty list.
                            channels.addAll(ci.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);

                            if(dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }else{
                            Toast.makeText(OIjkTvPlayerActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });


            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The base context is wrapped with LocaleHelper before the activity uses it, so resources
     * resolve through the wrapped context.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Adds serverMessage plus the channel name to history, unless it is already there or
     * StringUtils.isAdultTitle accepts the current category title. A repeat play therefore keeps
     * the entry where it was.
     */
    public final void addToHistory(String i) {
        try {
            // The category title tested is the one shown when the play happens.
            if (history != null && !StringUtils.isAdultTitle(categoryTitle))
                if (!history.getAll().contains(
                        AppConfig.serverMessage + i))
                    history.add(AppConfig.serverMessage + i);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes one request to src with redirects off. It returns the Location of a 301, 302 or 303
     * reply, or src for any other status or any failure.
     */
    public String resolveRedirect(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            try {
            // The same User-Agent header is sent here and by playUrl, so the redirect and the
            // stream request match.
            con.setRequestProperty("User-Agent", "cardimumtea");
            // Redirects are read by hand, so the Location can be returned instead of followed.
            con.setInstanceFollowRedirects(false);
            con.connect();
            con.setReadTimeout(5000);
            // getResponseCode performs the request and blocks this worker thread until a status
            // arrives or the connection fails.
            int resCode2 = con.getResponseCode();
            Log.v("OExoTvPlayerAct", " - Status: "+resCode2);
            // Starting from src means a 200 or any unlisted status returns the input unchanged.
            String redir = src;
            switch (resCode2) {
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                    redir = con.getHeaderField("Location");
                    // A Location starting with / is made absolute by prefixing the source's
                    // protocol, :// and authority, meaning host and port.
                    if(redir.startsWith(("/"))){
                        redir = url.getProtocol()
                                + "://" + url.getAuthority()+redir;
                    }
                    break;
                case HttpURLConnection.HTTP_OK:
                    break;
                default:
                    Log.d("OExoTvPlayerAct", "- default call...");
                    break;
            }
                // Reached only when no exception occurred. A missing Location header throws before
                // this point, so src is returned unchanged.
                src = redir;
            } finally {
                // The connection is released whether or not the lookup worked.
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any exception src still holds the original URL.
        return src;
    }

    /**
     * Stops any current playback and starts the URL with the same User-Agent header sent during
     * the redirect lookup.
     */
    public final void playUrl(String url) {
        try {
            // Only a playing stream is stopped here; setVideoURI then replaces whatever was
            // loaded.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "cardimumtea");

            // The header map travels with the URI into the player.
            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Request code 12219 replays the current channel and clears reloadPending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("OExoTvPlayerAct", "onActivityResult req=" + requestCode + ", res=" + resultCode);

        // Other request codes change nothing.
        if(requestCode == 12219){

            reloadPending = false;
            playChannel(currentChannel);

        }


    }

    /**
     * Setting isDestroyed ends the clock and progress chains on their next run. The player is
     * stopped before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        // The flag is set first, so timers that run during teardown do not repost.
        isDestroyed = true;
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * In full screen, up plays the next channel and down the previous one. Back steps out one
     * level at a time: hide the info panel, then leave full screen, then close the category panel,
     * and only then finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys reach here in full screen, where the player holds focus and the lists are not
        // focusable.
        if (keyCode ==  KeyEvent.KEYCODE_DPAD_UP
                 && fullScreen) {
            playNextChannel();
        } else if (keyCode ==  KeyEvent.KEYCODE_DPAD_DOWN
                 && fullScreen) {
            playPreviousChannel();
        }

        // Each back press undoes one layer, so several presses are needed to leave from full
        // screen.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {

            // A visible panel is hidden first; the next back press leaves full screen.
            if(fullScreen){
                if(channelInfoLayout.getVisibility() == View.VISIBLE){
                    channelInfoLayout.setVisibility(View.GONE);
                }else{
                    exitFullscreen();
                }
                return true;
            }

            // An open category panel closes and focus returns to the first channel.
            if (categoryListLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d("OExoTvPlayerAct", "onKey: calls");
                    channelList.setSelection(0);
                    channelList.requestFocus();
                    categoryListLayout.setVisibility(View.GONE);
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    Animation mLoadAnimation = AnimationUtils
                            .loadAnimation(
                                    getApplicationContext(),
                                    R.anim.bottom_down);
                    categoryListLayout.startAnimation(mLoadAnimation);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }

            // Finishing still falls through to the default handling below.
            finish();
        }
        // Keys not consumed above, including up and down after a channel switch, go to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A redirect lookup that finishes after this is dropped; onRestart plays the channel again.
        pendingPlayUrl = null;
        try {
            if(videoView != null){
                videoView.stopPlayback();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Drops any queued replay, so it cannot start playback while the activity is stopped.
     */
    @Override
    public void onStop() {
        handler.removeCallbacks(replayRunnable);
        super.onStop();
    }

    /**
     * Returning to the screen replays the current channel, since onPause stopped it; reloadPending
     * suppresses this.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // The replay goes through playChannel, which starts a new redirect lookup and a new guide
        // debounce.
        if(!reloadPending){
            if(currentChannel != null){
                playChannel(currentChannel);
            }
            Log.d("OExoTvPlayerAct", "onRestart: called");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stretches the player and its container to the parent with zero margins, gives the player
     * focus and takes focus away from both lists. It then shows the info panel with its 5-second
     * auto-hide.
     */
    public void enterFullscreen(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The layout params are changed in place and set back, so RelativeLayout lays the view out
        // again.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        // The player takes focus so the D-pad keys reach onKeyDown for channel stepping.
        videoView.setFocusable(true);
        videoView.requestFocus();

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) videoViewLayout
                .getLayoutParams();
        params2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params2.alignWithParent = true;
        params2.leftMargin = 0;
        params2.topMargin = 0;
        params2.rightMargin = 0;

        videoViewLayout.setLayoutParams(params2);
        // Unfocusable lists keep D-pad presses from moving their highlights while the video fills
        // the screen.
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullScreen = true;
        // If the panel is already up, only the hide time is pushed back; otherwise a new hide
        // chain starts.
        if(channelInfoLayout.getVisibility() == View.VISIBLE){
            lastControlsTouchTime = SystemClock.uptimeMillis();
        }else{
            controlsHidden = false;
            new Handler().postDelayed(hideControlsRunnable, 1000);
            lastControlsTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        hideSystemUi();
    }

    /**
     * Returns the player to the preview box: 515 by 290 dp on TV layouts and 622 by 350 dp
     * otherwise, for example 1030 by 580 px at density 2. Focus goes back to the channel list,
     * which is reselected on the playing channel unless controlsHiddenFlag was set.
     */
    public void exitFullscreen(){
        // The highlight goes back to the playing row, so leaving full screen shows where playback
        // came from.
        if(!controlsHiddenFlag){
            try {
                if (currentChannelIndex < channels.size())
                    channelList.setSelection(currentChannelIndex);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        controlsHiddenFlag = false;

        RelativeLayout.LayoutParams params;

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The preview size follows the same TV check as the layout.
        if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            // Dimensions are in dp scaled by density: on TV at density 1.5, 515 by 290 gives 772
            // by 435 px.
            params.width = (int) (515 * metrics.density);
            params.height = (int) (290 * metrics.density);
        }else{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int) (622 * metrics.density);
            params.height = (int) (350 * metrics.density);

        }
        // The info panel is hidden when leaving full screen.
        channelInfoLayout.setVisibility(View.GONE);
        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);

        RelativeLayout.LayoutParams params2;
        // The container gets the same size as the player, using the metrics from onCreate.
        if(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)){
            params2 = (RelativeLayout.LayoutParams) videoViewLayout
                    .getLayoutParams();
            params2.width = (int) (515 * displayMetrics.density);
            params2.height = (int) (290 * displayMetrics.density);
        }else{
            params2 = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            params2.width = (int) (622 * displayMetrics.density);
            params2.height = (int) (350 * displayMetrics.density);

        }

        videoViewLayout.setLayoutParams(params2);
        // The lists become focusable again before the channel list takes focus.
        categoryList.setFocusable(true);
        channelList.setFocusable(true);

        fullScreen = false;

        // Focus returns to the channel list, so D-pad keys move the highlight again.
        channelList.requestFocus();
        hideSystemUi();

    }

    /**
     * Delegates to HomeActivity.hideSystemUi for this activity.
     */
    public void hideSystemUi(){
       HomeActivity.hideSystemUi(this);
    }

    public final void onControlsHidden(){

    }

    /**
     * Worker-thread task for one play request. It resolves the redirect off the main thread and
     * posts the result back, where it plays only if no newer request or pause has replaced
     * pendingPlayUrl. For example, zapping from channel A to channel B before A resolves leaves
     * A's result unplayed.
     */
    public class ResolveAndPlayTask implements Runnable {

        /**
         * The activity and the URL are fixed at creation, so each task compares against the
         * request that made it.
         */
        public OIjkTvPlayerActivity activity;
        public String url;

        public ResolveAndPlayTask(OIjkTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        /**
         * The blocking network lookup runs here, on the task's own thread.
         */
        @Override
        public void run() {
            // resolveRedirect returns the input URL on failure, so playback is still attempted
            // with the unresolved URL.
            final String resolvedUrl = resolveRedirect(url);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The comparison runs on the main thread, where playChannel and onPause write
                    // pendingPlayUrl.
                    if (url.equals(activity.pendingPlayUrl)) {
                        playUrl(resolvedUrl);
                    }
                }
            });

        }
    }

}
