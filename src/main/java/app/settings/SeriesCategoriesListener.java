/*
 * Parses the series-category reply into the screen's list and then runs a follow-up that depends
 * on the kind of screen.
 */
package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.dalvaria.meplayerib4k.HideCatActivity;
import com.dalvaria.meplayerib4k.HideMobileCatActivity;

import org.json.JSONArray;

import java.util.Vector;

/**
 * The panel's series categories ([{"category_name": …}, …]) for a hide-categories screen: their
 * names go into the screen's seriesCategories, then the screen shows its three lists.
 */
public class SeriesCategoriesListener implements Response.Listener<String> {
    /**
     * This is the screen's own Vector, so filling it here changes the screen's data in place.
     */
    public final Vector<String> names;
    public final Runnable next;

    public SeriesCategoriesListener(HideCatActivity activity) {
        names = activity.seriesCategories;
        // On HideCatActivity the adapters are set up before the connecting indicator is hidden.
        next = () -> {
            activity.setupAdapters();
            activity.hideConnectingIndicator();
        };
    }

    public SeriesCategoriesListener(HideMobileCatActivity activity) {
        names = activity.seriesCategories;
        next = activity::setupListAdapters;
    }

    @Override
    public void onResponse(String response) {
        // Cleared first, so a repeated reply replaces the names instead of appending to them.
        names.clear();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getJSONObject(i).getString("category_name"));
            }
        } catch (Exception e) {
            Log.d("SeriesCategoriesListener", "unreadable reply: " + e);
        }
        // Runs whether or not parsing succeeded, so the screen shows its lists even after a bad
        // reply.
        next.run();
    }
}
