package app.settings.model;

import java.util.Vector;

import iptv.common.core.StreamItem;

/**
 * The episodes of one season (get_series_info).
 */
public class SeasonData {
    public Vector<StreamItem> episodes = new Vector<>();
}
