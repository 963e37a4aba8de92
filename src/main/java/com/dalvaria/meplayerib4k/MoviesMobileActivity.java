/*
 * Runs a video-on-demand browser: a category list beside a grid of VodItem entries, with search,
 * sorting, favourites, history and a clock. The grid's contents live in currentList, which every
 * loading path clears or refills in place and then reports to vodAdapter. Category positions 0, 1
 * and 2 load all items, the stored favourites and the stored history; position 3 and above map to
 * AppData.vodCategories at index minus three. Favourites and history are kept in FavouritesStore
 * and HistoryStore as serverMessage-prefixed ids resolved through VodItem.itemsById, and
 * AppData.favouriteIds mirrors the resolved favourites. Tapping an item posts a get_vod_info
 * request and opens MoviesM3uDetailActivity with the parsed fields; on return, favourite state is
 * rebuilt.
 */
package com.dalvaria.meplayerib4k;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.matrix.store4k.R;

import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.adapters.CategoryListAdapter;
import app.settings.adapters.VodGridAdapter;
import app.settings.model.VodCategory2;
import app.settings.model.VodItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.locale.LocaleHelper;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesMobileActivity extends AppCompatActivity {
    /**
     * Form fields for the next get_vod_info request. The grid tap builds a fresh map here, and
     * loadVodInfo takes its reference when the request is created.
     */
    public HashMap<String, String> requestParams;
    /**
     * Backing list for the grid, handed to VodGridAdapter in onCreate. Every load path clears and
     * refills this same Vector rather than assigning a new one, then calls notifyDataSetChanged,
     * so the adapter keeps working on the current contents.
     */
    public Vector<VodItem> currentList = new Vector<>();
    /**
     * Left-hand number of the "position / total" count label. search, the history and favourites
     * removals and the favourites rebuild in onActivityResult set it to 1. A category click shows
     * it unchanged, so before any of those it reads 0.
     */
    public int position = 0;
    /**
     * Size of currentList at the moment the count label was last written; it is assigned by hand
     * after each fill and is not kept in sync automatically.
     */
    public int totalCount;
    public VodGridAdapter vodAdapter;
    public ListView categoryList;
    public GridView vodGrid;
    public TextView countView, dateTimeView;
    /**
     * Static, so it outlives a single activity instance. onCreate creates it only while it is
     * still null, and onActivityResult and refreshFavourites check for null before use.
     */
    public static FavouritesStore favouritesStore;
    /**
     * Created anew in every onCreate, unlike the static favouritesStore.
     */
    public HistoryStore historyStore;
    /**
     * Mode flags for the grid. The category click sets them so that at most one is true at a time.
     * They choose which long-press dialog appears and whether onActivityResult rebuilds the
     * favourites list. search and the PIN dialog leave them as they were.
     */
    public boolean showingHistory = false;
    /**
     * Set by a long press so the item click handler returns early instead of requesting details.
     * The dialog buttons clear it, and so does any change of the selected category.
     */
    public boolean ignoreClick = false;
    public boolean showingFavourites = false;
    /**
     * Category list position last clicked, forwarded to the detail screen as the catIndex extra.
     */
    public int catIndex;
    /**
     * Id of the item under the last long press. The favourites dialog buttons read it when tapped,
     * which is after the long-press handler has returned.
     */
    public String selectedId = "";
    public Button sortButton;
    /**
     * Read from the isTablet boolean resource in onCreate; it chooses how the window is set up.
     */
    public boolean isTablet;
    public RelativeLayout topLayout;
    /**
     * Set in onDestroy; clockTask stops rescheduling itself once this is true.
     */
    public boolean destroyed;

    public EditText searchEdit;
    public ImageButton searchButton;

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context becomes the one returned by LocaleHelper.wrap, so resources looked up
        // through this activity go through that wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }


    /**
     * Replaces the grid contents with every item in AppData.vodItems whose title contains text,
     * ignoring case. The search covers all items, not only the selected category. Results keep the
     * order of AppData.vodItems, because sortVod is not applied. For example, "star" matches "Lone
     * Star" and "STARGATE". An empty string returns at once and leaves the grid as it was.
     */
    public final void search(String text){
        if(text.length()==0) return;

        // Cleared first so the matches replace the shown items instead of being appended to them.
        currentList.clear();
        for (VodItem vodItem : AppData.vodItems){
            if(vodItem.title.toLowerCase().contains(text.toLowerCase())){
                currentList.add(vodItem);
            }
        }
        vodAdapter.notifyDataSetChanged();


        try {
            // The label becomes "1 / n", where n is the number of matches. With no matches it
            // reads "1 / 0" over an empty grid.
            position = 1;
            totalCount = currentList.size();
            if (countView != null) countView.setText(position + " / " + totalCount);
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Builds the screen in this order: background, window flags, clock, stores, sort button,
     * category list, and the grid with the first category preloaded. Last come the listeners that
     * drive all later loading. Every listener closes over the same currentList, mode flags and
     * count fields, so any of them can change what the others see.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.activity_movies_mobile);

        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // The background falls back to a plain color while the image loads, if it fails and
            // once the image is cleared.
            Glide.with(this).load(R.drawable.time_format_background).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    topLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesMobileActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesMobileActivity.this, R.color.colorSettingBackground));
                }
            });
        }catch (Exception e){
            // Reached only if starting the Glide load throws; the same fallback color is then set
            // directly.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        final TextView tv_movie_name_is = findViewById(R.id.movie_name_is);
        final TextView tv_genre = findViewById(R.id.genre);
        final TextView tv_age = findViewById(R.id.age);
        final TextView tv_year = findViewById(R.id.year);
        final TextView tv_length = findViewById(R.id.length);
        final RatingBar ratebar = findViewById(R.id.rating_bar);
        final TextView tv_directors = findViewById(R.id.director);
        final TextView tv_actors = findViewById(R.id.actors);
        final TextView tv_description = findViewById(R.id.description);

        final ImageView iv_poster = findViewById(R.id.poster);

        currentList.clear();

        // Both branches make the window fullscreen and keep the screen on. Only tablets also hide
        // the action bar and call HomeActivity.hideSystemUi.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            // getActionBar returns the framework action bar, which can be null, hence the check
            // before hiding it.
            android.app.ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        }else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try{
            dateTimeView = findViewById(R.id.vod_date_time);
            // Writes the time and date at once as "HH:mm | EEEE, dd. MMMM yyyy", formatted with
            // the default locale. clockTask then takes over after 20000 ms, that is 20 seconds.
            final Calendar mCalendar = Calendar.getInstance();
            String ti = new SimpleDateFormat("HH:mm").format(mCalendar.getTime());
            String dt = new SimpleDateFormat("EEEE, dd. MMMM yyyy").format(mCalendar.getTime());
            dateTimeView.setText(ti+ " | "+dt);

            // The Handler is created on the main thread here, so clockTask runs on the UI thread
            // and may update dateTimeView.
            new Handler().postDelayed(clockTask, 20000);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Keeps the soft keyboard hidden when the screen opens, even though searchEdit is part of
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A store left by an earlier instance is reused. refreshFavourites("no") fills
        // AppData.favouriteIds without touching the adapter, because vodAdapter is not created
        // until further down.
        if (favouritesStore==null) favouritesStore = new FavouritesStore(this);
        historyStore = new HistoryStore(this);
        refreshFavourites("no");


        sortButton = findViewById(R.id.sort_btn);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSortDialog(MoviesMobileActivity.this);
            }
        });

        categoryList = findViewById(R.id.cat_list);
        vodGrid = findViewById(R.id.vod_chan_list);
        countView = findViewById(R.id.channels_count);
        // Links the two views for directional-key focus: right from the list moves into the grid,
        // and left from the grid returns to the list.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        vodGrid.setNextFocusLeftId(R.id.cat_list);

        categoryList.setAdapter(new CategoryListAdapter(this, AppData.getCategories()));
        categoryList.requestFocus();
        // Position 3 is the first entry that the click handler maps to AppData.vodCategories
        // (index 3 - 3 = 0). This matches the category preloaded below.
        categoryList.setSelection(3);

        // Load vod category
        currentList.clear();
        // Precondition: AppData.vodCategories holds at least one category. The first category is
        // loaded and sorted before the adapter is created, so the grid starts with it and needs no
        // later refresh.
        VodCategory2 cat = AppData.vodCategories.get(0);
        currentList.addAll(cat.items);
        sortVod(false);

        vodAdapter = new VodGridAdapter(MoviesMobileActivity.this, R.layout.category_text_item96, currentList);
        vodAdapter.notifyDataSetChanged();
        vodGrid.setAdapter(vodAdapter);

        // Dispatches on the clicked position. currentList is cleared first in every case, so if
        // the PIN dialog for a restricted category is cancelled, the grid stays empty.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                try {
                    currentList.clear();
                    catIndex = i;
                    if (i == 0) {
                        // AllVodLoadTask.onPreExecute runs inside execute() on this thread, so the
                        // list is already filled when the count is read below.
                        new AllVodLoadTask().execute();
                    } else if (i == 1) {
                        // Each favourite entry must start with AppConfig.serverMessage, and the
                        // rest of it is looked up in VodItem.itemsById. For example, with
                        // serverMessage "S" and a stored entry "S42", the item with id "42" is
                        // shown if it is loaded. Entries with another prefix or an unknown id are
                        // skipped but stay in the store. AppData.favouriteIds is rebuilt alongside
                        // the grid.
                        AppData.favouriteIds.clear();
                        showingHistory = false;
                        showingFavourites = true;
                        Vector<String> storeids = favouritesStore.getAll();
                        for (String id2 : storeids) {
                            try {
                                if (id2.startsWith(AppConfig.serverMessage) && VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                    currentList.add(VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())));
                                    AppData.favouriteIds.add(VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())).vodId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        vodAdapter.notifyDataSetChanged();
                        vodGrid.invalidate();
                        // Favourites and history are not passed through sortVod, unlike the other
                        // branches, so they keep the order the store returns.
                        vodGrid.setSelection(0);

                    } else if (i == 2) {
                        showingHistory = true;
                        showingFavourites = false;
                        try {
                            Vector<String> storeids = historyStore.getAll();
                            // Walks the stored history from its last entry to its first, so the
                            // grid shows the store's order reversed. Entries are filtered by
                            // prefix and lookup in the same way as favourites.
                            for (int i2 = storeids.size() - 1; i2 >= 0; i2--) {
                                String id2 = storeids.get(i2);
                                if (id2.startsWith(AppConfig.serverMessage) && VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                    currentList.add(VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        vodAdapter.notifyDataSetChanged();
                        vodGrid.invalidate();
                        vodGrid.setSelection(0);

                    }else {

                        showingHistory = false;
                        showingFavourites=false;
                        // Position 3 maps to category index 0, position 4 to index 1, and so on.
                        VodCategory2 cat = AppData.vodCategories.get(i - 3);
                        // Any category whose lowercased name contains "adult" goes through the PIN
                        // dialog; the "adults" test is already covered by the "adult" one. All
                        // other categories load directly.
                        if(cat.name.toLowerCase().contains("adults") || cat.name.toLowerCase().contains("adult")){
                            showPinDialog(cat);
                        }else {
                            new CategoryLoadTask(cat).execute();
                        }
                    }

                    /* position set */
                    try {
                        // The count is read right after the load is started. The All and category
                        // loads fill the list before their background step.
                        totalCount =  currentList.size();
                        // In the PIN branch the list is still empty at this point, so the label
                        // shows "position / 0" until a correct PIN fills the grid.
                        if (countView != null) countView.setText(position + " / " + totalCount);
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Any change of the highlighted category clears ignoreClick, which re-enables grid taps
        // after a long press.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ignoreClick = false;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A tap requests the item's details unless a long press has just set ignoreClick. The grid
        // index is passed along, and loadVodInfo forwards it to the detail screen as mIndex.
        vodGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                try {
                    if (ignoreClick) return;
                    final VodItem vodItem = currentList.get(index);
                    // A new map is made for every tap, so a request already created keeps the map
                    // from its own tap.
                    requestParams = new HashMap<String, String>();
                    requestParams.clear();
                    // The form fields: username and password carry AppConfig.iboDomain and
                    // AppConfig.macAddress, action names the call, and vod_id selects the tapped
                    // item.
                    requestParams.put("username", AppConfig.iboDomain);
                    requestParams.put("password", AppConfig.macAddress);
                    requestParams.put("action", "get_vod_info");
                    requestParams.put("vod_id", vodItem.vodId);
                    loadVodInfo(index);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // A long press opens a confirmation dialog that depends on the mode. In history mode the
        // item can be removed from history. In favourites mode it can be removed from favourites.
        // Otherwise the dialog offers to add or remove it, depending on the store. ignoreClick is
        // set first so a tap following the press does not also open the detail screen.
        vodGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, final long id) {
                ignoreClick = true;
                if (showingHistory) {
                    final VodItem vodItem = currentList.get(index);
                    if (vodItem == null) return false;
                    final Dialog dialog = new Dialog(MoviesMobileActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogueView = inflater.inflate(R.layout.app_history_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogueView);

                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    TextView confirm_msg = (TextView) dialogueView.findViewById(R.id.history_text);
                    Button dialog_yes = (Button) dialogueView.findViewById(R.id.dialog_yes);
                    Button dialog_no = (Button) dialogueView.findViewById(R.id.dialog_no);
                    // Not cancelable, so back and outside taps do not close the dialog; only its
                    // two buttons do.
                    dialog.setCancelable(false);
                    confirm_msg.setText(getResources().getString(R.string.do_you_want_to_delete) + vodItem.title + getResources().getString(R.string.from_history));
                    dialog_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // Removes the serverMessage-prefixed key, then rebuilds the whole
                                // grid from the store in reversed order, as the category click
                                // does, instead of deleting one element from currentList.
                                historyStore.remove(AppConfig.serverMessage + vodItem.vodId);
                                currentList.clear();
                                Vector<String> storeids = historyStore.getAll();
                                for (int i = storeids.size() - 1; i >= 0; i--) {
                                    String id = storeids.get(i);
                                    if (id.startsWith(AppConfig.serverMessage) && VodItem.itemsById.get(id.substring(AppConfig.serverMessage.length())) != null)
                                        currentList.add(VodItem.itemsById.get(id.substring(AppConfig.serverMessage.length())));
                                }
                                vodAdapter.notifyDataSetChanged();
                                vodGrid.invalidate();
                                // Focus is taken off the category list so it does not stay on the
                                // list after the grid has changed.
                                categoryList.clearFocus();
                                /* position */
                                try {
                                    position = 1;
                                    totalCount =  currentList.size();
                                    if (countView != null) countView.setText(position + " / " + totalCount);
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                }

                                ignoreClick = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                return;
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ignoreClick = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    final VodItem vodItem = currentList.get(index);
                    if (vodItem == null) return false;
                    final Dialog dialog = new Dialog(MoviesMobileActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogueView = inflater.inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogueView);

                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    TextView confirm_msg = (TextView) dialogueView.findViewById(R.id.fav_text);
                    Button dialog_okay = (Button) dialogueView.findViewById(R.id.dialog_okay);
                    Button dialog_cancel = (Button) dialogueView.findViewById(R.id.dialog_cancel);
                    selectedId = vodItem.vodId;
                    // The fixed removal wording is used only while the favourites list is on
                    // screen; in any other mode the store itself is checked below.
                    boolean isfav = showingFavourites;
                    dialog.setCancelable(false);
                    if (isfav) {
                        confirm_msg.setText(getResources().getString(R.string.do_you_want_to_remove) + vodItem.title + getResources().getString(R.string.from_favourites));
                        dialog_okay.setText(getResources().getString(R.string.remove));
                        dialog_okay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removal in favourites mode rebuilds currentList and
                                // AppData.favouriteIds from the store, so the removed item
                                // disappears from the grid at once.
                                favouritesStore.remove(AppConfig.serverMessage + selectedId);
                                currentList.clear();
                                AppData.favouriteIds.clear();
                                Vector<String> storeids = favouritesStore.getAll();
                                for (String id : storeids) {
                                    try {
                                        if (id.startsWith(AppConfig.serverMessage) && VodItem.itemsById.get(id.substring(AppConfig.serverMessage.length())) != null) {
                                            currentList.add(VodItem.itemsById.get(id.substring(AppConfig.serverMessage.length())));
                                            AppData.favouriteIds.add(VodItem.itemsById.get(id.substring(AppConfig.serverMessage.length())).vodId);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("MoviesMobileActivity", "onClick: "+currentList.size());
                                vodAdapter.notifyDataSetChanged();
                                vodGrid.invalidate();
                                categoryList.clearFocus();
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                            /* position */
                                try {
                                    position = 1;
                                    totalCount =  currentList.size();
                                    if (countView != null) countView.setText(position + " / " + totalCount);
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                }
                                ignoreClick = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ignoreClick = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        // The label reflects the store's state when the dialog opens. The okay
                        // handler checks the store again when tapped and acts on the state at that
                        // moment.
                        Vector<String> storeids = favouritesStore.getAll();
                        if (storeids.contains(AppConfig.serverMessage + selectedId)) {
                            confirm_msg.setText(getResources().getString(R.string.do_you_want_to_remove) + vodItem.title + getResources().getString(R.string.from_favourites));
                            dialog_okay.setText(getResources().getString(R.string.remove));
                        } else {
                            confirm_msg.setText(getResources().getString(R.string.do_you_want_to_add) + vodItem.title + getResources().getString(R.string.to_favourite));
                            dialog_okay.setText(getResources().getString(R.string.add));
                        }
                        dialog_okay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Toggles membership: the key is removed if present and added
                                // otherwise. refreshFavourites("yes") then rebuilds
                                // AppData.favouriteIds and redraws the grid, whose list of items
                                // is not changed.
                                Vector<String> storeids = favouritesStore.getAll();
                                if (storeids.contains(AppConfig.serverMessage + selectedId)) {
                                    favouritesStore.remove(AppConfig.serverMessage+selectedId);
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.removed_from_favourites), Toast.LENGTH_LONG).show();
                                } else {
                                    favouritesStore.add(AppConfig.serverMessage+selectedId);
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.added_to_favourites), Toast.LENGTH_LONG).show();
                                }
                                refreshFavourites("yes");
                                ignoreClick = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ignoreClick = false;
                                    if (dialog.isShowing()) {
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
                // Returning false reports the long press as not consumed; ignoreClick is what
                // keeps the item click handler from acting meanwhile.
                return false;
            }
        });

        vodGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        searchEdit = findViewById(R.id.search_et);
        searchButton= findViewById(R.id.movie_drama_search_button);

        LinearLayout search_dialog = findViewById(R.id.search_dialog);

        // An empty field shows a toast. A field holding only spaces passes this check but trims to
        // an empty string, which search ignores, so nothing changes.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (searchEdit != null && searchEdit.getText().toString().isEmpty()) {
                    Toast.makeText(MoviesMobileActivity.this, getResources().getString(R.string.no_text_found_to_search), Toast.LENGTH_SHORT).show();
                } else {

                    search(searchEdit.getText().toString().trim());

                }

            }
        });
    }

    /**
     * Asks for the parental PIN before showing a restricted category. The caller has already
     * cleared currentList, so the grid stays empty until the entry equals
     * AppConfig.parentPassword; the category's items are then appended and shown. These items are
     * not sorted, unlike those loaded by CategoryLoadTask, and the label keeps the current
     * position value. A wrong PIN shows a toast and leaves the dialog open; cancel only closes it.
     */
    public void showPinDialog(final VodCategory2 category) {
        try {

            final Dialog pinDialog = new Dialog(MoviesMobileActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView;
            dialogView = inflater.inflate(R.layout.lock_dialog, null);

            final EditText pinEdit = dialogView.findViewById(R.id.lock_et);
            Button ok = dialogView.findViewById(R.id.lock_ok_button);
            Button cancel = dialogView.findViewById(R.id.lock_cancel_button);

            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinDialog.setContentView(dialogView);
            try {
                pinDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }catch (Exception e){
                e.printStackTrace();
            }
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both tests catch an empty entry, so an empty field never reaches the PIN
                    // comparison.
                    if (pinEdit.getText().toString().equals("") || pinEdit.getText().toString().isEmpty()){
                        Toast.makeText(MoviesMobileActivity.this,getResources().getString(R.string.field_cannot_empty),Toast.LENGTH_SHORT).show();
                    }else if (pinEdit.getText().toString().equals(AppConfig.parentPassword)){
                        currentList.addAll(category.items);
                        vodAdapter.notifyDataSetChanged();
                        totalCount = currentList.size();
                        if (countView != null) countView.setText(position + " / " + totalCount);
                        // Moves the grid back to its first item after the fill, as the other load
                        // paths do.
                        vodGrid.setSelection(0);
                        if (pinDialog.isShowing()){
                            pinDialog.dismiss();
                        }

                        return;
                    }else {
                        Toast.makeText(MoviesMobileActivity.this,getResources().getString(R.string.incorrect_pin),Toast.LENGTH_SHORT).show();

                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pinDialog.isShowing()){
                        pinDialog.dismiss();
                    }
                }
            });
            pinDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Static entry point that opens the sort dialog on the given activity.
     */
    public static void openSortDialog(MoviesMobileActivity activity) {
        activity.showSortDialog();
    }

    /**
     * Static entry point used by the sort dialog's handlers to re-sort and refresh the given
     * activity's grid.
     */
    public static void sortVodAndRefresh(MoviesMobileActivity activity, boolean refresh) {
        activity.sortVod(refresh);
    }


    /**
     * Sorts currentList in place by the value stored under "stb_sort_Pref_name" in the
     * "stb_sort_Pref" preferences. The default value, or any value other than the four known ones,
     * leaves the list in the order it was filled. With refresh true, the adapter is notified and
     * the grid jumps to its first item. Callers that refresh the grid themselves, or call this
     * before the adapter exists, pass false.
     */
    public final void sortVod(boolean refresh) {

        try {
            SharedPreferences preferences = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
            String sort_order = preferences.getString("stb_sort_Pref_name", "stb_sort_default");


            if (!sort_order.equals("stb_sort_default")) {
                if (sort_order.equals("stb_sort_latest")) {
                    Collections.sort(currentList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            VodItem c1 = (VodItem) o1;
                            VodItem c2 = (VodItem) o2;
                            // An item with a null date, or with a date that does not parse as
                            // "MM-dd-yyyy HH:mm:ss", sorts after every dated item. Collections.sort
                            // is stable, so such items keep their relative order. Dates are
                            // compared in reverse, which puts the newest first.
                            int sComp = 0;
                            try {
                                sComp = StringUtils.compareDescMissingLast(StringUtils.parseAddedDate(c1.addedDate), StringUtils.parseAddedDate(c2.addedDate));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return sComp;
                        }
                    });

                } else if (sort_order.equals("stb_sort_rating")) {
                    Collections.sort(currentList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            VodItem c1 = (VodItem) o1;
                            VodItem c2 = (VodItem) o2;
                            // Ratings are compared as numbers, in descending order. A missing
                            // or non-numeric rating sorts after every numeric one.
                            int sComp = 0;
                            try {
                                sComp = StringUtils.compareDescMissingLast(StringUtils.parseRating(c1.rating), StringUtils.parseRating(c2.rating));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return sComp;
                        }
                    });

                } else if (sort_order.equals("stb_sort_ascending")) {
                    Collections.sort(currentList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            VodItem c1 = (VodItem) o1;
                            VodItem c2 = (VodItem) o2;
                            int sComp = 0;
                            try {
                                // A pair where either title is null compares as equal. Otherwise
                                // titles compare ignoring case, so "alpha" comes before "Beta".
                                if ((c1.title != null) & (c2.title != null))
                                    sComp = c1.title.compareToIgnoreCase(c2.title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return sComp;
                        }
                    });


                } else if (sort_order.equals("stb_sort_descending")) {
                    Collections.sort(currentList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            VodItem c1 = (VodItem) o1;
                            VodItem c2 = (VodItem) o2;
                            int sComp = 0;
                            try {
                                // The arguments are swapped relative to the ascending case, giving
                                // Z to A order. Null titles again compare as equal.
                                if ((c1.title != null) & (c2.title != null))
                                    sComp = c2.title.compareToIgnoreCase(c1.title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return sComp;
                        }
                    });

                }

            }

            // Only the refresh path touches vodAdapter and vodGrid, which is why onCreate can sort
            // before the adapter is created.
            if (refresh) {
                vodAdapter.notifyDataSetChanged();
                vodGrid.invalidate();
                vodGrid.setSelection(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Posts the form request built by the item tap to AppConfig.serverMessage +
     * AppConfig.liveApiPath. On success the JSON body is read, and MoviesM3uDetailActivity is
     * started for a result with request code 7274, which onActivityResult checks. HTTP and parsing
     * failures are only logged or printed, so the user sees no change.
     */
    public final void loadVodInfo(final int index) {
        RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
        final Map<String, String> sentParams = requestParams;
        StringRequest request = new StringRequest(
                Request.Method.POST,
                AppConfig.serverMessage+AppConfig.liveApiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.d("MoviesMobileActivity", "onResponse: "+response);
                            // The body must be a JSON object holding an "info" object. Without it
                            // getJSONObject throws, the catch prints the error and no screen
                            // opens.
                            JSONObject jsonObject = new JSONObject(response);
                            final JSONObject info = jsonObject.getJSONObject("info");
                            // Optional info fields default to the string "n/a" when absent, so the
                            // detail screen always receives a value for each of these extras.
                            String trailerUrl = "n/a";
                            if (info.has("youtube_trailer")) trailerUrl = info.getString("youtube_trailer");
                            String movieImage  = "n/a";
                            if (info.has("movie_image")) movieImage = info.getString("movie_image");
                            String genre = "n/a";
                            if (info.has("genre")) genre = info.getString("genre");
                            String plot = "n/a";
                            if (info.has("plot")) plot = info.getString("plot");
                            String cast = "n/a";
                            if (info.has("cast")) cast = info.getString("cast");
                            String rating = "n/a";
                            if (info.has("rating")) rating = info.getString("rating");
                            String director = "n/a";
                            if (info.has("director")) director = info.getString("director");
                            String releaseDate = "n/a";
                            if (info.has("releasedate")) releaseDate = info.getString("releasedate");
                            String duration = "n/a";
                            if (info.has("duration")) duration = info.getString("duration");
                            // The cover defaults to the string "null". When backdrop_path is
                            // present, only its first element is used. An empty array or a
                            // non-string element throws inside the inner try, which keeps the
                            // default without stopping the rest of the parse.
                            String coverBackground = "null";
                            try {
                                if (info.has("backdrop_path")) {
                                    JSONArray backdropArray = info.getJSONArray("backdrop_path");
                                    coverBackground = (String) backdropArray.get(0);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            // Unlike the info fields, stream_id, name and container_extension are
                            // required. If any one is missing, getString throws and no detail
                            // screen is started.
                            JSONObject movie_data = jsonObject.getJSONObject("movie_data");
                            String streamId = movie_data.getString("stream_id");
                            String name = movie_data.getString("name");
                            String streamExt = movie_data.getString("container_extension");
                            Intent intent = new Intent(MoviesMobileActivity.this, MoviesM3uDetailActivity.class);
                            intent.putExtra("movieImage", movieImage);
                            intent.putExtra("movieGenre", genre);
                            intent.putExtra("moviePlot", plot);
                            intent.putExtra("movieCast", cast);
                            intent.putExtra("movieRating", rating);
                            intent.putExtra("movieDirector", director);
                            intent.putExtra("releaseDate", releaseDate);
                            intent.putExtra("duration", duration);
                            intent.putExtra("coverback", coverBackground);
                            intent.putExtra("youtube", trailerUrl);
                            intent.putExtra("streamId", streamId);
                            intent.putExtra("name", name);
                            intent.putExtra("streamExt", streamExt);
                            // isFav, mIndex and catIndex describe where the item came from: the
                            // current mode, its grid position and the clicked category position.
                            intent.putExtra("isFav", showingFavourites);
                            intent.putExtra("mIndex", index);
                            intent.putExtra("catIndex", catIndex);
                            // The request code must match the 7274 checked in onActivityResult, or
                            // the favourites rebuild on return will not happen.
                            startActivityForResult(intent, 7274);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                ,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("MoviesMobileActivity", "Volley error : " + error.getMessage());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                // Volley calls this when it builds the body. The map is a copy of requestParams as
                // it was when loadVodInfo was called; if it was null, no form parameters are
                // returned.
                if (sentParams == null) return null;
                Map<String, String> params = new HashMap<>();
                Set<String> keys = sentParams.keySet();
                for (String key: keys) {
                    params.put(key, sentParams.get(key));
                }
                return params;
            }
        };


        // Volley delivers the response and error callbacks on the main thread, so they may start
        // activities and log directly.
        requestQueue.add(request);
    }


    /**
     * Fills the grid with every item in AppData.vodItems. All of the work happens on the UI
     * thread: onPreExecute adds and sorts, doInBackground does nothing, and onPostExecute
     * refreshes the grid and selects the first item.
     */
    public class AllVodLoadTask extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {

            try {
                showingHistory = false;
                showingFavourites = false;
                // Appends to currentList, so this relies on the caller having cleared it first, as
                // the category click does.
                currentList.addAll(AppData.vodItems);
                // Filled on the UI thread, where the grid reads its list. refresh is false because
                // onPostExecute does the adapter notification and selection instead.
                sortVod(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String doInBackground(String... strings) {


            // There is no background step, so onPostExecute always receives null.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            try {
                vodAdapter.notifyDataSetChanged();
                vodGrid.invalidate();
                vodGrid.setSelection(0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Loads one category using the same pattern as AllVodLoadTask: onPreExecute appends and sorts
     * the category's items, and onPostExecute refreshes the grid. The caller must clear
     * currentList first.
     */
    public class CategoryLoadTask extends AsyncTask<String, String, String> {
        public VodCategory2 category;
        public CategoryLoadTask(VodCategory2 category) {
            this.category = category;
        }
        @Override
        public void onPreExecute() {

            try {
                // The items keep the category's own order unless the stored sort preference
                // reorders them.
                currentList.addAll(category.items);
                sortVod(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String doInBackground(String... strings) {
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            try{
                vodAdapter.notifyDataSetChanged();
                vodGrid.invalidate();
                vodGrid.setSelection(0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before the superclass call. A clockTask already posted still runs once more, then
        // sees the flag and does not repost.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity on key down; the event is still passed on to the superclass.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rewrites the clock label in the same "HH:mm | date" form used in onCreate, then reposts
     * itself 20000 ms later while the activity is not destroyed. If anything in the try throws,
     * the catch only logs and no repost is made, so updates stop from then on.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar mCalendar = Calendar.getInstance();
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeView != null) dateTimeView.setText(tf.format(mCalendar.getTime())+" | "+df.format(mCalendar.getTime()));
                if (!destroyed) new Handler().postDelayed(this, 20000);
            }catch (Exception e){
                Log.d("Jordan", "Exception in setTime");
            }
        }
    };

    /**
     * Handles only request code 7274 from loadVodInfo, whatever the result code. In favourites
     * mode the grid is rebuilt from the store, so it matches any change stored while the detail
     * screen was open. In every other mode only AppData.favouriteIds is rebuilt and the grid is
     * redrawn, leaving its items as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoviesMobileActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);

        if(requestCode == 7274){
            try {
                if (showingFavourites) {

                    // With no store there is nothing to rebuild, and the grid is left untouched.
                    if (favouritesStore == null) return;
                    currentList.clear();
                    AppData.favouriteIds.clear();
                    Vector<String> storeids = favouritesStore.getAll();
                    for (String id2 : storeids) {
                        try {
                            if (id2.startsWith(AppConfig.serverMessage) && VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())) != null) {
                                currentList.add(VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())));
                                AppData.favouriteIds.add(VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())).vodId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    vodAdapter.notifyDataSetChanged();
                    vodGrid.invalidate();
                    // After the rebuild the label reads "1 / n", where n is the number of
                    // favourites that still resolve.
                    categoryList.clearFocus();
                     /* position */
                    try {
                        position = 1;
                        totalCount = currentList.size();
                        if (countView != null) countView.setText(position + " / " + totalCount);
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                    return;
                } else {
                    try {
                        refreshFavourites("yes");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds AppData.favouriteIds from favouritesStore. It keeps only entries with the current
     * serverMessage prefix whose remaining id resolves in VodItem.itemsById. When the store is
     * null, the ids are left as they were. The grid is redrawn only when refresh equals "yes",
     * ignoring case; any other string skips the adapter entirely.
     */
    public final void refreshFavourites(String refresh) {
        try {
            // only when the favourites store exists
            if (favouritesStore!=null) {
                // rebuild the favourite id list used by the adapter
                AppData.favouriteIds.clear();
                Vector<String> storeids = favouritesStore.getAll();
                for (String id2 : storeids) {
                    try {
                        if (id2.startsWith(AppConfig.serverMessage) && VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())) != null) {

                            AppData.favouriteIds.add(VodItem.itemsById.get(id2.substring(AppConfig.serverMessage.length())).vodId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if(refresh.equalsIgnoreCase("yes")) {
                Log.d("MoviesMobileActivity", "updateFavouriteChIdsList: called... "+AppData.favouriteIds.size());
                vodAdapter.notifyDataSetChanged();
                vodGrid.invalidate();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows five checkboxes that act as a single choice. The stored preference checks one of them
     * when the dialog opens, and tapping any box unchecks the other four and saves its value.
     * Choices two to five also re-sort and refresh the grid at once. The default choice only
     * saves, so the grid keeps its current order until the next load. The dialog stays open after
     * a choice.
     */
    public final void showSortDialog() {
        try {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sort_option_dialog_tv);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }catch (Exception e){
                e.printStackTrace();
            }
            final CheckBox p1 = (CheckBox) dialog.findViewById(R.id.p1_checkbox);
            final CheckBox p2 = (CheckBox) dialog.findViewById(R.id.p2_checkbox);
            final CheckBox p3 = (CheckBox) dialog.findViewById(R.id.p3_checkbox);
            final CheckBox p4 = (CheckBox) dialog.findViewById(R.id.p4_checkbox);
            final CheckBox p5 = (CheckBox) dialog.findViewById(R.id.p5_checkbox);

            SharedPreferences preferences = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
            String sort_order = preferences.getString("stb_sort_Pref_name", "stb_sort_default");
            Log.d("MoviesMobileActivity", "=>: "+sort_order);
            // A stored value outside these five leaves every box unchecked.
            if (sort_order.equals("stb_sort_default")) {
                p1.setChecked(true);
            } else if (sort_order.equals("stb_sort_latest")) {
                p2.setChecked(true);
            } else if (sort_order.equals("stb_sort_rating")) {
                p3.setChecked(true);
            } else if (sort_order.equals("stb_sort_ascending")) {
                p4.setChecked(true);
            } else if (sort_order.equals("stb_sort_descending")) {
                p5.setChecked(true);
            }

            p1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p2.setChecked(false);
                    p3.setChecked(false);
                    p4.setChecked(false);
                    p5.setChecked(false);

                    SharedPreferences prefs_data = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs_data.edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_default");
                    editor.commit();
                }
            });

            p2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1.setChecked(false);
                    p3.setChecked(false);
                    p4.setChecked(false);
                    p5.setChecked(false);

                    SharedPreferences prefs_data = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs_data.edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_latest");
                    // commit writes before sortVodAndRefresh runs, so sortVod reads the new choice
                    // back from the same preferences.
                    editor.commit();
                    sortVodAndRefresh(MoviesMobileActivity.this, true);
                }
            });

            p3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1.setChecked(false);
                    p2.setChecked(false);
                    p4.setChecked(false);
                    p5.setChecked(false);

                    SharedPreferences prefs_data = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs_data.edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_rating");
                    editor.commit();
                    sortVodAndRefresh(MoviesMobileActivity.this, true);
                }
            });

            p4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1.setChecked(false);
                    p2.setChecked(false);
                    p3.setChecked(false);
                    p5.setChecked(false);

                    SharedPreferences prefs_data = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs_data.edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_ascending");
                    editor.commit();
                    sortVodAndRefresh(MoviesMobileActivity.this, true);
                }
            });

            p5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p1.setChecked(false);
                    p2.setChecked(false);
                    p3.setChecked(false);
                    p4.setChecked(false);

                    SharedPreferences prefs_data = getSharedPreferences("stb_sort_Pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs_data.edit();
                    editor.putString("stb_sort_Pref_name", "stb_sort_descending");
                    editor.commit();
                    sortVodAndRefresh(MoviesMobileActivity.this, true);
                }
            });
            // Cancelable, so the back key closes the dialog; the choice already saved stays in
            // effect.
            dialog.setCancelable(true);
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
