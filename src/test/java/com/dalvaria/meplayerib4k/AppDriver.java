package com.dalvaria.meplayerib4k;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.settings.AppConfig;
import panel.PanelServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Works the app as a user does, under Robolectric: follows the activities it starts, clicks views
 * by id name, presses keys and prints the screen. Used by the tests and by {@link Console}.
 */
public final class AppDriver {
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Every intent an activity of the app started, in order (also those for other apps). */
    public final List<Intent> started = new ArrayList<>();
    /** The request code each screen on the stack was started with (negative: not for a result). */
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();

    public static AppDriver start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    public static AppDriver start(Intent intent) {
        grantPermissions();
        AppDriver driver = new AppDriver();
        driver.launch(intent, -1);
        return driver;
    }

    /** AppConfig's statics as a fresh process has them (statics outlive a test in the sandbox). */
    private static final Map<Field, Object> CONFIG_DEFAULTS = new HashMap<>();

    static {
        for (Field field : AppConfig.class.getFields()) {
            try {
                CONFIG_DEFAULTS.put(field, field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the panel stand-in (stubs/panel) on a free loopback port with the sample data and
     * points the app's server settings, as a fresh process has them, at it.
     */
    public static PanelServer startPanel() {
        try {
            for (Map.Entry<Field, Object> setting : CONFIG_DEFAULTS.entrySet()) {
                setting.getKey().set(null, setting.getValue());
            }
            // nor the stores the screens keep in statics
            Context context = RuntimeEnvironment.getApplication();
            for (ActivityInfo activity : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                for (Field field : Class.forName(activity.name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().getSimpleName().endsWith("Store")) {
                        field.set(null, null);
                    }
                }
            }
            PanelServer panel = new PanelServer(0, new File("stubs/panel/data"));
            AppConfig.defaultPanelUrl = panel.base();
            AppConfig.updateRequestUrl = panel.base() + "/iptv/update/updaterequest2/";
            AppConfig.domainUrl = panel.base() + "/api/media/domain_Url";
            writePlaylists(panel.base());
            return panel;
        } catch (IOException | ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants the permissions the manifest asks for, as a user who accepts them. */
    private static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            // installing packages is not granted at run time: the user allows it in Settings (Install unknown apps)
            if (Arrays.asList(asked).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs an app with one launcher activity on the simulated device. */
    public static void installLauncherApp(String packageName, String activityName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = activityName;
        pm.installPackage(info);
        pm.setApplicationIcon(packageName, new ColorDrawable(0xFF4A90D9));
        ComponentName component = new ComponentName(packageName, packageName + "." + activityName);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, launcher);
    }

    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                requestCodes.remove(stack.peek());
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        orient(intent.getComponent());
        stack.push(Robolectric.buildActivity(type, intent).setup());
        requestCodes.put(stack.peek(), requestCode);
    }

    /** The orientation the device is held in, which screens the manifest does not fix take. */
    private static int heldOrientation;
    private static Application heldBy;

    /** Turns the device to landscape for a screen whose manifest entry asks for it, else back as held. */
    private static boolean orient(ComponentName component) {
        Application app = RuntimeEnvironment.getApplication();
        if (heldBy != app) {
            heldBy = app;
            heldOrientation = app.getResources().getConfiguration().orientation;
        }
        int wanted = heldOrientation;
        try {
            int asked = app.getPackageManager().getActivityInfo(component, 0).screenOrientation;
            if (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                wanted = Configuration.ORIENTATION_LANDSCAPE;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (app.getResources().getConfiguration().orientation == wanted) {
            return false;
        }
        RuntimeEnvironment.setQualifiers(wanted == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        return true;
    }

    /** Runs what is due, starts the activities that were asked for and drops finished ones. */
    public void sync() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        // the top screen finished under the one above it and was left stopped, as Android drops it
        boolean stopped = false;
        while (changed && !stack.isEmpty()) {
            changed = false;
            Activity top = stack.peek().get();
            // every start, the activity's and the application's, with the request code it used
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                started.add(next.intent);
                if (next.intent.getComponent() != null && top.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                    launch(next.intent, next.requestCode);
                }
                changed = true;
            } else if (top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                if (!stopped) {
                    done.pause().stop();
                }
                done.destroy();
                int requestCode = requestCodes.remove(done);
                if (!stack.isEmpty()) {
                    if (requestCode >= 0) {
                        // the result goes back to the screen that started it for one, with the code it used
                        shadowOf(stack.peek().get()).internalCallDispatchActivityResult(null, requestCode, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    }
                    stopped = stack.peek().get().isFinishing();
                    if (!stopped) {
                        boolean turned = orient(stack.peek().get().getComponentName());
                        stack.peek().restart().resume();
                        if (turned) {
                            // its window takes the turned screen's size, as the window manager gives it
                            try {
                                Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(stack.peek().get().getWindow().getDecorView());
                                ((ShadowViewRootImpl) Shadow.extract(viewRoot)).callDispatchResized();
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public Activity current() {
        sync();
        return stack.peek().get();
    }

    /** Idles the main looper for up to ms of real time (network replies, timers), or until done. */
    public boolean waitFor(BooleanSupplier done, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sync();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    public void idle(long ms) {
        waitFor(() -> false, ms);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    public int id(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The shown view with that id name, in the open dialog first, then in the activity. */
    public View view(String name) {
        int id = id(name);
        View view = root().findViewById(id);
        return view != null ? view : current().findViewById(id);
    }

    public void click(String name) {
        view(name).performClick();
        sync();
    }

    /** Clicks row `row` of a list or grid. */
    public void click(String name, int row) {
        AdapterView<?> list = (AdapterView<?>) view(name);
        list.performItemClick(rowView(list, row), row, list.getItemIdAtPosition(row));
        sync();
    }

    /** Moves the selection of a list or grid to `row` with the D-pad, as on a TV. */
    public void select(String name, int row) {
        AdapterView<?> list = (AdapterView<?>) view(name);
        leaveTouchMode(list);
        list.requestFocus();
        sync();
        int start = list.getSelectedItemPosition();
        for (int step = 0; step <= Math.abs(row - start) + 1 && list.getSelectedItemPosition() != row; step++) {
            int code = list.getSelectedItemPosition() < row ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // a frame passes between presses, so each move is laid out and reported
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sync();
        }
        if (start == row || list.getSelectedItemPosition() != row) {
            // already there, or a list the D-pad doesn't move (touch mode): the selection as it lands
            list.setSelection(row);
            list.getOnItemSelectedListener().onItemSelected(list, rowView(list, row), row, list.getItemIdAtPosition(row));
            sync();
        }
    }

    public void longClick(String name) {
        view(name).performLongClick();
        sync();
    }

    public void longClick(String name, int row) {
        AdapterView<?> list = (AdapterView<?>) view(name);
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, row), row, list.getItemIdAtPosition(row));
        sync();
    }

    private static View rowView(AdapterView<?> list, int row) {
        View shown = list.getChildAt(row - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(row, null, (ViewGroup) list);
    }

    /** A key press takes the window out of touch mode, as the platform's input does. */
    private static void leaveTouchMode(View view) {
        try {
            Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(view);
            viewRoot.getClass().getMethod("touchModeChanged", boolean.class).invoke(viewRoot, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key, e.g. "KEYCODE_DPAD_RIGHT", on the focused window. */
    public void key(String keyName) {
        int code = KeyEvent.keyCodeFromString(keyName);
        leaveTouchMode(root());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            Activity activity = current();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        sync();
    }

    public void type(String name, String text) {
        ((EditText) view(name)).setText(text);
        sync();
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        sync();
    }

    /** Each shown view: id, type, text and state; list rows with their texts. */
    public String print() {
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        print(root(), 0, out);
        return out.toString();
    }

    private void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (name != null || view instanceof TextView) {
            out.append("  ".repeat(depth)).append(name == null ? "-" : name).append(' ').append(view.getClass().getSimpleName());
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                out.append(" [checked]");
            }
            if (view.isFocused()) {
                out.append(" [focused]");
            }
            out.append('\n');
        }
        if (view instanceof AbsListView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append("  ".repeat(depth + 1)).append('#').append(i).append(texts(rowView(list, i))).append('\n');
            }
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            return " \"" + ((TextView) view).getText() + "\"" + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " [checked]" : "");
        }
        StringBuilder out = new StringBuilder();
        if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Saves the screen as a PNG (needs Robolectric's native graphics). */
    public void screenshot(String file) throws IOException {
        View decor = root().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the app's playlists file (external files dir) with the packaged sample playlists
     * (src/main/assets/playlists.txt) pointed at the stand-in's base URL.
     */
    public static void writePlaylists(String base) {
        try {
            String samples = new String(java.nio.file.Files.readAllBytes(new File("src/main/assets/playlists.txt").toPath()), "UTF-8");
            writePlaylistsFile(samples.replace("http://localhost:8080", base));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the app's playlists file (external files dir) with these `name|url` lines. */
    public static void writePlaylistsFile(String lines) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "playlists.txt"));
        try {
            out.write(lines.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Starts Home as a returning user whose active playlist is `url`, and waits until Home has loaded it. */
    public static AppDriver startActive(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Server_Activated_Playlist_Pref", 0).edit()
                .putString("Server_Activated_Playlist_Pref_Name", url).commit();
        AppDriver app = start();
        app.waitLoaded();
        return app;
    }

    /** Waits (up to 20 s) until Home's loading indicator is gone. */
    public boolean waitLoaded() {
        return waitFor(() -> current() instanceof HomeActivity && !((HomeActivity) current()).loading, 20000);
    }

    /** Lets `ms` of the app's clock pass at once (timers, playback positions), then follows the activities. */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        sync();
    }
}
