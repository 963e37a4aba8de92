package app.settings;

import java.util.Vector;

import iptv.common.core.StreamItem;

/**
 * A series or category that can be locked, with the items loaded for it so far.
 */
public class LockableItem {
    public String title;
    public int lockState;
    public int id;
    public int totalCount;
    public int chunkSize;
    public Vector<StreamItem> items = new Vector<>();
}
