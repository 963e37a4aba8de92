/*
 * Runs one shared scenario, browseAndPlay, on each of the six LiveTv box screens. Each screen is
 * chosen by the engine preference (Exo, Ijk or VLC) and the screen style (normal or classic), in
 * TV mode or at sw600dp. openLive stores both preferences, starts Home with the sample M3U
 * playlist and presses Live. browseAndPlay then checks groups, favourites, recents, search, the
 * PIN dialog, full-screen zapping and the order of back presses. Playback is proved from the
 * panel's request log, whose entries are a path, a space and the user agent. Each stream must be
 * fetched once by the redirect probe with APP_AGENT and then by the engine with its own agent.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxExoTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcNormalTvPlayerActivity;
import com.dalvaria.meplayerib4k.LiveTv.M3uTvBoxVlcTvPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.AppConfig;
import app.settings.model.Channel2;
import app.settings.storage.FavouritesStore;
import panel.PanelServer;

/**
 * M3U live TV on a TV or tablet: the six LiveTv box screens, each opened from
 * Home's Live tile with the sample M3U playlist and the live player / live screen settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBoxM3uTest {
    /**
     * The values here are the exact strings stored under the player and screen preference keys.
     */
    private static final String EXO = "liveexoplayer1";
    private static final String IJK = "liveandroidplayer1";
    private static final String VLC = "livevlcplayer1";
    private static final String NORMAL = "Livescreennormal";
    private static final String CLASSIC = "Livescreenclassic";
    /** The user agent the redirect probe (and Exo and Ijk) send; VLC sends its own. */
    private static final String APP_AGENT = "cardimumtea";
    private static final String VLC_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";

    private final Context context = RuntimeEnvironment.getApplication();
    private PanelServer panel;
    /**
     * Kept in a field so the After method can tear down whatever activities the test left open.
     */
    private AppDriver app;

    @Before
    public void startPanel() {
        panel = AppDriver.startPanel();
    }

    @After
    public void stop() {
        // Pops from the top of the stack and runs pause, stop and destroy in lifecycle order
        // before the panel is stopped.
        while (app != null && !app.stack.isEmpty()) {
            app.stack.pop().pause().stop().destroy();
        }
        panel.stop();
    }

    private void tv() {
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Home with the sample M3U playlist active and these settings; the Live tile pressed. */
    private Activity openLive(String player, String screen) {
        // Mode 0 is MODE_PRIVATE; commit stores both values before Home starts and reads them.
        context.getSharedPreferences("liveplayerPreferences1", 0).edit().putString("liveappplayer1", player).commit();
        context.getSharedPreferences("LiveScreenPreferences", 0).edit().putString("Livemainscreen", screen).commit();
        app = AppDriver.startActive(panel.base() + "/playlist.m3u");
        app.click("home_live");
        return app.current();
    }

    private List<String> rows(String list) {
        ListAdapter adapter = ((ListView) app.view(list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Channel rows are reduced to their name and any other item, such as a category name,
            // to its string form.
            rows.add(item instanceof Channel2 ? ((Channel2) item).name : String.valueOf(item));
        }
        return rows;
    }

    private String text(String view) {
        return ((TextView) app.view(view)).getText().toString();
    }

    /**
     * Waits until the panel has served live stream `id` (from request number `from` on) to the
     * redirect probe and to the screen's engine, which sends `agent`.
     */
    private void assertPlays(int from, String id, String agent) {
        // The trailing space matches the separator between path and agent in each log entry.
        String path = "/live/demo/demo/" + id + ".ts ";
        assertTrue("stream " + id + " to " + agent, app.waitFor(() -> {
            // Copies the log so the check runs on a stable list, then keeps only requests from
            // index from onward.
            List<String> all = new ArrayList<>(panel.requests);
            List<String> seen = new ArrayList<>(all.subList(from, all.size()));
            // Removing one APP_AGENT entry first means that, when agent is also APP_AGENT (Exo and
            // Ijk), a second request for the same path is still needed; VLC needs one entry for
            // each agent.
            return seen.remove(path + APP_AGENT) && seen.contains(path + agent);
        }, 10000));
    }

    /** Rows shown after a category click (a click loads at once; a PIN dialog may open). */
    private List<String> category(int row) {
        // A category click loads its rows at once, so the list can be read straight after it.
        app.click("cat_list", row);
        return rows("chan_list");
    }

    /**
     * What every box screen offers: groups and channels, play through the engine, favourite and
     * recent, the PIN on the adult group, search in the group, zapping in full screen.
     */
    private void browseAndPlay(String agent, String video, boolean classic) {
        // The first channel starts playing on open, so the whole log from index 0 is searched.
        int start = 0;
        assertEquals(Arrays.asList("Favourite", "Recent", "News", "Sports", "Adult XXX"), rows("cat_list"));
        assertEquals(Arrays.asList("News One", "News Two"), rows("chan_list"));
        // Stream 101 is News One, the first row of the News group shown on open.
        assertPlays(start, "101", agent);

        // Later playback checks only look at requests made after this mark, so earlier fetches of
        // the same stream cannot satisfy them.
        int mark = panel.requests.size();
        app.click("chan_list", 1);
        assertPlays(mark, "102", agent);
        // The banner name carries the channel's number in the list, here 2 for News Two.
        assertEquals("2. News Two", text("channel_full_name"));

        app.click("favourite_button");
        assertEquals(context.getString(com.matrix.store4k.R.string.remove_from_favourites), text("favourite_button"));
        // The favourites store keys each entry by the server message followed by the channel name.
        assertTrue(new FavouritesStore(context).getAll().contains(AppConfig.serverMessage + "News Two"));
        ListView channels = (ListView) app.view("chan_list");
        // A freshly built row shows the star for the channel just favourited.
        View starred = channels.getAdapter().getView(1, null, channels);
        assertEquals(View.VISIBLE, starred.findViewById(app.id("row_fav")).getVisibility());
        // Row 0, Favourite, now holds only News Two.
        assertEquals(Arrays.asList("News Two"), category(0));
        // Recent: the latest first
        assertEquals(Arrays.asList("News Two", "News One"), category(1));

        // Row 3 is the Sports group.
        assertEquals(Arrays.asList("Sport One", "Sport Two"), category(3));
        app.click("search_button");
        // The upper-case query still matches "Sport Two" but not "Sport One", so matching ignores
        // case and stays within the open group.
        app.type("search_et", "TWO");
        app.click("search_ok_button");
        assertEquals(Arrays.asList("Sport Two"), rows("chan_list"));

        // Row 4, the adult group, shows nothing until the PIN is accepted.
        assertEquals(Arrays.asList(), category(4));
        app.type("lock_et", "1234");
        app.click("lock_ok_button");
        assertEquals(context.getString(com.matrix.store4k.R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the dialog open and the list empty, so the right PIN can be typed into
        // the same dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(), rows("chan_list"));
        // The configured parent password unlocks the group.
        app.type("lock_et", AppConfig.parentPassword);
        app.click("lock_ok_button");
        assertEquals(Arrays.asList("Night Show"), rows("chan_list"));

        // Zapping: up plays the next row of the list, down the previous one, in full screen only.
        category(2);
        // Selects News One in the News group, then clicking the video view enlarges it to full
        // screen.
        app.click("chan_list", 0);
        app.click(video);
        mark = panel.requests.size();
        // Up moves to the next row, News Two, stream 102.
        app.key("KEYCODE_DPAD_UP");
        assertPlays(mark, "102", agent);
        assertEquals("2. News Two", text("channel_full_name"));
        mark = panel.requests.size();
        app.key("KEYCODE_DPAD_DOWN");
        // A zap shows the channel banner.
        assertEquals(View.VISIBLE, app.view("channel_info_layout").getVisibility());
        assertPlays(mark, "101", agent);
        assertEquals("1. News One", text("channel_full_name"));

        // Back hides the banner, then leaves full screen, then (classic) closes the category
        // panel, then leaves the screen.
        app.key("KEYCODE_BACK");
        assertEquals(View.GONE, app.view("channel_info_layout").getVisibility());
        // In full screen the video view's width is MATCH_PARENT; after the next back it becomes a
        // positive pixel width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, app.view(video).getLayoutParams().width);
        app.key("KEYCODE_BACK");
        assertTrue(app.view(video).getLayoutParams().width > 0);
        // Only the classic style has a category panel, which needs its own back press.
        if (classic) {
            app.key("KEYCODE_BACK");
            assertEquals(View.GONE, app.view("cat_list_layout").getVisibility());
        }
        app.key("KEYCODE_BACK");
        // The final back leaves the live screen for Home.
        assertTrue(app.current() instanceof HomeActivity);
    }

    @Test
    public void exoNormalOnTv() {
        tv();
        assertTrue(openLive(EXO, NORMAL) instanceof M3uTvBoxExoNormalTvPlayerActivity);
        // Exo sends APP_AGENT itself, so assertPlays needs two requests with that agent.
        browseAndPlay(APP_AGENT, "surfaceView", false);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void exoClassicOnTablet() {
        assertTrue(openLive(EXO, CLASSIC) instanceof M3uTvBoxExoTvPlayerActivity);
        browseAndPlay(APP_AGENT, "surfaceView", true);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void ijkNormalOnTablet() {
        assertTrue(openLive(IJK, NORMAL) instanceof M3uTvBoxIjkNormalTvPlayerActivity);
        browseAndPlay(APP_AGENT, "video_window", false);
    }

    @Test
    public void ijkClassicOnTv() {
        tv();
        assertTrue(openLive(IJK, CLASSIC) instanceof M3uTvBoxIjkTvPlayerActivity);
        browseAndPlay(APP_AGENT, "video_window", true);
    }

    @Test
    public void vlcNormalOnTv() {
        tv();
        assertTrue(openLive(VLC, NORMAL) instanceof M3uTvBoxVlcNormalTvPlayerActivity);
        // VLC sends its own agent, so one probe request and one VLC request are needed.
        browseAndPlay(VLC_AGENT, "surface", false);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void vlcClassicOnTablet() {
        assertTrue(openLive(VLC, CLASSIC) instanceof M3uTvBoxVlcTvPlayerActivity);
        browseAndPlay(VLC_AGENT, "surface", true);
    }
}
