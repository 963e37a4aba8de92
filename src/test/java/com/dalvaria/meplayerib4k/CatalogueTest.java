/*
 * Drives the app under Robolectric against a local PanelServer to check what activating a playlist
 * row loads. It checks the live, movie and series catalogues in AppData's static collections, the
 * values written to AppConfig and to shared preferences, the category cache, and which screen each
 * Home tile opens. Before each test a new panel starts and the listed AppData collections are
 * emptied, and the panel is stopped after. Most tests go through activate, which opens Home on its
 * playlist list and clicks a row, then read screens back through the rows and pick helpers.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.M3uVod.M3uMoviesMobileActivity;
import com.dalvaria.meplayerib4k.M3uVod.M3uTvSeriesMobileActivity;

import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
import app.settings.model.ChannelGroup;
import app.settings.model.SeriesItem;
import app.settings.model.VodItem;
import panel.PanelServer;

/** Playlists, activation and the catalogue Home loads for the screens. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Robolectric's application, used to build intents, read shared preferences and open the cache
     * and block-store databases.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started anew before each test and stopped after it; expected URLs and account keys are built
     * from its base().
     */
    private PanelServer panel;
    /**
     * Gives a test its own directories for the files served by extra PanelServers, deleted when
     * the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startPanel() {
        panel = AppDriver.startPanel();
        // These AppData collections are static and outlive a test, so they are cleared here;
        // otherwise sizes and names asserted later would include the previous test's catalogue.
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
        // waitLoaded runs after the click so the load the row starts has finished before callers
        // read AppData, AppConfig or the preferences.
        AppDriver app = AppDriver.start(new Intent(context, HomeActivity.class).putExtra("playlist", "yes"));
        app.click("server_list", row);
        app.waitLoaded();
        return app;
    }

    private static String lastStarted(AppDriver app) {
        // Reads the newest recorded intent, so it fails with an index error when nothing has been
        // started yet.
        return app.started.get(app.started.size() - 1).getComponent().getClassName();
    }

    /** Closes the screen a tile opened. */
    private static void backToHome(AppDriver app) {
        // Finishes whatever is on top, one screen at a time, and syncs after each finish so the
        // next screen has come to the front before the check runs again.
        while (!(app.current() instanceof HomeActivity)) {
            app.current().finish();
            app.sync();
        }
    }

    /** What each row of a list or grid shows: its title, label or text. */
    private static List<String> rows(AppDriver app, String name) {
        AdapterView<?> list = (AdapterView<?>) app.view(name);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows that are off
            // screen or not yet laid out can still be read.
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            TextView title = row.findViewById(R.id.grid_title);
            // Grid cells carry grid_title and list rows carry label; a row with neither is cast as
            // a TextView itself, so any other row layout fails here with a ClassCastException.
            if (title == null) {
                title = row.findViewById(R.id.label);
            }
            rows.add((title != null ? title : (TextView) row).getText().toString());
        }
        return rows;
    }

    /** Clicks a category and waits for the entries the screen fills in the background. */
    private static void pick(AppDriver app, int row, String... expected) {
        app.click("cat_list", row);
        // The entries arrive in the background, so this polls for up to 5000 ms; the assertion
        // that follows reports the real list if the wait ran out. With no expected names it waits
        // for an empty list.
        app.waitFor(() -> rows(app, "vod_chan_list").equals(Arrays.asList(expected)), 5000);
        assertEquals(Arrays.asList(expected), rows(app, "vod_chan_list"));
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
        // Row 0 must have been stored as this m3u_plus link, which is what the activated-playlist
        // preference is compared with below.
        String url = panel.base() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
        AppDriver app = activate(0);
        // A successful activation swaps the playlist list for the tiles; the refused-activation
        // test checks the reverse.
        assertEquals(View.VISIBLE, app.view("home_tiles").getVisibility());
        assertEquals(View.GONE, app.view("server_list").getVisibility());

        assertEquals(panel.base(), AppConfig.serverMessage);
        assertEquals("demo", AppConfig.iboDomain);
        assertEquals("demo", AppConfig.macAddress);
        assertEquals("Europe/London", AppConfig.timeZone);
        // contactEmail is the panel base joined directly to the username, the same key the
        // category cache is read with below and the block store is keyed with in the
        // blocked-categories test.
        assertEquals(panel.base() + "demo", AppConfig.contactEmail);
        assertEquals("01-01-2030", AppConfig.pendingUpdateUrl);
        assertEquals(url, context.getSharedPreferences("Server_Activated_Playlist_Pref", 0).getString("Server_Activated_Playlist_Pref_Name", ""));

        // Favourite and History come before the panel's live categories in the names, and all five
        // are expected in this exact order.
        assertEquals(Arrays.asList("Favourite", "History", "News", "Sports", "Adult XXX"), AppData.categoryNames());
        assertEquals(2, AppData.categories.get(1).channels.size());
        assertEquals(5, AppData.allChannels.size());
        Channel sportTwo = Channel.channelsByName.get("Sport Two");
        // The stream id "104" and the channel number "4" are kept apart, and a missing logo stays
        // "" rather than becoming an images URL like News One's.
        assertEquals("104", sportTwo.streamId);
        assertEquals("4", sportTwo.number);
        assertEquals("", sportTwo.logoUrl);
        assertEquals(panel.base() + "/images/101.png", Channel.channelsByName.get("News One").logoUrl);
        // the same live catalogue as groups of stream URLs, for the M3U box screens
        assertEquals(Arrays.asList("News", "Sports", "Adult XXX"), names(AppData.channelGroups));
        // channelGroups leaves out Favourite and History, so index 1 is Sports; entry 1 is Sport
        // Two, whose URL is the base plus /demo/demo/ and stream id 104, with no extension.
        assertEquals(panel.base() + "/demo/demo/104", AppData.channelGroups.get(1).channels.get(1).url);

        // Movies use "Favourites", plural, while the live list says "Favourite"; All, Favourites
        // and History lead the panel's movie categories.
        assertEquals(Arrays.asList("All", "Favourites", "History", "Action", "Comedy", "Adult Movies"), AppData.getCategories());
        assertEquals(4, AppData.vodItems.size());
        VodItem movieB = VodItem.itemsById.get("202");
        assertEquals("Movie B", movieB.title);
        assertEquals("6.1", movieB.rating);
        assertEquals(panel.base() + "/images/202.png", movieB.image);
        // The added date is formatted month-day-year with a time; the pattern accepts the 17th or
        // the 18th and any time of day, so the check does not pin the clock part.
        assertTrue(movieB.addedDate, movieB.addedDate.matches("11-1[78]-2023 \\d\\d:\\d\\d:\\d\\d"));

        assertEquals(Arrays.asList("All", "Favourites", "History", "Drama", "Kids", "Adult Series"), AppData.categories());
        assertEquals(3, AppData.seriesItems.size());
        SeriesItem showA = SeriesItem.seriesById.get("301");
        assertEquals("Show A", showA.name);
        assertEquals(panel.base() + "/images/301.png", showA.imageUrl);
        assertEquals("2020-01-01", showA.releaseDate);

        // HideCatActivity's cache of the live names
        List<String> cached = new ArrayList<>();
        // The cache is closed in finally so the database is released even if reading it throws; it
        // must hold the live names in the same order as AppData.
        CacheCleaner cache = new CacheCleaner(context);
        try {
            for (Category category : cache.getCategories(AppConfig.contactEmail)) {
                cached.add(category.categoryName);
            }
        } finally {
            cache.close();
        }
        assertEquals(AppData.categoryNames(), cached);

        // the playlist list marks it online with its expiry
        app.click("home_playlists");
        // Clicking home_playlists shows the list again; row 0, the active account, shows its
        // expiry and online mark, and row 1 shows the offline mark.
        ListView list = (ListView) app.view("server_list");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Expiry Date: 01-01-2030", ((android.widget.TextView) row.findViewById(R.id.server_expiry)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.server_online_status).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.server_offline_status).getVisibility());
    }

    @Test
    public void m3uPlaylistSortsItsEntriesIntoSectionsAndKeepsFavouritesPerSection() throws Exception {
        // a playlist served by another panel: a group with a comma, an entry without group or logo,
        // player options and blank lines between an entry and its URL, a URL with no entry, and a
        // movie and an episode of the same name
        File other = folder.newFolder();
        String base = panel.base();
        // Line endings mix \r\n and \n. The 203.mp4 URL has no #EXTINF and must not appear on any
        // screen, and the quoted group "Films, New" must not be split at its comma.
        Files.write(new File(other, "playlist.m3u").toPath(), ("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-logo=\"" + base + "/images/201.png\" group-title=\"Films, New\",Movie A\r\n"
                + "#EXTVLCOPT:http-user-agent=x\r\n"
                + base + "/movie/demo/demo/201.mp4\r\n"
                + "#EXTINF:-1,Encore\n\n" + base + "/movie/demo/demo/202.mp4\n"
                + "#EXTINF:-1 group-title=\"Shows\",Encore\n" + base + "/series/demo/demo/30121.mp4\n"
                + base + "/movie/demo/demo/203.mp4\n"
                + "#EXTINF:-1 group-title=\"News\",News One\n" + base + "/live/demo/demo/101.ts\n").getBytes("UTF-8"));
        // Serves the files in other; its base() is where the playlist URL points.
        PanelServer playlists = new PanelServer(0, other);
        String url = playlists.base() + "/playlist.m3u";
        // Replaces the playlists file so row 0 is this single M3U link.
        AppDriver.writePlaylistsFile("Own|" + url + "\n");
        context.getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", "vodijkplayer").commit();
        AppDriver app = activate(0);
        // Stopped right after activation, so every screen below works from what activation loaded
        // and stored, not from a new download.
        playlists.stop();
        assertEquals(url, AppConfig.serverMessage);
        assertEquals(url, AppConfig.contactEmail);
        // An M3U activation leaves an entry under its URL in M3UPreferences that is "" rather than
        // absent.
        assertEquals("", context.getSharedPreferences("M3UPreferences", 0).getString(url, null));

        app.click("home_movies");
        assertTrue(app.current() instanceof M3uMoviesMobileActivity);
        assertEquals(Arrays.asList("Favourites", "History", "Films, New", "Other"), rows(app, "cat_list"));
        // The screen opens on Films, New rather than Favourites, so only Movie A is listed;
        // Encore, which had no group, is filed under Other at row 3.
        assertEquals(Arrays.asList("Movie A"), rows(app, "vod_chan_list"));
        app.click("vod_chan_list", 0);
        // The movie click is checked through the intent it starts, whose url and logo extras come
        // straight from the playlist entry.
        Intent movie = app.started.get(app.started.size() - 1);
        assertEquals(base + "/movie/demo/demo/201.mp4", movie.getStringExtra("url"));
        assertEquals(base + "/images/201.png", movie.getStringExtra("logo"));
        app.current().finish();
        pick(app, 3, "Encore");
        // A long click and dialog_okay add Encore to favourites, after which row 0, Favourites,
        // must list it.
        app.longClick("vod_chan_list", 0);
        app.click("dialog_okay");
        pick(app, 0, "Encore");

        // the movie favourite is not one of the series
        backToHome(app);
        app.click("home_series");
        assertTrue(app.current() instanceof M3uTvSeriesMobileActivity);
        // The series section holds only the series URL, so its categories are Favourites, History
        // and Shows, and its Encore is the episode, not the movie.
        assertEquals(Arrays.asList("Favourites", "History", "Shows"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Encore"), rows(app, "vod_chan_list"));
        // An empty Favourites here shows favourites are kept per section: the movie Encore saved
        // above does not appear among the series.
        pick(app, 0);
    }

    @Test
    public void refusedOrFailedActivationStaysInTheListAndKeepsTheActiveAccount() throws Exception {
        // another panel whose account logs in and lists its own live TV, but has no movies or series
        File other = folder.newFolder();
        // This panel serves the account and live files but no movie or series files, so those
        // downloads fail.
        Files.write(new File(other, "account.json").toPath(), "{\"username\":\"demo\",\"password\":\"demo\",\"exp_date\":\"1924992000\",\"timezone\":\"Asia/Tokyo\"}".getBytes("UTF-8"));
        Files.write(new File(other, "live_categories.json").toPath(), "[{\"category_id\":\"1\",\"category_name\":\"Other News\"}]".getBytes("UTF-8"));
        Files.write(new File(other, "live_streams.json").toPath(), "[]".getBytes("UTF-8"));
        PanelServer broken = new PanelServer(0, other);
        // a third whose sections all download, but one live channel has no stream id
        File half = folder.newFolder();
        Files.copy(new File(other, "account.json").toPath(), new File(half, "account.json").toPath());
        Files.copy(new File(other, "live_categories.json").toPath(), new File(half, "live_categories.json").toPath());
        // The third panel's single live channel has a name and category but no stream_id.
        Files.write(new File(half, "live_streams.json").toPath(), "[{\"name\":\"No Id\",\"category_id\":\"1\"}]".getBytes("UTF-8"));
        for (String name : new String[]{"vod_categories", "vod_streams", "series_categories", "series"}) {
            Files.write(new File(half, name + ".json").toPath(), "[]".getBytes("UTF-8"));
        }
        PanelServer halfBroken = new PanelServer(0, half);
        String active = panel.base() + "/player_api.php?username=demo&password=demo";
        // Four rows: Active is the working account on the main panel, and Wrong asks that panel
        // with a wrong password.
        AppDriver.writePlaylistsFile("Active|" + active + "\nWrong|" + panel.base() + "/player_api.php?username=demo&password=wrong\n"
                + "Broken|" + broken.base() + "/player_api.php?username=demo&password=demo\n"
                + "Half|" + halfBroken.base() + "/player_api.php?username=demo&password=demo\n");
        // Activating row 0 first makes Active the account that every failed attempt below must
        // leave in place.
        AppDriver app = activate(0);
        app.click("home_playlists");
        app.click("server_list", 1);
        app.waitLoaded();
        // A refused login gets its own toast, while the two panels that answer but cannot be
        // loaded both get playlist_not_loaded.
        assertEquals(context.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        app.click("server_list", 2);
        app.waitLoaded();
        // Each extra panel is stopped only after waitLoaded, once its downloads have run.
        broken.stop();
        assertEquals(context.getString(R.string.playlist_not_loaded), ShadowToast.getTextOfLatestToast());
        app.click("server_list", 3);
        app.waitLoaded();
        halfBroken.stop();
        // One live channel without a stream id makes the whole playlist fail to load, although all
        // its sections downloaded.
        assertEquals(context.getString(R.string.playlist_not_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, app.view("server_list").getVisibility());
        assertEquals(View.GONE, app.view("home_tiles").getVisibility());
        // The activated-playlist preference still names Active's URL, so a failed row is never
        // recorded as active.
        assertEquals(active, context.getSharedPreferences("Server_Activated_Playlist_Pref", 0).getString("Server_Activated_Playlist_Pref_Name", ""));
        // the active account's settings and catalogue stand as they were
        assertEquals(panel.base(), AppConfig.serverMessage);
        assertEquals("Europe/London", AppConfig.timeZone);
        assertEquals("01-01-2030", AppConfig.pendingUpdateUrl);
        assertEquals(Arrays.asList("Favourite", "History", "News", "Sports", "Adult XXX"), AppData.categoryNames());
    }

    @Test
    public void blockedCategoriesAreLeftOutAndAnEmptySectionDoesNotOpen() {
        // Block entries are keyed by the account key (panel base plus username) joined with a
        // category name, and stored under a table name per section.
        String account = panel.base() + "demo";
        CategoryBlockStore blocks = new CategoryBlockStore(context);
        try {
            blocks.add(account + "Sports", "catptable");
            for (String series : new String[]{"Drama", "Kids", "Adult Series"}) {
                blocks.add(account + series, "seriesptable");
            }
        } finally {
            // Closed in finally, before activation, so the blocks are written before Home reads
            // them.
            blocks.close();
        }
        // With loadonruntime nothing loads at activation; each section loads when its tile is
        // pressed.
        context.getSharedPreferences("sortContentPreferences", 0).edit().putString("contenttype", "loadonruntime").commit();
        AppDriver app = activate(0);
        assertTrue("loadonruntime loads nothing at activation", AppData.categories.isEmpty() && AppData.vodCategories.isEmpty());

        app.click("home_live");
        // Loading runs in the background, so this waits up to 10 seconds for the live screen's
        // intent.
        app.waitFor(() -> !app.started.isEmpty(), 10000);
        assertEquals("com.dalvaria.meplayerib4k.ExoMobileChannelsActivity", lastStarted(app));
        assertEquals(Arrays.asList("Favourite", "History", "News", "Adult XXX"), AppData.categoryNames());
        assertFalse(Channel.channelsByName.containsKey("Sport One"));
        // Leaving out Sports removes its channels everywhere: 5 channels become 3, and Sport One
        // is gone from channelsByName.
        assertEquals(3, AppData.allChannels.size());
        assertEquals(Arrays.asList("News", "Adult XXX"), names(AppData.channelGroups));
        assertTrue("only the pressed section is loaded", AppData.vodCategories.isEmpty());
        // the cache keeps every live name, so the blocked one can be unblocked again
        CacheCleaner cache = new CacheCleaner(context);
        try {
            // Five names are Favourite, History and the three panel categories, blocked Sports
            // included.
            assertEquals(5, cache.getCategories(account).size());
        } finally {
            cache.close();
        }

        // The count taken before the series tile lets the test prove no new screen was started.
        int started = app.started.size();
        backToHome(app);
        app.click("home_series");
        app.waitLoaded();
        // All three series categories are blocked, so the section loads empty, shows
        // section_is_empty and opens nothing.
        assertTrue(AppData.seriesCategories.isEmpty());
        assertEquals(context.getString(R.string.section_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(started, app.started.size());
    }

    /** Xtream on a tablet: Exo, and modern live TV with any engine, take the LiveTv screens, fed the Xtream catalogue. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void liveTileOpensTheScreenOfTheEngineAndTypeChosenInSettings() {
        // The sw600dp qualifier runs this test as a tablet.
        AppDriver app = activate(0);
        app.click("home_live");
        assertTrue(app.current() instanceof M3uTvBoxExoNormalTvPlayerActivity);
        assertEquals(Arrays.asList("Favourite", "Recent", "News", "Sports", "Adult XXX"), rows(app, "cat_list"));
        // Waits up to 10 seconds for the screen to request /demo/demo/101 from the panel, which
        // shows it began playing a stream.
        assertTrue(app.waitFor(() -> panel.paths.contains("/demo/demo/101"), 10000));

        backToHome(app);
        app.click("home_settings");
        // SettingsTest's row indexes open the live-player and live-TV-type choices; picking VLC
        // and p2 must switch the tile to the VLC screen.
        app.click("settings_lv", SettingsTest.LIVE_PLAYER);
        app.click("vlc_player_checkbox");
        app.click("settings_lv", SettingsTest.LIVE_TV_TYPE);
        app.click("p2_checkbox");
        backToHome(app);
        app.click("home_live");
        assertTrue(app.current() instanceof M3uTvBoxVlcNormalTvPlayerActivity);
    }
}
