package app.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.settings.model.CategoryInfo;
import app.settings.model.Channel;
import app.settings.model.ChannelGroup;
import app.settings.model.SeasonData;
import app.settings.model.SeriesCategory;
import app.settings.model.SeriesItem;
import app.settings.model.VodCategory2;
import app.settings.model.VodItem;

/**
 * The loaded catalogue, one field per section, filled by HomeActivity when a playlist is
 * activated and read by the browse screens.
 */
public class AppData {
    /** The section whose screen is open (live, m3u_live, vod, series, m3u_vod, m3u_series); the stores keep their keys per section. */
    public static String section = "live";

    // Xtream live
    public static Vector<CategoryInfo> categories = new Vector<>();
    public static Vector<Channel> allChannels = new Vector<>();

    // M3U live (also Xtream live fed to the M3U box screens)
    public static Vector<ChannelGroup> channelGroups = new Vector<>();

    // Xtream movies and series
    public static Vector<VodCategory2> vodCategories = new Vector<>();
    public static Vector<VodItem> vodItems = new Vector<>();
    public static Vector<SeriesCategory> seriesCategories = new Vector<>();
    public static Vector<SeriesItem> seriesItems = new Vector<>();
    /** The seasons of the series whose detail screen is open, by season number. */
    public static Map<Integer, SeasonData> seasons = new HashMap<>();

    // M3U movies and series
    public static Vector<ChannelGroup> movieGroups = new Vector<>();
    public static Vector<ChannelGroup> seriesGroups = new Vector<>();

    /** Favourite markers the screens fill from their stores: Xtream movie/series ids, and channel/entry names. */
    public static Vector<String> favouriteIds = new Vector<>();
    public static Vector<String> favouriteNames = new Vector<>();

    /** Lock flags by category name (0 unlocked). */
    public static Map<String, Integer> lockMap = new HashMap<>();

    /** Xtream live rows: Favourite, History, then the categories. */
    public static Vector<String> categoryNames() {
        Vector<String> names = new Vector<>();
        names.add("Favourite");
        names.add("History");
        for (CategoryInfo category : categories) {
            names.add(category.name);
        }
        return names;
    }

    /** M3U live rows: Favourite, Recent, then the groups. */
    public static Vector<String> getCategoryNames() {
        return groupNames("Favourite", "Recent", channelGroups);
    }

    /** Xtream movie rows: All, Favourites, History, then the categories. */
    public static Vector<String> getCategories() {
        Vector<String> names = new Vector<>();
        names.add("All");
        names.add("Favourites");
        names.add("History");
        for (VodCategory2 category : vodCategories) {
            names.add(category.name);
        }
        return names;
    }

    /** Xtream series rows: All, Favourites, History, then the categories. */
    public static Vector<String> categories() {
        Vector<String> names = new Vector<>();
        names.add("All");
        names.add("Favourites");
        names.add("History");
        for (SeriesCategory category : seriesCategories) {
            names.add(category.name);
        }
        return names;
    }

    /** M3U movie rows: Favourites, History, then the groups. */
    public static Vector<String> getMovieGroupNames() {
        return groupNames("Favourites", "History", movieGroups);
    }

    /** M3U series rows: Favourites, History, then the groups. */
    public static Vector<String> getSeriesGroupNames() {
        return groupNames("Favourites", "History", seriesGroups);
    }

    private static Vector<String> groupNames(String first, String second, Vector<ChannelGroup> groups) {
        Vector<String> names = new Vector<>();
        names.add(first);
        names.add(second);
        for (ChannelGroup group : groups) {
            names.add(group.name);
        }
        return names;
    }
}
