/*
 * Lets the user hide or show live, movie and series categories in three lists, storing each hidden
 * name in a CategoryBlockStore table ("catptable", "movieptable" or "seriesptable") under a key of
 * AppConfig.contactEmail followed by the category name. onCreate fills tvCategories from the
 * CacheCleaner cache, or from the server when the cache is empty, and then calls
 * fetchVodCategories, which hands its response to VodCategoriesListener. setupAdapters binds the
 * three shared category vectors to CategoryAdapter lists and reveals the section rows. Each
 * section's header checkbox either blocks the whole section in the background through an AsyncTask
 * subclass or unblocks it by clearing its table. Network requests share one lazily created Volley
 * queue that onDestroy stops.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.matrix.store4k.R;

import app.settings.AppConfig;
import app.settings.adapter.CategoryAdapter;
import app.settings.db.CacheCleaner;
import app.settings.db.CategoryBlockStore;
import app.settings.store.LastPlayedStore;
import app.settings.model.Category;
import app.settings.SeriesCategoriesErrorListener;
import app.settings.SeriesCategoriesListener;
import app.settings.VodCategoriesErrorListener;
import app.settings.StringPostRequest;
import app.settings.VodCategoriesListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;

public class HideCatActivity extends AppCompatActivity {

    public RelativeLayout topLayout;

    /**
     * Filled once in onCreate; its densityDpi goes to HomeActivity.isTvDevice both for the content
     * layout and for the row layouts in setupAdapters, so both choices are made from the same
     * inputs.
     */
    public DisplayMetrics displayMetrics;
    public CacheCleaner database;
    public CategoryAdapter tvAdapter;
    public CategoryAdapter vodAdapter;
    public CategoryAdapter seriesAdapter;
    public LinearLayout tvCatLayout, vodCatLayout, seriesCatLayout;
    public CheckBox tvCheckBox, vodCheckBox, seriesCheckBox;
    public ListView tvListView, vodListView, seriesListView;
    /**
     * Category names shown in each list; setupAdapters hands these same Vector instances to the
     * adapters, and the block-all tasks iterate them to write every name into the store.
     */
    public Vector<String> tvCategories = new Vector<>();
    public Vector<String> vodCategories = new Vector<>();
    public Vector<String> seriesCategories = new Vector<>();
    /**
     * Form fields for the next request; fetchLiveCategories reads this field only when Volley asks
     * for the body, so it must keep the live-category values until that request is sent.
     * fetchVodCategories and fetchSeriesCategories replace it with their own map.
     */
    public HashMap<String, String> requestParams;
    public boolean isTablet;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = this.getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        String metrics = "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels;
        Log.d("HideCatActivity", metrics);

        // Layout rule, reused for the row layouts in setupAdapters: a TV device gets the TV layout
        // whatever isTablet says; otherwise a tablet gets activity_hide_cat and anything else the
        // mobile layout. Example: a non-TV phone with isTablet false lands on
        // activity_hide_cat_mobile.
        setContentView(HomeActivity.isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.activity_hide_cat_tv : isTablet ? R.layout.activity_hide_cat : R.layout.activity_hide_cat_mobile);

        // Both branches keep the screen on and go fullscreen; tablets also hide the action bar and
        // the system bars.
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
            // Assigned before the Glide call so the catch block below can still colour the header
            // if the load setup throws.
            topLayout = findViewById(R.id.top_relative_layout);
            Glide.with(this)
                    .load(R.drawable.time_format_background)
                    .into(new com.bumptech.glide.request.target.CustomTarget() {
                        // Both onLoadStarted and onLoadFailed fall back to the plain setting colour, so the header is
                        // never left without a background.
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(HideCatActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(HideCatActivity.this, R.color.colorSettingBackground));

                        }

                        @Override
                        public void onResourceReady(@NonNull Object resourceObject, @Nullable Transition transition) {
                            // The target is declared with raw types, so the loaded resource
                            // arrives as Object and is cast back to a Drawable.
                            Drawable resource = (Drawable) resourceObject;
                            topLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        } catch (Exception e) {
            // Same fallback colour as the target callbacks, used when setting up the Glide load
            // itself throws.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // Only read below, to look up cached live categories.
        database = new CacheCleaner(this);
        tvCatLayout = findViewById(R.id.man_tv_cat_layout);
        vodCatLayout = findViewById(R.id.man_vod_cat_layout);
        seriesCatLayout = findViewById(R.id.man_series_cat_layout);
        // Section rows start hidden and become visible only at the end of setupAdapters, so the
        // header toggles cannot be used before the adapters they refresh exist.
        tvCatLayout.setVisibility(View.INVISIBLE);
        vodCatLayout.setVisibility(View.INVISIBLE);
        seriesCatLayout.setVisibility(View.INVISIBLE);

        tvCheckBox = findViewById(R.id.cat_tv_checkbox);
        vodCheckBox = findViewById(R.id.cat_vod_checkbox);
        seriesCheckBox = findViewById(R.id.cat_series_checkbox);

        // Header toggle for the live section. A checked header means nothing is hidden: tapping it
        // unchecks it and LiveCategoryTask blocks every live category in the background. Tapping
        // an unchecked header checks it and clears catptable, unhiding all. The clear runs only
        // once the list and adapter exist; before that, just the checkbox flips.
        tvCatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvCheckBox.isChecked()) {
                    tvCheckBox.setChecked(false);
                    new LiveCategoryTask().execute(new String[0]);
                } else {
                    tvCheckBox.setChecked(true);
                    if (tvListView != null && tvAdapter != null) {
                        new CategoryBlockStore(HideCatActivity.this).clear("catptable");
                        tvAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Same toggle for movies, working on movieptable through VodCategoryTask.
        vodCatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vodCheckBox.isChecked()) {
                    vodCheckBox.setChecked(false);
                    new VodCategoryTask().execute(new String[0]);
                } else {
                    vodCheckBox.setChecked(true);
                    if (vodListView != null && vodAdapter != null) {
                        new CategoryBlockStore(HideCatActivity.this).clear("movieptable");
                        vodAdapter.notifyDataSetChanged();
                    }
                }

            }
        });
        // Same toggle for series, working on seriesptable through SeriesCategoryTask.
        seriesCatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seriesCheckBox.isChecked()) {
                    seriesCheckBox.setChecked(false);
                    new SeriesCategoryTask().execute(new String[0]);
                } else {
                    seriesCheckBox.setChecked(true);
                    if (seriesListView != null && seriesAdapter != null) {
                        new CategoryBlockStore(HideCatActivity.this).clear("seriesptable");
                        seriesAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        tvListView = findViewById(R.id.tv_list_is);
        vodListView = findViewById(R.id.movies_list_is);
        seriesListView = findViewById(R.id.tvseries_list_is);
        // D-pad focus order across the three lists: right moves live to movies to series, left
        // moves series to movies to live.
        tvListView.setNextFocusRightId(R.id.movies_list_is);
        vodListView.setNextFocusRightId(R.id.tvseries_list_is);
        seriesListView.setNextFocusLeftId(R.id.movies_list_is);
        vodListView.setNextFocusLeftId(R.id.tv_list_is);

        tvCategories.clear();
        vodCategories.clear();
        seriesCategories.clear();

        Log.d("HideCatActivity", "onCreate: load player categories");
        // Live categories come from the local cache when it has any; the sort puts them in
        // ascending sortOrder, so entries with sortOrder 3, 1, 2 are listed as 1, 2, 3.
        Vector<Category> vector = null;
        try {
            vector = database.getCategories(AppConfig.contactEmail);
            Collections.sort(vector, (o1, o2) -> o1.sortOrder - o2.sortOrder);
            // Empty cache: build the live request body and ask the server; fetchLiveCategories
            // itself moves on to fetchVodCategories once it gets a response or an error.
            if (vector.isEmpty()) {
                requestParams = new HashMap<>();
                requestParams.clear();
                requestParams.put("username", AppConfig.iboDomain);
                requestParams.put("password", AppConfig.macAddress);
                requestParams.put("action", "get_live_categories");
                fetchLiveCategories();
            } else {
                for (Category category : vector) {
                    // Favourite and History entries from the cache are left out, so they never
                    // appear as hideable categories.
                    if (category.categoryName.equals("Favourite") || category.categoryName.equals("History")) {
                        continue;
                    }
                    tvCategories.add(category.categoryName);
                }
                // With cached live names no live request is made, so the chain starts directly at
                // the VOD fetch.
                fetchVodCategories();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Header state comes from the stored blocks and not from the network: a header starts
        // checked only when its table holds no blocked name, so one blocked movie category leaves
        // the movie header unchecked.
        CategoryBlockStore categoryBlockStore = new CategoryBlockStore(this);
        Vector<String> blockedLiveCategories = categoryBlockStore.getBlocked("catptable");
        Vector<String> blockedVodCategories = categoryBlockStore.getBlocked("movieptable");
        Vector<String> blockedSeriesCategories = categoryBlockStore.getBlocked("seriesptable");
        if (blockedLiveCategories.isEmpty()) {
            tvCheckBox.setChecked(true);
        }
        if (blockedVodCategories.isEmpty()) {
            vodCheckBox.setChecked(true);
        }
        if (blockedSeriesCategories.isEmpty()) {
            seriesCheckBox.setChecked(true);
        }
        // CHECK ADAPTER DATA END //
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {

                                }
                            },
                            2000);
                }
            }
        });

    }

    /**
     * When the screen pauses and LastPlayedStore is available with a stored channel name, row
     * pk_id 1 of recentChannel is deleted; any failure is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LastPlayedStore lastPlayedStore = new LastPlayedStore(this);
            if (lastPlayedStore.isAvailable()) {
                if (lastPlayedStore.getChannelName() != null) {
                    lastPlayedStore.db.execSQL("DELETE FROM recentChannel WHERE pk_id=1");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static variant that acts on the given activity: it shows that activity's player connecting
     * indicator, replaces its requestParams with the series action, and posts to serverMessage +
     * seriesApiPath through the activity's shared queue. The response goes to
     * SeriesCategoriesListener and failures to SeriesCategoriesErrorListener.
     */
    public static void fetchSeriesCategories(HideCatActivity aCategoryCheckerActivity) {
        aCategoryCheckerActivity.showConnectingIndicator();
        aCategoryCheckerActivity.requestParams = new HashMap<>();
        aCategoryCheckerActivity.requestParams.clear();
        aCategoryCheckerActivity.requestParams.put("username", AppConfig.iboDomain);
        aCategoryCheckerActivity.requestParams.put("password", AppConfig.macAddress);
        aCategoryCheckerActivity.requestParams.put("action", "get_series_categories");
        RequestQueue newQueue = aCategoryCheckerActivity.getRequestQueue();
        StringPostRequest categoriesRequest = new StringPostRequest(
                aCategoryCheckerActivity, Request.Method.POST, AppConfig.serverMessage + AppConfig.seriesApiPath,
                new SeriesCategoriesListener(aCategoryCheckerActivity),
                new SeriesCategoriesErrorListener(aCategoryCheckerActivity)
        );
        // Volley's DefaultRetryPolicy here gives a 10000 ms first timeout and one retry; with
        // backoff multiplier 1.0 the retry's timeout grows by 10000 × 1.0 to 20000 ms, so an
        // unreachable server is given up on after about 30 s.
        categoriesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Volley's response cache is off, so every visit asks the server for the current list.
        categoriesRequest.setShouldCache(false);
        newQueue.add(categoriesRequest);
    }

    /**
     * Posts the live-category request built from requestParams. On success the list is replaced
     * with the category_name of each object in the returned JSON array:
     * [{"category_name":"News"},{"category_name":"Sports"}] gives News, Sports. A success and a
     * network error both continue to fetchVodCategories. A response that fails to parse ends the
     * chain there, because that call sits inside the try.
     */
    public final void fetchLiveCategories() {
        RequestQueue newQueue = getRequestQueue();
        StringRequest liveCategoriesRequest = new StringRequest(
                Request.Method.POST, AppConfig.serverMessage + AppConfig.playerApiPath,
                response -> {
                    try {
                        // Cleared first so a response replaces, rather than adds to, any names
                        // already listed.
                        tvCategories.clear();
                        JSONArray jSONArray = new JSONArray(response);
                        for (int i = 0; i < jSONArray.length(); i++) {
                            tvCategories.add(jSONArray.getJSONObject(i).getString("category_name"));
                        }
                        fetchVodCategories();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                (Response.ErrorListener) volleyError -> {
                    Log.e("mylog", "Volley error : " + volleyError);
                    fetchVodCategories();
                }) {
            // Form encoding header, matching the key/value fields that getParams returns.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // Volley calls this when it builds the body, so it sees requestParams as it is at send
            // time; a null field gives a null map. The copy is independent of later changes to the
            // shared field.
            @Override
            public Map<String, String> getParams() {
                if (requestParams == null) {
                    return null;
                }
                Map<String, String> hashMap = new HashMap<>();
                for (String str : requestParams.keySet()) {
                    hashMap.put(str, requestParams.get(str));
                }
                return hashMap;
            }
        };
        // Same retry and no-cache settings as the series request.
        liveCategoriesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        liveCategoriesRequest.setShouldCache(false);
        newQueue.add(liveCategoriesRequest);
    }

    /**
     * Shows the player connecting indicator and sends the VOD request, replacing requestParams
     * with the get_vod_categories action. This activity is handed to VodCategoriesListener for the
     * response and to VodCategoriesErrorListener for failures. Unlike the live request, this one
     * goes through StringPostRequest, still against playerApiPath.
     */
    public final void fetchVodCategories() {
        showConnectingIndicator();
        requestParams = new HashMap<>();
        requestParams.clear();
        requestParams.put("username", AppConfig.iboDomain);
        requestParams.put("password", AppConfig.macAddress);
        requestParams.put("action", "get_vod_categories");
        RequestQueue newQueue = getRequestQueue();
        StringPostRequest vodCategoriesRequest = new StringPostRequest(
                this, Request.Method.POST, AppConfig.serverMessage + AppConfig.playerApiPath,
                new VodCategoriesListener(this),
                new VodCategoriesErrorListener(this)
        );
        vodCategoriesRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        vodCategoriesRequest.setShouldCache(false);
        newQueue.add(vodCategoriesRequest);
    }

    /**
     * One queue per activity, created on first use; after onDestroy drops it, a later call would
     * build a new one.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    @Override
    public void onDestroy() {
        // Stops the queue's dispatchers so queued requests are not sent after the screen is gone,
        // then drops the reference.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public void attachBaseContext(Context base) {
        // Every resource lookup of this activity goes through the context returned by
        // LocaleHelper.wrap.
        super.attachBaseContext(app.locale.LocaleHelper.wrap(base));
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Back shows the toast and still falls through to the default handling, so the event is
        // not consumed here.
        if (i == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, "Please Restart Application To Update Changes...", Toast.LENGTH_LONG).show();
        }
        return super.onKeyDown(i, keyEvent);
    }

    /**
     * Hides the player connecting indicator; if the chosen layout lacks that view, the resulting
     * exception is only logged.
     */
    public void hideConnectingIndicator() {
        try {
            View view = findViewById(R.id.connecting_indicator_player);
            view.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the three adapters over the shared category vectors, wires the row-tap handlers and
     * then reveals the section rows. Row layouts follow the same device rule as the content view:
     * TV first, then tablet, then mobile. If anything throws on the way, the rows stay hidden.
     */
    public final void setupAdapters() {
        try {
            // One store instance shared by all three row handlers.
            final CategoryBlockStore blockStore = new CategoryBlockStore(this);
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            tvAdapter = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? new CategoryAdapter(this, R.layout.text_item24_tv, tvCategories, "live") : isTablet ? new CategoryAdapter(this, R.layout.text_item24, tvCategories, "live") : new CategoryAdapter(this, R.layout.text_item24_mobile, tvCategories, "live");
            tvListView.setAdapter(tvAdapter);
            tvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The row's checkbox doubles as its label: its text is taken as the
                        // category name, and checked means shown. Tapping a shown row hides it by
                        // adding the key contactEmail + name to catptable; a prefix P with name
                        // Sports gives PSports. That tap also unchecks the section header, since
                        // the section now has a hidden entry. Tapping a hidden row removes the key
                        // but leaves the header as it is.
                        CheckBox actv = view.findViewById(R.id.cat_checkbox);
                        if (actv.isChecked()) {
                            Toast.makeText(HideCatActivity.this, actv.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                            actv.setChecked(false);
                            tvCheckBox.setChecked(false);
                            blockStore.add(AppConfig.contactEmail + actv.getText().toString(), "catptable");
                        } else {
                            Toast.makeText(HideCatActivity.this, actv.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                            actv.setChecked(true);
                            blockStore.remove(AppConfig.contactEmail + actv.getText().toString(), "catptable");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            vodAdapter = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? new CategoryAdapter(this, R.layout.text_item24_tv, vodCategories, "vod") : isTablet ? new CategoryAdapter(this, R.layout.text_item24, vodCategories, "vod") : new CategoryAdapter(this, R.layout.text_item24_mobile, vodCategories, "vod");
            vodListView.setAdapter(vodAdapter);
            vodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Same toggle for movie rows, writing to movieptable and unchecking the
                        // movie header.
                        CheckBox actv = view.findViewById(R.id.cat_checkbox);
                        if (actv.isChecked()) {
                            Toast.makeText(HideCatActivity.this, actv.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                            actv.setChecked(false);
                            vodCheckBox.setChecked(false);
                            blockStore.add(AppConfig.contactEmail + actv.getText().toString(), "movieptable");
                        } else {
                            Toast.makeText(HideCatActivity.this, actv.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                            actv.setChecked(true);
                            blockStore.remove(AppConfig.contactEmail + actv.getText().toString(), "movieptable");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            seriesAdapter = HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi) ? new CategoryAdapter(this, R.layout.text_item24_tv, seriesCategories, "series") : isTablet ? new CategoryAdapter(this, R.layout.text_item24, seriesCategories, "series") : new CategoryAdapter(this, R.layout.text_item24_mobile, seriesCategories, "series");
            seriesListView.setAdapter(seriesAdapter);
            seriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Same toggle for series rows, writing to seriesptable and unchecking the
                        // series header.
                        CheckBox actv = view.findViewById(R.id.cat_checkbox);
                        if (actv.isChecked()) {
                            Toast.makeText(HideCatActivity.this, actv.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                            actv.setChecked(false);
                            seriesCheckBox.setChecked(false);
                            blockStore.add(AppConfig.contactEmail + actv.getText().toString(), "seriesptable");
                        } else {
                            Toast.makeText(HideCatActivity.this, actv.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                            actv.setChecked(true);
                            blockStore.remove(AppConfig.contactEmail + actv.getText().toString(), "seriesptable");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Rows become usable only here, after all three adapters exist.
            tvCatLayout.setVisibility(View.VISIBLE);
            vodCatLayout.setVisibility(View.VISIBLE);
            seriesCatLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks every live category: shows the connecting indicator, rewrites catptable off the main
     * thread, then refreshes the list.
     */
    public class LiveCategoryTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                // Skipped until setupAdapters has run. Clearing first means the table ends up
                // holding one key per listed name, whatever it held before; an empty list leaves
                // it empty, so nothing is hidden.
                if (tvListView != null && tvAdapter != null) {
                    CategoryBlockStore categoryBlockStore = new CategoryBlockStore(HideCatActivity.this);
                    categoryBlockStore.clear("catptable");
                    if (tvCategories != null && !tvCategories.isEmpty()) {
                        for (String category : tvCategories) {
                            categoryBlockStore.add(AppConfig.contactEmail + category, "catptable");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is ignored by onPostExecute.
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            try {
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                // Redraws the rows after the table change.
                tvAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same block-all flow for movies over movieptable; here the adapter is refreshed before the
     * indicator is hidden.
     */
    public class VodCategoryTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                if (vodListView != null && vodAdapter != null) {
                    CategoryBlockStore categoryBlockStore = new CategoryBlockStore(HideCatActivity.this);
                    categoryBlockStore.clear("movieptable");
                    if (vodCategories != null && !vodCategories.isEmpty()) {
                        for (String category : vodCategories) {
                            categoryBlockStore.add(AppConfig.contactEmail + category, "movieptable");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            try {
                vodAdapter.notifyDataSetChanged();
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same block-all flow for series over seriesptable, refreshing the adapter before hiding the
     * indicator.
     */
    public class SeriesCategoryTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                if (seriesListView != null && seriesAdapter != null) {
                    CategoryBlockStore categoryBlockStore = new CategoryBlockStore(HideCatActivity.this);
                    categoryBlockStore.clear("seriesptable");
                    if (seriesCategories != null && !seriesCategories.isEmpty()) {
                        for (String category : seriesCategories) {
                            categoryBlockStore.add(AppConfig.contactEmail + category, "seriesptable");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            try {
                seriesAdapter.notifyDataSetChanged();
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of hideConnectingIndicator; it targets connecting_indicator_player, not the
     * connecting_indicator view that the tasks toggle.
     */
    public void showConnectingIndicator() {
        try {
            View view = findViewById(R.id.connecting_indicator_player);
            view.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
