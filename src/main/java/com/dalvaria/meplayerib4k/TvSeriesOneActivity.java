/*
 * Shows a browsable screen of TV series, with a category list beside a poster grid, both fed from
 * in-memory data in AppData and SeriesItem.seriesById. Category index 0 lists every series, 1 the
 * favourites, 2 the watch history, and 3 onward the server categories. Each load clears and
 * refills the shared seriesItems vector in place, then redraws it through seriesAdapter. Category
 * and grid selections are debounced by self-reposting runnables, so a load or a series-info
 * request runs only after 500 ms without a new selection. Favourites and history are kept as
 * prefixed keys in stores, and long presses, one key code, the detail screen's result and the sort
 * and search dialogs all rebuild the grid from those stores or from the full series set.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.view.WindowManager;

import com.matrix.store4k.R;

import com.android.volley.RequestQueue;
import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;
import app.settings.adapters.CategoryAdapterTv2;
import app.settings.adapters.SeriesGridAdapter;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.core.storage.EpisodeInfoStore;
import app.settings.storage.WatchProgressStore;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.EpisodeDetailCallback;
import app.settings.ErrorListener;
import app.settings.StringPostRequest;
import app.settings.ProgressCalculator;
import app.settings.StringListAdapter;
import app.settings.model.SeriesCategory;
import app.settings.model.SeriesItem;
import app.util.StringUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.android.volley.Request;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class TvSeriesOneActivity extends AppCompatActivity {
    /**
     * Static, so every instance of this activity shares it; only the first onCreate creates it.
     * Its entries are AppConfig.serverMessage followed by a series stream id, and every favourites
     * lookup and change here goes through it.
     */
    public static FavouritesStore favouritesStore;

    /**
     * Read from the R.bool.isTablet resource; when true, onCreate also hides the action bar and
     * calls HomeActivity.hideSystemUi.
     */
    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;

    public ListView categoryList;
    public TextView channelsCountText;
    public HorizontalScrollView horizontalScroll;
    public ImageView sampleSelectionImage;
    public ImageView sampleImage;

    public RelativeLayout rootLayout;
    public TextView movieNameText;
    public TextView genreText;
    public TextView ageText;
    public TextView yearText;
    public TextView lengthText;
    public RatingBar ratingBar;
    public TextView directorText;
    public TextView actorsText;
    public TextView descriptionText;
    public ImageView posterImage;
    public LinearLayout groupInfoLayout;

    /**
     * Built over seriesItems itself rather than a copy. Every list change below therefore clears
     * and refills that vector and then calls notifyDataSetChanged; assigning a new vector to the
     * field would leave the grid showing the old one.
     */
    public SeriesGridAdapter seriesAdapter;
    public GridView seriesGrid;
    /**
     * Rows the grid shows, in grid order. Grid position i is element i here, which the click,
     * long-click, key and debounce handlers rely on when they index it with a grid position.
     */
    public Vector<SeriesItem> seriesItems = new Vector<>();
    /**
     * Set by a long press before its dialog opens, so a click delivered for the same press does
     * not also start the detail screen. Each dialog button and each new category selection clear
     * it again.
     */
    public boolean ignoreItemClick = false;
    public RequestQueue requestQueue;
    public TextView channelsCategoryText;

    /**
     * favouritesMode and historyMode record which list the grid holds: favourites (category 1),
     * history (category 2), or neither. Long-click and the favourite key pick remove-from-history,
     * remove-from-favourites or toggle-favourite from them, and each loader sets or clears both.
     */
    public boolean favouritesMode = false;
    /**
     * Stream id a favourite action targets. It is written before a favourites dialog opens or the
     * favourite key acts, and the dialog buttons read it only when clicked.
     */
    public String selectedSeriesId = "";
    /**
     * Position in the category list: 0 all series, 1 favourites, 2 history, and any n of 3 or more
     * maps to AppData.seriesCategories entry n - 3.
     */
    public int selectedCategoryIndex;
    /**
     * Size of seriesItems after the latest load, shown as the right half of the "position / total"
     * counter.
     */
    public int totalCount;
    /**
     * One-based position of the selected grid cell. Grid selection sets it to index + 1, and
     * rebuilding after a removal or a search resets it to 1.
     */
    public int currentPosition = 0;

    /**
     * gridDelayDone and lastGridTime drive the grid debounce: lastGridTime is the uptime of the
     * latest grid selection, and gridDelayDone turns true once the info request has run, which
     * stops a pending gridDelayRunnable from posting itself again.
     */
    public boolean gridDelayDone;
    public long lastGridTime;
    /**
     * Same pair for the category debounce, used by categoryDelayRunnable and the category list's
     * selection listener.
     */
    public boolean categoryDelayDone;
    public long lastCategoryTime;
    /**
     * Continue-watching panel and its progress bar. onActivityResult fills them from
     * episodeInfoStore and watchProgressStore.
     */
    public RelativeLayout lastEpisodeLayout;
    public SeekBar progressBar;
    public ProgressCalculator progressCalculator;
    public WatchProgressStore watchProgressStore;
    public EpisodeInfoStore episodeInfoStore;
    public HistoryStore historyStore;
    public HashMap<String, String> requestParams;
    public TextView seasonEpisodeInfoText;
    /**
     * Series whose last watched season and episode the continue-watching panel reads. Joined with
     * the season and episode, it also forms the watch-progress key.
     */
    public String currentSeriesId = "";
    public String pendingSeasonKey = "";
    public String pendingEpisodeKey = "";
    public String lastSeriesText = "";
    public String selectedSeasonText = "";
    public String selectedEpisodeText = "";
    public String lastSeasonText = "";
    public String lastEpisodeText = "";
    public TextView dateTimeText;
    /**
     * Set in onDestroy; clockRunnable stops posting itself once it is true.
     */
    public boolean destroyed;
    /**
     * Set by the grid's back-key listener, so onKeyDown consumes one back press instead of
     * finishing the activity.
     */
    public boolean categoryFocusPending;
    public boolean historyMode = false;
    /**
     * False until the first category selection event, which onCreate's setSelection(3) produces.
     * That first event only updates labels, so the list onCreate already loaded is not loaded a
     * second time.
     */
    public boolean categoryInitialized;
    public Button sortButton;
    public ImageView searchButton;

    // Loads the selected category once the category selection has been idle for 500 ms
    public Runnable categoryDelayRunnable = new Runnable() {
        public void run() {
            try {
                // Polls every 100 ms while selections keep arriving. Each new selection refreshes
                // lastCategoryTime, so the load runs only once more than 500 ms have passed since
                // the last one. For example, with selections at 0 ms and 300 ms, the checks from
                // about 100 to 800 ms all post again, and the load runs at about 900 ms, when 600
                // ms have passed.
                if (SystemClock.uptimeMillis() - TvSeriesOneActivity.this.lastCategoryTime <= 500) {
                    // The done flag ends this chain after the load has run, so a runnable still
                    // queued from an older post does not keep polling.
                    if (!TvSeriesOneActivity.this.categoryDelayDone) {
                        new Handler().postDelayed(TvSeriesOneActivity.this.categoryDelayRunnable, 100);
                    }
                    return;
                }
                // Marking done and hiding sampleImage first lets the next selection start a new
                // chain, since the category list's onItemSelected posts a runnable only while
                // sampleImage is not visible.
                TvSeriesOneActivity.this.categoryDelayDone = true;
                TvSeriesOneActivity.this.sampleImage.setVisibility(View.GONE);
                try {
                    // The favourites and history branches fill seriesItems right here. Indexes 0
                    // and 3+ hand off to a task whose onPreExecute fills it, still on the UI
                    // thread.
                    TvSeriesOneActivity.this.seriesItems.clear();
                    if (TvSeriesOneActivity.this.selectedCategoryIndex == 0) {
                        new AllSeriesTask().execute(new String[0]);
                    } else if (TvSeriesOneActivity.this.selectedCategoryIndex == 1) {
                        // Favourites rebuild AppData.favouriteIds alongside the grid, in the
                        // store's order. A key counts only if it begins with
                        // AppConfig.serverMessage and the rest is a stream id found in
                        // SeriesItem.seriesById. For example, the prefix followed by "42" yields
                        // the series with id "42"; keys with another prefix or an unknown id are
                        // skipped, and an exception on one key is logged without stopping the
                        // loop.
                        AppData.favouriteIds.clear();
                        TvSeriesOneActivity.this.historyMode = false;
                        TvSeriesOneActivity.this.favouritesMode = true;
                        for (String key : TvSeriesOneActivity.favouritesStore.getAll()) {
                            try {
                                if (key.startsWith(AppConfig.serverMessage) && SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                    TvSeriesOneActivity.this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteIds.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())).streamId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                        TvSeriesOneActivity.this.seriesGrid.invalidate();
                        TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                    } else if (TvSeriesOneActivity.this.selectedCategoryIndex != 2) {
                        new CategorySeriesTask().execute(new String[0]);
                    } else {
                        // History is walked from the last entry getAll returns back to the first,
                        // so the grid shows the store's entries in reverse order. The same prefix
                        // and known-id filter as favourites applies, but favouriteIds is left
                        // alone.
                        TvSeriesOneActivity.this.historyMode = true;
                        TvSeriesOneActivity.this.favouritesMode = false;
                        Vector<String> temp = TvSeriesOneActivity.this.historyStore.getAll();
                        for (int i = temp.size() - 1; i >= 0; i--) {
                            String key = temp.get(i);
                            try {
                                if (key.startsWith(AppConfig.serverMessage) && SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                    TvSeriesOneActivity.this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                        TvSeriesOneActivity.this.seriesGrid.invalidate();
                        TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // For the task branches, this runs right after execute(). AsyncTask calls
                    // onPreExecute synchronously inside execute() on the UI thread, so seriesItems
                    // is already filled here.
                    TvSeriesOneActivity.this.totalCount = TvSeriesOneActivity.this.seriesItems.size();
                    if (TvSeriesOneActivity.this.channelsCountText != null) {
                        // The left number is whatever the last grid selection left. For example,
                        // position 5 with 12 items loaded shows "5 / 12" until the grid reports a
                        // new selection.
                        TvSeriesOneActivity.this.channelsCountText.setText(TvSeriesOneActivity.this.currentPosition + " / " + TvSeriesOneActivity.this.totalCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Requests the series info once the grid selection has been idle for 500 ms
    public Runnable gridDelayRunnable = new Runnable() {
        public void run() {
            try {
                // Same polling scheme as categoryDelayRunnable, driven by lastGridTime. It posts
                // itself again every 100 ms until more than 500 ms pass without a grid selection,
                // then requests info once, for the cell selected at that moment.
                if (SystemClock.uptimeMillis() - TvSeriesOneActivity.this.lastGridTime > 500) {
                    TvSeriesOneActivity.this.gridDelayDone = true;
                    TvSeriesOneActivity.this.sampleSelectionImage.setVisibility(View.GONE);
                    if (TvSeriesOneActivity.this.seriesGrid != null && TvSeriesOneActivity.this.seriesItems != null) {
                        // With no selection the position is -1 and get throws; the outer catch
                        // logs it, and no request is sent.
                        SeriesItem item = TvSeriesOneActivity.this.seriesItems.get(TvSeriesOneActivity.this.seriesGrid.getSelectedItemPosition());
                        if (item != null) {
                            // Parameters for the get_series_info call are kept on the activity,
                            // and fetchSeriesInfo runs straight after. The selected item's stream
                            // id goes under "series_id", and AppConfig.iboDomain and
                            // AppConfig.macAddress go under "username" and "password".
                            TvSeriesOneActivity.this.requestParams = new HashMap<>();
                            TvSeriesOneActivity.this.requestParams.clear();
                            TvSeriesOneActivity.this.requestParams.put("username", AppConfig.iboDomain);
                            TvSeriesOneActivity.this.requestParams.put("password", AppConfig.macAddress);
                            TvSeriesOneActivity.this.requestParams.put("action", "get_series_info");
                            TvSeriesOneActivity.this.requestParams.put("series_id", item.streamId);
                            fetchSeriesInfo(TvSeriesOneActivity.this);
                        }
                    }
                } else if (!TvSeriesOneActivity.this.gridDelayDone) {
                    new Handler().postDelayed(TvSeriesOneActivity.this.gridDelayRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rewrites the clock text every 20 seconds and posts itself again until destroyed is set.
     * onCreate shows the first value and posts the first run; an exception is logged, and that
     * ends the chain.
     */
    public Runnable clockRunnable = new Runnable() {
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                // The patterns give "HH:mm | EEEE, dd. MMMM yyyy". No Locale is passed, so day and
                // month names follow the default locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (TvSeriesOneActivity.this.dateTimeText != null) {
                    TvSeriesOneActivity.this.dateTimeText.setText(simpleDateFormat.format(calendar.getTime()) + " | " + dateFormat.format(calendar.getTime()));
                }
                if (!TvSeriesOneActivity.this.destroyed) {
                    new Handler().postDelayed(TvSeriesOneActivity.this.clockRunnable, 20000);
                }
            } catch (Exception e) {
                Log.d("Tomas", "Exception in setTime");
            }
        }
    };

    /**
     * Loads category 0, every series. The copy and sort happen in onPreExecute on the UI thread,
     * doInBackground only clears both mode flags, and onPostExecute redraws, selects the first
     * cell and shows "1 / total".
     */
    public class AllSeriesTask extends AsyncTask {
        public AllSeriesTask() {
        }

        public Object doInBackground(Object[] objects) {
            // No parameters are passed; execute receives an empty String array.
            String[] params = (String[]) objects;
            try {
                TvSeriesOneActivity.this.historyMode = false;
                TvSeriesOneActivity.this.favouritesMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void onPreExecute() {
            TvSeriesOneActivity.this.showLoadingIndicator();
            try {
                // The caller cleared seriesItems before execute, so this appends to an empty
                // vector. sortSeries(false) applies the saved sort without touching the grid,
                // which onPostExecute redraws.
                TvSeriesOneActivity.this.seriesItems.addAll(AppData.seriesItems);
                TvSeriesOneActivity.this.sortSeries(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onPostExecute(Object object) {
            // doInBackground returns null, so result is always null here and is not read.
            String result = (String) object;
            try {
                TvSeriesOneActivity.this.hideLoadingIndicator();
                TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                TvSeriesOneActivity.this.seriesGrid.invalidate();
                TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                try {
                    TvSeriesOneActivity.this.totalCount = TvSeriesOneActivity.this.seriesItems.size();
                    if (TvSeriesOneActivity.this.channelsCountText != null) {
                        TvSeriesOneActivity.this.channelsCountText.setText("1 / " + TvSeriesOneActivity.this.totalCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // The indicator is hidden on this path too, so a failed redraw does not leave it
                // showing.
                TvSeriesOneActivity.this.hideLoadingIndicator();
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as AllSeriesTask, for category indexes 3 and up; the source is one entry of
     * AppData.seriesCategories.
     */
    public class CategorySeriesTask extends AsyncTask {
        public CategorySeriesTask() {
        }

        public Object doInBackground(Object[] objects) {
            String[] params = (String[]) objects;
            try {
                TvSeriesOneActivity.this.historyMode = false;
                TvSeriesOneActivity.this.favouritesMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void onPreExecute() {
            TvSeriesOneActivity.this.showLoadingIndicator();
            try {
                // The list index is offset by the three fixed entries: list index 3 reads
                // seriesCategories entry 0, and index 5 reads entry 2. An index past the end
                // throws; it is logged, and the grid stays empty.
                SeriesCategory category = AppData.seriesCategories.get(TvSeriesOneActivity.this.selectedCategoryIndex - 3);
                TvSeriesOneActivity.this.seriesItems.addAll(category.items);
                TvSeriesOneActivity.this.sortSeries(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onPostExecute(Object object) {
            String result = (String) object;
            try {
                TvSeriesOneActivity.this.hideLoadingIndicator();
                TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                TvSeriesOneActivity.this.seriesGrid.invalidate();
                TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                try {
                    TvSeriesOneActivity.this.totalCount = TvSeriesOneActivity.this.seriesItems.size();
                    if (TvSeriesOneActivity.this.channelsCountText != null) {
                        TvSeriesOneActivity.this.channelsCountText.setText("1 / " + TvSeriesOneActivity.this.totalCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                TvSeriesOneActivity.this.hideLoadingIndicator();
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the screen. It picks the layout by device kind, wires key and focus navigation
     * between the category list and the grid, and preloads seriesCategories entry 0. The screen
     * therefore opens with the first server category both listed and selected, and all listeners
     * are attached before any user input.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // Logs the tablet flag and display metrics the layout choice depends on.
        Log.d("TvSeriesOneActivity", "onCreate: " + this.isTablet + " " + this.displayMetrics.densityDpi + " " + this.displayMetrics.density + " " + this.displayMetrics.widthPixels + " " + this.displayMetrics.heightPixels);
        this.uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // HomeActivity.isTvDevice, given the UI mode manager and screen density, picks the TV or
        // non-TV layout. The same test later picks the category adapter, the grid cell layout and
        // the dialog layouts, so all of them stay consistent.
        setContentView(HomeActivity.isTvDevice(this.uiModeManager, this.displayMetrics.densityDpi) ? R.layout.activity_tv_series_one_tv : R.layout.activity_tv_series_one);
        // Tablets get keep-screen-on and fullscreen flags and a hidden action bar and system UI;
        // other devices get only the two window flags.
        if (this.isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            this.rootLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The background drawable loads through Glide. Until it is ready, and when it fails or
            // is cleared, the root shows colorSettingBackground instead.
            Glide.with(this).load(Integer.valueOf(R.drawable.back1133)).into(new CustomTarget<Drawable>() {
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    TvSeriesOneActivity.this.rootLayout.setBackground(resource);
                }

                public void onLoadFailed(Drawable errorDrawable) {
                    TvSeriesOneActivity.this.rootLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneActivity.this, R.color.colorSettingBackground));
                }

                public void onLoadStarted(Drawable placeholder) {
                    TvSeriesOneActivity.this.rootLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneActivity.this, R.color.colorSettingBackground));
                }

                public void onLoadCleared(Drawable placeholder) {
                    TvSeriesOneActivity.this.rootLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneActivity.this, R.color.colorSettingBackground));
                }
            });
        } catch (Exception e) {
            // The same fallback colour applies when starting the load itself throws.
            this.rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        this.movieNameText = findViewById(R.id.movie_name_is);
        this.genreText = (TextView) findViewById(R.id.genre);
        this.ageText = findViewById(R.id.age);
        this.yearText = (TextView) findViewById(R.id.year);
        this.lengthText = findViewById(R.id.length);
        this.ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        this.directorText = (TextView) findViewById(R.id.director);
        this.actorsText = (TextView) findViewById(R.id.actors);
        this.descriptionText = (TextView) findViewById(R.id.description);
        this.posterImage = (ImageView) findViewById(R.id.poster);
        // Starts from an empty list; the grid is filled further down from category entry 0.
        this.seriesItems.clear();
        this.groupInfoLayout = (LinearLayout) findViewById(R.id.group_info_layout);
        this.channelsCategoryText = (TextView) findViewById(R.id.channels_category);
        this.categoryInitialized = false;
        this.lastEpisodeLayout = (RelativeLayout) findViewById(R.id.last_ep_layout);
        this.progressBar = (SeekBar) findViewById(R.id.series_progressBar);
        this.seasonEpisodeInfoText = (TextView) findViewById(R.id.season_episode_info_tv);
        // The watch-progress, episode and history stores are created per instance, unlike the
        // static favouritesStore.
        this.watchProgressStore = new WatchProgressStore(this);
        this.progressCalculator = new ProgressCalculator();
        this.episodeInfoStore = new EpisodeInfoStore(this);
        this.historyStore = new HistoryStore(this);
        // Created only when no earlier instance has made it, so all instances keep sharing the
        // first one.
        if (favouritesStore == null) {
            favouritesStore = new FavouritesStore(this);
        }
        // "no" skips the redraw: seriesAdapter and seriesGrid do not exist yet at this point, so
        // only AppData.favouriteIds is rebuilt.
        refreshFavourites("no");
        // Mode 2 is SOFT_INPUT_STATE_HIDDEN, which keeps the keyboard closed when the screen
        // opens.
        getWindow().setSoftInputMode(2);
        try {
            this.dateTimeText = (TextView) findViewById(R.id.vod_date_time);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            // Shows the clock at once; clockRunnable takes over after the first 20 seconds.
            this.dateTimeText.setText(simpleDateFormat.format(calendar.getTime()) + " | " + dateFormat.format(calendar.getTime()));
            new Handler().postDelayed(this.clockRunnable, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.horizontalScroll = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        this.sampleSelectionImage = (ImageView) findViewById(R.id.sample_selection_img);
        this.sampleImage = (ImageView) findViewById(R.id.sample_img);
        this.searchButton = (ImageView) findViewById(R.id.search_btn);
        this.sortButton = (Button) findViewById(R.id.sort_btn);
        // Search and sort start invisible. They appear 700 ms after focus moves right into the
        // grid, and the category list hides them again when it gains focus or changes selection.
        this.searchButton.setVisibility(View.INVISIBLE);
        this.sortButton.setVisibility(View.INVISIBLE);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                TvSeriesOneActivity.this.showSearchDialog();
            }
        });
        this.sortButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                TvSeriesOneActivity.this.showSortOptionsDialog();
            }
        });
        this.categoryList = (ListView) findViewById(R.id.cat_list);
        this.seriesGrid = (GridView) findViewById(R.id.vod_chan_list);
        this.channelsCountText = (TextView) findViewById(R.id.channels_count);
        // On back-key press (code 4, action down) in the grid, this sets categoryFocusPending,
        // scrolls the horizontal view left (17 is View.FOCUS_LEFT) and hides the info panel.
        // Returning false lets the press reach onKeyDown, which sees the flag and consumes it
        // instead of closing the activity.
        this.seriesGrid.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i != 4 || keyEvent.getAction() != 0) {
                    return false;
                }
                TvSeriesOneActivity.this.categoryFocusPending = true;
                TvSeriesOneActivity.this.horizontalScroll.setSmoothScrollingEnabled(true);
                TvSeriesOneActivity.this.horizontalScroll.arrowScroll(17);
                LinearLayout linearLayout = TvSeriesOneActivity.this.groupInfoLayout;
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.GONE);
                    return false;
                }
                return false;
            }
        });
        this.categoryList.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // On D-pad right press (code 22, action down) in the category list, focus moves to
                // the grid: the first cell is selected, the grid focused, the view scrolled right
                // (66 is View.FOCUS_RIGHT) and the info panel shown.
                if (i != 22 || keyEvent.getAction() != 0) {
                    return false;
                }
                try {
                    Log.d("TvSeriesOneActivity", "onKey: calls");
                    TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                    TvSeriesOneActivity.this.seriesGrid.requestFocus();
                    TvSeriesOneActivity.this.horizontalScroll.setSmoothScrollingEnabled(true);
                    TvSeriesOneActivity.this.horizontalScroll.arrowScroll(66);
                    if (TvSeriesOneActivity.this.groupInfoLayout != null) {
                        TvSeriesOneActivity.this.groupInfoLayout.setVisibility(View.VISIBLE);
                    }
                    // Search and sort show up 700 ms after the move, once both buttons are found.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ImageView imageView = TvSeriesOneActivity.this.searchButton;
                            if (imageView != null && TvSeriesOneActivity.this.sortButton != null) {
                                imageView.setVisibility(View.VISIBLE);
                                TvSeriesOneActivity.this.sortButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 700);
                    // After 500 ms, this starts the same debounced info request a grid selection
                    // would, for the cell just selected. If a chain is already polling, which
                    // sampleSelectionImage being visible marks, only lastGridTime moves, and that
                    // chain waits again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (TvSeriesOneActivity.this.sampleSelectionImage.getVisibility() == View.VISIBLE) {
                                    TvSeriesOneActivity.this.lastGridTime = SystemClock.uptimeMillis();
                                    return;
                                }
                                TvSeriesOneActivity.this.gridDelayDone = false;
                                new Handler().postDelayed(TvSeriesOneActivity.this.gridDelayRunnable, 100);
                                TvSeriesOneActivity.this.lastGridTime = SystemClock.uptimeMillis();
                                TvSeriesOneActivity.this.sampleSelectionImage.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                    // Returning false leaves the key to the list's own handling as well.
                    return false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return false;
                }
            }
        });
        // Gaining focus hides the info panel and both buttons, so they show only while the grid
        // side is active.
        this.categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View view, boolean z) {
                if (z) {
                    LinearLayout linearLayout = TvSeriesOneActivity.this.groupInfoLayout;
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.GONE);
                    }
                    TvSeriesOneActivity.this.searchButton.setVisibility(View.INVISIBLE);
                    TvSeriesOneActivity.this.sortButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Explicit focus links let D-pad left and right move between the category list and the
        // grid.
        this.categoryList.setNextFocusRightId(R.id.vod_chan_list);
        this.seriesGrid.setNextFocusLeftId(R.id.cat_list);
        if (HomeActivity.isTvDevice(this.uiModeManager, this.displayMetrics.densityDpi)) {
            ListView listView = this.categoryList;
            // The TV adapter and the plain string adapter show the same AppData.categories() rows.
            // List positions map to selectedCategoryIndex unchanged.
            listView.setAdapter(new CategoryAdapterTv2(this, AppData.categories()));
        } else {
            ListView listView = this.categoryList;
            listView.setAdapter(new StringListAdapter(this, AppData.categories()));
        }
        // Index 3 is the first server category, matching the preload of seriesCategories entry 0
        // below. The selection event this produces is the one categoryInitialized lets pass
        // without a reload.
        this.categoryList.requestFocus();
        this.categoryList.setSelection(3);
        if (HomeActivity.isTvDevice(this.uiModeManager, this.displayMetrics.densityDpi)) {
            // Each device kind gets its own poster cell layout; both adapters wrap seriesItems
            // directly.
            this.seriesAdapter = new SeriesGridAdapter(this, R.layout.category_text_item_android_tv_poster, this.seriesItems);
        } else {
            this.seriesAdapter = new SeriesGridAdapter(this, R.layout.category_text_item_box_poster, this.seriesItems);
        }
        try {
            // If AppData.seriesCategories is empty, get(0) throws before setAdapter runs; the
            // catch logs it.
            SeriesCategory category = AppData.seriesCategories.get(0);
            this.seriesItems.addAll(category.items);
            sortSeries(false);
            this.seriesAdapter.notifyDataSetChanged();
            this.seriesGrid.setAdapter(this.seriesAdapter);
            this.seriesGrid.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.totalCount = this.seriesItems.size();
            if (this.channelsCountText != null) {
                // The counter starts at "1 / total" even though currentPosition is still 0; the
                // first grid selection corrects it.
                this.channelsCountText.setText("1 / " + this.totalCount);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        this.categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every selection updates the header, with index 1 always reading "Favourite" instead
            // of its row label. After the first event, each selection also records the index and
            // starts or extends the category debounce, and any selection clears ignoreItemClick.
            public void onItemSelected(AdapterView<?> parent, View view, int i, long j) {
                try {
                    TvSeriesOneActivity.this.ignoreItemClick = false;
                    TextView textView = (TextView) view.findViewById(R.id.label);
                    if (textView != null && TvSeriesOneActivity.this.channelsCategoryText != null) {
                        if (i == 1) {
                            TvSeriesOneActivity.this.channelsCategoryText.setText("Group  |  Favourite");
                        } else {
                            TvSeriesOneActivity.this.channelsCategoryText.setText("Group  |  " + textView.getText().toString());
                        }
                    }
                    if (TvSeriesOneActivity.this.categoryInitialized) {
                        TvSeriesOneActivity.this.selectedCategoryIndex = i;
                        // While sampleImage is visible a chain is already polling, so only the
                        // timestamp moves. Otherwise a new chain starts 100 ms out, and
                        // sampleImage is shown; it marks the debounce as running until
                        // categoryDelayRunnable hides it.
                        if (TvSeriesOneActivity.this.sampleImage.getVisibility() == View.VISIBLE) {
                            TvSeriesOneActivity.this.lastCategoryTime = SystemClock.uptimeMillis();
                        } else {
                            TvSeriesOneActivity.this.categoryDelayDone = false;
                            new Handler().postDelayed(TvSeriesOneActivity.this.categoryDelayRunnable, 100);
                            TvSeriesOneActivity.this.lastCategoryTime = SystemClock.uptimeMillis();
                            TvSeriesOneActivity.this.sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    TvSeriesOneActivity.this.categoryInitialized = true;
                    TvSeriesOneActivity.this.searchButton.setVisibility(View.INVISIBLE);
                    TvSeriesOneActivity.this.sortButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.seriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens TvSeriesM3uDetailActivity with the series fields as extras, under request code
            // 7274, which onActivityResult matches. The click is skipped while a long press has
            // ignoreItemClick set.
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                try {
                    if (!TvSeriesOneActivity.this.ignoreItemClick) {
                        SeriesItem item = TvSeriesOneActivity.this.seriesItems.get(i);
                        Intent intent = new Intent(TvSeriesOneActivity.this, TvSeriesM3uDetailActivity.class);
                        intent.putExtra("seriesName", item.name);
                        intent.putExtra("seriesImage", item.imageUrl);
                        intent.putExtra("releaseDate", item.releaseDate);
                        intent.putExtra("seriesRating", item.rating);
                        intent.putExtra("youtube", item.youtubeLink);
                        intent.putExtra("series_stream_id", item.streamId);
                        TvSeriesOneActivity.this.startActivityForResult(intent, 7274);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.seriesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Picks a dialog by the kind of list shown: history offers to delete the entry, and
            // favourites or any other list offers a favourite action. It returns false, so
            // ignoreItemClick is what keeps a follow-up click from opening the detail screen; a
            // null item returns early with the flag still set.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long j) {
                final SeriesItem mItem;
                Button cancel_btn;
                TvSeriesOneActivity.this.ignoreItemClick = true;
                TvSeriesOneActivity tvSeriesOneActivity = TvSeriesOneActivity.this;
                final Dialog custom_dialog;
                final Dialog custom_dialog1;
                if (tvSeriesOneActivity.historyMode) {
                    mItem = tvSeriesOneActivity.seriesItems.get(i);
                    if (mItem == null) {
                        return false;
                    }
                    custom_dialog1 = new Dialog(TvSeriesOneActivity.this);
                    View dialog_view = TvSeriesOneActivity.this.getLayoutInflater().inflate(R.layout.app_history_dialog, null);
                    custom_dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    custom_dialog1.setContentView(dialog_view);
                    try {
                        custom_dialog1.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView dialog_Text = dialog_view.findViewById(R.id.history_text);
                    Button okay_btn = dialog_view.findViewById(R.id.dialog_yes);
                    cancel_btn = dialog_view.findViewById(R.id.dialog_no);
                    // The dialog cannot be cancelled with back, so the only ways out are the two
                    // buttons, and both clear ignoreItemClick.
                    custom_dialog1.setCancelable(false);
                    dialog_Text.setText(TvSeriesOneActivity.this.getResources().getString(R.string.do_you_want_to_delete) + mItem.name + TvSeriesOneActivity.this.getResources().getString(R.string.from_history));
                    custom_dialog = custom_dialog1;
                    okay_btn.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            try {
                                // Removes the entry by the same prefixed key it was stored under,
                                // then rebuilds the list from the store in reverse order, as
                                // category 2 loads it. The counter resets to "1 / total", for
                                // example "1 / 7" after removing one of eight.
                                TvSeriesOneActivity.this.historyStore.remove(AppConfig.serverMessage + mItem.streamId);
                                TvSeriesOneActivity.this.seriesItems.clear();
                                Vector<String> temp = TvSeriesOneActivity.this.historyStore.getAll();
                                for (int i = temp.size() - 1; i >= 0; i--) {
                                    String key = temp.get(i);
                                    try {
                                        if (key.startsWith(AppConfig.serverMessage)) {
                                            if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                                TvSeriesOneActivity.this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                                TvSeriesOneActivity.this.seriesGrid.invalidate();
                                TvSeriesOneActivity.this.categoryList.clearFocus();
                                try {
                                    TvSeriesOneActivity.this.currentPosition = 1;
                                    TvSeriesOneActivity.this.totalCount = TvSeriesOneActivity.this.seriesItems.size();
                                    if (TvSeriesOneActivity.this.channelsCountText != null) {
                                        TvSeriesOneActivity.this.channelsCountText.setText(TvSeriesOneActivity.this.currentPosition + " / " + TvSeriesOneActivity.this.totalCount);
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                // ignoreItemClick is cleared before dismissal, so later clicks
                                // open the detail screen again.
                                TvSeriesOneActivity.this.ignoreItemClick = false;
                                if (custom_dialog != null && custom_dialog.isShowing()) {
                                    custom_dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    cancel_btn.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            try {
                                TvSeriesOneActivity.this.ignoreItemClick = false;
                                if (custom_dialog != null && custom_dialog.isShowing()) {
                                    custom_dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    custom_dialog1.show();
                } else {
                    mItem = tvSeriesOneActivity.seriesItems.get(i);
                    if (mItem == null) {
                        return false;
                    }
                    custom_dialog1 = new Dialog(TvSeriesOneActivity.this);
                    View dialog_view1 = TvSeriesOneActivity.this.getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    custom_dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    custom_dialog1.setContentView(dialog_view1);
                    try {
                        custom_dialog1.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView dialog_Text1 = dialog_view1.findViewById(R.id.fav_text);
                    Button okay_btn1 = dialog_view1.findViewById(R.id.dialog_okay);
                    cancel_btn = dialog_view1.findViewById(R.id.dialog_cancel);
                    // Stored on the field; the button handlers below read it only when clicked.
                    TvSeriesOneActivity.this.selectedSeriesId = mItem.streamId;
                    final boolean isFavourite = TvSeriesOneActivity.this.favouritesMode;
                    custom_dialog1.setCancelable(false);
                    // In the favourites list the only action offered is removal.
                    if (isFavourite) {
                        dialog_Text1.setText(TvSeriesOneActivity.this.getResources().getString(R.string.do_you_want_to_remove) + mItem.name + TvSeriesOneActivity.this.getResources().getString(R.string.from_favourites));
                        okay_btn1.setText(TvSeriesOneActivity.this.getResources().getString(R.string.remove));

                        final Dialog finalCustom_dialog1 = custom_dialog1;
                        okay_btn1.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {
                                try {
                                    // After removal, both the grid and AppData.favouriteIds are
                                    // rebuilt from the store in its own order, with the usual
                                    // prefix and known-id filter.
                                    TvSeriesOneActivity.favouritesStore.remove(AppConfig.serverMessage + TvSeriesOneActivity.this.selectedSeriesId);
                                    TvSeriesOneActivity.this.seriesItems.clear();
                                    AppData.favouriteIds.clear();
                                    Vector<String> temp = TvSeriesOneActivity.favouritesStore.getAll();
                                    for (String key : temp) {
                                        try {
                                            if (key.startsWith(AppConfig.serverMessage)) {
                                                if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                                    TvSeriesOneActivity.this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                                    AppData.favouriteIds.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())).streamId);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d("TvSeriesOneActivity", "onClick: " + TvSeriesOneActivity.this.seriesItems.size());
                                    TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                                    TvSeriesOneActivity.this.seriesGrid.invalidate();
                                    TvSeriesOneActivity.this.categoryList.clearFocus();
                                    Toast.makeText(TvSeriesOneActivity.this.getBaseContext(), TvSeriesOneActivity.this.getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                    try {
                                        TvSeriesOneActivity.this.currentPosition = 1;
                                        TvSeriesOneActivity.this.totalCount = TvSeriesOneActivity.this.seriesItems.size();
                                        if (TvSeriesOneActivity.this.channelsCountText != null) {
                                            TvSeriesOneActivity.this.channelsCountText.setText(TvSeriesOneActivity.this.currentPosition + " / " + TvSeriesOneActivity.this.totalCount);
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Kept outside the try, so even a failed rebuild clears the flag
                                // and closes the dialog.
                                TvSeriesOneActivity.this.ignoreItemClick = false;
                                if (finalCustom_dialog1.isShowing()) {
                                    finalCustom_dialog1.dismiss();
                                }
                            }
                        });

                        cancel_btn.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {
                                try {
                                    TvSeriesOneActivity.this.ignoreItemClick = false;
                                    if (finalCustom_dialog1.isShowing()) {
                                        finalCustom_dialog1.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        custom_dialog1.show();
                    } else {
                        // The text and button label follow the series' membership when the dialog
                        // opens; the okay handler checks membership again when clicked.
                        Vector<String> temp1 = TvSeriesOneActivity.favouritesStore.getAll();
                        if (temp1.contains(AppConfig.serverMessage + TvSeriesOneActivity.this.selectedSeriesId)) {
                            dialog_Text1.setText(TvSeriesOneActivity.this.getResources().getString(R.string.do_you_want_to_remove) + mItem.name + TvSeriesOneActivity.this.getResources().getString(R.string.from_favourites));
                            okay_btn1.setText(TvSeriesOneActivity.this.getResources().getString(R.string.remove));
                        } else {
                            dialog_Text1.setText(TvSeriesOneActivity.this.getResources().getString(R.string.do_you_want_to_add) + mItem.name + TvSeriesOneActivity.this.getResources().getString(R.string.to_favourite));
                            okay_btn1.setText(TvSeriesOneActivity.this.getResources().getString(R.string.add));
                        }

                        final Dialog finalCustom_dialog11 = custom_dialog1;
                        okay_btn1.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {
                                Toast toast;
                                // Toggles favourite status: a stored key is removed and a missing
                                // one added. refreshFavourites("yes") then rebuilds
                                // AppData.favouriteIds and redraws the grid, while the list itself
                                // is not reloaded.
                                Vector<String> temp11 = TvSeriesOneActivity.favouritesStore.getAll();
                                if (temp11.contains(AppConfig.serverMessage + TvSeriesOneActivity.this.selectedSeriesId)) {
                                    TvSeriesOneActivity.favouritesStore.remove(AppConfig.serverMessage + TvSeriesOneActivity.this.selectedSeriesId);
                                    toast = Toast.makeText(TvSeriesOneActivity.this.getBaseContext(), TvSeriesOneActivity.this.getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG);
                                } else {
                                    TvSeriesOneActivity.favouritesStore.add(AppConfig.serverMessage + TvSeriesOneActivity.this.selectedSeriesId);
                                    toast = Toast.makeText(TvSeriesOneActivity.this.getBaseContext(), TvSeriesOneActivity.this.getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG);
                                }
                                toast.show();
                                TvSeriesOneActivity.this.refreshFavourites("yes");
                                TvSeriesOneActivity.this.ignoreItemClick = false;
                                if (finalCustom_dialog11.isShowing()) {
                                    finalCustom_dialog11.dismiss();
                                }
                            }
                        });

                        cancel_btn.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {
                                try {
                                    TvSeriesOneActivity.this.ignoreItemClick = false;
                                    if (finalCustom_dialog11.isShowing()) {
                                        finalCustom_dialog11.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        custom_dialog1.show();
                    }
                }
                return false;
            }
        });
        this.seriesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs the grid debounce the same way as the category list, then updates the counter.
            // For example, selecting index 4 with 20 items shows "5 / 20".
            public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                try {
                    if (TvSeriesOneActivity.this.sampleSelectionImage.getVisibility() == View.VISIBLE) {
                        TvSeriesOneActivity.this.lastGridTime = SystemClock.uptimeMillis();
                    } else {
                        TvSeriesOneActivity.this.gridDelayDone = false;
                        new Handler().postDelayed(TvSeriesOneActivity.this.gridDelayRunnable, 100);
                        TvSeriesOneActivity.this.lastGridTime = SystemClock.uptimeMillis();
                        TvSeriesOneActivity.this.sampleSelectionImage.setVisibility(View.VISIBLE);
                    }
                    try {
                        TvSeriesOneActivity.this.currentPosition = i + 1;
                        if (TvSeriesOneActivity.this.channelsCountText != null) {
                            TvSeriesOneActivity.this.channelsCountText.setText(TvSeriesOneActivity.this.currentPosition + " / " + TvSeriesOneActivity.this.totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A click loads the chosen category at once, without the 500 ms debounce, using the
            // same index scheme and branches as categoryDelayRunnable.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TvSeriesOneActivity.this.selectedCategoryIndex = position;
                    TvSeriesOneActivity.this.seriesItems.clear();
                    if (TvSeriesOneActivity.this.selectedCategoryIndex == 0) {
                        new AllSeriesTask().execute(new String[0]);
                    } else if (TvSeriesOneActivity.this.selectedCategoryIndex == 1) {
                        AppData.favouriteIds.clear();
                        TvSeriesOneActivity.this.historyMode = false;
                        TvSeriesOneActivity.this.favouritesMode = true;
                        Vector<String> temp = TvSeriesOneActivity.favouritesStore.getAll();
                        for (String key : temp) {
                            try {
                                if (key.startsWith(AppConfig.serverMessage)) {
                                    if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                        TvSeriesOneActivity.this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteIds.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())).streamId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                        TvSeriesOneActivity.this.seriesGrid.invalidate();
                        TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                    } else if (TvSeriesOneActivity.this.selectedCategoryIndex == 2) {
                        TvSeriesOneActivity.this.historyMode = true;
                        TvSeriesOneActivity.this.favouritesMode = false;
                        Vector<String> temp = TvSeriesOneActivity.this.historyStore.getAll();
                        for (int i = temp.size() - 1; i >= 0; i--) {
                            String key = temp.get(i);
                            try {
                                if (key.startsWith(AppConfig.serverMessage)) {
                                    if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                        TvSeriesOneActivity.this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TvSeriesOneActivity.this.seriesAdapter.notifyDataSetChanged();
                        TvSeriesOneActivity.this.seriesGrid.invalidate();
                        TvSeriesOneActivity.this.seriesGrid.setSelection(0);
                    } else {
                        new CategorySeriesTask().execute(new String[0]);
                    }
                    try {
                        TvSeriesOneActivity.this.totalCount = TvSeriesOneActivity.this.seriesItems.size();
                        if (TvSeriesOneActivity.this.channelsCountText != null) {
                            // The left number keeps the last grid position, as in
                            // categoryDelayRunnable.
                            TvSeriesOneActivity.this.channelsCountText.setText(TvSeriesOneActivity.this.currentPosition + " / " + TvSeriesOneActivity.this.totalCount);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        });
    }

    /**
     * A back press first clears a pending categoryFocusPending and consumes the press; otherwise
     * it finishes the activity. A key code equal to AppConfig.httpRedirectCode acts on the
     * selected cell like the favourites dialog, without asking. Every path except the consumed
     * back press also calls super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            if (this.categoryFocusPending) {
                this.categoryFocusPending = false;
                return true;
            }
            finish();
        } else if (keyCode == AppConfig.httpRedirectCode) {
            try {
                if (this.seriesItems != null && this.seriesGrid != null) {
                    // With no selected cell the position is -1, get throws, and the catch logs it.
                    SeriesItem mItem = this.seriesItems.get(this.seriesGrid.getSelectedItemPosition());
                    if (mItem != null) {
                        this.selectedSeriesId = mItem.streamId;
                        // In the favourites list the cell is removed and the list rebuilt, and
                        // elsewhere favourite status toggles. The toasts here use fixed English
                        // text, not the string resources the dialogs use.
                        if (this.favouritesMode) {
                            favouritesStore.remove(AppConfig.serverMessage + this.selectedSeriesId);
                            this.seriesItems.clear();
                            AppData.favouriteIds.clear();
                            Vector<String> temp = favouritesStore.getAll();
                            for (String key : temp) {
                                try {
                                    if (key.startsWith(AppConfig.serverMessage)) {
                                        if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                            this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteIds.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())).streamId);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.d("TvSeriesOneActivity", "onClick: " + this.seriesItems.size());
                            this.seriesAdapter.notifyDataSetChanged();
                            this.seriesGrid.invalidate();
                            this.categoryList.clearFocus();
                            Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            try {
                                this.currentPosition = 1;
                                this.totalCount = this.seriesItems.size();
                                if (this.channelsCountText != null) {
                                    this.channelsCountText.setText(this.currentPosition + " / " + this.totalCount);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            if (favouritesStore.getAll().contains(AppConfig.serverMessage + this.selectedSeriesId)) {
                                favouritesStore.remove(AppConfig.serverMessage + this.selectedSeriesId);
                                Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            } else {
                                favouritesStore.add(AppConfig.serverMessage + this.selectedSeriesId);
                                Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                            }
                            refreshFavourites("yes");
                        }
                    }
                }
            } catch (Exception e222) {
                e222.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reorders seriesItems in place by the sort saved under "stb_series_sort_Pref_name"; the
     * default, or any unknown value, leaves the load order. Collections.sort is stable, so items
     * the comparator calls equal keep their load order; a comparison that throws counts as equal.
     * updateUi redraws and selects the first cell, and false suits callers that redraw afterwards.
     */
    public final void sortSeries(boolean updateUi) {
        Comparator comparator;
        try {
            // Mode 0 is MODE_PRIVATE. The same file and key are written by the sort dialog.
            String sortType = getSharedPreferences("stb_series_sort_Pref", 0).getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            if (!sortType.equals("stb_series_sort_default")) {
                if (sortType.equals("stb_series_sort_latest")) {
                    Vector vector = this.seriesItems;
                    comparator = new Comparator() {
                        public final int compare(Object obj, Object obj2) {
                            SeriesItem seriesItem = (SeriesItem) obj;
                            SeriesItem seriesItem2 = (SeriesItem) obj2;
                            int i = 0;
                            try {
                                // Newest first. A missing date, or one that fails to parse, comes
                                // last.
                                i = StringUtils.compareDescMissingLast(StringUtils.parseAddedDate(seriesItem.addedDate), StringUtils.parseAddedDate(seriesItem2.addedDate));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return i;
                        }
                    };
                    // Both date comparisons go through StringUtils helpers, so only their results
                    // decide the order.
                    Collections.sort(vector, comparator);
                } else if (sortType.equals("stb_series_sort_rating")) {
                    Vector vector2 = this.seriesItems;
                    comparator = new Comparator() {
                        public final int compare(Object obj, Object obj2) {
                            SeriesItem seriesItem = (SeriesItem) obj;
                            SeriesItem seriesItem2 = (SeriesItem) obj2;
                            int i = 0;
                            try {
                                // Ratings compare as numbers, highest first; a missing or
                                // non-numeric rating comes last.
                                i = StringUtils.compareDescMissingLast(StringUtils.parseRating(seriesItem.rating), StringUtils.parseRating(seriesItem2.rating));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return i;
                        }
                    };
                    Collections.sort(vector2, comparator);
                } else if (sortType.equals("stb_series_sort_ascending")) {
                    Vector vector22 = this.seriesItems;
                    comparator = new Comparator() {
                        public final int compare(Object obj, Object obj2) {
                            SeriesItem seriesItem = (SeriesItem) obj;
                            SeriesItem seriesItem2 = (SeriesItem) obj2;
                            int i = 0;
                            try {
                                // A null name on either side compares as equal, so such items are
                                // not moved relative to the other item in that comparison.
                                if (!(seriesItem.name == null || seriesItem2.name == null)) {
                                    i = seriesItem.name.compareToIgnoreCase(seriesItem2.name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return i;
                        }
                    };
                    Collections.sort(vector22, comparator);
                } else if (sortType.equals("stb_series_sort_descending")) {
                    Vector vector3 = this.seriesItems;
                    comparator = new Comparator() {
                        public final int compare(Object obj, Object obj2) {
                            SeriesItem seriesItem = (SeriesItem) obj;
                            SeriesItem seriesItem2 = (SeriesItem) obj2;
                            int i = 0;
                            try {
                                if (!(seriesItem.name == null || seriesItem2.name == null)) {
                                    // Descending swaps the operands of the ascending comparison,
                                    // giving Z before A, case-insensitively.
                                    i = seriesItem2.name.compareToIgnoreCase(seriesItem.name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return i;
                        }
                    };
                    Collections.sort(vector3, comparator);
                }
            }
            // The grid is redrawn only on request: the load tasks and onCreate pass false, and the
            // sort dialog passes true.
            if (updateUi) {
                this.seriesAdapter.notifyDataSetChanged();
                this.seriesGrid.invalidate();
                this.seriesGrid.setSelection(0);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void attachBaseContext(Context base) {
        // The activity's resources, and so every getString here, come from the context
        // LocaleHelper.wrap returns.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    public void onDestroy() {
        // The flag is set before super, so the next clockRunnable run does not post itself again;
        // a run already queued still executes once.
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * The indicator is looked up each time; if the layout lacks it, the NullPointerException is
     * logged.
     */
    public void hideLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a search box with a TV or non-TV layout. Empty text shows a toast and keeps the dialog
     * open; otherwise the dialog closes, and filterSeries runs on the typed text.
     */
    public void showSearchDialog() {
        try {
            final Dialog custom_dialog = new Dialog(this);
            View view = HomeActivity.isTvDevice((UiModeManager) getSystemService(Context.UI_MODE_SERVICE), this.displayMetrics.densityDpi) ? getLayoutInflater().inflate(R.layout.series_search_dialog_tv, null) : getLayoutInflater().inflate(R.layout.series_search_dialog, null);
            final EditText search_et = view.findViewById(R.id.search_et);
            Button search_ok_button = view.findViewById(R.id.search_ok_button);
            Button search_cancel_button = view.findViewById(R.id.search_cancel_button);
            custom_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            custom_dialog.setContentView(view);
            try {
                custom_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            search_ok_button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    EditText editText = search_et;
                    // A null EditText skips the emptiness check and reaches filterSeries, which
                    // reads it anyway.
                    if (editText != null && editText.getText().toString().isEmpty()) {
                        Toast.makeText(TvSeriesOneActivity.this, TvSeriesOneActivity.this.getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (custom_dialog.isShowing()) {
                        custom_dialog.dismiss();
                    }
                    TvSeriesOneActivity.this.filterSeries(search_et.getText().toString());
                }
            });
            search_cancel_button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (custom_dialog.isShowing()) {
                        custom_dialog.dismiss();
                    }
                }
            });
            custom_dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Counterpart of hideLoadingIndicator for the same view; the load tasks call it from
     * onPreExecute.
     */
    public void showLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers five sort choices as checkboxes that act as a radio group. Clicking one unticks the
     * other four and saves its value with commit, which writes synchronously, before
     * sortSeries(true) re-sorts and redraws. The default choice only saves, so the grid keeps its
     * current order until its next load.
     */
    public final void showSortOptionsDialog() {
        try {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (HomeActivity.isTvDevice(this.uiModeManager, this.displayMetrics.densityDpi)) {
                dialog.setContentView(R.layout.sort_option_dialog_tv);
            } else {
                dialog.setContentView(R.layout.sort_option_dialog);
            }
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final CheckBox p1_checkbox = dialog.findViewById(R.id.p1_checkbox);
            CheckBox p2_checkbox = dialog.findViewById(R.id.p2_checkbox);
            CheckBox p3_checkbox = dialog.findViewById(R.id.p3_checkbox);
            CheckBox p4_checkbox = dialog.findViewById(R.id.p4_checkbox);
            CheckBox p5_checkbox = dialog.findViewById(R.id.p5_checkbox);
            // The saved value decides which box starts ticked; an unknown value leaves all five
            // clear.
            String sortType = getSharedPreferences("stb_series_sort_Pref", 0).getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            Log.d("TvSeriesOneActivity", "=>: " + sortType);
            if (sortType.equals("stb_series_sort_default")) {
                p1_checkbox.setChecked(true);
            } else if (sortType.equals("stb_series_sort_latest")) {
                p2_checkbox.setChecked(true);
            } else if (sortType.equals("stb_series_sort_rating")) {
                p3_checkbox.setChecked(true);
            } else if (sortType.equals("stb_series_sort_ascending")) {
                p4_checkbox.setChecked(true);
            } else if (sortType.equals("stb_series_sort_descending")) {
                p5_checkbox.setChecked(true);
            }
            // Final copies let the click listeners below reach the other boxes.
            final CheckBox p2_checkbox2 = p2_checkbox;
            final CheckBox p3_checkbox2 = p3_checkbox;
            final CheckBox p4_checkbox2 = p4_checkbox;
            final CheckBox p5_checkbox2 = p5_checkbox;
            p1_checkbox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    p2_checkbox2.setChecked(false);
                    p3_checkbox2.setChecked(false);
                    p4_checkbox2.setChecked(false);
                    p5_checkbox2.setChecked(false);
                    SharedPreferences.Editor editor = TvSeriesOneActivity.this.getSharedPreferences("stb_series_sort_Pref", 0).edit();
                    editor.putString("stb_series_sort_Pref_name", "stb_series_sort_default");
                    editor.commit();
                }
            });
            final CheckBox p1_checkbox2 = p1_checkbox;
            p2_checkbox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    p1_checkbox2.setChecked(false);
                    p3_checkbox2.setChecked(false);
                    p4_checkbox2.setChecked(false);
                    p5_checkbox2.setChecked(false);
                    SharedPreferences.Editor editor = TvSeriesOneActivity.this.getSharedPreferences("stb_series_sort_Pref", 0).edit();
                    editor.putString("stb_series_sort_Pref_name", "stb_series_sort_latest");
                    editor.commit();
                    TvSeriesOneActivity.this.sortSeries(true);
                }
            });
            final CheckBox p1_checkbox3 = p1_checkbox;
            p3_checkbox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    p1_checkbox3.setChecked(false);
                    p2_checkbox2.setChecked(false);
                    p4_checkbox2.setChecked(false);
                    p5_checkbox2.setChecked(false);
                    SharedPreferences.Editor editor = TvSeriesOneActivity.this.getSharedPreferences("stb_series_sort_Pref", 0).edit();
                    editor.putString("stb_series_sort_Pref_name", "stb_series_sort_rating");
                    editor.commit();
                    TvSeriesOneActivity.this.sortSeries(true);
                }
            });
            final CheckBox p1_checkbox4 = p1_checkbox;
            p4_checkbox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    p1_checkbox4.setChecked(false);
                    p2_checkbox2.setChecked(false);
                    p3_checkbox2.setChecked(false);
                    p5_checkbox2.setChecked(false);
                    SharedPreferences.Editor editor = TvSeriesOneActivity.this.getSharedPreferences("stb_series_sort_Pref", 0).edit();
                    editor.putString("stb_series_sort_Pref_name", "stb_series_sort_ascending");
                    editor.commit();
                    TvSeriesOneActivity.this.sortSeries(true);
                }
            });
            final CheckBox p1_checkbox5 = p1_checkbox;
            p5_checkbox.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    p1_checkbox5.setChecked(false);
                    p2_checkbox2.setChecked(false);
                    p3_checkbox2.setChecked(false);
                    p4_checkbox2.setChecked(false);
                    SharedPreferences.Editor editor = TvSeriesOneActivity.this.getSharedPreferences("stb_series_sort_Pref", 0).edit();
                    editor.putString("stb_series_sort_Pref_name", "stb_series_sort_descending");
                    editor.commit();
                    TvSeriesOneActivity.this.sortSeries(true);
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Searches the full AppData.seriesItems, not the current category, for names containing the
     * text, ignoring case; "dark", for example, matches "The Darkness". Both mode flags clear, so
     * a long press then offers a toggle. Empty text does nothing. No sort is applied and the grid
     * selection is not moved, but the counter shows "1 / n".
     */
    public final void filterSeries(String text) {
        if (text.length() != 0) {
            this.favouritesMode = false;
            this.historyMode = false;
            this.seriesItems.clear();
            for (SeriesItem vodModel : AppData.seriesItems) {
                if (vodModel.name.toLowerCase().contains(text.toLowerCase())) {
                    this.seriesItems.add(vodModel);
                }
            }
            this.seriesAdapter.notifyDataSetChanged();
            try {
                this.currentPosition = 1;
                this.totalCount = this.seriesItems.size();
                if (this.channelsCountText != null) {
                    this.channelsCountText.setText(this.currentPosition + " / " + this.totalCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the request queue on first use and keeps it on the activity. Each call queues one
     * POST to AppConfig.serverMessage + AppConfig.vodApiPath, with EpisodeDetailCallback for the
     * reply and ErrorListener for failures, both given the activity. gridDelayRunnable fills
     * requestParams right before calling it.
     */
    public static void fetchSeriesInfo(final TvSeriesOneActivity activity) {
        if (activity.requestQueue == null) {
            activity.requestQueue = RequestQueueFactory.newRequestQueue(activity);
        }
        activity.requestQueue.add(new StringPostRequest(activity, Request.Method.POST, AppConfig.serverMessage + AppConfig.vodApiPath, new EpisodeDetailCallback(activity), new ErrorListener(activity)));
    }

    /**
     * Rebuilds AppData.favouriteIds from the store, in its order, keeping only prefixed keys whose
     * id is in SeriesItem.seriesById. When the store is null, the ids are left as they are. The
     * grid is redrawn only when the argument equals "yes", ignoring case; any other string only
     * rebuilds.
     */
    public final void refreshFavourites(String updateUi) {
        try {
            if (favouritesStore != null) {
                AppData.favouriteIds.clear();
                Vector<String> temp = favouritesStore.getAll();
                for (String key : temp) {
                    try {
                        if (key.startsWith(AppConfig.serverMessage)) {
                            if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                AppData.favouriteIds.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())).streamId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // onCreate passes "no" because the adapter and grid are not created yet when it runs.
            if (updateUi.equalsIgnoreCase("yes")) {
                StringBuilder sb = new StringBuilder();
                sb.append("updateFavouriteChIdsList: called... ");
                sb.append(AppData.favouriteIds.size());
                Log.d("TvSeriesOneActivity", sb.toString());
                this.seriesAdapter.notifyDataSetChanged();
                this.seriesGrid.invalidate();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void onActivityResult(int req, int res, Intent intent) {
        // Only request code 7274, set by the grid click, is handled here; other codes only re-hide
        // the system UI below.
        super.onActivityResult(req, res, intent);
        Log.d("TvSeriesOneActivity", "onActivityResult req=" + req + ", res=" + res);
        if (req == 7274) {
            try {
                // In the favourites list, the grid is rebuilt from the store, so it matches the
                // store after the detail screen returns. Elsewhere only the favourite ids and the
                // grid cells are refreshed.
                if (this.favouritesMode) {
                    this.seriesItems.clear();
                    AppData.favouriteIds.clear();
                    Vector<String> temp = favouritesStore.getAll();
                    for (String key : temp) {
                        try {
                            if (key.startsWith(AppConfig.serverMessage)) {
                                if (SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())) != null) {
                                    this.seriesItems.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteIds.add(SeriesItem.seriesById.get(key.substring(AppConfig.serverMessage.length())).streamId);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("TvSeriesOneActivity", "onClick: " + this.seriesItems.size());
                    this.seriesAdapter.notifyDataSetChanged();
                    this.seriesGrid.invalidate();
                    this.categoryList.clearFocus();
                    try {
                        this.currentPosition = 1;
                        this.totalCount = this.seriesItems.size();
                        if (this.channelsCountText != null) {
                            this.channelsCountText.setText(this.currentPosition + " / " + this.totalCount);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else {
                    refreshFavourites("yes");
                }
                try {
                    // The panel is hidden and its progress zeroed first, so it stays hidden unless
                    // both saved values are non-empty.
                    this.lastEpisodeLayout.setVisibility(View.GONE);
                    this.progressBar.setPadding(0, 0, 0, 0);
                    this.progressBar.setProgress(0);
                    String continueSeason = this.episodeInfoStore.getLastSeason(this.currentSeriesId);
                    String continueEpisode = this.episodeInfoStore.getLastEpisode(this.currentSeriesId);
                    if (continueSeason != null && !continueSeason.isEmpty() && continueEpisode != null && !continueEpisode.isEmpty()) {
                        this.lastEpisodeLayout.setVisibility(View.VISIBLE);
                        try {
                            // Pads values below 10 with a zero: season "3" and episode "12" give
                            // "S03E12". Non-numeric text makes parseInt throw; the catch logs it,
                            // and the panel stays visible with its old text.
                            this.seasonEpisodeInfoText.setText("S" + (Integer.parseInt(continueSeason) < 10 ? "0" + continueSeason : continueSeason) + "E" + (Integer.parseInt(continueEpisode) < 10 ? "0" + continueEpisode : continueEpisode));
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        try {
                            // The key is plain concatenation: series "100", season "3" and episode
                            // "12" give "100312".
                            String key = this.currentSeriesId + continueSeason + continueEpisode;
                            Log.d("TvSeriesOneActivity", "getView: " + key);
                            if (this.watchProgressStore != null) {
                                if (this.watchProgressStore.getKeys().contains(key)) {
                                    // Position and duration are stored as strings and parsed as
                                    // long; progressCalculator turns them into the bar value. An
                                    // unknown key leaves the bar at 0.
                                    long position = Long.parseLong(this.watchProgressStore.getPosition(key));
                                    long duration = Long.parseLong(this.watchProgressStore.getDuration(key));
                                    int calculatedProgress = this.progressCalculator.calculate(position, duration);
                                    this.progressBar.setProgress(calculatedProgress);
                                } else {
                                    this.progressBar.setProgress(0);
                                }
                            }
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            } catch (Exception e6) {
                e6.printStackTrace();
            }
        }
        // Runs for every request code, so the system UI is hidden again whenever any started
        // activity returns.
        HomeActivity.hideSystemUi(this);
    }
}
