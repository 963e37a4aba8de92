package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The update check failed: the page says there is no update.
 */
public class UpdateErrorListener implements Response.ErrorListener {
    public final UpdateFragment fragment;

    public UpdateErrorListener(UpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("UpdateErrorListener", "update check failed: " + error);
        fragment.showNoUpdate();
    }
}
