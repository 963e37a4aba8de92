package com.dalvaria.meplayerib4k;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.matrix.store4k.R;

import app.locale.LocaleHelper;
import app.settings.AppConfig;
import app.settings.AppListFragment;
import app.settings.HomeBackgroundTarget;

/**
 * The launcher: the home tiles (Live TV, Movies, Series, Settings, Apps, Playlists) over the
 * wallpaper chosen in settings, and the static helpers every screen uses.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    public static float playerWidthDp;
    public static float playerHeightDp;

    public View backgroundLayout;
    public boolean isTablet;
    public DisplayMetrics displayMetrics;

    public static class HomeBackgroundHolder {
        public final HomeActivity activity;

        public HomeBackgroundHolder(HomeActivity activity) {
            this.activity = activity;
        }
    }

    /** Starts the app after the device boots when auto boot is on (settings: "setautobootoption"). */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                return;
            }
            String boot = context.getSharedPreferences("setautobootoption", MODE_PRIVATE).getString("currentbootornot", "");
            if ("setyes".equals(boot)) {
                context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /** True on a television (leanback) device; such devices get the _tv layouts. */
    public static boolean isTvDevice(UiModeManager uiModeManager, int densityDpi) {
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Immersive sticky full screen: hides the navigation and status bars. */
    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        playerWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        playerHeightDp = displayMetrics.heightPixels / displayMetrics.density;
        Log.d("HomeActivity", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + playerWidthDp + " " + playerHeightDp);

        boolean italic = "stbmainscreenitalic".equals(getSharedPreferences("MainScreenPreferences", MODE_PRIVATE).getString("stbmainscreen", "stbmainscreengrid"));
        if (isTvDevice((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            setContentView(italic ? R.layout.activity_home_tv_italic : R.layout.activity_home_tv);
        } else if (isTablet) {
            setContentView(italic ? R.layout.activity_home_italic : R.layout.activity_home);
        } else {
            setContentView(italic ? R.layout.activity_home_mobile_italic : R.layout.activity_home_mobile);
        }
        backgroundLayout = findViewById(R.id.top_relative_layout);
        String wallpaper = getSharedPreferences("backgroundPref", MODE_PRIVATE).getString("newbackgroundis", "back111");
        Glide.with(this).load(getResources().getIdentifier(wallpaper, "drawable", getPackageName()))
                .into(new HomeBackgroundTarget(new HomeBackgroundHolder(this)));

        SharedPreferences pinPrefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        AppConfig.parentPassword = pinPrefs.getString("portalpass", AppConfig.parentPassword);

        for (int id : new int[]{R.id.home_live, R.id.home_movies, R.id.home_series, R.id.home_settings, R.id.home_apps, R.id.home_playlists}) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.home_live).requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.home_apps) {
            findViewById(R.id.home_tiles).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_container, new AppListFragment(), "apps").commit();
        } else if (id == R.id.home_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else {
            Toast.makeText(this, R.string.not_available_yet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment apps = getSupportFragmentManager().findFragmentByTag("apps");
        if (apps != null) {
            getSupportFragmentManager().beginTransaction().remove(apps).commit();
            findViewById(R.id.home_tiles).setVisibility(View.VISIBLE);
            ((android.widget.TextView) findViewById(R.id.myapps1)).setText(R.string.app_name);
            findViewById(R.id.home_apps).requestFocus();
            return;
        }
        super.onBackPressed();
    }
}
