/*
 * Runs a movie browser screen with a category list beside a grid of movies, plus search, sorting,
 * favourites and watch history. The grid adapter is built on `shownItems`, and `allItems` keeps
 * the unfiltered contents of the current category for searching. A category click refills both
 * vectors from the favourites store, the history store or `AppData.movieGroups`, and any group
 * whose name contains "adult" must pass a PIN dialog first. A grid click records the movie in
 * history and starts one of three player activities chosen by a saved preference. A long press
 * opens a dialog to delete the movie from history or to add or remove it as a favourite. Favourite
 * and history entries are stored as `AppConfig.serverMessage` followed by the channel name and are
 * resolved back through `Channel2.channelsByName`.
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

import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.core.adapter.VodGridAdapter;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.adapters.CategoryListAdapter;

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

/**
 * Every list change and every dialog here runs on the main thread, in listeners and lifecycle
 * callbacks. Each path that edits `shownItems` after the adapter exists follows the edit with
 * `notifyDataSetChanged`.
 */
public class M3uMoviesMobileActivity extends AppCompatActivity {
    /**
     * The data passed to the grid adapter, so it is only ever changed in place with `clear`,
     * `add`, `addAll` and sorting, never reassigned. Grid positions index straight into it.
     */
    public Vector<Channel2> shownItems = new Vector<Channel2>();
    /**
     * The full set for the current category, favourites or history. `filterChannels` reads from
     * it, so a second search starts from the whole category again, not from the last result.
     * `applySort` never reorders it.
     */
    public Vector<Channel2> allItems = new Vector<Channel2>();
    /**
     * Left side of the "x / y" counter; the code here sets it only to 1 after a rebuild or search
     * and otherwise leaves it at its starting 0.
     */
    public int currentIndex = 0;
    public boolean isTablet;
    /**
     * True while the history row is shown; it makes a long press open the delete-from-history
     * dialog instead of the favourites dialog.
     */
    public boolean historyMode = false;
    /**
     * Blocks the grid's item click while a long-press dialog is in play; cleared by every dialog
     * button and whenever a category row becomes selected.
     */
    public boolean suppressItemClick = false;
    /**
     * Static, so one store is shared by every instance of this activity; `onCreate` creates it
     * only when it is still null.
     */
    public static FavouritesStore favouritesStore;
    /**
     * True while the favourites row is shown; it limits the long-press dialog to removal and makes
     * `onActivityResult` rebuild both lists.
     */
    public boolean favouriteMode = false;
    /**
     * Index of the clicked category row, sent to the player as "catIndex". It starts at 2 to match
     * the row selected in `onCreate`.
     */
    public int categoryIndex;
    /**
     * Name of the last long-pressed movie, read by the favourites dialog buttons when they are
     * clicked; a later long press overwrites it.
     */
    public String selectedName = "";
    /**
     * Size of `shownItems` as last written to the counter.
     */
    public int totalCount;
    public TextView channelsCountView;
    public Button sortButton;
    public EditText searchEditText;
    public ImageButton searchButton;
    public TextView dateTimeView;
    public HistoryStore historyStore;
    /**
     * Set in `onDestroy` so that `timeUpdater` stops posting itself again.
     */
    public boolean isDestroyed;
    public ListView categoryList;
    public GridView movieGrid;
    public VodGridAdapter gridAdapter;
    public RelativeLayout topLayout;

