/*
 * Shows a grid of series beside a category list, with a detail panel, search, sort options and
 * favourite and history lists. Every view mode clears and refills the shared seriesList, then
 * tells the single SeriesGridAdapter to redraw. Category positions 0 and 3 onward go through small
 * AsyncTasks that rebuild the list in onPostExecute, while favourites and history are rebuilt at
 * once from stored keys, which join AppConfig.serverMessage with a streamId and are resolved
 * through SeriesItem.seriesById. Moving the grid selection posts a form request whose JSON reply
 * fills the detail panel, and the saved sort preference is applied to the startup list, to
 * category loads and to sort dialog picks.
 */
package com.dalvaria.meplayerib4k;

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
import android.view.LayoutInflater;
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

import com.matrix.store4k.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.adapters.CategoryListAdapter;
import app.settings.adapters.SeriesGridAdapter;
import app.settings.model.SeriesCategory;
import app.settings.model.SeriesItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.network.request.queue.RequestQueueFactory;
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
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The anonymous listeners, tasks and dialogs below share state through these public fields rather
 * than through parameters, so a change to one field's meaning affects every handler that reads it.
 */
public class TvSeriesMobileActivity extends AppCompatActivity {

    public ListView categoryList;
    public GridView seriesGrid;
    /**
     * Backing list for the grid. Every mode clears and refills this same Vector, which is passed
     * to the adapter's constructor, and then calls notifyDataSetChanged, so the field is never
     * reassigned.
     */
    public Vector<SeriesItem> seriesList = new Vector<>();
    public SeriesGridAdapter adapter;
    public EditText searchEditText;
    public ImageButton searchButton;
    public RelativeLayout topLayout;
    /**
     * Static, so it is shared by every instance of this activity and built only once, by the first
     * onCreate that finds it null.
     */
    public static FavouritesStore favourites;
    /**
     * Built fresh in each onCreate; its keys use the same prefix-plus-streamId form as the
     * favourite keys.
     */
    public HistoryStore historyStore;
    /**
     * True only while the History entry is shown; it makes a long press open the
     * delete-from-history dialog instead of the favourites dialog.
     */
    public boolean inHistoryMode = false;
    public Button sortButton;
    public TextView genreText, ageText, yearText, lengthText, titleText, directorText, dateTimeText, actorsText, descriptionText;
    public TextView countText;
    public ImageView posterImage;
    public RatingBar ratingBar;
    /**
     * selectedPosition is 1-based and is shown as "selectedPosition / totalCount" in countText, so
     * grid position 4 of 20 items reads "5 / 20".
     */
    public int totalCount, selectedPosition;

    /**
     * Set by a long press so the item click that can follow it does not also open the detail
     * screen; cleared by every dialog button and by a category selection change.
     */
    public boolean longPressHandled = false;

    /**
     * True only while the Favourites entry is shown; the long-press dialog then offers removal
     * only, and returning from the detail screen rebuilds the favourites list.
     */
    public boolean inFavourites = false;

    /**
     * Written when the favourites dialog opens and read again by its okay handlers when they run.
     */
    public String selectedSeriesId = "";
    public boolean isTablet;
    public DisplayMetrics displayMetrics;
    /**
     * Set in onDestroy; clockUpdater stops posting itself once it sees this flag.
     */
    public boolean isDestroyed;

    /**
     * Bumped on every category click so a load task started for an earlier click is skipped.
     */
    private int loadGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The boolean resource can differ per configuration qualifier; the display metrics below
        // are only logged.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("TvSeriesMobileActivity", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);

