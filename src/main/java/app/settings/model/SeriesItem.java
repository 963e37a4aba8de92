package app.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One series of an Xtream panel (get_series).
 */
public class SeriesItem {
    public static Map<String, SeriesItem> seriesById = new LinkedHashMap<>();

    public String streamId;
    public String name;
    public String imageUrl = "";
    public String releaseDate;
    public String rating;
    public String youtubeLink;
    /** "MM-dd-yyyy HH:mm:ss" */
    public String addedDate;
}
