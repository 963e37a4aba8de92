/*
 * Lists live, VOD and series category names fetched from the server and lets the user block or
 * unblock each one by tapping it. onCreate stores the live request's parameters in the shared
 * parms map and calls loadLiveCategories. Its response fills liveCategories and then calls
 * loadVodCategories, which replaces parms and hands its response to VodCategoriesListener.
 * loadSeriesCategories sends the series request the same way, and setupListAdapters binds the
 * three category vectors to their lists. A tap toggles the row between allowed and blocked,
 * records the state on the row's image, and adds or removes a key in CategoryBlockStore.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.SeriesCategoriesErrorListener;
import app.settings.SeriesCategoriesListener;
import app.settings.VodCategoriesErrorListener;
import app.settings.VodCategoriesListener;
import app.settings.StringPostRequest;
import app.settings.adapter.CategoryAdapter;
import app.settings.db.CategoryBlockStore;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import com.matrix.store4k.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class HideMobileCatActivity extends AppCompatActivity {
    /**
     * Holds live category names in response order and is passed to liveAdapter in
     * setupListAdapters.
     */
    public Vector<String> liveCategories = new Vector<>();
    public ListView liveListView;
    /**
     * Read from the isTablet boolean resource and chooses which window setup onCreate applies.
     */
    public boolean isTablet;

    /**
     * Holds VOD category names and is passed to vodAdapter in setupListAdapters.
     */
    public Vector<String> vodCategories = new Vector<>();
    public ListView vodListView;

    /**
     * Holds series category names and is passed to seriesAdapter in setupListAdapters.
     */
    public Vector<String> seriesCategories = new Vector<>();
    public ListView seriesListView;

    /**
     * Request parameters shared by the load methods. Each load method builds a new map with
     * username, password and action, so the method that ran last decides what this field holds.
     */
    public HashMap<String, String> parms;
    public CategoryAdapter liveAdapter;
    public CategoryAdapter vodAdapter;
    public CategoryAdapter seriesAdapter;
    /**
     * Root layout whose background Glide replaces. The setting background color is shown while
     * loading, on failure and when the target is cleared.
     */
    public RelativeLayout topLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.activity_hide_mobile_cat);
        // Tablets also hide the action bar and the system UI. Other devices only get the
        // full-screen and keep-screen-on flags.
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
            topLayout = findViewById(R.id.top_relative_layout);
            // The drawable loads asynchronously, so the plain color stands in until
            // onResourceReady runs, and again if the load fails or the target is cleared.
            com.bumptech.glide.Glide.with(this)
                    .load(Integer.valueOf(R.drawable.time_format_background))
                    .into(new com.bumptech.glide.request.target.CustomTarget() {
                        @Override
                        public void onResourceReady(Object obj, com.bumptech.glide.request.transition.Transition transition) {
                            // The raw CustomTarget hands back an Object, so this cast relies on
                            // Glide having decoded a Drawable.
                            Drawable background = (Drawable) obj;
                            topLayout.setBackground(background);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(HideMobileCatActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(HideMobileCatActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(HideMobileCatActivity.this, R.color.colorSettingBackground));
                        }
                    });
        } catch (Exception e) {
            // If the Glide call throws synchronously, the layout falls back to the plain setting
            // color.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        liveListView = findViewById(R.id.tv_list_is);
        vodListView = findViewById(R.id.movies_list_is);
        seriesListView = findViewById(R.id.tvseries_list_is);

        // D-pad focus moves right from live to VOD to series, and left back along the same path.
        liveListView.setNextFocusRightId(R.id.movies_list_is);
        vodListView.setNextFocusRightId(R.id.tvseries_list_is);
        seriesListView.setNextFocusLeftId(R.id.movies_list_is);
        vodListView.setNextFocusLeftId(R.id.tv_list_is);
        liveCategories.clear();
        vodCategories.clear();
        seriesCategories.clear();

        Log.d("HideMobileCatActivity", "onCreate: load player categories");
        try {
            // parms is read by the live request's getParams() when the request is built for sending, so it
            // must still hold the live action at that point. loadVodCategories only replaces it
            // after the live response has arrived.
            parms = new HashMap<>();
            parms.clear();
            parms.put("username", AppConfig.iboDomain);
            parms.put("password", AppConfig.macAddress);
            parms.put("action", "get_live_categories");
            loadLiveCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                boolean isVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                if (isVisible || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * Sends the live-category POST. On success it replaces liveCategories with the names from the
     * response and then moves on to VOD categories.
     */
    public final void loadLiveCategories() {
        RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);

        // Method 1 is Volley's POST, and the body comes from getParams below, sent as form fields.
        StringRequest catRequest = new StringRequest(1,
                AppConfig.serverMessage + AppConfig.seriesApiPath, response -> {
            String data = (String) response;
            try {
                // Clearing first keeps a repeated response from appending duplicate names.
                liveCategories.clear();
                // Expects a JSON array of objects. For example,
                // [{"category_name":"News"},{"category_name":"Sports"}] leaves liveCategories as
                // [News, Sports]. An empty array leaves the list empty and still moves on to VOD.
                JSONArray jsonArray = new JSONArray(data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject Obj = jsonArray.getJSONObject(i);

                    // An element without category_name throws. Names read before it stay in the
                    // list, and the catch skips loadVodCategories.
                    String liveTvCatId = Obj.getString("category_name");
                    liveCategories.add(liveTvCatId);
                }
                loadVodCategories();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, error -> {
            // Network and server errors are only logged, so the chain stops here and the VOD and
            // series lists are never requested.
            Log.d("mylog", "Volley error : " + error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Declares the body as form-encoded, matching the key/value map that getParams
                // returns.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Volley sends no body when getParams returns null, so a null parms posts an empty
                // request.
                if (parms == null) return null;
                // Copies parms at the moment Volley asks for the body, not when the request object
                // is built.
                Map<String, String> map = new HashMap<>();
                for (String key : parms.keySet()) {
                    map.put(key, parms.get(key));
                }
                return map;
            }
        };
        // 10 s timeout with one retry. Caching is off, so every visit asks the server again.
        catRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        catRequest.setShouldCache(false);
        requestQueue.add(catRequest);
    }


    /**
     * Replaces parms with the series action before the request is queued. The series-category POST
     * then sends its reply and errors to SeriesCategoriesListener and
     * SeriesCategoriesErrorListener, both of which receive this activity.
     */
    public final void loadSeriesCategories() {
        parms = new HashMap<>();
        parms.clear();

        parms.put("username", AppConfig.iboDomain);
        parms.put("password", AppConfig.macAddress);
        parms.put("action", "get_series_categories");

        RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
        StringPostRequest seriesCategoryRequest = new StringPostRequest(this,
                1, AppConfig.serverMessage + AppConfig.vodApiPath, new SeriesCategoriesListener(this), new SeriesCategoriesErrorListener(this));
        seriesCategoryRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        seriesCategoryRequest.setShouldCache(false);
        requestQueue.add(seriesCategoryRequest);
    }

    /**
     * Replaces parms with the VOD action before the request is queued. It then sends the POST with
     * VodCategoriesListener and VodCategoriesErrorListener, each given this activity.
     */
    public final void loadVodCategories() {
        parms = new HashMap<>();
        parms.clear();
        parms.put("username", AppConfig.iboDomain);
        parms.put("password", AppConfig.macAddress);
        parms.put("action", "get_vod_categories");

        RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
        StringPostRequest vodRequest = new StringPostRequest(this,
                1, AppConfig.serverMessage + AppConfig.seriesApiPath, new VodCategoriesListener(this), new VodCategoriesErrorListener(this));

        vodRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        vodRequest.setShouldCache(false);

        requestQueue.add(vodRequest);
    }


    @Override
    public void attachBaseContext(Context base) {
        // Every resource lookup in this activity goes through the context that LocaleHelper.wrap
        // returns.
        super.attachBaseContext(app.locale.LocaleHelper.wrap(base));
    }

    /**
     * Binds each category vector to its list through a CategoryAdapter tagged live, vod or series.
     * It also gives each list a click handler that toggles the tapped row. The three handlers
     * differ only in the CategoryBlockStore table they write: catptable, movieptable or
     * seriesptable.
     */
    public final void setupListAdapters() {
        try {
            // One store instance is shared by all three click handlers.
            CategoryBlockStore categoryBlockStore = new CategoryBlockStore(HideMobileCatActivity.this);
            liveAdapter = new CategoryAdapter(
                    this, R.layout.text_item24_mobile, liveCategories,
                    "live"
            );
            liveListView.setAdapter(liveAdapter);

            liveListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
            {
                try {

                    // The blocked state lives on the row view, in the image's content description,
                    // not in liveCategories. If the description is null, equals throws and the
                    // catch leaves the row unchanged.
                    ImageView lockImg = view.findViewById(R.id.cat_img);
                    TextView catTextView = view.findViewById(R.id.cat_name);
                    String catTag = "allowit";

                    // Only the exact value allowit counts as allowed. Any other value, lockit
                    // included, takes the unblock branch.
                    if (lockImg.getContentDescription().equals("allowit")) {
                        Toast.makeText(HideMobileCatActivity.this, catTextView.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                        catTag = "lockit";
                        // The key is AppConfig.contactEmail followed directly by the shown name.
                        // For example, a contactEmail of X and a row named News gives the key
                        // XNews.
                        categoryBlockStore.add(AppConfig.contactEmail + catTextView.getText().toString(), "catptable");
                        lockImg.setBackgroundResource(R.drawable.lock_pic);

                    } else {
                        catTag = "allowit";
                        Toast.makeText(HideMobileCatActivity.this, catTextView.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                        // Removes the same key form that the block branch adds.
                        categoryBlockStore.remove(AppConfig.contactEmail + catTextView.getText().toString(), "catptable");
                        lockImg.setBackgroundResource(R.drawable.allow_pic);
                    }
                    // Written last so that the next tap on this row takes the opposite branch.
                    lockImg.setContentDescription(catTag);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            });


            vodAdapter = new CategoryAdapter(
                    this, R.layout.text_item24_mobile, vodCategories,
                    "vod"
            );
            vodListView.setAdapter(vodAdapter);

            vodListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
            {
                try {
                    ImageView lockImg = view.findViewById(R.id.cat_img);

                    TextView catTextView = view.findViewById(R.id.cat_name);
                    String catTag = "allowit";


                    if (lockImg.getContentDescription().equals("allowit")) {
                        Toast.makeText(HideMobileCatActivity.this, catTextView.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                        catTag = "lockit";
                        // VOD rows write to movieptable, using the same key form as live rows.
                        categoryBlockStore.add(AppConfig.contactEmail + catTextView.getText().toString(), "movieptable");
                        lockImg.setBackgroundResource(R.drawable.lock_pic);


                    } else {
                        Toast.makeText(HideMobileCatActivity.this, catTextView.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                        catTag = "allowit";
                        categoryBlockStore.remove(AppConfig.contactEmail + catTextView.getText().toString(), "movieptable");
                        lockImg.setBackgroundResource(R.drawable.allow_pic);

                    }
                    lockImg.setContentDescription(catTag);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            });


            seriesAdapter = new CategoryAdapter(
                    this, R.layout.text_item24_mobile, seriesCategories,
                    "series"
            );
            seriesListView.setAdapter(seriesAdapter);

            seriesListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
            {
                try {
                    ImageView lockImg = view.findViewById(R.id.cat_img);

                    TextView catTextView = view.findViewById(R.id.cat_name);
                    String catTag = "allowit";

                    if (lockImg.getContentDescription().equals("allowit")) {
                        Toast.makeText(HideMobileCatActivity.this, catTextView.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                        catTag = "lockit";
                        // Series rows write to seriesptable, using the same key form.
                        categoryBlockStore.add(AppConfig.contactEmail + catTextView.getText().toString(), "seriesptable");
                        lockImg.setBackgroundResource(R.drawable.lock_pic);

                    } else {
                        Toast.makeText(HideMobileCatActivity.this, catTextView.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                        catTag = "allowit";
                        categoryBlockStore.remove(AppConfig.contactEmail + catTextView.getText().toString(), "seriesptable");
                        lockImg.setBackgroundResource(R.drawable.allow_pic);

                    }
                    lockImg.setContentDescription(catTag);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            });


        } catch (Exception e) {
            // A failure here stops the remaining lists from getting adapters or click handlers.
            e.printStackTrace();
        }
    }

}
