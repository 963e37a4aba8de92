/*
 * Plays M3U playlist channels through LibVLC in a preview surface beside a category list and a
 * channel list, and can enlarge that surface to full screen. onCreate binds views and listeners,
 * loads the first playlist group and starts its first channel. Category clicks rebuild
 * visibleChannels and allChannels from favourites, recents or a group. Channel clicks go through
 * playChannel, which calls startPlayback to release the old player and build a new one.
 * Handler-posted runnables hide overlays after idle periods and refresh the programme progress bar
 * every eight seconds, all reading shared fields such as currentChannel, currentIndex and
 * fullScreen.
 */
package com.dalvaria.meplayerib4k.M3uTv;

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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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

import app.util.StringUtils;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.adapters.CategoryAdapter;
import app.settings.adapters.ChannelAdapter;
import app.settings.adapter.EpgAdapter;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.ProgressCalculator;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.EpgItem;

import com.dalvaria.meplayerib4k.HomeActivity;
import com.matrix.store4k.R;

import java.lang.ref.WeakReference;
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

/**
 * The activity is its own LibVLC video-output callback and layout listener: startPlayback
 * registers it on each new player's output with addCallback and attachViews, releasePlayer removes
 * it again, and onNewVideoLayout turns each reported layout into the resolution label.
 */
public class M3uClassicVlcMobileActivity extends Activity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener
{

    /**
     * Created in onCreate. Entries are keys made of AppConfig.serverMessage followed by a channel
     * name; addRecent appends them, and the recents category and the long-press remove dialog read
     * them back from last to first.
     */
    public HistoryStore recentStore;

    /**
     * Built once in the constructor as a PlayerEventListener and handed to every MediaPlayer that
     * startPlayback creates, so one listener serves every stream this activity opens.
     */
    public MediaPlayer.EventListener playerListener;

    /**
     * The next and previous buttons and the back-arrow layout only appear in full screen: a touch
     * on the surface fades them in, hideButtonsRunnable fades them out after five seconds, and
     * exitFullScreen hides them at once.
     */
    public ImageView backArrowImage,nextButton,prevButton;
    public LinearLayout backArrowLayout;
    /**
     * Set to the first visible channel after a category click and to the highlighted row when the
     * channel list selection moves.
     */
    public Channel2 selectedChannel;
    public TextView viewingChannelText, channelNameView;
    public ImageView channelLogo;
    /**
     * Shown by playChannel each time a channel starts on API 26 and above, then hidden by
     * hideImageRunnable once it has stayed visible for more than half a second.
     */
    public ImageView playingSampleImage;

