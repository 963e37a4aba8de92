/*
 * Stand-in for IjkPlayer's tv.danmaku.ijk.media.player.misc.IjkTrackInfo (not the real library):
 * one track of a stream, with the members this app reads. The stand-in IjkMediaPlayer demuxes
 * nothing, so it reports no tracks.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

    private final int trackType;
    private final String language;

    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }

    public String getInfoInline() {
        return (trackType == MEDIA_TRACK_TYPE_AUDIO ? "AUDIO" : "UNKNOWN") + ", " + language;
    }
}
