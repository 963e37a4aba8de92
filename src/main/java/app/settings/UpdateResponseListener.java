package app.settings;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The update check's reply, {"url":"http://…/app.apk"}: a non-empty url is the newer APK to
 * download; an empty or absent one means there is no update.
 */
public class UpdateResponseListener implements Response.Listener<String> {
    public final UpdateFragment fragment;

    public UpdateResponseListener(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(String response) {
        String url = "";
        try {
            url = new JSONObject(response).optString("url", "").trim();
        } catch (Exception e) {
            Log.d("UpdateResponseListener", "unreadable reply: " + e);
        }
        if (url.isEmpty()) {
            fragment.showNoUpdate();
        } else {
            fragment.downloadUrl = url;
            fragment.showUpdateAvailable();
        }
    }
}
