/*
 * Shows the device's MAC address, a device key set from a server reply, and an OK button that
 * restarts HomeActivity. onCreate picks a TV, tablet or mobile layout, sets the background and
 * window flags, and reads the MAC into macAddress. If an address was found, it encrypts a JSON
 * payload with CryptoUtil and posts it through DeviceInfoRequest. If building that request throws,
 * lookupUrl fetches a base URL from AppConfig.domainUrl. postDeviceInfo then posts the same
 * payload there and decrypts the reply to fill deviceKeyView.
 */
package com.dalvaria.meplayerib4k;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.network.request.queue.RequestQueueFactory;
import app.settings.AppConfig;
import app.settings.CryptoUtil;
import app.settings.DeviceInfoErrorListener;
import app.settings.DeviceInfoListener;
import app.settings.DeviceInfoRequest;
import app.settings.DeviceUtil;
import app.settings.ResolutionFormatter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.a.getlins;
import com.matrix.store4k.R;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InstructionsActivity extends AppCompatActivity {

    /**
     * Filled from the default display in onCreate. Its densityDpi feeds the TV check.
     */
    public DisplayMetrics displayMetrics;
    public TextView deviceIdView;
    /**
     * Stays empty unless DeviceUtil returns at least one address. While it is empty, onCreate
     * sends nothing.
     */
    public String macAddress = "";
    /**
     * Set from the decrypted device_key in postDeviceInfo's response handler.
     */
    public TextView deviceKeyView;
    public Button okButton;
    public boolean isTablet;
    public RelativeLayout topLayout;

    /**
     * Sending device info
     */
    public final void postDeviceInfo(String url) {

        // Payload example: a macAddress of M and a platformName of P give an object with
        // mac_address M and app_type P. That object is encrypted with AppConfig.secretKey and sent
        // as {"data": ciphertext}.
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac_address", macAddress);
            jsonObject.put("app_type", AppConfig.platformName);

            String encryptedKey = CryptoUtil.encrypt(AppConfig.secretKey, jsonObject.toString());
            JSONObject json = new JSONObject();

            json.put("data", encryptedKey);
            RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
            // The reply must be an object whose data field decrypts, with the same key, to JSON
            // holding device_key. A missing field or a failed decryption is caught, and
            // deviceKeyView keeps its old text.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                    response -> {
                        JSONObject obj = (JSONObject) response;
                        try {
                            String decryptedKey = CryptoUtil.decrypt(AppConfig.secretKey, obj.getString("data"));
                            JSONObject jobj = new JSONObject(decryptedKey);
                            String deviceKey = jobj.getString("device_key");
                            deviceKeyView.setText(deviceKey);

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    },
                    error -> {
                        // Request errors are only printed. No further URL lookup follows.
                        error.printStackTrace();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };

            // 9 s timeout with one retry. Caching is off, so each call reaches the server.
            request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 1.0F));
            request.setShouldCache(false);
            requestQueue.add(request);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        Log.d("InstructionsActivity", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        int instructLayoutId;
        // The TV check runs first, so a device that HomeActivity.isTvDevice accepts gets the TV
        // layout even when isTablet is true. Otherwise isTablet picks the tablet or mobile layout.
        if (HomeActivity.isTvDevice(uiModeManager, displayMetrics.densityDpi)) {
            instructLayoutId = R.layout.activity_instructions_tv;
        } else if (isTablet) {
            instructLayoutId = R.layout.activity_instructions;
        } else {
            instructLayoutId = R.layout.activity_instructions_mobile;
        }
        setContentView(instructLayoutId);
        try {

            topLayout = findViewById(R.id.top_relative_layout);
            // Memory and disk caching are both off, so this background is decoded from the
            // resource each time the activity starts. The setting color covers the load and any
            // failure.
            com.bumptech.glide.Glide.with(this)
                    .load(Integer.valueOf(R.drawable.settings_back11))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(InstructionsActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(InstructionsActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onResourceReady(Drawable obj, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            topLayout.setBackground(obj);

                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(InstructionsActivity.this, R.color.colorSettingBackground));
                        }
                    });


        } catch (Exception e) {
            // A synchronous Glide failure falls back to the plain setting color.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Tablets also hide the action bar and the system UI. Other devices only get the
        // full-screen and keep-screen-on flags.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        final TextView settingText = findViewById(R.id.settings_text);
        // The font asset must exist. createFromAsset throws if it is missing, and nothing here
        // catches that.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "santor.otf");
        settingText.setTypeface(typeface);


        try {
            // The first address is used in both branches. An empty array throws on mD[0], the
            // catch swallows it, and macAddress stays "", so the device id view shows nothing and
            // no device info is posted.
            String[] mD = DeviceUtil.getMacAddresses(this);
            if (mD.length > 1) {
                DeviceUtil.formatMac(mD[0].replace(":", "%3A"));
                macAddress = mD[0];
            } else {
                macAddress = mD[0];
                DeviceUtil.formatMac(mD[0].replace(":", "%3A"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        deviceIdView = findViewById(R.id.device_id);
        deviceKeyView = findViewById(R.id.device_key);
        okButton = findViewById(R.id.ok_button);

        // Shows the address with its colons, or nothing when no address was read.
        deviceIdView.setText(macAddress);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // NEW_TASK together with CLEAR_TASK makes HomeActivity the root of a fresh
                    // task, so Back cannot return here. The playlist extra is set to yes.
                    Intent i = new Intent(InstructionsActivity.this, HomeActivity.class);
                    i.putExtra("playlist", "yes");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The OK button is already wired, so it still works when no address was read.
        if (macAddress.isEmpty()) {
            return;
        }
        // Device info is posted to this URL; if building the request fails, the URL is looked up online.
       String url = getlins.getlin() + AppConfig.matrixApiPath;

        // Builds the same encrypted payload as postDeviceInfo and sends it with DeviceInfoRequest.
        // Its reply and errors go to DeviceInfoListener and DeviceInfoErrorListener.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac_address", macAddress);
            jsonObject.put("app_type", AppConfig.platformName);

            String encryptedKey = CryptoUtil.encrypt(AppConfig.secretKey, jsonObject.toString());
            JSONObject json = new JSONObject();

            json.put("data", encryptedKey);
            RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
            DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest(this,
                    1, url, json, new DeviceInfoListener(this), new DeviceInfoErrorListener(this));

            deviceInfoRequest.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 1.0F));
            deviceInfoRequest.setShouldCache(false);

            requestQueue.add(deviceInfoRequest);
        } catch (Exception e) {
            // Only exceptions thrown while building or queueing the request reach this catch. A
            // network failure arrives later at DeviceInfoErrorListener and does not start the
            // lookup from here.
            lookupUrl();
            e.printStackTrace();
        }


    }

    /**
     * Looks up a fresh device info URL online and posts the device info to it.
     */
    public final void lookupUrl() {
        try {
            RequestQueue requestQueue = RequestQueueFactory.newRequestQueue(this);
            // A GET that uses Volley's default retry policy and expects a JSON object with a url
            // field. A url of H sends the device info to H followed by AppConfig.matrixApiPath. A
            // reply without url is caught, and nothing is sent.
            StringRequest devInfoReqNew = new StringRequest(Request.Method.GET, AppConfig.domainUrl
                    , response -> {
                String liveResponse = (String) response;
                try {
                    JSONObject jsonObject = new JSONObject(liveResponse);
                    String newDeviceUrl = jsonObject.getString("url");
                    sendDeviceInfo(InstructionsActivity.this, newDeviceUrl + AppConfig.matrixApiPath);

                } catch (Exception e) {
                    e.printStackTrace();

                }


            }, error -> {
                // Lookup errors are only printed, so no device info is posted.
                error.printStackTrace();
            });

            devInfoReqNew.setShouldCache(false);
            requestQueue.add(devInfoReqNew);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Static bridge that lookupUrl's response handler uses to call postDeviceInfo on the given
     * activity.
     */
    public static void sendDeviceInfo(InstructionsActivity instructionsActivity, String url) {
        instructionsActivity.postDeviceInfo(url);
    }

    /**
     * Static wrapper that runs lookupUrl on the given activity.
     */
    public static void startUrlLookup(InstructionsActivity instructionsActivity) {
        instructionsActivity.lookupUrl();
    }

    @Override
    public void attachBaseContext(Context base) {
        // Every resource lookup in this activity goes through the context that LocaleHelper.wrap
        // returns.
        super.attachBaseContext(app.locale.LocaleHelper.wrap(base));
    }

}
