/*
 * Hosts the settings screen: onCreate picks a TV, tablet or phone layout, fills a list with
 * sixteen titles, and swaps one fragment into settings_frame_container for whichever list position
 * is selected or clicked, while mCurrentOptionText shows the chosen title. The order of
 * settingsTitle and the case numbers in the selection, click and key listeners must stay in step,
 * and three pages are added under tags so the D-pad-right handler can find them again. At start it
 * shows the network status page, sends a Volley string request whose URL is decrypted at runtime,
 * and loads a background drawable with Glide. For request code 79, onActivityResult builds an
 * install intent for app.apk under strApkPath, choosing a content or file URI by API level.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.StringRequest;
import app.locale.LocaleHelper;
import app.network.request.queue.RequestQueueFactory;
import app.settings.ui.ChangeLanguageFragment;
import app.settings.ui.LiveTvTypeFragment;
import app.settings.HideCategoriesFragment;
import app.settings.AllSettingsFragment;
import app.settings.adapter.TabletSettingsAdapter;
import app.settings.adapter.MobileSettingsAdapter;
import app.settings.adapter.TvSettingsAdapter;
import app.settings.AppInfoFragment;
import app.settings.ChangeBackgroundFragment;
import app.settings.MainScreenFragment;
import app.settings.CryptoUtils;
import app.settings.ClearCacheFragment;
import app.settings.LivePlayerOptionsFragment;
import app.settings.SettingActivityHolder;
import app.settings.ErrorListener;
import app.settings.ParentalControlFragment;
import app.settings.UpdateFragment;
import app.settings.NetworkStatusFragment;
import app.settings.PlayerSettingsFragment;
import app.settings.ui.ChangeLiveScreenFragment;
import app.settings.ui.ContentStrategyFragment;
import app.settings.ui.AutoBootFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.matrix.store4k.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.Vector;

/**
 * Activity for the settings menu; the list selection decides which page fragment fills the frame
 * container, and public fields let other objects that hold this activity read or change its state.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Root view of the layout; the Glide target in onCreate paints it with a fallback colour and
     * then with the loaded drawable.
     */
    public RelativeLayout topLayout;
    /**
     * The menu list; its adapter gets settingsTitle, so position n in every listener here means
     * settingsTitle.get(n).
     */
    public ListView lvMainSettings;
    /**
     * Gate for onItemSelected, reset to false in onCreate and set to true by the first selection
     * event that reaches the end of the handler.
     */
    public boolean isListReady;
    /**
     * Read from the R.bool.isTablet resource, so the value depends on resource qualifiers rather
     * than on any check in this class; it picks both the layout and the window flags.
     */
    public boolean isTablet;
    /**
     * Sixteen titles in a fixed order; inserting or moving an entry without changing the switch
     * cases in all three listeners opens the wrong page for that row.
     */
    public Vector<String> settingsTitle = new Vector<>();
    /**
     * Hidden as soon as onCreate finds it, so nothing in the code shown here makes it visible.
     */
    public Button buttonFirebaseUpdate;
    /**
     * Filled from the default display in onCreate; its densityDpi is passed to
     * HomeActivity.isTvDevice both for the layout and the adapter choice.
     */
    public DisplayMetrics mSettings_metrics;
    /**
     * Directory prefix for the downloaded app.apk; it starts empty, and in the two newer-API
     * branches the file name is appended by plain string concatenation, so the value must end with
     * a separator.
     */
    public String strApkPath = "";
    /**
     * Header text that mirrors the open page; looked up after the listeners are set, and every
     * write to it is null-checked because the layout may lack the view.
     */
    public TextView mCurrentOptionText;

    /**
     * Reacts only to request code 79; every other result, including the code 0 used for the
     * installer it starts itself, passes through after the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 79 is the only code this method handles; whatever starts that request must have set
        // strApkPath before the result arrives.
        if (requestCode == 79) {
            Log.d("SettingActivity", "onActivityResult: called ");
            try {
                Log.d("SettingActivity", "installApkProgramatically: " + this.strApkPath);
                Intent intentInstall;
                // From Android 8.0 the app needs the user's per-app permission to install
                // packages, so the installer is launched only once canRequestPackageInstalls
                // reports it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d("SettingActivity", "installApkProgramatically: called0");
                    // Without that permission the method returns quietly: no intent is sent and
                    // nothing is shown to the user.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Log.d("SettingActivity", "installApkProgramatically: called1");
                        return;
                    }
                    Log.d("SettingActivity", "installApkProgramatically: called2");
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared for the app; getUriForFile throws for a path the
                    // provider does not cover, and that lands in the catch below and is only
                    // logged.
                    Uri uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(this.strApkPath + "app.apk"));
                    intentInstall = new Intent("android.intent.action.VIEW", uriForFile);
                    // Marks the package as not coming from an unknown source for the installer
                    // that reads this extra.
                    intentInstall.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    intentInstall.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                    // setFlags replaces any flags set earlier, so the read grant has to be added
                    // after it with addFlags and not before.
                    intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The installer runs in another app and can open the content URI only with
                    // this temporary read grant.
                    intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intentInstall = new Intent("android.intent.action.VIEW");
                    // Here the authority is written out in full, whereas the 8.0 branch builds it
                    // from getPackageName(); each must name the provider declared for the app.
                    intentInstall.setDataAndType(FileProvider.getUriForFile(this, "com.dalvaria.meplayerib4k.provider", new File(this.strApkPath + "app.apk")), "application/vnd.android.package-archive");
                    intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // This branch starts the installer itself and returns, so it never reaches the
                    // shared start call below.
                    startActivityForResult(intentInstall, 0);
                    return;
                } else {
                    // Below Android 7.0 a plain file URI is allowed; File(parent, child) joins the
                    // parts, so a prefix such as "/dir" and "/dir/" both give "/dir/app.apk".
                    Uri apkUri = Uri.fromFile(new File(this.strApkPath, "app.apk"));
                    intentInstall = new Intent("android.intent.action.VIEW");
                    intentInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Reached from the 8.0 branch and the pre-7.0 branch; code 0 is not handled above,
                // so the installer's result has no effect here.
                startActivityForResult(intentInstall, 0);
            } catch (Exception e1) {
                // Only the exception message is logged, prefixed with an empty string; the user
                // gets no feedback when the install cannot start.
                Log.i("SettingActivity", new StringBuilder(String.valueOf("")).append(e1.getMessage()).toString());
            }
        }
    }

    /**
     * Builds the whole screen: layout and window mode, storage permission request, background,
     * list and its three listeners, initial page, and a network request, in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasPermission;
        String[] EXTERNAL_PERMS;
        super.onCreate(savedInstanceState);
        // Boolean resource chosen by configuration qualifiers; tablet and phone builds get
        // different values without any runtime measurement.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        mSettings_metrics = new DisplayMetrics();
        // getMetrics fills the object passed in; densityDpi from it feeds the TV check below.
        getWindowManager().getDefaultDisplay().getMetrics(mSettings_metrics);
        Log.d("SettingActivity", "onCreate: " + this.isTablet + " " + mSettings_metrics.densityDpi + " " + mSettings_metrics.density + " " + mSettings_metrics.widthPixels + " " + mSettings_metrics.heightPixels);
        // "uimode" is the service name for UiModeManager, which isTvDevice receives together with
        // the density.
        UiModeManager uiModeManager = (UiModeManager) getSystemService("uimode");
        // The TV check wins over isTablet, so a device reported as both gets the TV layout;
        // isTablet still drives the window flags just below.
        if (HomeActivity.isTvDevice(uiModeManager, mSettings_metrics.densityDpi)) {
            setContentView(R.layout.activity_mainsettings_tv);
        } else {
            // Outside TV mode the tablet flag picks between the two remaining layouts, each
            // expected to contain the ids looked up later.
            setContentView(isTablet ? R.layout.activity_mainsettings : R.layout.activity_mainsettings_mobile);
        }
        // Tablet windows keep the screen on, go full screen and hide the action bar and system UI;
        // other devices get only the first two.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            // getActionBar returns the platform action bar, which can be null under an AppCompat
            // theme, hence the check.
            ActionBar mActionBar = getActionBar();
            if (mActionBar != null) {
                mActionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // One-element array, so the loop below tests just the storage write permission.
        EXTERNAL_PERMS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        hasPermission = true;
        for (String permission : EXTERNAL_PERMS) {
            // A result other than 0 (PackageManager.PERMISSION_GRANTED) marks the permission as
            // missing and stops the loop at the first miss.
            if (checkCallingOrSelfPermission(permission) != 0) {
                hasPermission = false;
                break;
            }
        }
        if (!hasPermission) {
            String[] requestArray = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            // Runtime requests exist only from Android 6.0; below that the permission is granted
            // at install time, so nothing is asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Asks with request code 4123; the answer is delivered asynchronously and onCreate
                // carries on without waiting for it.
                requestPermissions(requestArray, 4123);
            }
        }
        try {
            // Looked up before the Glide call because the target's callbacks and the catch block
            // below all write to this view.
            this.topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the drawable resource asynchronously and delivers it through the
            // callbacks below instead of into an ImageView.
            Glide.with(this).load(Integer.valueOf(R.drawable.back111)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable obj, Transition<? super Drawable> transition) {
                    // Replaces the fallback colour set in onLoadStarted once the drawable has been
                    // decoded.
                    topLayout.setBackground((Drawable) obj);
                }

                @Override
                public void onLoadCleared(Drawable errorDrawable) {
                    // When Glide clears the load, the background returns to the plain settings
                    // colour instead of keeping a released drawable.
                    topLayout.setBackgroundColor(ContextCompat.getColor(SettingActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    // A failed load leaves the same plain colour, so the screen never keeps an
                    // empty background.
                    topLayout.setBackgroundColor(ContextCompat.getColor(SettingActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadStarted(Drawable placeholderDrawable) {
                    // Sets the plain colour as soon as loading starts, so the background is
                    // painted before the image is ready.
                    topLayout.setBackgroundColor(ContextCompat.getColor(SettingActivity.this, R.color.colorSettingBackground));
                }
            });
        } catch (Exception ee) {
            // Falls back to the plain colour if building the Glide request throws.
            this.topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            ee.printStackTrace();
        }
        // Reset before the adapter is attached so the skip-first-event rule applies afresh each
        // time the activity is created.
        this.isListReady = false;
        try {
            // Cleared so that the list holds exactly the sixteen entries added below, indexed 0 to
            // 15.
            this.settingsTitle.clear();
            // Index 0; matches case 0 in every listener and the network status page shown at
            // start.
            this.settingsTitle.add(getResources().getString(R.string.set_network));
            // Index 1; its page is added under the tag the key listener looks up.
            this.settingsTitle.add(getResources().getString(R.string.set_parental_control));
            this.settingsTitle.add(getResources().getString(R.string.set_check_for_updates));
            this.settingsTitle.add(getResources().getString(R.string.set_main_screen_options));
            this.settingsTitle.add(getResources().getString(R.string.live_screen_options));
            this.settingsTitle.add(getResources().getString(R.string.set_language_options));
            this.settingsTitle.add(getResources().getString(R.string.set_app_info));
            this.settingsTitle.add(getResources().getString(R.string.clear_cache));
            // Index 8; its page is added under the tag used by the key listener's case 8.
            this.settingsTitle.add(getResources().getString(R.string.set_manage_categories));
            this.settingsTitle.add(getResources().getString(R.string.set_choose_live_player));
            this.settingsTitle.add(getResources().getString(R.string.set_choose_vod_player));
            this.settingsTitle.add(getResources().getString(R.string.set_change_main_wall));
            this.settingsTitle.add(getResources().getString(R.string.set_content_strategy));
            this.settingsTitle.add(getResources().getString(R.string.live_tv_type));
            this.settingsTitle.add(getResources().getString(R.string.auto_boot));
            // Index 15, the last entry; any list position above 15 falls to the default branch in
            // the switches.
            this.settingsTitle.add(getResources().getString(R.string.set_all_settings));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The same list serves all three layouts, so each must contain settings_lv.
        this.lvMainSettings = (ListView) findViewById(R.id.settings_lv);
        // Uses the same TV, tablet or phone decision as the layout, so each adapter is paired with
        // its own layout.
        if (HomeActivity.isTvDevice(uiModeManager, mSettings_metrics.densityDpi)) {
            this.lvMainSettings.setAdapter(new TvSettingsAdapter(this, this.settingsTitle));
        } else {
            this.lvMainSettings.setAdapter(isTablet ? new TabletSettingsAdapter(this, this.settingsTitle) : new MobileSettingsAdapter(this, this.settingsTitle));
        }
        // Fires when the highlighted row changes through D-pad, keyboard or focus, so on a remote
        // just moving the highlight opens a page.
        this.lvMainSettings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event is ignored; later ones open the matching page.
                if (isListReady) {
                    // Each case replaces the container content, updates the header, and returns
                    // before the flag assignment at the end; that is harmless because the flag is
                    // already true by then.
                    switch (position) {
                        // Position 0, the network status page, with no tag because no other code
                        // looks it up.
                        case 0:
                            try {
                                NetworkStatusFragment fraNetwork = new NetworkStatusFragment();
                                FragmentTransaction fragTransaction0 = getSupportFragmentManager().beginTransaction();
                                // replace removes whatever fragment is in the container, so only
                                // one settings page is ever attached there at a time.
                                fragTransaction0.replace(R.id.settings_frame_container, fraNetwork, null);
                                fragTransaction0.commit();
                                // Skipped if the layout has no current_option view; the fragment
                                // swap has already been committed either way.
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_network));
                                    return;
                                }
                                return;
                            } catch (Exception e0) {
                                e0.printStackTrace();
                                return;
                            }
                        // Position 1, parental control; the tag lets the key listener call
                        // validatePasswords on this very instance.
                        case 1:
                            try {
                                ParentalControlFragment fraParentalControl = new ParentalControlFragment();
                                FragmentTransaction fragTransaction1 = getSupportFragmentManager().beginTransaction();
                                // "FragmentParentalControl" must match the string in the key
                                // listener and in the click listener, or D-pad right finds
                                // nothing.
                                fragTransaction1.replace(R.id.settings_frame_container, fraParentalControl, "FragmentParentalControl");
                                fragTransaction1.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_parental_control));
                                    return;
                                }
                                return;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                return;
                            }
                        // Position 2, the update page.
                        case 2:
                            try {
                                UpdateFragment fraUpdate = new UpdateFragment();
                                FragmentTransaction fragTransaction3 = getSupportFragmentManager().beginTransaction();
                                fragTransaction3.replace(R.id.settings_frame_container, fraUpdate, null);
                                fragTransaction3.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_check_for_updates));
                                    return;
                                }
                                return;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                return;
                            }
                        // Position 3, the main screen options page.
                        case 3:
                            try {
                                MainScreenFragment fraSetMainConfig = new MainScreenFragment();
                                FragmentTransaction fragTransaction4 = getSupportFragmentManager().beginTransaction();
                                fragTransaction4.replace(R.id.settings_frame_container, fraSetMainConfig, null);
                                fragTransaction4.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_main_screen_options));
                                    return;
                                }
                                return;
                            } catch (Exception e3) {
                                e3.printStackTrace();
                                return;
                            }
                        // Position 4, the live screen options page.
                        case 4:
                            try {
                                ChangeLiveScreenFragment fraSetLive = new ChangeLiveScreenFragment();
                                FragmentTransaction fragTransaction7 = getSupportFragmentManager().beginTransaction();
                                fragTransaction7.replace(R.id.settings_frame_container, fraSetLive, null);
                                fragTransaction7.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.live_screen_options));
                                    return;
                                }
                                return;
                            } catch (Exception e6) {
                                e6.printStackTrace();
                                return;
                            }
                        // Position 5, the language page.
                        case 5:
                            try {
                                ChangeLanguageFragment fraSetLang = new ChangeLanguageFragment();
                                FragmentTransaction fragTransaction5 = getSupportFragmentManager().beginTransaction();
                                fragTransaction5.replace(R.id.settings_frame_container, fraSetLang, null);
                                fragTransaction5.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_language_options));
                                    return;
                                }
                                return;
                            } catch (Exception e4) {
                                e4.printStackTrace();
                                return;
                            }
                        // Position 6, the app information page.
                        case 6:
                            try {
                                AppInfoFragment fraAppInfo = new AppInfoFragment();
                                FragmentTransaction fragTransaction6 = getSupportFragmentManager().beginTransaction();
                                fragTransaction6.replace(R.id.settings_frame_container, fraAppInfo, null);
                                fragTransaction6.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_app_info));
                                    return;
                                }
                                return;
                            } catch (Exception e7) {
                                e7.printStackTrace();
                                return;
                            }
                        // Position 7, clear cache; the tag lets the key listener move focus to the
                        // page's clear button.
                        case 7:
                            try {
                                ClearCacheFragment fraClearcache = new ClearCacheFragment();
                                FragmentTransaction fragTransaction7c = getSupportFragmentManager().beginTransaction();
                                // "FragmentClearCache" must stay identical to the name searched
                                // for in the key listener.
                                fragTransaction7c.replace(R.id.settings_frame_container, fraClearcache, "FragmentClearCache");
                                fragTransaction7c.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.clear_cache));
                                    return;
                                }
                                return;
                            } catch (Exception e8) {
                                e8.printStackTrace();
                                return;
                            }
                        // Position 8, category management, tagged so the key listener can call
                        // focusNext on it.
                        case 8:
                            try {
                                HideCategoriesFragment fraProfile = new HideCategoriesFragment();
                                FragmentTransaction fragTransaction8 = getSupportFragmentManager().beginTransaction();
                                // "HideCatFragment" is the tag the key listener's case 8 searches
                                // for.
                                fragTransaction8.replace(R.id.settings_frame_container, fraProfile, "HideCatFragment");
                                fragTransaction8.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_manage_categories));
                                    return;
                                }
                                return;
                            } catch (Exception e8c) {
                                e8c.printStackTrace();
                                return;
                            }
                        // Position 9, the live player options page.
                        case 9:
                            try {
                                LivePlayerOptionsFragment livePlay = new LivePlayerOptionsFragment();
                                FragmentTransaction fragTransaction9 = getSupportFragmentManager().beginTransaction();
                                fragTransaction9.replace(R.id.settings_frame_container, livePlay, null);
                                fragTransaction9.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_choose_live_player));
                                    return;
                                }
                                return;
                            } catch (Exception e12) {
                                e12.printStackTrace();
                                return;
                            }
                        // Position 10, the player settings page, titled with the VOD player
                        // string.
                        case 10:
                            try {
                                PlayerSettingsFragment livePlayC = new PlayerSettingsFragment();
                                FragmentTransaction fragTransaction1c = getSupportFragmentManager().beginTransaction();
                                fragTransaction1c.replace(R.id.settings_frame_container, livePlayC, null);
                                fragTransaction1c.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_choose_vod_player));
                                    return;
                                }
                                return;
                            } catch (Exception e10) {
                                e10.printStackTrace();
                                return;
                            }
                        // Position 11, the background image page.
                        case 11:
                            try {
                                ChangeBackgroundFragment fraChangeImage = new ChangeBackgroundFragment();
                                FragmentTransaction fragTransaction11 = getSupportFragmentManager().beginTransaction();
                                fragTransaction11.replace(R.id.settings_frame_container, fraChangeImage, null);
                                fragTransaction11.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_change_main_wall));
                                    return;
                                }
                                return;
                            } catch (Exception e11) {
                                e11.printStackTrace();
                                return;
                            }
                        // Position 12, the content strategy page.
                        case 12:
                            try {
                                ContentStrategyFragment fraSet = new ContentStrategyFragment();
                                FragmentTransaction fragTransaction12 = getSupportFragmentManager().beginTransaction();
                                fragTransaction12.replace(R.id.settings_frame_container, fraSet, null);
                                fragTransaction12.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_content_strategy));
                                    return;
                                }
                                return;
                            } catch (Exception e13) {
                                e13.printStackTrace();
                                return;
                            }
                        // Position 13, the live TV type page.
                        case 13:
                            try {
                                LiveTvTypeFragment fraSet = new LiveTvTypeFragment();
                                FragmentTransaction fragTransaction13 = getSupportFragmentManager().beginTransaction();
                                fragTransaction13.replace(R.id.settings_frame_container, fraSet, null);
                                fragTransaction13.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.live_tv_type));
                                    return;
                                }
                                return;
                            } catch (Exception e14) {
                                e14.printStackTrace();
                                return;
                            }
                        // Position 14, the auto boot page.
                        case 14:
                            try {
                                AutoBootFragment fraSet2 = new AutoBootFragment();
                                FragmentTransaction fragTransaction14 = getSupportFragmentManager().beginTransaction();
                                fragTransaction14.replace(R.id.settings_frame_container, fraSet2, null);
                                fragTransaction14.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.auto_boot));
                                    return;
                                }
                                return;
                            } catch (Exception e15) {
                                e15.printStackTrace();
                                return;
                            }
                        // Position 15, the last row; unlike the others it has no return, so it
                        // drops into default and then reaches the flag assignment, which leaves
                        // the flag true.
                        case 15:
                            try {
                                AllSettingsFragment fraSet3 = new AllSettingsFragment();
                                FragmentTransaction fragTransaction15 = getSupportFragmentManager().beginTransaction();
                                fragTransaction15.replace(R.id.settings_frame_container, fraSet3, null);
                                fragTransaction15.commit();
                                if (mCurrentOptionText != null) {
                                    mCurrentOptionText.setText(getResources().getString(R.string.set_all_settings));
                                }
                            } catch (Exception e16) {
                                e16.printStackTrace();
                            }
                        default:
                            break;
                    }
                }
                // Reached only on the first event (flag false), for position 15, or for a position
                // outside 0 to 15, because every other case returns earlier.
                isListReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Listens on the list itself, so it sees keys only while the list has focus.
        this.lvMainSettings.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad right on the list hands over to the page that is open.
                if (keyCode == 22 && event.getAction() == 0) {
                    if (lvMainSettings != null) {
                        ParentalControlFragment parentalControlFragmentListener;
                        ClearCacheFragment clearCacheFragmentListener;
                        HideCategoriesFragment hideCategoriesFragmentListener;
                        // getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION) when
                        // nothing is highlighted; that case and all unlisted positions do nothing.
                        switch (lvMainSettings.getSelectedItemPosition()) {
                            case -1:
                                break;
                            case 1:
                                // The lookup returns null if the page shown is not parental
                                // control, for instance when the click listener put another page
                                // in the container.
                                parentalControlFragmentListener = (ParentalControlFragment) getSupportFragmentManager().findFragmentByTag("FragmentParentalControl");
                                if (parentalControlFragmentListener != null) {
                                    // With the parental control page open, moving right first runs
                                    // its password check.
                                    parentalControlFragmentListener.validatePasswords();
                                    break;
                                }
                                break;
                            case 7:
                                // Same tag lookup for the clear cache page; null leaves the key
                                // alone.
                                clearCacheFragmentListener = (ClearCacheFragment) getSupportFragmentManager().findFragmentByTag("FragmentClearCache");
                                if (clearCacheFragmentListener != null) {
                                    // Hands focus to the page's clear button; returning false lets
                                    // the list still process the key.
                                    clearCacheFragmentListener.focusClearButton();
                                    return false;
                                }
                                return false;
                            case 8:
                                hideCategoriesFragmentListener = (HideCategoriesFragment) getSupportFragmentManager().findFragmentByTag("HideCatFragment");
                                if (hideCategoriesFragmentListener != null) {
                                    // Moves focus forward inside the category page.
                                    hideCategoriesFragmentListener.focusNext();
                                    return false;
                                }
                                return false;
                            default:
                                return false;
                        }
                    }
                }
                // Every path ends here or returns false earlier, so the key is never consumed and
                // the list's own D-pad handling runs afterwards.
                return false;
            }
        });
        // Click handler for touch or the confirm key; it has no first-event gate, so the very
        // first click opens its page at once.
        this.lvMainSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same position-to-page map as the selection handler; keep both switches and
                // settingsTitle in the same order.
                switch (position) {
                    case 0:
                        try {
                            NetworkStatusFragment fraNetwork = new NetworkStatusFragment();
                            FragmentTransaction fragTransaction0 = getSupportFragmentManager().beginTransaction();
                            // Null tag, as in the selection handler, since only three pages need
                            // to be found again.
                            fragTransaction0.replace(R.id.settings_frame_container, fraNetwork, null);
                            fragTransaction0.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_network));
                                return;
                            }
                            return;
                        } catch (Exception e0) {
                            // The inner try only wraps the print of the stack trace, so whatever
                            // fails here the handler just returns.
                            try {
                                e0.printStackTrace();
                                return;
                            } catch (Exception ee0) {
                                ee0.printStackTrace();
                                return;
                            }
                        }
                    case 1:
                        try {
                            ParentalControlFragment fraParentalControl = new ParentalControlFragment();
                            FragmentTransaction fragTransaction1 = getSupportFragmentManager().beginTransaction();
                            // Must use the same tag as in the selection handler, or the key
                            // listener misses a page opened by a click.
                            fragTransaction1.replace(R.id.settings_frame_container, fraParentalControl, "FragmentParentalControl");
                            fragTransaction1.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_parental_control));
                                return;
                            }
                            return;
                        } catch (Exception e1) {
                            try {
                                e1.printStackTrace();
                                return;
                            } catch (Exception ee1) {
                                ee1.printStackTrace();
                                return;
                            }
                        }
                    // Position 2 opens the update page.
                    case 2:
                        try {
                            UpdateFragment fraUpdate = new UpdateFragment();
                            FragmentTransaction fragTransaction3 = getSupportFragmentManager().beginTransaction();
                            fragTransaction3.replace(R.id.settings_frame_container, fraUpdate, null);
                            fragTransaction3.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_check_for_updates));
                                return;
                            }
                            return;
                        } catch (Exception e2) {
                            try {
                                e2.printStackTrace();
                                return;
                            } catch (Exception ee2) {
                                ee2.printStackTrace();
                                return;
                            }
                        }
                    // Position 3, main screen options.
                    case 3:
                        try {
                            MainScreenFragment fraSetMainConfig = new MainScreenFragment();
                            FragmentTransaction fragTransaction4 = getSupportFragmentManager().beginTransaction();
                            fragTransaction4.replace(R.id.settings_frame_container, fraSetMainConfig, null);
                            fragTransaction4.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_main_screen_options));
                                return;
                            }
                            return;
                        } catch (Exception e3) {
                            try {
                                e3.printStackTrace();
                                return;
                            } catch (Exception ee3) {
                                ee3.printStackTrace();
                                return;
                            }
                        }
                    // Position 4, live screen options.
                    case 4:
                        try {
                            ChangeLiveScreenFragment fraSetLive = new ChangeLiveScreenFragment();
                            FragmentTransaction fragTransaction7 = getSupportFragmentManager().beginTransaction();
                            fragTransaction7.replace(R.id.settings_frame_container, fraSetLive, null);
                            fragTransaction7.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.live_screen_options));
                                return;
                            }
                            return;
                        } catch (Exception e6) {
                            try {
                                e6.printStackTrace();
                                return;
                            } catch (Exception ee6) {
                                ee6.printStackTrace();
                                return;
                            }
                        }
                    // Position 5, language page.
                    case 5:
                        try {
                            ChangeLanguageFragment fraSetLang = new ChangeLanguageFragment();
                            FragmentTransaction fragTransaction5 = getSupportFragmentManager().beginTransaction();
                            fragTransaction5.replace(R.id.settings_frame_container, fraSetLang, null);
                            fragTransaction5.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_language_options));
                                return;
                            }
                            return;
                        } catch (Exception e4) {
                            try {
                                e4.printStackTrace();
                                return;
                            } catch (Exception ee4) {
                                ee4.printStackTrace();
                                return;
                            }
                        }
                    // Position 6, app information.
                    case 6:
                        try {
                            AppInfoFragment fraAppInfo = new AppInfoFragment();
                            FragmentTransaction fragTransaction6 = getSupportFragmentManager().beginTransaction();
                            fragTransaction6.replace(R.id.settings_frame_container, fraAppInfo, null);
                            fragTransaction6.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_app_info));
                                return;
                            }
                            return;
                        } catch (Exception e7) {
                            try {
                                e7.printStackTrace();
                                return;
                            } catch (Exception ee7) {
                                ee7.printStackTrace();
                                return;
                            }
                        }
                    // Position 7, clear cache, tagged for the key listener.
                    case 7:
                        try {
                            ClearCacheFragment fraClearcache = new ClearCacheFragment();
                            FragmentTransaction fragTransaction7c = getSupportFragmentManager().beginTransaction();
                            // Same tag as in the selection handler, so either way of opening the
                            // page keeps D-pad right working.
                            fragTransaction7c.replace(R.id.settings_frame_container, fraClearcache, "FragmentClearCache");
                            fragTransaction7c.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.clear_cache));
                                return;
                            }
                            return;
                        } catch (Exception e8) {
                            try {
                                e8.printStackTrace();
                                return;
                            } catch (Exception ee8) {
                                ee8.printStackTrace();
                                return;
                            }
                        }
                    // Position 8, category management, tagged for the key listener.
                    case 8:
                        try {
                            HideCategoriesFragment fraProfile = new HideCategoriesFragment();
                            FragmentTransaction fragTransaction8 = getSupportFragmentManager().beginTransaction();
                            fragTransaction8.replace(R.id.settings_frame_container, fraProfile, "HideCatFragment");
                            fragTransaction8.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_manage_categories));
                                return;
                            }
                            return;
                        } catch (Exception e8c) {
                            try {
                                e8c.printStackTrace();
                                return;
                            } catch (Exception ee8c) {
                                ee8c.printStackTrace();
                                return;
                            }
                        }
                    // Position 9, live player options.
                    case 9:
                        try {
                            LivePlayerOptionsFragment livePlay = new LivePlayerOptionsFragment();
                            FragmentTransaction fragTransaction9 = getSupportFragmentManager().beginTransaction();
                            fragTransaction9.replace(R.id.settings_frame_container, livePlay, null);
                            fragTransaction9.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_choose_live_player));
                                return;
                            }
                            return;
                        } catch (Exception e12) {
                            try {
                                e12.printStackTrace();
                                return;
                            } catch (Exception ee12) {
                                ee12.printStackTrace();
                                return;
                            }
                        }
                    // Position 10, player settings.
                    case 10:
                        try {
                            PlayerSettingsFragment livePlayC = new PlayerSettingsFragment();
                            FragmentTransaction fragTransaction1c = getSupportFragmentManager().beginTransaction();
                            fragTransaction1c.replace(R.id.settings_frame_container, livePlayC, null);
                            fragTransaction1c.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_choose_vod_player));
                                return;
                            }
                            return;
                        } catch (Exception e10) {
                            try {
                                e10.printStackTrace();
                                return;
                            } catch (Exception ee10) {
                                ee10.printStackTrace();
                                return;
                            }
                        }
                    // Position 11, background image page.
                    case 11:
                        try {
                            ChangeBackgroundFragment fraChangeImage = new ChangeBackgroundFragment();
                            FragmentTransaction fragTransaction11 = getSupportFragmentManager().beginTransaction();
                            fragTransaction11.replace(R.id.settings_frame_container, fraChangeImage, null);
                            fragTransaction11.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_change_main_wall));
                                return;
                            }
                            return;
                        } catch (Exception e11) {
                            try {
                                e11.printStackTrace();
                                return;
                            } catch (Exception ee11) {
                                ee11.printStackTrace();
                                return;
                            }
                        }
                    // Position 12, content strategy.
                    case 12:
                        try {
                            ContentStrategyFragment fraSet = new ContentStrategyFragment();
                            FragmentTransaction fragTransaction12 = getSupportFragmentManager().beginTransaction();
                            fragTransaction12.replace(R.id.settings_frame_container, fraSet, null);
                            fragTransaction12.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_content_strategy));
                                return;
                            }
                            return;
                        } catch (Exception e13) {
                            try {
                                e13.printStackTrace();
                                return;
                            } catch (Exception ee13) {
                                ee13.printStackTrace();
                                return;
                            }
                        }
                    // Position 13, live TV type.
                    case 13:
                        try {
                            LiveTvTypeFragment fraSet = new LiveTvTypeFragment();
                            FragmentTransaction fragTransaction13 = getSupportFragmentManager().beginTransaction();
                            fragTransaction13.replace(R.id.settings_frame_container, fraSet, null);
                            fragTransaction13.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.live_tv_type));
                                return;
                            }
                            return;
                        } catch (Exception e14) {
                            try {
                                e14.printStackTrace();
                                return;
                            } catch (Exception ee14) {
                                ee14.printStackTrace();
                                return;
                            }
                        }
                    // Position 14, auto boot.
                    case 14:
                        try {
                            AutoBootFragment fraSet2 = new AutoBootFragment();
                            FragmentTransaction fragTransaction14 = getSupportFragmentManager().beginTransaction();
                            fragTransaction14.replace(R.id.settings_frame_container, fraSet2, null);
                            fragTransaction14.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.auto_boot));
                                return;
                            }
                            return;
                        } catch (Exception e15) {
                            try {
                                e15.printStackTrace();
                                return;
                            } catch (Exception ee15) {
                                ee15.printStackTrace();
                                return;
                            }
                        }
                    // Position 15, all settings; unlike the selection handler this case returns
                    // explicitly.
                    case 15:
                        try {
                            AllSettingsFragment fraSet3 = new AllSettingsFragment();
                            FragmentTransaction fragTransaction15 = getSupportFragmentManager().beginTransaction();
                            fragTransaction15.replace(R.id.settings_frame_container, fraSet3, null);
                            fragTransaction15.commit();
                            if (mCurrentOptionText != null) {
                                mCurrentOptionText.setText(getResources().getString(R.string.set_all_settings));
                                return;
                            }
                            return;
                        } catch (Exception e16) {
                            try {
                                e16.printStackTrace();
                                return;
                            } catch (Exception ee16) {
                                ee16.printStackTrace();
                                return;
                            }
                        }
                    // Positions beyond 15 do nothing, which also covers an adapter that reports
                    // more rows than there are titles.
                    default:
                        return;
                }
            }
        });
        // Looked up only after the listeners are installed; those read the field when an event
        // arrives, by which time this assignment has run.
        this.mCurrentOptionText = (TextView) findViewById(R.id.current_option);
        this.buttonFirebaseUpdate = (Button) findViewById(R.id.firebase_update_button);
        // Hidden unconditionally on every creation of the activity.
        this.buttonFirebaseUpdate.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        imm = (InputMethodManager) getSystemService("input_method");
        ((TextView) findViewById(R.id.settings_text)).setTypeface(Typeface.createFromAsset(getAssets(), "santor.otf"));
        // Shows the network status page at start, matching position 0 and the header text set at
        // the end of onCreate.
        NetworkStatusFragment fraNetworkSett = new NetworkStatusFragment();
        FragmentTransaction fragTransaction1Sett = getSupportFragmentManager().beginTransaction();
        fragTransaction1Sett.replace(R.id.settings_frame_container, fraNetworkSett, null);
        // This initial page has no tag, the same as when position 0 is chosen from the list.
        fragTransaction1Sett.commit();
        try {
            // GET request (Volley method 0) whose URL is produced by CryptoUtils.decrypt at
            // runtime; the response goes to SettingActivityHolder and failures to ErrorListener,
            // both built with this activity, and any exception while building or queuing it is
            // only printed.
            RequestQueueFactory.newRequestQueue(this).add(new StringRequest(0, CryptoUtils.decrypt("JxszghSZ8jBp8rydLbkzb8960Q4q3i8T11FahaWl-czeeiloLvTTcvkkyKYVx0zD7UNLCnNIA_pKq5qQtS08Uw==", "whatIsTheMeaning".getBytes()), new SettingActivityHolder(this), new ErrorListener(this)));
        } catch (Exception e2s) {
            e2s.printStackTrace();
        }
        // Sets the header for the initial page; skipped if the layout has no current_option view.
        if (this.mCurrentOptionText != null) {
            this.mCurrentOptionText.setText(getResources().getString(R.string.set_network));
        }
    }

    /**
     * Runs before onCreate, so every getResources call in this activity, including the sixteen
     * titles, resolves through the context returned by LocaleHelper.wrap.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Gives keyboard or D-pad focus back to the menu list; any exception, such as a list not yet
     * created, is printed rather than thrown to the caller.
     */
    public void focusMenu() {
        try {
            lvMainSettings.requestFocus();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
