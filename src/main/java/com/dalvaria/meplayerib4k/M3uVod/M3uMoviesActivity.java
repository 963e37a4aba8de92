/*
 * Shows movie categories in a left list and the movies of the chosen category in a grid, and
 * starts playback in one of three player activities. The category list puts favourites at position
 * 0, history at 1 and AppData.movieGroups from position 2 on. Moving the selection goes through a
 * 500 ms debounce in loadRunnable, while a click loads at once. Both paths rebuild the static
 * movieList the grid shows and allMovies, the unfiltered copy that search filters from. Favourites
 * and history are stored as AppConfig.serverMessage plus a movie name and resolved through
 * Channel2.channelsByName. Long presses, search and sort dialogs reshape movieList in place, and a
 * player returning with request code 99 refreshes favourites.
 */
package com.dalvaria.meplayerib4k.M3uVod;

import android.annotation.SuppressLint;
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
import android.widget.TextView;
import android.widget.Toast;

import app.locale.LocaleHelper;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.settings.AppConfig;
import app.settings.AppData;
import com.matrix.store4k.R;
import app.settings.StringListAdapter;
import app.settings.adapters.CategoryAdapterTv2;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.core.adapter.VodGridAdapter;

import com.dalvaria.meplayerib4k.ExoMoviesMobilePlayerActivity;
import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.IjkBoxPlayerActivity;
import com.dalvaria.meplayerib4k.VlcM3uMoviesActivity;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class M3uMoviesActivity extends AppCompatActivity {
    public ListView categoryList;
    public TextView movieNameText,categoryText;
    public TextView channelsCountText;
    public TextView dateTimeText;
    public ImageView posterImage, sampleImage;
    public HistoryStore historyStore;
    /**
     * Unfiltered contents of whatever the grid is showing (a group, favourites or history). It is
     * kept beside movieList so filterByName always searches the whole set. sortMovies reorders
     * only movieList, so this list keeps load order.
     */
    public Vector<Channel2> allMovies = new Vector<>();
    /**
     * Size of movieList, shown as the right side of the "position / total" counter. Every rebuild
     * and every search sets it again.
     */
    public int totalCount;
    /**
     * One-based position of the selected grid item. Grid selection sets it to index + 1, and most
     * rebuilds reset it to 1.
     */
    public int currentPosition = 0;
    /**
     * True while history is showing. A long press then offers deletion from history instead of the
     * favourites dialog.
     */
    public boolean showingHistory = false;
    /**
     * Set by a long press so that the item click the grid may deliver for the same press does not
     * start playback. The dialog buttons and any new category selection clear it.
     */
    public boolean itemClickBlocked = false;
    /**
     * Static, so the first instance creates it and later instances reuse it. The history store, by
     * contrast, is created anew in each onCreate.
     */
    public static FavouritesStore favouritesStore = null;
    /**
     * True while favourites are showing. A long press then only offers removal, and
     * onActivityResult rebuilds the lists rather than only the favourite names.
     */
    public boolean showingFavourites = false;
    /**
     * Name of the movie whose favourites dialog is open. The OK handlers read it at click time to
     * build the stored key.
     */
    public String selectedName = "";
    public VodGridAdapter movieAdapter;
    public HorizontalScrollView horizontalScroll;
    public ImageView searchButton;
    public Button  sortButton;
    /**
     * categorySelected stays false until the category list reports its first selection, which is
     * ignored because onCreate has already filled the grid. destroyed stops clockRunnable from
     * rescheduling itself.
     */
    public boolean categorySelected,destroyed;
    /**
     * Uptime in milliseconds of the latest category selection. loadRunnable measures the quiet
     * interval from this value.
     */
    public long lastSelectTime;
    /**
     * Set when Back is pressed inside the grid. onKeyDown then consumes that press instead of
     * finishing the activity.
     */
    public boolean scrolledToList;
    public boolean isTablet;
    public UiModeManager uiModeManager;
    public LinearLayout groupInfoLayout;
    public GridView movieGrid;
    /**
     * Static list the grid displays. The adapter is built over this Vector, and the code refreshes
     * the grid by mutating it and then calling notifyDataSetChanged. Being static, it can still
     * hold a previous instance's movies, which is why onCreate clears it.
     */
    public static Vector<Channel2> movieList = new Vector<>();
    /**
     * Position in the category list: 0 is favourites, 1 is history, and 2 and up map to
     * AppData.movieGroups at index minus 2. Players also receive it as catIndex.
     */
    public int selectedCategoryIndex;
    public RelativeLayout topLayout;
    /**
     * Cleared when a debounced load is scheduled and set when loadRunnable performs it. Once set,
     * the runnable stops posting itself again.
     */
    public boolean contentLoaded;
    public DisplayMetrics displayMetrics;
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isTablet resource only decides the fullscreen handling further down. TV versus
        // mobile layouts are chosen separately through HomeActivity.isTvDevice with the screen
        // density.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("M3uMoviesActivity", "onCreate: "+isTablet+" "+displayMetrics.densityDpi+" "+displayMetrics.density+" "+displayMetrics.widthPixels+" "+displayMetrics.heightPixels);
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // TV devices get the TV layout. The same isTvDevice test later picks the category adapter,
        // the grid item layout and the dialog layouts, so these choices must stay in step.
        setContentView(HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi) ? R.layout.activity_m3u_movies_tv : R.layout.activity_m3u_movies);
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The background drawable is loaded with neither disk nor memory cache into a custom
            // target. While loading, on failure and when cleared, the top layout shows the plain
            // settings background color instead.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.back1133))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new CustomTarget<Drawable>() {

                        @Override
                        public void onResourceReady( Drawable resource,  Transition<? super Drawable> transition) {
                            topLayout.setBackground((Drawable) resource);
                        }

                        @Override
                        public void onLoadFailed( Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(M3uMoviesActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadStarted( Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(M3uMoviesActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared( Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(M3uMoviesActivity.this, R.color.colorSettingBackground));
                        }
                    });
        } catch (Exception e) {
            // Reached if the Glide call throws at once; the same fallback color is applied.
            topLayout.setBackgroundColor(ContextCompat.getColor(M3uMoviesActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        movieNameText = (TextView) findViewById(R.id.movie_name_is);
        TextView genre = (TextView) findViewById(R.id.genre);
        TextView age = (TextView) findViewById(R.id.age);
        TextView year = (TextView) findViewById(R.id.year);
        TextView length = (TextView) findViewById(R.id.length);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        TextView director = (TextView) findViewById(R.id.director);
        TextView actors = (TextView) findViewById(R.id.actors);
        TextView description = (TextView) findViewById(R.id.description);
        posterImage = (ImageView) findViewById(R.id.poster);
        // Both lists are emptied here and again before the first group is loaded below. movieList
        // is static and may still hold items from an earlier instance.
        movieList.clear();
        allMovies.clear();
        categorySelected = false;
        categoryText = (TextView) findViewById(R.id.channels_category);
        groupInfoLayout = (LinearLayout)findViewById(R.id.group_info_layout);
        // Tablets also hide the action bar and the system UI. Both branches keep the screen on and
        // go fullscreen.
        if(isTablet){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            dateTimeText = (TextView)findViewById(R.id.vod_date_time);
            Calendar calendar = Calendar.getInstance();
            // The formats use the default locale, so weekday and month names follow the device
            // language. The label reads time, then " | ", then the full date.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            dateTimeText.setText(timeFormat.format(calendar.getTime())+" | "+dateFormat.format(calendar.getTime()));
            // The first refresh comes after 20 seconds. clockRunnable then keeps posting itself
            // every 20 seconds until destroyed is set.
            new Handler().postDelayed(clockRunnable,20000);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Keeps the soft keyboard closed when the screen opens, even though the layout has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        sampleImage = (ImageView)findViewById(R.id.sample_img);
        horizontalScroll = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        searchButton = (ImageView) findViewById(R.id.search_btn);
        sortButton = (Button) findViewById(R.id.sort_btn);
        // Search and sort stay hidden while the category pane has focus. They appear only after
        // moving right into the grid.
        searchButton.setVisibility(View.INVISIBLE);
        sortButton.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                showSearchDialog();
            }
        });
        sortButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                openSortOptions(M3uMoviesActivity.this);
            }
        });
        // Only the first instance builds the favourites store; later instances keep the static
        // one.
        if(favouritesStore == null){
            favouritesStore = new FavouritesStore(M3uMoviesActivity.this);
        }
        historyStore = new HistoryStore(M3uMoviesActivity.this);
        // Fills AppData.favouriteNames before the grid exists. The "no" argument skips the redraw,
        // which matters because movieAdapter and movieGrid are not assigned until further down.
        refreshFavourites("no");
        categoryList = (ListView) findViewById(R.id.cat_list);
        movieGrid = (GridView) findViewById(R.id.vod_chan_list);
        channelsCountText = (TextView) findViewById(R.id.channels_count);
        // Back inside the grid scrolls the pane left to the categories and hides the group info.
        // Returning false lets the press go on to onKeyDown, which sees scrolledToList and
        // consumes it instead of finishing.
        movieGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View view, int i,  KeyEvent keyEvent) {
                if(i==KeyEvent.KEYCODE_BACK && keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                    scrolledToList = true;
                    horizontalScroll.setSmoothScrollingEnabled(true);
                    horizontalScroll.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
                    if(groupInfoLayout!=null){
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View view, int i,  KeyEvent keyEvent) {
                // Right on the category list selects the first movie, moves focus into the grid,
                // scrolls the pane right and shows the group info. Search and sort become visible
                // 700 ms later, once the scroll has run. Returning false keeps the list's own key
                // handling.
                if(i==KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                    try {
                        Log.d("M3uMoviesActivity", "onKey: calls");
                        movieGrid.setSelection(0);
                        movieGrid.requestFocus();
                        horizontalScroll.setSmoothScrollingEnabled(true);
                        horizontalScroll.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(searchButton!=null && sortButton!=null) {
                                    searchButton.setVisibility(View.VISIBLE);
                                    sortButton.setVisibility(View.VISIBLE);
                                }
                            }
                        },700);
                        if(groupInfoLayout!=null){
                            groupInfoLayout.setVisibility(View.VISIBLE);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });
        // Whenever focus returns to the categories, the grid-side controls are hidden again. This
        // mirrors what Right showed.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View view, boolean hasFocus) {
                if(hasFocus){
                    if(groupInfoLayout!=null){
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                    searchButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Links the two panes for D-pad navigation in both directions.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        movieGrid.setNextFocusLeftId(R.id.cat_list);
        // The click and selection handlers assume that positions 0 and 1 of these names are
        // favourites and history. They also assume that position 2 onward follows
        // AppData.movieGroups in order.
        categoryList.setAdapter(HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi) ? new CategoryAdapterTv2(M3uMoviesActivity.this, AppData.getMovieGroupNames()) : new StringListAdapter(M3uMoviesActivity.this, AppData.getMovieGroupNames()));
        categoryList.requestFocus();
        // Position 2 is the first group, matching the group that is preloaded into the grid below.
        categoryList.setSelection(2);
        movieAdapter = HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi) ? new VodGridAdapter(M3uMoviesActivity.this, R.layout.category_text_item_androidtv, movieList) :
                new VodGridAdapter(M3uMoviesActivity.this, R.layout.category_text_item95, movieList);
        try {
            movieList.clear();
            allMovies.clear();
            // Preloads the first group, which sits at list position 2. If there are no groups,
            // get(0) throws, the exception is only logged and the grid stays empty.
            final  ChannelGroup category = AppData.movieGroups.get(0);
            movieList.addAll(category.channels);
            allMovies.addAll(category.channels);
            // Applies the stored sort preference before the adapter is attached. false skips the
            // redraw, since the grid has no adapter yet.
            sortMovies(false);
            movieAdapter.notifyDataSetChanged();
            movieGrid.setAdapter(movieAdapter);
            movieGrid.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The counter starts at "1 / N" even when N is 0.
            totalCount = movieList.size();
            if (channelsCountText != null) {
                channelsCountText.setText("1" + " / " + totalCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> adapterView,  View view, int i, long l) {
                try {
                    // Any new category selection releases a click block left behind by a long
                    // press.
                    itemClickBlocked = false;
                    TextView categoryName = (TextView) view.findViewById(R.id.label);
                    if (categoryName != null && categoryText != null) {
                        // The header reads "Group  |  " followed by the label text of the selected
                        // row.
                        categoryText.setText("Group" + "  |  " + categoryName.getText().toString());
                    }
                    // Skipped on the first event, while categorySelected is still false. Later
                    // events record the index and the time. If sampleImage is already visible, a
                    // load is pending and only its 500 ms wait restarts. Otherwise sampleImage is
                    // shown as the pending marker and loadRunnable is posted after 100 ms.
                    if (categorySelected){
                        selectedCategoryIndex = i;
                        if(sampleImage.getVisibility()==View.VISIBLE){
                            lastSelectTime = SystemClock.uptimeMillis();
                        }else{
                            contentLoaded = false;
                            new Handler().postDelayed(loadRunnable,100);
                            lastSelectTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    categorySelected = true;
                    searchButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> adapterView) {

            }
        });
        movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterView,  View view, int i, long l) {
                try {
                    // Swallows the click that can follow a long press on the same item.
                    if(itemClickBlocked){
                        return;
                    }
                    // i indexes movieList, so after a search it is the position in the filtered
                    // list. A null entry shows a toast instead of playing.
                    Channel2 c = movieList.get(i);
                    if (c != null) {
                        playMovie(c, i);
                    } else {
                        Toast.makeText(M3uMoviesActivity.this, "Play Error...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        movieGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick( AdapterView<?> adapterView,  View view, int i, long l) {
                // onItemLongClick returns false below, so the grid may still deliver a click for
                // this press. Setting the flag first stops that click from playing.
                itemClickBlocked = true;
                if(showingHistory){
                    Button yesBtn, noBtn;
                    // A null entry ends the long press without a dialog. itemClickBlocked then
                    // stays set until the next category selection.
                    final Channel2 channel = movieList.get(i);
                    if (channel == null) {
                        return false;
                    }
                    View dialogView;
                    final Dialog dialog = new Dialog(M3uMoviesActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.app_history_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView text = (TextView) dialogView.findViewById(R.id.history_text);
                    yesBtn = (Button) dialogView.findViewById(R.id.dialog_yes);
                    noBtn = (Button) dialogView.findViewById(R.id.dialog_no);
                    // The dialog cannot be dismissed without a button, so itemClickBlocked stays
                    // set until Yes or No is pressed.
                    dialog.setCancelable(false);
                    text.setText("Do you want to delete " + channel.name + " from history?");
                    yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View view) {
                            try {
                                // History keys are the server prefix plus the movie name, the same
                                // form addToHistory writes.
                                historyStore.remove(AppConfig.serverMessage + channel.name);
                                movieList.clear();
                                allMovies.clear();
                                Vector<String> historyItems = historyStore.getAll();
                                // Walks the stored entries from last to first, so the grid shows
                                // the store's order reversed, the same as when history is opened.
                                for (int k = historyItems.size() - 1; k >= 0; k--) {
                                    String one = historyItems.get(k);
                                    // Each stored entry is AppConfig.serverMessage followed by a
                                    // movie name. Entries without that prefix, or whose name is no
                                    // longer in Channel2.channelsByName, are skipped, so the grid can show
                                    // fewer items than the store holds.
                                    if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                        movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                        allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                                movieAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                categoryList.clearFocus();
                                try {
                                    // After the rebuild the counter resets to "1 / N", where N is
                                    // the new list size.
                                    currentPosition = 1;
                                    totalCount = movieList.size();
                                    if (channelsCountText != null) {
                                        channelsCountText.setText(currentPosition + " / " + totalCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                itemClickBlocked = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View view) {
                            try {
                                itemClickBlocked = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }else{
                    Button okBtn, cancelBtn;
                    // A null entry ends the long press without a dialog, the same as in the
                    // history branch.
                    final Channel2 channel = movieList.get(i);
                    if (channel == null) {
                        return false;
                    }
                    View dialogView;
                    final Dialog dialog = new Dialog(M3uMoviesActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    dialogView = inflater.inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView text = (TextView) dialogView.findViewById(R.id.fav_text);
                    okBtn = (Button) dialogView.findViewById(R.id.dialog_okay);
                    cancelBtn = (Button) dialogView.findViewById(R.id.dialog_cancel);
                    // Stored in the field so the OK handlers, which run later, build the key from
                    // this movie's name.
                    selectedName = channel.name;
                    boolean fav = showingFavourites;
                    dialog.setCancelable(false);
                    // In the favourites view the dialog only offers removal. Removal rebuilds both
                    // lists and AppData.favouriteNames from the store, so the item leaves the grid
                    // at once and the counter resets to "1 / N".
                    if (fav) {
                        text.setText("Do you want to remove " + channel.name + " from Favorite?");
                        okBtn.setText("Remove");
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick( View view) {
                                favouritesStore.remove(AppConfig.serverMessage + selectedName);
                                movieList.clear();
                                allMovies.clear();
                                AppData.favouriteNames.clear();
                                Vector<String> favItems = favouritesStore.getAll();
                                for (String one : favItems) {
                                    try {
                                        if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                            movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                            allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("M3uMoviesActivity", "onClick: "+movieList.size());
                                movieAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                categoryList.clearFocus();
                                Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                try {
                                    currentPosition = 1;
                                    totalCount = movieList.size();
                                    if (channelsCountText != null) {
                                        channelsCountText.setText(currentPosition + " / " + totalCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                itemClickBlocked = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        cancelBtn.setOnClickListener(new View.OnClickListener() {    //set cancel to button
                            @Override
                            public void onClick( View view) {
                                try {
                                    itemClickBlocked = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Outside the favourites view the dialog toggles. Label and button say
                        // Remove when the prefixed name is already stored and Add otherwise.
                        Vector<String> items = favouritesStore.getAll();
                        if (items.contains(AppConfig.serverMessage + selectedName)) {
                            text.setText("Do you want to remove " + channel.name + " from Favourite?");
                            okBtn.setText("Remove");
                        } else {
                            text.setText("Do you want to add " + channel.name + " to Favourite?");
                            okBtn.setText("Add");
                        }
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick( View view) {
                                // Membership is checked again at click time instead of reusing the
                                // check made for the label. The lists are not rebuilt here; only
                                // AppData.favouriteNames is refreshed and the grid redrawn.
                                Vector<String> items = favouritesStore.getAll();
                                if (items.contains(AppConfig.serverMessage + selectedName)) {
                                    favouritesStore.remove(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                } else {
                                    favouritesStore.add(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                }
                                refreshFavourites("yes");
                                itemClickBlocked = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        cancelBtn.setOnClickListener(new View.OnClickListener() {    //set cancel to button
                            @Override
                            public void onClick( View view) {
                                try {
                                    itemClickBlocked = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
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
        // Shows the selected movie's name and poster and sets the one-based counter. For example,
        // selecting index 4 while totalCount is 20 shows "5 / 20".
        movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> adapterView,  View view, int i, long l) {
                try {
                    Channel2 c = movieList.get(i);
                    if (c != null) {
                        movieNameText.setText(c.name);
                        try {
                            // A logo that is null, empty or "n/a" in any letter case gets the
                            // placeholder image instead of a network load.
                            if (c.logo != null && !c.logo.isEmpty() && !c.logo.equalsIgnoreCase("n/a")) {
                                Glide.with(M3uMoviesActivity.this).load(c.logo).placeholder(R.drawable.placeholderblue1).into(posterImage);
                            } else {
                                Glide.with(M3uMoviesActivity.this).load(Integer.valueOf(R.drawable.placeholderblue1)).into(posterImage);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    currentPosition = i + 1;
                    if (channelsCountText != null) {
                        channelsCountText.setText(currentPosition + " / " + totalCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> adapterView) {

            }
        });
        // A click (touch or OK) loads at once, bypassing the debounce. It goes through the same
        // three branches as loadRunnable, and both set the same showingHistory and
        // showingFavourites flags.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterView,  View view, int i, long l) {
                try {
                    selectedCategoryIndex = i;
                    movieList.clear();
                    // Both lists are emptied before every branch. The PIN dialog only appends, so
                    // it relies on this.
                    allMovies.clear();
                    // Position 0 is favourites, rebuilt from the store; AppData.favouriteNames is
                    // rebuilt in the same pass. Stored names that no longer resolve are left out
                    // of both.
                    if (i == 0) {
                        AppData.favouriteNames.clear();
                        showingHistory = false;
                        showingFavourites = true;
                        Vector<String> favItems = favouritesStore.getAll();
                        for (String one : favItems) {
                            try {
                                if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                    movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        movieAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        movieGrid.setSelection(0);
                    } else if (i == 1) {
                        showingHistory = true;
                        showingFavourites = false;
                        try {
                            Vector<String> historyItems = historyStore.getAll();
                            for (int k = historyItems.size() - 1; k >= 0; k--) {
                                String one = historyItems.get(k);
                                if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                    movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        movieAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        movieGrid.setSelection(0);
                    } else {
                        showingHistory = false;
                        showingFavourites = false;
                        // Position i maps to AppData.movieGroups index i - 2, so position 5 is
                        // group 3. Names containing "adult" in any letter case go through the PIN
                        // dialog; the rest load through CategoryLoadTask.
                        final  ChannelGroup category = AppData.movieGroups.get(i - 2);
                        if (category.name.toLowerCase().contains("adults") || category.name.toLowerCase().contains("adult")) {
                            showPinDialog(category);
                        } else {
                            new CategoryLoadTask(category).execute();
                        }
                    }
                    // For group categories the lists are still empty at this point, so the counter
                    // reads "1 / 0" until CategoryLoadTask writes the real total. The PIN path
                    // does not rewrite it.
                    try {
                        currentPosition = 1;
                        totalCount = movieList.size();
                        if (channelsCountText != null) {
                            channelsCountText.setText(currentPosition + " / " + totalCount);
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
    @Override
    public void onDestroy() {
        // Stops clockRunnable from posting itself again. A refresh that is already posted still
        // runs once.
        destroyed = true;
        super.onDestroy();

    }

    /**
     * Reads one category off the main thread while the loading indicator is shown. The shared
     * lists are replaced on the main thread, and only if that category is still selected.
     */
    public class CategoryLoadTask extends AsyncTask<String, String, String> {
        /**
         * The group this task was started for. onPostExecute compares it by reference with the
         * currently selected group.
         */
        public ChannelGroup category;
        /**
         * Filled on the worker thread and copied into the shared lists only in onPostExecute, so
         * this task never changes the grid's list off the main thread.
         */
        public Vector<Channel2> loaded = new Vector<>();
        public CategoryLoadTask(ChannelGroup category) {
            this.category = category;
        }
        @Override
        public void onPreExecute() {
            // Runs on the main thread before the background work. onPostExecute hides the
            // indicator on both its normal and its exception path.
            showLoading();
        }
        @Override
        public String doInBackground(String... strings) {
            try {
                // onPostExecute fills and sorts the shared lists and refreshes the grid and the
                // count afterwards.
                loaded.addAll(category.channels);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            try {
                hideLoading();
                // Drops a stale result when the user has since moved to favourites or history
                // (index below 2) or to another group. Example: the group at position 4 starts
                // loading and the user selects position 1; on finish, 1 < 2, so the lists keep the
                // history just shown.
                if (selectedCategoryIndex < 2 || AppData.movieGroups.get(selectedCategoryIndex - 2) != category) {
                    return;
                }
                movieList.clear();
                allMovies.clear();
                movieList.addAll(loaded);
                allMovies.addAll(loaded);
                // Only movieList is sorted; allMovies keeps group order for searches.
                sortMovies(false);
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
                try {
                    totalCount = movieList.size();
                    if (channelsCountText!=null) {
                        // The counter restarts at "1 / N" to match the selection reset to the
                        // first item just above.
                        channelsCountText.setText("1" + " / " + totalCount);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } catch (Exception e) {
                hideLoading();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int rCode, int rKod,  Intent open) {
        super.onActivityResult(rCode, rKod, open);
        Log.d("M3uMoviesActivity", "onActivityResult req=" + rCode + ", res=" + rKod);
        // Only request codes 7274 and 99 refresh favourites. Other results only reapply fullscreen
        // below.
        if (rCode == 7274 || rCode == 99) {
            try {
                // With favourites showing, both lists are rebuilt so movies unfavourited while
                // away disappear. Otherwise only AppData.favouriteNames is refreshed and the grid
                // redrawn. playMovie uses request code 99, so every return from a player lands
                // here.
                if (showingFavourites) {
                    if (favouritesStore != null) {
                        movieList.clear();
                        allMovies.clear();
                        AppData.favouriteNames.clear();
                        Vector<String> favItems = favouritesStore.getAll();
                        for (String one : favItems) {
                            try {
                                if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                    movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        movieAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        categoryList.clearFocus();
                        try {
                            currentPosition = 1;
                            totalCount = movieList.size();
                            if (channelsCountText != null) {
                                channelsCountText.setText(currentPosition + " / " + totalCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    refreshFavourites("yes");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fullscreen is reapplied for every result, including request codes that skip the refresh
        // above.
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Appends the prefixed name only when it is not stored yet, so replaying a movie leaves the
     * history store unchanged. A null channel or store is ignored, and other errors are only
     * logged.
     */
    public final void addToHistory(Channel2 c) {
        try {
            if (c != null && historyStore != null) {
                Vector<String> items = historyStore.getAll();
                if (!items.contains(AppConfig.serverMessage + c.name)) {
                    historyStore.add(AppConfig.serverMessage + c.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty query does nothing and keeps the current list. Otherwise movieList is rebuilt from
     * allMovies by case-insensitive substring, so each search starts from the whole set rather
     * than the previous result. For example, "sea" keeps "The Sea" and "Seaside". Matches follow
     * allMovies order, which sortMovies never changes.
     */
    public final void  filterByName(String name) {
        if (name.length() != 0) {
            movieList.clear();
            for (Channel2 c : allMovies) {
                if (c.name.toLowerCase().contains(name.toLowerCase())) {
                    movieList.add(c);
                }
            }
            movieAdapter.notifyDataSetChanged();
            try {
                currentPosition = 1;
                totalCount = movieList.size();
                if (channelsCountText != null) {
                    channelsCountText.setText(currentPosition + " / " + totalCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from the store, using the same prefix and Channel2.channelsByName rules
     * as the lists. Only "yes", in any case, also redraws the grid.
     */
    public final void refreshFavourites(String updateGrid) {
        try {
            // Without a store, AppData.favouriteNames keeps its old contents.
            if (favouritesStore != null) {
                AppData.favouriteNames.clear();
                Vector<String> favItems = favouritesStore.getAll();
                for (String one : favItems) {
                    try {
                        if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // onCreate passes "no", so this also works before movieAdapter and movieGrid exist.
            if (updateGrid.equalsIgnoreCase("yes")) {
                Log.d("M3uMoviesActivity", "updateFavouriteChIdsList: called... "+AppData.favouriteNames.size());
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the movie in history before the player is started, so history holds it even if
     * starting the player throws.
     */
    public final void playMovie(Channel2 channel2, int selIndex) {
        try {
            addToHistory(channel2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The "appplayer" preference, defaulting to "vodexoplayer", picks the player.
            // "vodijkplayer" opens IjkBoxPlayerActivity, "vodexoplayer" opens
            // ExoMoviesMobilePlayerActivity, and any other value opens VlcM3uMoviesActivity. All
            // three receive the same extras.
            String appplayer = getSharedPreferences("playerPreferences", 0).getString("appplayer", "vodexoplayer");

            Intent open2;
            if (appplayer.equals("vodijkplayer")) {
                open2 = new Intent(M3uMoviesActivity.this, IjkBoxPlayerActivity.class);
                open2.putExtra("url", channel2.url);
                open2.putExtra("name", channel2.name);
                open2.putExtra("description", "");
                open2.putExtra("orgName", channel2.name);
                open2.putExtra("logo", channel2.logo);
                open2.putExtra("vodOrSeries", "vod");
                // mIndex is the position in movieList as shown, which after a search is the
                // filtered position. catIndex is the category list position, and streamId repeats
                // the movie name.
                open2.putExtra("mIndex", selIndex);
                open2.putExtra("catIndex", selectedCategoryIndex);
                open2.putExtra("sFocus", "natural");
                open2.putExtra("streamId", channel2.name);
                open2.putExtra("mGenre", "");
                open2.putExtra("mYear", "");
                open2.putExtra("portal", "abnormal");
            } else if (appplayer.equals("vodexoplayer")) {
                open2 = new Intent(M3uMoviesActivity.this, ExoMoviesMobilePlayerActivity.class);
                open2.putExtra("url", channel2.url);
                open2.putExtra("name", channel2.name);
                open2.putExtra("description", "");
                open2.putExtra("orgName", channel2.name);
                open2.putExtra("logo", channel2.logo);
                open2.putExtra("vodOrSeries", "vod");
                open2.putExtra("mIndex", selIndex);
                open2.putExtra("catIndex", selectedCategoryIndex);
                open2.putExtra("sFocus", "natural");
                open2.putExtra("streamId", channel2.name);
                open2.putExtra("mGenre", "");
                open2.putExtra("mYear", "");
                open2.putExtra("portal", "abnormal");
            } else  {
                open2 = new Intent(M3uMoviesActivity.this, VlcM3uMoviesActivity.class);
                open2.putExtra("url", channel2.url);
                open2.putExtra("name", channel2.name);
                open2.putExtra("description", "");
                open2.putExtra("orgName", channel2.name);
                open2.putExtra("logo", channel2.logo);
                open2.putExtra("vodOrSeries", "vod");
                open2.putExtra("mIndex", selIndex);
                open2.putExtra("catIndex", selectedCategoryIndex);
                open2.putExtra("sFocus", "natural");
                open2.putExtra("streamId", channel2.name);
                open2.putExtra("mGenre", "");
                open2.putExtra("mYear", "");
                open2.putExtra("portal", "abnormal");
            }
            // Request code 99 makes onActivityResult refresh favourites when the player returns.
            startActivityForResult(open2, 99);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        try {
            // Shown by CategoryLoadTask while a group is copied. If the view is missing, the error
            // is logged and ignored.
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry points that forward to the instance. The sort button, the search dialog and the
     * sort checkboxes go through them.
     */
    public static void openSortOptions(M3uMoviesActivity activity) {
        activity.showSortDialog();
    }

    public static void searchMovies(M3uMoviesActivity activity, String query) {
        activity.filterByName(query);
    }

    public static void applySort(M3uMoviesActivity activity, boolean updateUi) {
        activity.sortMovies(updateUi);
    }

    @Override
    public void attachBaseContext( Context newBase) {
        // The activity's resources are resolved through the context LocaleHelper returns, before
        // any view is created.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    // Debounces category selection: loads the selected category once the selection has been stable for 500 ms
    public Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Re-runs every 100 ms until the selection has been still for more than 500 ms.
                // With a selection at 0 ms, the checks at 100 to 500 ms repost, and the check near
                // 600 ms loads. Another move at 300 ms pushes the load to about 900 ms.
                if (SystemClock.uptimeMillis() - lastSelectTime > 500) {
                    contentLoaded = true;
                    // Hiding sampleImage marks that no load is pending, so the next selection
                    // event posts a fresh runnable.
                    sampleImage.setVisibility(View.GONE);
                    try {
                        movieList.clear();
                        allMovies.clear();
                        if (selectedCategoryIndex == 0) {
                            AppData.favouriteNames.clear();
                            showingHistory = false;
                            showingFavourites = true;
                            Vector<String> favItems = favouritesStore.getAll();
                            for (String one : favItems) {
                                try {
                                    if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                        movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                        allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteNames.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())).name);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            movieAdapter.notifyDataSetChanged();
                            movieGrid.invalidate();
                            movieGrid.setSelection(0);
                        } else if (selectedCategoryIndex == 1) {
                            showingHistory = true;
                            showingFavourites = false;
                            try {
                                Vector<String> historyItems = historyStore.getAll();
                                for (int k = historyItems.size() - 1; k >= 0; k--) {
                                    String one = historyItems.get(k);
                                    if (one.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())) != null) {
                                        movieList.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                        allMovies.add(Channel2.channelsByName.get(one.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            movieAdapter.notifyDataSetChanged();
                            movieGrid.invalidate();
                            movieGrid.setSelection(0);
                        } else {
                            showingHistory = false;
                            showingFavourites = false;
                            // Same mapping and PIN rule as the click handler: list position minus
                            // 2 gives the group.
                            final  ChannelGroup category = AppData.movieGroups.get(selectedCategoryIndex - 2);
                            if (category.name.toLowerCase().contains("adults") || category.name.toLowerCase().contains("adult")) {
                                showPinDialog(category);
                            } else {
                                new CategoryLoadTask(category).execute();
                            }
                        }
                        // currentPosition is not reset here, so the counter shows the old position
                        // over the lists' current size. For a group, CategoryLoadTask later writes
                        // "1 / N".
                        try {
                            totalCount = movieList.size();
                            if (channelsCountText!=null) {
                                channelsCountText.setText(currentPosition + " / " + totalCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Once contentLoaded is true, a load has already happened and the repost chain
                    // stops.
                    if(!contentLoaded) {
                        new Handler().postDelayed(loadRunnable,100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeText!=null) {
                    dateTimeText.setText(timeFormat.format(calendar.getTime()) + " | " + dateFormat.format(calendar.getTime()));
                }
                // Reposting happens only at the end of the try block, so an exception while
                // formatting or setting the text also ends the refresh chain.
                if(!destroyed){
                    new Handler().postDelayed(clockRunnable,20000);
                }
            } catch (Exception e) {
                Log.d("Robin", "Exception in setTime");
            }
        }
    };

    /**
     * Asks for a PIN before showing a locked group. A matching PIN appends the group's channels to
     * both lists, which the callers emptied just before, and selects the first item. A wrong PIN
     * keeps the dialog open with a toast, and Cancel leaves the lists empty. Nothing is sorted and
     * the counter is not rewritten here.
     */
    public void showPinDialog( ChannelGroup category){
        try {
            final Dialog dialog = new Dialog(M3uMoviesActivity.this);
            View pinView = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText pinEt = (EditText) pinView.findViewById(R.id.lock_et);
            Button pinOk = (Button) pinView.findViewById(R.id.lock_ok_button);
            Button pinCancel = (Button) pinView.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(pinView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pinOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    // An empty field is rejected with its own toast before any comparison with
                    // AppConfig.parentPassword.
                    if(!pinEt.getText().toString().equals("")
                            && !pinEt.getText().toString().isEmpty()){
                        String parentPassword = AppConfig.parentPassword;
                        if(pinEt.getText().toString().equals(parentPassword)){
                            // addAll appends, so this relies on the caller having cleared
                            // movieList and allMovies beforehand.
                            movieList.addAll(category.channels);
                            allMovies.addAll(category.channels);
                            movieAdapter.notifyDataSetChanged();
                            movieGrid.setSelection(0);
                            if(dialog.isShowing()){
                                dialog.dismiss();
                            }
                        }else{
                            Toast.makeText(M3uMoviesActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(M3uMoviesActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            pinCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The grid's key listener runs first on the same press and sets scrolledToList. Back
            // from the grid is therefore consumed here and only returns to the categories, while
            // Back elsewhere finishes the activity.
            if(scrolledToList){
                scrolledToList = false;
                return true;
            }
            finish();
        }else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu is a second way to open the search dialog besides the search button.
            showSearchDialog();
        }else if (keyCode == AppConfig.httpRedirectCode) {
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Chooses the TV or mobile layout in the same way as the rest of the screen. OK with an empty
     * field shows a toast and keeps the dialog open; otherwise the dialog closes and the text goes
     * to searchMovies.
     */
    public void showSearchDialog(){
        try {
            final Dialog dialog = new Dialog(M3uMoviesActivity.this);
            View searchView;
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if(HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi)){
                searchView = getLayoutInflater().inflate(R.layout.vod_search_dialog_tv, null);
            }else{
                searchView = getLayoutInflater().inflate(R.layout.vod_search_dialog, null);
            }
            final EditText pinEt = (EditText) searchView.findViewById(R.id.search_et);
            Button pinOk = (Button) searchView.findViewById(R.id.search_ok_button);
            Button pinCancel = (Button) searchView.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(searchView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pinOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    if(pinEt!=null && pinEt.getText().toString().isEmpty()){
                        Toast.makeText(M3uMoviesActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    }else{
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                        searchMovies(M3uMoviesActivity.this,pinEt.getText().toString());
                    }
                }
            });
            pinCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    if(dialog.isShowing()){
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
     * Three checkboxes act as one choice backed by the "stb_sort_Pref_name" preference. Checking
     * one unchecks the other two and stores its key. A stored "latest" or "rating" value checks no
     * box.
     */
    public final void showSortDialog() {
        try {
            final Dialog sortDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (HomeActivity.isTvDevice(uiModeManager,displayMetrics.densityDpi)) {
                sortDialog.setContentView(R.layout.sort_option_m3u_dialog_tv);
            } else {
                sortDialog.setContentView(R.layout.sort_option_m3u_dialog);
            }
            sortDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            try {
                sortDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final CheckBox p1RadioButton =  sortDialog.findViewById(R.id.p1_checkbox);
            final CheckBox p4RadioButton =  sortDialog.findViewById(R.id.p4_checkbox);
            final CheckBox p5RadioButton =  sortDialog.findViewById(R.id.p5_checkbox);
            final SharedPreferences sharedPref;
            sharedPref = getSharedPreferences("stb_sort_Pref", 0);
            String name = sharedPref.getString("stb_sort_Pref_name", "stb_sort_default");
            Log.d("M3uMoviesActivity", "=>: "+name);
            if (name.equals("stb_sort_default")) {
                p1RadioButton.setChecked(true);
            } else if (name.equals("stb_sort_latest")) {
            } else if (name.equals("stb_sort_rating")) {
            } else if (name.equals("stb_sort_ascending")) {
                p4RadioButton.setChecked(true);
            } else if (name.equals("stb_sort_descending")) {
                p5RadioButton.setChecked(true);
            }
            // Default only stores the choice. sortMovies leaves the order untouched for default,
            // so the grid keeps its current order until the next load.
            p1RadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    p4RadioButton.setChecked(false);
                    p5RadioButton.setChecked(false);
                    SharedPreferences.Editor editor;
                    editor = getSharedPreferences("stb_sort_Pref",0).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_default");
                    // commit writes synchronously, so code that reads the preference next already
                    // sees the new key.
                    editor.commit();
                }
            });
            p4RadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    p1RadioButton.setChecked(false);
                    p5RadioButton.setChecked(false);
                    SharedPreferences.Editor editor;
                    editor = getSharedPreferences("stb_sort_Pref",0).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_ascending");
                    editor.commit();
                    // Sorts right away with a redraw. sortMovies reads the key that commit has
                    // just stored.
                    applySort(M3uMoviesActivity.this, true);
                }
            });
            p5RadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    p1RadioButton.setChecked(false);
                    p4RadioButton.setChecked(false);
                    SharedPreferences.Editor editor;
                    editor = getSharedPreferences("stb_sort_Pref",0).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_descending");
                    editor.commit();
                    applySort(M3uMoviesActivity.this, true);
                }
            });
            // Unlike the favourites and history dialogs, this one can be closed with Back or an
            // outside touch.
            sortDialog.setCancelable(true);
            sortDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts movieList in place by the stored preference: ascending or descending by name, ignoring
     * case. Default, latest and rating keep load order. For example, "beta", "Alpha", "gamma"
     * becomes Alpha, beta, gamma ascending and gamma, beta, Alpha descending. A null name compares
     * equal to anything, and Collections.sort is stable, so equal names keep their relative order.
     * allMovies is never reordered.
     */
    public final void sortMovies(boolean ui) {
        try {
            SharedPreferences preferences = getSharedPreferences("stb_sort_Pref", 0);
            String name = preferences.getString("stb_sort_Pref_name", "stb_sort_default");
            if (name.equals("stb_sort_default")) {
            } else if (name.equals("stb_sort_latest")) {
            } else if (name.equals("stb_sort_rating")) {
            } else if (name.equals("stb_sort_ascending")) {
                Collections.sort(movieList, new Comparator<Channel2>() {
                    public int compare( Channel2 c1,  Channel2 c2) {
                        try {
                            if (c1.name != null && c2.name != null) {
                                return c1.name.compareToIgnoreCase(c2.name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
            } else if (name.equals("stb_sort_descending")) {
                Collections.sort(movieList, new Comparator<Channel2>() {
                    public int compare( Channel2 c1,  Channel2 c2) {
                        try {
                            if (c1.name != null && c2.name != null) {
                                return c2.name.compareToIgnoreCase(c1.name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
            }
            // ui true redraws the grid and moves the selection to the first item. The loaders pass
            // false because they redraw afterwards themselves.
            if (ui) {
                movieAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
