package app.settings.storage;

import android.content.Context;

import app.settings.store.LastPlayedStore;

/**
 * Forgets the last played channel; favourites, history and progress are kept.
 */
public class StorageCleaner {
    public Context context;

    public StorageCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        new LastPlayedStore(context).db.delete("recentChannel", null, null);
    }
}
