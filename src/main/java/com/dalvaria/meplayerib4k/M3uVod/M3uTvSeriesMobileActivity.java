/*
 * Shows M3U series in a category list beside a poster grid, and opens a player for the item the
 * user taps. onCreate builds the views, loads the first series group and wires every listener.
 * Category clicks refill two shared vectors from favourites, from history or from a series group:
 * allItems holds the loaded set and displayedItems is what the grid adapter shows. Search narrows
 * displayedItems from allItems, sortItems reorders displayedItems using a stored preference, and
 * long presses open dialogs that edit the favourites or history stores. A clock tick updates the
 * header every 20 seconds until onDestroy sets destroyed.
 */
package com.dalvaria.meplayerib4k.M3uVod;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.adapters.CategoryListAdapter;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.core.adapter.VodGridAdapter;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;

import app.locale.LocaleHelper;

import com.dalvaria.meplayerib4k.ExoMoviesMobilePlayerActivity;
import com.dalvaria.meplayerib4k.HomeActivity;
import com.dalvaria.meplayerib4k.IjkMoviesMobilePlayerActivity;
import com.dalvaria.meplayerib4k.VlcM3uMoviesActivity;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class M3uTvSeriesMobileActivity extends AppCompatActivity {

    /**
     * Header clock label, looked up in onCreate and rewritten by clockTick on each run.
     */
    public TextView dateTimeView;
    /**
     * Together with showingFavourites this records what the grid holds: history when this is true,
     * favourites when showingFavourites is true, and a series group when both are false. Category
     * clicks set the pair, and the long-press handler reads it to pick the dialog.
     */
    public boolean showingHistory = false;
    public boolean showingFavourites = false;
    public ListView categoryList;
    public GridView channelGrid;


    public RelativeLayout topLayout;

    public EditText searchField;
    public ImageButton searchButton;
    /**
     * Name of the item last long-pressed outside history mode. The favourite dialog buttons read
     * this field at click time rather than a captured local, so a newer long press replaces the
     * name they act on.
     */
    public String selectedName = "";
    /**
     * Static, so the store is created only when no earlier instance made one, and every instance
     * of this activity in the process shares it.
     */
    public static FavouritesStore favourites;
    /**
     * Created fresh in each onCreate. Its entries use the same serverMessage-prefix-plus-name form
     * as favourites.
     */
    public HistoryStore history;
    public VodGridAdapter itemAdapter;

    /**
     * One-based index shown on the left of the count label. Grid selection sets it to position +
     * 1, while a history or favourite deletion, a favourites reload and a search set it to 1.
     */
    public int currentPosition = 0;
    public TextView countView;
    public boolean destroyed;
    /**
     * Item count shown on the right of the count label; it is refreshed from displayedItems.size()
     * whenever a list is loaded or filtered.
     */
    public int resultCount ;

    /**
     * The same Vector object is handed to VodGridAdapter and is only cleared and refilled in
     * place, never replaced. The adapter therefore always sees current contents, but each refill
     * needs a notifyDataSetChanged call before the grid shows it.
     */
    public Vector<Channel2> displayedItems = new Vector<Channel2>();
    /**
     * Full set for the current list, kept unfiltered so each search runs over everything again;
     * sortItems reorders displayedItems only, so this vector stays in load order.
     */
    public Vector<Channel2> allItems = new Vector<Channel2>();
    /**
     * Passed to the player as the mYear extra in every branch of playItem.
     */
    public String year = "";
    /**
     * Set when a grid item is long-pressed and cleared by the dialog buttons or a category
     * selection; while it is true, grid item clicks are ignored.
     */
    public boolean longPressActive = false;
    public Button sortButton;
    /**
     * Read from a boolean resource, so the layout qualifiers decide which window setup onCreate
     * applies.
     */
    public boolean isTablet;
    public DisplayMetrics metrics;
    /**
     * Header clock refresher. Each run formats the current time and date, writes them to
     * dateTimeView, and reposts itself while the activity is alive; a failure is logged and stops
     * the chain because nothing reposts it.
     */
    public Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar now = java.util.Calendar.getInstance();
                // HH:mm is a 24-hour clock, so half past nine in the evening reads 21:30; the date
                // pattern spells out weekday and month names in the default locale.
                String strTime = (new SimpleDateFormat("HH:mm")).format(now.getTime());
                String strDate = (new SimpleDateFormat("EEEE, dd. MMMM yyyy")).format(now.getTime());


                if (dateTimeView != null) {
                    dateTimeView.setText(strTime + " | " + strDate);
                }

                // keep refreshing the clock until the activity is destroyed
                if (!destroyed) {
                    // A Handler built without a Looper binds to this thread's looper, which is the
                    // main thread here; the delay of 20000 ms gives one update every 20 seconds.
                    new Handler().postDelayed(this, 20000);
                }
            } catch (Exception e) {
                Log.d("Tomas", "Exception in setTime");
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display metrics are read only for the log line below; the layout choice itself rests
        // on isTablet.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d("M3uTvSeriesMobileA", "onCreate: " + isTablet+" "+metrics.densityDpi+" "+
                metrics.density+" "+
                metrics.widthPixels+" "+metrics.heightPixels);

        setContentView(R.layout.activity_m3u_tv_series_mobile);

        // Both branches keep the screen on and go fullscreen; only tablets also hide the action
        // bar and call HomeActivity.hideSystemUi.
        if (isTablet) {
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
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the drawable resource asynchronously into a custom target instead of an
            // ImageView, so the image can become the RelativeLayout background. The catch only
            // covers errors thrown while starting the request and falls back to the solid colour.
            com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.time_format_background)).into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {


                @Override
                public void onLoadCleared(Drawable drawable) {
                    topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uTvSeriesMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uTvSeriesMobileActivity.this, R.color.colorSettingBackground));
                }

                // Of these callbacks, only this one uses its image as the top bar background; the
                // others fall back to the solid setting colour.
                @Override
                public void onResourceReady(Drawable o, com.bumptech.glide.request.transition.Transition<? super Drawable> imageViewTransition) {
                    topLayout.setBackground(o);
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uTvSeriesMobileActivity.this, R.color.colorSettingBackground));
                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }


       TextView movieName = (TextView) findViewById(R.id.movie_name_is);
       TextView movieGenre = (TextView) findViewById(R.id.genre);
       TextView movieAgeLimit = (TextView) findViewById(R.id.age);
       TextView movieYear = (TextView) findViewById(R.id.year);
       TextView movieLength = (TextView) findViewById(R.id.length);
       RatingBar movieRating = (RatingBar) findViewById(R.id.rating_bar);
       TextView movieDirector = (TextView) findViewById(R.id.director);
       TextView movieActors = (TextView) findViewById(R.id.actors);
       TextView movieDescription = (TextView) findViewById(R.id.description);
       ImageView moviePoster = (ImageView)findViewById(R.id.poster);


        // Start from empty lists before the first group is loaded into them.
        displayedItems.clear();
        allItems.clear();



        // History is built per activity, while favourites is built only if the static field is
        // still null.
        history = new HistoryStore(this);
        if(favourites == null) {
            favourites = new FavouritesStore(this);
        }
        // Passing "no" rebuilds AppData.favouriteNames without touching itemAdapter, which does
        // not exist yet at this point; with "yes" the adapter call would throw and be swallowed by
        // that method's catch.
        refreshFavourites("no");

        // Keeps the soft keyboard closed on entry, even though the layout holds a search EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        try {
            dateTimeView = (TextView) findViewById(R.id.vod_date_time);

            Calendar now = java.util.Calendar.getInstance();
            String strTime = (new SimpleDateFormat("HH:mm")).format(now.getTime());
            String strDate = (new SimpleDateFormat("EEEE, dd. MMMM yyyy")).format(now.getTime());


            // The first text is written right away so the header is not blank during the 20
            // seconds before clockTick first runs.
            dateTimeView.setText(strTime + " | " + strDate);

            // This first post starts the chain; every later tick is posted by clockTick itself.
            new Handler().postDelayed(clockTick, 20000);

        } catch (Exception e) {
            e.printStackTrace();
        }

        categoryList = (ListView) findViewById(R.id.cat_list);
        channelGrid = (GridView) findViewById(R.id.vod_chan_list);
        countView = (TextView) findViewById(R.id.channels_count);


        // Returns false for every key, including back, so no key is consumed here and the grid and
        // the activity's onKeyDown still handle it.
        channelGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                    }
                }

                return false;
            }
        });
        // Pairs the two views for D-pad focus: right from the category list goes to the grid, and
        // left from the grid goes back.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        channelGrid.setNextFocusLeftId(R.id.cat_list);



        // The click handler below reads list position 0 as favourites, 1 as history and 2 onward
        // as series groups.
        categoryList.setAdapter(new CategoryListAdapter(this, AppData.getSeriesGroupNames()));


        categoryList.requestFocus();
        // List position 2 maps to seriesGroups index 0 (position minus 2), which matches the
        // category loaded just below.
        categoryList.setSelection(2);



        displayedItems.clear();
        allItems.clear();


        // Throws if seriesGroups is empty; no catch is around this.
        ChannelGroup cat = AppData.seriesGroups.get(0);

        // Both vectors get the first group's channels. sortItems(false) then reorders only
        // displayedItems and skips the adapter refresh, because the adapter is created just after.
        displayedItems.addAll(cat.channels);
        allItems.addAll(cat.channels);
        sortItems(false);
        // Taken after loading so the count label starts with the size of the first group.
        resultCount = displayedItems.size();

        // Create custom adapter for transfering channel items to view
        itemAdapter = new VodGridAdapter(this, R.layout.category_text_item96, displayedItems);


        // Called before setAdapter, so it has no visible effect of its own; setAdapter makes the
        // grid read the already-filled vector.
        itemAdapter.notifyDataSetChanged();
        channelGrid.setAdapter(itemAdapter);

        // Rebuilds the grid for the clicked category. Both vectors are emptied first, then filled
        // from the favourites store (position 0), the history store (position 1) or a series group
        // (position 2 and up).
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {



                    // Cleared for every position, so a series-group load that fails inside
                    // CategoryLoadTask leaves the grid empty rather than showing the previous
                    // list.
                    displayedItems.clear();
                    allItems.clear();
                    if (position == 0) {
                        // favouriteNames is rebuilt alongside the grid, so it lists exactly the
                        // favourites that resolved to a known series.
                        AppData.favouriteNames.clear();
                        showingHistory = false;
                        showingFavourites = true;
                        for (String fav : favourites.getAll()) {
                            try {
                                // Stored entries are the serverMessage prefix followed by a series
                                // name. Entries with another prefix, or whose name is not in
                                // Channel2.channelsByName, are skipped without removal.
                                if (fav.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())) != null) {
                                    displayedItems.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())));
                                    allItems.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The vector was refilled in place, so the adapter must be told before the
                        // grid redraws; setSelection(0) scrolls back to the first item.
                        itemAdapter.notifyDataSetChanged();
                        channelGrid.invalidate();
                        channelGrid.setSelection(0);

                    } else  if (position == 1) {
                        showingHistory = true;
                        showingFavourites = false;
                        Vector<String> hist = history.getAll();
                        // Walks the stored entries from last to first, so the grid shows them in
                        // reverse of stored order: stored A, B, C appear as C, B, A.
                        for (int i = hist.size() - 1; i >= 0; i--) {
                            String s = hist.get(i);
                            try {
                                if (s.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(s.substring(AppConfig.serverMessage.length())) != null) {
                                    displayedItems.add(Channel2.channelsByName.get(s.substring(AppConfig.serverMessage.length())));
                                    allItems.add(Channel2.channelsByName.get(s.substring(AppConfig.serverMessage.length())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        itemAdapter.notifyDataSetChanged();
                        channelGrid.invalidate();
                        channelGrid.setSelection(0);


                    } else {
                        // Category positions from 2 upward; the task loads
                        // seriesGroups[position - 2], for example position 5 loads index 3.
                        CategoryLoadTask chann = new CategoryLoadTask(position);
                        // execute() runs onPreExecute synchronously on this UI thread, so the
                        // chosen group is already in displayedItems when the count is computed
                        // below.
                        chann.execute();
                    }


                    try {

                        // currentPosition is not reset here and keeps its previous value until a
                        // grid item is selected, so the label can read, for example, 7 / 40 right
                        // after a category change.
                        resultCount = displayedItems.size();
                        if (countView != null){
                            countView.setText(currentPosition+ " / "+resultCount);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Moving the category selection clears a long-press flag that a dialog might
                    // have left set, so grid taps play again.
                    longPressActive = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Plays the tapped item unless a long press is in progress. An index past the end of
        // displayedItems throws inside the try and only logs.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // After a long press the grid can still deliver an ordinary click when the
                    // touch is released; this early return keeps that click from starting playback
                    // behind the dialog.
                    if (longPressActive) return;
                    Channel2 chan = null;

                    chan = displayedItems.get(position);


                    if (chan != null) {

                        playItem(chan, position);

                    } else {
                        Toast.makeText(M3uTvSeriesMobileActivity.this, "Play Error...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens a confirmation dialog for the pressed item. In history mode the dialog offers
        // deletion from history; otherwise it offers removal from or addition to favourites,
        // depending on the current list and the store contents.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressActive = true;
                // History mode: the only choice offered is to delete the entry from history.
                if(showingHistory) {
                    final Channel2 chan;

                    chan = displayedItems.get(position);
                    if (chan != null) {

                        // custom dialog
                        final Dialog dialog = new Dialog(M3uTvSeriesMobileActivity.this);
                        View dViev = getLayoutInflater().inflate(R.layout.app_history_dialog, null);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(dViev);

                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        TextView text = (TextView) dViev.findViewById(R.id.history_text);
                        Button yBtn = (Button) dViev.findViewById(R.id.dialog_yes);
                        Button nBtn = (Button) dViev.findViewById(R.id.dialog_no);
                        // Not cancelable, so the dialog closes only through its buttons, and both
                        // buttons clear longPressActive.
                        dialog.setCancelable(false);
                        text.setText("Do you want to delete " + chan.name + " from history?");

                        yBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The key uses the same serverMessage-plus-name form that
                                    // addToHistory stores, so it matches the saved entry.
                                    history.remove(AppConfig.serverMessage + chan.name);

                                    displayedItems.clear();
                                    allItems.clear();

                                    // Rebuilds the history grid in the same reverse order as the
                                    // category click, minus the removed entry.
                                    Vector<String> hist = history.getAll();
                                    for (int i = hist.size() - 1; i >= 0; i--) {
                                        String s = hist.get(i);
                                        try {
                                            if (s.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(s.substring(AppConfig.serverMessage.length())) != null) {
                                                displayedItems.add(Channel2.channelsByName.get(s.substring(AppConfig.serverMessage.length())));
                                                allItems.add(Channel2.channelsByName.get(s.substring(AppConfig.serverMessage.length())));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    itemAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();
                                    categoryList.clearFocus();


                                    try {
                                        // Resets the label to the first item: after deleting one
                                        // of 5 entries it reads 1 / 4.
                                        currentPosition = 1;
                                        resultCount = displayedItems.size();
                                        if (countView != null) {
                                            countView.setText(currentPosition + " / " + resultCount);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    longPressActive = false;
                                    if ((dialog != null) && dialog.isShowing())
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        });
                        nBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if ((dialog != null) && dialog.isShowing())
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        });

                        dialog.show();
                    }
                    // Returning false leaves the long press unconsumed; the longPressActive flag
                    // set above is what stops the grid click handler from playing.
                    return false;
                }
                else {
                    final Channel2 chan;
                    chan = displayedItems.get(position);
                    if (chan == null) return false;


                    // custom dialog
                    final Dialog dialog = new Dialog(M3uTvSeriesMobileActivity.this);
                    View dViev = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dViev);

                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    TextView text = (TextView) dViev.findViewById(R.id.fav_text);
                    Button yBtn = (Button) dViev.findViewById(R.id.dialog_okay);
                    Button nBtn = (Button) dViev.findViewById(R.id.dialog_cancel);
                    // Stored in a field because the button handlers read it when tapped, not when
                    // the dialog is built.
                    selectedName = chan.name;
                    // In the favourites view, confirming removes the item and rebuilds the
                    // favourites grid; elsewhere the dialog only toggles the stored favourite.
                    boolean isFavourite = showingFavourites;
                    dialog.setCancelable(false);
                    if (isFavourite) {
                        text.setText("Do you want to remove " + chan.name + " from Favorite?");
                        yBtn.setText("Remove");
                        yBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Removes the entry, then rebuilds both vectors and
                                    // favouriteNames from what is left in the store, so the
                                    // removed series drops out of the grid.
                                    favourites.remove(AppConfig.serverMessage + selectedName);

                                    displayedItems.clear();
                                    allItems.clear();
                                    AppData.favouriteNames.clear();
                                    for (String fav : favourites.getAll()) {
                                        try {

                                            if (fav.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())) != null) {
                                                displayedItems.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())));
                                                allItems.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())));
                                                AppData.favouriteNames.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())).name);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d("M3uTvSeriesMobileA", "onClick: "+displayedItems.size());
                                    itemAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();
                                    categoryList.clearFocus();

                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();

                                    try {
                                        currentPosition = 1;
                                        resultCount = displayedItems.size();
                                        if (countView != null) {
                                            countView.setText(currentPosition + " / " + resultCount);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs even when the removal above threw, so the dialog always
                                // closes and grid taps work again.
                                longPressActive = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                            }
                        });
                        nBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        dialog.show();

                    } else if (favourites.getAll().contains(AppConfig.serverMessage + selectedName)) {
                        text.setText("Do you want to remove " + chan.name + " from Favourite?");
                        yBtn.setText("Remove");
                        yBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (favourites.getAll().contains(AppConfig.serverMessage + selectedName)) {
                                    favourites.remove(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                } else {
                                    favourites.add(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                }
                                // Rebuilds favouriteNames and redraws the grid; the grid's items
                                // stay the same because this view is not the favourites list.
                                refreshFavourites("yes");
                                longPressActive = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        nBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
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
                        // The item is not yet a favourite. Like the Remove branch, the Add button
                        // re-checks the store when tapped and toggles in whichever direction
                        // applies.
                        text.setText("Do you want to add " + chan.name + " to Favourite?");
                        yBtn.setText("Add");
                        yBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (favourites.getAll().contains(AppConfig.serverMessage + selectedName)) {
                                    favourites.remove(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                } else {
                                    favourites.add(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                }
                                refreshFavourites("yes");
                                longPressActive = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        nBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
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
                    return false;
                }
            }
        });

        // Keeps the count label in step with keyboard or D-pad selection in the grid.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Channel2 movieObj;

                    // An out-of-range position throws here and is caught by the outer try, leaving
                    // the label unchanged.
                    movieObj = (Channel2)displayedItems.get(position);
                    try {
                        // Converts the zero-based grid position to one-based: position 0 of 25
                        // items shows 1 / 25.
                        currentPosition= position +1;
                        if (countView != null){
                            countView.setText(currentPosition+ " / "+resultCount);
                        }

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

        // Opens the sort dialog; choosing ascending or descending there re-sorts the current grid
        // at once.
        sortButton = (Button) findViewById(R.id.sort_btn);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                M3uTvSeriesMobileActivity.this.showSortDialog();
            }
        });

        searchField = (EditText)findViewById(R.id.search_et);
        searchButton = (ImageButton)findViewById(R.id.movie_drama_search_button);
        LinearLayout sff = (LinearLayout) findViewById(R.id.search_dialog);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input only shows a toast; otherwise the trimmed text is
                // filtered, so "  lost " searches for "lost".
                if(searchField != null && searchField.getText().toString().trim().isEmpty()){
                    Toast.makeText(M3uTvSeriesMobileActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                }else {
                    M3uTvSeriesMobileActivity.this.filterBySearch( searchField.getText().toString().trim());
                }
            }
        });




    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("M3uTvSeriesMobileA", "onActivityResult req="+requestCode+", res="+resultCode);

        // Only request code 7274 triggers a refresh; any other result is only logged.
        if(requestCode == 7274) {
            try {

                // The favourites grid is rebuilt because the store may have changed while the
                // other activity ran. Other views only refresh favouriteNames and redraw.
                if (showingFavourites) {
                    displayedItems.clear();
                    allItems.clear();
                    AppData.favouriteNames.clear();
                    for (String fav : favourites.getAll()) {
                        try {
                            if (fav.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())) != null) {
                                displayedItems.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())));
                                allItems.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())));
                                AppData.favouriteNames.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())).name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("M3uTvSeriesMobileA", "onClick: "+displayedItems.size());
                    itemAdapter.notifyDataSetChanged();
                    channelGrid.invalidate();
                    categoryList.clearFocus();

                    try {
                         // resetting the list on update
                        currentPosition = 1;
                        resultCount = displayedItems.size();
                        if (countView != null) {
                            countView.setText(currentPosition + " / " + resultCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    refreshFavourites("yes");
                }


            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    }
    @Override
    public void attachBaseContext(Context base) {
        // Wrapping the base context before the activity is set up applies LocaleHelper's locale to
        // all resources and strings this activity loads.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a clockTick run already queued still executes once,
        // sees the flag and stops reposting.
        destroyed = true;
        super.onDestroy();

    }

    /**
     * Loads one series group into the grid. All the work happens in onPreExecute on the UI thread;
     * doInBackground does nothing, and onPostExecute refreshes the grid.
     */
    public class CategoryLoadTask extends AsyncTask<String, String, String> {
        /**
         * The category list position that was clicked, not the group index; onPreExecute subtracts
         * 2 from it.
         */
        public int categoryIndex;

        public CategoryLoadTask(int catIndex) {
            this.categoryIndex = catIndex;
        }

        @Override
        public void onPreExecute() {
            try {
                showingHistory = false;
                showingFavourites = false;


                // Position 2 maps to group 0 and position 6 to group 4. A position beyond the last
                // group throws, is caught, and leaves both vectors empty because the click handler
                // cleared them.
                ChannelGroup cat = AppData.seriesGroups.get(categoryIndex - 2);
                displayedItems.addAll(cat.channels);
                allItems.addAll(cat.channels);
                // Passing false skips the adapter update here, since onPostExecute performs it.
                sortItems(false);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String doInBackground(String... args) {
            // Returns null at once, so onPostExecute follows on the UI thread with no background
            // work.
            return null;
        }

        @Override
        public void onPostExecute(String file_url) {
            try {


                // The grid is redrawn only after onPreExecute has filled displayedItems.
                itemAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
                channelGrid.setSelection(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the item in history and then starts the player activity chosen in the
     * playerPreferences file, passing the item's url, logo and name plus fixed series extras.
     */
    public final void playItem(Channel2 chan, int pos) {

        try {
            // History is written in its own try, so a failure there does not prevent playback.
            addToHistory(chan);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            SharedPreferences sharedPrefp;
            String playerIs;
            int PLAYER_ACTIVITY_REQUEST_CODE = 99;

            sharedPrefp = getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);
            // A missing setting falls back to "vodexoplayer", so with no saved choice the Exo
            // activity opens.
            playerIs = sharedPrefp.getString("appplayer", "vodexoplayer");

            // Exact, case-sensitive comparison: "vodijkplayer" selects Ijk, "vodexoplayer" selects
            // Exo, and every other value, such as "VodIjkPlayer", opens the VLC activity.
            if (playerIs.equals("vodijkplayer")) {

                Intent nextScreen = new Intent(this, IjkMoviesMobilePlayerActivity.class);
                nextScreen.putExtra("url", chan.url);
                nextScreen.putExtra("description", "");
                nextScreen.putExtra("logo", chan.logo);
                nextScreen.putExtra("name", chan.name);
                nextScreen.putExtra("orgName", chan.name);
                // All three branches send the same extras: the series flag, season 0, and the grid
                // position as epPos, so the fourth grid item sends 3.
                nextScreen.putExtra("vodOrSeries", "series");
                nextScreen.putExtra("isM3uSeries", true);
                nextScreen.putExtra("seasonNo", 0);
                nextScreen.putExtra("seasonNameNumberIs", 0);
                nextScreen.putExtra("epPos", pos);
                nextScreen.putExtra("sFocus", "natural");
                nextScreen.putExtra("mYear", year);
                nextScreen.putExtra("mGenre", "");
                nextScreen.putExtra("series_stream_id", "");

                // All three branches start the player with request code 99.
                startActivityForResult(nextScreen, PLAYER_ACTIVITY_REQUEST_CODE);

            } else if (playerIs.equals("vodexoplayer")) {

                Intent nextScreenExo = new Intent(this, ExoMoviesMobilePlayerActivity.class);

                nextScreenExo.putExtra("url", chan.url);
                nextScreenExo.putExtra("description", "");
                nextScreenExo.putExtra("logo", chan.logo);
                nextScreenExo.putExtra("name", chan.name);
                nextScreenExo.putExtra("orgName", chan.name);
                nextScreenExo.putExtra("vodOrSeries", "series");
                nextScreenExo.putExtra("isM3uSeries", true);
                nextScreenExo.putExtra("seasonNo", 0);
                nextScreenExo.putExtra("seasonNameNumberIs", 0);
                nextScreenExo.putExtra("epPos", pos);
                nextScreenExo.putExtra("sFocus", "natural");
                nextScreenExo.putExtra("mYear", year);
                nextScreenExo.putExtra("mGenre", "");
                nextScreenExo.putExtra("series_stream_id", "");

                startActivityForResult(nextScreenExo, PLAYER_ACTIVITY_REQUEST_CODE);


            } else {

                Intent nextScreenVlc = new Intent(this, VlcM3uMoviesActivity.class);

                nextScreenVlc.putExtra("url", chan.url);
                nextScreenVlc.putExtra("description", "");
                nextScreenVlc.putExtra("logo", chan.logo);
                nextScreenVlc.putExtra("name", chan.name);
                nextScreenVlc.putExtra("orgName", chan.name);
                nextScreenVlc.putExtra("vodOrSeries", "series");
                nextScreenVlc.putExtra("isM3uSeries", true);
                nextScreenVlc.putExtra("seasonNo", 0);
                nextScreenVlc.putExtra("seasonNameNumberIs", 0);
                nextScreenVlc.putExtra("epPos", pos);
                nextScreenVlc.putExtra("sFocus", "natural");
                nextScreenVlc.putExtra("mYear", year);
                nextScreenVlc.putExtra("mGenre", "");
                nextScreenVlc.putExtra("series_stream_id", "");

                startActivityForResult(nextScreenVlc, PLAYER_ACTIVITY_REQUEST_CODE);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the serverMessage-prefixed name only when it is not stored yet, so playing a series
     * again neither duplicates it nor moves its existing entry.
     */
    public final void addToHistory(Channel2 chan) {
        try {
            if (history != null && !history.getAll().contains(AppConfig.serverMessage + chan.name)) {
                history.add(AppConfig.serverMessage + chan.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.favouriteNames from the favourites store, keeping only entries with the
     * serverMessage prefix whose names resolve in Channel2.channelsByName. The argument "yes" (any
     * case) also redraws the grid; any other string only rebuilds the names.
     */
    public final void refreshFavourites(String refresh) {
        try {
            if (favourites != null) {

                AppData.favouriteNames.clear();
                for (String fav : favourites.getAll()) {
                    try {
                        if (fav.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(fav.substring(AppConfig.serverMessage.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached even when favourites is null, in which case favouriteNames is left as it was
            // and only the redraw runs.
            if (refresh.equalsIgnoreCase("yes")) {
                Log.d("M3uTvSeriesMobileA", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                itemAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event still goes to the superclass handler
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Keeps items whose names contain the text, ignoring case, and resets the count label to the
     * first result. An empty argument returns without changing anything.
     */
    public final void filterBySearch(String movieField) {

        if(movieField.length() != 0) {

            displayedItems.clear();
            // Filters allItems rather than the current results, so each search starts from the
            // full category: with names Star Trek, Startup and Lost, searching "STAR" keeps the
            // first two, and a later search for "lost" still finds Lost.
            for (Channel2 sMovie : allItems) {

                if (sMovie.name.toLowerCase().contains(movieField.toLowerCase())) {
                    displayedItems.add(sMovie);
                }
            }

            // The results are not re-sorted, so they follow allItems' load order even when an
            // ascending or descending sort is stored.
            itemAdapter.notifyDataSetChanged();
            try {
                currentPosition = 1;
                resultCount = displayedItems.size();
                if (countView != null) {
                    countView.setText(currentPosition + " / " + resultCount);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reorders displayedItems in place according to the stored series sort flag; when
     * updateAdapter is true it also refreshes the grid and scrolls to the top.
     */
    public final void sortItems(boolean updateAdapter){
        try {
           SharedPreferences sharedPrefp =  getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
           String sortFlag = sharedPrefp.getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            // The default, latest and rating flags all leave the current order unchanged, as does
            // any unknown value.
            if(sortFlag.equals("stb_series_sort_default") || sortFlag.equals("stb_series_sort_latest") || sortFlag.equals("stb_series_sort_rating")) {
                //no sorting required
            }else{
                if(sortFlag.equals("stb_series_sort_ascending")) {
                    // Case-insensitive A to Z. A pair where either name is null compares as equal
                    // (0), and so does any exception, so such items keep their relative order in
                    // this stable sort.
                    Collections.sort(displayedItems, new Comparator() {
                        @Override
                        public int compare(Object s1, Object s2) {
                            int result = 0;
                            try {
                                if( ((Channel2)s1).name != null && ((Channel2)s2).name != null)
                                    result = ((Channel2)s1).name.compareToIgnoreCase(((Channel2)s2).name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return result;
                        }
                    });
                }else if(sortFlag.equals("stb_series_sort_descending")) {
                    // The arguments are swapped to reverse the order: names Alpha and beta sort as
                    // beta, Alpha.
                    Collections.sort(displayedItems, new Comparator() {
                        @Override
                        public int compare(Object s1, Object s2) {
                            int result = 0;
                            try {
                                if( ((Channel2)s1).name != null && ((Channel2)s2).name != null)
                                    result = ((Channel2)s2).name.compareToIgnoreCase(((Channel2)s1).name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return result;
                        }
                    });
                }
            }



            // Only callers that pass true refresh here; onCreate and CategoryLoadTask pass false
            // and refresh the grid themselves.
            if (updateAdapter) {
                itemAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
                channelGrid.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows three sort checkboxes that act as a single choice: each click unchecks the other two
     * and saves its flag under stb_series_sort_Pref_name in stb_series_sort_Pref.
     */
    public final void showSortDialog() {
        try {
            // now load the dialog
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sort_option_m3u_mobile_dialog);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final CheckBox DefaultBtn = (CheckBox)dialog.findViewById(R.id.p1_checkbox);
            final CheckBox ascendingBtn = (CheckBox)dialog.findViewById(R.id.p4_checkbox);
            final CheckBox descendingBtn = (CheckBox)dialog.findViewById(R.id.p5_checkbox);

            SharedPreferences sharedPrefp = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
            String sortFlag= sharedPrefp.getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            Log.d("M3uTvSeriesMobileA", "=>: "+sortFlag);
            // Checks the box that matches the stored flag; for the latest and rating flags no box
            // is checked.
            if(sortFlag.equals("stb_series_sort_default")){
                DefaultBtn.setChecked(true);
            }
            else if(sortFlag.equals("stb_series_sort_latest")){

            }
            else if(sortFlag.equals("stb_series_sort_rating")){

            }
            else if(sortFlag.equals("stb_series_sort_ascending")) {
                ascendingBtn.setChecked(true);
            }
            else if(sortFlag.equals("stb_series_sort_descending")) {
                descendingBtn.setChecked(true);
            }


            // Default only stores its flag and does not reorder the grid; the items show in load
            // order again when a category is next loaded.
            DefaultBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ascendingBtn.setChecked(false);
                    descendingBtn.setChecked(false);
                    String sortSeriesFlag = "stb_series_sort_default";
                    SharedPreferences sharedPrefp = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefp.edit();
                    editor.putString("stb_series_sort_Pref_name", sortSeriesFlag);
                    // The flag is saved before sortAndRefresh runs, so sortItems reads the new
                    // value when it sorts.
                    editor.commit();

                }
            });
            ascendingBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DefaultBtn.setChecked(false);
                    descendingBtn.setChecked(false);
                    String sortSeriesFlag = "stb_series_sort_ascending";
                    SharedPreferences sharedPrefp = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefp.edit();
                    editor.putString("stb_series_sort_Pref_name", sortSeriesFlag);
                    editor.commit();
                    // Re-sorts the current displayedItems and scrolls the grid to its first item.
                    sortAndRefresh(M3uTvSeriesMobileActivity.this, true);


                }
            });

            descendingBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DefaultBtn.setChecked(false);
                    ascendingBtn.setChecked(false);
                    String sortSeriesFlag = "stb_series_sort_descending";
                    SharedPreferences sharedPrefp = getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefp.edit();
                    editor.putString("stb_series_sort_Pref_name", sortSeriesFlag);
                    editor.commit();
                    sortAndRefresh(M3uTvSeriesMobileActivity.this, true);
                }
            });

            // A choice does not close the dialog; it closes on back or an outside touch.
            dialog.setCancelable(true);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static wrapper that calls sortItems on the given instance, passing the flag through as
     * updateAdapter.
     */
    public static void sortAndRefresh(M3uTvSeriesMobileActivity m3uTvSeriesActivity, boolean b) {
        m3uTvSeriesActivity.sortItems(b);
    }

    /**
     * Static wrapper that opens the sort dialog on the given instance.
     */
    public static void openSortDialog(M3uTvSeriesMobileActivity m3uTvSeriesActivity) {
        m3uTvSeriesActivity.showSortDialog();
    }
}
