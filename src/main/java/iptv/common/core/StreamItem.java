package iptv.common.core;

/**
 * A playable item of a list the VOD player walks: an episode or a playlist entry.
 */
public class StreamItem {
    public String id;
    public String name;
    public String url;
    public String description;
    public String logo;
    public String year;
    public String genre;
    public String extension;
    public String mediaId;

    /** True when the url is not a stream address yet and must be asked for. */
    public boolean needsLinkResolution() {
        return url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("rtmp://") || url.startsWith("rtsp://"));
    }

    /** The row text of the episode lists. */
    @Override
    public String toString() {
        return name;
    }
}