        setContentView(R.layout.activity_tv_series_mobile);
        // Both branches go full screen and keep the screen on; tablets also hide the action bar
        // and call HomeActivity.hideSystemUi.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            // getActionBar is the platform action bar and can be null, hence the check before
            // hide.
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // The background drawable loads asynchronously through Glide; until it is ready, and
            // when it fails or is cleared, the layout falls back to the solid settings colour.
            Glide.with(this).load(Integer.valueOf(R.drawable.time_format_background)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    topLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesMobileActivity.this, R.color.colorSettingBackground));
                }
            });

        } catch (Exception e) {
            // Reached only if the Glide call throws synchronously; the solid colour is applied
            // instead.
            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesMobileActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        titleText = findViewById(R.id.movie_name_is);
        genreText = findViewById(R.id.genre);
        ageText = findViewById(R.id.age);
        yearText = findViewById(R.id.year);
        lengthText = findViewById(R.id.length);
        ratingBar = findViewById(R.id.rating_bar);
        directorText = findViewById(R.id.director);
        actorsText = findViewById(R.id.actors);
        descriptionText = findViewById(R.id.description);
        posterImage = findViewById(R.id.poster);

        seriesList.clear();

        historyStore = new HistoryStore(this);

        if (favourites == null) {
            // Uses this activity as the context; later instances reuse the same store.
            favourites = new FavouritesStore(TvSeriesMobileActivity.this);
        }

        // Passes "no" because adapter and seriesGrid are not assigned yet, so only
        // AppData.favouriteIds is rebuilt here.
        refreshFavourites("no");
        // Keeps the soft keyboard closed when the screen opens even though the search field is on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        try {
            dateTimeText = findViewById(R.id.vod_date_time);
            Calendar calendar = Calendar.getInstance();
            // The clock reads as hours and minutes, then " | ", then weekday, two-digit day, month
            // name and four-digit year, in the default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            dateTimeText.setText(simpleDateFormat.format(calendar.getTime()) + " | " + simpleDateFormat1.format(calendar.getTime()));
            // First refresh after 20 seconds; from then on clockUpdater reposts itself at the same
            // interval.
            new Handler().postDelayed(clockUpdater, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        categoryList = findViewById(R.id.cat_list);
        seriesGrid = findViewById(R.id.vod_chan_list);
        countText = findViewById(R.id.channels_count);

        // Returns false for every key, so the grid never consumes a key here and default handling
        // still runs.
        seriesGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.getAction();
                }
                return false;
            }
        });
        // Lets the D-pad move focus straight between the category list and the grid.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        seriesGrid.setNextFocusLeftId(R.id.cat_list);

        // The category list starts with three fixed entries (All, Favourites, History); position p
        // from 3 onward maps to AppData.seriesCategories index p - 3.
        categoryList.setAdapter(new CategoryListAdapter(TvSeriesMobileActivity.this, AppData.categories()));
        categoryList.requestFocus();
        // Position 3 is the first real category, which matches the list loaded below from
        // seriesCategories.get(0).
        categoryList.setSelection(3);

        sortButton = findViewById(R.id.sort_btn);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });

        seriesList.clear();

        {
            // Expects at least one series category; get(0) throws otherwise and nothing here
            // catches it.
            SeriesCategory c = AppData.seriesCategories.get(0);
            seriesList.addAll(c.items);
        }
        // Passes false because adapter is still null at this point; the adapter is built and
        // attached right after the sort.
        sortSeries(false);
        adapter = new SeriesGridAdapter(TvSeriesMobileActivity.this, R.layout.category_text_item96, seriesList);
        adapter.notifyDataSetChanged();
        seriesGrid.setAdapter(adapter);
        // Only totalCount is set at startup; selectedPosition stays 0 until the grid reports a
        // selection.
        totalCount = seriesList.size();

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Clearing first means a stale list is never shown; for positions 0 and 3
                    // onward the grid stays empty until the task's onPostExecute refills it.
                    seriesList.clear();
                    // Each click gets a new generation, so a task created by an earlier click sees
                    // a mismatch and skips its rebuild.
                    loadGeneration++;
                    // Positions 0-2 are All, Favourites and History; the rest map to series categories.
                    if (position == 0) {

                        new AllSeriesLoadTask().execute();
                    } else if (position == 1) {
                        // Favourite ids are rebuilt alongside the list, so AppData.favouriteIds
                        // matches exactly the favourites that resolved to a known series.
                        AppData.favouriteIds.clear();

                        inHistoryMode = false;
                        inFavourites = true;
                        Vector<String> keys = favourites.getAll();
                        for (String keyName : keys) {
                            try {
                                // Stored keys have the form AppConfig.serverMessage + streamId. The
                                // prefix is stripped to look the series up in seriesById.
                                // Keys without the prefix, and ids not in that map, are skipped
                                // without notice.
                                if (keyName.startsWith(AppConfig.serverMessage)) {
                                    if (SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())) != null) {
                                        seriesList.add(SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())));
                                        AppData.favouriteIds.add(SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())).streamId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        adapter.notifyDataSetChanged();
                        seriesGrid.invalidate();
                        // Selecting position 0 puts the grid back at the top after the refill.
                        seriesGrid.setSelection(0);
                    } else if (position == 2) {
                        // History shows only resolved series, without touching
                        // AppData.favouriteIds.
                        inHistoryMode = true;
                        inFavourites = false;
                        Vector<String> keys = historyStore.getAll();
                        // Walks the keys from last to first, so the grid shows them in the reverse
                        // of the order getAll returns.
                        for (int i = keys.size() - 1; i >= 0; i--) {
                            String keyName = keys.get(i);
                            try {
                                if (keyName.startsWith(AppConfig.serverMessage)) {
                                    if (SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())) != null) {
                                        seriesList.add(SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        seriesGrid.invalidate();
                        seriesGrid.setSelection(0);
                    } else {
                        // For example, a click on position 5 loads AppData.seriesCategories index
                        // 2 in the task.
                        new CategoryLoadTask(position).execute();
                    }
                    try {
                        // For Favourites and History this count is final; for the task positions
                        // it counts the just-cleared list, and selectedPosition is not reset here,
                        // so it keeps the last grid selection's value.
                        totalCount = seriesList.size();
                        if (countText != null) {
                            countText.setText(selectedPosition + " / " + totalCount);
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
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Moving through categories clears a long-press flag left behind, so the next
                    // grid click opens the detail screen again.
                    longPressHandled = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        seriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Skips the click that can follow a long press; the flag is cleared when the
                    // long-press dialog closes.
                    if (longPressHandled) {
                        return;
                    }
                    // The item's name, image, release date, rating, trailer link and streamId are
                    // handed to the detail screen as intent extras.
                    SeriesItem chan1 = seriesList.get(position);

                    Intent publisher = new Intent(TvSeriesMobileActivity.this, TvSeriesM3uDetailActivity.class);
                    publisher.putExtra("seriesName", chan1.name);
                    publisher.putExtra("seriesImage", chan1.imageUrl);
                    publisher.putExtra("releaseDate", chan1.releaseDate);
                    publisher.putExtra("seriesRating", chan1.rating);
                    publisher.putExtra("youtube", chan1.youtubeLink);
                    publisher.putExtra("series_stream_id", chan1.streamId);
                    // The request code lets onActivityResult refresh favourites when the detail
                    // screen returns.
                    startActivityForResult(publisher, SHOW_SERIES_DETAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        seriesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Set before any dialog opens, so the grid click that may follow this long press
                // is ignored.
                longPressHandled = true;
                if (inHistoryMode) {
                    final SeriesItem chan = seriesList.get(position);
                    // A null entry in the list gives no dialog; the flag still stays set until a
                    // category selection clears it.
                    if (chan == null) {
                        return false;
                    }

                    final Dialog deleteDialog = new Dialog(TvSeriesMobileActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.app_history_dialog, null);
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog.setContentView(dialogView);
                    try {
                        deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView msgText = (TextView) dialogView.findViewById(R.id.history_text);
                    Button okayBtn = (Button) dialogView.findViewById(R.id.dialog_yes);
                    Button cancelBtn = (Button) dialogView.findViewById(R.id.dialog_no);
                    // Not cancelable, so only the two buttons close it, and both reset
                    // longPressHandled.
                    deleteDialog.setCancelable(false);

                    msgText.setText(getResources().getString(R.string.do_you_want_to_delete) + chan.name + getResources().getString(R.string.from_history));
                    okayBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Builds the key from the captured item's streamId, in the same
                                // prefix form the history store uses.
                                String keyName = AppConfig.serverMessage + chan.streamId;
                                historyStore.remove(keyName);
                                // After removal the whole history list is rebuilt from the store
                                // in reverse order, rather than removing one row, so it matches
                                // the store exactly.
                                seriesList.clear();
                                Vector<String> keys = historyStore.getAll();

                                for (int i = keys.size() - 1; i >= 0; i--) {
                                    String keyName1 = keys.get(i);
                                    try {
                                        if (keyName1.startsWith(AppConfig.serverMessage)) {
                                            if (SeriesItem.seriesById.get(keyName1.substring(AppConfig.serverMessage.length())) != null) {
                                                seriesList.add(SeriesItem.seriesById.get(keyName1.substring(AppConfig.serverMessage.length())));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                seriesGrid.invalidate();

                                // Clears focus from the category list so it does not stay
                                // highlighted after the dialog closes.
                                categoryList.clearFocus();

                                try {
                                    // The counter restarts at 1 and counts the rebuilt list.
                                    selectedPosition = 1;
                                    totalCount = seriesList.size();
                                    if (countText != null) {
                                        countText.setText(selectedPosition + " / " + totalCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                longPressHandled = false;
                                if (deleteDialog != null && deleteDialog.isShowing()) {
                                    deleteDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                longPressHandled = false;
                                if (deleteDialog != null && deleteDialog.isShowing()) {
                                    deleteDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    deleteDialog.show();
                } else {
                    // Outside History the long press opens the favourites dialog, in remove-only
                    // form in the Favourites view and as an add/remove toggle elsewhere.
                    final SeriesItem chan = seriesList.get(position);
                    if (chan == null) {
                        return false;
                    }
                    final Dialog dialog = new Dialog(TvSeriesMobileActivity.this);
                    LayoutInflater inflater = TvSeriesMobileActivity.this.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView msgText = (TextView) dialogView.findViewById(R.id.fav_text);
                    Button okayBtn = (Button) dialogView.findViewById(R.id.dialog_okay);
                    Button cancelBtn = (Button) dialogView.findViewById(R.id.dialog_cancel);
                    // Saved in the field that the okay handlers read when they run.
                    selectedSeriesId = chan.streamId;
                    // In the Favourites view every shown item is a stored favourite, so the dialog
                    // only offers removal.
                    boolean alreadyAdded = inFavourites;
                    dialog.setCancelable(false);
                    if (alreadyAdded) {
                        msgText.setText(getResources().getString(R.string.do_you_want_to_remove) + chan.name + getResources().getString(R.string.from_favourites));
                        okayBtn.setText(getResources().getString(R.string.remove));
                        okayBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Removes the favourite, then rebuilds both the shown list and
                                    // AppData.favouriteIds from the store so the Favourites view
                                    // loses the row.
                                    String keyName = AppConfig.serverMessage + selectedSeriesId;
                                    favourites.remove(keyName);

                                    seriesList.clear();
                                    AppData.favouriteIds.clear();
                                    Vector<String> keys = favourites.getAll();
                                    for (String keyName1 : keys) {
                                        try {
                                            if (keyName1.startsWith(AppConfig.serverMessage)) {
                                                if (SeriesItem.seriesById.get(keyName1.substring(AppConfig.serverMessage.length())) != null) {
                                                    seriesList.add(SeriesItem.seriesById.get(keyName1.substring(AppConfig.serverMessage.length())));
                                                    AppData.favouriteIds.add(SeriesItem.seriesById.get(keyName1.substring(AppConfig.serverMessage.length())).streamId);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d("TvSeriesMobileActivity", "onClick: " + seriesList.size());
                                    adapter.notifyDataSetChanged();
                                    seriesGrid.invalidate();

                                    categoryList.clearFocus();
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();

                                    try {
                                        // The counter restarts at 1 for the shortened list.
                                        selectedPosition = 1;
                                        totalCount = seriesList.size();
                                        if (countText != null) {
                                            countText.setText(selectedPosition + " / " + totalCount);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                longPressHandled = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {

                                    longPressHandled = false;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        dialog.show();
                    } else {
                        // Outside the Favourites view the dialog text and button label depend on
                        // whether the store already holds this series' key.
                        Vector<String> keys = favourites.getAll();

                        if (keys.contains(AppConfig.serverMessage + selectedSeriesId)) {
                            msgText.setText(getResources().getString(R.string.do_you_want_to_remove) + chan.name + getResources().getString(R.string.from_favourites));

                            okayBtn.setText(getResources().getString(R.string.remove));
                        } else {
                            msgText.setText(getResources().getString(R.string.do_you_want_to_add) + chan.name + getResources().getString(R.string.to_favourite));
                            okayBtn.setText(getResources().getString(R.string.add));
                        }
                        okayBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the store again when the button is pressed, so the action
                                // toggles from the stored state at that moment: present means
                                // remove, absent means add.
                                Vector<String> keys1 = favourites.getAll();
                                if (keys1.contains(AppConfig.serverMessage + selectedSeriesId)) {
                                    String id = AppConfig.serverMessage + selectedSeriesId;
                                    favourites.remove(id);
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                } else {
                                    favourites.add(AppConfig.serverMessage + selectedSeriesId);
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                }
                                // The shown list is not a favourites list here, so only
                                // AppData.favouriteIds is rebuilt and the grid redrawn.
                                refreshFavourites("yes");
                                longPressHandled = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    longPressHandled = false;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        dialog.show();
                    }
                }
                // Returns false, leaving the long press unconsumed; longPressHandled is what stops
                // the following click.
                return false;
            }
        });

        seriesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int movPos, long id) {
                try {

                    // Each selection starts a series-info request for the selected item; the reply
                    // fills the detail panel when it arrives.
                    SeriesItem chan = seriesList.get(movPos);
                    if (chan != null) {
                        try {
                            // A new map per selection; getParams copies it when Volley builds the
                            // request body.
                            requestParams = new HashMap<>();
                            requestParams.clear();
                            // The form fields username and password are taken from AppConfig
                            // values, action is get_series_info, and series_id is the item's
                            // streamId.
                            requestParams.put("username", AppConfig.iboDomain);
                            requestParams.put("password", AppConfig.macAddress);
                            requestParams.put("action", "get_series_info");
                            requestParams.put("series_id", chan.streamId);
                            loadSeriesInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Converts the 0-based grid position to the 1-based counter, so position 0
                        // shows "1 / totalCount".
                        selectedPosition = movPos + 1;
                        if (countText != null) {
                            countText.setText(selectedPosition + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchEditText = (EditText) findViewById(R.id.search_et);
        searchButton = (ImageButton) findViewById(R.id.movie_drama_search_button);
        LinearLayout searchDlg = findViewById(R.id.search_dialog);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty check runs on the untrimmed text, so a query of only spaces passes
                // here, trims to "" and filterSeries returns without changing the list.
                if (searchEditText != null && searchEditText.getText().toString().isEmpty()) {
                    Toast.makeText(TvSeriesMobileActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                } else {
                    filterSeries(searchEditText.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Redraws the clock text and, while the activity is alive, posts itself again 20 seconds later
     * on a new Handler.
     */
    public Runnable clockUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeText != null) {
                    dateTimeText.setText(simpleDateFormat.format(calendar.getTime()) + " | " + simpleDateFormat1.format(calendar.getTime()));
                }
                // Stops the cycle once onDestroy has run.
                if (!isDestroyed) {
                    new Handler().postDelayed(clockUpdater, 20 * 1000);
                }
            } catch (Exception e) {
                // The repost is inside the try, so an exception before it ends the clock updates.
                Log.d("Teodor", "Exception in setTime");
            }
        }
    };

    /**
     * Loads one series category. categoryIndex is the category list position, and the first three
     * positions are fixed entries. The list is rebuilt on the UI thread, and a task overtaken by a
     * later category click is skipped.
     */
    public class CategoryLoadTask extends AsyncTask<String, Integer, String> {
        public int categoryIndex;
        /**
         * Captured when the task is constructed, which the click handler does after incrementing
         * loadGeneration.
         */
        private final int generation = loadGeneration;

        public CategoryLoadTask(int categoryIndex) {
            this.categoryIndex = categoryIndex;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... param) {
            // No background work is done and null is returned; the task only defers the list
            // rebuild to onPostExecute on the UI thread.
            String result = null;
            return result;
        }

        @Override
        public void onPostExecute(String pArr) {
            // A later category click has bumped loadGeneration, so this result is dropped and the
            // newer click's list stands.
            if (generation != loadGeneration) {
                return;
            }
            try {
                inHistoryMode = false;
                inFavourites = false;
                seriesList.clear();
                {
                    // Position to index mapping: categoryIndex 3 reads seriesCategories.get(0),
                    // and 7 reads get(4); an index out of range throws and the list stays empty.
                    SeriesCategory c = AppData.seriesCategories.get(categoryIndex - 3);
                    seriesList.addAll(c.items);
                }
                // Passes false so the grid is only redrawn below.
                sortSeries(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                adapter.notifyDataSetChanged();
                seriesGrid.invalidate();
                // Selection goes back to the first item of the new list.
                seriesGrid.setSelection(0);
                // The click handler counted before this task added the items.
                selectedPosition = 1;
                totalCount = seriesList.size();
                countText.setText(selectedPosition + " / " + totalCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads every series for the All entry. It works like CategoryLoadTask, with the same
     * generation check, but fills the list from AppData.seriesItems.
     */
    public class AllSeriesLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Captured when the task is constructed, after the click handler has incremented
         * loadGeneration.
         */
        private final int generation = loadGeneration;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... param) {
            // No background work is done; onPostExecute does the rebuild on the UI thread.
            String result = null;
            return result;
        }

        @Override
        public void onPostExecute(String pArr) {
            // Skips the rebuild when a newer category click has happened since this task was
            // created.
            if (generation != loadGeneration) {
                return;
            }
            try {
                inHistoryMode = false;
                inFavourites = false;
                seriesList.clear();
                // The sort preference applies to the All list the same way as to single
                // categories.
                seriesList.addAll(AppData.seriesItems);
                sortSeries(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                adapter.notifyDataSetChanged();
                seriesGrid.invalidate();
                seriesGrid.setSelection(0);
                // The click handler counted before this task added the items.
                selectedPosition = 1;
                totalCount = seriesList.size();
                countText.setText(selectedPosition + " / " + totalCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds AppData.favouriteIds from the stored favourite keys, keeping only ids present in
     * seriesById. Only "yes", in any case, also redraws the grid; any other value skips the
     * redraw. A null argument throws inside the try and is swallowed.
     */
    public final void refreshFavourites(String updateList) {
        try {
            // With no store, favourite ids are left as they were, but a "yes" still redraws the
            // grid.
            if (favourites != null) {
                AppData.favouriteIds.clear();
                Vector<String> keys = favourites.getAll();
                for (String keyName : keys) {
                    try {
                        if (keyName.startsWith(AppConfig.serverMessage)) {
                            if (SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())) != null) {
                                AppData.favouriteIds.add((SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length()))).streamId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // "yes" needs adapter and seriesGrid to exist, so it is only passed after onCreate has
            // built them.
            if (updateList.equalsIgnoreCase("yes")) {
                Log.d("TvSeriesMobileActivity", "updateFavouriteChIdsList: called... " + AppData.favouriteIds.size());
                adapter.notifyDataSetChanged();
                seriesGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    public static final int SHOW_SERIES_DETAIL = 7274;

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // res and data are only logged; only the request code decides what happens.
        super.onActivityResult(req, res, data);
        Log.d("TvSeriesMobileActivity", "onActivityResult req=" + req + ", res=" + res);
        if (req == SHOW_SERIES_DETAIL) {
            try {
                // In the Favourites view the list itself is rebuilt from the store, so a change
                // made on the detail screen shows on return.
                if (inFavourites) {
                    seriesList.clear();
                    AppData.favouriteIds.clear();
                    Vector<String> keys = favourites.getAll();
                    for (String keyName : keys) {
                        try {
                            if (keyName.startsWith(AppConfig.serverMessage)) {
                                if (SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())) != null) {
                                    seriesList.add(SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteIds.add(SeriesItem.seriesById.get(keyName.substring(AppConfig.serverMessage.length())).streamId);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("TvSeriesMobileActivity", "onClick: " + seriesList.size());
                    adapter.notifyDataSetChanged();
                    seriesGrid.invalidate();

                    categoryList.clearFocus();
                    try {
                        selectedPosition = 1;
                        totalCount = seriesList.size();
                        if (countText != null) {
                            countText.setText(selectedPosition + " / " + totalCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Outside the Favourites view only favourite ids and the grid drawing are
                        // refreshed; the shown list is kept.
                        refreshFavourites("yes");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Searches all series by name, case-insensitively. An empty query returns at once and leaves
     * the current list untouched.
     */
    public final void filterSeries(String str) {
        if (str.length() == 0) {
            return;
        }
        seriesList.clear();
        inHistoryMode = false;
        inFavourites = false;
        // Matches any name containing the query; for example "sea" matches "Deep Sea Story". The
        // results keep the order of AppData.seriesItems, since no sort is applied.
        for (SeriesItem chan : AppData.seriesItems) {
            String temp = chan.name.toLowerCase();
            if (temp.contains(str.toLowerCase())) {
                seriesList.add(chan);
            }
        }
        // Only notifies the adapter; the selection is not moved and the favourite or history mode
        // flags are already cleared.
        adapter.notifyDataSetChanged();
        try {
            selectedPosition = 1;
            totalCount = seriesList.size();
            if (countText != null) {
                countText.setText(selectedPosition + " / " + totalCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onDestroy() {
        // Set before super so clockUpdater stops rescheduling from its next run.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back finishes the activity directly; the event is still passed to super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Form fields for the series-info request, replaced on each grid selection and read by
     * getParams.
     */
    public HashMap<String, String> requestParams;
    /**
     * Details parsed from the latest reply; any key missing from the "info" object becomes "n/a".
     */
    public String seriesName = "", coverUrl = "", genreName = "", plotText = "",
            castText = "", directorName = "", releaseDateText = "", ratingText = "";
    /**
     * Posts a form request for the series chosen in requestParams and fills the detail panel from
     * the "info" object of the JSON reply.
     */
    public final void loadSeriesInfo() {
        // The endpoint is AppConfig.serverMessage followed by AppConfig.vodApiPath.
        String url = AppConfig.serverMessage + AppConfig.vodApiPath;

        RequestQueueFactory.newRequestQueue(this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A reply without an "info" object throws here; the catch below logs it and
                    // the panel keeps its previous contents.
                    JSONObject serverResponse = new JSONObject((String) response);
                    JSONObject detailsObj = serverResponse.getJSONObject("info");

                    if (detailsObj.has("name")) {
                        seriesName = detailsObj.getString("name");
                    } else {
                        seriesName = "n/a";
                    }

                    if (detailsObj.has("cover")) {
                        coverUrl = detailsObj.getString("cover");
                    } else {
                        coverUrl = "n/a";
                    }

                    if (detailsObj.has("genre")) {
                        genreName = detailsObj.getString("genre");
                    } else {
                        genreName = "n/a";
                    }

                    if (detailsObj.has("plot")) {
                        plotText = detailsObj.getString("plot");
                    } else {
                        plotText = "n/a";
                    }

                    if (detailsObj.has("cast")) {
                        castText = detailsObj.getString("cast");
                    } else {
                        castText = "n/a";
                    }

                    if (detailsObj.has("rating")) {
                        ratingText = detailsObj.getString("rating");
                    } else {
                        ratingText = "n/a";
                    }

                    if (detailsObj.has("director")) {
                        directorName = detailsObj.getString("director");
                    } else {
                        directorName = "n/a";
                    }

                    if (detailsObj.has("releaseDate")) {
                        releaseDateText = detailsObj.getString("releaseDate");
                    } else {
                        releaseDateText = "n/a";
                    }

                    try {
                        // A missing cover arrives as "n/a", which is not empty, so it is passed to
                        // Glide as a URL and the placeholder covers it while loading.
                        if (coverUrl != null && !coverUrl.isEmpty()) {
                            Glide.with(TvSeriesMobileActivity.this).load(coverUrl).placeholder(R.drawable.placeholderblue1).into(posterImage);
                        } else {
                            Glide.with(TvSeriesMobileActivity.this).load(Integer.valueOf(R.drawable.placeholderblue1)).into(posterImage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    titleText.setText(seriesName);
                    // The reply carries no age or length, so those fields are cleared rather than
                    // left from an earlier series.
                    ageText.setText("");
                    genreText.setText(genreName);
                    yearText.setText(releaseDateText);
                    lengthText.setText("");
                    directorText.setText(directorName +"");
                    actorsText.setText(castText+"");
                    descriptionText.setText(plotText);
                    try {
                        Log.d("TvSeriesMobileActivity", "onCreateView: "+ ratingText);
                        // "null", empty, missing ("n/a") and "N/A" in any case all give zero
                        // stars.
                        if ((ratingText != null && !"null".equals(ratingText) && !ratingText.isEmpty())) {
                            if (!ratingText.equalsIgnoreCase("N/A")) {
                                // The rating is halved for the bar; for example "8.4" parses to
                                // 8.4 and sets 4.2. A non-numeric value throws, is caught below
                                // and the bar keeps its previous rating.
                                float rating = Float.parseFloat(ratingText);
                                rating = rating / 2;
                                Log.d("TvSeriesMobileActivity", "onCreateView: "+ rating);
                                ratingBar.setRating(rating);
                            } else {
                                ratingBar.setRating(0);
                            }
                        } else {
                            ratingBar.setRating(0);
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
                // Errors are only logged; the detail panel keeps showing the previous series.
                Log.d("TvSeriesMobileActivity", "Volley error : " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Declares the body as URL-encoded form data to match the map returned by
                // getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;

            }

            @Override
            public Map<String, String> getParams() {
                // Returns a copy of the current form fields, or null when none have been set, in
                // which case Volley sends no form body.
                return requestParams == null ? null : new HashMap<>(requestParams);
            }
        });
    }

    /**
     * Shows five checkboxes for the sort modes (default, latest, rating, name A–Z, name Z–A), with
     * the saved choice pre-checked.
     */
    public final void showSortDialog() {
        try {
            android.app.Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sort_option_dialog_tv);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.windowAnimations = R.style.DialogAnimation;
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            CheckBox p1 = (CheckBox) dialog.findViewById(R.id.p1_checkbox);
            CheckBox p2 = (CheckBox) dialog.findViewById(R.id.p2_checkbox);
            CheckBox p3 = (CheckBox) dialog.findViewById(R.id.p3_checkbox);
            CheckBox p4 = (CheckBox) dialog.findViewById(R.id.p4_checkbox);
            CheckBox p5 = (CheckBox) dialog.findViewById(R.id.p5_checkbox);

            SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
            // With nothing saved the default mode is assumed; an unknown saved value leaves every
            // box unchecked.
            String pref = sharedPref.getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            Log.d("TvSeriesMobileActivity", "=>: " + pref);

            if (pref.equals("stb_series_sort_default")) {
                p1.setChecked(true);
            } else if (pref.equals("stb_series_sort_latest")) {
                p2.setChecked(true);
            } else if (pref.equals("stb_series_sort_rating")) {
                p3.setChecked(true);
            } else if (pref.equals("stb_series_sort_ascending")) {
                p4.setChecked(true);
            } else if (pref.equals("stb_series_sort_descending")) {
                p5.setChecked(true);
            }

            // Each box unchecks the other four, so the boxes act as one radio group.
            p1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    p2.setChecked(false);
                    p3.setChecked(false);
                    p4.setChecked(false);
                    p5.setChecked(false);
                    SharedPreferences sharedPreferences = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    myEdit.putString("stb_series_sort_Pref_name", "stb_series_sort_default");
                    // Choosing default only stores the preference; the current list keeps its
                    // order, since sortSeries leaves a default list as loaded.
                    myEdit.commit();
                }
            });

            p2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    p1.setChecked(false);
                    p3.setChecked(false);
                    p4.setChecked(false);
                    p5.setChecked(false);
                    SharedPreferences sharedPreferences = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    // The preference is written first because sortSeries reads it back to pick the
                    // comparator.
                    myEdit.putString("stb_series_sort_Pref_name", "stb_series_sort_latest");
                    myEdit.commit();
                    // true redraws the grid and moves the selection to the top after sorting.
                    sortSeries(true);
                }
            });


            p3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    p1.setChecked(false);
                    p2.setChecked(false);
                    p4.setChecked(false);
                    p5.setChecked(false);
                    SharedPreferences sharedPreferences = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    myEdit.putString("stb_series_sort_Pref_name", "stb_series_sort_rating");
                    myEdit.commit();
                    sortSeries(true);
                }
            });

            p4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    p1.setChecked(false);
                    p2.setChecked(false);
                    p3.setChecked(false);
                    p5.setChecked(false);
                    SharedPreferences sharedPreferences = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    myEdit.putString("stb_series_sort_Pref_name", "stb_series_sort_ascending");
                    myEdit.commit();
                    sortSeries(true);
                }
            });

            p5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    p1.setChecked(false);
                    p2.setChecked(false);
                    p3.setChecked(false);
                    p4.setChecked(false);
                    SharedPreferences sharedPreferences = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    myEdit.putString("stb_series_sort_Pref_name", "stb_series_sort_descending");
                    myEdit.commit();
                    sortSeries(true);
                }
            });

            // Unlike the favourite and history dialogs, this one closes on back or an outside
            // touch; every choice has already been saved on click.
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts seriesList in place by the saved preference. showList must be false while adapter is
     * null, as in onCreate; true also redraws the grid and selects the first item.
     */
    public final void sortSeries(boolean showList) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("stb_series_sort_Pref", MODE_PRIVATE);
            String pref = sharedPref.getString("stb_series_sort_Pref_name", "stb_series_sort_default");
            if (pref.equals("stb_series_sort_default")) {
                // Default order: the list stays as loaded.
            } else if (pref.equals("stb_series_sort_latest")) {
                // Collections.sort is stable, so items that compare equal keep their loaded order.
                Collections.sort(seriesList, new Comparator<SeriesItem>() {
                    @Override
                    public int compare(SeriesItem o1, SeriesItem o2) {
                        int is = 0;
                        try {
                            // Newest first. Dates use "MM-dd-yyyy HH:mm:ss". A null or unparsable
                            // date comes last.
                            is = StringUtils.compareDescMissingLast(StringUtils.parseAddedDate(o1.addedDate), StringUtils.parseAddedDate(o2.addedDate));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A comparator that throws yields 0 for that pair, leaving the two items
                        // in their relative order.
                        return is;
                    }
                });
            } else if (pref.equals("stb_series_sort_rating")) {
                Collections.sort(seriesList, new Comparator<SeriesItem>() {
                    @Override
                    public int compare(SeriesItem o1, SeriesItem o2) {
                        int is = 0;
                        try {
                            // Ratings are compared as numbers, highest first. A missing or
                            // non-numeric rating comes last.
                            is = StringUtils.compareDescMissingLast(StringUtils.parseRating(o1.rating), StringUtils.parseRating(o2.rating));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return is;
                    }
                });
            } else if (pref.equals("stb_series_sort_ascending")) {
                Collections.sort(seriesList, new Comparator<SeriesItem>() {
                    @Override
                    public int compare(SeriesItem o1, SeriesItem o2) {
                        int is = 0;
                        try {
                            // A null name on either side makes the pair compare equal, so those
                            // items keep their relative order.
                            if (o1.name != null && o2.name != null) {
                                is = o1.name.compareToIgnoreCase(o2.name);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return is;
                    }
                });
            } else if (pref.equals("stb_series_sort_descending")) {
                Collections.sort(seriesList, new Comparator<SeriesItem>() {
                    @Override
                    public int compare(SeriesItem o1, SeriesItem o2) {
                        int is = 0;
                        try {
                            if (o1.name != null && o2.name != null) {
                                is = o2.name.compareToIgnoreCase(o1.name);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return is;
                    }
                });
            }
            // Callers that redraw the grid themselves pass false.
            if (showList) {
                adapter.notifyDataSetChanged();
                seriesGrid.invalidate();
                seriesGrid.setSelection(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