    /**
     * Read from a boolean resource in onCreate; it picks the window setup branch and decides
     * whether openHomeIfTablet does anything.
     */
    public boolean isTablet;
    public RelativeLayout topLayout;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Does something only on tablet layouts, where it reapplies HomeActivity.hideSystemUi to this
     * activity. onCreate calls it after the tablet window flags are set, and both full-screen
     * transitions call it at their end so the system bars stay hidden after layout changes.
     */
    public void openHomeIfTablet() {
        if (isTablet) {
            HomeActivity.hideSystemUi(this);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        SimpleDateFormat format;

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_m3u_classic_vlc_mobile);

        try {

            this.topLayout = findViewById(R.id.top_relative_layout);

            // Glide delivers the background drawable asynchronously through this target; a ready
            // drawable becomes the background of the top layout, while a cleared or failed load
            // falls back to the settings background colour.
            CustomTarget<Drawable> target = new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable data, Transition<? super Drawable> transition) {
                    M3uClassicVlcMobileActivity.this.topLayout.setBackground((Drawable) data);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    M3uClassicVlcMobileActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(M3uClassicVlcMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    M3uClassicVlcMobileActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(M3uClassicVlcMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {

                }
            };

            // Loading a resource id through Glide keeps the decode off the main thread; the result
            // arrives later in the target above, after the rest of onCreate has run.
            Glide.with(this).load(Integer.valueOf(R.drawable.time_format_background)).into(target);

        }
        catch (Exception e){

            // If building the Glide request throws, the top layout gets the plain settings colour
            // straight away instead of waiting for a target callback.
            this.topLayout.setBackgroundColor(ContextCompat.getColor(M3uClassicVlcMobileActivity.this,
                    R.color.colorSettingBackground));
            e.printStackTrace();
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // Tablets keep the screen on, hide the status bar and action bar, and then hide the
            // system UI; other devices only get the full-screen and keep-screen-on flags.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            openHomeIfTablet();
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        this.progressCalculator = new ProgressCalculator();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Log.d("VlcMobileLivePlay", "metrics density: " + outMetrics.density);
        final WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // The height is stored in a static field, so every instance shares the last value
        // measured. A reported height of 1200 falls inside the open range 1000 to 1400 and becomes
        // 1080, 768 falls inside 650 to 800 and becomes 720, while 1000 or 1440 are left as they
        // are.
        M3uClassicVlcMobileActivity.screenHeight = windowManager.getDefaultDisplay().getHeight();
        StringUtils.logValue(StringUtils.newBuilder("Height: "), M3uClassicVlcMobileActivity.screenHeight, "VlcMobileLivePlay");
        // Snap the reported size to the nearest common resolution
        if (M3uClassicVlcMobileActivity.screenHeight > 1000 && M3uClassicVlcMobileActivity.screenHeight < 1400) {
            M3uClassicVlcMobileActivity.screenHeight = 1080;
        }
        else if (M3uClassicVlcMobileActivity.screenHeight > 650 && M3uClassicVlcMobileActivity.screenHeight < 800) {
            M3uClassicVlcMobileActivity.screenHeight = 720;
        }
        // Width is snapped the same way as height: 1900 lies between 1850 and 2000 and becomes
        // 1920, 1300 lies between 1200 and 1350 and becomes 1280, and values on or outside the
        // bounds are kept.
        M3uClassicVlcMobileActivity.screenWidth = windowManager.getDefaultDisplay().getWidth();
        StringUtils.logValue(StringUtils.newBuilder("Width: "), M3uClassicVlcMobileActivity.screenWidth, "VlcMobileLivePlay");
        if (M3uClassicVlcMobileActivity.screenWidth > 1850 && M3uClassicVlcMobileActivity.screenWidth < 2000) {
            M3uClassicVlcMobileActivity.screenWidth = 1920;
        }
        else if (M3uClassicVlcMobileActivity.screenWidth > 1200 && M3uClassicVlcMobileActivity.screenWidth < 1350) {
            M3uClassicVlcMobileActivity.screenWidth = 1280;
        }
        this.shortEpgList = findViewById(R.id.short_epg);
        // The EPG adapter is built on the same programList vector that progressRunnable reads,
        // whose first item is treated as the programme now on air.
        this.epgAdapter = new EpgAdapter(this.programList, this);
        this.shortEpgList.setAdapter(this.epgAdapter);
        this.playingSampleImage = findViewById(R.id.playing_sample_img);
        // The bar runs from 0 to 100; progressRunnable writes the value returned by
        // ProgressCalculator into it, and playChannel resets it to 0 whenever a channel starts.
        this.progressBar = findViewById(R.id.progressBar2);
        this.progressBar.setProgress(0);
        this.progressBar.setMax(100);
        TextView programNameCurrent = findViewById(R.id.channel_full_program);
        TextView programDateCurrent = findViewById(R.id.current_program_date_time);
        TextView programNameNext = findViewById(R.id.channel_next_full_program);
        TextView programDateNext = findViewById(R.id.next_program_date_time);
        this.viewingChannelText = findViewById(R.id.viewing_channel_text);
        this.channelInfoLayout = findViewById(R.id.channel_info_layout);
        this.channelLogo = findViewById(R.id.channel_full_logo);
        this.channelNameView = findViewById(R.id.channel_full_name);
        // java.time's ZoneId is only available from API 26, hence the version check. ZoneId.of
        // throws for an id it does not know, and this statement sits outside any try block, so
        // AppConfig.timeZone must hold a valid zone id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            format = new SimpleDateFormat(M3uClassicVlcMobileActivity.datePattern);
            format = new SimpleDateFormat(M3uClassicVlcMobileActivity.timePattern);
            this.serverZone = ZoneId.of(AppConfig.timeZone);
            this.deviceZone = ZoneId.of(TimeZone.getDefault().getID());
            DateTimeFormatter.ofPattern(M3uClassicVlcMobileActivity.timePattern);
            DateTimeFormatter.ofPattern(M3uClassicVlcMobileActivity.datePattern);
            Log.d("VlcMobileLivePlay", "onCreate: " + AppConfig.timeZone + " " + this.serverZone + " " + this.deviceZone);
        }

        try {
            // exitFullScreen reads suppressSelect to decide whether to move the list selection
            // back to the playing channel, and it resets the flag after every exit.
            this.suppressSelect = false;
            String serverDomain = AppConfig.iboDomain;
            String macAddress = AppConfig.macAddress;
            this.favouritesMode = false;
            // The favourites store lives in a static field, so it is created only when no earlier
            // instance has set it, and later instances of this activity reuse the same store.
            if (M3uClassicVlcMobileActivity.favouriteStore == null) {
                M3uClassicVlcMobileActivity.favouriteStore = new FavouritesStore(this);
            }
            this.recentStore = new HistoryStore(this);
            this.surfaceView = findViewById(R.id.surface);
            this.surfaceHolder = this.surfaceView.getHolder();
            this.surfaceView.clearFocus();
            this.surfaceView.setFocusable(false);
            // Surface clicks toggle between the preview and full screen; the touch listener set
            // further down returns true for every touch, so touches on the surface are handled
            // there instead.
            this.surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!M3uClassicVlcMobileActivity.this.fullScreen) {
                        M3uClassicVlcMobileActivity.this.enterFullScreen();
                    }
                    else {
                        M3uClassicVlcMobileActivity.this.exitFullScreen();
                    }
                }
            });
            this.categoryList = findViewById(R.id.cat_list);
            this.channelList = findViewById(R.id.chan_list);
            this.resolutionView = findViewById(R.id.channel_resolution);
            // Positions 0 and 1 of the category list are the favourites and recents entries, so
            // selecting position 2 highlights the first playlist group, the same group whose
            // channels are loaded just below.
            this.categoryList.setAdapter(new CategoryAdapter(this, AppData.getCategoryNames()));
            this.categoryList.setSelection(2);
            this.visibleChannels.clear();
            this.allChannels.clear();
            // With no groups the lists start empty and nothing is played.
            final ChannelGroup categoryTemp = AppData.channelGroups.isEmpty() ? null : AppData.channelGroups.get(0);
            if (categoryTemp != null) {
                this.visibleChannels.addAll(categoryTemp.channels);
                this.allChannels.addAll(categoryTemp.channels);
            }
            // The adapter wraps visibleChannels itself, so every code path that changes that
            // vector calls notifyDataSetChanged afterwards for the list to show the change.
            this.channelAdapter = new ChannelAdapter(this, R.layout.text_item49, this.visibleChannels);
            this.channelAdapter.notifyDataSetChanged();
            this.channelList.setAdapter(this.channelAdapter);
            this.channelList.requestFocus();
            this.channelList.setSelection(0);
            // currentIndex is set to 0 before playChannel so the title is numbered "1." for the
            // first channel; with an empty or missing first group nothing starts and currentIndex
            // stays at -1.
            if (categoryTemp != null && categoryTemp.channels != null && !categoryTemp.channels.isEmpty()) {
                this.currentIndex = 0;
                this.playChannel(categoryTemp.channels.get(0));
            }
            // Position 0 lists favourites, position 1 recents, the rest are playlist groups
            this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    try {

                        if (fullScreen) {
                            return;
                        }

                        categoryChosen = true;
                        visibleChannels.clear();
                        allChannels.clear();
                        if (position == 0) {
                            M3uClassicVlcMobileActivity.this.favouritesMode = true;
                            M3uClassicVlcMobileActivity.this.recentsMode = false;
                            // A favourite entry counts only if it starts with
                            // AppConfig.serverMessage; the remainder after that prefix is a
                            // channel name looked up in currentChannel.channelsByName. Each entry
                            // has its own try block, so one failing lookup, including the case
                            // where no channel has played yet, only skips that entry.
                            for (final String item : M3uClassicVlcMobileActivity.favouriteStore.getAll()) {
                                try {
                                    if (item.startsWith(AppConfig.serverMessage)) {
                                        if (currentChannel.channelsByName.get(item.substring(AppConfig.serverMessage.length())) != null) {
                                            visibleChannels.add(currentChannel.channelsByName.get(item.substring(AppConfig.serverMessage.length())));
                                            allChannels.add(currentChannel.channelsByName.get(item.substring(AppConfig.serverMessage.length())));
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            M3uClassicVlcMobileActivity.this.channelAdapter.notifyDataSetChanged();
                            M3uClassicVlcMobileActivity.this.channelList.invalidate();
                            M3uClassicVlcMobileActivity.this.channelList.setSelection(0);
                        }
                        else if (position == 1) {
                            M3uClassicVlcMobileActivity.this.favouritesMode = false;
                            M3uClassicVlcMobileActivity.this.recentsMode = true;
                            final Vector<String> recentItems = M3uClassicVlcMobileActivity.this.recentStore.getAll();
                            // Recents are read from the last stored entry to the first, so entries
                            // stored later are listed higher. Names are resolved through
                            // currentChannel.channelsByName like favourites, but without a
                            // per-entry try block, so a failing lookup ends the whole handler in
                            // the outer catch.
                            for (int i = recentItems.size() - 1; i >= 0; --i) {
                                final String item2 = recentItems.get(i);
                                if (item2.startsWith(AppConfig.serverMessage)) {
                                    if (currentChannel.channelsByName.get(item2.substring(AppConfig.serverMessage.length())) != null) {
                                        visibleChannels.add(currentChannel.channelsByName.get(item2.substring(AppConfig.serverMessage.length())));
                                        allChannels.add(currentChannel.channelsByName.get(item2.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                            M3uClassicVlcMobileActivity.this.channelAdapter.notifyDataSetChanged();
                            M3uClassicVlcMobileActivity.this.channelList.invalidate();
                            M3uClassicVlcMobileActivity.this.channelList.setSelection(0);
                        }
                        else {
                            M3uClassicVlcMobileActivity.this.favouritesMode = false;
                            M3uClassicVlcMobileActivity.this.recentsMode = false;
                            // Playlist groups start at category position 2, so position 2 maps to
                            // group 0, position 3 to group 1, and so on.
                            final ChannelGroup tempType = AppData.channelGroups.get(position - 2);
                            // The name is lower-cased before the test, so "Adult", "ADULTS" or
                            // "Adult Movies" all send the group through the PIN dialog, and its
                            // channels are added only when the PIN matches.
                            if (tempType.name.toLowerCase().contains("adults") || tempType.name.toLowerCase().contains("adult")) {
                                M3uClassicVlcMobileActivity.this.askPinForCategory(tempType);
                            }
                            else {
                                M3uClassicVlcMobileActivity.this.visibleChannels.addAll(tempType.channels);
                                M3uClassicVlcMobileActivity.this.allChannels.addAll(tempType.channels);
                                M3uClassicVlcMobileActivity.this.channelAdapter.notifyDataSetChanged();
                                M3uClassicVlcMobileActivity.this.channelList.invalidate();
                                M3uClassicVlcMobileActivity.this.channelList.setSelection(0);
                            }
                        }
                        try {
                            // For a PIN-protected group the dialog has not been answered at this
                            // point, so the list is still empty and selectedChannel keeps its
                            // earlier value.
                            if (!M3uClassicVlcMobileActivity.this.visibleChannels.isEmpty()) {
                                M3uClassicVlcMobileActivity.this.selectedChannel = M3uClassicVlcMobileActivity.this.visibleChannels.get(0);
                            }
                        }
                        catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            this.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    try {
                        // In full screen a click on the list only leaves full screen, and while a
                        // long-press dialog is open the click is ignored, so neither case starts
                        // playback.
                        if (M3uClassicVlcMobileActivity.this.fullScreen) {
                            M3uClassicVlcMobileActivity.this.exitFullScreen();
                            return;
                        }
                        if (M3uClassicVlcMobileActivity.this.longPressActive) {
                            return;
                        }
                        final Channel2 selected = M3uClassicVlcMobileActivity.this.visibleChannels.get(position);
                        // currentIndex is updated before the same-channel check, so even a resume
                        // or full-screen switch on the playing channel records its position for
                        // next, previous and exitFullScreen.
                        M3uClassicVlcMobileActivity.this.currentIndex = position;
                        // Clicking the channel that is already playing goes full screen or resumes it
                        if (selected != null && M3uClassicVlcMobileActivity.this.currentChannel != null && M3uClassicVlcMobileActivity.this.currentChannel.name.equalsIgnoreCase(selected.name)) {
                            // The match above is case-insensitive on the whole name.
                            if (M3uClassicVlcMobileActivity.this.libVlc == null) {
                                // libVlc is null after releasePlayer has run, for example after
                                // onPause or at the end of a stream, so the channel is started
                                // again from scratch rather than resumed.
                                M3uClassicVlcMobileActivity.this.playChannel(selected);
                            }
                            else if (M3uClassicVlcMobileActivity.this.mediaPlayer.isPlaying()) {
                                // A channel that is already playing goes to full screen; one whose
                                // player exists but is not playing is resumed with play().
                                M3uClassicVlcMobileActivity.this.enterFullScreen();
                            }
                            else {
                                M3uClassicVlcMobileActivity.this.mediaPlayer.play();
                            }
                            return;
                        }
                        Log.d("Orrin", "ijkVideoView Starts ");
                        final Channel2 selectedSample = M3uClassicVlcMobileActivity.this.visibleChannels.get(position);
                        // Any other channel is started through playChannel, which replaces the
                        // current player and updates the title, logo and recents.
                        M3uClassicVlcMobileActivity.this.playChannel(selectedSample);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            this.channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                    try {
                        Log.d("VlcMobileLivePlay", "onItemSelected: called...");
                        M3uClassicVlcMobileActivity.this.hoveredChannel = M3uClassicVlcMobileActivity.this.visibleChannels.get(position);
                        M3uClassicVlcMobileActivity.this.selectedChannel = M3uClassicVlcMobileActivity.this.hoveredChannel;
                        M3uClassicVlcMobileActivity.this.viewingChannelText.setText((CharSequence)M3uClassicVlcMobileActivity.this.hoveredChannel.name);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView) {
                }
            });
            // Long press offers to add to favourites or to remove from favourites / recents
            this.channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    Log.d("Orrin", "long click pressed");
                    M3uClassicVlcMobileActivity.this.longPressActive = true;
                    final Channel2 selectedSample = M3uClassicVlcMobileActivity.this.visibleChannels.get(position);
                    if (selectedSample != null) {
                        M3uClassicVlcMobileActivity.this.selectedChannelName = selectedSample.name;
                        final Dialog dialog = new Dialog(M3uClassicVlcMobileActivity.this);
                        final View view2 = M3uClassicVlcMobileActivity.this.getLayoutInflater().inflate(R.layout.app_fav_dialog, (ViewGroup)null);
                        dialog.requestWindowFeature(1);
                        dialog.setContentView(view2);
                        try {
                            dialog.getWindow().setBackgroundDrawableResource(17170445);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        final TextView favdialogText = (TextView)view2.findViewById(R.id.fav_text);
                        final Button okButton = (Button)view2.findViewById(R.id.dialog_okay);
                        final Button cancelButton = (Button)view2.findViewById(R.id.dialog_cancel);
                        // The dialog depends on which category is shown: in recents it offers
                        // removal from recents, in favourites removal from favourites, and in any
                        // playlist group it offers to add the channel to favourites.
                        if (M3uClassicVlcMobileActivity.this.recentsMode) {
                            okButton.setText(M3uClassicVlcMobileActivity.this.getResources().getString(R.string.remove));
                            favdialogText.setText((CharSequence)(M3uClassicVlcMobileActivity.this.getResources().getString(R.string.do_you_want_to_remove_channels) + M3uClassicVlcMobileActivity.this.selectedChannelName + M3uClassicVlcMobileActivity.this.getResources().getString(R.string.from_recents)));
                            // The dialog cannot be cancelled from outside, because only its two
                            // buttons reset longPressActive; dismissing it any other way would
                            // leave channel clicks ignored.
                            dialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    try {
                                        // The key removed is the same prefix plus channel name
                                        // that addRecent stored; the recents list is then rebuilt
                                        // from the store in reverse order, as in the category
                                        // handler, so the removed row disappears.
                                        M3uClassicVlcMobileActivity.this.recentStore.remove(AppConfig.serverMessage + M3uClassicVlcMobileActivity.this.selectedChannelName);
                                        M3uClassicVlcMobileActivity.this.visibleChannels.clear();
                                        M3uClassicVlcMobileActivity.this.allChannels.clear();
                                        final Vector<String> recentIds = M3uClassicVlcMobileActivity.this.recentStore.getAll();
                                        for (int i = recentIds.size() - 1; i >= 0; --i) {
                                            final String recentItem = recentIds.get(i);
                                            if (recentItem.startsWith(AppConfig.serverMessage)) {
                                                if (currentChannel.channelsByName.get(recentItem.substring(AppConfig.serverMessage.length())) != null) {
                                                    M3uClassicVlcMobileActivity.this.visibleChannels.add(M3uClassicVlcMobileActivity.this.currentChannel.channelsByName.get(recentItem.substring(AppConfig.serverMessage.length())));
                                                    M3uClassicVlcMobileActivity.this.allChannels.add(M3uClassicVlcMobileActivity.this.currentChannel.channelsByName.get(recentItem.substring(AppConfig.serverMessage.length())));
                                                }
                                            }
                                        }
                                        M3uClassicVlcMobileActivity.this.channelAdapter.notifyDataSetChanged();
                                        M3uClassicVlcMobileActivity.this.channelList.invalidate();
                                        M3uClassicVlcMobileActivity.this.channelList.setSelection(0);
                                        M3uClassicVlcMobileActivity.this.longPressActive = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    try {
                                        M3uClassicVlcMobileActivity.this.longPressActive = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else if (M3uClassicVlcMobileActivity.this.favouritesMode) {
                            okButton.setText(M3uClassicVlcMobileActivity.this.getResources().getString(R.string.remove));
                            favdialogText.setText((CharSequence)(M3uClassicVlcMobileActivity.this.getResources().getString(R.string.do_you_want_to_remove_channels) + M3uClassicVlcMobileActivity.this.selectedChannelName + M3uClassicVlcMobileActivity.this.getResources().getString(R.string.from_favourites)));
                            dialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    try {
                                        // After the favourite key is removed, the visible list is
                                        // rebuilt from the remaining favourites, resolving each
                                        // name through currentChannel.channelsByName and dropping
                                        // entries that do not resolve.
                                        M3uClassicVlcMobileActivity.favouriteStore.remove(AppConfig.serverMessage + M3uClassicVlcMobileActivity.this.selectedChannelName);
                                        M3uClassicVlcMobileActivity.this.visibleChannels.clear();
                                        M3uClassicVlcMobileActivity.this.allChannels.clear();
                                        for (final String myId : M3uClassicVlcMobileActivity.favouriteStore.getAll()) {
                                            if (myId.startsWith(AppConfig.serverMessage) && M3uClassicVlcMobileActivity.this.currentChannel.channelsByName.get(myId.substring(AppConfig.serverMessage.length())) != null) {
                                                M3uClassicVlcMobileActivity.this.visibleChannels.add(M3uClassicVlcMobileActivity.this.currentChannel.channelsByName.get(myId.substring(AppConfig.serverMessage.length())));
                                                M3uClassicVlcMobileActivity.this.allChannels.add(M3uClassicVlcMobileActivity.this.currentChannel.channelsByName.get(myId.substring(AppConfig.serverMessage.length())));
                                            }
                                            Log.d("VlcMobileLivePlay", "onClick:1 " + myId);
                                        }
                                        Log.d("VlcMobileLivePlay", "onClick: " + M3uClassicVlcMobileActivity.this.visibleChannels.size());
                                        M3uClassicVlcMobileActivity.this.channelAdapter.notifyDataSetChanged();
                                        M3uClassicVlcMobileActivity.this.channelList.invalidate();
                                        M3uClassicVlcMobileActivity.this.categoryList.clearFocus();
                                        Toast.makeText(M3uClassicVlcMobileActivity.this.getBaseContext(), M3uClassicVlcMobileActivity.this.getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                        M3uClassicVlcMobileActivity.this.longPressActive = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    try {
                                        M3uClassicVlcMobileActivity.this.longPressActive = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            dialog.setCancelable(false);
                            okButton.setText(M3uClassicVlcMobileActivity.this.getResources().getString(R.string.add));
                            favdialogText.setText((CharSequence)(M3uClassicVlcMobileActivity.this.getResources().getString(R.string.do_you_want_to_add_channel) + M3uClassicVlcMobileActivity.this.selectedChannelName + M3uClassicVlcMobileActivity.this.getResources().getString(R.string.to_favourite)));
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    try {
                                        // The duplicate check compares the exact key, prefix plus
                                        // channel name, case-sensitively, so adding a channel that
                                        // is already stored only shows a toast and changes
                                        // nothing.
                                        if (M3uClassicVlcMobileActivity.favouriteStore.getAll().contains(AppConfig.serverMessage + M3uClassicVlcMobileActivity.this.selectedChannelName)) {
                                            Toast.makeText(M3uClassicVlcMobileActivity.this.getBaseContext(), M3uClassicVlcMobileActivity.this.getResources().getString(R.string.channel_already_added), Toast.LENGTH_LONG).show();
                                            Log.d("Orrin", "exists");
                                        }
                                        else {
                                            Log.d("Orrin", "channel is added to Db " + AppConfig.serverMessage.length() + " " + AppConfig.serverMessage + M3uClassicVlcMobileActivity.this.selectedChannelName);
                                            M3uClassicVlcMobileActivity.favouriteStore.add(AppConfig.serverMessage + M3uClassicVlcMobileActivity.this.selectedChannelName);
                                            Toast.makeText(M3uClassicVlcMobileActivity.this.getBaseContext(), M3uClassicVlcMobileActivity.this.getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                        }
                                        M3uClassicVlcMobileActivity.this.longPressActive = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    try {
                                        M3uClassicVlcMobileActivity.this.longPressActive = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        dialog.show();
                    }
                    return false;
                }
            });
            // The first progress update runs three seconds after creation; progressRunnable then
            // reposts itself every eight seconds until destroyed is set.
            new Handler().postDelayed(this.progressRunnable, 3000L);

            nextButton = findViewById(R.id.next);
            prevButton = findViewById(R.id.prev);
            backArrowLayout=findViewById(R.id.back_arrow_layout);
            backArrowImage = findViewById(R.id.back_arrow_iv);
            this.clockView = findViewById(R.id.text_clock);

            this.fadeOutAnim = AnimationUtils.loadAnimation((Context) this, R.anim.fade_out);
            this.fadeInAnim = AnimationUtils.loadAnimation((Context) this, R.anim.fade_in);
            this.hideHandler = new Handler();

            // The back arrow is only shown in full screen, and outside full screen its click does
            // nothing.
            backArrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (fullScreen)
                            exitFullScreen();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Each press removes the pending hide and posts a new one, so the buttons stay
                    // visible for five seconds after the last press.
                    hideHandler.removeCallbacks(hideButtonsRunnable);
                    hideHandler.postDelayed(hideButtonsRunnable, 5000);
                    nextChannel();
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    hideHandler.removeCallbacks(hideButtonsRunnable);
                    hideHandler.postDelayed(hideButtonsRunnable, 5000);
                    previousChannel();
                }
            });


            System.currentTimeMillis();

            // The first touch in the preview enters full screen. Later touches either extend the
            // five-second hide timer, when the buttons are already showing, or fade the buttons
            // and back arrow in and post a new hide.
            this.surfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (!fullScreen) {
                        enterFullScreen();
                    }
                    else {
                        if (nextButton.isShown()){
                            Log.d("Kesh","it is visible");
                            hideHandler.removeCallbacks(hideButtonsRunnable);
                            hideHandler.postDelayed(hideButtonsRunnable, 5000);
                        } else{
                            nextButton.startAnimation(fadeInAnim);
                            prevButton.startAnimation(fadeInAnim);
                            backArrowLayout.startAnimation(fadeInAnim);
                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            backArrowLayout.setVisibility(View.VISIBLE);
                            hideHandler.postDelayed(hideButtonsRunnable, 5000);
                        }
                    }
                    return true;
                }
            });


            // Screen metrics are read again because the density-specific layout below needs
            // densityDpi. Sizes are given in dp and multiplied by density: at xxhdpi density is
            // 3.0, so 200 dp becomes 600 px and a 395 dp margin 1185 px. These values match
            // exitFullScreen, so leaving full screen restores the same layout.
            this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            if (outMetrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                ViewGroup.LayoutParams listLayoutParams = this.channelList.getLayoutParams();
                listLayoutParams.width = (int)(200.0f * outMetrics.density);
                this.channelList.setLayoutParams(listLayoutParams);
                final RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams)this.clockView.getLayoutParams();
                videoParams.width = (int)(200.0f * outMetrics.density);
                videoParams.leftMargin = (int)(395.0f * outMetrics.density);
                this.clockView.setLayoutParams((ViewGroup.LayoutParams)videoParams);
                final RelativeLayout.LayoutParams videoParams2 = (RelativeLayout.LayoutParams)this.surfaceView.getLayoutParams();
                videoParams2.width = (int)(200.0f * outMetrics.density);
                videoParams2.height = (int)(106.0f * outMetrics.density);
                videoParams2.leftMargin = (int)(395.0f * outMetrics.density);
                this.surfaceView.setLayoutParams((ViewGroup.LayoutParams)videoParams2);
                final RelativeLayout.LayoutParams videoParams3 = (RelativeLayout.LayoutParams)this.viewingChannelText.getLayoutParams();
                videoParams3.width = (int)(200.0f * outMetrics.density);
                videoParams3.leftMargin = (int)(395.0f * outMetrics.density);
                this.viewingChannelText.setLayoutParams((ViewGroup.LayoutParams)videoParams3);
            }
            // At 560 dpi density is 3.5, so the 270 dp wide preview becomes 945 px and its 500 dp
            // left margin 1750 px; the category and channel lists are resized too so the columns
            // line up.
            if (outMetrics.densityDpi == DisplayMetrics.DENSITY_560) {
                ViewGroup.LayoutParams listLayoutParams = this.categoryList.getLayoutParams();
                listLayoutParams.width = (int)(190.0f * outMetrics.density);
                this.categoryList.setLayoutParams(listLayoutParams);
                final RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams)this.clockView.getLayoutParams();
                videoParams.width = (int)(270.0f * outMetrics.density);
                videoParams.leftMargin = (int)(500.0f * outMetrics.density);
                this.clockView.setLayoutParams((ViewGroup.LayoutParams)videoParams);
                final RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams)this.channelList.getLayoutParams();
                listParams.width = (int)(275.0f * outMetrics.density);
                listParams.leftMargin = (int)(215.0f * outMetrics.density);
                this.channelList.setLayoutParams((ViewGroup.LayoutParams)listParams);
                final RelativeLayout.LayoutParams videoParams2 = (RelativeLayout.LayoutParams)this.surfaceView.getLayoutParams();
                videoParams2.width = (int)(270.0f * outMetrics.density);
                videoParams2.height = (int)(136.0f * outMetrics.density);
                videoParams2.leftMargin = (int)(500.0f * outMetrics.density);
                this.surfaceView.setLayoutParams((ViewGroup.LayoutParams)videoParams2);
                final RelativeLayout.LayoutParams videoParams3 = (RelativeLayout.LayoutParams)this.viewingChannelText.getLayoutParams();
                videoParams3.width = (int)(270.0f * outMetrics.density);
                videoParams3.leftMargin = (int)(500.0f * outMetrics.density);
                videoParams3.topMargin = (int)(190.0f * outMetrics.density);
                this.viewingChannelText.setLayoutParams((ViewGroup.LayoutParams)videoParams3);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The search button is wired after the main try block, so it is still connected when an
        // earlier setup step throws.
        searchButton = findViewById(R.id.live_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

    }

    /**
     * Builds the search dialog each time it is opened. An empty field shows a toast and keeps the
     * dialog open; otherwise the dialog closes and the text is passed to searchChannels.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            View layout = getLayoutInflater().inflate(R.layout.live_mobile_search_dialog, null);
            final EditText searchEditText = layout.findViewById(R.id.search_et);
            Button okButton = layout.findViewById(R.id.search_ok_button);
            Button cancelButton = layout.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(layout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(17170445);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchEditText != null && StringUtils.isEmpty(searchEditText)) {
                        Toast.makeText(M3uClassicVlcMobileActivity.this,getResources().getString(R.string.no_text_found_to_search),Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        searchChannels(M3uClassicVlcMobileActivity.this, searchEditText.getText().toString());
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
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Adult groups are only listed after the parental PIN is entered
    public void askPinForCategory(final ChannelGroup tempType) {
        try {
            final Dialog dialog = new Dialog((Context)this);
            View layout = this.getLayoutInflater().inflate(R.layout.lock_dialog, (ViewGroup)null);
            final EditText pinEditText = layout.findViewById(R.id.lock_et);
            final Button okButton = layout.findViewById(R.id.lock_ok_button);
            Button cancelButton = layout.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(layout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(17170445);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Both checks must pass before the PIN is compared; a wrong PIN shows a toast
                    // and keeps the dialog open, and on a match the protected group's channels
                    // fill both vectors and the dialog closes.
                    if (!StringUtils.textEquals(pinEditText, "") && !StringUtils.isEmpty(pinEditText)) {
                        if (StringUtils.textMatches(pinEditText, AppConfig.parentPassword)) {
                            M3uClassicVlcMobileActivity.this.visibleChannels.addAll(tempType.channels);
                            M3uClassicVlcMobileActivity.this.allChannels.addAll(tempType.channels);
                            M3uClassicVlcMobileActivity.this.channelAdapter.notifyDataSetChanged();
                            M3uClassicVlcMobileActivity.this.channelList.invalidate();
                            M3uClassicVlcMobileActivity.this.channelList.setSelection(0);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        else {
                            Toast.makeText(M3uClassicVlcMobileActivity.this, M3uClassicVlcMobileActivity.this.getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(M3uClassicVlcMobileActivity.this, M3uClassicVlcMobileActivity.this.getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Cancelling leaves both vectors empty, since the category handler cleared them before
            // opening this dialog.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Rebuilds visibleChannels from allChannels, so each search runs over the whole current
     * category, not over the previous result. Matching is a case-insensitive substring test: "one"
     * matches "BBC One" and "Phone". An empty query returns early and leaves the list as it is.
     */
    public final void filterChannels(final String text) {
        try {
            if (text.length() == 0) {
                return;
            }
            this.visibleChannels.clear();
            for (final Channel2 channel : this.allChannels) {
                if (channel.name.toLowerCase().contains(text.toLowerCase())) {
                    this.visibleChannels.add(channel);
                }
            }
            this.channelAdapter.notifyDataSetChanged();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static entry point used by the search dialog; it forwards the text to the activity's own
     * filterChannels.
     */
    public static void searchChannels(final M3uClassicVlcMobileActivity activity, final String text) {
        activity.filterChannels(text);
    }

    @Override
    public void onActivityResult(final int req, final int res, final Intent data) {
        StringUtils.logEvent("onActivityResult req=", req, ", res=", res, "VlcMobileLivePlay");
        if (req == 12219) {
            this.playChannel(this.currentChannel);
        }
    }

    /**
     * Layout params of -1 are MATCH_PARENT, so with all margins zeroed the surface fills its
     * parent. Focus moves to the surface and both lists stop being focusable, so D-pad keys reach
     * onKeyDown's channel switching.
     */
    public void enterFullScreen() {
        final DisplayMetrics metricsLive = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metricsLive);
        final RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams)this.surfaceView.getLayoutParams();
        videoParams.width = -1;
        videoParams.height = -1;
        videoParams.alignWithParent = true;
        videoParams.leftMargin = 0;
        videoParams.topMargin = 0;
        videoParams.rightMargin = 0;
        this.surfaceView.setLayoutParams((ViewGroup.LayoutParams)videoParams);
        this.surfaceView.setFocusable(true);
        this.surfaceView.requestFocus();
        this.categoryList.setFocusable(false);
        this.channelList.setFocusable(false);
        this.fullScreen = true;
        // If the info overlay is already visible, only its idle time is reset, since a
        // hideInfoRunnable loop is already running; starting a second loop here would run two
        // checks each second.
        if (this.channelInfoLayout.getVisibility() == View.VISIBLE) {
            this.lastInteractionTime = SystemClock.uptimeMillis();
        }else {
            // Show the channel info overlay and schedule hiding it
            this.controlsHidden = false;
            new android.os.Handler().postDelayed(this.hideInfoRunnable, 1000);

            this.lastInteractionTime = SystemClock.uptimeMillis();

            this.channelInfoLayout.setVisibility(View.VISIBLE);
        }

        openHomeIfTablet();
    }

    public void exitFullScreen() {
        // The list selection returns to the playing channel unless suppressSelect is set; the flag
        // is cleared right after, so it only skips one exit.
        if (!this.suppressSelect) {
            try {
                if (this.currentIndex < this.visibleChannels.size()) {
                    this.channelList.setSelection(this.currentIndex);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.suppressSelect = false;
        final DisplayMetrics metricsLive = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metricsLive);
        RelativeLayout.LayoutParams videoParams;
        // Each branch restores the preview layout for one density class, using the same dp values
        // as onCreate. topMargin is set again because enterFullScreen zeroed it; at density 3.0,
        // 50 dp becomes 150 px.
        if (metricsLive.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            ViewGroup.LayoutParams listLayoutParams = this.channelList.getLayoutParams();
            listLayoutParams.width = (int)(200.0f * metricsLive.density);
            this.channelList.setLayoutParams(listLayoutParams);
            videoParams = (RelativeLayout.LayoutParams)this.surfaceView.getLayoutParams();
            videoParams.width = (int)(200.0f * metricsLive.density);
            videoParams.height = (int)(106.0f * metricsLive.density);
            videoParams.leftMargin = (int)(395.0f * metricsLive.density);
            videoParams.topMargin = (int)(50.0f * metricsLive.density);
            this.surfaceView.setLayoutParams((ViewGroup.LayoutParams)videoParams);
            videoParams = (RelativeLayout.LayoutParams)this.viewingChannelText.getLayoutParams();
            videoParams.width = (int)(200.0f * metricsLive.density);
            videoParams.leftMargin = (int)(395.0f * metricsLive.density);
            this.viewingChannelText.setLayoutParams((ViewGroup.LayoutParams)videoParams);
        }
        else if (metricsLive.densityDpi != DisplayMetrics.DENSITY_560) {
            videoParams = (RelativeLayout.LayoutParams)this.surfaceView.getLayoutParams();
            videoParams.width = (int)(230.0f * metricsLive.density);
            videoParams.height = (int)(116.0f * metricsLive.density);
            videoParams.leftMargin = (int)(430.0f * metricsLive.density);
            videoParams.topMargin = (int)(50.0f * metricsLive.density);
            this.channelInfoLayout.setVisibility(View.GONE);
            this.surfaceView.setLayoutParams((ViewGroup.LayoutParams)videoParams);
        }
        else {
            ViewGroup.LayoutParams listLayoutParams = this.categoryList.getLayoutParams();
            listLayoutParams.width = (int)(190.0f * metricsLive.density);
            this.categoryList.setLayoutParams(listLayoutParams);
            videoParams = (RelativeLayout.LayoutParams)this.channelList.getLayoutParams();
            videoParams.width = (int)(275.0f * metricsLive.density);
            videoParams.leftMargin = (int)(215.0f * metricsLive.density);
            this.channelList.setLayoutParams((ViewGroup.LayoutParams)videoParams);
            videoParams = (RelativeLayout.LayoutParams)this.surfaceView.getLayoutParams();
            videoParams.width = (int)(270.0f * metricsLive.density);
            videoParams.height = (int)(136.0f * metricsLive.density);
            videoParams.leftMargin = (int)(500.0f * metricsLive.density);
            videoParams.topMargin = (int)(50.0f * metricsLive.density);
            this.surfaceView.setLayoutParams((ViewGroup.LayoutParams)videoParams);
            videoParams = (RelativeLayout.LayoutParams)this.viewingChannelText.getLayoutParams();
            videoParams.width = (int)(270.0f * metricsLive.density);
            videoParams.leftMargin = (int)(500.0f * metricsLive.density);
            videoParams.topMargin = (int)(190.0f * metricsLive.density);
            this.viewingChannelText.setLayoutParams((ViewGroup.LayoutParams)videoParams);
        }
        // Focus handling is the reverse of enterFullScreen: the surface gives up focus and the
        // channel list takes it again, so D-pad keys move through the list rather than switching
        // channels.
        this.surfaceView.clearFocus();
        this.surfaceView.setFocusable(false);
        this.categoryList.setFocusable(true);
        this.channelList.setFocusable(true);
        this.fullScreen = false;
        this.channelList.requestFocus();
        if (nextButton != null && prevButton != null && backArrowLayout != null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }

        openHomeIfTablet();
    }

    /**
     * Moves one row down in visibleChannels and plays that channel. At the last row the index
     * stays and currentChannel is restarted: with 10 channels and currentIndex 9 the same stream
     * is opened again. With an empty list and no current channel, playChannel receives null and
     * only clears startPending.
     */
    public void nextChannel() {
        try {
            Channel2 nextInfo = null;

            if ((this.currentIndex + 1) < this.visibleChannels.size()) {
                this.currentIndex++;
                nextInfo = (Channel2) this.visibleChannels.get(this.currentIndex);
            } else  {
                nextInfo = this.currentChannel;
            }

            this.playChannel(nextInfo);

            // In full screen a channel change shows the info overlay or, when it is already
            // visible, resets its idle time, using the same steps as enterFullScreen.
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                }else {
                    // Show the channel info overlay and schedule hiding it
                    this.controlsHidden = false;
                    new android.os.Handler().postDelayed(this.hideInfoRunnable, 1000);

                    this.lastInteractionTime = SystemClock.uptimeMillis();

                    this.channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The mirror of nextChannel: it moves one row up, and at row 0 it restarts currentChannel
     * instead of wrapping to the end of the list.
     */
    public void previousChannel() {

        try {
            Channel2 nextInfo = null;
            if ((this.currentIndex - 1) >= 0) {
                this.currentIndex--;
                nextInfo = (Channel2) this.visibleChannels.get(this.currentIndex);
            }else {
                nextInfo = this.currentChannel;
            }


            this.playChannel(nextInfo);

            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                }else {
                    // Show the channel info overlay and schedule hiding it
                    this.controlsHidden = false;
                    new android.os.Handler().postDelayed(this.hideInfoRunnable, 1000);

                    this.lastInteractionTime = SystemClock.uptimeMillis();

                    this.channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null URL returns before anything is released, so the current stream keeps playing.
     * Otherwise the old player is released first, so only one LibVLC instance and one MediaPlayer
     * exist at a time.
     */
    public void startPlayback(final String liveChUrl) {
        if (liveChUrl == null) {
            return;
        }

        releasePlayer();

        final ArrayList<String> args = new ArrayList<String>();
        args.add("--aout=opensles");
        args.add("--audio-time-stretch");
        args.add("-vvv");
        args.add("--vout=android-display");

        // The option list goes to the new LibVLC instance: an audio output, audio time stretching,
        // verbose logging and the Android display video output.
        this.libVlc = new LibVLC((Context)this, args);
        this.surfaceHolder.setKeepScreenOn(true);

        // Both header values are sent with each network request the instance makes for this
        // stream.
        libVlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");
        libVlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
                "(KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");



        this.mediaPlayer = new MediaPlayer(this.libVlc);


        this.mediaPlayer.setEventListener(this.playerListener);

        this.mediaPlayer.setAspectRatio("16:9");

        final IVLCVout vout = this.mediaPlayer.getVLCVout();
        vout.setVideoView(this.surfaceView);
        // The output window size comes from the videoWindowWidth and videoWindowHeight fields, and
        // the activity is added as a callback and layout listener before the views are attached,
        // so layout reports reach onNewVideoLayout.
        vout.setWindowSize(this.videoWindowWidth, this.videoWindowHeight);
        vout.addCallback(this);
        vout.attachViews((IVLCVout.OnNewVideoLayoutListener)this);

        final Media media = new Media(this.libVlc, Uri.parse(liveChUrl));
        this.mediaPlayer.setMedia(media);
        // setMedia keeps its own hold on the media, so the local reference is released straight
        // after; the player still owns the stream until releasePlayer runs.
        media.release();

        this.mediaPlayer.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            releasePlayer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        this.surfaceHolder = null;
        this.destroyed = true;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && this.fullScreen) {
            nextChannel();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && this.fullScreen) {
            previousChannel();
        }
        else {
            boolean isFullScreen = this.fullScreen;
        }
        // Back is consumed in full screen, first hiding the info overlay and on a second press
        // leaving full screen; outside full screen it finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In full screen, back first hides the info overlay, then leaves full screen
            if (this.fullScreen) {
                if (this.channelInfoLayout.getVisibility() == View.VISIBLE) {
                    this.channelInfoLayout.setVisibility(View.GONE);
                }
                else {
                    exitFullScreen();
                }
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns at once when libVlc is null, so onPause, onDestroy, startPlayback and the
     * end-of-stream event can all call it without checking first. Setting libVlc to null marks the
     * player as gone for the same-channel check in the click listener.
     */
    public final void releasePlayer() {
        if (this.libVlc == null) {
            return;
        }
        // Order matters: stop playback, unhook the callback and surface, release the player, then
        // release the library instance.
        this.mediaPlayer.stop();
        final IVLCVout vout = this.mediaPlayer.getVLCVout();
        vout.removeCallback((IVLCVout.Callback)this);
        vout.detachViews();
        this.mediaPlayer.release();
        this.libVlc.release();
        this.libVlc = null;
    }

    @Override
    public void onSurfacesCreated(final IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(final IVLCVout vlcVout) {
    }

    @Override
    public void onNewVideoLayout(final IVLCVout vlcVout, final int width, final int height, final int visibleWidth, final int visibleHeight, final int sarNum, final int sarDen) {
        try {
            if (this.resolutionView != null) {
                this.videoWidth = visibleWidth;
                this.videoHeight = visibleHeight;
                Log.d("VlcMobileLivePlay", "onNewVideoLayout: " + this.videoWidth + " " + this.videoHeight);
                this.resolutionView.setText((this.videoWidth == 0 || this.videoHeight == 0) ? "" : (this.videoWidth + " x " + this.videoHeight));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from the end-of-stream event; it releases the player, so the next click on the same
     * channel rebuilds it through playChannel.
     */
    public static void onPlaybackEnded(final M3uClassicVlcMobileActivity activity) {
        activity.releasePlayer();
    }


    /**
     * Everything except clearing startPending is skipped for a null channel. The retry callback is
     * removed before playback so an earlier retry cannot replay over the new channel, and
     * currentChannel is assigned only after startPlayback.
     */
    public void playChannel(final Channel2 channel) {
        if (channel != null) {
            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
            }
            // The title number is one more than the list position, so currentIndex 4 gives "5. "
            // before the channel name.
            final int channelNumber = this.currentIndex + 1;
            this.retryHandler.removeCallbacks(this.retryRunnable);
            this.startPlayback(channel.url);

            Log.d("Orrin","ijkVideoView Actually Starts ");
            this.currentChannel = channel;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // If the sample image is already showing, a running hideImageRunnable loop is
                    // extended by updating lastShowTime; otherwise the image is shown and a new
                    // loop starts 100 ms later.
                    if (this.playingSampleImage.getVisibility()== View.VISIBLE) {
                        lastShowTime = SystemClock.uptimeMillis();
                    }else {
                        imageHidden = false;
                        new Handler().postDelayed(hideImageRunnable, 100);
                        lastShowTime = SystemClock.uptimeMillis();
                        playingSampleImage.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                this.addRecent(channel.name);
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            StringUtils.setNumberedTitle(new StringBuilder().append(channelNumber).append(". "), channel.name, this.channelNameView);
            try {
                RequestBuilder<Drawable> requestBuilder;
                // An empty logo string loads the placeholder drawable directly; any other value is
                // loaded from the logo URL with that drawable as placeholder and as error image. A
                // null logo throws, is caught, and leaves the previous logo in place.
                if (channel.logo.isEmpty()) {
                    requestBuilder = Glide.with(this).load(Integer.valueOf(R.drawable.placefinal2));
                } else {
                    requestBuilder = (RequestBuilder<Drawable>) ((RequestBuilder<Drawable>) Glide.with(this).load(channel.logo).placeholder(R.drawable.placefinal2)).error(R.drawable.placefinal2);
                }
                requestBuilder.into(this.channelLogo);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            // When startPending is set the new channel opens straight into full screen; the flag
            // is cleared after every call, so it applies to one playChannel call only.
            if (this.startPending) {
                this.enterFullScreen();
            }
        }
        this.startPending = false;
    }

    /**
     * lastShowTime and imageHidden are the shared state between playChannel and hideImageRunnable.
     */
    public long lastShowTime;
    public boolean imageHidden;
    /**
     * A name is stored only if its prefixed key is not already present, so replaying a channel
     * does not move it or create a duplicate in recents.
     */
    public final void addRecent(final String name) {
        try {
            if (this.recentStore != null && !this.recentStore.getAll().contains(AppConfig.serverMessage + name)) {
                this.recentStore.add(AppConfig.serverMessage + name);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms and hides the sample image once more than 500 ms have passed since
     * lastShowTime. Shown at 0 ms, the checks at 100 to 500 ms see no more than 500 and post
     * again, and the next check hides it. imageHidden ends the polling.
     */
    public Runnable hideImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if((SystemClock.uptimeMillis() - lastShowTime) > 500) {
                    imageHidden = true;
                    playingSampleImage.setVisibility(View.GONE);
                } else {
                    if(!imageHidden )
                        new Handler().postDelayed(hideImageRunnable, 100);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };



    public Handler retryHandler = new Handler();
    /**
     * visibleChannels is the list the adapter shows and that positions refer to; allChannels holds
     * the full contents of the current category for searching.
     */
    public Vector<Channel2> visibleChannels = new Vector<Channel2>();
    public Vector<Channel2> allChannels = new Vector<Channel2>();
    public boolean destroyed;
    public SurfaceView surfaceView;
    public Channel2 currentChannel;
    public SurfaceHolder surfaceHolder;
    public LibVLC libVlc;
    public int videoWindowHeight;
    public int videoWindowWidth;
    public MediaPlayer mediaPlayer = null;
    public ListView categoryList;
    public ListView channelList;
    public ChannelAdapter channelAdapter;
    public View channelInfoLayout;
    public Channel2 hoveredChannel;
    public Runnable retryRunnable;
    public boolean suppressSelect;
    /**
     * Position in visibleChannels of the channel last chosen; it is -1 until a channel is played
     * and is moved by clicks, next and previous.
     */
    public int currentIndex;
    /**
     * Many listeners check fullScreen before acting, so it must change together with the layout,
     * as enterFullScreen and exitFullScreen do.
     */
    public boolean fullScreen;
    public boolean startPending;
    public boolean longPressActive;
    public boolean categoryChosen;
    public boolean favouritesMode;
    public boolean recentsMode;
    public String selectedChannelName;
    /**
     * Uptime in milliseconds at the last overlay interaction; hideInfoRunnable compares it with
     * the current uptime.
     */
    public long lastInteractionTime;
    public boolean controlsHidden;
    public Runnable hideInfoRunnable;
    public Vector<EpgItem> programList;
    public SimpleDateFormat timeFormat;
    public SeekBar progressBar;
    public Runnable progressRunnable;
    public TextView resolutionView;
    public static String datePattern;
    public static String timePattern;
    public String currentTimeText;
    public Runnable hideButtonsRunnable;
    public String programStartText;
    public String programEndText;
    public ZoneId serverZone;
    public ZoneId deviceZone;
    public int videoWidth;
    public int videoHeight;
    public ImageButton searchButton;
    public ProgressCalculator progressCalculator;
    public ListView shortEpgList;
    public EpgAdapter epgAdapter;
    /**
     * Static fields hold the snapped display size measured in onCreate, shared by every instance.
     */
    public static int screenHeight;
    public static int screenWidth;
    public TextClock clockView;
    public long programLength;
    public static FavouritesStore favouriteStore;
    public Handler hideHandler;
    public Animation fadeInAnim;
    public Animation fadeOutAnim;

    /**
     * The runnables are built here because they capture this activity. The static initializer has
     * already set timePattern before any constructor runs, so timeFormat is built with "HH:mm".
     */
    public M3uClassicVlcMobileActivity() {
        new Handler();
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.retryRunnable = new Runnable() {
            @Override
            public void run() {
                M3uClassicVlcMobileActivity.this.playChannel(M3uClassicVlcMobileActivity.this.currentChannel);
            }
        };
        this.suppressSelect = false;
        this.currentIndex = -1;
        this.longPressActive = false;
        this.favouritesMode = false;
        this.recentsMode = false;
        this.selectedChannelName = "";
        this.controlsHidden = false;
        // Hides the channel info overlay once it has been idle for five seconds
        this.hideInfoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The overlay hides once more than 5000 ms pass without interaction; until
                    // then the check repeats every second. Shown at 0 ms, checks at 1 to 5 seconds
                    // see no more than 5000, and the one at about 6 seconds hides it and sets
                    // controlsHidden, which ends the loop.
                    if (SystemClock.uptimeMillis() - M3uClassicVlcMobileActivity.this.lastInteractionTime > 5000L) {
                        M3uClassicVlcMobileActivity.this.controlsHidden = true;
                        if (M3uClassicVlcMobileActivity.this.channelInfoLayout != null) {
                            M3uClassicVlcMobileActivity.this.channelInfoLayout.setVisibility(View.GONE);
                        }
                    }
                    else if (!M3uClassicVlcMobileActivity.this.controlsHidden) {
                        new Handler().postDelayed(M3uClassicVlcMobileActivity.this.hideInfoRunnable, 1000L);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        this.fadeOutAnim = null;
        this.fadeInAnim = null;
        this.hideHandler = null;
        this.hideButtonsRunnable = new Runnable() {
            @Override
            public void run() {

                Log.d("Kesh", "here");
                // The buttons are hidden only while still in full screen; exitFullScreen hides
                // them itself, so a hide that fires after leaving full screen does nothing.
                if (fullScreen) {
                    // Hide the next/previous buttons and the back arrow
                    nextButton.startAnimation(fadeOutAnim);
                    prevButton.startAnimation(fadeOutAnim);
                    backArrowLayout.startAnimation(fadeOutAnim);
                    nextButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.GONE);
                    backArrowLayout.setVisibility(View.GONE);
                }
            }
        };
        this.programList = new Vector<EpgItem>();
        this.timeFormat = new SimpleDateFormat(M3uClassicVlcMobileActivity.timePattern);
        // Updates the progress of the current programme every 8 seconds
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // On API 26 and above, with a channel playing and at least one EPG item, the
                    // first item's start and end times and the current time formatted as HH:mm are
                    // parsed back into dates, so all three lie on the same day and progress has
                    // minute resolution.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentChannel != null && programList != null && !programList.isEmpty()) {
                        Log.d("VlcMobileLivePlay", "run: called...1");

                        final Calendar calendarNow = Calendar.getInstance();

                        if(programList.get(0).endTime.equalsIgnoreCase(timeFormat.format(calendarNow.getTime()))) {
                            Log.d("VlcMobileLivePlay", "run: update please...");
                        }

                        if (!programList.isEmpty()) {
                            Log.d("VlcMobileLivePlay", "run: run 222...");

                            programStartText = String.valueOf(programList.get(0).startTime);
                            currentTimeText = timeFormat.format(calendarNow.getTime());
                            programEndText = String.valueOf(programList.get(0).endTime);

                            final Date startDate = M3uClassicVlcMobileActivity.this.timeFormat.parse(M3uClassicVlcMobileActivity.this.programStartText);
                            final Date nowDate = M3uClassicVlcMobileActivity.this.timeFormat.parse(M3uClassicVlcMobileActivity.this.currentTimeText);
                            final Date endDate = M3uClassicVlcMobileActivity.this.timeFormat.parse(M3uClassicVlcMobileActivity.this.programEndText);
                            final int progress;
                            // When the start text carries a PM marker and the current time an AM
                            // marker, the elapsed and total times are computed through
                            // StringUtils.daySpan and daySpanMillis with a day length of 86400
                            // seconds, and the result goes to ProgressCalculator.
                            if ((programStartText.contains("PM") || programStartText.contains("pm"))
                                    && (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                                // The programme started before midnight and it is now after midnight
                                final long diffr = startDate.getTime() - nowDate.getTime();
                                final int hoursr = (int) (diffr / 3600000L);
                                final int minutesr = (int) (diffr / 60000L) % 60;
                                final long secondsr = (int) (diffr / 1000L) % 60;
                                final String elapsedText = hoursr + ":" + minutesr + ":" + secondsr;
                                final long timeInSecondsr = StringUtils.daySpan(TimeUnit.HOURS.toSeconds(hoursr), TimeUnit.MINUTES.toSeconds(minutesr), secondsr, 86400L);
                                final long diffe = endDate.getTime() - startDate.getTime();
                                final int hourse = (int) (diffe / 3600000L);
                                final int minutese = (int) (diffe / 60000L) % 60;
                                final long secondse = (int) (diffe / 1000L) % 60;
                                final long actualProgramDuration = StringUtils.daySpanMillis(TimeUnit.HOURS.toSeconds(hourse), TimeUnit.MINUTES.toSeconds(minutese), secondse, 86400L, 1000L);
                                final long elapsedMillis = timeInSecondsr * 1000L;
                                M3uClassicVlcMobileActivity.this.programLength = actualProgramDuration;
                                progress = M3uClassicVlcMobileActivity.this.progressCalculator.calculate(elapsedMillis, actualProgramDuration);
                            }
                            else {
                                // Each difference is split into hours, minutes and seconds and
                                // rebuilt: 5,430,000 ms gives 1 hour, 30 minutes and 30 seconds,
                                // which is 5430 seconds. The end minus start is rebuilt the same
                                // way through StringUtils.sumMillis.
                                final long diffr = nowDate.getTime() - startDate.getTime();
                                final int hoursr = (int) (diffr / 3600000L);
                                final int minutesr = (int) (diffr / 60000L) % 60;
                                final long secondsr = (int) (diffr / 1000L) % 60;
                                final String elapsedText = hoursr + ":" + minutesr + ":" + secondsr;
                                final long timeInSecondsr = TimeUnit.HOURS.toSeconds(hoursr) + TimeUnit.MINUTES.toSeconds(minutesr) + secondsr;
                                final long diffe = endDate.getTime() - startDate.getTime();
                                final int hourse = (int) (diffe / 3600000L);
                                final int minutese = (int) (diffe / 60000L) % 60;
                                final long secondse = (int) (diffe / 1000L) % 60;
                                final long programDuration = StringUtils.sumMillis(TimeUnit.HOURS.toSeconds(hourse), TimeUnit.MINUTES.toSeconds(minutese), secondse, 1000L);
                                final long elapsedMillis = timeInSecondsr * 1000L;
                                // A programme from 23:30 to 00:30 yields a negative duration.
                                // SimpleDateFormat is lenient by default, so "24:00" parses to one
                                // day after "00:00"; 30 minutes before midnight plus 30 after
                                // gives 60 minutes. At 00:10 elapsed is minus 23 hours 20 minutes,
                                // and adding one day gives 40 minutes.
                                if (programDuration < 0L) {
                                    // The programme ends after midnight
                                    final Date midnightEnd = M3uClassicVlcMobileActivity.this.timeFormat.parse("24:00");
                                    final Date midnightStart = M3uClassicVlcMobileActivity.this.timeFormat.parse("00:00");
                                    final long beforeMidnight = midnightEnd.getTime() - startDate.getTime();
                                    final long actualProgramDuration = endDate.getTime() - midnightStart.getTime() + beforeMidnight;
                                    final long actualElapsed = elapsedMillis < 0L ? elapsedMillis + midnightEnd.getTime() - midnightStart.getTime() : elapsedMillis;
                                    M3uClassicVlcMobileActivity.this.programLength = actualProgramDuration;
                                    progress = M3uClassicVlcMobileActivity.this.progressCalculator.calculate(actualElapsed, actualProgramDuration);
                                }
                                else {
                                    M3uClassicVlcMobileActivity.this.programLength = programDuration;
                                    progress = M3uClassicVlcMobileActivity.this.progressCalculator.calculate(elapsedMillis, programDuration);
                                }
                            }
                            M3uClassicVlcMobileActivity.this.progressBar.setProgress(progress);
                        }
                    }
                }
                catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
                // The repost sits outside the try block, so the bar keeps updating every eight
                // seconds after a failed pass; only destroyed stops it.
                if (!M3uClassicVlcMobileActivity.this.destroyed) {
                    new Handler().postDelayed(M3uClassicVlcMobileActivity.this.progressRunnable, 8000L);
                }
            }
        };
        this.playerListener = new PlayerEventListener(this);
    }



    static {
        // The date and time patterns are set once when the class loads, before any instance's
        // timeFormat is built from timePattern.
        new LinkedList<>();
        M3uClassicVlcMobileActivity.datePattern = "yyyy-MM-dd";
        M3uClassicVlcMobileActivity.timePattern = "HH:mm";
    }

    /**
     * Handles player events by type: one case shows a stream-error toast, one releases the player
     * through onPlaybackEnded, and one reads the current video track to fill the resolution label.
     * Every other event type is ignored.
     */
    public class PlayerEventListener implements MediaPlayer.EventListener {
        public WeakReference<M3uClassicVlcMobileActivity> activityRef;

        public PlayerEventListener(final M3uClassicVlcMobileActivity activity) {
            this.activityRef = new WeakReference<M3uClassicVlcMobileActivity>(activity);
        }

        @Override
        public void onEvent( final MediaPlayer.Event event) {
            final M3uClassicVlcMobileActivity activity = this.activityRef.get();
            switch (event.type) {
                case 266: {
                    Toast.makeText((Context)activity, M3uClassicVlcMobileActivity.this.getResources().getString(R.string.stream_error), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 265: {
                    // After the stream ends the player is released and libVlc becomes null, so
                    // clicking the same channel builds a new player rather than calling play on
                    // the released one.
                    onPlaybackEnded(activity);
                    break;
                }
                case 260: {
                    try {
                        // The label shows the current track's width and height, for example "1280
                        // x 720", or is emptied when the player reports no video track.
                        final Media.VideoTrack video = M3uClassicVlcMobileActivity.this.mediaPlayer.getCurrentVideoTrack();
                        final String resolution;
                        if (video != null) {
                            final int videoWidth = video.width;
                            final int videoHeight = video.height;
                            Log.d("VlcMobileLivePlay", "ssf: sdfa" + video.width);
                            resolution = videoWidth + " x " + videoHeight;
                        }
                        else {
                            resolution = "";
                        }
                        M3uClassicVlcMobileActivity.this.resolutionView.setText((CharSequence)resolution);
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                default:
                    break;
            }
        }
    }
}
