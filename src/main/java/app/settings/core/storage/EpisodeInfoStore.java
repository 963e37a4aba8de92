/*
 * Keeps two strings per series in the "episode_info" preferences, stored under the series name
 * plus "|season" and plus "|episode"; save writes both in one apply, and each getter returns ""
 * for a series never saved.
 */
package app.settings.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last season and episode watched of each series, by series name.
 */
public class EpisodeInfoStore {
    public SharedPreferences prefs;

    public EpisodeInfoStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("episode_info", Context.MODE_PRIVATE);
    }

    public String getLastSeason(String series) {
        return prefs.getString(series + "|season", "");
    }

    public String getLastEpisode(String series) {
        return prefs.getString(series + "|episode", "");
    }

    public void save(String series, String season, String episode) {
        prefs.edit().putString(series + "|season", season).putString(series + "|episode", episode).apply();
    }
}
