/*
 * Drives the manage-categories screen end to end against a local panel that is started before each
 * test and stopped after it. Home is launched with the sample Xtream account, and then Settings,
 * row CATEGORIES and the send button open the screen. The helpers read each ListView's adapter for
 * names and per-row state. Blocking a row or a whole section is proved by launching Home again and
 * comparing AppData's category lists, because blocked names drop out only on the next catalogue
 * load. A TV run with an unreachable server message checks that live names still come from Home's
 * cache while movies and series stay empty.
 */
package com.dalvaria.meplayerib4k;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import java.util.List;

import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.store.LastPlayedStore;
import panel.PanelServer;

/** Home ▸ Settings ▸ Manage categories: blocking live, movie and series categories. */
@RunWith(RobolectricTestRunner.class)
public class HideCategoriesTest {
    /**
     * The same position serves both the click used on phone and tablet and the select used in TV
     * mode.
     */
    static final int CATEGORIES = 8; // row of settings_lv
    /**
     * Expected rows in list order for each section; tests address rows by index, so LIVE index 1
     * is Sports, MOVIES index 0 is Action and SERIES index 1 is Kids.
     */
    static final List<String> LIVE = asList("News", "Sports", "Adult XXX");
    static final List<String> MOVIES = asList("Action", "Comedy", "Adult Movies");
    static final List<String> SERIES = asList("Drama", "Kids", "Adult Series");

