package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.dalvaria.meplayerib4k.SettingActivity;

/**
 * The settings background request's reply: an image address, loaded behind the settings screen.
 * It only changes the background.
 */
public class SettingActivityHolder implements Response.Listener<String> {
    public final SettingActivity activity;

    public SettingActivityHolder(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            Glide.with(activity).load(response.trim()).into(new SettingBackgroundTarget(this));
        } catch (Exception e) {
            Log.d("SettingActivityHolder", "background not loaded: " + e);
        }
    }
}
