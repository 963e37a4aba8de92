package iptv.common.core.storage;

import android.content.Context;

/**
 * The recently played stalker items per account (IjkBoxPlayerActivity's catIndex 2).
 */
public class StalkerFavoritesManager extends FavoritesManager {

    public StalkerFavoritesManager(Context context) {
        super(context, "item_recent");
    }
}
