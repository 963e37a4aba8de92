package app.settings;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * One selectable audio, video or text track of the playing stream.
 */
public class TrackItem {
    public int groupIndex;
    public TrackGroupArray trackGroups;
    public int rendererIndex;
    public String label;

    public TrackItem(int groupIndex, TrackGroupArray trackGroups, int rendererIndex, String label) {
        this.groupIndex = groupIndex;
        this.trackGroups = trackGroups;
        this.rendererIndex = rendererIndex;
        this.label = label;
    }
}
