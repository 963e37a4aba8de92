/*
 * Checks Home's tile screen in phone, tablet (sw600dp) and TV mode, each started with the local
 * panel's M3U playlist active. The layout family that was inflated is inferred from the title's
 * size in sp. Wallpaper and italic style are written to shared preferences before launch so Home
 * reads them at start. The last test opens the Apps tile, finds an installed launcher app in the
 * grid, starts it and returns with back.
 */
package com.dalvaria.meplayerib4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.matrix.store4k.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Started before each test and stopped after it.
     */
    private panel.PanelServer panel;

    /** A returning user: the stand-in's M3U playlist is the active one (no active playlist opens InstructionsActivity). */
    @Before
    public void startPanel() {
        panel = AppDriver.startPanel();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** The title's size in sp tells the layout family: 26 TV, 24 tablet, 18 phone. */
    private static float titleSp(AppDriver app) {
        TextView title = (TextView) app.view("myapps1");
        // The text size is in pixels, so dividing by scaledDensity gives sp; for example 36 px at
        // a scaled density of 2.0 gives 18 sp, the phone value.
        return title.getTextSize() / title.getResources().getDisplayMetrics().scaledDensity;
    }

    private static void assertTiles(AppDriver app) {
        // All six tiles must be visible whatever the layout family.
        for (String id : new String[]{"home_live", "home_movies", "home_series", "home_settings", "home_apps", "home_playlists"}) {
            assertEquals(View.VISIBLE, app.view(id).getVisibility());
        }
    }

    @Test
    public void phoneShowsTilesOnTheChosenWallpaper() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before Home starts and reads it.
        context.getSharedPreferences("backgroundPref", Context.MODE_PRIVATE).edit().putString("newbackgroundis", "back115").commit();
        AppDriver app = AppDriver.startActive(panel.base() + "/playlist.m3u");
        assertTiles(app);
        assertEquals(18f, titleSp(app), 0.01f);
        // The phone layout leaves the tile block unrotated.
        assertEquals(0f, app.view("home_tiles").getRotation(), 0f);
        View top = app.view("top_relative_layout");
        // The wallpaper is applied asynchronously, so the test waits up to 5 seconds for a bitmap
        // background.
        assertTrue(app.waitFor(() -> top.getBackground() instanceof BitmapDrawable, 5000));
        BitmapDrawable background = (BitmapDrawable) top.getBackground();
        // back115 is a solid (30, 30, 30)
        assertEquals(0xFF1E1E1E, background.getBitmap().getPixel(0, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUsesTheItalicFamilyWhenChosen() {
        Context context = RuntimeEnvironment.getApplication();
        // Selects the italic main screen before Home is created.
        context.getSharedPreferences("MainScreenPreferences", Context.MODE_PRIVATE).edit().putString("stbmainscreen", "stbmainscreenitalic").commit();
        AppDriver app = AppDriver.startActive(panel.base() + "/playlist.m3u");
        assertTiles(app);
        assertEquals(24f, titleSp(app), 0.01f);
        // The italic family tilts the tile block by -6 degrees.
        assertEquals(-6f, app.view("home_tiles").getRotation(), 0f);
    }

    @Test
    public void tvUsesTheTvLayout() {
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppDriver app = AppDriver.startActive(panel.base() + "/playlist.m3u");
        assertTiles(app);
        assertEquals(26f, titleSp(app), 0.01f);
    }

    @Test
    public void appsTileListsLaunchersAndStartsOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers a launcher entry for org.example.player before Home starts, so the Apps grid
        // can list it.
        AppDriver.installLauncherApp("org.example.player", "Main");
        AppDriver app = AppDriver.startActive(panel.base() + "/playlist.m3u");
        app.click("home_apps");
        GridView grid = (GridView) app.view("apps_grid_id");
        assertNotNull(grid);
        // Opening Apps swaps the title text to the system apps label.
        assertEquals(context.getString(R.string.system_apps), ((TextView) app.view("myapps1")).getText().toString());
        // Stays -1 if no grid item belongs to the package; if several match, the last one wins.
        int row = -1;
        for (int i = 0; i < grid.getCount(); i++) {
            if ("org.example.player".equals(((android.content.pm.ResolveInfo) grid.getItemAtPosition(i)).activityInfo.packageName)) {
                row = i;
            }
        }
        assertTrue("launcher app listed", row >= 0);
        app.click("apps_grid_id", row);
        // The most recent intent the driver recorded is the launch.
        Intent started = app.started.get(app.started.size() - 1);
        // The launch intent may carry either an explicit package or a component, so both are
        // checked.
        assertEquals("org.example.player", started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
        app.back();
        // Back from the Apps grid shows the tiles again.
        assertEquals(View.VISIBLE, app.view("home_tiles").getVisibility());
    }
}
