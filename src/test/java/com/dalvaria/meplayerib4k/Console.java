/*
 * Runs the app as an interactive command-line program under Robolectric. main passes its arguments
 * through a system property into a single JUnit test. The test starts a local PanelServer, sets
 * screen qualifiers for the chosen device, launches Home and then applies one command per line
 * through AppDriver. After each acting command it prints the intents it started, any new toast and
 * the screen. Commands come from the arguments when any are given, else from standard input.
 */
package com.dalvaria.meplayerib4k;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import panel.PanelServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The program's start under Robolectric: launches HomeActivity and reads commands, one a line,
 * from the arguments or else from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    public static void main(String[] args) {
        // the test runs in Robolectric's class loader: the arguments go over as a property
        System.setProperty("console.commands", String.join("\n", args));
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PanelServer panel = AppDriver.startPanel();
        System.out.println("panel stand-in on " + panel.base());
        // DEVICE=tablet or DEVICE=tv picks the device the app runs on (default: a phone)
        String device = System.getProperty("console.device", "phone");
        if (device.equals("phone")) {
            RuntimeEnvironment.setQualifiers("w411dp-h731dp-port");
        } else if (device.equals("tablet")) {
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        } else if (device.equals("tv")) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi");
            // Sets the UI mode type as well, so code that asks UiModeManager also sees a
            // television.
            shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // the simulated device holds one other app, for the Apps tile
        AppDriver.installLauncherApp("org.example.clock", "Clock");
        AppDriver app = AppDriver.start();
        app.idle(500);
        System.out.print(app.print());
        String commands = System.getProperty("console.commands", "");
        // With no arguments the joined property is empty, so commands are read from standard input
        // until it ends.
        Iterator<String> lines = !commands.isEmpty() ? Arrays.asList(commands.split("\n")).iterator()
                : new BufferedReader(new InputStreamReader(System.in)).lines().iterator();
        while (lines.hasNext()) {
            // Split into at most three words, so the text command's third part keeps its inner
            // spaces.
            String[] w = lines.next().trim().split("\\s+", 3);
            // Counts taken before the command, so only intents and toasts it caused are reported.
            int seen = app.started.size();
            int toasts = ShadowToast.shownToastCount();
            try {
                switch (w[0]) {
                    case "click": if (w.length > 2) app.click(w[1], Integer.parseInt(w[2])); else app.click(w[1]); break;
                    case "long": if (w.length > 2) app.longClick(w[1], Integer.parseInt(w[2])); else app.longClick(w[1]); break;
                    case "select": app.select(w[1], Integer.parseInt(w[2])); break;
                    case "key": app.key(w[1]); break;
                    case "text": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": app.back(); break;
                    case "wait": app.idle(Long.parseLong(w[1])); break;
                    // print and shot skip the idle and the report below; print writes the screen,
                    // shot saves an image.
                    case "print": System.out.print(app.print()); continue;
                    case "shot": app.screenshot(w[1]); System.out.println("saved " + w[1]); continue;
                    // quit returns from the test, which then ends as passed.
                    case "quit": return;
                    case "": continue;
                    default: System.out.println("commands: click ID [ROW] | long ID [ROW] | select ID ROW | key KEYCODE_X | text ID TEXT | back | wait MS | print | shot FILE.png | quit"); continue;
                }
                // Gives work the command posted 300 ms to run before the report.
                app.idle(300);
                app.started.subList(seen, app.started.size()).forEach(intent -> System.out.println("started " + intent));
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("toast " + ShadowToast.getTextOfLatestToast());
                }
                System.out.print(app.print());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }
}
