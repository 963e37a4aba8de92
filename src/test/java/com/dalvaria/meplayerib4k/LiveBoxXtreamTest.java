/*
 * Opens the Xtream live screens through Home. Home is started with the playlist extra so it lists
 * playlists, row 0 is picked, and waitLoaded lets the catalogue arrive before the Live tile is
 * pressed. The engine and screen-style preferences pick among ONIjk, OIjk and OVlc activities.
 * Playback is proved by the panel's path log containing /demo/demo/ plus the stream id. Tests
 * cover the short EPG, full-screen zapping, favourites and history, reopening on the last channel,
 * the adult PIN and search across categories. The last test uses a throwaway HttpServer that
 * answers every path with a 302 to a relative Location, to check resolveRedirect.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvaria.meplayerib4k.OldLiveTv.OIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.ONIjkTvPlayerActivity;
import com.dalvaria.meplayerib4k.OldLiveTv.OVlcTvPlayerActivity;
import com.matrix.store4k.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.model.Channel;
import panel.PanelServer;

/**
 * Xtream live TV on a TV or tablet: the three OldLiveTv screens Home opens for an
 * Xtream playlist, by engine and live screen style.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBoxXtreamTest {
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

    private void onTv() {
        // TV mode must be set before Home starts for the TV-only screens to be chosen.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Chooses the live engine and screen style in the settings' prefs, activates the sample Xtream playlist and opens Live TV. */
    private AppDriver openLive(String engine, String screen) {
        // Mode 0 is MODE_PRIVATE; both values are committed before Home reads them.
        context.getSharedPreferences("liveplayerPreferences1", 0).edit().putString("liveappplayer1", engine).commit();
        context.getSharedPreferences("LiveScreenPreferences", 0).edit().putString("Livemainscreen", screen).commit();
        // The "yes" playlist extra makes Home show its playlist list, from which row 0 activates
        // the sample Xtream account.
        AppDriver app = AppDriver.start(new Intent(context, HomeActivity.class).putExtra("playlist", "yes"));
        app.click("server_list", 0);
        // The Live tile is only pressed once the catalogue has loaded.
        app.waitLoaded();
        app.click("home_live");
        return app;
    }

    private static List<String> rows(AppDriver app, String list) {
        Adapter adapter = ((ListView) app.view(list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Channel rows are reduced to their name and category rows to their string form.
            rows.add(item instanceof Channel ? ((Channel) item).name : String.valueOf(item));
        }
        return rows;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private boolean streamed(AppDriver app, String streamId) {
        // Polls the panel's recorded paths for up to 5 seconds, so later requests for an earlier
        // stream id also count.
        return app.waitFor(() -> panel.paths.contains("/demo/demo/" + streamId), 5000);
    }

    @Test
    public void normalIjkScreenOnTvListsTheCatalogueShowsTheEpgAndPlaysTheFirstChannel() {
        onTv();
        AppDriver app = openLive("liveandroidplayer1", "Livescreennormal");
        assertTrue(app.current() instanceof ONIjkTvPlayerActivity);

        // Favourite and History come before the panel's live categories, in panel order.
        assertEquals(Arrays.asList("Favourite", "History", "News", "Sports", "Adult XXX"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("News One", "News Two"), rows(app, "chan_list"));

        // the first channel plays in the preview from its stream URL; the overlay goes once it renders
        assertTrue(streamed(app, "101"));
        // The preview's overlay is hidden once the stream starts rendering.
        assertTrue(app.waitFor(() -> app.view("video_view_rl").getVisibility() == View.GONE, 5000));
        assertEquals("0 x 0", text(app, "channel_resolution"));

        // now and next from the panel's short EPG, on the preview, the EPG rows, the banner and the channel row
        assertTrue(app.waitFor(() -> ((ListView) app.view("short_epg")).getCount() == 2, 5000));
        // The programme line has the form HH:MM - HH:MM, one or more spaces, then the title; the
        // actual text is the failure message.
        assertTrue(text(app, "viewing_channel_program"), text(app, "viewing_channel_program").matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d +Morning News"));
        assertEquals("Morning News on News One.", text(app, "viewing_channel_desc"));
        assertEquals("Morning News", text(app, "channel_full_program"));
        assertEquals("World Report", text(app, "channel_next_full_program"));
        // The channel's current programme is also written into the static channelsByName map.
        assertEquals("Morning News", Channel.channelsByName.get("News One").currentProgram);
        int progress = ((android.widget.SeekBar) app.view("progressBar")).getProgress();
        // Progress is the share of the current programme already played; the 30 to 40 window
        // leaves room for time passing during the test.
        assertTrue(String.valueOf(progress), progress >= 30 && progress <= 40);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void classicIjkScreenOnTabletZapsInFullScreenKeepsFavouritesAndHistoryAndReopensOnTheLastChannel() {
        AppDriver app = openLive("liveandroidplayer1", "Livescreenclassic");
        assertTrue(app.current() instanceof OIjkTvPlayerActivity);
        assertTrue(app.waitFor(() -> app.view("video_view_rl").getVisibility() == View.GONE, 5000));

        // a click on the playing channel goes full screen; up and down zap through the list
        app.click("chan_list", 0);
        // Full screen shows the banner with the list number and the channel name.
        assertEquals(View.VISIBLE, app.view("channel_info_layout").getVisibility());
        assertEquals("1. News One", text(app, "channel_full_name"));
        app.key("KEYCODE_DPAD_UP");
        assertEquals("2. News Two", text(app, "channel_full_name"));
        // Zapping up to News Two also requests its stream, 102.
        assertTrue(streamed(app, "102"));
        app.key("KEYCODE_DPAD_DOWN");
        assertEquals("1. News One", text(app, "channel_full_name"));
        // back hides the banner, then leaves full screen
        app.key("KEYCODE_BACK");
        assertEquals(View.GONE, app.view("channel_info_layout").getVisibility());
        app.key("KEYCODE_BACK");
        // Back from full screen restores the preview width of 622 dp in pixels; for example
        // density 1.5 gives 933 px.
        assertEquals((int) (622 * context.getResources().getDisplayMetrics().density), app.view("video_window").getLayoutParams().width);

        // another channel plays in the preview, and a long press adds it to the favourites
        app.select("chan_list", 1);
        // Selecting a row, without clicking, plays that channel in the preview and shows its name.
        assertEquals("News Two", text(app, "viewing_channel_text"));
        app.click("chan_list", 1);
        assertEquals("2. News Two", text(app, "channel_full_name"));
        assertEquals(View.GONE, app.view("channel_info_layout").getVisibility());
        // A long press opens a confirmation dialog, and dialog_okay adds the channel to
        // favourites.
        app.longClick("chan_list", 1);
        app.click("dialog_okay");
        assertEquals(context.getString(R.string.added_to_favourites), ShadowToast.getTextOfLatestToast());
        // Favourite holds only News Two; History lists the latest channel first, then News One.
        app.click("cat_list", 0);
        assertEquals(Arrays.asList("News Two"), rows(app, "chan_list"));
        app.click("cat_list", 1);
        assertEquals(Arrays.asList("News Two", "News One"), rows(app, "chan_list"));

        // leaving and opening Live TV again restores the last channel, in full screen
        app.key("KEYCODE_BACK");
        app.key("KEYCODE_BACK");
        assertTrue(app.current() instanceof HomeActivity);
        app.click("home_live");
        assertTrue(app.current() instanceof OIjkTvPlayerActivity);
        // The reopened screen restores the last category and channel and starts in full screen
        // with the banner shown.
        assertEquals("News", text(app, "channels_category"));
        assertEquals("2. News Two", text(app, "channel_full_name"));
        assertEquals(View.VISIBLE, app.view("channel_info_layout").getVisibility());
    }

    @Test
    public void vlcScreenOnTvLocksTheAdultCategoryAndSearchesEveryChannel() {
        onTv();
        AppDriver app = openLive("livevlcplayer1", "Livescreennormal");
        assertTrue(app.current() instanceof OVlcTvPlayerActivity);
        assertTrue(streamed(app, "101"));

        // the adult category asks for the PIN and refuses a wrong one
        app.click("cat_list", 4);
        app.type("lock_et", "1234");
        app.click("lock_ok_button");
        assertEquals(context.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), rows(app, "chan_list"));
        // "0000" is accepted as the PIN, after which the locked channel is listed.
        app.type("lock_et", "0000");
        app.click("lock_ok_button");
        assertEquals(Arrays.asList("Night Show"), rows(app, "chan_list"));

        // the search button shows up after a moment; search looks through every category
        assertTrue(app.waitFor(() -> app.view("search_button").getVisibility() == View.VISIBLE, 3000));
        app.click("search_button");
        app.type("search_et", "sport");
        app.click("search_ok_button");
        // The search is started from the adult category yet finds both sports channels, so it
        // covers every category.
        assertEquals(Arrays.asList("Sport One", "Sport Two"), rows(app, "chan_list"));
        app.click("chan_list", 1);
        // Row 1 of the results is Sport Two, whose stream id is 104.
        assertTrue(streamed(app, "104"));
    }

    /** A stream moved by a relative Location (as a panel behind a balancer answers) keeps the panel's port. */
    @Test
    public void relativeRedirectOfAStreamKeepsThePort() throws Exception {
        // Port 0 lets the system pick a free port; the server runs only inside the try block and
        // is stopped in finally.
        HttpServer mover = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mover.createContext("/", exchange -> {
            // Every path is answered with a 302 to a relative Location and no body, since -1 means
            // no response body.
            exchange.getResponseHeaders().add("Location", "/media/live.ts");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        mover.start();
        try {
            String base = "http://127.0.0.1:" + mover.getAddress().getPort();
            onTv();
            AppDriver app = openLive("livevlcplayer1", "Livescreennormal");
            // resolveRedirect must join the relative Location onto the mover's scheme, host and
            // port, giving base plus /media/live.ts.
            assertEquals(base + "/media/live.ts", ((OVlcTvPlayerActivity) app.current()).resolveRedirect(base + "/demo/demo/101"));
            // Returns to Home so the next Live press reads the changed preferences.
            app.key("KEYCODE_BACK");
            app.key("KEYCODE_BACK");
            context.getSharedPreferences("LiveScreenPreferences", 0).edit().putString("Livemainscreen", "Livescreenclassic").commit();
            context.getSharedPreferences("liveplayerPreferences1", 0).edit().putString("liveappplayer1", "liveandroidplayer1").commit();
            app.click("home_live");
            // With the classic style and the Ijk engine, Live opens OIjkTvPlayerActivity, whose
            // resolveRedirect must keep the port the same way.
            assertEquals(base + "/media/live.ts", ((OIjkTvPlayerActivity) app.current()).resolveRedirect(base + "/demo/demo/101"));
        } finally {
            // A delay of 0 stops the server at once.
            mover.stop(0);
        }
    }
}
