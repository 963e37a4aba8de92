package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvaria.meplayerib4k.HideCatActivity;
import com.dalvaria.meplayerib4k.HideMobileCatActivity;

/**
 * The VOD categories could not be had: the screen goes on to the series categories, as after a
 * reply, so the lists it has are still shown.
 */
public class VodCategoriesErrorListener implements Response.ErrorListener {
    public final Runnable next;

    public VodCategoriesErrorListener(HideCatActivity activity) {
        next = () -> HideCatActivity.fetchSeriesCategories(activity);
    }

    public VodCategoriesErrorListener(HideMobileCatActivity activity) {
        next = activity::loadSeriesCategories;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("VodCategoriesError", "request failed: " + error);
        next.run();
    }
}
