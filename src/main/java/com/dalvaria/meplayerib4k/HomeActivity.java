/*
 * Runs the launcher. onCreate picks a layout for TV, tablet or phone and sets the wallpaper; it
 * then shows the playlist list, activates the saved playlist or opens the instructions screen. A
 * LoadTask does the network work off the UI thread: on activation it logs in to an Xtream account
 * or downloads an M3U file, and it loads sections into AppData. For Xtream it stages the results,
 * so AppData changes only once every download and parse has succeeded. A tile press either opens
 * an already loaded section through screenFor and openSection, or starts a LoadTask that opens the
 * section when done.
 */
package com.dalvaria.meplayerib4k;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.matrix.store4k.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppListFragment;
import app.settings.HomeBackgroundTarget;
import app.settings.ServerListAdapter;
import app.settings.db.CacheCleaner;
import app.settings.db.CategoryBlockStore;
import app.settings.model.CategoryInfo;
import app.settings.model.Channel;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.SeriesCategory;
import app.settings.model.SeriesItem;
import app.settings.model.ServerEntry;
import app.settings.model.VodCategory2;
import app.settings.model.VodItem;

/**
 * The launcher: the home tiles (Live TV, Movies, Series, Settings, Apps, Playlists) over the
 * wallpaper chosen in settings, and the static helpers every screen uses. It lists the playlists,
 * activates one (Xtream login or M3U download), loads its catalogue into AppData and opens the
 * screen of a section.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate from getRealMetrics, which counts the area of the system bars too; both stay
     * 0 until a HomeActivity has been created.
     */
    public static float playerWidthDp;
    public static float playerHeightDp;

    public View backgroundLayout;
    public boolean isTablet;
    public DisplayMetrics displayMetrics;

    public ListView serverList;
    public View loadingView;
    /**
     * Rebuilt by showPlaylists. The row click handler indexes it by list position, so it must stay
     * in step with the adapter's list.
     */
    public Vector<ServerEntry> servers = new Vector<>();
    /** The URL of the activated playlist (null before one is), whether it is an Xtream account, and what is loaded. */
    public String activeUrl;
    public boolean xtream;
    /**
     * Names of the sections ("live", "vod", "series") loaded for activeUrl. It is cleared on each
     * successful activation, then filled from LoadTask.loaded.
     */
    public Set<String> loadedSections = new HashSet<>();
    /**
     * True from onPreExecute to onPostExecute of a LoadTask; row and tile clicks are ignored
     * meanwhile.
     */
    public boolean loading;

    /**
     * Wraps the activity so it can be passed to HomeBackgroundTarget in onCreate.
     */
    public static class HomeBackgroundHolder {
        public final HomeActivity activity;

        public HomeBackgroundHolder(HomeActivity activity) {
            this.activity = activity;
        }
    }

    /** Starts the app after the device boots when auto boot is on (settings: "setautobootoption"). */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                return;
            }
            // Only the exact value "setyes" starts the app; a missing preference reads as "" and
            // does nothing. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not
            // an activity.
            String boot = context.getSharedPreferences("setautobootoption", MODE_PRIVATE).getString("currentbootornot", "");
            if ("setyes".equals(boot)) {
                context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /** True on a television (leanback) device; such devices get the _tv layouts. */
    public static boolean isTvDevice(UiModeManager uiModeManager, int densityDpi) {
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Immersive sticky full screen: hides the navigation and status bars. */
    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void attachBaseContext(Context base) {
        // The wrap happens before onCreate, so every resource lookup of this activity goes through
        // the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // Dividing pixels by density gives dp; for example, 1920 px at density 2.0 is 960 dp.
        playerWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        playerHeightDp = displayMetrics.heightPixels / displayMetrics.density;
        Log.d("HomeActivity", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + playerWidthDp + " " + playerHeightDp);

        // The grid layouts are the default; only the exact value "stbmainscreenitalic" selects the
        // italic variants.
        boolean italic = "stbmainscreenitalic".equals(getSharedPreferences("MainScreenPreferences", MODE_PRIVATE).getString("stbmainscreen", "stbmainscreengrid"));
        // TV mode takes precedence: a device reporting television mode gets a _tv layout even when
        // isTablet is true.
        if (isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            setContentView(italic ? R.layout.activity_home_tv_italic : R.layout.activity_home_tv);
        } else if (isTablet) {
            setContentView(italic ? R.layout.activity_home_italic : R.layout.activity_home);
        } else {
            setContentView(italic ? R.layout.activity_home_mobile_italic : R.layout.activity_home_mobile);
        }
        backgroundLayout = findViewById(R.id.top_relative_layout);
        // The preference holds a drawable resource name, resolved at run time by getIdentifier,
        // which returns 0 when no drawable has that name.
        String wallpaper = getSharedPreferences("backgroundPref", MODE_PRIVATE).getString("newbackgroundis", "back111");
        Glide.with(this).load(getResources().getIdentifier(wallpaper, "drawable", getPackageName()))
                .into(new HomeBackgroundTarget(new HomeBackgroundHolder(this)));

        SharedPreferences pinPrefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        // The stored PIN replaces the AppConfig value only when the preference exists, because the
        // current value is the default.
        AppConfig.parentPassword = pinPrefs.getString("portalpass", AppConfig.parentPassword);

        for (int id : new int[]{R.id.home_live, R.id.home_movies, R.id.home_series, R.id.home_settings, R.id.home_apps, R.id.home_playlists}) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.home_live).requestFocus();

        serverList = findViewById(R.id.server_list);
        loadingView = findViewById(R.id.home_loading);
        // Clicks during a load are dropped, not queued. The row's URL is activated, and no section
        // is opened afterwards because execute gets no tile.
        serverList.setOnItemClickListener((parent, view, position, id) -> {
            if (!loading) {
                new LoadTask(servers.get(position).url, true, null).execute();
            }
        });
        String active = getSharedPreferences("Server_Activated_Playlist_Pref", MODE_PRIVATE).getString("Server_Activated_Playlist_Pref_Name", "");
        // An explicit playlist=yes extra takes precedence over the saved playlist. With no saved
        // playlist, a missing extra opens the instructions and any other extra value shows the
        // playlists.
        if ("yes".equals(getIntent().getStringExtra("playlist"))) {
            showPlaylists();
        } else if (!active.isEmpty()) {
            // Reactivates the saved playlist at start; if that fails, onPostExecute shows the
            // playlist list instead.
            new LoadTask(active, true, null).execute();
        } else if (getIntent().getStringExtra("playlist") == null) {
            open("InstructionsActivity");
            // Finishing here means Back from the instructions screen does not return to this
            // screen.
            finish();
        } else {
            showPlaylists();
        }
    }

    /** Playlist mode: the entries of playlists.txt (external files dir, else the packaged one), a row click activates one. */
    public void showPlaylists() {
        servers = new Vector<>();
        File file = new File(getExternalFilesDir(null), "playlists.txt");
        try {
            // A playlists.txt in the app's external files dir is used instead of the packaged
            // asset when it exists.
            BufferedReader reader = new BufferedReader(file.isFile() ? new FileReader(file) : new InputStreamReader(getAssets().open("playlists.txt")));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Each line is "name|url", split at the first bar only, so the URL may contain
                    // further bars. For example, "Home | x" gives name "Home" and URL "x". Lines
                    // with no bar, a bar in first place, or a leading # are skipped.
                    int bar = line.indexOf('|');
                    if (bar > 0 && !line.trim().startsWith("#")) {
                        servers.add(new ServerEntry(line.substring(0, bar).trim(), line.substring(bar + 1).trim()));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverList.setAdapter(new ServerListAdapter(this, servers));
        findViewById(R.id.home_tiles).setVisibility(View.GONE);
        serverList.setVisibility(View.VISIBLE);
        serverList.requestFocus();
    }

    public void showTiles() {
        serverList.setVisibility(View.GONE);
        findViewById(R.id.home_tiles).setVisibility(View.VISIBLE);
        findViewById(R.id.home_live).requestFocus();
    }

    /** Starts one of the app's screens by its name under com.dalvaria.meplayerib4k. */
    public void open(String screen) {
        // setClassName needs the full class name, so a screen in a subpackage is passed as, for
        // example, "LiveTv.M3uTvBoxExoTvPlayerActivity".
        startActivity(new Intent().setClassName(this, "com.dalvaria.meplayerib4k." + screen));
    }

    /** Sets AppData.section for a tile and names its screen by the dispatch table (device, engine, live screen style and type). */
    public String screenFor(int tile) {
        // Tablets and TVs share the box screens; only other devices get the mobile ones.
        boolean box = isTablet || isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi);
        if (tile == R.id.home_movies && xtream) {
            AppData.section = "vod";
            return box ? "MoviesOneActivity" : "MoviesMobileActivity";
        } else if (tile == R.id.home_movies) {
            AppData.section = "m3u_vod";
            return box ? "M3uVod.M3uMoviesActivity" : "M3uVod.M3uMoviesMobileActivity";
        } else if (tile == R.id.home_series && xtream) {
            AppData.section = "series";
            return box ? "TvSeriesOneActivity" : "TvSeriesMobileActivity";
        } else if (tile == R.id.home_series) {
            AppData.section = "m3u_series";
            return box ? "M3uVod.M3uTvSeriesActivity" : "M3uVod.M3uTvSeriesMobileActivity";
        }
        // Any tile id other than movies and series, not only the live tile, is treated as live.
        AppData.section = xtream ? "live" : "m3u_live";
        String player = getSharedPreferences("liveplayerPreferences1", MODE_PRIVATE).getString("liveappplayer1", "liveexoplayer1");
        String engine = "Exo";
        // Any player value other than the two named ones, including the default, selects Exo.
        if (player.equals("liveandroidplayer1")) {
            engine = "Ijk";
        } else if (player.equals("livevlcplayer1")) {
            engine = "Vlc";
        }
        boolean classic = "Livescreenclassic".equals(getSharedPreferences("LiveScreenPreferences", MODE_PRIVATE).getString("Livemainscreen", "Livescreennormal"));
        boolean modern = "ltt_set_modern".equals(getSharedPreferences("ltt_pref_file", MODE_PRIVATE).getString("ltt_key", "ltt_set_normal"));
        // On phones, every M3U live section uses the classic mobile screen of its engine; for
        // example, Vlc gives "M3uTv.M3uClassicVlcMobileActivity". Xtream on phones picks by engine
        // only.
        if (!box && !xtream) {
            return "M3uTv.M3uClassic" + engine + "MobileActivity";
        } else if (!box && engine.equals("Ijk")) {
            return "IjkMobileTvSectionActivity";
        } else if (!box && engine.equals("Vlc")) {
            return "VlcPlayer.VlcMobileLivePlayerActivity";
        } else if (!box) {
            return "ExoMobileChannelsActivity";
        } else if (xtream && !modern && engine.equals("Vlc")) {
            return "OldLiveTv.OVlcTvPlayerActivity";
        } else if (xtream && !modern && engine.equals("Ijk")) {
            return classic ? "OldLiveTv.OIjkTvPlayerActivity" : "OldLiveTv.ONIjkTvPlayerActivity";
        }
        // For example, engine Ijk with the style not classic gives
        // "LiveTv.M3uTvBoxIjkNormalTvPlayerActivity"; the classic style drops "Normal".
        return "LiveTv.M3uTvBox" + engine + (classic ? "" : "Normal") + "TvPlayerActivity";
    }

    /** Opens a section's screen, unless its category list is empty; the M3U screens read the section's entries from Channel2.channelsByName. */
    public void openSection(int tile) {
        // screenFor runs before the emptiness check, so AppData.section is set even when the
        // section turns out empty.
        String screen = screenFor(tile);
        // Series is the default pair, and the live and movie tiles replace it. For Xtream,
        // emptiness is judged by the category list; for M3U, by the groups.
        Vector<ChannelGroup> groups = AppData.seriesGroups;
        Vector<?> categories = AppData.seriesCategories;
        if (tile == R.id.home_live) {
            groups = AppData.channelGroups;
            categories = AppData.categories;
        } else if (tile == R.id.home_movies) {
            groups = AppData.movieGroups;
            categories = AppData.vodCategories;
        }
        if (!xtream) {
            categories = groups;
        }
        if (categories.isEmpty()) {
            Toast.makeText(this, R.string.section_is_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The map is rebuilt from the chosen groups on every open. For an Xtream live section
        // these are the stream URL groups that loadLive builds. Entries sharing a name across
        // groups collapse to the last one.
        Channel2.channelsByName.clear();
        for (ChannelGroup group : groups) {
            for (Channel2 channel : group.channels) {
                Channel2.channelsByName.put(channel.name, channel);
            }
        }
        open(screen);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi(this);
    }

    @Override
    public void onClick(View view) {
        // Apps, Playlists and Settings work with no active playlist; the section tiles need
        // activeUrl and no running load.
        int id = view.getId();
        if (id == R.id.home_apps) {
            // The tiles are hidden here, and onBackPressed shows them again when it removes the
            // fragment tagged "apps".
            findViewById(R.id.home_tiles).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_container, new AppListFragment(), "apps").commit();
        } else if (id == R.id.home_playlists) {
            showPlaylists();
        } else if (id == R.id.home_settings) {
            open("SettingActivity");
        } else if (!loading && activeUrl != null) {
            String section = "series";
            if (id == R.id.home_live) {
                section = "live";
            } else if (id == R.id.home_movies) {
                section = "vod";
            }
            // A section is loaded when it is not loaded yet, or on every press when the
            // load-on-runtime setting is on; otherwise the data already in AppData is opened at
            // once.
            if (!loadedSections.contains(section) || "loadonruntime".equals(getSharedPreferences("sortContentPreferences", MODE_PRIVATE).getString("contenttype", "loadallinone"))) {
                // execute(id) passes the tile, so onPostExecute opens the section once loading has
                // succeeded. The section string matters only for Xtream, because an M3U URL is
                // always downloaded and parsed whole.
                new LoadTask(activeUrl, false, section).execute(id);
            } else {
                openSection(id);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the app list first. Next, when a playlist is active, it leaves the playlist
        // list for the tiles. Only then does it leave the activity.
        Fragment apps = getSupportFragmentManager().findFragmentByTag("apps");
        if (apps != null) {
            getSupportFragmentManager().beginTransaction().remove(apps).commit();
            findViewById(R.id.home_tiles).setVisibility(View.VISIBLE);
            ((android.widget.TextView) findViewById(R.id.myapps1)).setText(R.string.app_name);
            findViewById(R.id.home_apps).requestFocus();
            return;
        }
        if (serverList.getVisibility() == View.VISIBLE && activeUrl != null) {
            showTiles();
            return;
        }
        super.onBackPressed();
    }

    public static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection must open within 15 s, and each read may wait up to 30 s; a timeout
        // throws an IOException, which fails the load.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Unix seconds as "MM-dd-yyyy HH:mm:ss", the form the screens sort by; "" if not a number. */
    public static String date(String seconds) {
        try {
            // Seconds are multiplied by 1000 for Date, and the text is in the device's time zone.
            // A missing field read with optString is "", which fails to parse and gives "".
            return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).format(new Date(Long.parseLong(seconds) * 1000));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Reads an M3U playlist: each #EXTINF line with the URL line after it is one entry (title after
     * the last comma, tvg-logo or "", group-title or "Other"), put in the movie groups when its URL
     * has /movie/, the series groups for /series/, else the live groups; groups in order of first sight.
     */
    public static void parseM3u(String text, Vector<ChannelGroup> live, Vector<ChannelGroup> movies, Vector<ChannelGroup> series) {
        String info = null;
        // Both \n and \r\n line ends are split, and each line is trimmed before it is tested.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                // A later #EXTINF replaces one that has no URL yet, and other # lines in between
                // are ignored, so the last info line before a URL counts.
                info = line;
            } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
                Channel2 entry = new Channel2();
                // The title is the text after the last comma, so a title containing a comma keeps
                // only its last part. With no comma, lastIndexOf gives -1 and the whole line is
                // kept.
                entry.name = info.substring(info.lastIndexOf(',') + 1).trim();
                entry.logo = attribute(info, "tvg-logo");
                entry.url = line;
                // An absent or empty group-title puts the entry in "Other".
                String name = attribute(info, "group-title").isEmpty() ? "Other" : attribute(info, "group-title");
                Vector<ChannelGroup> groups = live;
                // The URL alone decides the section; for example, ".../movie/u/p/5.mp4" goes to
                // movies whatever its group is.
                if (line.contains("/movie/")) {
                    groups = movies;
                } else if (line.contains("/series/")) {
                    groups = series;
                }
                ChannelGroup group = null;
                // The loop checks every group and keeps the last match. Groups are only added when
                // none matches, so at most one name matches.
                for (ChannelGroup one : groups) {
                    group = one.name.equals(name) ? one : group;
                }
                if (group == null) {
                    group = new ChannelGroup();
                    group.name = name;
                    groups.add(group);
                }
                group.channels.add(entry);
                // Clearing info means a further URL line without its own #EXTINF is skipped.
                info = null;
            }
        }
    }

    private static String attribute(String info, String name) {
        // The value is the text between the quotes after name=; the first match in the line is
        // used.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(info);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The keys (contactEmail + category name) blocked in a table of CategoryBlockStore. */
    private Vector<String> blocked(String table) {
        CategoryBlockStore store = new CategoryBlockStore(this);
        try {
            return store.getBlocked(table);
        } finally {
            store.close();
        }
    }

    /** Keeps every live name, blocked or not, for HideCatActivity. */
    private void cacheLiveNames(Vector<String> names) {
        CacheCleaner cache = new CacheCleaner(this);
        try {
            cache.saveCategories(AppConfig.contactEmail, names);
        } finally {
            cache.close();
        }
    }

    /** The groups whose key (contactEmail + name) is not in the block table. */
    private Vector<ChannelGroup> unblocked(Vector<ChannelGroup> groups, String table) {
        Vector<String> blocked = blocked(table);
        Vector<ChannelGroup> kept = new Vector<>();
        for (ChannelGroup group : groups) {
            // Keys join contactEmail and the group name with no separator; for example,
            // contactEmail "A" and group "News" give "ANews".
            if (!blocked.contains(AppConfig.contactEmail + group.name)) {
                kept.add(group);
            }
        }
        return kept;
    }

    /**
     * Activation (a playlist row, or the saved playlist at start): the Xtream login or the M3U
     * download; then the sections, all three (loadallinone) or none (loadonruntime). A tile press
     * loads its section and opens it. An M3U playlist always loads whole. Every section is downloaded
     * before AppConfig and AppData change, so a failed activation leaves the active account as it was.
     */
    public class LoadTask extends AsyncTask<Integer, Void, String> {
        public final String url;
        public final boolean activation;
        public final String section;
        /**
         * For an Xtream activation, this is exp_date as "dd-MM-yyyy" or "Unlimited"; otherwise it
         * stays "". onPostExecute saves it under the URL in M3UPreferences.
         */
        public String expiry = "";
        public int tile;
        /**
         * Sections completed by this task, added to loadedSections in onPostExecute.
         */
        public Vector<String> loaded = new Vector<>();
        /**
         * Each Xtream section adds one runnable that publishes its results to AppData;
         * doInBackground runs them only after every section has parsed.
         */
        private final Vector<Runnable> commits = new Vector<>();

        public LoadTask(String url, boolean activation, String section) {
            this.url = url;
            this.activation = activation;
            this.section = section;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so loading is set before any later
            // click is handled.
            loading = true;
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Integer... tiles) {
            // A tile of 0 means none, and onPostExecute then opens nothing.
            tile = tiles.length > 0 ? tiles[0] : 0;
            try {
                Uri uri = Uri.parse(url);
                String user = uri.getQueryParameter("username");
                String password = uri.getQueryParameter("password");
                // Any URL lacking a username or password query parameter is treated as an M3U
                // playlist.
                if (user == null || password == null) {
                    return loadM3u();
                }
                // The API base keeps only the scheme and host:port of the saved URL; its path and
                // other parameters are dropped, and the credentials are encoded again.
                String base = uri.getScheme() + "://" + uri.getEncodedAuthority();
                String api = base + AppConfig.playerApiPath + "?username=" + Uri.encode(user) + "&password=" + Uri.encode(password);
                String zone = AppConfig.timeZone;
                if (activation) {
                    JSONObject login = new JSONObject(download(api));
                    JSONObject userInfo = login.getJSONObject("user_info");
                    // A missing auth reads as 0 and counts as refused.
                    if (userInfo.optInt("auth") != 1) {
                        return getString(R.string.login_refused);
                    }
                    try {
                        JSONObject serverInfo = login.getJSONObject("server_info");
                        // ZoneId.of throws for an unknown zone id, so only a valid id replaces the
                        // current time zone.
                        ZoneId.of(serverInfo.getString("timezone"));
                        zone = serverInfo.getString("timezone");
                    } catch (Exception e) {
                        Log.d("HomeActivity", "time zone kept: " + e);
                    }
                    // exp_date is Unix seconds, and null or empty means no expiry. A non-numeric
                    // value throws here and fails the whole activation.
                    expiry = userInfo.isNull("exp_date") || userInfo.optString("exp_date").isEmpty() ? "Unlimited"
                            : new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(Long.parseLong(userInfo.getString("exp_date")) * 1000));
                }
                String[] sections = new String[0];
                // An activation with load-all fetches all three sections, and an activation with
                // load-on-runtime fetches none. A tile press fetches only its own section.
                if (activation && !"loadonruntime".equals(getSharedPreferences("sortContentPreferences", MODE_PRIVATE).getString("contenttype", "loadallinone"))) {
                    sections = new String[]{"live", "vod", "series"};
                } else if (section != null) {
                    sections = new String[]{section};
                }
                Map<String, JSONArray> answers = new LinkedHashMap<>();
                for (String one : sections) {
                    // There are two requests per section: for "vod", for example,
                    // action=get_vod_categories and action=get_vod_streams, while series uses
                    // get_series. All are fetched before any state changes, so a failed download
                    // leaves AppConfig and AppData as they were.
                    answers.put(one + "_categories", new JSONArray(download(api + "&action=get_" + one + "_categories")));
                    answers.put(one, new JSONArray(download(api + "&action=" + (one.equals("series") ? "get_series" : "get_" + one + "_streams"))));
                }
                // AppConfig is switched to the new account before parsing, because the
                // blocked-category keys and live stream URLs are built from it; previous lets a
                // parse failure restore it.
                String[] previous = {AppConfig.serverMessage, AppConfig.iboDomain, AppConfig.macAddress, AppConfig.contactEmail, AppConfig.timeZone, AppConfig.pendingUpdateUrl};
                if (activation) {
                    AppConfig.serverMessage = base;
                    AppConfig.iboDomain = user;
                    AppConfig.macAddress = password;
                    AppConfig.contactEmail = base + user;
                    AppConfig.timeZone = zone;
                    AppConfig.pendingUpdateUrl = expiry;
                }
                try {
                    for (String one : sections) {
                        // Sections are parsed in order; an exception in any of them leaves every
                        // staged commit unrun.
                        loadXtream(one, answers.get(one + "_categories"), answers.get(one));
                    }
                } catch (Exception e) {
                    if (activation) {
                        AppConfig.serverMessage = previous[0];
                        AppConfig.iboDomain = previous[1];
                        AppConfig.macAddress = previous[2];
                        AppConfig.contactEmail = previous[3];
                        AppConfig.timeZone = previous[4];
                        AppConfig.pendingUpdateUrl = previous[5];
                    }
                    // The exception is rethrown to reach the outer catch, which reports the load
                    // as failed.
                    throw e;
                }
                // For a tile load, AppConfig still names the active account here, since only an
                // activation switches it.
                for (Runnable commit : commits) {
                    commit.run();
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure becomes the generic not-loaded message, which the M3U header check
                // also returns; the login refusal has its own message.
                return getString(R.string.playlist_not_loaded);
            }
        }

        /** Downloads and parses an M3U playlist into the three sections. */
        private String loadM3u() throws IOException {
            String text = download(url);
            // A body that does not start with #EXTM3U after trimming is rejected before anything
            // changes.
            if (!text.trim().startsWith("#EXTM3U")) {
                return getString(R.string.playlist_not_loaded);
            }
            Vector<ChannelGroup> live = new Vector<>();
            Vector<ChannelGroup> movies = new Vector<>();
            Vector<ChannelGroup> series = new Vector<>();
            parseM3u(text, live, movies, series);
            // An M3U file marks all three sections as loaded, so later tile presses open them
            // without downloading unless load-on-runtime is set.
            loaded.addAll(Arrays.asList("live", "vod", "series"));
            // Unlike the Xtream path, AppConfig and AppData are set directly here, after the
            // download and parse. The URL serves as both the server key and the block-key prefix.
            AppConfig.serverMessage = url;
            AppConfig.contactEmail = url;
            AppConfig.pendingUpdateUrl = expiry;
            // Favourite and History head the names kept for the hide-category screen, ahead of the
            // playlist's live groups.
            Vector<String> names = new Vector<>(Arrays.asList("Favourite", "History"));
            for (ChannelGroup group : live) {
                names.add(group.name);
            }
            cacheLiveNames(names);
            AppData.channelGroups = unblocked(live, "catptable");
            AppData.movieGroups = unblocked(movies, "movieptable");
            AppData.seriesGroups = unblocked(series, "seriesptable");
            return null;
        }

        /** One downloaded Xtream section: its categories without the blocked ones, and their items; the maps by id or name. */
        private void loadXtream(String section, JSONArray categories, JSONArray items) throws Exception {
            // Each section has its own block table: catptable for live, movieptable for vod,
            // seriesptable for series.
            String table = "seriesptable";
            if (section.equals("live")) {
                table = "catptable";
            } else if (section.equals("vod")) {
                table = "movieptable";
            }
            Vector<String> blocked = blocked(table);
            Vector<String> names = new Vector<>(Arrays.asList("Favourite", "History"));
            Map<String, String> kept = new LinkedHashMap<>();
            for (int i = 0; i < categories.length(); i++) {
                String name = categories.getJSONObject(i).getString("category_name");
                names.add(name);
                // A blocked name stays in names but not in kept, so its items are dropped by the
                // loaders below.
                if (!blocked.contains(AppConfig.contactEmail + name)) {
                    // kept maps category_id to name in server order; a repeated id keeps its first
                    // position and takes the last name.
                    kept.put(categories.getJSONObject(i).getString("category_id"), name);
                }
            }
            if (section.equals("live")) {
                cacheLiveNames(names);
                loadLive(kept, items);
            } else if (section.equals("vod")) {
                loadMovies(kept, items);
            } else {
                loadSeries(kept, items);
            }
            // This line is reached only when the loader did not throw.
            loaded.add(section);
        }

        /** Live: the categories with their channels, all channels, the name map, and the same as groups of stream URLs for the M3U box screens. */
        private void loadLive(Map<String, String> kept, JSONArray items) throws Exception {
            Map<String, CategoryInfo> byId = new LinkedHashMap<>();
            Map<String, ChannelGroup> groups = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : kept.entrySet()) {
                CategoryInfo category = new CategoryInfo();
                category.id = entry.getKey();
                category.name = entry.getValue();
                byId.put(category.id, category);
                ChannelGroup group = new ChannelGroup();
                group.name = category.name;
                groups.put(category.id, group);
            }
            Vector<Channel> all = new Vector<>();
            Map<String, Channel> byName = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // An item whose category_id is missing, unknown or blocked finds no category and
                // is skipped.
                CategoryInfo category = byId.get(item.optString("category_id"));
                if (category != null) {
                    Channel channel = new Channel();
                    channel.streamId = item.getString("stream_id");
                    channel.name = item.getString("name");
                    channel.number = item.optString("num");
                    // A JSON null icon becomes "", because optString would turn that null into the
                    // text "null".
                    channel.logoUrl = item.isNull("stream_icon") ? "" : item.optString("stream_icon");
                    category.channels.add(channel);
                    all.add(channel);
                    // Among channels sharing a name, the later one wins in byName, but all of them
                    // stay in their category and in all.
                    byName.put(channel.name, channel);
                    Channel2 entry = new Channel2();
                    entry.name = channel.name;
                    // The stream URL is base/user/password/streamId; for example, base "B", user
                    // "u", password "p" and stream 7 give "B/u/p/7".
                    entry.url = AppConfig.serverMessage + "/" + AppConfig.iboDomain + "/" + AppConfig.macAddress + "/" + channel.streamId;
                    entry.logo = channel.logoUrl;
                    groups.get(category.id).channels.add(entry);
                }
            }
            // This is published later by doInBackground, only when every section has succeeded,
            // and each field is replaced as a whole.
            commits.add(() -> {
                AppData.categories = new Vector<>(byId.values());
                AppData.allChannels = all;
                AppData.channelGroups = new Vector<>(groups.values());
                Channel.channelsByName = byName;
            });
        }

        private void loadMovies(Map<String, String> kept, JSONArray items) throws Exception {
            Map<String, VodCategory2> byId = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : kept.entrySet()) {
                VodCategory2 category = new VodCategory2();
                category.name = entry.getValue();
                byId.put(entry.getKey(), category);
            }
            Vector<VodItem> all = new Vector<>();
            Map<String, VodItem> itemsById = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                VodCategory2 category = byId.get(item.optString("category_id"));
                if (category != null) {
                    VodItem movie = new VodItem();
                    movie.vodId = item.getString("stream_id");
                    movie.title = item.getString("name");
                    movie.rating = item.optString("rating");
                    // added is Unix seconds, stored in the "MM-dd-yyyy HH:mm:ss" form that
                    // StringUtils.parseAddedDate reads back.
                    movie.addedDate = date(item.optString("added"));
                    movie.image = item.isNull("stream_icon") ? "" : item.optString("stream_icon");
                    category.items.add(movie);
                    all.add(movie);
                    itemsById.put(movie.vodId, movie);
                }
            }
            commits.add(() -> {
                AppData.vodCategories = new Vector<>(byId.values());
                AppData.vodItems = all;
                VodItem.itemsById = itemsById;
            });
        }

        private void loadSeries(Map<String, String> kept, JSONArray items) throws Exception {
            Map<String, SeriesCategory> byId = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : kept.entrySet()) {
                SeriesCategory category = new SeriesCategory();
                category.name = entry.getValue();
                byId.put(entry.getKey(), category);
            }
            Vector<SeriesItem> all = new Vector<>();
            Map<String, SeriesItem> seriesById = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                SeriesCategory category = byId.get(item.optString("category_id"));
                if (category != null) {
                    SeriesItem series = new SeriesItem();
                    // Series take series_id as their id and cover as their image, unlike movies
                    // and channels.
                    series.streamId = item.getString("series_id");
                    series.name = item.getString("name");
                    series.imageUrl = item.isNull("cover") ? "" : item.optString("cover");
                    series.releaseDate = item.optString("releaseDate");
                    series.rating = item.optString("rating");
                    series.youtubeLink = item.optString("youtube_trailer");
                    // For series, last_modified stands in as the added date.
                    series.addedDate = date(item.optString("last_modified"));
                    category.items.add(series);
                    all.add(series);
                    seriesById.put(series.streamId, series);
                }
            }
            commits.add(() -> {
                AppData.seriesCategories = new Vector<>(byId.values());
                AppData.seriesItems = all;
                SeriesItem.seriesById = seriesById;
            });
        }

        @Override
        public void onPostExecute(String error) {
            // Runs on the UI thread, so the flag and the loading view are reset here, whatever the
            // outcome.
            loading = false;
            loadingView.setVisibility(View.GONE);
            if (error != null) {
                Toast.makeText(HomeActivity.this, error, Toast.LENGTH_LONG).show();
                // A failed activation shows the playlists again; a failed tile load shows only the
                // message.
                if (activation) {
                    showPlaylists();
                }
                return;
            }
            if (activation) {
                activeUrl = url;
                // This is the same test doInBackground uses to choose between the Xtream and M3U
                // paths.
                xtream = Uri.parse(url).getQueryParameter("username") != null && Uri.parse(url).getQueryParameter("password") != null;
                // Clearing first means the previous playlist's sections do not count as loaded for
                // the new one.
                loadedSections.clear();
                // The saved URL is what onCreate reactivates on the next start.
                getSharedPreferences("Server_Activated_Playlist_Pref", MODE_PRIVATE).edit().putString("Server_Activated_Playlist_Pref_Name", url).apply();
                getSharedPreferences("M3UPreferences", MODE_PRIVATE).edit().putString(url, expiry).apply();
                showTiles();
            }
            loadedSections.addAll(loaded);
            // Only tile loads open a section; an activation shows the tiles instead.
            if (tile != 0) {
                openSection(tile);
            }
        }

    }
}
