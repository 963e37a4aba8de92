package app.settings.model;

import java.util.Vector;

/**
 * One group-title of an M3U playlist (live, movies or series) with its entries.
 */
public class ChannelGroup {
    public String name;
    public Vector<Channel2> channels = new Vector<>();
}
