/*
 * Works the settings screen through Home, with the sample M3U playlist from a local panel, opening
 * each page by its row in settings_lv. Each test checks what a page shows, what it writes to
 * shared preferences or AppConfig, and which intents it starts. The panel and the static AppConfig
 * fields are reset before every test, because static state lasts from one test to the next. Timed
 * steps such as the network check and the cache dialog are run by moving the main looper's clock
 * forward in pass(), not by sleeping.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

import app.settings.AppConfig;
import app.settings.core.storage.EpisodeInfoStore;
import app.settings.db.CacheCleaner;
import app.settings.storage.FavouritesStore;
import app.settings.storage.HistoryStore;
import app.settings.storage.WatchProgressStore;
import app.settings.store.LastPlayedStore;
import panel.PanelServer;

/** The settings hub, Home ▸ Settings, worked page by page as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    // rows of settings_lv
    static final int NETWORK = 0, PARENTAL = 1, UPDATE = 2, MAIN_SCREEN = 3, LIVE_SCREEN = 4, LANGUAGE = 5,
            APP_INFO = 6, CLEAR_CACHE = 7, CATEGORIES = 8, LIVE_PLAYER = 9, VOD_PLAYER = 10, WALLPAPER = 11,
            CONTENT = 12, LIVE_TV_TYPE = 13, AUTO_BOOT = 14, SYSTEM = 15;

    /**
     * The Robolectric application, used for shared preferences, system services, files and
     * broadcasts.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private static PanelServer panel;

    @Before
    public void reset() {
        // statics outlive a test in Robolectric's sandbox
        AppConfig.parentPassword = "0000";
        // The panel is started before the update URL is set, and a new server is started for each
        // test.
        panel = AppDriver.startPanel();
        // Unless a test points this at the panel, the update page's check does not reach the
        // panel's update endpoint.
        AppConfig.updateRequestUrl = "http://127.0.0.1:9/iptv/update/updaterequest2/";
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Home with the sample M3U playlist active. */
    private static AppDriver home() {
        // Each call starts a new Home, which is how the tests check that a saved setting is read
        // again on the next start.
        return AppDriver.startActive(panel.base() + "/playlist.m3u");
    }

    private static AppDriver openSettings() {
        AppDriver app = home();
        app.click("home_settings");
        // Every page test goes through this check, so a Home tile that opened some other screen
        // fails here first.
        assertEquals(SettingActivity.class, app.current().getClass());
        return app;
    }

    private static AppDriver openPage(int row) {
        AppDriver app = openSettings();
        // Row indexes follow the constants above; the tests read the page's views right after the
        // click, so the page is shown beside the list without leaving the screen.
        app.click("settings_lv", row);
        return app;
    }

    private String pref(String file, String key) {
        // Returns null when the file has no such key.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private static boolean checked(AppDriver app, String id) {
        return ((CheckBox) app.view(id)).isChecked();
    }

    /** Lets ms of the app's clock pass (its timers), however busy the machine is. */
    private static void pass(AppDriver app, long ms) {
        // idleFor moves the main looper's clock forward and runs every delayed task due within
        // that span, so a 2 s or 3 s timer fires without the test waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.sync();
    }

    private static Intent lastStarted(AppDriver app) {
        // The newest intent the app has started; the list must not be empty, or get(-1) throws.
        return app.started.get(app.started.size() - 1);
    }

    @Test
    public void networkPageShowsConnectionAndOpensWifiSettings() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set as the active one before the screen opens, so the page
        // reads Connected and Wi-Fi from it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        AppDriver app = openSettings();
        // the network page is the one shown first
        assertEquals(16, ((ListView) app.view("settings_lv")).getCount());
        assertEquals("Network", text(app, "current_option"));
        assertEquals("Connected", text(app, "net_status"));
        assertEquals("Wi-Fi", text(app, "net_type"));

        // the cable is pulled; "Check" waits 2 s with a spinner, then tells
        shadowOf(cm).clearAllNetworks();
        // With no active network the page's check has to report Not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.click("check_network_btn");
        // While the check waits, the spinner shows and the old status is hidden, not removed.
        assertEquals(View.VISIBLE, app.view("main_progress").getVisibility());
        assertEquals(View.INVISIBLE, app.view("net_status").getVisibility());
        // 2100 ms is just past the 2 s wait, so the result is shown by now.
        pass(app, 2100);
        assertEquals(View.GONE, app.view("main_progress").getVisibility());
        assertEquals("Not connected", text(app, "net_status"));

        app.click("open_network_btn");
        // The Wi-Fi button only starts the system's Wi-Fi settings action and does not test the
        // network itself.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, lastStarted(app).getAction());
    }

    @Test
    public void parentalPinChangeRefusesEmptyAndWrongAndKeepsTheRightOne() {
        AppDriver app = openPage(PARENTAL);
        // The new PIN field is left empty, which gives the empty-field message before the old PIN
        // is checked.
        app.type("parent_pass_et", "0000");
        app.click("req_send_button");
        assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());

        app.type("parent_pass_et", "1111");
        app.type("new_pass_et", "4321");
        app.click("req_send_button");
        assertEquals("Enter the correct parent password", ShadowToast.getTextOfLatestToast());
        // A wrong old PIN leaves the in-memory PIN as it was.
        assertEquals("0000", AppConfig.parentPassword);

        app.type("parent_pass_et", "0000");
        app.type("new_pass_et", "4321");
        app.click("req_send_button");
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("4321", AppConfig.parentPassword);
        // A correct change updates both the static field and the portalpass key that the next
        // start reads.
        assertEquals("4321", pref("Preferences", "portalpass"));

        // the next start reads the saved PIN back
        AppConfig.parentPassword = "0000";
        // Home's start alone loads the saved PIN back into AppConfig.
        home();
        assertEquals("4321", AppConfig.parentPassword);
    }

    @Test
    public void updateCheckFindsNewerVersionDownloadsAndInstallsIt() throws Exception {
        // Only this test and the next point the check at the panel.
        AppConfig.updateRequestUrl = panel.base() + "/iptv/update/updaterequest2/";
        AppDriver app = openPage(UPDATE);
        // The version text comes from the package's versionName, 1.0 here.
        assertEquals("Application version: 1.0", text(app, "appversioninfo"));
        // The result arrives after the panel answers, so it is polled.
        assertTrue(app.waitFor(() -> text(app, "update_checking_text").equals("An update is available"), 20000));
        assertEquals(View.VISIBLE, app.view("getupdate_button").getVisibility());
        assertEquals(View.GONE, app.view("update_loadinglayout").getVisibility());

        app.click("getupdate_button");
        // The install intent is started only after the download has finished, hence the wait.
        assertTrue(app.waitFor(() -> Intent.ACTION_VIEW.equals(lastStarted(app).getAction()), 20000));
        Intent install = lastStarted(app);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through a content URI under the app's provider authority.
        assertEquals("com.matrix.store4k.provider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "download/app.apk");
        // The saved file must match the panel's app.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(panel.data, "app.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void updateCheckSaysNoUpdateWhenCurrentOrServerUnreachable() {
        AppConfig.updateRequestUrl = panel.base() + "/iptv/update/updaterequest2/";
        // the installed version is the one the server offers
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0";
        AppDriver app = openPage(UPDATE);
        assertTrue(app.waitFor(() -> text(app, "update_checking_text").equals("No update available"), 20000));
        assertEquals(View.GONE, app.view("getupdate_button").getVisibility());
        // the server is gone: the page does not stay "checking"
        AppConfig.updateRequestUrl = "http://127.0.0.1:9/iptv/update/updaterequest2/";
        // A second opening of the page runs the check again with the changed address.
        AppDriver gone = openPage(UPDATE);
        assertTrue(gone.waitFor(() -> text(gone, "update_checking_text").equals("No update available"), 20000));
    }

    @Test
    public void homeStyleChangesHomeLayout() {
        AppDriver app = openPage(MAIN_SCREEN);
        // Grid is the style checked by default.
        assertTrue(checked(app, "grid_checkbox"));
        app.click("italic_checkbox");
        assertEquals("stbmainscreenitalic", pref("MainScreenPreferences", "stbmainscreen"));
        // The checkboxes act as one choice: picking italic unchecks grid.
        assertFalse(checked(app, "grid_checkbox"));
        assertEquals("Please restart the app to apply the changes", ShadowToast.getTextOfLatestToast());

        AppDriver home = home();
        // The italic style shows as a rotation of the tiles on the next Home start.
        assertNotEquals(0f, home.view("home_tiles").getRotation(), 0f);
    }

    @Test
    public void wallpaperPickShowsOnHome() {
        AppDriver app = openPage(WALLPAPER);
        app.click("bg_main5");
        // The fifth wallpaper tile is stored as back115.
        assertEquals("back115", pref("backgroundPref", "newbackgroundis"));
        assertEquals("You have changed the main screen wallpaper", ShadowToast.getTextOfLatestToast());

        AppDriver home = home();
        // Glide decodes the picture off the main thread
        assertTrue(home.waitFor(() -> home.view("top_relative_layout").getBackground() instanceof BitmapDrawable, 20000));
        // The background is read only after the wait shows it is a bitmap, so the cast cannot
        // fail.
        BitmapDrawable background = (BitmapDrawable) home.view("top_relative_layout").getBackground();
        // back115 is a solid (30, 30, 30)
        assertEquals(0xFF1E1E1E, background.getBitmap().getPixel(0, 0));
    }

    @Test
    public void playerEnginesAreSavedAndShownAgain() {
        AppDriver app = openPage(LIVE_PLAYER);
        // Exo is the live engine checked by default.
        assertTrue(checked(app, "exo_player_checkbox"));
        app.click("vlc_player_checkbox");
        assertEquals("livevlcplayer1", pref("liveplayerPreferences1", "liveappplayer1"));
        // Picking VLC stores it and unchecks Exo, as one choice.
        assertFalse(checked(app, "exo_player_checkbox"));

        app.click("settings_lv", VOD_PLAYER);
        // The VOD page keeps its own stored choice, still Exo after the live change.
        assertTrue(checked(app, "exo_player_checkbox"));
        app.click("android_player_checkbox");
        assertEquals("vodijkplayer", pref("playerPreferences", "appplayer"));

        app.click("settings_lv", LIVE_PLAYER);
        // Going back to each page shows the saved choice again.
        assertTrue(checked(app, "vlc_player_checkbox"));
        app.click("settings_lv", VOD_PLAYER);
        assertTrue(checked(app, "android_player_checkbox"));
        assertFalse(checked(app, "exo_player_checkbox"));
    }

    @Test
    public void contentStrategyLiveScreenAndLiveTvTypeAreSavedAndShownAgain() {
        AppDriver app = openPage(CONTENT);
        // On the content page the second choice is checked by default; the first stores
        // loadonruntime.
        assertTrue(checked(app, "p2_checkbox"));
        app.click("p1_checkbox");
        assertEquals("loadonruntime", pref("sortContentPreferences", "contenttype"));

        app.click("settings_lv", LIVE_SCREEN);
        assertTrue(checked(app, "general_checkbox"));
        app.click("lite_checkbox");
        assertEquals("Livescreenclassic", pref("LiveScreenPreferences", "Livemainscreen"));

        app.click("settings_lv", LIVE_TV_TYPE);
        // The p1 and p2 ids are reused on other pages, so each checkbox is read with the page
        // open.
        assertTrue(checked(app, "p1_checkbox"));
        app.click("p2_checkbox");
        assertEquals("ltt_set_modern", pref("ltt_pref_file", "ltt_key"));

        // Each page reloads its stored choice when it opens again.
        app.click("settings_lv", CONTENT);
        assertTrue(checked(app, "p1_checkbox"));
        assertFalse(checked(app, "p2_checkbox"));
        app.click("settings_lv", LIVE_SCREEN);
        assertTrue(checked(app, "lite_checkbox"));
        assertFalse(checked(app, "general_checkbox"));
        app.click("settings_lv", LIVE_TV_TYPE);
        assertTrue(checked(app, "p2_checkbox"));
    }

    @Test
    public void checkedChoiceStaysCheckedWhenPickedAgain() {
        AppDriver app = openPage(LIVE_TV_TYPE);
        assertTrue(checked(app, "p1_checkbox"));
        // A click on the checked choice does not uncheck it and writes its value again.
        app.click("p1_checkbox");
        assertTrue(checked(app, "p1_checkbox"));
        assertEquals("ltt_set_normal", pref("ltt_pref_file", "ltt_key"));
    }

    @Test
    public void autoBootStartsHomeOnlyWhenOn() {
        AppDriver app = openPage(AUTO_BOOT);
        // Neither option is checked until the user picks one.
        assertFalse(checked(app, "p1_checkbox"));
        assertFalse(checked(app, "p2_checkbox"));
        app.click("p1_checkbox");
        assertEquals("setyes", pref("setautobootoption", "currentbootornot"));

        int before = app.started.size();
        // The boot broadcast goes through the app's receiver, which reads the stored setting.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sync();
        assertEquals(before + 1, app.started.size());
        Intent start = lastStarted(app);
        assertEquals(HomeActivity.class.getName(), start.getComponent().getClassName());
        // A start from a receiver is outside any activity, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Back leaves the started Home, so the settings page is current again for the next click.
        app.back();
        app.click("p2_checkbox");
        assertEquals("setno", pref("setautobootoption", "currentbootornot"));
        before = app.started.size();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sync();
        // With setno stored, the same broadcast starts nothing.
        assertEquals(before, app.started.size());
    }

    @Test
    public void languagePickAppliesAtOnce() {
        AppDriver app = openPage(LANGUAGE);
        // Row 2 of the language list stores de.
        app.click("language_list", 2);
        assertEquals("de", pref("stblanguagepref", "stblanguageis"));
        assertEquals("Einstellungen", text(app, "settings_text"));
        // The settings list's own rows are drawn again in the new language without the app
        // restarting.
        assertEquals("Netzwerk", ((TextView) ((ListView) app.view("settings_lv")).getAdapter().getView(NETWORK, null, null)).getText().toString());

        app.click("settings_lv", LANGUAGE);
        app.click("language_list", 1);
        assertEquals("الإعدادات", text(app, "settings_text"));
        // Arabic also flips the layout direction to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.view("settings_text").getLayoutDirection());

        // a screen opened afterwards speaks it
        app.back();
        app.click("home_movies");
        // The movies screen opened afterwards shows its sort button in Arabic.
        assertEquals("ترتيب", text(app, "sort_btn"));

        app.back();
        app.click("home_settings");
        app.click("settings_lv", LANGUAGE);
        app.click("language_list", 0);
        assertEquals("Settings", text(app, "settings_text"));
        // Row 0 brings back English and left-to-right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, app.view("settings_text").getLayoutDirection());
    }

    @Test
    public void clearCacheEmptiesWhatItNames() throws Exception {
        // Each of these files gets a dummy key, which the clear button must remove.
        String[] files = {"sortContentPreferences", "LiveScreenPreferences", "Preferences", "StbHwPreferences",
                "livetvPreferences", "vodPreferences", "liveplayerPreferences1", "playerPreferences",
                "MainScreenPreferences", "SortManagementPref", "stblanguagepref", "loginauthprefs", "backgroundPref"};
        for (String file : files) {
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        }
        // This file is left out of the list above, and its value must survive the clear.
        context.getSharedPreferences("setautobootoption", Context.MODE_PRIVATE).edit().putString("currentbootornot", "setyes").commit();
        CacheCleaner cache = new CacheCleaner(context);
        LastPlayedStore lastPlayed = new LastPlayedStore(context);
        // The database-backed stores are closed in finally so their connections do not stay open
        // if a write throws.
        try {
            cache.saveCategories("me", new Vector<>(Arrays.asList("News", "Sport")));
            lastPlayed.save("1", "News", "Channel 1");
        } finally {
            cache.close();
            lastPlayed.close();
        }
        // The store-backed lists are filled through their own classes, the same way the app writes
        // them.
        new FavouritesStore(context).add("movie 201");
        new HistoryStore(context).add("movie 202");
        new WatchProgressStore(context).addPosition("Movie B", "60000", "600000");
        new EpisodeInfoStore(context).save("Show A", "1", "2");
        File cached = new File(context.getCacheDir(), "image.bin");
        Files.write(cached.toPath(), new byte[]{1});
        File saved = new File(context.getFilesDir(), "saved.bin");
        Files.write(saved.toPath(), new byte[]{1});
        // Only app.apk in the download folder is expected to go; notes.txt is there to show other
        // files stay.
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        download.mkdirs();
        File oldApk = new File(download, "app.apk");
        File other = new File(download, "notes.txt");
        Files.write(oldApk.toPath(), new byte[]{1});
        Files.write(other.toPath(), new byte[]{1});

        AppDriver app = openPage(CLEAR_CACHE);
        app.click("clear_cache_btn");
        // Every named file must be empty, not only the one that holds a given key.
        for (String file : files) {
            assertTrue(file, context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().isEmpty());
        }
        assertEquals("setyes", pref("setautobootoption", "currentbootornot"));
        // New instances read the databases afresh after the clear.
        cache = new CacheCleaner(context);
        lastPlayed = new LastPlayedStore(context);
        try {
            assertTrue(cache.getCategories("me").isEmpty());
            assertFalse(lastPlayed.isAvailable());
        } finally {
            cache.close();
            lastPlayed.close();
        }
        assertTrue(new FavouritesStore(context).prefs.getAll().isEmpty());
        assertTrue(new HistoryStore(context).prefs.getAll().isEmpty());
        assertTrue(new WatchProgressStore(context).prefs.getAll().isEmpty());
        assertTrue(new EpisodeInfoStore(context).prefs.getAll().isEmpty());
        assertFalse(cached.exists());
        assertFalse(saved.exists());
        assertFalse(oldApk.exists());
        // Only the downloaded APK is removed from the shared download folder.
        assertTrue(other.exists());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog closes and the toast appears only after the 3 s timer, so 3100 ms is passed
        // first.
        pass(app, 3100);
        assertFalse(dialog.isShowing());
        assertEquals("All data refreshed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheThenAnotherPageWithinThreeSecondsStillFinishes() {
        AppDriver app = openPage(CLEAR_CACHE);
        app.click("clear_cache_btn");
        // The dialog is closed by hand, yet its timer still runs.
        ShadowDialog.getLatestDialog().dismiss();
        // the user moves on while the dialog's timer runs
        app.click("settings_lv", NETWORK);
        pass(app, 3100);
        assertEquals("All data refreshed", ShadowToast.getTextOfLatestToast());
        // The timer's end neither crashes nor leaves the settings screen after the page changed.
        assertEquals(SettingActivity.class, app.current().getClass());
    }

    @Test
    public void appInfoShowsVersionAndMacs() {
        AppDriver app = openPage(APP_INFO);
        assertEquals("1.0", text(app, "app_version"));
        // The version code 29 comes from the package info alongside the name.
        assertEquals("29", text(app, "app_versioncode"));
        assertEquals("Current application version: 1.0", text(app, "appversioninfo"));
        // Six pairs of upper-case hex digits joined by colons.
        String mac = "([0-9A-F]{2}:){5}[0-9A-F]{2}";
        assertTrue(text(app, "app_mac1"), text(app, "app_mac1").matches(mac));
        // The second MAC may be missing, in which case the page shows the fallback text.
        assertTrue(text(app, "app_mac2"), text(app, "app_mac2").matches(mac) || text(app, "app_mac2").equals("No MAC id available"));
    }

    @Test
    public void systemSettingsPageOpensAndroidSettings() {
        AppDriver app = openPage(SYSTEM);
        app.click("open_all_settings_btn");
        // The button only starts the system's general settings action.
        assertEquals(Settings.ACTION_SETTINGS, lastStarted(app).getAction());
    }

    @Test
    public void manageCategoriesOpensThePhoneScreen() {
        AppDriver app = openPage(CATEGORIES);
        // This page hides the PIN field and shows the send button labelled for categories.
        assertEquals(View.GONE, app.view("parent_pass_et").getVisibility());
        assertEquals("Manage Categories", text(app, "req_send_button"));
        app.click("req_send_button");
        // The phone screen for categories is started by class name.
        assertEquals("com.dalvaria.meplayerib4k.HideMobileCatActivity", lastStarted(app).getComponent().getClassName());
    }

    @Test
    public void tvOpensPagesBySelectionAndMovesFocusWithTheDpad() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV mode is set before the screen opens, so it takes the TV path.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppDriver app = openSettings();
        // On TV, selecting a row opens its page without a click.
        app.select("settings_lv", PARENTAL);
        assertEquals("Parental control", text(app, "current_option"));
        app.view("settings_lv").requestFocus();
        // D-pad right moves focus from the list into the open page, and left brings it back.
        app.key("KEYCODE_DPAD_RIGHT");
        assertTrue(app.view("parent_pass_et").isFocused());
        app.key("KEYCODE_DPAD_LEFT");
        assertTrue(app.view("settings_lv").isFocused());
    }
}
