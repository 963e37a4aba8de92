package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;

import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.db.CacheCleaner;
import app.settings.db.CategoryBlockStore;
import app.settings.model.Category;
import app.settings.model.Channel;
import app.settings.model.Channel2;
import app.settings.model.ChannelGroup;
import app.settings.model.SeriesItem;
import app.settings.model.VodItem;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import panel.PanelServer;

/** Playlists, activation and the catalogue Home loads for the screens (JOBS §2.2–§2.7, §3). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelServer panel;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startPanel() {
        panel = AppDriver.startPanel();
        AppData.categories.clear();
        AppData.channelGroups.clear();
        AppData.vodCategories.clear();
        AppData.seriesCategories.clear();
        AppData.movieGroups.clear();
        AppData.seriesGroups.clear();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Home in playlist mode (as InstructionsActivity's OK opens it), with `row` of the playlists file activated. */
    private AppDriver activate(int row) {
        AppDriver app = AppDriver.start(new Intent(context, HomeActivity.class).putExtra("playlist", "yes"));
        app.click("server_list", row);
        app.waitLoaded();
        return app;
    }

    private void register(String screen) {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, "com.dalvaria.meplayerib4k." + screen));
    }

    private static String lastStarted(AppDriver app) {
        return app.started.get(app.started.size() - 1).getComponent().getClassName();
    }

    /** Closes the screen a tile opened, once the screens are in the build. */
    private static void backToHome(AppDriver app) {
        while (!(app.current() instanceof HomeActivity)) {
            app.current().finish();
            app.sync();
        }
    }

    private static List<String> names(Vector<ChannelGroup> groups) {
        List<String> names = new ArrayList<>();
        for (ChannelGroup group : groups) {
            names.add(group.name);
        }
        return names;
    }

    @Test
    public void xtreamPlaylistFillsEverySection() {
        String url = panel.base() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
        AppDriver app = activate(0);
        assertEquals(View.VISIBLE, app.view("home_tiles").getVisibility());
        assertEquals(View.GONE, app.view("server_list").getVisibility());

        assertEquals(panel.base(), AppConfig.serverMessage);
        assertEquals("demo", AppConfig.iboDomain);
        assertEquals("demo", AppConfig.macAddress);
        assertEquals("Europe/London", AppConfig.timeZone);
        assertEquals(panel.base() + "demo", AppConfig.contactEmail);
        assertEquals("01-01-2030", AppConfig.pendingUpdateUrl);
        assertEquals(url, context.getSharedPreferences("Server_Activated_Playlist_Pref", 0).getString("Server_Activated_Playlist_Pref_Name", ""));

        assertEquals(Arrays.asList("Favourite", "History", "News", "Sports", "Adult XXX"), AppData.categoryNames());
        assertEquals(2, AppData.categories.get(1).channels.size());
        assertEquals(5, AppData.allChannels.size());
        Channel sportTwo = Channel.channelsByName.get("Sport Two");
        assertEquals("104", sportTwo.streamId);
        assertEquals("4", sportTwo.number);
        assertEquals("", sportTwo.logoUrl);
        assertEquals(panel.base() + "/images/101.png", Channel.channelsByName.get("News One").logoUrl);
        // the same live catalogue as groups of stream URLs, for the M3U box screens
        assertEquals(Arrays.asList("News", "Sports", "Adult XXX"), names(AppData.channelGroups));
        assertEquals(panel.base() + "/demo/demo/104", AppData.channelGroups.get(1).channels.get(1).url);

        assertEquals(Arrays.asList("All", "Favourites", "History", "Action", "Comedy", "Adult Movies"), AppData.getCategories());
        assertEquals(4, AppData.vodItems.size());
        VodItem movieB = VodItem.itemsById.get("202");
        assertEquals("Movie B", movieB.title);
        assertEquals("6.1", movieB.rating);
        assertEquals(panel.base() + "/images/202.png", movieB.image);
        assertTrue(movieB.addedDate, movieB.addedDate.matches("11-1[78]-2023 \\d\\d:\\d\\d:\\d\\d"));

        assertEquals(Arrays.asList("All", "Favourites", "History", "Drama", "Kids", "Adult Series"), AppData.categories());
        assertEquals(3, AppData.seriesItems.size());
        SeriesItem showA = SeriesItem.seriesById.get("301");
        assertEquals("Show A", showA.name);
        assertEquals(panel.base() + "/images/301.png", showA.imageUrl);
        assertEquals("2020-01-01", showA.releaseDate);

        // HideCatActivity's cache of the live names
        List<String> cached = new ArrayList<>();
        try (CacheCleaner cache = new CacheCleaner(context)) {
            for (Category category : cache.getCategories(AppConfig.contactEmail)) {
                cached.add(category.categoryName);
            }
        }
        assertEquals(AppData.categoryNames(), cached);

        // the playlist list marks it online with its expiry
        app.click("home_playlists");
        ListView list = (ListView) app.view("server_list");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Expiry Date: 01-01-2030", ((android.widget.TextView) row.findViewById(R.id.server_expiry)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.server_online_status).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.server_offline_status).getVisibility());
    }

    @Test
    public void m3uPlaylistFillsGroupsBySectionAndSeriesTileOpensItsScreen() {
        AppDriver app = activate(1);
        String url = panel.base() + "/playlist.m3u";
        assertEquals(url, AppConfig.serverMessage);
        assertEquals(url, AppConfig.contactEmail);
        assertEquals("", context.getSharedPreferences("M3UPreferences", 0).getString(url, null));

        assertEquals(Arrays.asList("Favourite", "Recent", "News", "Sports", "Adult XXX"), AppData.getCategoryNames());
        assertEquals(Arrays.asList("Favourites", "History", "Action", "Comedy", "Adult Movies"), AppData.getMovieGroupNames());
        assertEquals(Arrays.asList("Favourites", "History", "Drama", "Kids", "Adult Series"), AppData.getSeriesGroupNames());
        Channel2 sportTwo = AppData.channelGroups.get(1).channels.get(1);
        assertEquals("Sport Two", sportTwo.name);
        assertEquals("", sportTwo.logo);
        assertEquals(panel.base() + "/live/demo/demo/104.ts", sportTwo.url);
        Channel2 movie = AppData.movieGroups.get(0).channels.get(0);
        assertEquals("Movie A", movie.name);
        assertEquals(panel.base() + "/images/201.png", movie.logo);
        assertEquals(3, AppData.seriesGroups.get(0).channels.size());

        // a phone opens the M3U series screen, which reads the section's entries by name
        register("M3uVod.M3uTvSeriesMobileActivity");
        app.click("home_series");
        app.sync();
        assertEquals("com.dalvaria.meplayerib4k.M3uVod.M3uTvSeriesMobileActivity", lastStarted(app));
        assertEquals("m3u_series", AppData.section);
        assertEquals(7, Channel2.channelsByName.size());
        assertEquals(panel.base() + "/series/demo/demo/30121.mp4", Channel2.channelsByName.get("Show A S02E01 Encore").url);
        assertNull(Channel2.channelsByName.get("News One"));
    }

    @Test
    public void refusedOrFailedActivationStaysInTheListAndKeepsTheActiveAccount() throws Exception {
        // another panel whose account logs in and lists its own live TV, but has no movies or series
        File other = folder.newFolder();
        Files.write(new File(other, "account.json").toPath(), "{\"username\":\"demo\",\"password\":\"demo\",\"exp_date\":\"1924992000\",\"timezone\":\"Asia/Tokyo\"}".getBytes("UTF-8"));
        Files.write(new File(other, "live_categories.json").toPath(), "[{\"category_id\":\"1\",\"category_name\":\"Other News\"}]".getBytes("UTF-8"));
        Files.write(new File(other, "live_streams.json").toPath(), "[]".getBytes("UTF-8"));
        PanelServer broken = new PanelServer(0, other);
        String active = panel.base() + "/player_api.php?username=demo&password=demo";
        AppDriver.writePlaylistsFile("Active|" + active + "\nWrong|" + panel.base() + "/player_api.php?username=demo&password=wrong\n"
                + "Broken|" + broken.base() + "/player_api.php?username=demo&password=demo\n");
        AppDriver app = activate(0);
        app.click("home_playlists");
        app.click("server_list", 1);
        app.waitLoaded();
        assertEquals(context.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        app.click("server_list", 2);
        app.waitLoaded();
        broken.stop();
        assertEquals(context.getString(R.string.playlist_not_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, app.view("server_list").getVisibility());
        assertEquals(View.GONE, app.view("home_tiles").getVisibility());
        assertEquals(active, context.getSharedPreferences("Server_Activated_Playlist_Pref", 0).getString("Server_Activated_Playlist_Pref_Name", ""));
        // the active account's settings and catalogue stand as they were
        assertEquals(panel.base(), AppConfig.serverMessage);
        assertEquals("Europe/London", AppConfig.timeZone);
        assertEquals("01-01-2030", AppConfig.pendingUpdateUrl);
        assertEquals(Arrays.asList("Favourite", "History", "News", "Sports", "Adult XXX"), AppData.categoryNames());
    }

    @Test
    public void blockedCategoriesAreLeftOutAndAnEmptySectionDoesNotOpen() {
        String account = panel.base() + "demo";
        try (CategoryBlockStore blocks = new CategoryBlockStore(context)) {
            blocks.add(account + "Sports", "catptable");
            for (String series : new String[]{"Drama", "Kids", "Adult Series"}) {
                blocks.add(account + series, "seriesptable");
            }
        }
        context.getSharedPreferences("sortContentPreferences", 0).edit().putString("contenttype", "loadonruntime").commit();
        register("ExoMobileChannelsActivity");
        register("TvSeriesMobileActivity");
        AppDriver app = activate(0);
        assertTrue("loadonruntime loads nothing at activation", AppData.categories.isEmpty() && AppData.vodCategories.isEmpty());

        app.click("home_live");
        app.waitFor(() -> !app.started.isEmpty(), 10000);
        assertEquals("com.dalvaria.meplayerib4k.ExoMobileChannelsActivity", lastStarted(app));
        assertEquals(Arrays.asList("Favourite", "History", "News", "Adult XXX"), AppData.categoryNames());
        assertFalse(Channel.channelsByName.containsKey("Sport One"));
        assertEquals(3, AppData.allChannels.size());
        assertEquals(Arrays.asList("News", "Adult XXX"), names(AppData.channelGroups));
        assertTrue("only the pressed section is loaded", AppData.vodCategories.isEmpty());
        // the cache keeps every live name, so the blocked one can be unblocked again
        try (CacheCleaner cache = new CacheCleaner(context)) {
            assertEquals(5, cache.getCategories(account).size());
        }

        int started = app.started.size();
        backToHome(app);
        app.click("home_series");
        app.waitLoaded();
        assertTrue(AppData.seriesCategories.isEmpty());
        assertEquals(context.getString(R.string.section_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(started, app.started.size());
    }

    @Test
    public void m3uParseReadsGroupLogoTitleAndSection() {
        Vector<ChannelGroup> live = new Vector<>();
        Vector<ChannelGroup> movies = new Vector<>();
        Vector<ChannelGroup> series = new Vector<>();
        HomeActivity.parseM3u("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-logo=\"http://h/a.png\" group-title=\"News, World\",BBC One\r\n"
                + "#EXTVLCOPT:http-user-agent=x\r\n"
                + "http://h/live/1.ts\r\n"
                + "#EXTINF:-1,No Group\n\nhttp://h/2\n"
                + "#EXTINF:-1 group-title=\"Films\",Film\nhttp://h/movie/u/p/3.mkv\n"
                + "#EXTINF:-1 group-title=\"News, World\",Two\nhttp://h/3\n"
                + "#EXTINF:-1 group-title=\"Shows\",Ep 1\nhttp://h/series/u/p/4.mp4\n"
                + "http://h/orphan\n", live, movies, series);
        assertEquals(Arrays.asList("News, World", "Other"), names(live));
        Channel2 first = live.get(0).channels.get(0);
        assertEquals("BBC One", first.name);
        assertEquals("http://h/a.png", first.logo);
        assertEquals("http://h/live/1.ts", first.url);
        assertEquals("Two", live.get(0).channels.get(1).name);
        assertEquals("No Group", live.get(1).channels.get(0).name);
        assertEquals("", live.get(1).channels.get(0).logo);
        assertEquals("Film", movies.get(0).channels.get(0).name);
        assertEquals("Shows", series.get(0).name);
        assertEquals(1, series.get(0).channels.size());
    }

    @Test
    public void favouritesAndHistoryAreKeptPerSection() {
        register("MoviesMobileActivity");
        register("TvSeriesMobileActivity");
        AppDriver app = activate(0);
        app.click("home_movies");
        assertEquals("vod", AppData.section);
        FavouritesStore favourites = new FavouritesStore(context);
        HistoryStore history = new HistoryStore(context);
        favourites.add(AppConfig.serverMessage + "201");
        favourites.add(AppConfig.serverMessage + "202");
        favourites.add(AppConfig.serverMessage + "201");
        history.add(AppConfig.serverMessage + "203");
        assertEquals(Arrays.asList(AppConfig.serverMessage + "201", AppConfig.serverMessage + "202"), favourites.getAll());

        backToHome(app);
        app.click("home_series");
        assertEquals("com.dalvaria.meplayerib4k.TvSeriesMobileActivity", lastStarted(app));
        assertEquals("series", AppData.section);
        assertTrue(favourites.getAll().isEmpty());
        assertTrue(history.getAll().isEmpty());
        favourites.add(AppConfig.serverMessage + "201");

        AppData.section = "vod";
        favourites.remove(AppConfig.serverMessage + "201");
        assertEquals(Arrays.asList(AppConfig.serverMessage + "202"), favourites.getAll());
        assertEquals(Arrays.asList(AppConfig.serverMessage + "203"), history.getAll());
        // another server's keys are not listed
        AppConfig.serverMessage = "http://other.example";
        assertTrue(favourites.getAll().isEmpty());
        AppData.section = "series";
        AppConfig.serverMessage = panel.base();
        assertEquals(1, favourites.getAll().size());
    }

    @Test
    public void liveTileFollowsTheDispatchTable() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        HomeActivity home = (HomeActivity) activate(0).current();
        String[][] rows = {
                // engine, live screen, live TV type → screen (Xtream on a TV)
                {"liveexoplayer1", "Livescreennormal", "ltt_set_normal", "LiveTv.M3uTvBoxExoNormalTvPlayerActivity"},
                {"liveexoplayer1", "Livescreenclassic", "ltt_set_normal", "LiveTv.M3uTvBoxExoTvPlayerActivity"},
                {"liveandroidplayer1", "Livescreennormal", "ltt_set_normal", "OldLiveTv.ONIjkTvPlayerActivity"},
                {"liveandroidplayer1", "Livescreenclassic", "ltt_set_normal", "OldLiveTv.OIjkTvPlayerActivity"},
                {"livevlcplayer1", "Livescreenclassic", "ltt_set_normal", "OldLiveTv.OVlcTvPlayerActivity"},
                {"liveandroidplayer1", "Livescreennormal", "ltt_set_modern", "LiveTv.M3uTvBoxIjkNormalTvPlayerActivity"},
                {"livevlcplayer1", "Livescreenclassic", "ltt_set_modern", "LiveTv.M3uTvBoxVlcTvPlayerActivity"},
        };
        for (String[] row : rows) {
            context.getSharedPreferences("liveplayerPreferences1", 0).edit().putString("liveappplayer1", row[0]).commit();
            context.getSharedPreferences("LiveScreenPreferences", 0).edit().putString("Livemainscreen", row[1]).commit();
            context.getSharedPreferences("ltt_pref_file", 0).edit().putString("ltt_key", row[2]).commit();
            assertEquals(row[0] + " " + row[1] + " " + row[2], row[3], home.screenFor(R.id.home_live));
            assertEquals("live", AppData.section);
        }
        assertEquals("MoviesOneActivity", home.screenFor(R.id.home_movies));
        assertEquals("TvSeriesOneActivity", home.screenFor(R.id.home_series));
        // an M3U playlist on a TV: the LiveTv screens whatever the type
        home.xtream = false;
        assertEquals("LiveTv.M3uTvBoxVlcTvPlayerActivity", home.screenFor(R.id.home_live));
        assertEquals("m3u_live", AppData.section);
        assertEquals("M3uVod.M3uMoviesActivity", home.screenFor(R.id.home_movies));
    }
}
