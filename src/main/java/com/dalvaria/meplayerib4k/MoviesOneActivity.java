/*
 * Shows a two-pane video-on-demand browser: a category list on the left and a poster grid on the
 * right. Both panes work from the static movieList Vector, which is cleared and refilled on each
 * category change, search or favourite edit before movieAdapter is notified. Category positions 0,
 * 1 and 2 mean all items, favourites and history, and later positions map to AppData.vodCategories
 * at position - 3. Favourite and history entries are stored as AppConfig.serverMessage followed by
 * a vodId and resolved through VodItem.itemsById. Category and grid selections are debounced by
 * polling runnables that act once 500 ms pass without a new selection. A click posts get_vod_info,
 * parses the reply in loadMovieInfo and opens MoviesOneSingleActivity with request code 7274,
 * whose return refreshes favourites and the watch-progress bar.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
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
import android.view.LayoutInflater;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import androidx.core.content.ContextCompat;
import app.locale.LocaleHelper;

import app.util.StringUtils;
import app.network.request.queue.RequestQueueFactory;

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.MovieDetailCallback;
import app.settings.ErrorListener;
import app.settings.ProgressCalculator;
import app.settings.StringListAdapter;
import app.settings.StringPostRequest;
import app.settings.adapters.CategoryAdapterTv2;
import app.settings.adapters.VodGridAdapter;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.storage.WatchProgressStore;
import app.settings.model.VodCategory2;
import app.settings.model.VodItem;

import com.matrix.store4k.R;
import com.android.volley.Request;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all screen state in public fields so the anonymous listeners, the two load tasks and the
 * static helpers at the end of the class can reach it. Most callbacks wrap their work in try/catch
 * and only print the stack trace, so a failure part-way leaves the views in whatever state they
 * had reached at that point.
 */
