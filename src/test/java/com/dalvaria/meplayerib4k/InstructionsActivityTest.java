/*
 * Covers the first-run device info screen, which AppDriver.start reaches because no playlist is
 * active. The screen shows DeviceUtil's first MAC address as the device id and fills in the device
 * key asynchronously. The key must equal PanelServer.deviceKey for that MAC. The TV test points
 * the default panel URL at a port with no listener, and the key must still arrive. The tablet test
 * presses OK and expects Home to list playlists as the only activity left.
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
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.settings.AppConfig;
import app.settings.DeviceUtil;
import panel.PanelServer;

import java.net.ServerSocket;

/** First run: Home opens the device info screen with its id, the key from the registration service, and OK. */
@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {
    /**
     * Stays null if a test fails before starting the panel, which is why stopPanel checks it.
     */
    private PanelServer panel;

    @After
    public void stopPanel() {
        if (panel != null) {
            panel.stop();
        }
    }

    /** A first run: no playlist is active, so Home opens the device info screen. */
    private static AppDriver openDeviceInfo() {
        AppDriver app = AppDriver.start();
        assertTrue(app.current() instanceof InstructionsActivity);
        return app;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private static void assertKeyArrives(AppDriver app) throws Exception {
        // Only the first address returned is used as the device id.
        String mac = DeviceUtil.getMacAddresses(RuntimeEnvironment.getApplication())[0];
        assertEquals(mac, text(app, "device_id"));
        // The key field starts empty and is filled when the lookup answers; the test allows 10
        // seconds.
        assertTrue("device key shown", app.waitFor(() -> !text(app, "device_key").isEmpty(), 10000));
        // The expected key is computed from the same MAC the screen shows.
        assertEquals(PanelServer.deviceKey(mac), text(app, "device_key"));
    }

    @Test
    public void phoneShowsTheMacAndTheKeyTheRegistrationServiceGives() throws Exception {
        panel = AppDriver.startPanel();
        AppDriver app = openDeviceInfo();
        assertKeyArrives(app);
    }

    @Test
    public void tvFallsBackToTheDomainLookupWhenRegistrationIsUnreachable() throws Exception {
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        panel = AppDriver.startPanel();
        // Binding to port 0 obtains a free port, and closing it in finally leaves nothing
        // listening, so connections to the URL are refused.
        ServerSocket closed = new ServerSocket(0);
        try {
            AppConfig.defaultPanelUrl = "http://127.0.0.1:" + closed.getLocalPort();
        } finally {
            closed.close();
        }
        // Opened after the URL change so the screen's registration request goes to the dead port.
        AppDriver app = openDeviceInfo();
        assertKeyArrives(app);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletOkListsThePlaylistsOnHome() {
        panel = AppDriver.startPanel();
        AppDriver app = openDeviceInfo();
        app.click("ok_button");
        // The last intent the driver recorded is the one OK started.
        Intent home = app.started.get(app.started.size() - 1);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The "yes" playlist extra makes Home show its playlist list instead of the tiles.
        assertEquals("yes", home.getStringExtra("playlist"));
        assertTrue(app.current() instanceof HomeActivity);
        // The info screen has finished, so only Home remains on the stack.
        assertEquals(1, app.stack.size());
        assertEquals(View.VISIBLE, app.view("server_list").getVisibility());
        // The server list must show two rows.
        assertEquals(2, ((ListView) app.view("server_list")).getCount());
    }
}
