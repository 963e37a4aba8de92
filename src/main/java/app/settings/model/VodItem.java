package app.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One movie of an Xtream panel (get_vod_streams).
 */
public class VodItem {
    public static Map<String, VodItem> itemsById = new LinkedHashMap<>();

    public String vodId;
    public String title;
    public String rating;
    /** "MM-dd-yyyy HH:mm:ss" */
    public String addedDate;
    /** The poster URL. */
    public String image = "";
}
