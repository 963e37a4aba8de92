/*
 * Shows series groups in a category list beside a poster grid, where the user can browse, search,
 * sort, favourite and play items. Category position 0 fills the grid from favouriteStore, position
 * 1 from historyStore with the last stored entry first, and any higher position i from
 * AppData.seriesGroups.get(i - 2). Each load refills both visibleStreams, which the grid adapter
 * draws, and allStreams, the unfiltered copy that search reads. Store keys are
 * AppConfig.serverMessage followed by an item name and are resolved through
 * Channel2.channelsByName, so keys with unknown names are dropped. Playing an item records it in
 * history and opens one of three player activities chosen by a saved preference.
 */
package com.dalvaria.meplayerib4k.M3uVod;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.StringListAdapter;
import app.settings.core.adapter.VodGridAdapter;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.adapters.CategoryAdapterTv2;

import com.dalvaria.meplayerib4k.ExoMoviesMobilePlayerActivity;
import androidx.core.content.ContextCompat;
import app.locale.LocaleHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.IjkBoxPlayerActivity;
import com.dalvaria.meplayerib4k.VlcM3uMoviesActivity;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * One screen instance holds the lists, stores, views and timing flags below, and its listeners and
 * dialogs all read and write these same fields rather than passing state between them.
 */
public class M3uTvSeriesActivity extends AppCompatActivity {
    /**
     * Backs gridAdapter directly, so it is only ever cleared and refilled in place, never
     * reassigned; a new Vector here would leave the adapter drawing the old one. Being static, it
     * is shared by every instance of this activity, which is why onCreate clears it first.
     */
    public static Vector<Channel2> visibleStreams = new Vector<Channel2>();
    /**
     * Static and created in onCreate only while still null, so one store object is kept and reused
     * by later instances of the activity.
     */
    public static FavouritesStore favouriteStore = null;
    public boolean destroyed;
    public boolean historyMode = false;
    /**
     * Unsorted, unfiltered contents of the current category. filterChannels always searches this
     * list, so each search starts from the full category and not from the last result, and
     * sortChannels never reorders it.
     */
    public Vector<Channel2> allStreams = new Vector<>();
    public VodGridAdapter gridAdapter;
    /**
     * Set by a long press so that a click arriving with or after it does not start playback; every
     * dialog button and each new category selection clear it again.
     */
    public boolean itemLongPressed = false;
    public boolean favouriteMode = false;
    /**
     * Name of the item a favourite or history action applies to; the dialog's click handler and
     * the favourite key in onKeyDown read it after it is set.
     */
    public String pendingItemName = "";
    public TextView dateTimeView;
    public HistoryStore historyStore;
    public RelativeLayout topLayout;
    /**
     * Size of visibleStreams as last recomputed; the grid selection listener shows it as the right
     * half of "position / total" without recounting.
     */
    public int totalCount;
    /**
     * One-based position shown in countView: grid index 0 is shown as 1.
     */
    public int currentPosition = 0;
    /**
     * Uptime in milliseconds of the latest category selection; categoryLoader measures the
     * settling time against it.
     */
    public long lastSelectTime;
    /**
     * False until the category list reports its first selection, so the selection made while
     * onCreate sets the list up does not start a load.
     */
    public boolean categoriesReady;
    /**
     * Set when Back is pressed inside the grid so that onKeyDown consumes exactly one Back press
     * instead of finishing the activity.
     */
    public boolean returningToCategories;
    /**
     * Becomes true once categoryLoader starts a load and stops it from re-posting itself; the
     * selection listener resets it to false before posting a new loader.
     */
    public boolean categoryLoading;
    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;
    // Loads the selected category only once the selection has settled for 500 ms
    public Runnable categoryLoader = new Runnable() {
        @Override
        public void run() {
            try {
                // Worked example: a selection at 1000 ms posts this runnable for 1100 ms, which
                // finds 100 ms elapsed and re-posts; the runs at 1200, 1300, 1400 and 1500 ms fail
                // too (500 is not above 500), and the run at 1600 ms loads. Each new selection in
                // between only moves lastSelectTime forward, restarting the wait.
                if (SystemClock.uptimeMillis() - lastSelectTime > 500) {
                    categoryLoading = true;
                    // Hiding sampleImage marks that no load is pending any more; the selection
                    // listener checks its visibility to decide whether to post a new loader or
                    // just refresh the timestamp.
                    sampleImage.setVisibility(View.GONE);
                    try {
                        // Both lists are emptied before refilling so nothing from the previous
                        // category survives; the grid only redraws once the adapter is notified.
                        visibleStreams.clear();
                        allStreams.clear();
                        if (selectedCategoryIndex == 0) {
                            // Favourite names are rebuilt alongside the grid so both come from the
                            // same pass over the store.
                            AppData.favouriteNames.clear();
                            historyMode = false;
                            favouriteMode = true;
                            // Store keys are AppConfig.serverMessage followed by the item name.
                            // Keys with another prefix, or whose name is not in
                            // Channel2.channelsByName, are skipped and never shown.
                            for (String key : favouriteStore.getAll()) {
                                try {
                                    if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                        visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                        allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                        // AppData.favouriteNames holds names, not ids. It is
                                        // rebuilt from scratch each time, so removed favourites
                                        // drop out.
                                        AppData.favouriteNames.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())).name);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            gridAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();
                            channelGrid.setSelection(0);
                        } else if (selectedCategoryIndex == 1) {
                            //history
                            historyMode = true;
                            favouriteMode = false;
                            Vector<String> histList = historyStore.getAll();
                            // Walks the history list from its end, so the last entry returned by
                            // historyStore.getAll() is shown first in the grid.
                            for (int i = histList.size() - 1; i >= 0; i--) {
                                String key = histList.get(i);
                                try {
                                    if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                        visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                        allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            gridAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();
                            channelGrid.setSelection(0);
                        } else {
                            // For real groups the task fills the lists later in onPostExecute, so
                            // the count written just below sees the emptied lists; the task writes
                            // its own final count when it finishes.
                            new LoadCategoryTask().execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If building the list threw, the count update below is skipped and the
                        // old count stays on screen.
                        return;
                    }

                    try {
                        // Only the total is recomputed here; currentPosition keeps whatever the
                        // grid last reported.
                        totalCount = visibleStreams.size();
                        if (countView != null) {
                            countView.setText(currentPosition + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Re-polls every 100 ms while the selection is still settling; once a load has
                    // begun the chain is not extended.
                    if (!categoryLoading) {
                        new Handler().postDelayed(categoryLoader, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public ImageView sampleImage;
    public Button sortButton;
    public ImageView searchButton;
    /**
     * Writes the time and date as "HH:mm | weekday, day. month year" and re-posts itself every 20
     * seconds until onDestroy sets destroyed, which ends the chain.
     */
    public Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                // Both formats use the default locale, so weekday and month names follow the
                // device language.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                SimpleDateFormat format2 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeView != null) {
                    dateTimeView.setText(format.format(calendar.getTime()) + " | " + format2.format(calendar.getTime()));
                }
                if (!destroyed) {
                    new Handler().postDelayed(clockTicker, 20000);
                }
            } catch (Exception e) {
                Log.d("Robin", "Exception in setTime");
            }
        }
    };
    public TextView movieNameView;
    public ImageView posterView;
    public LinearLayout groupInfoLayout;
    public TextView categoryNameView;
    public int selectedCategoryIndex;
    public ListView categoryList;
    public GridView channelGrid;
    public HorizontalScrollView categoryScroll;
    public TextView countView;

    /**
     * Forwards to sortChannels; update true also redraws the grid and selects its first item.
     */
    public static void sortAndRefresh(M3uTvSeriesActivity TvSeriesActivity, boolean update) {
        TvSeriesActivity.sortChannels(update);
    }

    /**
     * Forwards to showSortDialog for callers holding only an activity reference.
     */
    public static void openSortDialog(M3uTvSeriesActivity TvSeriesActivity) {
        TvSeriesActivity.showSortDialog();
    }

    /**
     * Forwards to filterChannels; an empty filter leaves the grid unchanged.
     */
    public static void searchChannels(M3uTvSeriesActivity TvSeriesActivity, String filter) {
        TvSeriesActivity.filterChannels(filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource flag picks which set of window flags is applied below; both sets keep the
        // screen on and go full screen.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("M3uTvSeriesActivity", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The layout, category adapter, grid item layout and search and sort dialogs all pick
        // their TV variant from the same HomeActivity.isTvDevice check. Their view ids must
        // match across both variants.
        setContentView((HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) ? R.layout.activity_m3u_tv_series_tv : R.layout.activity_m3u_tv_series);
        if (isTablet)
        {
            //FULL SCREEN CODE
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
            // The tablet path also asks HomeActivity to hide the system bars, which
            // onActivityResult repeats after each return from a player.
            HomeActivity.hideSystemUi((Activity) M3uTvSeriesActivity.this);
        }else {
            //FULL SCREEN CODE
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // Glide loads the background drawable asynchronously; while it loads, and if it fails
            // or is cleared, the layout shows the plain settings colour instead.
            Glide.with(this)
                    .load(R.drawable.back1133) /* load drawable for background theme*/
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            topLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(M3uTvSeriesActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(M3uTvSeriesActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(M3uTvSeriesActivity.this, R.color.colorSettingBackground));

                        }
                    });
        } catch (Exception e) {
            // Reached only if starting the Glide request throws; the layout falls back to the same
            // plain colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(M3uTvSeriesActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        movieNameView = findViewById(R.id.movie_name_is);
        TextView movieGenreView = findViewById(R.id.genre);
        TextView movieAgeView = findViewById(R.id.age);
        TextView movieYearView = findViewById(R.id.year);
        TextView movieLengthView = findViewById(R.id.length);
        RatingBar movieRatingBar = findViewById(R.id.rating_bar);
        TextView movieDirectorView = findViewById(R.id.director);
        TextView movieActorsView = findViewById(R.id.actors);
        TextView movieDescriptionView = findViewById(R.id.description);
        posterView = findViewById(R.id.poster);
        // The static list may still hold items from an earlier instance, so it is cleared before
        // this screen fills it.
        visibleStreams.clear();
        allStreams.clear();

        groupInfoLayout = findViewById(R.id.group_info_layout);
        categoryNameView = findViewById(R.id.channels_category);
        // Reset here so the category list's first selection callback, fired during setup, only
        // flips this flag and loads nothing.
        categoriesReady = false;
        historyStore = new HistoryStore(this);
        if (favouriteStore == null) {
            favouriteStore = new FavouritesStore(this);
        }
        // Must stay "no" at this point because gridAdapter has not been created yet; "yes" would
        // reach it and end in the catch block.
        refreshFavourites("no");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //Visibility Code for date time
        try {
            dateTimeView = findViewById(R.id.vod_date_time);
            //Time Update Code
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat cdf = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            dateTimeView.setText(sdf.format(cal.getTime()) + " | " + cdf.format(cal.getTime()));
            // The first tick runs 20 seconds later; the text set just above covers the time until
            // then.
            new Handler().postDelayed(clockTicker, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        categoryScroll = findViewById(R.id.hor_scroll_view);
        sampleImage = findViewById(R.id.sample_img);
        searchButton = findViewById(R.id.search_btn);
        sortButton = findViewById(R.id.sort_btn);
        // The search and sort buttons stay hidden while the category list has focus and appear 700
        // ms after focus moves into the grid.
        searchButton.setVisibility(View.INVISIBLE);
        sortButton.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 showSearchDialog();
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSortDialog(M3uTvSeriesActivity.this);
            }
        });
        categoryList = findViewById(R.id.cat_list);
        channelGrid = findViewById(R.id.vod_chan_list);
        countView = findViewById(R.id.channels_count);
        // Back inside the grid marks returningToCategories, scrolls the strip back towards the
        // categories and hides the group panel; returning false leaves the key unconsumed here,
        // and onKeyDown then swallows it because of the flag.
        channelGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    returningToCategories = true;
                    categoryScroll.setSmoothScrollingEnabled(true);
                    categoryScroll.arrowScroll(View.FOCUS_LEFT);
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Moving right from the category list focuses grid item 0, scrolls the strip
                // towards the grid and shows the group panel; the buttons follow after a 700 ms
                // delay.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    try {
                        Log.d("M3uTvSeriesActivity", "onKey: calls");
                        channelGrid.setSelection(0);
                        channelGrid.requestFocus();
                        categoryScroll.setSmoothScrollingEnabled(true);
                        categoryScroll.arrowScroll(View.FOCUS_RIGHT);
                        if (groupInfoLayout != null) {
                            groupInfoLayout.setVisibility(View.VISIBLE);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (searchButton != null && sortButton != null) {
                                    searchButton.setVisibility(View.VISIBLE);
                                    sortButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 700);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false lets the list's own handling of the key run as well.
                return false;
            }
        });
        // Whenever the category list regains focus, the group panel and both buttons are hidden
        // again, matching the state before entering the grid.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                    //Search and Sort Button code
                    searchButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Explicit focus links make D-pad left and right move between the category list and the
        // grid.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        channelGrid.setNextFocusLeftId(R.id.cat_list);
        // The code treats list positions 0 and 1 as favourites and history and maps any position i
        // from 2 up to AppData.seriesGroups.get(i - 2).
        categoryList.setAdapter((HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) ? new CategoryAdapterTv2(this, AppData.getSeriesGroupNames()) : new StringListAdapter(this, AppData.getSeriesGroupNames()));
        categoryList.requestFocus();
        // Preselects position 2, the first real group, which matches the seriesGroups.get(0)
        // loaded below because 2 - 2 = 0.
        categoryList.setSelection(2);

        // The adapter wraps visibleStreams itself, so every in-place change to that Vector is what
        // the grid shows after a notify.
        gridAdapter = (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) ? new VodGridAdapter(this, R.layout.category_text_item_androidtv, visibleStreams) : new VodGridAdapter(this, R.layout.category_text_item95, visibleStreams);
        try {
            // If AppData.seriesGroups is empty, get(0) throws, the catch swallows it and
            // channelGrid is left without an adapter.
            ChannelGroup category = AppData.seriesGroups.get(0);
            visibleStreams.addAll(category.channels);
            allStreams.addAll(category.channels);
            // Sorted without redrawing, because the adapter is notified and attached right after.
            sortChannels(false);
            gridAdapter.notifyDataSetChanged();
            channelGrid.setAdapter(gridAdapter);
            channelGrid.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            totalCount = visibleStreams.size();
            if (countView != null) {
                // The counter starts at "1 / n" even when the group is empty, giving "1 / 0".
                countView.setText("1" + " / " + totalCount);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After the initial setup call, each selection either starts the debounced loader or, when
        // sampleImage shows one is already pending, only refreshes lastSelectTime so that pending
        // loader waits longer.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    itemLongPressed = false;
                    TextView title = view.findViewById(R.id.label);
                    if (title != null && categoryNameView != null) {
                        // The group header takes its text from the selected row's label view, so
                        // rows without that view leave the header unchanged.
                        categoryNameView.setText("Group  |  " + title.getText().toString());
                    }
                    if (categoriesReady) {
                        selectedCategoryIndex = i;
                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            lastSelectTime = SystemClock.uptimeMillis();
                        } else {
                            categoryLoading = false;
                            new Handler().postDelayed(categoryLoader, 100);
                            lastSelectTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    categoriesReady = true;
                    searchButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A click plays the item at that grid position unless a long press has just been
        // registered.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (itemLongPressed) {
                    } else {
                        final Channel2 channel = visibleStreams.get(i);
                        if (channel != null) {
                            playItem(channel, i);
                        } else {
                            Toast.makeText(M3uTvSeriesActivity.this, "Play Error...", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // In history mode the long press offers removal from history; in every other mode it
        // offers adding to or removing from favourites.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemLongPressed = true;
                if (historyMode)
                {
                    final Channel2 channel = visibleStreams.get(i);
                    if (channel == null) {
                        return false;
                    }
                    // custom dialog
                    final Dialog historyDialog = new Dialog(M3uTvSeriesActivity.this);
                    final View mView = getLayoutInflater().inflate(R.layout.app_history_dialog, null);
                    historyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    historyDialog.setContentView(mView);
                    //non border
                    try {
                        historyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final TextView mTitle = (TextView) mView.findViewById(R.id.history_text);
                    final Button okayButton = (Button) mView.findViewById(R.id.dialog_yes);
                    final Button cancelButton = (Button) mView.findViewById(R.id.dialog_no);
                    // Not cancellable, so the dialog closes only through its two buttons, and both
                    // of them clear itemLongPressed.
                    historyDialog.setCancelable(false);
                    mTitle.setText("Do you want to delete " + channel.name + " from history?");
                    okayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                // After removing the key the grid is rebuilt from history in the
                                // same newest-first order that category 1 uses, so the deleted
                                // item disappears at once.
                                historyStore.remove(AppConfig.serverMessage + channel.name);
                                visibleStreams.clear();
                                allStreams.clear();
                                {
                                    Vector<String> histList = historyStore.getAll();
                                    for (int i = histList.size() - 1; i >= 0; i--) {
                                        String key = histList.get(i);
                                        try {
                                            if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                                visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                                allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                gridAdapter.notifyDataSetChanged();
                                channelGrid.invalidate();
                                categoryList.clearFocus();
                                //Set count position
                                try {
                                    // The counter restarts at 1 over the rebuilt list, for example
                                    // "1 / 3" after deleting one of four entries.
                                    currentPosition = 1;
                                    totalCount = visibleStreams.size();

                                    if (countView != null) {
                                        countView.setText(currentPosition + " / " + totalCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                itemLongPressed = false;
                                if (historyDialog != null && historyDialog.isShowing()) {
                                    historyDialog.dismiss();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    //cancel event
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                itemLongPressed = false;
                                if (historyDialog != null && historyDialog.isShowing()) {
                                    historyDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    historyDialog.show();
                }
               else
                    {
                    final Channel2 channel = visibleStreams.get(i);
                    if (channel == null) {
                        return false;
                    }
                    // custom dialog
                    final Dialog favDialog = new Dialog(M3uTvSeriesActivity.this);
                    final View mView = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    favDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    favDialog.setContentView(mView);
                    //non border
                    try {
                        favDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final TextView mTitle = (TextView) mView.findViewById(R.id.fav_text);
                    final Button okayButton = (Button) mView.findViewById(R.id.dialog_okay);
                    final Button cancelButton = (Button) mView.findViewById(R.id.dialog_cancel);
                    pendingItemName = channel.name;
                    // Captured when the dialog opens, so the OK action follows the mode that was
                    // active then even if the mode changes before the click.
                    final boolean remFromFav = favouriteMode;
                    favDialog.setCancelable(false);

                    if (remFromFav) {
                        mTitle.setText("Do you want to remove " + channel.name + " from Favorite?");
                        okayButton.setText("Remove");
                    } else {
                        // Outside favourites mode the label depends on whether the key is already
                        // stored: a stored key offers Remove, any other offers Add.
                        Vector<String> favList = favouriteStore.getAll();
                        boolean found = favList.contains(AppConfig.serverMessage + pendingItemName);
                        if (found) {
                            mTitle.setText("Do you want to remove " + channel.name + " from Favourite?");
                            okayButton.setText("Remove");
                        } else {
                            mTitle.setText("Do you want to add " + channel.name + " to Favourite?");
                            okayButton.setText("Add");
                        }
                    }
                    okayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (remFromFav) {
                                try {
                                    // In favourites mode the removal also rebuilds the grid from
                                    // the store, so the removed item leaves the list immediately
                                    // and the counter restarts at 1.
                                    favouriteStore.remove(AppConfig.serverMessage + pendingItemName);
                                    visibleStreams.clear();
                                    allStreams.clear();
                                    AppData.favouriteNames.clear();
                                    for (String key : favouriteStore.getAll()) {
                                        try {
                                            if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                                visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                                allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                                AppData.favouriteNames.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())).name);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d("M3uTvSeriesActivity", "onClick: " + visibleStreams.size());
                                    gridAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();
                                    categoryList.clearFocus();
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    try {
                                        currentPosition = 1;
                                        totalCount = visibleStreams.size();
                                         if (countView != null) {
                                            countView.setText(currentPosition + " / " + totalCount);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The store is checked again at click time instead of reusing the
                                // label's result, so the toggle acts on the current stored state.
                                Vector<String> favList = favouriteStore.getAll();
                                boolean found = favList.contains(AppConfig.serverMessage + pendingItemName);
                                if (found) {
                                    favouriteStore.remove(AppConfig.serverMessage + pendingItemName);
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                } else {
                                    favouriteStore.add(AppConfig.serverMessage + pendingItemName);
                                    Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                }
                                // Rebuilds AppData.favouriteNames and redraws the grid; the grid's
                                // contents stay the same, as this category is not a favourites
                                // list.
                                refreshFavourites("yes");
                            }
                            itemLongPressed = false;
                            if (favDialog != null && favDialog.isShowing()) {
                                favDialog.dismiss();
                            }
                        }
                    });
                    //cancel event
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                itemLongPressed = false;
                                if (favDialog != null && favDialog.isShowing()) {
                                    favDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    favDialog.show();
                }
                // Returning false leaves the long press unconsumed, which is why itemLongPressed
                // is set first to keep a following click from playing the item.
                return false;
            }
        });

        // Selection in the grid updates the title, poster and position counter for the focused
        // item.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try
                {
                    Channel2 chanInfo = visibleStreams.get(i);
                    if (chanInfo != null) {
                        movieNameView.setText(chanInfo.name);
                        try
                        {
                            // A logo that is null, empty or "n/a" in any case shows the
                            // placeholder instead of being requested.
                            if (chanInfo.logo != null && !(chanInfo.logo.isEmpty()) && !(chanInfo.logo.equalsIgnoreCase("n/a")))
                            {
                                Glide.with(M3uTvSeriesActivity.this)
                                        .load(chanInfo.logo)
                                        .placeholder(R.drawable.placeholderblue1)
                                        .into(posterView);
                            }else {
                                Glide.with(M3uTvSeriesActivity.this)
                                        .load(R.drawable.placeholderblue1)
                                        .into(posterView);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Example: selecting grid index 4 shows "5 / " followed by the stored
                        // totalCount.
                        currentPosition = i + 1;
                        if (countView != null) {
                            countView.setText(currentPosition + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A click loads the category at once, skipping the 500 ms debounce that selection uses;
        // its branches repeat categoryLoader's, so changes to one path must be made in the other
        // too.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    selectedCategoryIndex = i;
                    visibleStreams.clear();
                    allStreams.clear();
                    if (i == 0) {
                        AppData.favouriteNames.clear();
                        historyMode = false;
                        favouriteMode = true;
                        for (String key : favouriteStore.getAll()) {
                            try {
                                if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                    visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                    allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        gridAdapter.notifyDataSetChanged();
                        channelGrid.invalidate();
                        channelGrid.setSelection(0);
                    } else {
                        //Actual category
                        if (i == 1) {
                            //history
                            historyMode = true;
                            favouriteMode = false;
                            Vector<String> histList = historyStore.getAll();
                            for (int i1 = histList.size() - 1; i1 >= 0; i1--) {
                                String key = histList.get(i1);
                                try {
                                    if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                        visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                        allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            gridAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();
                            channelGrid.setSelection(0);
                        } else {
                            // Same deferred load as in categoryLoader; the count written below
                            // sees the emptied lists until the task finishes.
                            new LoadCategoryTask().execute();
                        }
                    }
                    try {
                        totalCount = visibleStreams.size();
                        if (countView != null) {
                            countView.setText(currentPosition + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Back is swallowed once after leaving the grid and otherwise finishes the activity; Menu or
     * AppConfig.keyCodeCapsLock opens search; AppConfig.httpRedirectCode toggles the favourite
     * state of the selected grid item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (returningToCategories) {
                returningToCategories = false;
                // Returning here is the one path that skips super.onKeyDown, so the default Back
                // handling does not also run.
                return true;
            }
            finish();
        } else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == AppConfig.keyCodeCapsLock)) {
             showSearchDialog();
        } else if (keyCode == AppConfig.httpRedirectCode) {
            try {
                if (visibleStreams != null && channelGrid != null) {
                    // With nothing selected this position is -1, Vector.get(-1) throws
                    // ArrayIndexOutOfBoundsException and the catch below ignores the key.
                    int channelIndex = channelGrid.getSelectedItemPosition();
                    final Channel2 channel = visibleStreams.get(channelIndex);

                    if (channel != null) {
                        pendingItemName = channel.name;
                        // Mirrors the favourite dialog's OK action: in favourites mode remove and
                        // rebuild the grid, otherwise toggle the stored key.
                        if (favouriteMode) {
                            favouriteStore.remove(AppConfig.serverMessage + pendingItemName);
                            visibleStreams.clear();
                            allStreams.clear();
                            AppData.favouriteNames.clear();
                            for (String key : favouriteStore.getAll()) {
                                try {
                                    if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                        visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                        allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteNames.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())).name);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.d("M3uTvSeriesActivity", "onClick: " + visibleStreams.size());
                            gridAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();
                            categoryList.clearFocus();
                            Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();

                            try {
                                currentPosition = 1;
                                totalCount = visibleStreams.size();
                                if (countView != null) {
                                    countView.setText(currentPosition + " / " + totalCount);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Vector<String> favList = favouriteStore.getAll();
                            if (favList.contains(AppConfig.serverMessage + pendingItemName)) {
                                favouriteStore.remove(AppConfig.serverMessage + pendingItemName);
                                Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            } else {
                                favouriteStore.add(AppConfig.serverMessage + pendingItemName);
                                Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                            }
                            refreshFavourites("yes");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the item in history first, then starts a player; a history failure does not stop
     * playback.
     */
    public final void playItem(Channel2 chan, int chanIndex) {
        try {
            addToHistory(chan);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SharedPreferences pref = getSharedPreferences("playerPreferences", 0);
            // Defaults to the exo player when nothing is saved; any value other than the two
            // checked names opens the VLC activity.
            String playerChoice = pref.getString("appplayer", "vodexoplayer");
            Intent intent;
            // All three branches put the same extras, so a new extra must be added to each branch
            // to reach every player.
            if (playerChoice.equals("vodijkplayer")) {
                intent = new Intent(this, IjkBoxPlayerActivity.class);
                intent.putExtra("url", chan.url);
                intent.putExtra("name", chan.name);
                intent.putExtra("description", "");
                intent.putExtra("orgName", chan.name);
                intent.putExtra("logo", chan.logo);
                intent.putExtra("vodOrSeries", "vod");
                intent.putExtra("mIndex", chanIndex);
                intent.putExtra("catIndex", selectedCategoryIndex);
                intent.putExtra("sFocus", "natural"); // here add save focus
                intent.putExtra("streamId", chan.name);
                intent.putExtra("mGenre", "");
                intent.putExtra("mYear", "");
                intent.putExtra("portal", "abnormal_series");
            } else
            if (playerChoice.equals("vodexoplayer")) {
                intent = new Intent(this, ExoMoviesMobilePlayerActivity.class);
                intent.putExtra("url", chan.url);
                intent.putExtra("name", chan.name);
                intent.putExtra("description", "");
                intent.putExtra("orgName", chan.name);
                intent.putExtra("logo", chan.logo);
                intent.putExtra("vodOrSeries", "vod");
                intent.putExtra("mIndex", chanIndex);
                intent.putExtra("catIndex", selectedCategoryIndex);
                intent.putExtra("sFocus", "natural"); // here add save focus
                intent.putExtra("streamId", chan.name);
                intent.putExtra("mGenre", "");
                intent.putExtra("mYear", "");
                intent.putExtra("portal", "abnormal_series");
            } else {
                intent = new Intent(this, VlcM3uMoviesActivity.class);
                intent.putExtra("url", chan.url);
                intent.putExtra("name", chan.name);
                intent.putExtra("description", "");
                intent.putExtra("orgName", chan.name);
                intent.putExtra("logo", chan.logo);
                intent.putExtra("vodOrSeries", "vod");
                intent.putExtra("mIndex", chanIndex);
                intent.putExtra("catIndex", selectedCategoryIndex);
                intent.putExtra("sFocus", "natural"); // here add save focus
                intent.putExtra("streamId", chan.name);
                intent.putExtra("mGenre", "");
                intent.putExtra("mYear", "");
                intent.putExtra("portal", "abnormal_series");
            }
            // Started for a result so onActivityResult runs when the player returns.
            startActivityForResult(intent, 99);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the key only when it is absent, so replaying an item leaves its existing history entry
     * where it was.
     */
    public final void addToHistory(Channel2 chan) {
        try {
            if (historyStore != null) {
                if (!((historyStore.getAll()).contains(AppConfig.serverMessage + chan.name))) {
                    historyStore.add(AppConfig.serverMessage + chan.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An update of "yes" (any case) also redraws the grid; any other value only rebuilds
     * AppData.favouriteNames. With favouriteStore null the list is left as it was.
     */
    public final void refreshFavourites(String update) {
        try {
            if (favouriteStore != null) {
                AppData.favouriteNames.clear();
                for (String key : favouriteStore.getAll()) {
                    try
                    {
                        // The same prefix and name lookup as the grid builders, so only names
                        // present in Channel2.channelsByName are listed.
                        if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A null update throws here after the names were already rebuilt, and the outer catch
            // absorbs it.
            if (update.equalsIgnoreCase("yes")) {
                Log.d("M3uTvSeriesActivity", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                gridAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only request code 7274 rebuilds lists; the system bars are hidden again after every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("M3uTvSeriesActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 7274) {
            try {
                // In favourites mode the grid is rebuilt from the store so changes made while away
                // are shown; in other modes only the favourite names and the drawing are
                // refreshed.
                if (favouriteMode) {
                    visibleStreams.clear();
                    allStreams.clear();
                    AppData.favouriteNames.clear();
                    for (String key : favouriteStore.getAll()) {
                        try {
                            if ((key.startsWith(AppConfig.serverMessage)) && ((Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length()))) != null)) {
                                visibleStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                allStreams.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())));
                                AppData.favouriteNames.add(Channel2.channelsByName.get(key.substring(AppConfig.serverMessage.length())).name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("M3uTvSeriesActivity", "onClick: " + visibleStreams.size());
                    gridAdapter.notifyDataSetChanged();
                    channelGrid.invalidate();
                    categoryList.clearFocus();
                    try {
                        currentPosition = 1;
                        totalCount = visibleStreams.size();
                        if (countView != null) {
                            countView.setText(currentPosition + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    refreshFavourites("yes");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        HomeActivity.hideSystemUi((Activity) M3uTvSeriesActivity.this);
    }

    /**
     * An empty filter returns without changing anything. The match is a case-insensitive substring
     * test over allStreams, so "dark" matches "The Dark Tower"; results keep allStreams' load
     * order and are not re-sorted.
     */
    public final void filterChannels(String val) {
        if (val.length() != 0) {
            visibleStreams.clear();
            Vector<Channel2> channels = allStreams;
            for (Channel2 channel : channels) {
                if (channel.name.toLowerCase().contains(val.toLowerCase())) {
                    visibleStreams.add(channel);
                }
            }
            gridAdapter.notifyDataSetChanged();
            try {
                // The counter restarts at 1 even when nothing matches, giving "1 / 0".
                currentPosition = 1;
                totalCount = visibleStreams.size();
                if (countView != null) {
                    countView.setText(currentPosition + " / " + totalCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper before the activity uses it, so resources
        // resolve through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onDestroy() {
        // Setting this stops clockTicker from scheduling its next run.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Shown by LoadCategoryTask before a group loads and hidden when it finishes or fails.
     */
    public void showLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty query shows a toast and keeps the dialog open; any other text closes it and filters
     * the grid.
     */
    public void showSearchDialog() {
        try {
            final Dialog searchDialog = new Dialog(M3uTvSeriesActivity.this);
            // Uses the same TV check as the rest of the screen so the dialog matches the chosen
            // layout.
            final View mView = (HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)) ? getLayoutInflater().inflate(R.layout.series_search_dialog_tv, null) : getLayoutInflater().inflate(R.layout.series_search_dialog, null);
            final EditText searchText = (EditText) mView.findViewById(R.id.search_et);
            // This local shadows the field of the same name; inside this method searchButton means
            // the dialog's OK button.
            final Button searchButton = (Button) mView.findViewById(R.id.search_ok_button);
            final Button cancelButton = (Button) mView.findViewById(R.id.search_cancel_button);
            searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            searchDialog.setContentView(mView);
            //non border
            try {
                searchDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (searchText != null && searchText.getText().toString().isEmpty()) {
                        Toast.makeText(M3uTvSeriesActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    } else {
                        if (searchDialog != null && searchDialog.isShowing()) {
                            searchDialog.dismiss();
                        }
                        M3uTvSeriesActivity.searchChannels(M3uTvSeriesActivity.this, searchText.getText().toString());
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (searchDialog != null && searchDialog.isShowing()) {
                        searchDialog.dismiss();
                    }
                }
            });
            searchDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showSortDialog() {
        try {
            final Dialog sortDialog = new Dialog(M3uTvSeriesActivity.this, android.R.style.Theme_Holo_Dialog);
            sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi))
            {
                sortDialog.setContentView(R.layout.sort_option_m3u_dialog_tv);
            }else {
                sortDialog.setContentView(R.layout.sort_option_m3u_dialog);
            }
            // The animation style is set on the window attributes after setContentView so showing
            // and hiding use it.
            sortDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            //non border
            try {
                sortDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final CheckBox p1_cb = (CheckBox) sortDialog.findViewById(R.id.p1_checkbox);
            final CheckBox p4_cb = (CheckBox) sortDialog.findViewById(R.id.p4_checkbox);
            final CheckBox p5_cb = (CheckBox) sortDialog.findViewById(R.id.p5_checkbox);
            // The saved choice lives in its own preferences file under one key, read here to tick
            // the matching box.
            SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
            String nameDefault = "stb_series_sort_default";
            String sortName = sharedPref.getString("stb_series_sort_Pref_name", nameDefault);
            Log.d("M3uTvSeriesActivity", "=>: "+sortName);
            // Only default, ascending and descending have boxes; the latest and rating values
            // leave all three unticked.
            if (sortName.equals("stb_series_sort_default")) {
                p1_cb.setChecked(true);
            } else if (sortName.equals("stb_series_sort_latest")) {

            } else if (sortName.equals("stb_series_sort_rating")) {

            } else if (sortName.equals("stb_series_sort_ascending")) {
                p4_cb.setChecked(true);
            } else if (sortName.equals("stb_series_sort_descending")) {
                p5_cb.setChecked(true);
            }

            // Choosing default saves the value but does not resort, so the grid keeps its current
            // order until the next category load, which then leaves it in source order.
            p1_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p4_cb.setChecked(false);
                    p5_cb.setChecked(false);
                    SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    String nameDefault = "stb_series_sort_default";
                    editor.putString("stb_series_sort_Pref_name", nameDefault);
                    // commit writes synchronously, so the sortChannels call made right after a
                    // choice reads the new value.
                    editor.commit();

                }
            });

            p4_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1_cb.setChecked(false);
                    p5_cb.setChecked(false);
                    SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    String ascending = "stb_series_sort_ascending";
                    editor.putString("stb_series_sort_Pref_name", ascending);
                    editor.commit();
                    // Resorts visibleStreams and redraws the grid, jumping back to its first item.
                    sortAndRefresh(M3uTvSeriesActivity.this, true);
                }
            });
            p5_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1_cb.setChecked(false);
                    p4_cb.setChecked(false);
                    SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    String descending = "stb_series_sort_descending";
                    editor.putString("stb_series_sort_Pref_name", descending);
                    editor.commit();
                    sortAndRefresh(M3uTvSeriesActivity.this, true);

                }
            });

            sortDialog.setCancelable(true);
            sortDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved choice and reorders visibleStreams only for ascending or descending by name,
     * ignoring case; default, latest, rating and unknown values keep the current order.
     */
    public final void sortChannels(final boolean update) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
            String sortName = sharedPref.getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            if (sortName.equals("stb_series_sort_default")) {
            } else if (sortName.equals("stb_series_sort_latest")) {
            } else if (sortName.equals("stb_series_sort_rating")) {
            }else if (sortName.equals("stb_series_sort_ascending")) {
                // A null name on either side makes the pair compare equal; Collections.sort is
                // stable, so such items keep their previous relative order.
                Collections.sort(visibleStreams, new Comparator() {
                    public int compare(final Object o1, final Object o2) {
                        final Channel2 a1 = (Channel2)o1;
                        final Channel2 a2 = (Channel2)o2;
                        int r = 0;
                        try {
                            if (a1.name != null && a2.name != null) {
                                r = a1.name.compareToIgnoreCase(a2.name);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return r;
                    }
                });
            }
            else if (sortName.equals("stb_series_sort_descending")) {
                Collections.sort(visibleStreams, new Comparator() {
                    public int compare(final Object o1, final Object o2) {
                        final Channel2 a1 = (Channel2)o1;
                        final Channel2 a2 = (Channel2)o2;
                        int r = 0;
                        try {
                            if (a1.name != null && a2.name != null) {
                                // Swapping the operands reverses the order, for example "b" before
                                // "a".
                                r = a2.name.compareToIgnoreCase(a1.name);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return r;
                    }
                });
            }
            // False lets callers that notify the adapter themselves avoid a second redraw.
            if (update) {
                gridAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
                channelGrid.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground returns null at once, so this task shows the indicator, defers the list fill
     * to onPostExecute on the main thread, and then hides the indicator.
     */
    public class LoadCategoryTask extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            showLoadingIndicator();
            // Notifying here makes the grid show the emptied lists while the group loads.
            gridAdapter.notifyDataSetChanged();
        }

        @Override
        public String doInBackground(String... aUrl) {
            return null;
        }

        @Override
        public void onPostExecute(String aFeed) {
            try {
                historyMode = false;
                favouriteMode = false;
                // The index is read when the task finishes, so a selection made meanwhile wins.
                // Example: list position 5 loads seriesGroups.get(3); an out-of-range index throws
                // into the catch and the lists stay empty.
                ChannelGroup category = AppData.seriesGroups.get(selectedCategoryIndex - 2);
                visibleStreams.addAll(category.channels);
                allStreams.addAll(category.channels);
                // Sorted before the adapter is notified below, so the grid first appears in
                // sorted order.
                sortChannels(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Hidden before redrawing so the indicator goes away even if the notify below
                // throws, since the catch hides it as well.
                hideLoadingIndicator();
                gridAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
                channelGrid.setSelection(0);
                //Set count position
                try {
                    totalCount = visibleStreams.size();
                    if (countView != null) {
                        // The counter always restarts at "1 / n" because the selection was just
                        // reset to item 0.
                        countView.setText("1" + " / " + totalCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                hideLoadingIndicator();
                e.printStackTrace();
            }
        }
    }
}
