package app.settings.model;

import java.util.Vector;

import app.settings.AppData;

/**
 * One live category of an Xtream panel with its channels.
 */
public class CategoryInfo {
    public String id;
    public String name;
    public Vector<Channel> channels = new Vector<>();

    /** The loaded category with that id, or null. */
    public static CategoryInfo getCategoryById(String id) {
        for (CategoryInfo category : AppData.categories) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }
}
