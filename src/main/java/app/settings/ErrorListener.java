package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Logs a failed request of the screen that sent it; nothing else changes.
 */
public class ErrorListener implements Response.ErrorListener {
    public final Object owner;

    public ErrorListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(owner.getClass().getSimpleName(), "request failed: " + error);
    }
}
