package app.settings.storage;

import android.content.Context;

import app.settings.core.storage.EpisodeInfoStore;
import app.settings.store.LastPlayedStore;

/**
 * Forgets the last played channel, the favourites, history and watch progress of every section,
 * and the last episode watched of each series.
 */
public class StorageCleaner {
    public Context context;

    public StorageCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        LastPlayedStore lastPlayedStore = new LastPlayedStore(context);
        try {
            lastPlayedStore.db.delete("recentChannel", null, null);
        } finally {
            lastPlayedStore.db.close();
        }
        new FavouritesStore(context).prefs.edit().clear().apply();
        new HistoryStore(context).prefs.edit().clear().apply();
        new WatchProgressStore(context).prefs.edit().clear().apply();
        new EpisodeInfoStore(context).prefs.edit().clear().apply();
    }
}
