/*
 * Robolectric tests that drive the tablet (sw600dp) movie and series screens through AppDriver
 * against a PanelServer that is started before each test and stopped after it. Each test opens
 * Home with one playlist row activated, presses a tile, and then works the screens by view id
 * name. It checks list rows, texts, toasts, dialogs and the intents of the players that get
 * started. The player engine is picked beforehand by writing the appplayer entry of
 * playerPreferences, so a test must write it before pressing Play. Some checks read static fields
 * of the screens, which keep their values across the steps of one test.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvaria.meplayerib4k.M3uVod.M3uMoviesActivity;
import com.dalvaria.meplayerib4k.M3uVod.M3uTvSeriesActivity;
import com.matrix.store4k.R;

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

import panel.PanelServer;

/** The TV/tablet movie and series screens, worked from Home on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class VodBoxTest {
    /**
     * The application context is used both to start Home and to write and read the shared
     * preferences that the screens consult.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelServer panel;

    @Before
    public void setUp() {
        // Each test gets a fresh panel, and tearDown stops it.
        panel = AppDriver.startPanel();
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    /** Home with playlist `row` activated (0 Xtream, 1 M3U), then the tile pressed. */
    private AppDriver open(int row, String tile) {
        // Home is started with the playlist=yes extra, and the row is activated and loaded before
        // the tile is pressed.
        AppDriver app = AppDriver.start(new Intent(context, HomeActivity.class).putExtra("playlist", "yes"));
        app.click("server_list", row);
        app.waitLoaded();
        app.click(tile);
        return app;
    }

    /**
     * Builds each row view afresh from the adapter, with no recycled view, so the result covers
     * every adapter item and not only the rows on screen.
     */
    private static List<String> rows(AppDriver app, String list) {
        AdapterView<?> view = (AdapterView<?>) app.view(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, (android.view.ViewGroup) view);
            // Grid rows carry grid_title, and list rows fall back to label.
            TextView text = row.findViewById(R.id.grid_title) != null ? row.findViewById(R.id.grid_title) : row.findViewById(R.id.label);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private void player(String engine) {
        // commit writes synchronously, so the engine choice is stored before the next Play click
        // reads it.
        context.getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", engine).commit();
    }

    /** From the movie grid of MoviesOneActivity, opens the detail screen of grid row `row`. */
    private static void openDetail(AppDriver app, int row) {
        app.click("vod_chan_list", row);
        // Waits up to 10 s for the detail activity to become current.
        assertTrue(app.waitFor(() -> app.current() instanceof MoviesOneSingleActivity, 10000));
    }

    @Test
    public void xtreamGridCategoryAndFavouriteThatSurvivesReopening() {
        AppDriver app = open(0, "home_movies");
        assertTrue(app.current() instanceof MoviesOneActivity);
        // The Xtream category indices used below are 0 All, 1 Favourites, 2 History, 4 Comedy and
        // 5 Adult Movies.
        assertEquals(Arrays.asList("All", "Favourites", "History", "Action", "Comedy", "Adult Movies"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Movie A", "Movie B"), rows(app, "vod_chan_list"));

        // Index 4 is Comedy, whose only movie is Funny C. The grid refills in the background,
        // hence the wait.
        app.click("cat_list", 4);
        assertTrue(app.waitFor(() -> rows(app, "vod_chan_list").equals(Arrays.asList("Funny C")), 5000));

        app.longClick("vod_chan_list", 0);
        // The assert message is the dialog text itself, so a failure shows what the dialog said.
        assertTrue(text(app, "fav_text"), text(app, "fav_text").contains("Funny C"));
        app.click("dialog_okay");
        assertEquals(context.getString(R.string.added_to_favourites), ShadowToast.getTextOfLatestToast());

        // leave and come back in a new process: the favourite is read back from the store
        app.key("KEYCODE_BACK");
        assertTrue(app.current() instanceof HomeActivity);
        // Clearing the static list means the Favourites row (index 1) can only show Funny C if the
        // favourite is read back from storage.
        MoviesOneActivity.favourites = null;
        app.click("home_movies");
        app.click("cat_list", 1);
        assertEquals(Arrays.asList("Funny C"), rows(app, "vod_chan_list"));
    }

    @Test
    public void xtreamSearchSortAndAdultPin() {
        // The adult PIN is set to 4321 before the screen opens. A wrong PIN is typed first.
        context.getSharedPreferences("Preferences", 0).edit().putString("portalpass", "4321").commit();
        AppDriver app = open(0, "home_movies");

        app.click("sort_btn");
        // p5_checkbox turns the order into Movie B, Movie A and stores stb_sort_descending under
        // stb_sort_Pref_name.
        app.click("p5_checkbox");
        assertEquals(Arrays.asList("Movie B", "Movie A"), rows(app, "vod_chan_list"));
        assertEquals("stb_sort_descending", context.getSharedPreferences("stb_sort_Pref", 0).getString("stb_sort_Pref_name", ""));
        app.back();

        app.click("search_btn");
        // Upper-case LATE still finds Late Movie, so the search ignores case.
        app.type("search_et", "LATE");
        app.click("search_ok_button");
        assertEquals(Arrays.asList("Late Movie"), rows(app, "vod_chan_list"));

        // Index 5 is Adult Movies. A wrong PIN leaves the grid empty with an incorrect_pin toast,
        // and the right PIN shows its only movie.
        app.click("cat_list", 5);
        app.type("lock_et", "0000");
        app.click("lock_ok_button");
        assertEquals(context.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), rows(app, "vod_chan_list"));
        app.type("lock_et", "4321");
        app.click("lock_ok_button");
        assertEquals(Arrays.asList("Late Movie"), rows(app, "vod_chan_list"));
    }

    /** Leaves a player as a user does: Back (in the Ijk box player, until it asks, then confirming). */
    private static void exitPlayer(AppDriver app) {
        // Players other than Ijk close on a single Back.
        if (!(app.current() instanceof IjkBoxPlayerActivity)) {
            app.key("KEYCODE_BACK");
            return;
        }
        // Presses Back at most three times and stops as soon as the latest dialog is showing, then
        // confirms with exit_ok_button.
        for (int i = 0; i < 3 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            app.key("KEYCODE_BACK");
        }
        app.click("exit_ok_button");
    }

    @Test
    public void detailShowsVodInfoAndPlayStartsTheChosenEngine() {
        AppDriver app = open(0, "home_movies");
        // Row 1 is Movie B, whose stream is 202.
        openDetail(app, 1);
        assertEquals("Movie B", text(app, "movie_name_is"));
        assertEquals("Action", text(app, "genre"));
        assertEquals("Movie B, a sample movie of this panel.", text(app, "description"));
        assertEquals("00:10:00", text(app, "length"));
        // The rating bar shows 3 stars, within 0.01.
        assertEquals(3.0f, ((RatingBar) app.view("rating_bar")).getRating(), 0.01f);

        String url = panel.base() + "/movie/demo/demo/202.mp4";
        // Each pair maps an appplayer value to the activity class that Play must start, and all
        // three engines get the same stream URL.
        String[][] engines = {{"vodijkplayer", "IjkBoxPlayerActivity"}, {"vodexoplayer", "ExoMoviesMobilePlayerActivity"}, {"vodvlcplayer", "VlcM3uMoviesActivity"}};
        for (String[] engine : engines) {
            player(engine[0]);
            app.click("play_movie_button");
            // The last recorded intent is the one this Play click started.
            Intent started = app.started.get(app.started.size() - 1);
            assertEquals("com.dalvaria.meplayerib4k." + engine[1], started.getComponent().getClassName());
            assertEquals(url, started.getStringExtra("url"));
            exitPlayer(app);
        }
        // Play also puts the movie in the history
        app.click("back_btn");
        // Movie B was played three times, yet History (index 2) lists it once, so repeat plays add
        // no duplicate.
        app.click("cat_list", 2);
        assertEquals(Arrays.asList("Movie B"), rows(app, "vod_chan_list"));
    }

    @Test
    public void progressSavedByTheIjkPlayerShowsOnTheDetailScreen() {
        player("vodijkplayer");
        AppDriver app = open(0, "home_movies");
        openDetail(app, 0);
        app.click("play_movie_button");
        IjkBoxPlayerActivity ijk = (IjkBoxPlayerActivity) app.current();
        // Waits until the video has a length before moving the clock, so the 150 s advance is
        // measured against the 600 s movie.
        assertTrue(app.waitFor(() -> ijk.videoView.getDuration() > 0, 10000));
        app.advance(150000);
        app.key("KEYCODE_BACK");
        app.click("exit_ok_button");
        assertTrue(app.current() instanceof MoviesOneSingleActivity);
        // Row 0 is Movie A, stream 201, whose id the detail screen holds once the player returns.
        assertEquals("201", MoviesOneSingleActivity.savedStreamId);

        // the detail screen opened again shows a quarter watched (150 s of 600 s)
        app.click("back_btn");
        openDetail(app, 0);
        assertEquals(View.VISIBLE, app.view("movie_progress_layout").getVisibility());
        // 150000 ms of 600000 ms gives 25 percent.
        assertEquals(25, ((SeekBar) app.view("movie_progressBar")).getProgress());

        // watched to the end with ExoPlayer (the clip itself is 3 s long), the movie starts over next time
        player("vodexoplayer");
        app.click("play_movie_button");
        ExoMoviesMobilePlayerActivity exo = (ExoMoviesMobilePlayerActivity) app.current();
        // Waits up to 20 s for ExoPlayer to reach STATE_ENDED before leaving the player.
        assertTrue(app.waitFor(() -> exo.player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_ENDED, 20000));
        app.back();
        app.click("back_btn");
        openDetail(app, 0);
        // After a full watch the progress row is hidden again.
        assertEquals(View.GONE, app.view("movie_progress_layout").getVisibility());
    }

    @Test
    public void vlcPlayerSavesAndOffersToResume() {
        player("vodvlcplayer");
        AppDriver app = open(0, "home_movies");
        openDetail(app, 1);
        app.click("play_movie_button");
        VlcM3uMoviesActivity vlc = (VlcM3uMoviesActivity) app.current();
        assertTrue(app.waitFor(() -> vlc.mediaPlayer.isPlaying(), 10000));
        // the stream is asked for with the set-top box's browser agent
        assertTrue(panel.requests.contains("/movie/demo/demo/202.mp4 Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3"));
        app.advance(90000);
        app.back();
        // Back from VLC after 90 s records Movie B's stream id together with its grid index, 1.
        assertEquals("202", MoviesOneSingleActivity.savedStreamId);
        assertEquals(1, MoviesOneSingleActivity.savedMovieIndex);

        app.click("play_movie_button");
        VlcM3uMoviesActivity again = (VlcM3uMoviesActivity) app.current();
        // A second Play of the same movie waits for the resume dialog instead of starting at once.
        assertTrue(app.waitFor(() -> app.view("dialog_resume") != null, 10000));
        app.click("dialog_resume");
        long time = again.mediaPlayer.getTime();
        // Resume must land between 90000 ms and 90999 ms, the saved 90 s plus under a second.
        assertTrue(String.valueOf(time), time >= 90000 && time < 91000);
    }

    @Test
    public void ijkNextAndPreviousWalkTheMovieList() {
        player("vodijkplayer");
        AppDriver app = open(0, "home_movies");
        openDetail(app, 0);
        app.click("play_movie_button");
        assertEquals("Movie A", text(app, "player_vod_name"));

        app.click("next_icon");
        assertTrue(app.waitFor(() -> text(app, "player_vod_name").equals("Movie B"), 10000));
        // Next switches to Movie B's own stream URL, 202.
        assertEquals(panel.base() + "/movie/demo/demo/202.mp4", ((IjkBoxPlayerActivity) app.current()).streamUrl);
        app.click("next_icon");
        // The list holds two movies, so a second Next on Movie B changes nothing. A fixed idle
        // replaces a wait because no change is expected.
        app.idle(500);
        assertEquals("Movie B", text(app, "player_vod_name"));

        app.click("prev_icon");
        assertTrue(app.waitFor(() -> text(app, "player_vod_name").equals("Movie A"), 10000));

        // back on the detail screen, the first player's result (request code 99) shows the progress
        IjkBoxPlayerActivity ijk = (IjkBoxPlayerActivity) app.current();
        assertTrue(app.waitFor(() -> ijk.videoView.getDuration() > 0, 10000));
        app.advance(150000);
        // As in the earlier test, 150 s of 600 s shows as 25 on the detail screen.
        exitPlayer(app);
        assertTrue(app.current() instanceof MoviesOneSingleActivity);
        assertEquals(View.VISIBLE, app.view("movie_progress_layout").getVisibility());
        assertEquals(25, ((SeekBar) app.view("movie_progressBar")).getProgress());
    }

    @Test
    public void m3uMovieAndSeriesGroupsPlayTheEntryUrl() {
        AppDriver app = open(1, "home_movies");
        assertTrue(app.current() instanceof M3uMoviesActivity);
        // M3U categories have no All row, so Comedy is index 3 here.
        assertEquals(Arrays.asList("Favourites", "History", "Action", "Comedy", "Adult Movies"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Movie A", "Movie B"), rows(app, "vod_chan_list"));
        app.click("cat_list", 3);
        assertTrue(app.waitFor(() -> rows(app, "vod_chan_list").equals(Arrays.asList("Funny C")), 5000));
        player("vodvlcplayer");
        app.click("vod_chan_list", 0);
        Intent movie = app.started.get(app.started.size() - 1);
        assertEquals("com.dalvaria.meplayerib4k.VlcM3uMoviesActivity", movie.getComponent().getClassName());
        // Funny C plays its entry URL, stream 203.
        assertEquals(panel.base() + "/movie/demo/demo/203.mp4", movie.getStringExtra("url"));
        exitPlayer(app);
        // With the player gone, finishing the top screen and syncing leaves Home current, so the
        // series tile can be pressed.
        app.current().finish();
        app.sync();

        app.click("home_series");
        assertTrue(app.current() instanceof M3uTvSeriesActivity);
        assertEquals(Arrays.asList("Favourites", "History", "Drama", "Kids", "Adult Series"), rows(app, "cat_list"));
        // Episode rows read as show, season and episode code, then episode name.
        assertEquals("Show A S01E01 Opening Night", rows(app, "vod_chan_list").get(0));
        player("vodexoplayer");
        app.click("vod_chan_list", 0);
        Intent episode = app.started.get(app.started.size() - 1);
        assertEquals("com.dalvaria.meplayerib4k.ExoMoviesMobilePlayerActivity", episode.getComponent().getClassName());
        assertEquals(panel.base() + "/series/demo/demo/30111.mp4", episode.getStringExtra("url"));
        // The episode reaches the player with portal set to abnormal_series.
        assertEquals("abnormal_series", episode.getStringExtra("portal"));
    }

    @Test
    public void ijkFavouriteKeyMarksAnM3uMovieAndADeadStreamIsTold() {
        player("vodijkplayer");
        AppDriver app = open(1, "home_movies");
        app.click("vod_chan_list", 1);
        assertEquals("Movie B", text(app, "player_vod_name"));
        // The favourite key inside the player marks Movie B, and Favourites (index 0 on M3U) then
        // lists only it.
        app.click("movie_favourite");
        exitPlayer(app);
        app.click("cat_list", 0);
        assertEquals(Arrays.asList("Movie B"), rows(app, "vod_chan_list"));

        // the server gone, the player's onError leaves the error to the video widget, which tells it
        panel.stop();
        // With the panel stopped, the favourite still starts the Ijk player, and within 5 s an
        // AlertDialog shows the stream_error text.
        app.click("vod_chan_list", 0);
        assertTrue(app.current() instanceof IjkBoxPlayerActivity);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(context.getString(R.string.stream_error), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void ijkSeekBarDragSeeksToThatShareOfTheMovie() {
        player("vodijkplayer");
        AppDriver app = open(0, "home_movies");
        openDetail(app, 0);
        app.click("play_movie_button");
        IjkBoxPlayerActivity ijk = (IjkBoxPlayerActivity) app.current();
        assertTrue(app.waitFor(() -> ijk.videoView.getDuration() > 0, 10000));

        View bar = app.view("progressBar");
        // x is the horizontal centre of the track between the left and right padding, which is
        // half of the bar.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time act as a tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        app.sync();
        int position = ijk.videoView.getCurrentPosition();
        // Half of the 600000 ms movie is 300000 ms, and the range 295000 to 310000 allows a few
        // seconds either side.
        assertTrue(String.valueOf(position), position >= 295000 && position <= 310000);
    }
}
