/*
 * Stores playback progress per key in SharedPreferences as one string "position|duration", both in
 * ms. getPosition and getDuration split that string, and updatePosition rewrites it with the
 * stored duration kept.
 */
package app.settings.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

/**
 * Where playback stopped: position and duration in ms by movie name, or by series name + season +
 * episode.
 */
public class WatchProgressStore {
    public SharedPreferences prefs;

    public WatchProgressStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("watch_progress", Context.MODE_PRIVATE);
    }

    public Collection<String> getKeys() {
        return prefs.getAll().keySet();
    }

    public String getPosition(String key) {
        return part(key, 0);
    }

    public String getDuration(String key) {
        return part(key, 1);
    }

    public void addPosition(String key, String position, String duration) {
        prefs.edit().putString(key, position + "|" + duration).apply();
    }

    public void updatePosition(String key, String position) {
        addPosition(key, position, getDuration(key));
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    private String part(String key, int index) {
        String value = prefs.getString(key, null);
        // A missing key gives "0" for either part. The -1 limit keeps empty trailing parts, so
        // "5000|" yields "" as the duration rather than a missing index.
        return value == null ? "0" : value.split("\\|", -1)[index];
    }
}
