/*
 * Drives the series screens against a local panel server that is started before each test and
 * stopped after it. Each test stores the VOD engine in playerPreferences, starts Home with the
 * sample Xtream playlist active and presses Series. The tablet test covers categories, the info
 * panel filled once the series info request answers, search, seasons and episodes, the intent that
 * starts the player, and the last-episode note and History afterwards. The phone test covers
 * favourites, case-insensitive search, the info shown for a selected series and which player
 * activity each engine setting starts.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.model.SeriesItem;
import panel.PanelServer;

/** Xtream series through Home: browse, info panel, seasons and episodes, the player, favourites, history, search. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    /**
     * The Robolectric application, used for shared preferences and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelServer panel;

    @Before
    public void startPanel() {
        panel = AppDriver.startPanel();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Home with the sample Xtream playlist active, the VOD engine chosen in settings, and the Series tile pressed. */
    private AppDriver openSeries(String engine) {
        // The engine is written before Home starts, so the series screens read the choice the test
        // wants; commit() writes synchronously, so the value is stored before the next line runs.
        context.getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", engine).commit();
        // The panel's get.php endpoint with the demo credentials makes the active playlist the
        // Xtream sample, whose streams are built under the same credentials.
        AppDriver app = AppDriver.startActive(panel.base() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
        app.click("home_series");
        return app;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** The rows of a list or grid as its adapter holds them now: series names, or the row texts. */
    private static List<String> rows(AppDriver app, String id) {
        // Reads the adapter rather than the visible child views, so rows scrolled off screen count
        // as well.
        Adapter list = ((AdapterView<?>) app.view(id)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItem(i);
            // Series rows give their name; any other item gives String.valueOf, which yields
            // "null" for a null item.
            rows.add(item instanceof SeriesItem ? ((SeriesItem) item).name : String.valueOf(item));
        }
        return rows;
    }

    private static boolean shows(AppDriver app, String id, String... rows) {
        // Polls for up to 5 s for exactly these rows in this order, because some lists are filled
        // only after a click's load finishes.
        return app.waitFor(() -> rows(app, id).equals(Arrays.asList(rows)), 5000);
    }

    private static Intent lastStarted(AppDriver app) {
        // The newest intent the app has started; if the list is empty, get(-1) throws.
        return app.started.get(app.started.size() - 1);
    }

    /** Closes the detail screen; the series screen gets its result (RESULT_CANCELED). */
    private static void closeDetail(AppDriver app) {
        // sync() after finish() lets the series screen come back to the front and handle the
        // detail screen's result before the test reads it.
        app.current().finish();
        app.sync();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void tabletBrowsesShowsInfoAndPlaysAnEpisodeInTheBoxPlayer() {
        // On the tablet layout, vodijkplayer leads to IjkBoxPlayerActivity once an episode is
        // picked, as asserted below.
        AppDriver app = openSeries("vodijkplayer");
        assertTrue(app.current() instanceof TvSeriesOneActivity);
        // Three fixed rows come before the panel's categories, so index 3 is Drama, 4 is Kids and
        // 5 is Adult Series.
        assertEquals(Arrays.asList("All", "Favourites", "History", "Drama", "Kids", "Adult Series"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Show A"), rows(app, "vod_chan_list"));
        // Kids is opened first and Drama second, so the check shows the grid really reloading and
        // not keeping its first list.
        app.click("cat_list", 4);
        assertTrue(shows(app, "vod_chan_list", "Show B"));
        app.click("cat_list", 3);
        assertTrue(shows(app, "vod_chan_list", "Show A"));

        // D-pad right: the grid's first series, its get_series_info in the panel, search and sort shown
        app.key("KEYCODE_DPAD_RIGHT");
        // The director is filled only when the series info arrives, so it is polled rather than
        // read at once.
        assertTrue(app.waitFor(() -> text(app, "director").equals("Cy Diaz"), 5000));
        assertEquals(View.VISIBLE, app.view("group_info_layout").getVisibility());
        assertEquals("Show A", text(app, "movie_name_is"));
        assertEquals("Drama", text(app, "genre"));
        assertEquals("Ann Lee, Bo Park", text(app, "actors"));
        assertEquals("Two friends run a small cinema.", text(app, "description"));
        assertEquals(4f, ((RatingBar) app.view("rating_bar")).getRating(), 0.01);
        // No episode of this series has been played yet, so the last-episode row stays hidden.
        assertEquals(View.GONE, app.view("last_ep_layout").getVisibility());
        assertTrue(app.waitFor(() -> app.view("search_btn").getVisibility() == View.VISIBLE, 2000));

        app.click("search_btn");
        app.type("search_et", "B");
        app.click("search_ok_button");
        // Show B is found while Drama, which holds only Show A, is open, so this search is not
        // limited to the open category.
        assertEquals(Arrays.asList("Show B"), rows(app, "vod_chan_list"));
        // Picking Drama again puts the category's own list back in place of the search result.
        app.click("cat_list", 3);
        assertTrue(shows(app, "vod_chan_list", "Show A"));

        app.click("vod_chan_list", 0);
        assertTrue(app.current() instanceof TvSeriesM3uDetailActivity);
        // The detail screen lists both seasons and opens on season 1, whose two episodes are shown
        // first.
        assertTrue(shows(app, "season_list", "1", "2"));
        assertEquals(Arrays.asList("E01 - Show A S01E01 Opening Night", "E02 - Show A S01E02 The Projector"), rows(app, "episode_list"));
        app.click("season_list", 1);
        assertEquals(Arrays.asList("E01 - Show A S02E01 Encore"), rows(app, "episode_list"));
        // The click starts the player without the test waiting, and the intent is read from the
        // list of started intents.
        app.click("episode_list", 0);
        Intent play = lastStarted(app);
        assertEquals(IjkBoxPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL is the panel base, then /series/demo/demo/, then the episode id with .mp4.
        assertEquals(panel.base() + "/series/demo/demo/30121.mp4", play.getStringExtra("url"));
        // The name is the series name followed by the season and episode numbers, here 2 and 1.
        assertEquals("Show A21", play.getStringExtra("name"));
        assertFalse(play.hasExtra("portal"));

        // The player is finished first and the detail screen second, returning to the series
        // screen, which now shows the episode just played.
        app.current().finish();
        app.sync();
        closeDetail(app);
        assertTrue(app.current() instanceof TvSeriesOneActivity);
        assertEquals(View.VISIBLE, app.view("last_ep_layout").getVisibility());
        assertEquals("S02E01", text(app, "season_episode_info_tv"));
        // Row 2 is History, which now holds the series whose episode was played.
        app.click("cat_list", 2);
        assertEquals(Arrays.asList("Show A"), rows(app, "vod_chan_list"));
    }

    @Test
    public void phoneKeepsFavouritesSearchesAndStartsTheEngineChosenInSettings() {
        AppDriver app = openSeries("vodexoplayer");
        // Without tablet qualifiers the default phone configuration opens the mobile series
        // screen.
        assertTrue(app.current() instanceof TvSeriesMobileActivity);
        assertEquals(Arrays.asList("Show A"), rows(app, "vod_chan_list"));
        // A long press asks whether to add the series, and the confirm button reads Add.
        app.longClick("vod_chan_list", 0);
        assertEquals("Add", text(app, "dialog_okay"));
        app.click("dialog_okay");
        assertEquals(context.getString(R.string.added_to_favourites), ShadowToast.getTextOfLatestToast());
        // Row 1 is Favourites, which now holds the series just added.
        app.click("cat_list", 1);
        assertEquals(Arrays.asList("Show A"), rows(app, "vod_chan_list"));
        app.click("cat_list", 0);
        assertTrue(shows(app, "vod_chan_list", "Show A", "Show B", "Night Tales"));
        // The counter reads the selected position, counted from 1, over the three series in All.
        assertEquals("1 / 3", text(app, "channels_count"));

        // Lower-case "b" still matches "Show B", so the search ignores case.
        app.type("search_et", "b");
        app.click("movie_drama_search_button");
        assertEquals(Arrays.asList("Show B"), rows(app, "vod_chan_list"));
        // select() rather than click() fills the info panel without opening the detail screen.
        app.select("vod_chan_list", 0);
        assertTrue(app.waitFor(() -> text(app, "movie_name_is").equals("Show B"), 5000));
        assertEquals("Kids", text(app, "genre"));

        app.click("vod_chan_list", 0);
        assertTrue(app.current() instanceof TvSeriesM3uDetailActivity);
        assertTrue(app.waitFor(() -> rows(app, "episode_list").size() > 0, 5000));
        // Each stored engine value paired with the player activity it should start on a phone.
        String[][] engines = {{"vodexoplayer", ExoMoviesMobilePlayerActivity.class.getName()},
                {"vodijkplayer", IjkMoviesMobilePlayerActivity.class.getName()}, {"vodvlcplayer", VlcM3uMoviesActivity.class.getName()}};
        for (String[] engine : engines) {
            // The setting changes while the detail screen stays open, so the engine is read at
            // each episode click and not once when the screen opens.
            context.getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", engine[0]).commit();
            app.click("episode_list", 0);
            Intent play = lastStarted(app);
            assertEquals(engine[1], play.getComponent().getClassName());
            assertEquals(panel.base() + "/series/demo/demo/30211.mp4", play.getStringExtra("url"));
            // Season 1, episode 1 of Show B, so "11" follows the series name.
            assertEquals("Show B11", play.getStringExtra("name"));
            // Closing the player makes the detail screen current again for the next engine's
            // click.
            app.current().finish();
            app.sync();
        }
    }
}
