package app.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of an M3U playlist: the #EXTINF title, its tvg-logo and the stream URL.
 */
public class Channel2 {
    /** The entries of the open section by name. */
    public static Map<String, Channel2> channelsByName = new LinkedHashMap<>();

    public String name;
    public String url;
    public String logo = "";
}
