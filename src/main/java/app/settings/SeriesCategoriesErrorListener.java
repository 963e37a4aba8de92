package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvaria.meplayerib4k.HideCatActivity;
import com.dalvaria.meplayerib4k.HideMobileCatActivity;

/**
 * The series categories could not be had: the screen shows its lists as they are, as after a
 * reply, so it never stays hidden.
 */
public class SeriesCategoriesErrorListener implements Response.ErrorListener {
    public final Runnable next;

    public SeriesCategoriesErrorListener(HideCatActivity activity) {
        next = () -> {
            activity.setupAdapters();
            activity.hideConnectingIndicator();
        };
    }

    public SeriesCategoriesErrorListener(HideMobileCatActivity activity) {
        next = activity::setupListAdapters;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("SeriesCategoriesError", "request failed: " + error);
        next.run();
    }
}
