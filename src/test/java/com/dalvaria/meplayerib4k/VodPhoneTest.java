/*
 * Robolectric tests for the phone movie and series screens, driven through AppDriver against a
 * PanelServer that is started before and stopped after each test. Xtream tests start the app
 * active on the panel's get.php playlist URL, and M3U tests on its playlist.m3u, before pressing a
 * Home tile. Helpers read adapter rows by title, wait for lists filled in the background, take the
 * intent of the last started activity and close the top screen. The engine is chosen by writing
 * appplayer into playerPreferences before Play. Watch progress is checked through
 * WatchProgressStore, which is keyed by movie title.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvaria.meplayerib4k.M3uVod.M3uMoviesMobileActivity;
import com.dalvaria.meplayerib4k.M3uVod.M3uTvSeriesMobileActivity;
import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.storage.WatchProgressStore;
import panel.PanelServer;

/** Movies and series on a phone: Home ▸ Movies/Series, the detail screen and the Ijk player. */
@RunWith(RobolectricTestRunner.class)
public class VodPhoneTest {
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

    private AppDriver openXtream(String tile) {
        // This is the Xtream playlist URL with the demo credentials, type m3u_plus and ts output.
        AppDriver app = AppDriver.startActive(panel.base() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
        app.click(tile);
        return app;
    }

    private AppDriver openM3u(String tile) {
        AppDriver app = AppDriver.startActive(panel.base() + "/playlist.m3u");
        app.click(tile);
        return app;
    }

    private void engine(String choice) {
        context.getSharedPreferences("playerPreferences", Context.MODE_PRIVATE).edit().putString("appplayer", choice).commit();
    }

    /** The titles a grid or list shows, row by row. */
    private static List<String> rows(AppDriver app, String name) {
        AdapterView<?> list = (AdapterView<?>) app.view(name);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (android.view.ViewGroup) list);
            TextView title = row.findViewById(R.id.grid_title);
            // Uses grid_title where the row has one, and label otherwise.
            rows.add((title != null ? title : (TextView) row.findViewById(R.id.label)).getText().toString());
        }
        return rows;
    }

    /** Clicks a row and waits for the list the screen fills in the background. */
    private static void pick(AppDriver app, int row, String... expected) {
        app.click("cat_list", row);
        // The boolean from waitFor is ignored, so on a timeout the assertEquals below reports the
        // rows actually shown.
        app.waitFor(() -> rows(app, "vod_chan_list").equals(Arrays.asList(expected)), 5000);
        assertEquals(Arrays.asList(expected), rows(app, "vod_chan_list"));
    }

    private static String text(AppDriver app, String name) {
        return ((TextView) app.view(name)).getText().toString();
    }

    private static Intent lastStarted(AppDriver app) {
        // The last element of app.started is the most recent activity start.
        return app.started.get(app.started.size() - 1);
    }

    private static void closeTop(AppDriver app) {
        // Finishes the top activity and syncs, so the screen below is current before the next
        // step.
        app.current().finish();
        app.sync();
    }

    private static void openDetail(AppDriver app, int row) {
        app.click("vod_chan_list", row);
        // Waits up to 5 s for the detail activity.
        assertTrue(app.waitFor(() -> app.current() instanceof MoviesM3uDetailActivity, 5000));
    }

    @Test
    public void xtreamMoviesBrowseFavouriteSearchSortAndPin() {
        AppDriver app = openXtream("home_movies");
        assertTrue(app.current() instanceof MoviesMobileActivity);
        assertEquals(Arrays.asList("All", "Favourites", "History", "Action", "Comedy", "Adult Movies"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Movie A", "Movie B"), rows(app, "vod_chan_list"));
        // Index 4 is Comedy, which holds Funny C alone, and the counter then reads 0 / 1.
        pick(app, 4, "Funny C");
        assertEquals("0 / 1", text(app, "channels_count"));

        app.longClick("vod_chan_list", 0);
        assertEquals("Do you want to add Funny C to favourites?", text(app, "fav_text"));
        app.click("dialog_okay");
        assertEquals(context.getString(R.string.added_to_favourites), ShadowToast.getTextOfLatestToast());
        // Index 1 is Favourites, which now holds the movie just added.
        pick(app, 1, "Funny C");

        app.type("search_et", "movie");
        app.click("movie_drama_search_button");
        // Lower-case movie matches all three titles, so the search ignores case.
        assertEquals(Arrays.asList("Movie A", "Movie B", "Late Movie"), rows(app, "vod_chan_list"));
        app.click("sort_btn");
        app.click("p5_checkbox");
        // p5_checkbox gives the order Movie B, Movie A, Late Movie.
        assertEquals(Arrays.asList("Movie B", "Movie A", "Late Movie"), rows(app, "vod_chan_list"));
        // Latest: Late Movie came at 12:30 on Movie B's day (09:33, UTC), an hour a 12-hour pattern reads as 0
        app.click("p2_checkbox");
        assertEquals(Arrays.asList("Late Movie", "Movie B", "Movie A"), rows(app, "vod_chan_list"));
        // Rating, highest first: Late Movie's 10 ranks above 7.5 and 6.1
        app.click("p3_checkbox");
        assertEquals(Arrays.asList("Late Movie", "Movie A", "Movie B"), rows(app, "vod_chan_list"));
        app.back();

        app.click("cat_list", 5);
        // Index 5 is Adult Movies. 1234 is refused with incorrect_pin and an empty grid, and the
        // second PIN is accepted and shows Late Movie.
        app.type("lock_et", "1234");
        app.click("lock_ok_button");
        assertEquals(context.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), rows(app, "vod_chan_list"));
        app.type("lock_et", "0000");
        app.click("lock_ok_button");
        assertEquals(Arrays.asList("Late Movie"), rows(app, "vod_chan_list"));
    }

    @Test
    public void detailShowsTheMovieInfoAndPlaysWithTheChosenEngine() {
        AppDriver app = openXtream("home_movies");
        // Row 1 is Movie B, whose stream is 202.
        openDetail(app, 1);
        assertEquals("Movie B", text(app, "movie_name_is"));
        assertEquals("Action", text(app, "genre"));
        // On the phone the rating is shown as text rather than as stars.
        assertEquals("6.1", text(app, "rating"));
        assertEquals("00:10:00", text(app, "length"));
        assertEquals("Movie B, a sample movie of this panel.", text(app, "description"));

        String url = panel.base() + "/movie/demo/demo/202.mp4";
        // Only ExoPlayer and VLC are covered here, because the Ijk player is exercised in the next
        // test.
        String[][] engines = {{"vodexoplayer", "ExoMoviesMobilePlayerActivity"}, {"vodvlcplayer", "VlcM3uMoviesActivity"}};
        for (String[] engine : engines) {
            engine(engine[0]);
            app.click("play_movie_button");
            assertEquals("com.dalvaria.meplayerib4k." + engine[1], lastStarted(app).getComponent().getClassName());
            assertEquals(url, lastStarted(app).getStringExtra("url"));
            closeTop(app);
        }
        // Play put it in History
        closeTop(app);
        pick(app, 2, "Movie B");
    }

    @Test
    public void ijkPlayerSavesThePositionOnBackAndOffersToResume() {
        engine("vodijkplayer");
        AppDriver app = openXtream("home_movies");
        openDetail(app, 0);
        app.click("play_movie_button");
        Activity player = app.current();
        assertTrue(player instanceof IjkMoviesMobilePlayerActivity);
        assertEquals(panel.base() + "/movie/demo/demo/201.mp4", player.getIntent().getStringExtra("url"));
        // The 10:00 label means the 600000 ms length is known before the clock moves.
        assertTrue(app.waitFor(() -> "10:00".equals(text(app, "songTotalDurationLabel")), 5000));

        app.advance(90000);
        app.key("KEYCODE_BACK");
        assertTrue(app.current() instanceof MoviesM3uDetailActivity);
        WatchProgressStore progress = new WatchProgressStore(context);
        // The position is stored as a string keyed by title. The 90 s advance must save a value
        // from 90000 up to 94999.
        long saved = Long.parseLong(progress.getPosition("Movie A"));
        assertTrue(String.valueOf(saved), saved >= 90000 && saved < 95000);
        assertEquals("600000", progress.getDuration("Movie A"));

        app.click("play_movie_button");
        // Playing again raises the resume dialog, and resuming must start at or past the saved
        // position.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        app.click("dialog_resume");
        IjkMoviesMobilePlayerActivity resumed = (IjkMoviesMobilePlayerActivity) app.current();
        assertTrue(resumed.videoView.getCurrentPosition() >= saved);

        // Back in the last minute forgets the position: the movie starts over next time
        app.advance(460000);
        // 90 s plus 460 s puts the position near 550 s, which lies within the final 60 s of the
        // 600 s movie, so the key is removed.
        app.key("KEYCODE_BACK");
        assertFalse(progress.getKeys().contains("Movie A"));
    }

    @Test
    public void playersTellAStreamTheServerNoLongerAnswers() {
        AppDriver app = openXtream("home_movies");
        openDetail(app, 0);
        // The panel is stopped after the detail screen has loaded, so only the stream request
        // fails.
        panel.stop();

        engine("vodijkplayer");
        app.click("play_movie_button");
        // The Ijk player reports this exact offline toast, while VLC uses stream_error.
        assertTrue(app.waitFor(() -> "This stream is currently offline. It will be back soon".equals(ShadowToast.getTextOfLatestToast()), 5000));
        closeTop(app);

        engine("vodvlcplayer");
        app.click("play_movie_button");
        assertTrue(app.current() instanceof VlcM3uMoviesActivity);
        assertTrue(app.waitFor(() -> context.getString(R.string.stream_error).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void m3uMoviesAndSeriesPlayTheirEntriesAndKeepFavouritesAndHistory() {
        engine("vodijkplayer");
        AppDriver app = openM3u("home_movies");
        assertTrue(app.current() instanceof M3uMoviesMobileActivity);
        assertEquals(Arrays.asList("Favourites", "History", "Action", "Comedy", "Adult Movies"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Movie A", "Movie B"), rows(app, "vod_chan_list"));
        app.click("vod_chan_list", 1);
        // Movie B's entry URL ends in 202, and the Ijk engine chosen above starts.
        assertEquals(panel.base() + "/movie/demo/demo/202.mp4", lastStarted(app).getStringExtra("url"));
        assertTrue(app.current() instanceof IjkMoviesMobilePlayerActivity);
        closeTop(app);
        // Row 0 is Movie A. After it is confirmed, Favourites (0) holds Movie A and History (1)
        // holds the Movie B just played.
        app.longClick("vod_chan_list", 0);
        app.click("dialog_okay");
        pick(app, 0, "Movie A");
        pick(app, 1, "Movie B");

        closeTop(app);
        app.click("home_series");
        assertTrue(app.current() instanceof M3uTvSeriesMobileActivity);
        assertEquals(Arrays.asList("Favourites", "History", "Drama", "Kids", "Adult Series"), rows(app, "cat_list"));
        assertEquals(Arrays.asList("Show A S01E01 Opening Night", "Show A S01E02 The Projector", "Show A S02E01 Encore"), rows(app, "vod_chan_list"));
        // Row 2 is the third episode, S02E01, stream 30121, sent with vodOrSeries set to series.
        app.click("vod_chan_list", 2);
        Intent episode = lastStarted(app);
        assertEquals("com.dalvaria.meplayerib4k.IjkMoviesMobilePlayerActivity", episode.getComponent().getClassName());
        assertEquals(panel.base() + "/series/demo/demo/30121.mp4", episode.getStringExtra("url"));
        assertEquals("series", episode.getStringExtra("vodOrSeries"));
        closeTop(app);
        // History (index 1) now lists the episode that was played.
        pick(app, 1, "Show A S02E01 Encore");
    }
}
