package app.settings.storage;

import android.content.Context;

/**
 * What was watched in the open section (AppData.section), oldest first; same keys as the
 * favourites.
 */
public class HistoryStore extends FavouritesStore {

    public HistoryStore(Context context) {
        super(context, "history_store");
    }
}