    /**
     * Stores built on this context, such as LastPlayedStore, read and write the same data the app
     * under test uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelServer panel;

    @Before
    public void startPanel() {
        // A fresh panel for each test; stopPanel stops it after each test, including failed ones.
        panel = AppDriver.startPanel();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Starts Home with the sample Xtream account active, so it loads the catalogue again. */
    private AppDriver home() {
        // Calling this again is how a test sees a block take effect, because the block store is
        // only applied when Home loads the catalogue.
        return AppDriver.startActive(panel.base() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
    }

    /** Settings ▸ Manage categories ▸ the button, then waits until the screen shows its lists. */
    private AppDriver openScreen(AppDriver app) {
        app.click("home_settings");
        // Opens the Manage categories entry; the send button on the next line then opens the list
        // screen.
        app.click("settings_lv", CATEGORIES);
        app.click("req_send_button");
        // The series list is waited for as the sign that the lists are filled, for up to 10
        // seconds; the wait's result is not asserted here, so a timeout shows up in the next list
        // assertion.
        app.waitFor(() -> ((ListView) app.view("tvseries_list_is")).getAdapter() != null, 10000);
        return app;
    }

    private static ListView list(AppDriver app, String name) {
        return (ListView) app.view(name);
    }

    /** The names a list shows. */
    private static List<String> names(AppDriver app, String name) {
        // Reads the adapter's items, not the visible rows, so rows scrolled off screen are counted
        // too.
        ListAdapter adapter = list(app, name).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast assumes the category adapters hold plain String names.
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /** A row as the list builds it now (its state read from the block store). */
    private static View row(AppDriver app, String name, int row) {
        ListView list = list(app, name);
        // Passing a null convertView forces a newly built row, so its checkbox or picture reflects
        // the block store now rather than a recycled view.
        return list.getAdapter().getView(row, null, list);
    }

    private static boolean allowed(AppDriver app, String name, int row) {
        // Checked means the category is allowed and unchecked means it is blocked.
        return ((CheckBox) row(app, name, row).findViewById(R.id.cat_checkbox)).isChecked();
    }

    private static String picture(AppDriver app, String name, int row) {
        // The lock picture's content description reads "allowit" or "lockit" in the phone test.
        return row(app, name, row).findViewById(R.id.cat_img).getContentDescription().toString();
    }

    private static boolean checked(AppDriver app, String name) {
        // Section header checkbox, which is checked only while no row in its section is blocked.
        return ((CheckBox) app.view(name)).isChecked();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowBlocksACategoryFromTheNextLoadAndUnblocksIt() {
        // Stores a last-played live channel so the test can show that leaving the screen clears
        // it.
        new LastPlayedStore(context).save("1", "News", "News One");
        AppDriver app = openScreen(home());
        // The sw600dp qualifier yields HideCatActivity; the phone test gets HideMobileCatActivity
        // instead.
        assertEquals(HideCatActivity.class, app.current().getClass());
        assertEquals(LIVE, names(app, "tv_list_is"));
        assertEquals(MOVIES, names(app, "movies_list_is"));
        assertEquals(SERIES, names(app, "tvseries_list_is"));
        // Row 1 is Sports, and nothing is blocked yet.
        assertTrue(allowed(app, "tv_list_is", 1));
        assertTrue(checked(app, "cat_tv_checkbox"));
        // The player's connecting indicator is hidden once the lists are shown.
        assertEquals(View.GONE, app.view("connecting_indicator_player").getVisibility());

        // A row click toggles the block and announces it in a toast.
        app.click("tv_list_is", 1);
        assertEquals("Sports category is blocked.", ShadowToast.getTextOfLatestToast());
        assertFalse(allowed(app, "tv_list_is", 1));
        assertFalse("a blocked row clears its header", checked(app, "cat_tv_checkbox"));
        // Blocks Action without asserting anything here; its absence is checked after the reload,
        // where the movie list lacks Action.
        app.click("movies_list_is", 0);
        // Back shows the restart toast and forgets the stored last channel.
        app.key("KEYCODE_BACK");
        assertEquals("Please Restart Application To Update Changes...", ShadowToast.getTextOfLatestToast());
        assertFalse("leaving the screen forgets the last channel", new LastPlayedStore(context).isAvailable());

        app = home();
        // Live names follow Favourite and History without the blocked Sports; movie categories
        // follow All, Favourites and History without Action.
        assertEquals(asList("Favourite", "History", "News", "Adult XXX"), AppData.categoryNames());
        assertEquals(asList("All", "Favourites", "History", "Comedy", "Adult Movies"), AppData.getCategories());

        // the screen still lists the blocked category (from Home's cache of every live name)
        openScreen(app);
        assertEquals(LIVE, names(app, "tv_list_is"));
        // The block is still in force when the screen opens again, so both the row and its header
        // stay unchecked.
        assertFalse(allowed(app, "tv_list_is", 1));
        assertFalse(checked(app, "cat_tv_checkbox"));
        app.click("tv_list_is", 1);
        // A second click on the same row lifts the block.
        assertEquals("Sports category is unblocked.", ShadowToast.getTextOfLatestToast());
        home();
        // After another reload Sports is back in its original position between News and Adult XXX.
        assertEquals(asList("Favourite", "History", "News", "Sports", "Adult XXX"), AppData.categoryNames());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHeaderBlocksAndUnblocksAWholeSection() {
        AppDriver app = openScreen(home());
        // The header click blocks every series row at once; the connecting indicator is waited for
        // because the change completes asynchronously.
        app.click("man_series_cat_layout");
        assertTrue(app.waitFor(() -> app.view("connecting_indicator").getVisibility() == View.GONE, 5000));
        assertFalse(checked(app, "cat_series_checkbox"));
        // Each of the three series rows must now be unchecked.
        for (int i = 0; i < SERIES.size(); i++) {
            assertFalse(SERIES.get(i), allowed(app, "tvseries_list_is", i));
        }
        // Blocking a section leaves the other sections unchanged.
        assertTrue(allowed(app, "movies_list_is", 0));

        AppDriver again = home();
        // With every series category blocked, only the three fixed entries remain after the
        // reload.
        assertEquals(asList("All", "Favourites", "History"), AppData.categories());
        // Movies keep all three of their categories because nothing was blocked there.
        assertEquals(asList("All", "Favourites", "History", "Action", "Comedy", "Adult Movies"), AppData.getCategories());

        openScreen(again);
        assertFalse("a section with blocks opens unchecked", checked(again, "cat_series_checkbox"));
        assertTrue(checked(again, "cat_vod_checkbox"));
        // Clicking the header of a blocked section unblocks all of its rows, including Adult
        // Series at row 2.
        again.click("man_series_cat_layout");
        assertTrue(checked(again, "cat_series_checkbox"));
        assertTrue(allowed(again, "tvseries_list_is", 2));
        home();
        // After reloading, every series name is listed again.
        assertEquals(asList("All", "Favourites", "History", "Drama", "Kids", "Adult Series"), AppData.categories());
    }

    @Test
    public void phoneLockPictureBlocksACategoryFromTheNextLoad() {
        AppDriver app = openScreen(home());
        // Without sw600dp or TV mode the phone screen, HideMobileCatActivity, is opened.
        assertEquals(HideMobileCatActivity.class, app.current().getClass());
        assertEquals(LIVE, names(app, "tv_list_is"));
        assertEquals(MOVIES, names(app, "movies_list_is"));
        assertEquals(SERIES, names(app, "tvseries_list_is"));
        // Confirms row 1 of the series list is Kids before its picture is checked.
        assertEquals("Kids", ((android.widget.TextView) row(app, "tvseries_list_is", 1).findViewById(R.id.cat_name)).getText().toString());
        assertEquals("allowit", picture(app, "tvseries_list_is", 1));

        // On the phone a row click switches the picture from "allowit" to "lockit" in place.
        app.click("tvseries_list_is", 1);
        assertEquals("Kids category is blocked.", ShadowToast.getTextOfLatestToast());
        assertEquals("lockit", picture(app, "tvseries_list_is", 1));

        app = home();
        // Kids is missing from the series categories after the reload, and Drama and Adult Series
        // keep their order.
        assertEquals(asList("All", "Favourites", "History", "Drama", "Adult Series"), AppData.categories());

        openScreen(app);
        // The lock picture is read back from the block store when the screen reopens.
        assertEquals("lockit", picture(app, "tvseries_list_is", 1));
        app.click("tvseries_list_is", 1);
        assertEquals("Kids category is unblocked.", ShadowToast.getTextOfLatestToast());
        assertEquals("allowit", picture(app, "tvseries_list_is", 1));
    }

    @Test
    public void tvWithThePanelDownShowsTheCachedLiveCategories() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV mode makes Home and the settings pick their TV layouts.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppDriver app = home();
        app.click("home_settings");
        // In TV mode the settings row is selected rather than clicked before the send button.
        app.select("settings_lv", CATEGORIES);
        // Points the server message at a local port before the screen opens, so its own catalogue
        // fetch cannot succeed.
        AppConfig.serverMessage = "http://127.0.0.1:9";
        app.click("req_send_button");
        // Unlike openScreen, this wait's result is asserted.
        assertTrue(app.waitFor(() -> list(app, "tvseries_list_is").getAdapter() != null, 10000));
        assertEquals(HideCatActivity.class, app.current().getClass());
        // Live names still appear because they come from Home's cache of every live name, not from
        // the failed fetch.
        assertEquals(LIVE, names(app, "tv_list_is"));
        // Movies and series have no cache, so both lists are empty.
        assertTrue(names(app, "movies_list_is").isEmpty());
        assertTrue(names(app, "tvseries_list_is").isEmpty());
        assertEquals(View.VISIBLE, app.view("man_tv_cat_layout").getVisibility());
        assertEquals(View.GONE, app.view("connecting_indicator_player").getVisibility());
    }
}