    @Override

    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        // A resource boolean that decides the window setup further down.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.activity_m3u_movies_mobile);
        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // Header background, with a plain colour as fallback
            com.bumptech.glide.Glide
                    .with(this)
                    .load(Integer.valueOf(R.drawable.time_format_background))
                    .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {

                        // Shows the plain colour while the image loads, so the header is never
                        // left without a background.
                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uMoviesMobileActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uMoviesMobileActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onResourceReady(Drawable o, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            topLayout.setBackground(o);
                        }

                        // Glide calls this when it releases the drawable, so the header must stop
                        // showing it and go back to the colour.
                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uMoviesMobileActivity.this, R.color.colorSettingBackground));
                        }
                    });
        } catch (Exception e) {
            // Also applies the fallback colour when building the Glide request itself throws,
            // since `topLayout` is assigned before that call.
            topLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(M3uMoviesMobileActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        TextView movieNameTV = (TextView) findViewById(R.id.movie_name_is);
        TextView genreTV = (TextView) findViewById(R.id.genre);
        TextView ageTV = (TextView) findViewById(R.id.age);
        TextView yearTV = (TextView) findViewById(R.id.year);
        TextView lengthTV = (TextView) findViewById(R.id.length);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        TextView directorTV = (TextView) findViewById(R.id.director);
        TextView actorTV = (TextView) findViewById(R.id.actors);
        TextView descTV = (TextView) findViewById(R.id.description);
        ImageView posterIV = (ImageView) findViewById(R.id.poster);

        shownItems.clear();
        allItems.clear();
        // Both branches keep the screen on and go fullscreen; only tablets also hide the action
        // bar and the system UI.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) actionBar.hide();
            HomeActivity.hideSystemUi(this);

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {

            // Writes the clock at once, then hands refreshing to `timeUpdater`, first run 20
            // seconds later.
            dateTimeView = (TextView) findViewById(R.id.vod_date_time);
            Calendar c = Calendar.getInstance();
            // 24-hour hour and minute, then weekday name, day, month name and four-digit year, all
            // in the device's default locale.
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateformat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            String datetime = timeformat.format(c.getTime()) + " | " + dateformat.format(c.getTime());
            dateTimeView.setText(datetime);
            // Created on the main thread, so this Handler posts to the main looper and
            // `timeUpdater` may touch views.
            new Handler().postDelayed(timeUpdater, 20000);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the keyboard closed on start even though the screen has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (favouritesStore == null) {
            favouritesStore = new FavouritesStore(this);
        }
        historyStore = new HistoryStore(this);
        // Fills `AppData.favouriteNames` before any list is shown. "no" is required because
        // `gridAdapter` is still null here and a redraw would fail.
        refreshFavourites("no");
        categoryList = (ListView) findViewById(R.id.cat_list);
        movieGrid = (GridView) findViewById(R.id.vod_chan_list);
        channelsCountView = (TextView) findViewById(R.id.channels_count);
        // D-pad focus links: right from the category list goes to the grid, left from the grid
        // comes back.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        movieGrid.setNextFocusLeftId(R.id.cat_list);
        categoryList.setAdapter(new CategoryListAdapter(this, AppData.getMovieGroupNames()));
        categoryList.requestFocus();
        // Row 2 is the first movie group under the offset used by the click listener, which is why
        // `categoryIndex` is 2 and group 0 is loaded below.
        categoryList.setSelection(2);
        categoryIndex = 2;
        shownItems.clear();
        allItems.clear();
        // Needs at least one movie group: an empty `movieGroups` throws here, outside any try, and
        // `onCreate` fails.
        ChannelGroup vodCategory = AppData.movieGroups.get(0);
        shownItems.addAll(vodCategory.channels);
        allItems.addAll(vodCategory.channels);
        // Sorts only `shownItems` by the saved order. The argument is false because the adapter is
        // created on the next line, so there is nothing to notify yet.
        applySort(false);
        // From here on `shownItems` is the adapter's data, which is why later code changes it in
        // place.
        gridAdapter = new VodGridAdapter(this, R.layout.category_text_item96, shownItems);
        gridAdapter.notifyDataSetChanged();
        movieGrid.setAdapter(gridAdapter);
        // Category selection: 0 = favourites, 1 = history, then the VOD categories
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                try {
                    // Every row starts from empty lists. For a PIN-locked group they stay empty
                    // unless the right PIN is entered.
                    shownItems.clear();
                    allItems.clear();
                    categoryIndex = i;
                    if (i == 0) {
                        // `favouriteNames` is rebuilt together with the lists, so it holds exactly
                        // the favourites that resolved to a loaded channel.
                        AppData.favouriteNames.clear();
                        historyMode = false;
                        favouriteMode = true;
                        // An entry counts only when it starts with `serverMessage` and the rest
                        // names a channel in `channelsByName`. Entries with another prefix, or for
                        // movies not currently loaded, are skipped silently.
                        for (String str : favouritesStore.getAll()) {
                            try {
                                // The per-entry try keeps one bad entry from stopping the rest of
                                // the loop.
                                if (str.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                    shownItems.add(Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                    allItems.add(Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteNames.add(Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())).name);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        gridAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        movieGrid.setSelection(0);
                    } else if (i == 1) {
                        historyMode = true;
                        favouriteMode = false;
                        try {
                            Vector<String> history = historyStore.getAll();
                            // Walks the stored history from last to first, so the grid lists
                            // entries in the reverse of the store's order.
                            for (int j = history.size() - 1; j >= 0; j--) {
                                String link = history.get(j);
                                if (link.startsWith(AppConfig.serverMessage)) {
                                    if (Channel2.channelsByName.get(link.substring(AppConfig.serverMessage.length())) != null) {
                                        shownItems.add(Channel2.channelsByName.get(link.substring(AppConfig.serverMessage.length())));
                                        allItems.add(Channel2.channelsByName.get(link.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        gridAdapter.notifyDataSetChanged();
                        movieGrid.invalidate();
                        movieGrid.setSelection(0);
                    } else {
                        historyMode = false;
                        favouriteMode = false;
                        // Rows after the first two map to movieGroups with an offset of 2, so
                        // row 2 is movieGroups[0].
                        final ChannelGroup vodCategory = AppData.movieGroups.get(i - 2);
                        // The test is case-insensitive, so a group named "Adults Only" or "ADULT"
                        // goes through the PIN dialog.
                        boolean hasLowerCase = vodCategory.name.toLowerCase().contains("adults");
                        boolean hasLowerCase2 = vodCategory.name.toLowerCase().contains("adult");
                        if (hasLowerCase || hasLowerCase2) {
                            showPinDialog(vodCategory);
                        } else {
                            // `execute` runs the task's `onPreExecute` on this thread before it
                            // returns, so the lists are already filled when the count below is
                            // read.
                            new LoadCategoryTask(vodCategory).execute(new String[0]);
                        }
                    }
                    try {
                        // Read straight after the branch above. For the favourites, history and
                        // category rows this is the final count. In the PIN path the lists are
                        // filled later, by the dialog.
                        totalCount = shownItems.size();
                        if (channelsCountView != null) {
                            // Only the total changes on a category switch; the left number keeps
                            // whatever `currentIndex` last held.
                            channelsCountView.setText(currentIndex + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
        // Selecting a category row clears the flag, so focus moving back to the list re-enables
        // grid clicks even if a long press left the flag set.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    suppressItemClick = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Set by the long-press handler, which returns false; the grid may then
                    // deliver a click for the same touch, and this stops it from starting
                    // playback.
                    if (suppressItemClick) return;
                    // The grid shows `shownItems` directly, so the clicked position is the index
                    // into that vector.
                    Channel2 ch = shownItems.get(position);
                    if (ch != null) {
                        playMovie(ch, position);
                    } else {
                        Toast.makeText(M3uMoviesMobileActivity.this, "Play Error...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        movieGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Raised before anything else so the click that can follow this long press is
                // ignored while the dialog is up.
                suppressItemClick = true;
                boolean b = historyMode;
                final Channel2 channel = shownItems.get(position);
                final Dialog dialog;
                if (b) {
                    // With no channel, no dialog opens and the flag stays set until a category row
                    // is selected again.
                    if (channel == null) {
                        return false;
                    }
                    dialog = new Dialog(M3uMoviesMobileActivity.this);

                    View dialogLayout = getLayoutInflater().inflate(R.layout.app_history_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogLayout);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView historyText = (TextView) dialogLayout.findViewById(R.id.history_text);
                    Button yesBtn = (Button) dialogLayout.findViewById(R.id.dialog_yes);
                    Button noBtn = (Button) dialogLayout.findViewById(R.id.dialog_no);
                    // Not cancelable, so only the two buttons can close it, and both clear
                    // `suppressItemClick`.
                    dialog.setCancelable(false);
                    historyText.setText("Do you want to delete " + channel.name + " from history?");
                    yesBtn.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            try {
                                // Removes the entry in the same prefix-plus-name form that
                                // `addToHistory` stores.
                                historyStore.remove(AppConfig.serverMessage + channel.name);
                                shownItems.clear();
                                allItems.clear();
                                // Rebuilds both lists exactly as selecting the history row does,
                                // so the deleted movie disappears and the order stays
                                // newest-first.
                                Vector<String> history = historyStore.getAll();
                                for (int i = history.size() - 1; i >= 0; i--) {
                                    String link = history.get(i);
                                    if (link.startsWith(AppConfig.serverMessage)) {
                                        if (Channel2.channelsByName.get(link.substring(AppConfig.serverMessage.length())) != null) {
                                            shownItems.add(Channel2.channelsByName.get(link.substring(AppConfig.serverMessage.length())));
                                            allItems.add(Channel2.channelsByName.get(link.substring(AppConfig.serverMessage.length())));
                                        }
                                    }
                                }
                                gridAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                categoryList.clearFocus();
                                try {
                                    // After a rebuild the counter reads "1 / n", for example "1 /
                                    // 4" when four history entries remain.
                                    currentIndex = 1;
                                    totalCount = shownItems.size();
                                    if (channelsCountView != null) {
                                        channelsCountView.setText(currentIndex + " / " + totalCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                suppressItemClick = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    noBtn.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            try {
                                suppressItemClick = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    if (channel == null) return false;
                    dialog = new Dialog(M3uMoviesMobileActivity.this);

                    View dialogLayout = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogLayout);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView favText = (TextView) dialogLayout.findViewById(R.id.fav_text);
                    Button okayBtn = (Button) dialogLayout.findViewById(R.id.dialog_okay);
                    Button cancelBtn = (Button) dialogLayout.findViewById(R.id.dialog_cancel);
                    // Stored in a field because the favourites buttons read the name later, when
                    // they are clicked.
                    selectedName = channel.name;
                    boolean boolean2 = favouriteMode;
                    dialog.setCancelable(false);

                    // Inside the favourites view, a long press can only remove, and the list is
                    // rebuilt from the store right after.
                    if (boolean2) {
                        favText.setText("Do you want to remove " + channel.name + " from Favorite?");
                        okayBtn.setText("Remove");
                        okayBtn.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                // Uses `selectedName` at click time, which still holds the pressed
                                // movie because the dialog cannot be cancelled and another long
                                // press is not possible while it is showing.
                                favouritesStore.remove(AppConfig.serverMessage + selectedName);
                                shownItems.clear();
                                allItems.clear();
                                AppData.favouriteNames.clear();
                                for (String next : favouritesStore.getAll()) {
                                    try {
                                        if (next.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(next.substring(AppConfig.serverMessage.length())) != null) {
                                            shownItems.add(Channel2.channelsByName.get(next.substring(AppConfig.serverMessage.length())));
                                            allItems.add(Channel2.channelsByName.get(next.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteNames.add(Channel2.channelsByName.get(next.substring(AppConfig.serverMessage.length())).name);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("M3uMoviesMobileActivity", "onClick: " + shownItems.size());
                                gridAdapter.notifyDataSetChanged();
                                movieGrid.invalidate();
                                categoryList.clearFocus();
                                Toast.makeText(M3uMoviesMobileActivity.this.getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                try {
                                    currentIndex = 1;
                                    totalCount = shownItems.size();
                                    if (channelsCountView != null) {
                                        channelsCountView.setText(currentIndex + " / " + totalCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                suppressItemClick = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        cancelBtn.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                try {
                                    suppressItemClick = false;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // The prompt and label reflect membership when the dialog opens; the
                        // button checks the store again when clicked and toggles from that state.
                        Vector<String> m3uList = favouritesStore.getAll();
                        if (m3uList.contains(AppConfig.serverMessage + selectedName)) {
                            favText.setText("Do you want to remove " + channel.name + " from Favourite?");
                            okayBtn.setText("Remove");
                        } else {
                            favText.setText("Do you want to add " + channel.name + " to Favourite?");
                            okayBtn.setText("Add");
                        }
                        okayBtn.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                Vector<String> m3uList = favouritesStore.getAll();
                                if (m3uList.contains(AppConfig.serverMessage + selectedName)) {
                                    favouritesStore.remove(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(M3uMoviesMobileActivity.this.getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                } else {
                                    favouritesStore.add(AppConfig.serverMessage + selectedName);
                                    Toast.makeText(M3uMoviesMobileActivity.this.getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                }
                                // The lists are left as they are outside favourites mode; only
                                // `favouriteNames` is rebuilt and the grid is redrawn.
                                refreshFavourites("yes");
                                suppressItemClick = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();

                                }
                            }
                        });
                        cancelBtn.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                try {
                                    suppressItemClick = false;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                }
                // The `dialog` variable always holds a dialog here, because both null-channel
                // paths return before this line.
                dialog.show();
                // Returning false leaves the touch unhandled, which is why the item click must be
                // suppressed.
                return false;
            }
        });
        movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long j) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        sortButton = (Button) findViewById(R.id.sort_btn);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSortDialog(M3uMoviesMobileActivity.this);
            }
        });
        searchEditText = (EditText) findViewById(R.id.search_et);
        searchButton = (ImageButton) findViewById(R.id.movie_drama_search_button);
        LinearLayout layoutBottom = findViewById(R.id.search_dialog);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only text passes this check but is trimmed to an empty string, which
                // `filterChannels` ignores.
                if (searchEditText != null && searchEditText.getText().toString().isEmpty()) {
                    Toast.makeText(M3uMoviesMobileActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                } else {
                    filterChannels(searchEditText.getText().toString().trim());
                }
            }
        });

    }

    /**
     * Adds prefix plus name only when it is not already stored, so replaying a movie does not
     * change its place in history. Failures are only logged.
     */
    public final void addToHistory(Channel2 ch) {
        try {
            if (ch != null && historyStore != null && !historyStore.getAll().contains(AppConfig.serverMessage + ch.name)) {
                historyStore.add(AppConfig.serverMessage + ch.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records history before starting the player, so the history store already has the movie when
     * the player opens.
     */
    public final void playMovie(Channel2 ch, int position) {
        try {
            addToHistory(ch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent in;
        SharedPreferences spref = getSharedPreferences("playerPreferences", MODE_PRIVATE);
        // Reads the saved player choice, "vodexoplayer" by default. "vodijkplayer" opens the Ijk
        // player and any other value opens the VLC activity.
        String playerPref = spref.getString("appplayer", "vodexoplayer");

        if (playerPref.equals("vodijkplayer")) {
            in = new Intent(this, IjkMoviesMobilePlayerActivity.class);
            in.putExtra("url", ch.url);
            in.putExtra("name", ch.name);
            // Every branch sends the same extras. Description, genre and year are empty, and the
            // movie name also serves as "orgName" and "streamId".
            in.putExtra("description", "");
            in.putExtra("orgName", ch.name);
            in.putExtra("logo", ch.logo);
            in.putExtra("vodOrSeries", "vod");
            in.putExtra("streamId", ch.name);
            // The grid position and the category row are passed so the player can identify the
            // movie inside the list it came from.
            in.putExtra("mIndex", position);
            in.putExtra("catIndex", categoryIndex);
            in.putExtra("mGenre", "");
            in.putExtra("mYear", "");
            in.putExtra("sFocus", "natural");
        } else if (playerPref.equals("vodexoplayer")) {
            in = new Intent(this, ExoMoviesMobilePlayerActivity.class);
            in.putExtra("url", ch.url);
            in.putExtra("name", ch.name);
            in.putExtra("description", "");
            in.putExtra("orgName", ch.name);
            in.putExtra("logo", ch.logo);
            in.putExtra("vodOrSeries", "vod");
            in.putExtra("streamId", ch.name);
            in.putExtra("mIndex", position);
            in.putExtra("catIndex", categoryIndex);
            in.putExtra("mGenre", "");
            in.putExtra("mYear", "");
            in.putExtra("sFocus", "natural");
        } else {
            in = new Intent(this, VlcM3uMoviesActivity.class);
            in.putExtra("url", ch.url);
            in.putExtra("name", ch.name);
            in.putExtra("description", "");
            in.putExtra("orgName", ch.name);
            in.putExtra("logo", ch.logo);
            in.putExtra("vodOrSeries", "vod");
            in.putExtra("streamId", ch.name);
            in.putExtra("mIndex", position);
            in.putExtra("catIndex", categoryIndex);
            in.putExtra("mGenre", "");
            in.putExtra("mYear", "");
            in.putExtra("sFocus", "natural");
        }
        startActivityForResult(in, 99);
    }

    /**
     * Does nothing for an empty query, so the current result stays. Otherwise it keeps every
     * `allItems` entry whose name contains the query, ignoring case. For example, "man" matches
     * "Batman" and "Iron Man".
     */
    public final void filterChannels(String str) {
        if (str.length() == 0) {
        } else {
            int size = allItems.size();
            shownItems.clear();
            // Results follow `allItems` order, and `applySort` is not run here, so a saved
            // ascending or descending order is not applied to search results.
            for (int i = 0; i != size; i++) {
                if (allItems.get(i).name.toLowerCase().contains(str.toLowerCase())) {
                    shownItems.add(allItems.get(i));
                }
            }
            gridAdapter.notifyDataSetChanged();
            try {
                // A search resets the counter to "1 / n", where n is the number of matches.
                currentIndex = 1;
                totalCount = shownItems.size();
                if (channelsCountView != null) {
                    channelsCountView.setText(currentIndex + " / " + totalCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reorders `shownItems` by the saved preference. Pass true only once `gridAdapter` and
     * `movieGrid` exist, because true also redraws the grid and scrolls it to the top.
     */
    public final void applySort(boolean isApply) {
        try {
            SharedPreferences sPref = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
            String name = sPref.getString("stb_sort_Pref_name", "stb_sort_default");
            // Default, latest and rating leave the load order unchanged; only ascending and
            // descending sort.
            if (name.equals("stb_sort_default") || name.equals("stb_sort_latest") || name.equals("stb_sort_rating")) {

            } else if (name.equals("stb_sort_ascending")) {
                Collections.sort(shownItems, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Channel2 c1 = (Channel2) o1;
                        Channel2 c2 = (Channel2) o2;
                        try {
                            // A movie with a null name compares equal to everything, so it keeps
                            // no fixed place in the sorted order.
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
                Collections.sort(shownItems, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Channel2 c1 = (Channel2) o1;
                        Channel2 c2 = (Channel2) o2;
                        try {
                            if (c1.name != null && c2.name != null) {
                                // Same comparison with the arguments swapped, giving Z to A
                                // ignoring case.
                                return c2.name.compareToIgnoreCase(c1.name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
            }
            if (isApply) {
                gridAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gates a group behind `AppConfig.parentPassword`. A correct PIN fills the lists and closes
     * the dialog, and a wrong PIN leaves the dialog open for another try.
     */
    public void showPinDialog(final ChannelGroup vodCategory) {
        try {
            final Dialog dialog = new Dialog(this);
            View dialogLayout = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText editText = (EditText) dialogLayout.findViewById(R.id.lock_et);
            Button okButton = (Button) dialogLayout.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) dialogLayout.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty entry only shows a toast; the dialog stays open.
                    if (editText.getText().toString().equals("") || editText.getText().toString().isEmpty()) {
                        Toast.makeText(M3uMoviesMobileActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        String pin = editText.getText().toString();
                        if (String.valueOf(pin).equals(AppConfig.parentPassword)) {
                            // Appends to the lists the row click already cleared. `applySort` is
                            // not called on this path, so items keep the group's own order.
                            shownItems.addAll(vodCategory.channels);
                            allItems.addAll(vodCategory.channels);
                            gridAdapter.notifyDataSetChanged();
                            movieGrid.setSelection(0);
                            totalCount = shownItems.size();
                            if (channelsCountView != null) channelsCountView.setText(currentIndex + " / " + totalCount);
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        } else {
                            Toast.makeText(M3uMoviesMobileActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
            // Cancelling leaves the lists as the row click left them, cleared.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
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
     * Fills both lists with a category's items and applies the saved sort before its worker step. The
     * adapter is notified only in onPostExecute, on the UI thread.
     */
    public class LoadCategoryTask extends AsyncTask {
        /**
         * The group whose channels `onPreExecute` copies into both lists.
         */
        public ChannelGroup category;

        public LoadCategoryTask(ChannelGroup category) {
            this.category = category;
        }

        @Override
        public void onPreExecute() {
            try {
                shownItems.addAll(category.channels);
                allItems.addAll(category.channels);
                applySort(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object doInBackground(Object[] strArr) {
                return null;
        }

        @Override
        public void onPostExecute(Object obj) {
            try {
                gridAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
                movieGrid.setSelection(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the clock in the same format used in `onCreate` and posts itself again 20 seconds
     * later for as long as the activity has not been destroyed.
     */
    public Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateformat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                String datetime = timeformat.format(c.getTime()) + " | " + dateformat.format(c.getTime());
                if (dateTimeView != null) {
                    dateTimeView.setText(datetime);
                }
                if (!isDestroyed) {
                    new Handler().postDelayed(timeUpdater, 20000);
                }
            } catch (Exception e) {
                // A failure is only logged and the runnable is not posted again, so the clock
                // stops updating after an exception.
                Log.d("Robin", "Exception in setTime");
            }
        }
    };

    @Override

    public void attachBaseContext(Context newContext) {
        // Every resource and string lookup in this activity goes through the context returned by
        // `LocaleHelper.wrap`.
        super.attachBaseContext(LocaleHelper.wrap(newContext));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen here, and the key is still handed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Set before `super.onDestroy()`; a clock update already posted runs one more time and
        // then does not post again.
        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * Static helpers that forward to instance methods; the sort checkboxes call them with this
     * activity.
     */
    public static void openSortDialog(M3uMoviesMobileActivity m3uMoviesMobileActivity) {
        m3uMoviesMobileActivity.showSortDialog();
    }

    public static void applySortFor(M3uMoviesMobileActivity m3uMoviesMobileActivity, boolean isApply) {
        m3uMoviesMobileActivity.applySort(isApply);
    }

    public final void showSortDialog() {
        try {
            // Uses the platform's Holo dialog theme; the layout's background is made transparent
            // below.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sort_option_m3u_mobile_dialog);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Three checkboxes act as one choice: default, ascending and descending. Saved values
            // "latest" and "rating" leave all three unchecked.
            final CheckBox cb1 = (CheckBox) dialog.findViewById(R.id.p1_checkbox);
            final CheckBox cb2 = (CheckBox) dialog.findViewById(R.id.p4_checkbox);
            final CheckBox cb3 = (CheckBox) dialog.findViewById(R.id.p5_checkbox);
            SharedPreferences sharedPreferences = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
            String name = sharedPreferences.getString("stb_sort_Pref_name", "stb_sort_default");
            Log.d("M3uMoviesMobileActivity", "=>: " + name);
            if (name.equals("stb_sort_default")) {
                cb1.setChecked(true);
            } else if (name.equals("stb_sort_latest")) {
            } else if (name.equals("stb_sort_rating")) {
            } else if (name.equals("stb_sort_ascending")) {
                cb2.setChecked(true);
            } else if (name.equals("stb_sort_descending")) {
                cb3.setChecked(true);
            }
            cb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb2.setChecked(false);
                    cb3.setChecked(false);
                    // Saving the default does not reorder anything now; the current order stays
                    // until a category is loaded again.
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_default");
                    editor.commit();
                }
            });
            cb2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cb1.setChecked(false);
                    cb3.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_ascending");
                    editor.commit();
                    // The preference is committed first because `applySort` reads it back from
                    // storage; true makes the grid redraw and scroll to the top.
                    applySortFor(M3uMoviesMobileActivity.this, true);
                }
            });
            cb3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cb1.setChecked(false);
                    cb2.setChecked(false);
                    SharedPreferences.Editor editor = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE).edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_descending");
                    editor.commit();
                    applySortFor(M3uMoviesMobileActivity.this, true);
                }
            });

            // Cancelable, since closing without a choice leaves no flag or list to restore.
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("M3uMoviesMobileActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 7274) {
            try {
                if (favouriteMode) {
                    if (favouritesStore == null) {
                        // Without a store there is nothing to rebuild, so the lists are left
                        // unchanged.
                        return;
                    }
                    shownItems.clear();
                    allItems.clear();
                    AppData.favouriteNames.clear();
                    for (String str : favouritesStore.getAll()) {
                        try {
                            if (str.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())) != null) {
                                shownItems.add(Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                allItems.add(Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())));
                                AppData.favouriteNames.add(Channel2.channelsByName.get(str.substring(AppConfig.serverMessage.length())).name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    gridAdapter.notifyDataSetChanged();
                    movieGrid.invalidate();
                    categoryList.clearFocus();
                    try {
                        // After the rebuild the counter shows "1 / n".
                        currentIndex = 1;
                        totalCount = shownItems.size();
                        if (channelsCountView != null) {
                            channelsCountView.setText(currentIndex + " / " + totalCount);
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
    }

    /**
     * Rebuilds `AppData.favouriteNames` from the store, keeping only entries with the current
     * prefix that resolve to a loaded channel. An argument of "yes", in any case, also redraws the
     * grid; any other value changes data only and must be used while `gridAdapter` is still null.
     */
    public final void refreshFavourites(String str) {
        try {
            if (favouritesStore != null) {
                AppData.favouriteNames.clear();
                for (String str2 : favouritesStore.getAll()) {
                    try {
                        if (str2.startsWith(AppConfig.serverMessage) && Channel2.channelsByName.get(str2.substring(AppConfig.serverMessage.length())) != null) {
                            AppData.favouriteNames.add(Channel2.channelsByName.get(str2.substring(AppConfig.serverMessage.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (str.equalsIgnoreCase("yes")) {
                Log.d("M3uMoviesMobileActivity", "updateFavouriteChIdsList: called... " + AppData.favouriteNames.size());
                gridAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
