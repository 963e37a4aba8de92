package app.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One live channel of an Xtream panel (get_live_streams).
 */
public class Channel {
    /** Every loaded channel by name; favourites and history keep serverMessage + name. */
    public static Map<String, Channel> channelsByName = new LinkedHashMap<>();

    public String streamId;
    public String name;
    public String number;
    public String logoUrl = "";
    /** The title of the programme now on air, shown on the channel's row. */
    public String currentProgram = "";
    /** How far the programme now on air is, 0..100. */
    public int progress;
}
