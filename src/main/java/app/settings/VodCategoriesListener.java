/*
 * Fills the screen's VOD category names from the reply and then starts the series-category
 * request, so the two loads run one after the other.
 */
package app.settings;

import android.util.Log;

import com.android.volley.Response;
import com.dalvaria.meplayerib4k.HideCatActivity;
import com.dalvaria.meplayerib4k.HideMobileCatActivity;

import org.json.JSONArray;

import java.util.Vector;

/**
 * The panel's VOD categories ([{"category_name": …}, …]) for a hide-categories screen: their names
 * go into the screen's vodCategories, then the screen asks for the series categories.
 */
public class VodCategoriesListener implements Response.Listener<String> {
    /**
     * The screen's own vodCategories vector, filled in place.
     */
    public final Vector<String> names;
    public final Runnable next;

    public VodCategoriesListener(HideCatActivity activity) {
        names = activity.vodCategories;
        next = () -> HideCatActivity.fetchSeriesCategories(activity);
    }

    public VodCategoriesListener(HideMobileCatActivity activity) {
        names = activity.vodCategories;
        next = activity::loadSeriesCategories;
    }

    @Override
    public void onResponse(String response) {
        // Clearing first means a repeated reply replaces the list instead of duplicating names.
        names.clear();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getJSONObject(i).getString("category_name"));
            }
        } catch (Exception e) {
            Log.d("VodCategoriesListener", "unreadable reply: " + e);
        }
        // The series step runs even after a bad reply, so the request chain continues.
        next.run();
    }
}
