package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.matrix.store4k.R;

import app.settings.AppConfig;
import app.settings.storage.FavouritesStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.dalvaria.meplayerib4k.M3uTv.M3uClassicExoMobileActivity;
import com.dalvaria.meplayerib4k.M3uTv.M3uClassicIjkMobileActivity;
import com.dalvaria.meplayerib4k.M3uTv.M3uClassicVlcMobileActivity;
import com.dalvaria.meplayerib4k.VlcPlayer.VlcMobileLivePlayerActivity;
import panel.PanelServer;

/**
 * Live TV on a phone: Home ▸ Live opens the screen of the engine chosen in
 * settings for the active sample playlist, and the user works it: categories and channels, a channel
 * played through that engine, the now/next EPG (Xtream), a favourite and the recents kept, the
 * parental PIN and search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port")
public class LivePhoneTest {
    private static final int XTREAM = 0, M3U = 1;

    private final Context context = RuntimeEnvironment.getApplication();
    private PanelServer panel;
    @Before
    public void startPanel() {
        panel = AppDriver.startPanel();
        // the parental PIN as the settings page saves it
        context.getSharedPreferences("Preferences", 0).edit().putString("portalpass", "4321").commit();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    @Test
    public void xtreamOnExo() {
        AppDriver app = openLive(XTREAM, "liveexoplayer1", ExoMobileChannelsActivity.class);
        work(app, true, () -> exoPlays(((ExoMobileChannelsActivity) app.current()).player));
    }

    @Test
    public void xtreamOnIjk() {
        AppDriver app = openLive(XTREAM, "liveandroidplayer1", IjkMobileTvSectionActivity.class);
        work(app, true, () -> ((IjkMobileTvSectionActivity) app.current()).videoView.isPlaying());
    }

    @Test
    public void xtreamOnVlc() {
        AppDriver app = openLive(XTREAM, "livevlcplayer1", VlcMobileLivePlayerActivity.class);
        BooleanSupplier playing = () -> ((VlcMobileLivePlayerActivity) app.current()).mediaPlayer.isPlaying();
        // back on the screen after leaving it, a tap on the channel that played plays it again
        assertTrue(app.waitFor(playing, 20000));
        app.stack.peek().pause().stop().restart().resume();
        app.click("chan_list", 0);
        assertTrue(app.waitFor(playing, 20000));
        work(app, true, playing);
    }

    @Test
    public void m3uOnExo() {
        AppDriver app = openLive(M3U, "liveexoplayer1", M3uClassicExoMobileActivity.class);
        work(app, false, () -> exoPlays(((M3uClassicExoMobileActivity) app.current()).player));
    }

    @Test
    public void m3uOnIjk() {
        AppDriver app = openLive(M3U, "liveandroidplayer1", M3uClassicIjkMobileActivity.class);
        work(app, false, () -> ((M3uClassicIjkMobileActivity) app.current()).videoView.isPlaying());
    }

    @Test
    public void m3uOnVlc() {
        AppDriver app = openLive(M3U, "livevlcplayer1", M3uClassicVlcMobileActivity.class);
        work(app, false, () -> ((M3uClassicVlcMobileActivity) app.current()).mediaPlayer.isPlaying());
    }

    /** Home on a phone with the live engine chosen in settings and row `playlist` of the samples activated; Live TV pressed. */
    private AppDriver openLive(int playlist, String engine, Class<?> screen) {
        context.getSharedPreferences("liveplayerPreferences1", 0).edit().putString("liveappplayer1", engine).commit();
        AppDriver app = AppDriver.start(new Intent(context, HomeActivity.class).putExtra("playlist", "yes"));
        app.click("server_list", playlist);
        assertTrue(app.waitLoaded());
        app.click("home_live");
        assertEquals(screen, app.current().getClass());
        // the manifest fixes the screen to landscape: the phone turns
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, app.current().getResources().getConfiguration().orientation);
        return app;
    }

    /** The jobs of a phone live screen; the M3U screens have no EPG and search the open group only. */
    private void work(AppDriver app, boolean xtream, BooleanSupplier playing) {
        String streams = xtream ? "/demo/demo/" : "/live/demo/demo/";
        String extension = xtream ? "" : ".ts";

        // categories (Favourites and Recents first) and the first one's channels; its first channel plays
        assertEquals(List.of("Favourite", xtream ? "History" : "Recent", "News", "Sports", "Adult XXX"),
                rows(app, "cat_list", row -> ((TextView) row).getText().toString()));
        assertEquals(List.of("News One", "News Two"), channels(app));
        assertTrue(app.waitFor(() -> panel.paths.contains(streams + "101" + extension) && playing.getAsBoolean(), 20000));

        // a tapped channel plays through the engine, from its own URL
        app.click("chan_list", 1);
        assertEquals("2. News Two", text(app, "channel_full_name"));
        assertTrue(app.waitFor(() -> panel.paths.contains(streams + "102" + extension) && playing.getAsBoolean(), 20000));

        if (xtream) {
            // now and next of the playing channel, from the panel's short EPG, with their device-time spans
            assertTrue(app.waitFor(() -> ((ListView) app.view("short_epg")).getCount() == 2, 10000));
            assertEquals("News Two programme 1", text(app, "channel_full_program"));
            assertEquals("News Two programme 2", text(app, "channel_next_full_program"));
            assertTrue(text(app, "current_program_date_time").matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
            List<String> epg = rows(app, "short_epg", row -> ((TextView) row).getText().toString());
            assertTrue(epg.get(0), epg.get(0).endsWith("  News Two programme 1"));
            assertEquals("News Two programme 1", rows(app, "chan_list", row -> text(row, R.id.row_program)).get(1));
        }

        // a favourite added by a long press, and the channels played, are there when the screen is opened again
        app.longClick("chan_list", 1);
        assertEquals("Do you want to add News Two to favourites?", text(app, "fav_text"));
        app.click("dialog_okay");
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        app.key("KEYCODE_BACK");
        assertTrue(app.current() instanceof HomeActivity);
        app.click("home_live");
        app.click("cat_list", 0);
        assertEquals(List.of("News Two"), channels(app));
        app.click("cat_list", 1);
        assertEquals(List.of("News Two", "News One"), channels(app));
        // removing a favourite leaves out one whose channel the playlist no longer has
        new FavouritesStore(context).add(AppConfig.serverMessage + "Gone Channel");
        app.click("cat_list", 0);
        app.longClick("chan_list", 0);
        app.click("dialog_okay");
        assertEquals(List.of(), channels(app));

        // the adult category asks for the PIN of the settings and refuses a wrong one
        app.click("cat_list", 4);
        app.type("lock_et", "1234");
        app.click("lock_ok_button");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), channels(app));
        app.type("lock_et", "4321");
        app.click("lock_ok_button");
        assertEquals(List.of("Night Show"), channels(app));

        // search: all channels on Xtream, the open group on M3U
        app.click("cat_list", 3);
        app.click("live_search_button");
        app.type("search_et", "TWO");
        app.click("search_ok_button");
        assertEquals(xtream ? List.of("News Two", "Sport Two") : List.of("Sport Two"), channels(app));
    }

    private static boolean exoPlays(ExoPlayer player) {
        return player != null && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> channels(AppDriver app) {
        return rows(app, "chan_list", row -> text(row, R.id.row_name));
    }

    /** What each row of a list shows. */
    private static List<String> rows(AppDriver app, String list, Function<android.view.View, String> shown) {
        ListView view = (ListView) app.view(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            rows.add(shown.apply(view.getAdapter().getView(i, null, (ViewGroup) view)));
        }
        return rows;
    }
}
