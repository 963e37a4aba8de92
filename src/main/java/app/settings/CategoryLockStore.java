package app.settings;

import java.util.Vector;

import iptv.common.core.StreamItem;

/**
 * The stalker-portal series IjkBoxPlayerActivity walks: the series, its episodes loaded so far and
 * the one playing. Nothing in the app fills it (no stalker portal is reachable), so it stays empty.
 */
public class CategoryLockStore {
    public static StreamItem currentItem;
    public static LockableItem currentSeries;
    public static Vector<StreamItem> items = new Vector<>();

    /** Appends one downloaded chunk of episodes. */
    public static void storeItems(Vector<StreamItem> chunk) {
        if (chunk != null) {
            items.addAll(chunk);
        }
    }
}