public class MoviesOneActivity extends AppCompatActivity {
    /**
     * Static, so one list is shared by every instance and outlives each one. onCreate clears it,
     * and each handler that changes the category clears it before starting a load, because the
     * load tasks and the lock dialog only append to it.
     */
    public static Vector<VodItem> movieList = new Vector<VodItem>();
    /**
     * Created in onCreate only while null, so later instances of the activity reuse the same
     * store. Keys in it are AppConfig.serverMessage followed by a vodId.
     */
    public static FavouritesStore favourites = null;
    public VodGridAdapter movieAdapter;
    public TextView countText;
    /**
     * Size of movieList at the last load or rebuild, shown as the right half of the "position /
     * total" text in countText.
     */
    public int totalCount;
    public ListView categoryList;
    public GridView movieGrid;
    public TextView movieNameText, genreText, ageText, lengthText, dateTimeText, yearText;
    public TextView directorText, actorsText, descriptionText, categoryLabel;
    public ImageView posterView;
    public LinearLayout groupInfoLayout;
    /**
     * One-based index of the selected grid cell, shown as the left half of the counter. Grid
     * selection sets it to the adapter position plus one, and list rebuilds reset it to 1.
     */
    public int position = 0;
    /**
     * Category-list position last chosen: 0 all items, 1 favourites, 2 history, and 3 upward index
     * AppData.vodCategories at categoryIndex - 3. It is also sent to the detail screen as the
     * catIndex extra.
     */
    public int categoryIndex;
    public HistoryStore historyStore;
    /**
     * At most one of historyMode and favouritesMode is true, since every branch that sets one
     * clears the other. They decide which dialog a long press opens and how onKeyDown and
     * onActivityResult rebuild the list.
     */
    public boolean historyMode = false;
    /**
     * Set by a long press so that the item click the grid may still deliver afterwards does not
     * open the detail screen. It is cleared by the dialog buttons and by any new category
     * selection.
     */
    public boolean longPressActive = false;
    /**
     * Set in onDestroy; clockUpdater stops reposting itself once it is true.
     */
    public boolean destroyed;
    public boolean isTablet;
    public boolean favouritesMode = false;
    /**
     * vodId of the item last targeted by a long press or by the favourite key. The favourite
     * dialog buttons read this field when clicked, not the item captured when the dialog opened.
     */
    public String selectedId="";
    /**
     * Passed to StringUtils.displayLog in onCreate together with the default display; its
     * densityDpi then feeds every HomeActivity.isTvDevice check that picks TV or phone layouts.
     */
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;
    public RelativeLayout topLayout;
    public RatingBar ratingBar;
    public HorizontalScrollView scrollView;
    public ImageView searchButton;
    public Button sortButton;
    /**
     * sampleShown ends the polling loop in showSampleRunnable. scrollingToMenu is set by the
     * grid's back-key listener so that onKeyDown consumes that back press instead of finishing.
     */
    public boolean sampleShown, scrollingToMenu;
    public ImageView sampleImage;
    /**
     * Uptime of the latest category selection while the category debounce is pending. Each new
     * selection moves it forward and so delays the load.
     */
    public long focusTime;
    /**
     * Plays the same role for the grid's detail debounce that sampleShown plays for the category
     * debounce.
     */
    public boolean detailRequested;
    public ImageView sampleSelectionImage;
    /**
     * False until the first category-list selection event has been seen. That first event only
     * updates the header label, so the category already loaded in onCreate is not loaded a second
     * time.
     */
    public boolean firstSelectionDone;
    /**
     * Uptime of the latest grid selection, compared against 500 ms in fetchDetailsRunnable.
     */
    public long lastSelectTime;
    /**
     * WatchProgressStore queried in onActivityResult for a saved position and duration under
     * streamKey.
     */
    public WatchProgressStore imageLoader;
    /**
     * Hidden at start and shown by onActivityResult only when the returning title has saved
     * progress, with the bar set to the percentage from progressCalculator.
     */
    public RelativeLayout movieProgressLayout;
    public SeekBar movieProgressBar;
    public ProgressCalculator progressCalculator;
    /**
     * Title of the item last clicked or detail-requested. It is the key into the watch-progress
     * store when the detail screen returns.
     */
    public String streamKey;
    /**
     * Debounces category changes. Posted 100 ms after a selection, it reposts itself every 100 ms
     * until more than 500 ms of uptime have passed since focusTime, then loads categoryIndex.
     * Example: selections at 0 ms and 300 ms give checks at about 100, 200 and so on, and the load
     * runs on the first check past 800 ms, near 900 ms. While sampleImage is visible a new
     * selection only moves focusTime, so only one loop is ever running.
     */
    public Runnable showSampleRunnable = new Runnable() {
        @Override
        public void run() {
            //If we waited 0.5 seconds since the last focus
            try {
                if ((SystemClock.uptimeMillis() - focusTime) > 500) {
                    //Remember that we showed the sample;
                    sampleShown = true;
                    //Hide the sample
                    sampleImage.setVisibility(View.GONE);
                    //Load the selected category
                    try {
                        // Cleared before every branch because LoadAllMoviesTask, LoadCategoryTask
                        // and the lock dialog append to the list rather than replace it.
                        movieList.clear();
                        // The adapter is normally built in onCreate. This fallback uses the phone
                        // cell layout.
                        if (movieAdapter == null)
                            movieAdapter = new VodGridAdapter(MoviesOneActivity.this, R.layout.category_text_item95, movieList);

                        if (categoryIndex == 0) {
                            // The task also clears both mode flags when it finishes.
                            new LoadAllMoviesTask().execute();
                        } else if (categoryIndex == 1) {
                            // Favourite ids are rebuilt alongside the list so AppData.favouriteIds
                            // matches what the grid shows.
                            AppData.favouriteIds.clear();
                            historyMode = false;
                            favouritesMode = true;
                            // Only entries with the current server prefix are used. An entry equal
                            // to AppConfig.serverMessage + "42" is looked up as itemsById key
                            // "42", and ids with no loaded item are skipped.
                            for (String chId : favourites.getAll()) {
                                try {
                                    if (chId.startsWith(AppConfig.serverMessage)) {
                                        if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                            movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteIds.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())).vodId);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Favourites keep the store's order and are not passed through
                            // sortMovies. The grid is redrawn and moved to its first cell.
                            movieAdapter.notifyDataSetChanged();
                            movieGrid.invalidate();
                            movieGrid.setSelection(0);
                        } else {
                            if (categoryIndex == 2) {
                                historyMode = true;
                                favouritesMode = false;
                                try {
                                    Vector<String> history = historyStore.getAll();
                                    // Walks the history from its last entry to its first, so
                                    // entries later in the store appear first in the grid.
                                    for (int i = history.size() - 1; i >= 0; i--) {
                                        String chId = history.get(i);
                                        if (chId.startsWith(AppConfig.serverMessage)) {
                                            if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                                movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                movieAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                movieGrid.setSelection(0);
                            } else {
                                historyMode = false;
                                favouritesMode = false;
                                // Positions from 3 onward index vodCategories with an offset of 3,
                                // so position 3 shows vodCategories[0] and position 5 shows
                                // vodCategories[2].
                                VodCategory2 c = AppData.vodCategories.get(categoryIndex - 3);
                                // Any category whose lower-cased name contains adult goes through
                                // the PIN dialog, which fills the list itself when the PIN
                                // matches.
                                if (c.name.toLowerCase().contains("adults") || c.name.toLowerCase().contains("adult")) {
                                    showLockDialog(c);
                                } else {
                                    new LoadCategoryTask(c).execute();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning here skips the counter update below.
                        return;
                    }
                    try {
                        // The count is taken at once, so for the task and PIN branches it is the
                        // size of the just-cleared list; the tasks and the PIN dialog write the
                        // counter again when they add items.
                        totalCount = movieList.size();
                        if (countText != null)
                            countText.setText("" + position + " / " + totalCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!sampleShown) {
                    //Wait again
                    new Handler().postDelayed(showSampleRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Debounces grid selection the same way: once more than 500 ms have passed since
     * lastSelectTime, it builds get_vod_info parameters for the selected cell and calls
     * sendRequest. Unlike a click it does not open the detail screen itself; sendRequest attaches
     * a MovieDetailCallback and an ErrorListener to the request.
     */
    public Runnable fetchDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                //If we waited 0.5 seconds since the last focus
                if ((SystemClock.uptimeMillis() - lastSelectTime) > 500) {
                    //Remember that we requested the detail
                    detailRequested = true;
                    //Hide the selection sample
                    sampleSelectionImage.setVisibility(View.GONE);
                    try {
                        if (movieGrid != null && movieList != null) {
                            // getSelectedItemPosition returns -1 when nothing is selected;
                            // Vector.get then throws and the catch below ends this attempt.
                            int position = movieGrid.getSelectedItemPosition();
                            VodItem item = movieList.get(position);
                            if (item != null) {
                                streamKey = item.title;
                                //call get_vod_info api here
                                requestParams = new HashMap<String, String>();
                                requestParams.clear();
                                requestParams.put("username", AppConfig.iboDomain);
                                requestParams.put("password", AppConfig.macAddress);
                                requestParams.put("action", "get_vod_info");
                                requestParams.put("vod_id", item.vodId);
                                sendRequest(MoviesOneActivity.this);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!detailRequested) {
                    //Wait again
                    new Handler().postDelayed(fetchDetailsRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Shared by the click path and the detail debounce; only the last assignment before a request
     * is sent is what that request carries.
     */
    public HashMap<String, String> requestParams;
    /**
     * Created lazily by sendRequest and reused after that; loadMovieInfo builds its own queue on
     * each call instead.
     */
    public RequestQueue requestQueue;
    /**
     * Detail fields written by loadMovieInfo and copied into the detail intent. Keys absent from a
     * reply become n/a, and the backdrop falls back to the text null.
     */
    public String movieImage = "", movieGenre = "", moviePlot = "", movieCast = "", movieRating = "",
            movieDirector = "", releaseDate = "", duration = "", extraText = "", youtubeTrailer = "",
            backdropPath = "";
    /**
     * Writes the time and long date into dateTimeText, in the form HH:mm | weekday, day. month
     * year, and reposts itself every 20 s until destroyed is set. No Locale is passed, so the
     * formats use the default locale.
     */
    public Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat datePattern = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeText != null)
                    dateTimeText.setText(dateFormat.format(calendar.getTime()) + " | " + datePattern.format(calendar.getTime()));
                if (!destroyed)
                    new Handler().postDelayed(clockUpdater, 20000L);
            } catch (Exception e) {
                Log.d("Dorin", "Exception in setTime");
            }
        }
    };

    /**
     * Static and given the activity explicitly. It creates the activity's queue on first use and
     * posts to AppConfig.serverMessage + AppConfig.liveApiPath, with a MovieDetailCallback for the
     * reply and an ErrorListener for failures.
     */
    public static void sendRequest(final MoviesOneActivity o) {
        if (o.requestQueue == null) {
            o.requestQueue = RequestQueueFactory.newRequestQueue(o);
        }
        StringPostRequest request = new StringPostRequest(o, Request.Method.POST, AppConfig.serverMessage + AppConfig.liveApiPath, new MovieDetailCallback(o), new ErrorListener(o));
        o.requestQueue.add(request);
    }

    /**
     * Case-insensitive substring match over AppData.vodItems, whatever category is shown. An empty
     * constraint leaves the list untouched.
     */
    public final void filterMovies(final String constraint) {
        if (constraint.length() != 0) {
            movieList.clear();
            // Matches titles only and ignores historyMode and favouritesMode, so a search started
            // from the favourites or history tab still runs over every item.
            for (VodItem item : AppData.vodItems) {
                if (item.title.toLowerCase().contains(constraint.toLowerCase()))
                    movieList.add(item);
            }
            // Results are not sorted and keep the order of AppData.vodItems.
            movieAdapter.notifyDataSetChanged();
            try {
                // The counter restarts at the first cell: a query matching 12 titles shows 1 / 12.
                this.position = 1;
                totalCount = movieList.size();
                if (countText != null)
                    countText.setText("" + this.position + " / " + totalCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds AppData.favouriteIds from the favourites store without touching movieList. Passing
     * yes, in any letter case, also redraws the grid; onCreate passes no because the adapter does
     * not exist yet at that point.
     */
    public final void refreshFavourites(String notify) {
        try {
            if (favourites != null) {
                AppData.favouriteIds.clear();
                // Same prefix rule as the category handlers: entries of another server prefix, or
                // whose id has no loaded item, are left out.
                for (String chId : favourites.getAll()) {
                    try {
                        if (chId.startsWith(AppConfig.serverMessage)) {
                            if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                AppData.favouriteIds.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())).vodId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (notify.equalsIgnoreCase("yes")) {
                Log.d("MoviesOneActivity", "updateFavouriteChIdsList: called... "+ AppData.favouriteIds.size());
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StringUtils.logEvent("onActivityResult req=", requestCode, ", res=", resultCode, "MoviesOneActivity");
        if (requestCode == 7274) {
            try {
                if (favouritesMode) {
                    if (MoviesOneActivity.favourites != null) {
                        // In favourites mode the grid is itself the favourites list, so it is
                        // rebuilt from the store and an item removed on the detail screen
                        // disappears here.
                        movieList.clear();
                        AppData.favouriteIds.clear();
                        for (String chId : MoviesOneActivity.favourites.getAll()) {
                            try {
                                if (chId.startsWith(AppConfig.serverMessage)) {
                                    if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                        movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteIds.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())).vodId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        movieAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        categoryList.clearFocus();
                        try {
                            // After the rebuild the counter restarts at 1 / n.
                            position = 1;
                            totalCount = movieList.size();
                            if (countText != null)
                                countText.setText("" + position + " / " + totalCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Outside favourites mode only the ids and the redraw are needed; the grid
                        // keeps its current items.
                        refreshFavourites("yes");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (imageLoader != null) {
                        // The store is keyed by title, matching streamKey set on click or by the
                        // detail debounce. Position and duration are saved as strings and parsed
                        // as longs; a non-numeric value throws, the catch below runs and the bar
                        // keeps its previous state. A title with no saved entry zeroes and hides
                        // the bar.
                        if (imageLoader.getKeys().contains(streamKey)) {
                            String position = imageLoader.getPosition(streamKey);
                            String duration = imageLoader.getDuration(streamKey);
                            int percent = progressCalculator.calculate(Long.parseLong(position), Long.parseLong(duration));
                            movieProgressBar.setProgress(percent);
                            movieProgressLayout.setVisibility(View.VISIBLE);
                        } else {
                            movieProgressBar.setProgress(0);
                            movieProgressLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        HomeActivity.hideSystemUi(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes from a boolean resource, so its value follows the resource qualifiers of the
        // device.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        Log.d("MoviesOneActivity", StringUtils.displayLog(getWindowManager().getDefaultDisplay(), displayMetrics,
                "onCreate: ").append(isTablet).append(" ").append(displayMetrics.densityDpi).append(" ")
                .append(displayMetrics.density).append(" ").append(displayMetrics.widthPixels).append(" ")
                .append(displayMetrics.heightPixels).toString());
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // HomeActivity.isTvDevice decides between the TV and phone layouts from the UI mode and
        // screen density; the same test later picks the adapters and the dialog layouts.
        setContentView(HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? R.layout.activity_movies_one_tv : R.layout.activity_movies_one);
        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // The background image is loaded with both Glide caches turned off. The fallback
            // colour is shown while it loads and again if loading fails.
            Glide.with(MoviesOneActivity.this)
                    .load(Integer.valueOf(R.drawable.back1133))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            topLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            // do nothing
                        }
                    });
        } catch (Exception e) {
            // If Glide throws while the request is being set up, the plain colour is applied
            // directly.
            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        movieNameText = findViewById(R.id.movie_name_is);
        genreText = findViewById(R.id.genre);
        ageText = findViewById(R.id.age);
        yearText = findViewById(R.id.year);
        lengthText = findViewById(R.id.length);
        ratingBar = findViewById(R.id.rating_bar);
        directorText = findViewById(R.id.director);
        actorsText = findViewById(R.id.actors);
        descriptionText = findViewById(R.id.description);
        posterView = findViewById(R.id.poster);
        // Clears items a previous instance left in the static list.
        movieList.clear();
        firstSelectionDone = false;
        categoryLabel = findViewById(R.id.channels_category);
        groupInfoLayout = findViewById(R.id.group_info_layout);
        imageLoader = new WatchProgressStore(this);
        movieProgressLayout = findViewById(R.id.movie_progress_layout);
        movieProgressBar = findViewById(R.id.movie_progressBar);
        // The bar's padding is removed and its layout hidden until onActivityResult finds saved
        // progress for the returning title.
        movieProgressBar.setPadding(0, 0, 0, 0);
        movieProgressLayout.setVisibility(View.GONE);
        progressCalculator = new ProgressCalculator();
        // Both branches make the window fullscreen and keep the screen on; tablets also hide the
        // action bar and the system bars.
        if (isTablet) {
            // Keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Fullscreen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            //hide action bar
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            // Fullscreen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The first clock text is written here, and clockUpdater takes over after 20 s.
        try {
            dateTimeText = findViewById(R.id.vod_date_time);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat datePattern = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            dateTimeText.setText(dateFormat.format(calendar.getTime()) + " | " + datePattern.format(calendar.getTime()));
            new Handler().postDelayed(clockUpdater, 20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        sampleSelectionImage = findViewById(R.id.sample_selection_img);
        sampleImage = findViewById(R.id.sample_img);
        scrollView = findViewById(R.id.hor_scroll_view);
        searchButton = findViewById(R.id.search_btn);
        sortButton = findViewById(R.id.sort_btn);
        // Search and sort stay hidden until focus moves from the category list into the grid.
        searchButton.setVisibility(View.INVISIBLE);
        sortButton.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSortDialog(MoviesOneActivity.this);
            }
        });
        // The static store is created once and then kept for later instances.
        if (favourites == null) {
            favourites = new FavouritesStore(this);
        }
        historyStore = new HistoryStore(MoviesOneActivity.this);
        // Fills AppData.favouriteIds before the adapter exists, so no redraw is asked for.
        refreshFavourites("no");
        categoryList = findViewById(R.id.cat_list);
        movieGrid = findViewById(R.id.vod_chan_list);
        countText = findViewById(R.id.channels_count);
        // Back while the grid has focus scrolls the screen to the category list and hides the
        // group info. Returning false lets the press go on to onKeyDown, which sees
        // scrollingToMenu and consumes it, so this press does not close the activity.
        movieGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    scrollingToMenu = true;
                    scrollView.setSmoothScrollingEnabled(true);
                    scrollView.arrowScroll(View.FOCUS_LEFT);
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                try {
                    // Moving right from the category list selects the first cell, gives the grid
                    // focus and scrolls the panes. It returns false so the default key handling
                    // still runs as well.
                    if (i == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        Log.d("MoviesOneActivity", "onKey: calls");
                        movieGrid.setSelection(0);
                        movieGrid.requestFocus();
                        scrollView.setSmoothScrollingEnabled(true);
                        scrollView.arrowScroll(View.FOCUS_RIGHT);
                        //schedule to show options
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (searchButton != null && sortButton != null) {
                                    searchButton.setVisibility(View.VISIBLE);
                                    sortButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 700);
                        if (groupInfoLayout != null) {
                            groupInfoLayout.setVisibility(View.VISIBLE);
                        }
                        //details part
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (sampleSelectionImage.getVisibility() == View.VISIBLE) {
                                        // Update the last focus time
                                        lastSelectTime = SystemClock.uptimeMillis();
                                    } else {
                                        detailRequested = false;
                                        new Handler().postDelayed(fetchDetailsRunnable, 100);
                                        //update focustime
                                        lastSelectTime = SystemClock.uptimeMillis();
                                        //show sample image
                                        sampleSelectionImage.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Whenever the category list gains focus, the info panel and both option buttons are
        // hidden again; losing focus changes nothing.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (groupInfoLayout != null)
                        groupInfoLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Explicit focus links let the D-pad move between the two panes.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        movieGrid.setNextFocusLeftId(R.id.cat_list);
        // Both adapters get AppData.getCategories(); the listeners below treat its rows 0, 1 and 2
        // as all items, favourites and history.
        categoryList.setAdapter((HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) ? new CategoryAdapterTv2(this, AppData.getCategories()) : new StringListAdapter(this, AppData.getCategories()));
        categoryList.requestFocus();
        // Position 3 is the first server category, vodCategories[0], which is exactly what the
        // block below loads into the grid.
        categoryList.setSelection(3);
        movieAdapter = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? new VodGridAdapter(this, R.layout.category_text_item_androidtv, movieList) : new VodGridAdapter(this, R.layout.category_text_item95, movieList);

        try {
            movieList.clear();
            // Initial content is the first server category, sorted by the saved preference. If
            // vodCategories is empty, get(0) throws before setAdapter and the grid is left without
            // an adapter.
            VodCategory2 c = AppData.vodCategories.get(0);
            movieList.addAll(c.items);
            sortMovies(false);
            movieAdapter.notifyDataSetChanged();
            movieGrid.setAdapter(movieAdapter);
            movieGrid.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            totalCount = movieList.size();
            if (countText != null)
                countText.setText("1 / " + totalCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Updates the header label on every selection but starts the debounced load only from the
        // second event on. Position 1 is labelled Favourite whatever the row text says; other rows
        // use their label text.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                try {
                    longPressActive = false;
                    TextView textView = view.findViewById(R.id.label);
                    if (textView != null) {
                        if (categoryLabel != null) {
                            if (position == 1)
                                categoryLabel.setText("Group  |  Favourite");
                            else
                                categoryLabel.setText("Group  |  " + textView.getText().toString());
                        }
                    }
                    if (firstSelectionDone) {
                        // Remember the category
                        categoryIndex = position;
                        // Are we still showing the sample for the previous item ?
                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            // Update the focus time to now
                            focusTime = SystemClock.uptimeMillis();
                        } else {
                            // No, the sample was already shown
                            sampleShown = false;
                            // Display it
                            new Handler().postDelayed(showSampleRunnable, 100);
                            // Set the focus time to now
                            focusTime = SystemClock.uptimeMillis();
                            // Show the sample
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    firstSelectionDone = true;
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
        // A click asks the server for the item's details and opens the detail screen through
        // loadMovieInfo. requestParams is set first because that request's getParams reads the
        // field when it is sent. Clicks do nothing while longPressActive is set.
        movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (!longPressActive) {
                        VodItem m = movieList.get(position);
                        streamKey = m.title;
                        //call get_vod_info api here
                        requestParams = new HashMap<String, String>();
                        requestParams.clear();
                        requestParams.put("username", AppConfig.iboDomain);
                        requestParams.put("password", AppConfig.macAddress);
                        requestParams.put("action", "get_vod_info");
                        requestParams.put("vod_id", m.vodId);
                        loadMovieInfo(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returning false means the grid may still deliver a click after the long press;
        // longPressActive turns that click into a no-op. In history mode the dialog offers removal
        // from history; otherwise it offers adding or removing a favourite.
        movieGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressActive = true;
                Button dialog_no;
                View.OnClickListener onClickListener;
                final Dialog dialog;
                if (historyMode) {
                    final VodItem m = movieList.get(position);
                    // A null entry leaves the press unhandled and shows no dialog.
                    if (m == null)
                        return false;   // event not handled
                    dialog = new Dialog(MoviesOneActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.app_history_dialog, null);
                    dialog.requestWindowFeature(1);
                    dialog.setContentView(convertView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView history_text = convertView.findViewById(R.id.history_text);
                    Button dialog_yes = convertView.findViewById(R.id.dialog_yes);
                    dialog_no = convertView.findViewById(R.id.dialog_no);
                    dialog.setCancelable(false);
                    // The message is built from two string resources with the item title between
                    // them.
                    history_text.setText(getResources().getString(R.string.do_you_want_to_delete) + m.title + "" + getResources().getString(R.string.from_history));
                    dialog_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // History keys use the same prefix + vodId form as favourites.
                                historyStore.remove(AppConfig.serverMessage + m.vodId);
                                // The list is rebuilt newest-first as in the history branch of the
                                // category handlers, and the counter restarts at 1 / n.
                                movieList.clear();
                                Vector<String> history = historyStore.getAll();
                                for (int i = history.size() - 1; i >= 0; i--) {
                                    String chId = history.get(i);
                                    if (chId.startsWith(AppConfig.serverMessage)) {
                                        if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                            movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                        }
                                    }
                                }
                                movieAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                categoryList.clearFocus();
                                try {
                                    MoviesOneActivity.this.position = 1;
                                    totalCount = movieList.size();
                                    if (countText != null)
                                        countText.setText("" + MoviesOneActivity.this.position + " / " + totalCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                longPressActive = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                longPressActive = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                } else {
                    final VodItem m = movieList.get(position);
                    if (m == null)
                        return false;   // event not handled
                    dialog = new Dialog(MoviesOneActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(1);
                    dialog.setContentView(convertView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView fav_text = convertView.findViewById(R.id.fav_text);
                    Button dialog_okay = convertView.findViewById(R.id.dialog_okay);
                    dialog_no = convertView.findViewById(R.id.dialog_cancel);
                    // Stored in the field; the okay-button handlers below read selectedId at click
                    // time.
                    selectedId = m.vodId;
                    boolean fromFavs = favouritesMode;
                    dialog.setCancelable(false);
                    // From the favourites tab the only action offered is removal; elsewhere the
                    // button label depends on whether the item is already a favourite.
                    if (fromFavs) {
                        fav_text.setText(getResources().getString(R.string.do_you_want_to_remove) + m.title + "" + getResources().getString(R.string.from_favourites));
                        dialog_okay.setText(getResources().getString(R.string.remove));
                        dialog_okay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After removal the favourites grid is rebuilt from the store, so
                                // the removed item leaves the grid at once and the counter
                                // restarts at 1 / n.
                                favourites.remove(AppConfig.serverMessage + selectedId);
                                // Remove the channel from the list
                                movieList.clear();
                                AppData.favouriteIds.clear();
                                for (String chId : favourites.getAll()) {
                                    try {
                                        if (chId.startsWith(AppConfig.serverMessage)) {
                                            if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                                movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                                AppData.favouriteIds.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())).vodId);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("MoviesOneActivity", "onClick: " + movieList.size());
                                movieAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                categoryList.clearFocus();

                                // Notify the user
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                //reset positions
                                try {
                                    MoviesOneActivity.this.position = 1;
                                    totalCount = movieList.size();
                                    if (countText != null)
                                        countText.setText("" + MoviesOneActivity.this.position + " / " + totalCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                longPressActive = false;
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            }
                        });
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    } else {
                        // Show a dialog to see if the user wants to add the item to his favourites
                        // Does the favourites already contain the selected id ?
                        Vector<String> favs = favourites.getAll();
                        // Already a favourite or not ?
                        boolean already = StringUtils.containsEntry(new StringBuilder().append(AppConfig.serverMessage), selectedId, favs);
                        if (already) {
                            fav_text.setText(getResources().getString(R.string.do_you_want_to_remove) + m.title + "" + getResources().getString(R.string.from_favourites));
                            dialog_okay.setText(getResources().getString(R.string.remove));
                        } else {
                            fav_text.setText(getResources().getString(R.string.do_you_want_to_add) + m.title + "" + getResources().getString(R.string.to_favourite));
                            dialog_okay.setText(getResources().getString(R.string.add));
                        }
                        dialog_okay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Membership is checked again on click, so the button toggles from
                                // the store's state at that moment rather than from the label it
                                // shows.
                                Vector<String> favs2 = favourites.getAll();
                                if (StringUtils.containsEntry(new StringBuilder().append(AppConfig.serverMessage), selectedId, favs2)) {
                                    // Already a favourite : remove it
                                    favourites.remove(AppConfig.serverMessage + selectedId);
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                } else {
                                    favourites.add(AppConfig.serverMessage + selectedId);
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                }
                                // Only the favourite ids are rebuilt and the grid redrawn; the
                                // current category's items stay in place.
                                refreshFavourites("yes");
                                longPressActive = false;
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            }
                        });
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing())
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }
                }
                // dialog_no was assigned by whichever branch ran, so this one call wires the
                // cancel button of all three dialog kinds.
                dialog_no.setOnClickListener(onClickListener);
                dialog.show();
                return false;
            }
        });
        // Restarts or extends the detail debounce and updates the counter. With 40 items,
        // selecting the cell at index 2 shows 3 / 40.
        movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                //If the sample is shown
                try {
                    // While the selection sample is visible a loop is already pending, so only the
                    // time moves; otherwise a new loop is posted and the sample shown.
                    if (sampleSelectionImage.getVisibility() == View.VISIBLE) {
                        // Update the last focus time
                        lastSelectTime = SystemClock.uptimeMillis();
                    } else {
                        detailRequested = false;
                        new Handler().postDelayed(fetchDetailsRunnable, 100);
                        //update focustime
                        lastSelectTime = SystemClock.uptimeMillis();
                        //show sample image
                        sampleSelectionImage.setVisibility(View.VISIBLE);
                    }
                    try {
                        MoviesOneActivity.this.position = position + 1;
                        if (countText != null)
                            countText.setText("" + MoviesOneActivity.this.position + " / " + totalCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same branches as showSampleRunnable, but run at once on a click with no debounce.
        // categoryIndex is set first so the detail intent and later code read the clicked
        // position.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    categoryIndex = position;
                    movieList.clear();
                    if (position == 0) {
                        new LoadAllMoviesTask().execute();
                    } else if (position == 1) {
                        AppData.favouriteIds.clear();
                        historyMode = false;
                        favouritesMode = true;
                        for (String chId : favourites.getAll()) {
                            try {
                                if (chId.startsWith(AppConfig.serverMessage)) {
                                    if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                        movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteIds.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())).vodId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        movieAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        movieGrid.setSelection(0);
                    } else {
                        if (position == 2) {
                            historyMode = true;
                            favouritesMode = false;
                            try {
                                Vector<String> history = historyStore.getAll();
                                for (int i = history.size() - 1; i >= 0; i--) {
                                    String chId = history.get(i);
                                    if (chId.startsWith(AppConfig.serverMessage)) {
                                        if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                            movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            movieAdapter.notifyDataSetChanged();
                            movieGrid.invalidate();
                            movieGrid.setSelection(0);
                        } else {
                            historyMode = false;
                            favouritesMode = false;
                            // Adult categories go to the PIN dialog here too; all others load
                            // through LoadCategoryTask.
                            VodCategory2 c = AppData.vodCategories.get(position - 3);
                            if (c.name.toLowerCase().contains("adults") || c.name.toLowerCase().contains("adult")) {
                                showLockDialog(c);
                            } else {
                                new LoadCategoryTask(c).execute();
                            }
                        }
                    }
                    try {
                        // Only the total is refreshed and the left half keeps the previous
                        // position; for the task and PIN branches the total is still that of the
                        // cleared list until they finish.
                        totalCount = movieList.size();
                        if (countText != null)
                            countText.setText("" + MoviesOneActivity.this.position + " / " + totalCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (scrollingToMenu) {
                scrollingToMenu = false;
                return true;
            } else {
                finish();
            }
        } else {
            if (keyCode == AppConfig.httpRedirectCode) {
                try {
                    if (movieList != null && movieGrid != null) {
                        // Uses the grid's current selection; with nothing selected the index is -1
                        // and the get throws into the catch below.
                        int position = movieGrid.getSelectedItemPosition();
                        VodItem item = movieList.get(position);
                        if (item != null) {
                            try {
                                selectedId = item.vodId;
                                // In favourites mode this key always removes the item and rebuilds
                                // the grid from the store, with the counter reset to 1 / n.
                                if (favouritesMode) {
                                    favourites.remove(AppConfig.serverMessage + selectedId);
                                    // Remove the channel from the list
                                    movieList.clear();
                                    AppData.favouriteIds.clear();
                                    for (String chId : favourites.getAll()) {
                                        try {
                                            if (chId.startsWith(AppConfig.serverMessage)) {
                                                if (VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())) != null) {
                                                    movieList.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())));
                                                    AppData.favouriteIds.add(VodItem.itemsById.get(chId.substring(AppConfig.serverMessage.length())).vodId);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d("MoviesOneActivity", "onClick: " + movieList.size());
                                    movieAdapter.notifyDataSetChanged();
                                    movieGrid.invalidate();
                                    categoryList.clearFocus();

                                    // Notify the user
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                    //reset positions
                                    try {
                                        this.position = 1;
                                        totalCount = movieList.size();
                                        if (countText != null)
                                            countText.setText("" + this.position + " / " + totalCount);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Already a favourite or not ?
                                    boolean already = favourites.getAll().contains(AppConfig.serverMessage + selectedId);
                                    if (already) {
                                        // Already a favourite : remove it
                                        favourites.remove(AppConfig.serverMessage + selectedId);
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                    } else {
                                        favourites.add(AppConfig.serverMessage + selectedId);
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                    }
                                    refreshFavourites("yes");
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
        }
        // Every key except the back press consumed above also goes on to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reorders movieList in place by the key saved under stb_sort_Pref_name; stb_sort_default or
     * any unknown value keeps the current order. With refresh true the grid is redrawn and moved
     * to its first cell; the load paths pass false and redraw themselves.
     */
    public final void sortMovies(final boolean refresh) {
        try {
            SharedPreferences settings = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE);
            String values = settings.getString("stb_sort_Pref_name", "stb_sort_default");
            if (!values.equals("stb_sort_default")) {
                if (values.equals("stb_sort_latest")) {
                    // Newest first by the "added" string, parsed as MM-dd-yyyy HH:mm:ss. Items
                    // with a null or unparsable date come last.
                    Collections.sort(movieList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            VodItem a = (VodItem) lhs;
                            VodItem b = (VodItem) rhs;
                            int score = 0;
                            // A comparator failure is printed and the pair treated as equal, so
                            // one bad item does not stop the sort.
                            try {
                                score = StringUtils.compareDescMissingLast(StringUtils.parseAddedDate(a.addedDate), StringUtils.parseAddedDate(b.addedDate));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return score;
                        }
                    });
                } else if (values.equals("stb_sort_rating")) {
                    Collections.sort(movieList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            VodItem a = (VodItem) lhs;
                            VodItem b = (VodItem) rhs;
                            int score = 0;
                            try {
                                // Ratings are compared as numbers, highest first. A missing or
                                // non-numeric rating comes last.
                                score = StringUtils.compareDescMissingLast(StringUtils.parseRating(a.rating), StringUtils.parseRating(b.rating));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return score;
                        }
                    });
                } else if (values.equals("stb_sort_ascending")) {
                    // A to Z ignoring case, so apple sorts before Banana; a pair where either
                    // title is null compares equal.
                    Collections.sort(movieList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            VodItem a = (VodItem) lhs;
                            VodItem b = (VodItem) rhs;
                            int score = 0;
                            try {
                                if (a.title != null && b.title != null)
                                    score = a.title.compareToIgnoreCase(b.title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return score;
                        }
                    });
                } else if (values.equals("stb_sort_descending")) {
                    // Z to A: the ascending comparison with its operands swapped, with the same
                    // null rule.
                    Collections.sort(movieList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            VodItem a = (VodItem) lhs;
                            VodItem b = (VodItem) rhs;
                            int score = 0;
                            try {
                                if (a.title != null && b.title != null)
                                    score = b.title.compareToIgnoreCase(a.title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return score;
                        }
                    });
                }
            }
            if (refresh) {
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Resources for this activity are resolved through the context that LocaleHelper.wrap
        // returns.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Posts the current requestParams on a new queue and, when the reply has both an info and a
     * movie_data object, starts MoviesOneSingleActivity with request code 7274. mIndex is the
     * clicked grid position and is passed on together with the category position and the
     * favourites flag.
     */
    public final void loadMovieInfo(final int mIndex) {
        RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
        // Creating a String Request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.serverMessage + AppConfig.liveApiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String resultResponse = (String) response;
                JSONObject mainObject = null;
                try {
                    Log.d("MoviesOneActivity", "onResponse: " + resultResponse);
                    mainObject = new JSONObject(resultResponse);
                    try {
                        // Each missing info key becomes n/a. If info itself is missing, the throw
                        // is caught below and the detail fields keep their earlier values while
                        // movie_data is still read.
                        JSONObject object = mainObject.getJSONObject("info");
                        if (object.has("youtube_trailer")) {
                            youtubeTrailer = object.getString("youtube_trailer");
                        } else {
                            youtubeTrailer = "n/a";
                        }
                        if (object.has("movie_image")) {
                            movieImage = object.getString("movie_image");
                        } else {
                            movieImage = "n/a";
                        }
                        if (object.has("genre")) {
                            movieGenre = object.getString("genre");
                        } else {
                            movieGenre = "n/a";
                        }
                        if (object.has("plot")) {
                            moviePlot = object.getString("plot");
                        } else {
                            moviePlot = "n/a";
                        }
                        if (object.has("cast")) {
                            movieCast = object.getString("cast");
                        } else {
                            movieCast = "n/a";
                        }
                        if (object.has("rating")) {
                            movieRating = object.getString("rating");
                        } else {
                            movieRating = "n/a";
                        }
                        if (object.has("director")) {
                            movieDirector = object.getString("director");
                        } else {
                            movieDirector = "n/a";
                        }
                        if (object.has("releasedate")) {
                            releaseDate = object.getString("releasedate");
                        } else {
                            releaseDate = "n/a";
                        }
                        if (object.has("duration")) {
                            duration = object.getString("duration");
                        } else {
                            duration = "n/a";
                        }
                        try {
                            if (object.has("backdrop_path")) {
                                JSONArray jsonArray = object.getJSONArray("backdrop_path");
                                // Only the first backdrop is used; a missing array, an empty one
                                // or a non-string first element gives the text null.
                                backdropPath = (String) jsonArray.get(0);
                            } else {
                                backdropPath = "null";
                            }
                        } catch (Exception e2) {
                            backdropPath = "null";
                            e2.printStackTrace();
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    // movie_data is required: without stream_id, name or container_extension the
                    // JSONException reaches the outer catch and no screen opens.
                    JSONObject object2 = mainObject.getJSONObject("movie_data");
                    String streamId = object2.getString("stream_id");
                    String name = object2.getString("name");
                    String streamExt = object2.getString("container_extension");
                    Intent intent = new Intent(MoviesOneActivity.this, MoviesOneSingleActivity.class);
                    intent.putExtra("movieImage", movieImage);
                    intent.putExtra("movieGenre", movieGenre);
                    intent.putExtra("moviePlot", moviePlot);
                    intent.putExtra("movieCast", movieCast);
                    intent.putExtra("movieRating", movieRating);
                    intent.putExtra("movieDirector", movieDirector);
                    intent.putExtra("releaseDate", releaseDate);
                    intent.putExtra("duration", duration);
                    intent.putExtra("coverback", backdropPath);
                    intent.putExtra("youtube", youtubeTrailer);
                    intent.putExtra("streamId", streamId);
                    intent.putExtra("name", name);
                    intent.putExtra("streamExt", streamExt);
                    // isFav carries the current favourites mode, and the return is routed to
                    // onActivityResult by code 7274.
                    intent.putExtra("isFav", favouritesMode);
                    intent.putExtra("mIndex", mIndex);
                    intent.putExtra("catIndex", categoryIndex);
                    MoviesOneActivity.this.startActivityForResult(intent, 7274);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; nothing is shown to the user and no screen opens.
                StringUtils.logWith(error, StringUtils.newBuilder("Volley error : "), "MoviesOneActivity");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return StringUtils.headerMap("Content-Type", "application/x-www-form-urlencoded");
            }

            @Override
            public Map<String, String> getParams() {
                // Posting parameters
                if (requestParams == null) {
                    // Volley calls this when it builds the body, so the request carries
                    // requestParams as they stand at that moment, copied into a new map. A null
                    // field means no parameters are encoded.
                    return null;
                }
                Map<String, String> modifiedParams = new HashMap<>();
                for (String param : requestParams.keySet()) {
                    modifiedParams.put(param, requestParams.get(param));
                }
                return modifiedParams;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroy() {
        // Stops the clock loop on its next run; the debounce runnables do not read this flag.
        destroyed = true;
        super.onDestroy();
    }

    public void hideLoadingIndicator() {
        try {
            // If the layout has no such view, findViewById returns null and the
            // NullPointerException is caught and printed.
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search runs only on non-empty text and always over all items; the TV test picks which dialog
     * layout is inflated.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(MoviesOneActivity.this);
            LayoutInflater inflater = this.getLayoutInflater();
            View convertView;
            UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvDevice(uiMode, displayMetrics.densityDpi)) {
                convertView = inflater.inflate(R.layout.vod_search_dialog_tv, null);
            } else {
                convertView = inflater.inflate(R.layout.vod_search_dialog, null);
            }
            final EditText search_et = convertView.findViewById(R.id.search_et);
            Button dialog_okay = convertView.findViewById(R.id.search_ok_button);
            Button dialog_no = convertView.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(convertView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog_okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text shows a toast and keeps the dialog open; otherwise the dialog
                    // closes before filtering.
                    if (search_et != null && StringUtils.isEmpty(search_et)) {
                        Toast.makeText(MoviesOneActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        searchMovies(MoviesOneActivity.this, search_et.getText().toString());
                    }
                }
            });

            dialog_no.setOnClickListener(new View.OnClickListener() {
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

    public void showLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The five checkboxes act as one choice: each click unchecks the rest, commits its key
     * synchronously and re-sorts the grid. The default box is the exception: it only stores its
     * key, so the current order stays until the list is next loaded.
     */
    public final void showSortDialog() {
        try {
            final Dialog dialog = new Dialog(MoviesOneActivity.this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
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
            final CheckBox default_cb = dialog.findViewById(R.id.p1_checkbox);
            final CheckBox latest_cb = dialog.findViewById(R.id.p2_checkbox);
            final CheckBox rating_cb = dialog.findViewById(R.id.p3_checkbox);
            final CheckBox asending_cb = dialog.findViewById(R.id.p4_checkbox);
            final CheckBox desending_cb = dialog.findViewById(R.id.p5_checkbox);
            SharedPreferences settings = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE);
            String values = settings.getString("stb_sort_Pref_name", "stb_sort_default");
            Log.d("MoviesOneActivity", "=>: " + values);
            // Pre-checks the box for the saved key; an unknown key leaves all five unchecked.
            if (values.equals("stb_sort_default")) {
                default_cb.setChecked(true);
            } else if (values.equals("stb_sort_latest")) {
                latest_cb.setChecked(true);
            } else if (values.equals("stb_sort_rating")) {
                rating_cb.setChecked(true);
            } else if (values.equals("stb_sort_ascending")) {
                asending_cb.setChecked(true);
            } else if (values.equals("stb_sort_descending")) {
                desending_cb.setChecked(true);
            }
            default_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    latest_cb.setChecked(false);
                    rating_cb.setChecked(false);
                    asending_cb.setChecked(false);
                    desending_cb.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_default");
                    editor.commit();
                }
            });
            latest_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    default_cb.setChecked(false);
                    rating_cb.setChecked(false);
                    asending_cb.setChecked(false);
                    desending_cb.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_latest");
                    editor.commit();
                    sortAndRefresh(MoviesOneActivity.this, true);
                }
            });
            rating_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    default_cb.setChecked(false);
                    latest_cb.setChecked(false);
                    asending_cb.setChecked(false);
                    desending_cb.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_rating");
                    editor.commit();
                    sortAndRefresh(MoviesOneActivity.this, true);
                }
            });
            asending_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    default_cb.setChecked(false);
                    latest_cb.setChecked(false);
                    rating_cb.setChecked(false);
                    desending_cb.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_ascending");
                    editor.commit();
                    sortAndRefresh(MoviesOneActivity.this, true);
                }
            });
            desending_cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    default_cb.setChecked(false);
                    latest_cb.setChecked(false);
                    rating_cb.setChecked(false);
                    asending_cb.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_descending");
                    editor.commit();
                    sortAndRefresh(MoviesOneActivity.this, true);
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gates a category behind AppConfig.parentPassword. The caller has already cleared movieList,
     * so the list stays empty until the PIN matches; on a match the category items are appended
     * unsorted, the counter set to 1 / n and the dialog closed.
     */
    public void showLockDialog(final VodCategory2 c) {
        try {
            final Dialog dialog = new Dialog(MoviesOneActivity.this);
            LayoutInflater inflater = this.getLayoutInflater();
            View convertView = inflater.inflate(R.layout.lock_dialog, null);
            final EditText lock_et = convertView.findViewById(R.id.lock_et);
            Button dialog_okay = convertView.findViewById(R.id.lock_ok_button);
            Button dialog_no = convertView.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(1);
            dialog.setContentView(convertView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog_okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if user inputted lock pin or not
                    if (StringUtils.textEquals(lock_et, "") || StringUtils.isEmpty(lock_et)) {
                        Toast.makeText(MoviesOneActivity.this, getResources().getString(R.string.field_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        // compare pin
                        if (StringUtils.textMatches(lock_et, AppConfig.parentPassword)) {
                            movieList.addAll(c.items);
                            movieAdapter.notifyDataSetChanged();
                            totalCount = movieList.size();
                            if (countText != null)
                                countText.setText("1 / " + totalCount);
                            movieGrid.setSelection(0);
                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            // A wrong PIN leaves the dialog open for another attempt; cancel just
                            // closes it.
                            Toast.makeText(MoviesOneActivity.this, getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            dialog_no.setOnClickListener(new View.OnClickListener() {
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
     * Loads every item from AppData.vodItems into the grid. A loading indicator is shown from
     * onPreExecute until onPostExecute.
     */
    public class LoadAllMoviesTask extends AsyncTask {

        /**
         * doInBackground does no work, so the list building happens on the main thread in
         * onPostExecute, between the indicator being shown and hidden.
         */
        @Override
        public Object doInBackground(Object[] objects) {
            try {
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            try {
                hideLoadingIndicator();
                // Clears both mode flags so long presses on these items offer favourites.
                historyMode = favouritesMode = false;
                // Appends, so it relies on the caller having cleared movieList first.
                movieList.addAll(AppData.vodItems);
                sortMovies(false);
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
                try {
                    totalCount = movieList.size();
                    if (countText != null)
                        countText.setText("1 / " + totalCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // The indicator is hidden on failure as well.
                hideLoadingIndicator();
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            showLoadingIndicator();
        }
    }

    /**
     * Same flow as LoadAllMoviesTask for one category's items. It leaves the mode flags alone
     * because both category handlers clear them before starting it.
     */
    public class LoadCategoryTask extends AsyncTask {
        public VodCategory2 c;

        public LoadCategoryTask(VodCategory2 c) {
            this.c = c;
        }

        @Override
        public Object doInBackground(Object[] paramArrayOfObject) {
            try {
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object paramObject) {
            try {
                hideLoadingIndicator();
                // Appends the category's items to the list the caller has already cleared, then
                // applies the saved sort.
                movieList.addAll(c.items);
                sortMovies(false);
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
                try {
                    totalCount = movieList.size();
                    if (countText != null)
                        countText.setText("1 / " + totalCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                hideLoadingIndicator();
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            showLoadingIndicator();
        }
    }

    /**
     * Static forwarders used from the dialog listeners: searchMovies calls filterMovies,
     * sortAndRefresh calls sortMovies and openSortDialog calls showSortDialog on the given
     * activity.
     */
    public static void searchMovies(MoviesOneActivity activity, String string) {
        activity.filterMovies(string);
    }

    public static void sortAndRefresh(MoviesOneActivity activity, boolean b) {
        activity.sortMovies(b);
    }

    public static void openSortDialog(MoviesOneActivity activity) {
        activity.showSortDialog();
    }
}
